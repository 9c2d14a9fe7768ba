package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.nornelin.math.three.android.R;

/**
 * Launcher screen. Shows the splash image for a moment, then opens FirstActivity and finishes. A
 * push notification opens this screen with the extras "message" and "url"; the "url" is handed on
 * to FirstActivity, which opens it.
 */
public class SplashScreenActivity extends AppCompatActivity {
    private static final String TAG = "SplashScreenActivity";
    private static final int SPLASH_DELAY = 1000;

    private Handler splashHandler = new Handler();
    private Runnable goFirstRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        final String url = getIntent().getStringExtra("url");
        Log.e(TAG, "url = " + url);

        goFirstRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreenActivity.this, FirstActivity.class);
                if (url != null) {
                    intent.putExtra("url", url);
                }
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
            }
        };
        splashHandler.postDelayed(goFirstRunnable, SPLASH_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early (back) must not open FirstActivity afterwards.
        splashHandler.removeCallbacks(goFirstRunnable);
        super.onDestroy();
    }
}
