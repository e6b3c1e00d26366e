/*
 * Static helpers for the quote images. They test strings for null-like values, derive a local file
 * name from an image path, and show an image in a view from a private folder copy or else from the
 * server. A downloaded image is stored through ImageLoaderTarget calling saveImage, so the next
 * view of the same code reads the file. Server requests carry one random query value per session,
 * which setRandom resets.
 */
package com.ixmerex.successquotes;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class Util {
    /**
     * Cached query suffix shared by all image requests until setRandom clears it.
     */
    private static String random = null;

    // SET RANDOM
    public static void setRandom() {
        random = null;
    }

    // GET RANDOM
    public static String getRandom() {
        if (random == null) {
            // Drawn once per reset: Math.random() of 0.123456 gives round(12345.6) = 12346, so the
            // suffix is "12346"; values run from 0 to 100000.
            random = Long.toString(Math.round(Math.random() * 100000));
        }
        return random;
    }

    // NULL
    public static boolean isNull(String text) {
        // Each test trims first, and the word checks ignore case, so "  NULL " counts as empty.
        return text == null || text.trim().equals("") || text.trim().equalsIgnoreCase("null") || text.trim().equalsIgnoreCase("undefined") || text.trim().equalsIgnoreCase("NaN");
    }

    // GET POSTFIX
    public static String getPostfix(String link) {
        // Takes the text from the last dot to the end and drops any query part, so
        // "/x/Quote-07.jpg?v=2" gives ".jpg". A link with no dot makes substring throw.
        String temp = link.trim().substring(link.trim().lastIndexOf("."), link.trim().length()).trim();
        return temp.substring(0, temp.contains("?") == true ? temp.indexOf("?") : temp.length());
    }

    // GET IMAGE
    public static void viewImage(Context context, String prefix, String code, String image, ImageView imageView) {
        try {
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (imageLoader.isInited() == false) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(context));
            }

            // Neither cache is used, so each display reads the file or the network again, and the
            // view is cleared while loading.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).resetViewBeforeLoading(true).build();
            File folder = new ContextWrapper(context).getDir("com.ixmerex.successquotes", Context.MODE_PRIVATE);
            // This is the same name saveImage writes, so a saved copy is found here.
            File file = new File(folder, prefix + "-" + code + getPostfix(image));
            // An existing copy is shown from its file URI; otherwise the server image is shown and
            // the listener saves it once loading completes.
            if (file.exists() == true) {
                imageLoader.displayImage(Uri.fromFile(file).toString(), imageView, options);
            } else {
                // DOWNLOAD IMAGE
                imageLoader.displayImage(Uri.parse("http://www.quotes-server.example" + image + "?" + Util.getRandom()).toString(), imageView, options, new ImageLoaderTarget(context, prefix, code, image));
            }
        } catch (Exception e) {
        }
    }

    // DOWNLOAD AND SAVE IMAGE
    static public String saveImage(Context context, String prefix, String code, String image, String overwrite) {
        String result = "0";
        // Any null-like argument returns "0" without touching the disk.
        if (Util.isNull(prefix) == false && Util.isNull(code) == false && Util.isNull(image) == false && Util.isNull(overwrite) == false) {
            try {
                File folder = new ContextWrapper(context).getDir("com.ixmerex.successquotes", Context.MODE_PRIVATE);
                if (folder.exists() == false) {
                    folder.mkdir();
                }

                String fileName = prefix + "-" + code + getPostfix(image);
                File file = new File(folder, fileName);
                // With overwrite other than "1", an existing file is kept and no request is made.
                if (file.exists() == false || overwrite.equals("1")) {
                    InputStream inputStream = (new URL("http://www.quotes-server.example" + image + "?" + Util.getRandom())).openConnection().getInputStream();
                    try {
                        // An answer that is no image is not written, so it leaves no file behind.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        if (bitmap != null) {
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                // The file is always written as JPEG at quality 100, whatever
                                // extension its name carries.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                            } finally {
                                fileOutputStream.close();
                            }
                        }
                    } finally {
                        inputStream.close();
                    }
                }
                // The result is "1" whenever the file is present afterwards, including a file that
                // already existed; an exception before this point leaves "0".
                if (file.exists() == true) {
                    result = "1";
                }
            } catch (Exception e) {
            }
        }
        return result;
    }
}
