package pl.renranor.arcadia.drafter.interaction;

import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.DrawElement;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

import timber.log.Timber;

/**
 * Represents {@link UserAction} which models removing an element from DSV.
 */
public class RemoveElementAction extends ElementAction {
    // Position in one of the lists in DSV before it was removed
    private int pos;

    /**
     * pos is the element's index before removal; restoring at it keeps the list in its former
     * order.
     */
    public RemoveElementAction(DrawerSurfaceView dsv, DrawElement de, Constants.DrawElementType elementType,
                               int pos) {
        super(dsv, Constants.removeElementActionId, de, elementType);

        this.pos = pos;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "<%s | remove, pos = %d>", super.toString(), pos);
    }

    @Override
    public boolean undo(boolean suppressInvalidate) {
        if (dsv == null) {
            Timber.e("Null dsv for undo");
            return false;
        }

        // Returns restoreElement's result, so a failed reinsertion is reported to the caller.
        return dsv.restoreElement(drawElement, elementType, pos, suppressInvalidate);
    }
}
