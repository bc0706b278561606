/*
 * Saves each project's file in the background before sharing, then hands the same list back to
 * SharingManager.shareSavedProjects, so the mode choice happens only after the files are written.
 */
package pl.renranor.arcadia.drafter.managers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;

import pl.renranor.arcadia.drafter.managers.SharingManager;
import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.utility.ProjectFileUtil;

public class ProjectFileSaverForSharingTask extends AsyncTask<Void, Void, Boolean> {

	private final SharingManager sharingManager;
	private final List<Project> projects;
	private final WeakReference<Context> contextRef;
	private final WeakReference<SharingManager.OnSharingManagerInteractionListener> listenerRef;

	public ProjectFileSaverForSharingTask(SharingManager sharingManager, List<Project> projects,
	                                      Context context, SharingManager.OnSharingManagerInteractionListener listener) {
		this.sharingManager = sharingManager;
		this.projects = projects;

		contextRef = new WeakReference<>(context);
		listenerRef = new WeakReference<>(listener);
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		Context context = contextRef.get();
		if (context == null)
			return false;

		// Properties are refreshed before each save; the first failed save stops the loop and
		// returns false, and this loop does not undo earlier saves.
		for (Project project : projects) {
			project.refreshElementProperties();

			if (!ProjectFileUtil.saveProjectFile(project, context))
				return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// On failure, including a collected context, only the listener hears of it and no sharing
		// mode is applied.
		if (success)
			sharingManager.shareSavedProjects(projects);
		else {
			SharingManager.OnSharingManagerInteractionListener listener = listenerRef.get();
			if (listener != null)
				listener.onSavingFilesForSharingFailed();
		}
	}
}
