/*
 * Holds one download's inputs unchanged and derives the saved file name from the URL and the
 * episode id, so the task and later lookups agree on it.
 */
package com.talbeto.twit;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

/**
 * One episode download: where from, which version, and the file it is saved to, which is named
 * after the episode id and the version, e.g. "1001_video.mp4".
 */
public class APGFileDownloaderTaskParameters {

    private final Context _Context;
    private final String _DownloadId;
    private final String _Url;
    private final JSONObject _Episode;
    private final Boolean _IsVideo;

    public APGFileDownloaderTaskParameters(Context context, String downloadId, String url, JSONObject episode, Boolean isVideo, String title) {
        _Context = context;
        _DownloadId = downloadId;
        _Url = url;
        _Episode = episode;
        _IsVideo = isVideo;
    }

    public Context getContext() { return _Context; }
    public String getDownloadId() { return _DownloadId; }
    public String getUrl() { return _Url; }
    public JSONObject getEpisode() { return _Episode; }
    public Boolean isVideo() { return _IsVideo; }

    public String getFileName() {
        // Only the last path segment counts. A query string is not part of it, and a URL with no
        // path gives null.
        String name = Uri.parse(_Url).getLastPathSegment();
        // The extension keeps its dot: "ep.mp3" gives ".mp3". A segment without a dot adds
        // nothing, and then the name has no extension.
        String extension = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        // optString gives "" when the episode has no id, so the name would then start with the
        // version suffix.
        return HelperMethods.getExpisodeId(_Episode.optString("id")) + (_IsVideo ? "_video" : "_audio") + extension;
    }
}
