/*
 * Writes copies of the given projects into a resolved public directory on a background thread, the
 * path used before Android 10, then reports the written files to the listener. Context and
 * listener are weakly held, so a collected context produces an empty result.
 */
package pl.renranor.arcadia.drafter.managers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.renranor.arcadia.drafter.managers.SharingManager;
import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.utility.ProjectFileUtil;

import timber.log.Timber;

public class ProjectOnDiskShareSaverTask extends AsyncTask<Void, Void, List<File>> {
	private final List<Project> projects;
	private final WeakReference<Context> contextRef;
	private final File dstDir;
	private final WeakReference<SharingManager.OnSharingManagerInteractionListener> listenerRef;

	public ProjectOnDiskShareSaverTask(List<Project> projects, File dstDir, Context context,
	                                   SharingManager.OnSharingManagerInteractionListener listener) {
		this.projects = projects;
		this.dstDir = dstDir;

		contextRef = new WeakReference<>(context);
		listenerRef = new WeakReference<>(listener);
	}

	@Override
	protected List<File> doInBackground(Void... voids) {
		Context context = contextRef.get();
		if (context == null)
			return new ArrayList<>();

		return ProjectFileUtil.shareProjectsToDir(projects, dstDir, context);
	}

	@Override
	protected void onPostExecute(List<File> projectFiles) {
		SharingManager.OnSharingManagerInteractionListener listener = listenerRef.get();

		// An empty list, from a collected context or no file written, is reported as a failure.
		if (projectFiles.isEmpty()) {
			Timber.e("Failed to share projects to disk");
			if (listener != null)
				listener.onSavingFilesForSharingFailed();
			return;
		}
		Timber.i("Saved #projects = %d", projectFiles.size());

		// The requested count is passed beside the file list so the listener can spot a partial
		// save, for example 2 files for 3 projects.
		if (listener != null)
			listener.onProjectsSavedToDisk(projectFiles, projects.size());
	}
}
