package com.ixmerex.successquotes;

import android.support.v7.app.AppCompatActivity;

/**
 * Parent of the app's content screens.
 */
public class BaseActivity extends AppCompatActivity {
}
