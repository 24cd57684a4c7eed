/*
 * Streams a URL into the app's file named by the parameters on a background thread, and publishes
 * the bytes written so far and the total after every chunk. Listeners added with AddListener
 * before execute get that progress on the UI thread, then either completion or the exception. On
 * success the episode is first recorded through MainActivity.handleUpdateDownloads, so listeners
 * that are told of completion find it already saved.
 */
package com.talbeto.twit;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads an episode into the app's files with progress, then records it through
 * MainActivity.handleUpdateDownloads. A failed or cancelled download leaves no file behind.
 */
public class APGFileDownloaderTask extends AsyncTask<Void, Long, Exception> {

    private final APGFileDownloaderTaskParameters _Parameters;
    /**
     * Listeners are only read on the UI thread in the progress and result callbacks, so add them
     * before execute.
     */
    private final ArrayList<APGFileDownloaderTaskListner> listeners = new ArrayList<>();

    public APGFileDownloaderTask(APGFileDownloaderTaskParameters parameters) {
        _Parameters = parameters;
    }

    public void AddListener(APGFileDownloaderTaskListner listner) {
        listeners.add(listner);
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        // The target file comes from the parameters' derived name, so a second download of the
        // same episode and version overwrites the first.
        File file = _Parameters.getContext().getFileStreamPath(_Parameters.getFileName());
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(_Parameters.getUrl()).openConnection();
            // getContentLength gives -1 when the server sends no length, and the progress callback
            // then reports 0 percent.
            long totalSize = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long fileLength = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel stops before the chunk just read is written. The partial file is
                    // removed below, after both streams have closed.
                    if (isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    fileLength += count;
                    publishProgress(fileLength, totalSize);
                }
            }
            // A cancelled task still returns null, but AsyncTask then calls onCancelled instead of
            // onPostExecute, so no listener hears of it.
            if (isCancelled()) {
                file.delete();
            }
            return null;
        } catch (Exception e) {
            // Any failure, including an HTTP error thrown by getInputStream or a bad URL, deletes
            // the partial file and hands the exception to onPostExecute.
            file.delete();
            return e;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // values holds the bytes written and the total. For example, 4096 of 8192 gives 50.0, and
        // an unknown total of -1 gives 0.
        float progress = values[1] > 0 ? values[0] * 100f / values[1] : 0;
        for (APGFileDownloaderTaskListner listener : listeners) {
            listener.onProgressUpdate(_Parameters.getDownloadId(), progress, values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null) {
            MainActivity.handleUpdateDownloads(_Parameters.getEpisode(), _Parameters.getFileName(), _Parameters.isVideo());
        }
        for (APGFileDownloaderTaskListner listener : listeners) {
            if (error == null) {
                listener.onRequestCompleted(_Parameters.getFileName(), _Parameters.isVideo());
            } else {
                listener.onException(error);
            }
        }
    }
}
