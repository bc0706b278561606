/*
 * Undo record for adding an element to the drawer surface view. It keeps the element, its type and
 * whether follow mode was on when the element was added. Undo removes the element again and, for
 * walls and untyped elements, first puts the follow-mode state back.
 */
package pl.renranor.arcadia.drafter.interaction;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.DrawElement;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

import timber.log.Timber;

/**
 * Represents {@link UserAction} which models adding an element to DSV.
 */
public class AddElementAction extends ElementAction {
    /**
     * Follow-mode state at the moment of adding; undo restores it only for walls and untyped
     * elements.
     */
    private boolean addedInFollowMode;

    public AddElementAction(DrawerSurfaceView dsv, DrawElement de, Constants.DrawElementType elementType,
                            boolean addedInFollowMode) {
        super(dsv, Constants.addElementActionId, de, elementType);

        this.addedInFollowMode = addedInFollowMode;
    }

    @Override
    public String toString() {
        return String.format("<%s | add element, follow = %b>", super.toString(), addedInFollowMode);
    }

    @Override
    public boolean undo(boolean suppressInvalidate) {
        if (dsv == null) {
            Timber.e("Null dsv for undo");
            return false;
        }

        // Only these two types touch follow mode; any other type is simply removed.
        if (elementType == Constants.DrawElementType.Wall
                || elementType == Constants.DrawElementType.NoTypeElement){
            dsv.setFollowMode(addedInFollowMode);
            if (addedInFollowMode) {
                Timber.i("Added in follow mode, updating element type = %s", elementType);
                dsv.setDrawElementTypeForFollowMode(elementType);
            } else {
                // Just make sure the measurement fields are not shown
                Timber.i("Not added in follow mode, hiding measurement fields");
                dsv.hideMeasurementFields();
            }
        }
        // The result of the removal is the result of the undo.
        return dsv.removeElement(drawElement, elementType, suppressInvalidate);
    }
}
