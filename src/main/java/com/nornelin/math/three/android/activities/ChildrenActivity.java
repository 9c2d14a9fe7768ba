/*
 * Shows the children screen, whose only wired control is a back button that closes it with a fast
 * fade.
 */
package com.nornelin.math.three.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.nornelin.math.three.android.R;

public class ChildrenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children);

        Button backBtn = (Button) findViewById(R.id.childrenBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult returns RESULT_CANCELED, so FirstActivity shows and
                // re-enables its two choice buttons again.
                finish();
                overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
            }
        });
    }
}
