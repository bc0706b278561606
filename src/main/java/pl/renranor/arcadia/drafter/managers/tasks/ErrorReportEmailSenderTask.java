/*
 * Writes an error log string into a fixed-name file in the given directory on a background thread,
 * then, on the main thread, asks the listener to open an email to the configured recipient with
 * that file attached. The context and listener are held weakly, so either may be gone by the time
 * the task runs or finishes.
 */
package pl.renranor.arcadia.drafter.managers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.managers.SharingManager;
import pl.renranor.arcadia.drafter.utility.FileUtil;

import timber.log.Timber;

public class ErrorReportEmailSenderTask extends AsyncTask<Void, Void, File> {

    private final String errorLog;
    private final WeakReference<Context> contextRef;
    private final File dstDir;
    private final WeakReference<SharingManager.OnSharingManagerInteractionListener> listenerRef;

    public ErrorReportEmailSenderTask(String errorLog, File dstDir, Context context,
                                      SharingManager.OnSharingManagerInteractionListener listener) {
        this.errorLog = errorLog;
        this.dstDir = dstDir;

        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Returns the written file, or null when the context is gone, the path exists but is not a
     * regular file, or writeToFile fails.
     */
    @Override
    protected File doInBackground(Void... voids) {
        Context context = contextRef.get();
        if (context == null)
            return null;

        // The name and extension come from string resources, so every report reuses and overwrites
        // the same file.
        String path = dstDir.getAbsolutePath() + File.separator
                + context.getString(R.string.error_report_file_name) + context.getString(R.string.error_report_file_extension);
        File logFile = new File(path);

        if (logFile.exists()) {
            Timber.w("Attachment error report file already exist, will be overwritten: %s", logFile.getAbsolutePath());
            // A directory or other non-file at that path cannot be overwritten, so the task gives
            // up.
            if (!logFile.isFile()) {
                Timber.e("Cannot overwrite not-a-file: %s", logFile.getAbsolutePath());
                return null;
            }
        } else if (!FileUtil.createFile(logFile)) {
            Timber.e("Failed to create attachment file: %s", logFile.getAbsolutePath());

        }

        return FileUtil.writeToFile(logFile, errorLog, true) ? logFile : null;
    }

    @Override
    protected void onPostExecute(File logFile) {
        // A null or missing file is reported as a failed save; if the context is gone, the task
        // returns without notifying anyone.
        SharingManager.OnSharingManagerInteractionListener listener = listenerRef.get();

        // The configured address is the recipient, as in reportError.
        if (logFile != null && logFile.exists()) {
            Context context = contextRef.get();
            if (context == null)
                return;

            String subject = "[" + context.getString(R.string.app_name) + "] " + context.getString(R.string.error_report);
            String bodyText = context.getString(R.string.error_report_email_body);

            Timber.i("Requesting email with attachment length = %d", logFile.length());
            if (listener != null)
                listener.onSendEmailRequest(subject, bodyText, context.getString(R.string.error_mail_recipient), Collections.singletonList(logFile));
        } else {
            Timber.e("Log attachment file does not exist");
            if (listener != null)
                listener.onSavingFilesForSharingFailed();
        }
    }
}
