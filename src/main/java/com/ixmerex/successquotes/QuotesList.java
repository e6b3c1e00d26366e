/*
 * Image browser that fetches a count of quote images from a server and shows one image at a time
 * by index. update runs AsyncData after a short delay; its onPostExecute stores count, starts
 * index at the last image and calls setImage, which turns index into a two-digit code and asks
 * Util.viewImage to load that image into imageView. The navigation buttons move index with
 * wraparound, and save and share write the shown bitmap to the media store. An interstitial ad can
 * replace a navigation step, and closing it shows the image.
 */
package com.ixmerex.successquotes;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;

public class QuotesList extends BaseActivity {
    private AVLoadingIndicatorView progressBar;
    private Button retry;

    private ImageView imageView;

    private InterstitialAd interstitialAd;
    /**
     * Counts navigation taps. An interstitial replaces the image change on the seventh tap, or on
     * the first tap after it at which one is loaded.
     */
    private int countAd = 0;

    /**
     * Kept so onDestroy can cancel a fetch that is still running; each delayed run of update
     * replaces it.
     */
    private AsyncData asyncData = null;
    /**
     * Set by update and cleared when AsyncData finishes, so retry taps during a fetch start
     * nothing new.
     */
    private boolean loading = false;
    /**
     * Number of images the server reported; it stays 0 until a fetch succeeds, and the navigation
     * listeners test it before using it as a divisor.
     */
    private int count;
    /**
     * Zero-based position of the shown image, kept within 0 to count-1; setImage turns it into a
     * one-based code.
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        try {
            // ADMOB INITIALIZATION
            MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.ad_app));

            AdView mAdView = findViewById(R.id.ad_banner);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // LOAD AD AGAIN
                    requestNewInterstitial();
                    // The tap that showed the ad has already moved index, so the image change it
                    // skipped happens here, after a fresh ad is requested.
                    setImage();
                }
            });

            // The first interstitial is requested at once, so one can be ready by the seventh tap.
            requestNewInterstitial();

            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/YanoneKaffeesatz-Bold.ttf");
            imageView = findViewById(R.id.im);

            // NEXT LISTENER
            Button next = findViewById(R.id.next);
            next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Before a count has loaded there is no image to move to.
                    if (count == 0) {
                        return;
                    }
                    countAd++;

                    // Next moves toward lower indexes and wraps from the first image to the last:
                    // with count 5, index 0 becomes -1 and then 4.
                    index--;
                    if (index < 0) {
                        index = count - 1;
                    }
                    index = index % count;

                    // When the ad is shown, countAd resets and setImage is left to onAdClosed;
                    // otherwise the image changes at once and the count keeps growing.
                    if (countAd >= 7 && interstitialAd.isLoaded()) {
                        countAd = 0;
                        interstitialAd.show();
                    } else {
                        setImage();
                    }
                }
            });

            // BACK LISTENER
            Button back = findViewById(R.id.back);
            back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Before a count has loaded there is no image to move to.
                    if (count == 0) {
                        return;
                    }
                    countAd++;

                    // Back moves toward higher indexes and wraps from the last image to the first:
                    // with count 5, index 4 becomes 5, and 5 % 5 gives 0.
                    index++;
                    index = index % count;

                    if (countAd >= 7 && interstitialAd.isLoaded()) {
                        countAd = 0;
                        interstitialAd.show();
                    } else {
                        setImage();
                    }
                }
            });

            // SAVE BUTTON
            Button save = findViewById(R.id.save);
            save.setTypeface(font);
            save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With no image shown yet, or when the gallery insert fails, result is null,
                    // which selects the error toast.
                    String result = insertImage();
                    if (result != null) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.successSave, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.errorSave, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            // SHARE BUTTON
            Button share = findViewById(R.id.share);
            share.setTypeface(font);
            share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/*");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareText) + "https://play.google.com/store/apps/details?id=" + getPackageName());
                    // The current bitmap is first written to the media store, so the chooser
                    // receives a content URI for it rather than the in-memory image. With no image
                    // shown yet, or when the gallery insert fails, there is nothing to share.
                    String result = insertImage();
                    if (result == null) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.errorSave, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    // The media store returns the URI as a string, so it is parsed back before it
                    // is passed as EXTRA_STREAM.
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(result));
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.app_name)));
                }
            });

            progressBar = findViewById(R.id.pb);

            retry = findViewById(R.id.re);
            retry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    update();
                }
            });

            // The first fetch starts as soon as the views are wired; later fetches come only from
            // retry taps.
            update();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the menu show whatever the base class result was.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The field is null if the delayed run of update has not created a task yet. A cancelled
        // task gets onCancelled rather than onPostExecute, so it does not update the views of the
        // destroyed screen.
        if (asyncData != null) {
            asyncData.cancel(true);
        }
    }

    private void update() {
        if (loading == false) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);

            // The task is created 100 ms after the indicator has been made visible and retry
            // hidden.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // GET DATA
                    asyncData = new AsyncData();
                    asyncData.execute();
                }
            }, 100);
        }
    }

    private void requestNewInterstitial() {
        try {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(getResources().getString(R.string.ad_app))
                    .build();

            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    // Puts the shown image into the gallery and returns its content URI, or null when no image is
    // shown yet or the gallery refuses it. The cast assumes the loader put a bitmap drawable in
    // the view.
    private String insertImage() {
        if (imageView.getDrawable() == null) {
            return null;
        }
        return MediaStore.Images.Media.insertImage(getContentResolver(), ((BitmapDrawable) imageView.getDrawable()).getBitmap(), getResources().getString(R.string.app_name), null);
    }

    // SET IMAGE
    private void setImage() {
        try {
            progressBar.setVisibility(View.VISIBLE);

            // Codes are one-based and zero-padded to two digits: index 0 gives 01 and index 11
            // gives 12, while from index 99 on the code has three digits.
            String code = (index + 1 < 10 ? "0" : "") + (index + 1);
            // The same code is passed on its own and inside the image path, so the code and the
            // path always name the same image.
            Util.viewImage(getApplicationContext(), "qc", code, "/android/successQuotes/images/SuccessQuotes-" + code + ".jpg", imageView);
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    // GET DATA FROM BACKEND
    private class AsyncData extends AsyncTask<String, String, String> {
        /**
         * Stays empty when offline or when the request throws, and onPostExecute treats that like
         * a zero count.
         */
        private String content = "";

        @Override
        protected String doInBackground(String... params) {
            String result = "0";
            try {
                if (Network.isOnline(getApplicationContext())) {
                    JSONArray data = new JSONArray();

                    // GET CONTENT
                    content = Network.get(getApplicationContext(), "http://www.quotes-server.example/android/successQuotes/count.jsp", data).trim();
                }
                // result becomes 1 even when offline and is ignored afterwards; only content
                // decides what onPostExecute does.
                result = "1";
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // An empty or zero count counts as a failure, and connectivity is checked again to
                // choose between the network message and the generic retry message.
                if (Util.isNull(content) || content.equals("0")) {
                    if (Network.isOnline(getApplicationContext()) == false) {
                        retry.setText(R.string.errorNetwork);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    } else {
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                } else {
                    // A body that is not a number makes parseInt throw, which lands in the catch
                    // and shows retry. index starts at the last image, so with count 30 the first
                    // image shown has code 30.
                    count = Integer.parseInt(content);
                    index = count - 1;
                    setImage();

                    retry.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
            }
            // These lines run on every path, so the indicator is hidden and a new update is
            // allowed whatever the outcome, including after setImage made the indicator visible.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }
    }
}
