/*
 * Asks a ProjectManager to save all its projects and then saves the singleton element type cache,
 * on a background thread with no result reported back.
 */
package pl.renranor.arcadia.drafter.managers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import pl.renranor.arcadia.drafter.global.ElementTypeCache;
import pl.renranor.arcadia.drafter.managers.ProjectManager;

import timber.log.Timber;

// AsyncTask used to save projects and element types cache
public class ProjectsFileSaverTask extends AsyncTask<Void, Void, Void> {
    private final ProjectManager projectManager;
    private final WeakReference<Context> appContextRef;

    public ProjectsFileSaverTask(ProjectManager projectManager, Context context) {
        this.projectManager = projectManager;
        this.appContextRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        if(!projectManager.saveAllProjects()) {
            Timber.e("Project manager failed to save all projects");
        }

        // Runs even when project saving failed; the context comes from a weak reference and may be
        // null when handed to the cache.
        ElementTypeCache.getInstance().save(appContextRef.get());

        return null;
    }
}
