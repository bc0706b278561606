package pl.renranor.arcadia.drafter.utility;

import timber.log.Timber;

/**
 * Tree that discards all log entries.
 */

public class CrashlyticsTree extends Timber.Tree {

    /**
     * Every priority, including errors with throwables, is dropped.
     */
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
    }
}
