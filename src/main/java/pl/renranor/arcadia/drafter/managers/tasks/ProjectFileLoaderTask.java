/*
 * Loads every saved project and then the element type cache on a background thread, and tells the
 * listener on the main thread once both are done. ProjectManager is held strongly for the task's
 * life; the context and listener are weakly held.
 */
package pl.renranor.arcadia.drafter.managers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import pl.renranor.arcadia.drafter.global.ElementTypeCache;
import pl.renranor.arcadia.drafter.managers.ProjectManager;
import pl.renranor.arcadia.drafter.utility.Pair;

import timber.log.Timber;

public class ProjectFileLoaderTask extends AsyncTask<Void, Void, Void> {

    private final ProjectManager projectManager;
    private final WeakReference<Context> appContextRef;
    private final WeakReference<ProjectManager.OnProjectManagerInteractionListener> listenerRef;

    public ProjectFileLoaderTask(ProjectManager projectManager, Context applicationContext,
                                 ProjectManager.OnProjectManagerInteractionListener listener) {
        this.projectManager = projectManager;
        appContextRef = new WeakReference<>(applicationContext);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Timber.w("Started loading all projects");
        String initialName = ProjectManager.GetNewProjectBaseName(appContextRef.get());
        // -1 in either element of the result is treated as a missing projects directory; this is
        // only logged, and loading continues.
        Pair<Integer, Integer> loadResult = projectManager.loadAllProjects(initialName);
        if (loadResult.elem1 == -1 || loadResult.elem2 == -1)
            Timber.e("Fatal error occurred -- projects directory doesn't exist");

        // Runs after project loading in the same background call, so the finished callback follows
        // both.
        ElementTypeCache.getInstance().load(appContextRef.get());
        return null;
    }

    @Override
    protected void onPostExecute(Void em) {
        Timber.w("Finished loading all projects");
        // The listener is notified whether or not loading succeeded.
        ProjectManager.OnProjectManagerInteractionListener listener = listenerRef.get();
        if (listener != null)
            listener.onFinishedLoadingProjectsFromFiles();
    }
}
