/*
 * AsyncTask that downloads an image from a URL off the main thread and puts the decoded bitmap
 * into the given ImageView.
 */
package com.solsavik.mvapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageFromInternet extends AsyncTask<String, Void, Bitmap>{

    private Bitmap bimage;
    private ImageView imageView;

    public DownloadImageFromInternet(ImageView imageView) {
        this.imageView = imageView;
        bimage=null;
    }

    /**
     * Only the first URL is used.
     */
    protected Bitmap doInBackground(String... urls) {
        String imageURL=urls[0];

        try {
            URL url = new URL(imageURL);
            try (InputStream in = url.openStream()) {
                bimage = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any failure is logged and bimage stays null. String.valueOf turns a null message
            // into "null".
            Log.e("Error Message", String.valueOf(e.getMessage()));
        }
        return bimage;
    }

    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap from a failed download clears the view.
        imageView.setImageBitmap(bitmap);
    }

    public Bitmap getBimage() {
        return bimage;
    }
}
