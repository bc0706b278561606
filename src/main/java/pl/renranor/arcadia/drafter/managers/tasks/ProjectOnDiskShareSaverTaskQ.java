/*
 * Writes a list of projects into an app share directory on a background thread and reports the
 * outcome to a sharing listener on the main thread. doInBackground hands the projects, context and
 * target directory to ProjectFileUtil and returns the file names it produced; onPostExecute treats
 * an empty list as failure. The context and listener are held through weak references, so a task
 * that outlives its screen does not keep them alive, and a collected listener is simply not
 * called.
 */
package pl.renranor.arcadia.drafter.managers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.managers.SharingManager;
import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.utility.ProjectFileUtil;

import timber.log.Timber;

// AsyncTask used to save projects in share directory
public class ProjectOnDiskShareSaverTaskQ extends AsyncTask<Void, Void, List<String>> {
    private final List<Project> projects;
    private final Constants.AppDirectory dstDirectory;
    private final WeakReference<SharingManager.OnSharingManagerInteractionListener> listenerRef;
    private final WeakReference<Context> contextRef;

    public ProjectOnDiskShareSaverTaskQ(List<Project> projects, Context context, Constants.AppDirectory dstDirectory, SharingManager.OnSharingManagerInteractionListener listener) {
        this.projects = projects;
        this.dstDirectory = dstDirectory;
        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        final Context context = contextRef.get();
        List<String> fileNames;
        if(context != null) {
            fileNames = ProjectFileUtil.shareProjectsToDir(projects, context, dstDirectory);
        } else {
            fileNames = new ArrayList<>();
        }

        return fileNames;
    }

    @Override
    protected void onPostExecute(List<String> files) {
        final SharingManager.OnSharingManagerInteractionListener listener = listenerRef.get();

        if(files.isEmpty()) {
            Timber.e("Failed to share projects to disk");

            if(listener != null) {
                listener.onSavingFilesForSharingFailed();
            }
        } else {
            Timber.i("Saved #projects = %d", files.size());
            if(listener != null) {
                // The context is read again here and may already be null; the count passed is the
                // number of requested projects, not files.size().
                listener.onProjectsSavedToDisk(files, contextRef.get(), projects.size());
            }
        }
    }
}
