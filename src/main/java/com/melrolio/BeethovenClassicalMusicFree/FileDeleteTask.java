package com.melrolio.BeethovenClassicalMusicFree;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether every
 * one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultCallback
    {
        void onComplete(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths) {
            // Uses &= rather than a short-circuit, so every path is tried even after one fails. A
            // file that is already missing counts as a failure.
            success &= new File(path).delete();
        }
        // With no paths, the result is true.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
