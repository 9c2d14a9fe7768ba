/*
 * Shows the activity_active layout and does nothing more; it holds no state and reads no extras.
 */
package com.nornelin.math.three.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nornelin.math.three.android.R;

public class ActiveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active);
    }
}
