package pl.renranor.arcadia.drafter.interaction;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

import timber.log.Timber;

/**
 * Represents {@link UserAction} that wraps modifications of DSV state. Undoing it clears all
 * modifications in DSV and turns follow mode off.
 */
public class ModifyStateAction extends UserAction {
    public ModifyStateAction(DrawerSurfaceView dsv) {
        super(dsv, Constants.modifyStateActionId);
    }

    @Override
    public boolean undo(boolean suppressInvalidate) {
        if (dsv == null) {
            Timber.e("Bad dsv for undo");
            return false;
        }

        // Undo always succeeds once a view is set; suppressInvalidate is not used.
        dsv.clearAllModification();
        dsv.setFollowMode(false);
        return true;
    }
}
