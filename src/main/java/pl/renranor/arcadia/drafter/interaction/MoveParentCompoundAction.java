/*
 * Undo record that pairs a group of node moves with a group of element removals. undo first undoes
 * the moves, then restores the removed elements, and returns true only if both succeed. setDSV
 * forwards the view to both groups.
 */
package pl.renranor.arcadia.drafter.interaction;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

import timber.log.Timber;

public class MoveParentCompoundAction extends UserAction {
    private MoveNodeCompoundAction moveNodeAction;
    private RemoveElementCompoundAction removeAction;

    public MoveParentCompoundAction(DrawerSurfaceView dsv, MoveNodeCompoundAction moveNodeAction,
                                   RemoveElementCompoundAction removeAction) {
        super(dsv, Constants.moveParentCompoundActionId);

        this.moveNodeAction = moveNodeAction;
        this.removeAction = removeAction;
    }

    @Override
    public String toString() {
        return "Move node comp: " + moveNodeAction.toString() + "\nRemove comp: " + removeAction.toString();
    }

    @Override
    public boolean undo(boolean suppressInvalidate) {
        // Both parts are needed; if either one is missing, nothing is undone.
        if (moveNodeAction == null || removeAction == null) {
            Timber.e("Not all actions are set for move parent length compound action");
            return false;
        }

        boolean undone = true;

        // Always suppress invalidate on multiple undo calls
        undone = moveNodeAction.undo(suppressInvalidate) && undone;
        // Each undo call sits to the left of &&, so it runs even if an earlier part failed; moved
        // nodes are restored before the removed elements come back.
        undone = removeAction.undo(false) && undone;

        return undone;
    }

    @Override
    public void setDSV(DrawerSurfaceView dsv) {
        this.dsv = dsv;
        moveNodeAction.setDSV(dsv);
        removeAction.setDSV(dsv);
    }
}
