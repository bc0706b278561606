/*
 * Same flow as ProjectEmailSenderTask for Android 10 and later: ProjectFileUtil writes the
 * projects into the directory kind held in appDirectory and returns the written files as strings,
 * which go to onSendEmailRequestQ. Nothing is sent when the context is gone, and an empty result
 * triggers onSavingFilesForSharingFailed.
 */
package pl.renranor.arcadia.drafter.managers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.managers.SharingManager;
import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.utility.ProjectFileUtil;

import timber.log.Timber;

public class ProjectEmailSenderTaskQ extends AsyncTask<Void, Void, List<String>> {
	private List<Project> projects;
	private final WeakReference<Context> contextRef;
	private Constants.AppDirectory appDirectory;
	private final WeakReference<SharingManager.OnSharingManagerInteractionListener> listenerRef;

	public ProjectEmailSenderTaskQ(List<Project> projects, Context context, Constants.AppDirectory dir, SharingManager.OnSharingManagerInteractionListener listener) {
		this.projects = projects;
		this.appDirectory = dir;

		contextRef = new WeakReference<>(context);
		listenerRef = new WeakReference<>(listener);
	}

	@Override
	protected List<String> doInBackground(Void... voids) {
		Context context = contextRef.get();
		// An empty list here is treated in onPostExecute as nothing written.
		if (context == null)
			return new ArrayList<>();

		return ProjectFileUtil.shareProjectsToDir(projects, context, appDirectory);
	}

	@Override
	protected void onPostExecute(List<String> projectFiles) {
		SharingManager.OnSharingManagerInteractionListener listener = listenerRef.get();

		if (projectFiles.isEmpty()) {
			Timber.e("No files were written for sending email (no attachments)");
			if (listener != null)
				listener.onSavingFilesForSharingFailed();
			return;
		}
		// Only logged: with 3 projects and 2 written entries the email still goes out with 2
		// attachments.
		if (projectFiles.size() != projects.size())
			Timber.e("Failed to write some files for sending email");
		else
			Timber.i("Saved #projects = %d", projectFiles.size());

		Context context = contextRef.get();
		if (context == null)
			return;

		String subject = "[" + context.getString(R.string.app_name) + "] ";
		// One project puts its name in the subject; more than one uses the generic projects
		// string, based on projects rather than projectFiles.
		if (projects.size() == 1)
			subject += projects.get(0).getName();
		else
			subject += context.getString(R.string.projects);

		String bodyText = context.getString(R.string.project_email_body);

		// A null recipient leaves the address unset.
		if (listener != null)
			listener.onSendEmailRequestQ(subject, bodyText, null, projectFiles);
	}
}
