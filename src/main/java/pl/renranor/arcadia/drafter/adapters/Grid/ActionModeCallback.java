/*
 * Drives the grid's contextual action bar from the selection kept in the adapter's
 * ContextMenuState. The adapter hands this callback to the listener when a long press starts
 * selection. onPrepareActionMode shows or hides items for the current selection. Each menu click
 * forwards the selected positions to the adapter or listener and then finishes the mode, and
 * onDestroyActionMode clears the selection and reports the end. Because finishing runs
 * onDestroyActionMode, each request must read the selection before finish is called.
 */
package pl.renranor.arcadia.drafter.adapters.Grid;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import java.util.TreeSet;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.adapters.Grid.GridItemAdapter.OnGridItemInteractionListener;

import timber.log.Timber;

// Contextual action bar for the grid. Requires the adapter and listener classes
// since the logic is implemented there. For clarity, note that the scope of calls from this class
// to the listener onX methods is to request an operation, so the naming "on" is confusing.

class ActionModeCallback implements ActionMode.Callback {

    /**
     * The adapter owns the selection state that the menu actions read and that is cleared when the
     * mode ends.
     */
    private GridItemAdapter adapter;
    private OnGridItemInteractionListener listener;

    ActionModeCallback(GridItemAdapter adapter, OnGridItemInteractionListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.grid_context_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returns false without touching the menu when the selection is not exactly one valid
        // item, e.g. an empty set, several positions, or a position past the end of the data.
        GridItem item = adapter.getSingleSelectedGridItem();
        if(item == null) {
            Timber.e("Trying to prepare ACM but there is no single active item");
            return false;
        }

        // The show-photo entry is hidden each time the menu is prepared, whatever the selection.
        MenuItem cameraItem = menu.findItem(R.id.context_item_show_photo);
        cameraItem.setVisible(false);

        MenuItem shareItem = menu.findItem(R.id.context_item_share);
        if(listener.isInProjectsFragmentCallback()) {
            shareItem.setVisible(true);
        } else {
            shareItem.setVisible(false);
        }

        Timber.i("Action mode prepared");
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        Timber.i("Action item clicked, id = %d", menuItem.getItemId());
        switch(menuItem.getItemId()) {
            case R.id.context_item_edit:
                adapter.handleETEdit(adapter.getCMState().getSingleSelected());
                break;

            case R.id.context_item_remove:
                // A copy is passed because actionMode.finish() below leads to onDestroyActionMode,
                // which clears iSelected, while the listener's set stays intact.
                listener.onItemRemoveRequested(new TreeSet<>(adapter.getCMState().iSelected));
                break;

            case R.id.context_item_take_photo:
                listener.onImageCaptureRequested(adapter.getCMState().getSingleSelected());
                break;

            case R.id.context_item_show_photo:
                listener.onShowPhotoRequested(adapter.getCMState().getSingleSelected());
                break;

            case R.id.context_item_share:
                listener.onItemShareRequested((new TreeSet<>(adapter.getCMState().iSelected)));
                break;

            // Unknown ids return false and leave the mode open, since finish is skipped.
            default:
                Timber.e("Bad CAB item id = %d", menuItem.getItemId());
                return false;
        }

        actionMode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        adapter.clearCMState();
        listener.onActionModeDestroyed();
        Timber.w("Action mode destroyed");
    }
}
