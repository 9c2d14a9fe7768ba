/*
 * Dispatcher job that shows a scheduled message as an indefinite snackbar on MainActivity.shared
 * when the app is running and the extras carry a "Message". The snackbar's button opens the url,
 * using the app-rating page for Play Store detail links, and then dismisses the bar. All work
 * happens inside onStartJob, which returns false so the job counts as finished at once. onStopJob
 * returns false, so a stopped job is not rescheduled.
 */
package com.nornelin.math.three.android.services;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;

public class MyJobService extends JobService {
    private static final String TAG = "MyJobService";
    @Override
    public boolean onStartJob(final JobParameters job) {
        Log.e(TAG, "Performing long running task in scheduled job");
        Bundle bundle = job.getExtras();
        boolean isActive = Helpers.isAppRunning(this.getApplicationContext(), "com.nornelin.math.three.android");
        // Without a message there is nothing to show, and the job simply ends.
        if (isActive && bundle != null && bundle.getString("Message") != null) {
            Log.e(TAG, "Message # null");
            String content = bundle.getString("Message");
            String url = bundle.getString("url");
            // Relies on MainActivity.shared being non-null, which MyFirebaseMessagingService
            // checked when it scheduled this job.
            Snackbar snackbar = Snackbar
                    .make(MainActivity.shared.getWindow().getDecorView(), content, Snackbar.LENGTH_LONG);

            Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) snackbar.getView();
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            Button buttonView = (Button) snackBarView.findViewById(R.id.snackbar_action);
            textView.setVisibility(View.VISIBLE);
            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);

            snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_color));
            // A null or empty url hides the link here.
            buttonView.setText(url != null && !url.isEmpty() ? "XEM" : "ẨN");
            // Unlike handleNow, the literal text "null" counts as a link here.
            buttonView.setVisibility(View.VISIBLE);
            buttonView.setTextColor(getResources().getColor(R.color.white));
            buttonView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (url != null && !url.isEmpty()) {
                        if (url.contains("play.google.com/store/apps/details?id")) {
                            Globals.openAppRating();
                        } else {
                            // Non-store links open through an ACTION_VIEW intent started from
                            // MainActivity.shared.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            MainActivity.shared.startActivity(browserIntent);
                        }
                    }
                    snackbar.dismiss();
                }
            });

            snackbar.show();
        }
        // Returning false reports that no work is still running in the background.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
