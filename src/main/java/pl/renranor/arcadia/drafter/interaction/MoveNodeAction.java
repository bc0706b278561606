/*
 * Undo record for moving one node of a two-point element. It keeps which node moved, as the
 * isFirst flag, and the position the node had before the move. Undo passes both to the view's
 * restoreNode.
 */
package pl.renranor.arcadia.drafter.interaction;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.DrawElement2Point;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;
import pl.renranor.arcadia.drafter.surface.Point2I;

import timber.log.Timber;

public class MoveNodeAction extends ElementAction {
    // True if moved element's first node
    private boolean isFirst;
    /**
     * Passed back unchanged to restoreNode on undo.
     */
    private Point2I oldPos;

    public MoveNodeAction(DrawerSurfaceView dsv, DrawElement2Point de,
                          Constants.DrawElementType deType, boolean isFirst, Point2I oldPos) {
        super(dsv, Constants.moveNodeActionId, de, deType);

        this.isFirst = isFirst;
        this.oldPos = oldPos;
    }

    @Override
    public String toString() {
        return String.format("<%s | move node, first = %b, old pos = %s>", super.toString(),
                isFirst, oldPos);
    }

    @Override
    public boolean undo(boolean suppressInvalidate) {
        if (dsv == null) {
            Timber.e("Null dsv for undo");
            return false;
        }

        dsv.restoreNode(drawElement, elementType, isFirst, oldPos, suppressInvalidate);
        // restoreNode returns no status, so any undo that has a view counts as success.
        return true;
    }
}
