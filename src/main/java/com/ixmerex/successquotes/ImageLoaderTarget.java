/*
 * Acts as an image-loading listener that, once a load finishes, saves the image through
 * Util.saveImage using the context, prefix, code and image name given at construction. The
 * completion callback starts a new thread, and that thread runs an AsyncTask, so the callback
 * itself returns without waiting on storage. The task's result string is never read, and any
 * exception from the save is swallowed.
 */
package com.ixmerex.successquotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoaderTarget extends SimpleImageLoadingListener {
    private Context context;
    private String prefix;
    private String code;
    private String image;

    public ImageLoaderTarget(Context context, String prefix, String code, String image) {
        this.context = context;
        this.prefix = prefix;
        this.code = code;
        this.image = image;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        new Thread(new Runnable() {
            public void run() {
                new saveImage().execute();
            }
        }).start();
    }

    // STORE BITMAP
    private class saveImage extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "0";
            try {
                // The bitmap handed to onLoadingComplete is not used; the save is driven only by
                // the fields captured at construction.
                Util.saveImage(context, prefix, code, image, "0");
                result = "1";
            } catch (Exception e) {
            }
            return result;
        }
    }
}
