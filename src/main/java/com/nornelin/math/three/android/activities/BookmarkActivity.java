/*
 * Shows the activity_bookmark layout with no further setup, no state and no handling of incoming
 * extras.
 */
package com.nornelin.math.three.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nornelin.math.three.android.R;

public class BookmarkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
    }
}
