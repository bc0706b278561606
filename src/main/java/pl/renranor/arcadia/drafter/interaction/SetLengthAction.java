/*
 * Undo record for changing the length of a two-point element. It keeps the length from before the
 * change, and undo hands it back to the view's setElementLength.
 */
package pl.renranor.arcadia.drafter.interaction;

import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.DrawElement2Point;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

import timber.log.Timber;

public class SetLengthAction extends ElementAction {
    /**
     * Length before the change, passed unchanged to the view on undo.
     */
    private float oldLengthMM;

    public SetLengthAction(DrawerSurfaceView dsv, DrawElement2Point de,
                           Constants.DrawElementType elementType, float oldLengthMM) {
        super(dsv, Constants.setLengthActionId, de, elementType);

        this.oldLengthMM = oldLengthMM;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "<%s | set length, old = %f>", super.toString(),
                oldLengthMM);
    }

    @Override
    public boolean undo(boolean suppressInvalidate) {
        if (dsv == null) {
            Timber.e("Null dsv for undo");
            return false;
        }

        // The cast holds because drawElement comes only from the constructor or setDrawElement,
        // and both accept just DrawElement2Point; the view's return value is the undo result.
        return dsv.setElementLength((DrawElement2Point) drawElement, elementType, oldLengthMM);
    }
}
