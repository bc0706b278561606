/*
 * Copies the given projects' files into a prepared directory off the main thread, then builds an
 * email subject and body and hands the files to the listener as attachments. It is the variant
 * used before Android 10, working with File objects; context and listener are weakly held.
 */
package pl.renranor.arcadia.drafter.managers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.managers.SharingManager;
import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.utility.ProjectFileUtil;

import timber.log.Timber;

public class ProjectEmailSenderTask extends AsyncTask<Void, Void, List<File>> {
	private final List<Project> projects;
	private final WeakReference<Context> contextRef;
	private final File dstDir;
	private final WeakReference<SharingManager.OnSharingManagerInteractionListener> listenerRef;

	public ProjectEmailSenderTask(List<Project> projects, File dstDir, Context context, SharingManager.OnSharingManagerInteractionListener listener) {
		this.projects = projects;
		this.dstDir = dstDir;

		contextRef = new WeakReference<>(context);
		listenerRef = new WeakReference<>(listener);
	}

	@Override
	protected List<File> doInBackground(Void... voids) {
		Context context = contextRef.get();
		// A collected context yields an empty list, which onPostExecute reports as a failed save.
		if (context == null)
			return new ArrayList<>();

		return ProjectFileUtil.shareProjectsToDir(projects, dstDir, context);
	}

	@Override
	protected void onPostExecute(List<File> projectFiles) {
		SharingManager.OnSharingManagerInteractionListener listener = listenerRef.get();

		if (projectFiles.isEmpty()) {
			Timber.e("No files were written for sending email (no attachments)");
			if (listener != null)
				listener.onSavingFilesForSharingFailed();
			return;
		}
		// A partial result is only logged; for example, 3 projects with 2 written files still
		// sends those 2 attachments.
		if (projectFiles.size() != projects.size())
			Timber.e("Failed to write some files for sending email");
		else
			Timber.i("Saved #projects = %d", projectFiles.size());

		Context context = contextRef.get();
		if (context == null)
			return;

		String subject = "[" + context.getString(R.string.app_name) + "] ";
		// The subject is the bracketed app name plus the project name for one project, or the
		// plural projects string otherwise, judged by the requested count, not the written files.
		if (projects.size() == 1)
			subject += projects.get(0).getName();
		else
			subject += context.getString(R.string.projects);

		String bodyText = context.getString(R.string.project_email_body);

		// Recipient is null, so this task fills in no address.
		if (listener != null)
			listener.onSendEmailRequest(subject, bodyText, null, projectFiles);
	}
}
