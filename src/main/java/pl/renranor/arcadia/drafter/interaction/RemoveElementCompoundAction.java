/*
 * Groups several element removals into one undo step. undo restores them in list order and keeps
 * going after a failure, but returns false if any restore fails. setDSV points every inner action
 * at the new view.
 */
package pl.renranor.arcadia.drafter.interaction;

import java.util.List;
import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

import timber.log.Timber;

public class RemoveElementCompoundAction extends UserAction {
    private List<RemoveElementAction> actions;

    public RemoveElementCompoundAction(DrawerSurfaceView dsv, List<RemoveElementAction> actions) {
        super(dsv, Constants.removeElementCompoundActionId);

        this.actions = actions;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < actions.size(); ++i) {
            sb.append(String.format(Locale.US, "%d) %s\n", i + 1, actions.get(i)));
        }
        return sb.toString();
    }

    @Override
    public boolean undo(boolean suppressInvalidate) {
        // An empty group has nothing to restore and counts as success.
        if (actions.isEmpty()) {
            Timber.i("Remove element compound action is empty");
            return true;
        }

        // The first result seeds the total; each inner action puts its element back at the list
        // position it recorded when it was removed.
        boolean undone = actions.get(0).undo(suppressInvalidate);

        for (int i = 1; i < actions.size(); ++i) {
            if (!actions.get(i).undo(false)) { // Always suppress invalidate on multiple undo calls
                undone = false;
            }
        }

        return undone;
    }

    @Override
    public void setDSV(DrawerSurfaceView dsv) {
        this.dsv = dsv;
        // Forwarding the view keeps the inner actions bound to the same view as the group.
        for (RemoveElementAction a : actions) {
            a.setDSV(dsv);
        }
    }
}
