/*
 * Groups several node moves into one undo step. undo runs the inner actions in list order and
 * returns false if any of them fails. setDSV hands a new view to every inner action, so they stay
 * bound to the same view as the group.
 */
package pl.renranor.arcadia.drafter.interaction;

import java.util.List;
import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

import timber.log.Timber;

public class MoveNodeCompoundAction extends UserAction {
    private List<MoveNodeAction> actions;

    public MoveNodeCompoundAction(DrawerSurfaceView dsv, List<MoveNodeAction> actions) {
        super(dsv, Constants.moveNodeCompoundActionId);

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
        // An empty group counts as a failed undo here, while the removal group treats an empty
        // list as success.
        if (actions.isEmpty()) {
            Timber.i("Move node compound action is empty");
            return false;
        }

        // The first result seeds the total. A later failure clears it but does not stop the loop,
        // so every move is still undone.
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
        // Each inner action keeps its own view reference; without this loop they would still undo
        // against the old view.
        for (MoveNodeAction a : actions) {
            a.setDSV(dsv);
        }
    }
}
