/*
 * Routes projects to a share action: share first saves every project's file on a background task,
 * and that task calls back shareSavedProjects. That method reads the default sharing mode from
 * UserPreferenceCache, then asks the user in a dialog, saves copies to disk, or prepares an email.
 * Each action runs as an AsyncTask on the thread-pool executor, using the Q variants on Android 10
 * and later, which take an app-directory kind instead of a resolved File. Results and failures
 * come back through OnSharingManagerInteractionListener, which error reports also use, optionally
 * with a truncated logcat dump attached.
 */
package pl.renranor.arcadia.drafter.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.UserPreferenceCache;
import pl.renranor.arcadia.drafter.managers.tasks.ErrorReportEmailSenderTask;
import pl.renranor.arcadia.drafter.managers.tasks.ProjectEmailSenderTask;
import pl.renranor.arcadia.drafter.managers.tasks.ProjectEmailSenderTaskQ;
import pl.renranor.arcadia.drafter.managers.tasks.ProjectFileSaverForSharingTask;
import pl.renranor.arcadia.drafter.managers.tasks.ProjectOnDiskShareSaverTask;
import pl.renranor.arcadia.drafter.managers.tasks.ProjectOnDiskShareSaverTaskQ;
import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.utility.FileUtil;

import timber.log.Timber;

public class SharingManager {
	/**
	 * The declaration order fixes each constant's ordinal, so reordering changes what fromOrdinal
	 * returns for a given number.
	 */
	public enum SharingModeType {
		Prompt,
		SaveToDisk,
		SendEmail;

		/**
		 * Maps 0 to Prompt, 1 to SaveToDisk and 2 to SendEmail; any other value, such as -1 or 3,
		 * is logged and yields null.
		 */
		public static SharingModeType fromOrdinal(int ordinal) {
			SharingModeType type = null;
			if (ordinal >= 0 && ordinal < values().length) {
				type = values()[ordinal];
			} else {
				Timber.e("Bad ordinal for SharingModeType");
			}
			return type;
		}
	}

	/**
	 * Methods taking a List<File> are called by the tasks used before Android 10, the List<String>
	 * ones by the Q tasks; onSavingFilesForSharingFailed signals that no file could be written for
	 * the request.
	 */
	public interface OnSharingManagerInteractionListener {
		void onProjectsSavedToDisk(List<File> projectFiles, int tot);
		void onProjectsSavedToDisk(List<String> projectFiles, Context context, int tot);
		void onSendEmailRequest(String subject, String message, String recipient, List<File> projectFiles);
		void onSendEmailRequestQ(String subject, String message, String recipient, List<String> projectFiles);

		void onSavingFilesForSharingFailed();
	}

	private Context context;
	/**
	 * Set while the mode prompt exists and reset to null when it is dismissed or an option is
	 * chosen, so tryDismissSharingModePrompt only acts on a live dialog.
	 */
	private AlertDialog promptDialog;
	private CharSequence[] shareOptions;
	private final OnSharingManagerInteractionListener listener;

	public SharingManager(Context context, OnSharingManagerInteractionListener listener) {
		this.context = context;
		this.listener = listener;

		// Index 0 is save and index 1 is send; the click handler in handleSharingModePrompt relies
		// on this order.
		shareOptions = new CharSequence[2];
		shareOptions[0] = context.getString(R.string.pref_sharing_mode_save);
		shareOptions[1] = context.getString(R.string.pref_sharing_mode_send);
	}

	public void share(Project project) {
		share(Collections.singletonList(project));
	}

