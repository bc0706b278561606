/*
 * Deletes the saved files of a single room on a background thread through ProjectFileUtil.
 */
package pl.renranor.arcadia.drafter.managers.tasks;

import android.os.AsyncTask;

import pl.renranor.arcadia.drafter.model.Room;
import pl.renranor.arcadia.drafter.utility.ProjectFileUtil;

import timber.log.Timber;

// Asynchronous task used to delete room saved files
public class RoomFileRemoverTask extends AsyncTask<Room, Void, Void> {
    @Override
    protected Void doInBackground(Room... params) {
        // Exactly one room is expected; any other count is logged and nothing is removed.
        if(params.length != 1) {
            Timber.e("Bad #rooms = %d passed to file remover task", params.length);

            return null;
        }

        ProjectFileUtil.removeRoomFiles(params[0]);

        return null;
    }
}
