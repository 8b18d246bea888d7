package com.ElreRio;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread, then tells its callback on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onFinished(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback)
    {
        this.callback = callback;
    }

    /** True when every file is gone afterwards. */
    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File f = new File(path);
            if (!f.delete() && f.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onFinished(success);
    }
}
