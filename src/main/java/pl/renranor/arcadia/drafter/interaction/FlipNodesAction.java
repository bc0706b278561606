/*
 * Undo record for flipping the nodes of a two-point element. Undo passes the stored element and
 * type to the view's flipElementNodes and returns its result.
 */
package pl.renranor.arcadia.drafter.interaction;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.DrawElement2Point;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

import timber.log.Timber;

public class FlipNodesAction extends ElementAction {
    public FlipNodesAction(DrawerSurfaceView dsv, DrawElement2Point de,
                           Constants.DrawElementType elementType) {
        super(dsv, Constants.flipNodesActionId, de, elementType);
    }

    @Override
    public String toString() {
        return String.format("<%s | flip nodes>", super.toString());
    }

    @Override
    public boolean undo(boolean suppressInvalidate) {
        // With no view there is nothing to act on, so undo reports failure.
        if (dsv == null) {
            Timber.e("Null dsv for undo");
            return false;
        }

        return dsv.flipElementNodes(drawElement, elementType, suppressInvalidate);
    }
}
