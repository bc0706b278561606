/*
 * Runs a room's overlapping-segment refresh on a background thread, then on the UI thread
 * refreshes the grid model's screen overlap data and asks the listener to redraw the surface. Both
 * are held weakly, so either may be collected while the task runs.
 */
package pl.renranor.arcadia.drafter.surface.Grid;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import pl.renranor.arcadia.drafter.fragments.DrawerFragment;
import pl.renranor.arcadia.drafter.model.Room;

import timber.log.Timber;

class OverlappingSegmentsRefresherTask extends AsyncTask<Room, Void, Void> {

    private final WeakReference<GridModel> gridModelRef;
    private final WeakReference<DrawerFragment.OnFragmentInteractionListener>
            listenerRef;

    OverlappingSegmentsRefresherTask(GridModel gridModel,
                                     DrawerFragment.OnFragmentInteractionListener listener) {
        gridModelRef = new WeakReference<>(gridModel);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected Void doInBackground(Room... room) {
        // Exactly one room is expected; any other count only logs an error, but onPostExecute
        // still refreshes the model and listener.
        if (room.length != 1) {
            Timber.e("Bad number of rooms = %d", room.length);
        } else {
            room[0].refreshOverlappingSegments();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void r) {
        final GridModel gridModel = gridModelRef.get();
        // The listener is only notified when the grid model still exists; if the model was
        // collected, neither refresh happens.
        if (gridModel != null) {
            gridModel.refreshScreenOverlapping();
            DrawerFragment.OnFragmentInteractionListener listener =
                    listenerRef.get();
            if (listener != null) {
                listener.onSurfaceRefreshRequested();
            }
        }
    }
}
