/*
 * Loads a bitmap on a background thread and shows it in an ImageView. If the cache file exists,
 * the image is decoded from that file. Otherwise it is downloaded from the first URL and saved to
 * the file as a JPEG. Back on the UI thread, the bitmap is set on the view, with corners rounded
 * at a radius of 40 when requested.
 */
package com.talbeto.twit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    /**
     * These fields are named like their types. In expressions such as File.exists(), Java takes
     * the name to mean the field, because a variable comes before a type.
     */
    File File;
    Context Context;
    Boolean Rounded;

    public DownloadImageTask(ImageView bmImage, File file, Context context, boolean rounded) {
        this.bmImage = bmImage;
        File = file;
        Context = context;
        Rounded = rounded;
    }

    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used. The file passed to the constructor decides whether the
        // network is used at all.
        String url = urls[0];
        Bitmap mIcon11 = null;
        try {
            if(File.exists() == true){
                mIcon11 = BitmapFactory.decodeFile(File.getPath());
            }
            else{
                // download failures are only printed, not logged
                try (InputStream in = new URL(url).openStream()) {
                    mIcon11 = BitmapFactory.decodeStream(in);
                    if (mIcon11 == null) {
                        return null; // not an image: no cache file is written for it
                    }
                    try (FileOutputStream out = new FileOutputStream(File.getPath())) {
                        // The cache holds a JPEG copy at quality 50, so later loads read this
                        // lossy copy, and JPEG keeps no transparency.
                        mIcon11.compress(Bitmap.CompressFormat.JPEG, 50, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // When only the file write fails, its inner catch handles it and the
                    // downloaded bitmap is still returned and shown.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        return mIcon11;
    }

    protected void onPostExecute(Bitmap result) {
        // a failed download leaves the view as it was, placeholder included
        if(result == null){
            return;
        }
        // Rounded is boxed but is set from a primitive in the constructor, so it is never null
        // here.
        if(Rounded == true){
            bmImage.setImageBitmap(ImageHelper.getRoundedCornerBitmap(result, 40));
        }
        else{
            bmImage.setImageBitmap(result);
        }

    }
}
