/*
 * Undoes a length change made to a wall as one step, together with the node move and element
 * removal that belong to it. The three sub-actions are held as fields and are undone in a fixed
 * order. The drawing surface is handed down to each sub-action through setDSV, for example after
 * the compound action is read back from JSON.
 */
package pl.renranor.arcadia.drafter.interaction;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

import timber.log.Timber;

public class SetLengthParentCompoundAction extends UserAction
{
    private SetLengthAction setLengthAction;

    private MoveNodeCompoundAction moveNodeAction;

    private RemoveElementCompoundAction removeAction;

    public SetLengthParentCompoundAction(DrawerSurfaceView dsv, SetLengthAction setLengthAction,
                                   MoveNodeCompoundAction moveNodeAction, RemoveElementCompoundAction removeAction) {
        super(dsv, Constants.setLengthParentCompoundActionId);
        this.setLengthAction = setLengthAction;
        this.moveNodeAction = moveNodeAction;
        this.removeAction = removeAction;
    }

    @Override
    public String toString()
    {
        return setLengthAction.toString() + "\n" + moveNodeAction.toString() + "\n" + removeAction.toString();
    }

    @Override
    public boolean undo(boolean redraw) {
        // Undo goes ahead only when all three sub-actions are present, and they are undone in this
        // order: set length, then remove, then move. For example, a null moveNodeAction skips
        // every step and returns false.
        if (setLengthAction != null && moveNodeAction != null && removeAction != null) {
            // This type check only logs; the undo still runs for a set-length action on an element
            // that is not a wall.
            if (setLengthAction.elementType != Constants.DrawElementType.Wall) {
                Timber.e("Set length action from a compound action is not for a wall, type = %s", setLengthAction.elementType);
            }

            //first set length
            if (!setLengthAction.undo(redraw)) {
                // A failed set-length undo stops here, so the remove and move steps are not undone
                // at all.
                Timber.e("Failed to undo set length action");
                return false;
            }

            //then remove element
            removeAction.undo(false);

            //then move node
            moveNodeAction.undo(false);

            // Only the set-length undo gets the caller's redraw flag. The other two steps run with
            // false, so any redraw comes from the first step.
            return true;
        }

        Timber.e("Not all actions are set for set length compound action");
        return false;
    }

    @Override
    public void setDSV(DrawerSurfaceView dsv) {
        super.setDSV(dsv);
        // Each sub-action keeps its own surface reference, so the new surface is set on the
        // children as well as on this object.
        this.setLengthAction.setDSV(dsv);
        this.moveNodeAction.setDSV(dsv);
        this.removeAction.setDSV(dsv);
    }
}
