/*
 * Launch screen that shows a loader for half a second, then checks connectivity. When online it
 * calls Util.setRandom, opens QuotesList and finishes itself. When offline, or when the check
 * throws, it shows the retry button, and each tap on that button runs the same check again.
 */
package com.ixmerex.successquotes;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

public class MainActivity extends AppCompatActivity {
    private AVLoadingIndicatorView progressBar;
    private Button retry;

    /**
     * True from the moment update schedules a check until the delayed run clears it, so taps on
     * retry during that half second schedule nothing more.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            progressBar = findViewById(R.id.pb);

            retry = findViewById(R.id.re);
            retry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    update();
                }
            });

            // The first check runs as soon as the views are wired; after that, only retry taps
            // start one.
            update();
        } catch (Exception e) {
            // Any failure while wiring the views, such as a missing view making setOnClickListener
            // throw, ends here with a centred error toast, and update may not have run.
            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void update() {
        if (loading == false) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);

            // SHOW LOADER FOR HALF A SECOND
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        // When offline, the retry button carries the network message, and loading
                        // is cleared so that a tap can start a new check.
                        if (Network.isOnline(getApplicationContext()) == false) {
                            retry.setText(R.string.errorNetwork);
                            retry.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            loading = false;
                        } else {
                            Util.setRandom();
                            Intent myIntent = new Intent(getApplicationContext(), QuotesList.class);
                            startActivity(myIntent);
                            // Finishing removes this screen from the back stack, so leaving the
                            // list does not return to the loader.
                            finish();
                        }
                    } catch (Exception e) {
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                    }
                    // These lines run on every path through the delayed run, so the indicator is
                    // hidden and loading is cleared even after the catch.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }, 500);
        }
    }
}
