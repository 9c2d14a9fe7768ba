/*
 * Shows the shop layout that SettingActivity opens when it finds no subscription. setActionBar
 * turns on the up button and removes the bar's elevation, and it logs any exception instead of
 * throwing it.
 */
package com.nornelin.math.three.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.nornelin.math.three.android.R;

public class ShopActivity extends AppCompatActivity {
    private final String TAG = ShopActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

    }

    public void setActionBar() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        } catch (Exception e) {
            Log.e(TAG + "Exception", e.toString());
        }
    }
}