	/**
	 * Returns at once; the sharing mode is applied only after every project file has been saved,
	 * from ProjectFileSaverForSharingTask.onPostExecute.
	 */
	public void share(List<Project> projects) {
		Timber.i("Sharing #projects = %d", projects.size());
		new ProjectFileSaverForSharingTask(this, projects, context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void shareSavedProjects(final List<Project> projects) {
		final SharingModeType currentSharingMode = UserPreferenceCache.getInstance().getDefSharingMode();
		if (currentSharingMode == SharingModeType.Prompt) {
			handleSharingModePrompt(projects);
		} else {
			switch (currentSharingMode) {
				case SaveToDisk:
					saveProjectsToDisk(projects);
					break;
				case SendEmail:
					sendProjectsByEmail(projects);
					break;
			}
		}
	}

	public void tryDismissSharingModePrompt() {
		if (promptDialog != null && promptDialog.isShowing()) {
			promptDialog.dismiss();
			Timber.i("Prompt dialog dismissed");
		}
	}

	private void handleSharingModePrompt(final List<Project> projects) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Passing -1 as the checked item leaves no option preselected, so an action starts only on
		// an explicit tap; the Cancel button has no listener and just closes the dialog.
		builder.setTitle(context.getString(R.string.choose_sharing_mode))
				.setSingleChoiceItems(shareOptions, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped index in shareOptions: 0 saves to disk, 1 sends by
						// email.
						if (which == 0)
							saveProjectsToDisk(projects);
						else if (which == 1)
							sendProjectsByEmail(projects);

						if (promptDialog != null) {
							promptDialog.dismiss();
							promptDialog = null;
						}
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Timber.i("Alert dialog dismissed");
						// Also reached when the dialog is closed by Cancel, back or an outside
						// tap, so the field is cleared on every exit path.
						if (promptDialog != null) {
							promptDialog.dismiss();
							promptDialog = null;
						}
					}
				}).setNegativeButton(context.getString(R.string.cancel),null);
		promptDialog = builder.create();
		promptDialog.show();
	}

	void saveProjectsToDisk(List<Project> projects) {
		Timber.i("Saving to disk #projects = %d", projects.size());

		// From Android 10 the Q task gets the directory kind and resolves the destination itself;
		// older versions resolve the public directory here and stop with a toast if it is
		// unavailable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			new ProjectOnDiskShareSaverTaskQ(projects, context, Constants.AppDirectory.Projects, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			File dstDirectoryPublic = FileUtil.getAppDirectory(Constants.AppDirectory.Projects, context, true);
			if (dstDirectoryPublic == null) {
				Timber.e("Failed to obtain external directory for project files to be saved to disk");
				Toast.makeText(context, context.getString(R.string.external_directory_failed), Toast.LENGTH_LONG).show();
				return;
			}
			new ProjectOnDiskShareSaverTask(projects, dstDirectoryPublic, context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Same split as saveProjectsToDisk, but into the Temporary app directory used for attachments.
	 */
	private void sendProjectsByEmail(List<Project> projects) {
		Timber.i("Sending by email #projects = %d", projects.size());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			new ProjectEmailSenderTaskQ(projects, context, Constants.AppDirectory.Temporary, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			File dstDirectoryCache = FileUtil.getAppDirectory(Constants.AppDirectory.Temporary, context, true);
			if (dstDirectoryCache == null) {
				Timber.e("Failed to obtain external directory for project file (email attachment)");
				Toast.makeText(context, context.getString(R.string.external_directory_failed), Toast.LENGTH_LONG).show();
				return;
			}
			new ProjectEmailSenderTask(projects, dstDirectoryCache, context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * No task and no attachment: the listener is asked directly with an empty file list.
	 */
	public void reportError() {
		Timber.i("Report error by email");
		final String subject = "[" + context.getString(R.string.app_name) + "] " + context.getString(R.string.error_report);
		final String bodyText = context.getString(R.string.error_report_email_body);
		final String recipient = context.getString(R.string.error_mail_recipient);

		listener.onSendEmailRequest(subject, bodyText, recipient, new ArrayList<>());
	}

	public void reportErrorWithLog() {
		Timber.i("Report error by email with log");
		File dstDirectoryCache = FileUtil.getAppDirectory(Constants.AppDirectory.Temporary, context, true);
		if (dstDirectoryCache == null) {
			Timber.e("Failed to obtain external directory for error log file");
			Toast.makeText(context, context.getString(R.string.external_directory_failed), Toast.LENGTH_LONG).show();
			return;
		}

		// getCurrentLog is evaluated before the task is built, so the logcat dump is read on the
		// calling thread.
		new ErrorReportEmailSenderTask(getCurrentLog(), dstDirectoryCache, context, listener)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns the logcat buffer as text with one newline per line; an IOException leaves it empty,
	 * and the empty string is still returned.
	 */
	private String getCurrentLog() {
		StringBuilder log = new StringBuilder();
		Process p;
		try {
			// logcat -d prints the current buffer and exits, so the read loop ends at end of
			// stream.
			p = Runtime.getRuntime().exec("logcat -d");
			try (BufferedReader logReader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while((line = logReader.readLine()) != null) {
					log.append(line).append("\n");
				}
			} finally {
				p.destroy();
			}
		} catch (IOException exception) {
			Timber.e(exception, "Failed to obtain current logcat data");
		}
		Timber.v("Current error log = \"%s\"", log);
		Timber.i("Current error log length = %d", log.length());
		// Cap the log at the maximum attachment size
		if (log.length() > Constants.maxErrorLogSize) {
			// setLength keeps the first maxErrorLogSize characters and drops the rest from the
			// end.
			log.setLength(Constants.maxErrorLogSize);
			Timber.i("Reduced error log size to max allowed = %d", Constants.maxErrorLogSize);
		}

		return log.toString();
	}
}
