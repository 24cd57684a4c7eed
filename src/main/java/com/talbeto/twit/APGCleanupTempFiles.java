/*
 * Deletes, on a background thread, every file ending in ".png" that sits directly in the app's
 * files directory, then each file name passed to execute. Subdirectories are not walked. A name
 * with no file behind it makes delete return false, and nothing reports that.
 */
package com.talbeto.twit;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the images cached in the app's files on an earlier run, along with any file names it
 * is given; feeds, downloads and purchase files stay.
 */
public class APGCleanupTempFiles extends AsyncTask<String, Void, Void> {

    private final Context mContext;

    public APGCleanupTempFiles(Context context) {
        // The task keeps the application context, so it holds no reference to the calling activity
        // while it runs.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... fileNames) {
        File[] files = mContext.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".png")) {
                    file.delete();
                }
            }
        }
        // An execute call with no arguments leaves this array empty, and only the .png sweep
        // happens.
        for (String fileName : fileNames) {
            mContext.getFileStreamPath(fileName).delete();
        }
        return null;
    }
}
