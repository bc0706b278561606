package pl.renranor.arcadia.drafter.bluetooth;

import android.os.AsyncTask;

/**
 * Async task waiting for data from Leica measure
 */

class OldLeicaStreamReaderTask extends AsyncTask<Void, Void, Boolean> {
    private BluetoothTools btTools;
    //indicates whether the task has completed
    private boolean finished = false;

    OldLeicaStreamReaderTask(BluetoothTools btTools) {
        this.btTools = btTools;
    }

    boolean isFinished() { return finished; }

    @Override
    protected Boolean doInBackground(Void... voids) {
        //wait and read
        return btTools.readFromOldLeicaStream();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Set before any restart, so isFinished() is true when the next task is started.
        finished = true;
        //try immediately to read next measure data
        if (aBoolean && !isCancelled())
            btTools.tryStartOldLeicaStreamReaderTask();
    }
}
