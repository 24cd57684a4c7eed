/*
 * onProgressUpdate may arrive many times before the single onRequestCompleted or onException. A
 * cancelled download gets neither of those two.
 */
package com.talbeto.twit;

/**
 * Callbacks of a file download, all on the UI thread: progress, completion with the saved file
 * name, or the exception that stopped it.
 */
public interface APGFileDownloaderTaskListner {
    void onRequestCompleted(String fileName, Boolean isVideo);

    void onProgressUpdate(String downloadId, float progress, long fileLength, long totalSize);

    void onException(Exception e);
}
