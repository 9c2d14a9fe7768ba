// Stand-in for firebase-jobdispatcher (not served by any registry): a Service that runs the job
// it is started with (see FirebaseJobDispatcher.schedule).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            boolean moreWork = onStartJob(new JobParameters(intent.getStringExtra(EXTRA_TAG),
                    intent.getBundleExtra(EXTRA_EXTRAS)));
            // On true the service stays up; this stub lacks the library's jobFinished to end such
            // a job.
            if (!moreWork) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
