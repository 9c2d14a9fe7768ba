/*
 * Parent gate screen that wires a KeyboardView to this activity. A children button hides itself
 * and closes the screen with a fade. goLogin and goMain finish with RESULT_OK and an extra that
 * tells the calling activity where to go next.
 */
package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.custom.KeyboardView;

public class ParentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents);
        final KeyboardView keyboard = (KeyboardView) findViewById(R.id.ageKeyboard);
        // The keyboard keeps this activity so it can reach the public navigation methods below.
        keyboard.setActivity(this);
        ((Button) findViewById(R.id.childrenBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.INVISIBLE);
                closeActivity();
            }
        });
    }

    public void goLogin() {
        Intent detail = new Intent();
        // The caller reads the "goto" extra; "login" asks it to open login.
        detail.putExtra("goto", "login");
        setResult(RESULT_OK, detail);
        finish();
    }

    public void closeActivity() {
        finish();
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    public void goMain() {
        Intent detail = new Intent();
        // Uses a different extra key and an int value, unlike goLogin's string.
        detail.putExtra("gotoooo", 1);
        setResult(RESULT_OK, detail);
        finish();
    }
}
