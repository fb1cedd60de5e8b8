package com.belrato.dangduttopreggaeskaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result there. A file that is already gone
 * counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean ok);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (listener != null) {
            listener.onResult(ok);
        }
    }
}
