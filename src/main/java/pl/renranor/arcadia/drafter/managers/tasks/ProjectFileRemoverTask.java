package pl.renranor.arcadia.drafter.managers.tasks;

import android.os.AsyncTask;

import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.utility.ProjectFileUtil;

import timber.log.Timber;

/**
 * Asynchronous task (non UI-tied) that removes the files of a single project.
 *
 * Call:
 *      ProjectFileRemoverTask task = new ProjectFileRemoverTask();
 *      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PROJECT_TO_REMOVE);
 */
public class ProjectFileRemoverTask extends AsyncTask<Project, Void, Void> {

    @Override
    protected Void doInBackground(Project... arrayOfProjects) {
        // Exactly one project is expected
        if (arrayOfProjects.length != 1) {
            // Any other count only logs, and no files are removed.
            Timber.e("Bad #projects = %d passed to file remover task",
                    arrayOfProjects.length);
            return null;
        }

        Project toRemove = arrayOfProjects[0];
        // No result is reported back, so callers get no signal of success or failure.
        ProjectFileUtil.removeProjectFiles(toRemove);

        return null;
    }
}
