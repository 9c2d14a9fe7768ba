/*
 * Runs an offline download screen for one course. When Globals reports a subscription, a tap
 * either fetches the section list or starts the zip download for the current section index through
 * Globals. Without a subscription, a tap opens ShopActivity once per resume. The download state
 * lives in Globals: a Timer posts autoUpdateProgress to the UI thread every two seconds, and it
 * recomputes the percent from Globals.getDataUpdateTimes12() over the section count. When
 * Globals.isPressDownload12 turns false, the timer is cancelled and a fresh task is prepared so
 * that downloadCourse8 can schedule polling again.
 */
package com.nornelin.math.three.android.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.custom.GZipRequest;
import com.nornelin.math.three.android.objects.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Màn hình setting - cho phép cấu hình Offline
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Các biến sử dụng trong lớp
     */
    static final String TAG = "SettingActivity";
    private Gson gson;
    /**
     * Sections of the course being downloaded; onCreate replaces it with Globals.getSections12(),
     * and if that is empty the GetSections response fills it. Its size is the denominator of the
     * percent.
     */
    private ArrayList<Section> sections8 = new ArrayList<Section>();

    /**
     * Last computed percent, kept in 0..100; onClick reads it to refuse a new download once it
     * reaches 100.
     */
    private int percentDownloaded8 = 0;
    /**
     * Non-null only while polling; onCreate and downloadCourse8 both check it so that only one
     * timer is scheduled.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private ProgressBar math8_download_progress;
    private TextView math8_percent;
    private TextView math8_downloading_text;
    private LinearLayout math8_download_btn;
    private ImageView icon_8;
    /**
     * Set true only in onCreate when a download was already running; nothing updates it
     * afterwards.
     */
    private boolean isDownloading = false;
    /**
     * Keeps repeated taps from opening ShopActivity more than once; onResume clears it so the shop
     * can be opened again after returning.
     */
    private boolean openShop = false;
    private Activity activity;
    /**
     * Static flag, true from onStart until onStop.
     */
    static boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setActionBar();
        /*Giữ màn hình luôn sáng trong khi ở màn hình này*/
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /*Khởi tạo */
        gson = new Gson();
        // Created here but scheduled only when a download runs; a java.util.Timer rejects a task
        // that was already scheduled or cancelled.
        mTimerTask = new MyTimerTask();
        // Held so the Volley listener in GetSections and downloadCourse8 can pass this Activity as
        // the context.
        activity = this;

        /*Danh sách các bài học*/
        sections8 = Globals.getSections12();
        math8_download_btn = (LinearLayout) findViewById(R.id.math8_download_btn);
        math8_percent = (TextView) findViewById(R.id.math8_percent);
        math8_downloading_text = (TextView) findViewById(R.id.math8_downloading_text);
        math8_download_progress = (ProgressBar) findViewById(R.id.math8_download_progress);
        icon_8 = (ImageView) findViewById(R.id.icon_8);

        //Nếu đang hiển thị Download Progress
        if (Globals.isPressDownload12) {
            // A download started before this screen was opened is still flagged in Globals, so its
            // progress views are shown again and polling is restarted below.
            math8_percent.setVisibility(View.VISIBLE);
            math8_downloading_text.setVisibility(View.VISIBLE);
            math8_download_progress.setVisibility(View.VISIBLE);
            isDownloading = true;
        }
        math8_download_btn.setOnClickListener(this);

        // Shows the current percent at once instead of waiting two seconds for the first tick; at
        // 100 it also switches to the finished state.
        setProgress8();

        // On a new instance mTimer is null, so this restarts polling only for a download already
        // under way.
        if (isDownloading && mTimer == null) {
            mTimer = new Timer();
            // First tick after two seconds, then every two seconds; the task runs on the Timer
            // thread and moves its work to the UI thread.
            mTimer.scheduleAtFixedRate(mTimerTask, 2 * 1000, 2 * 1000);
        }

    }

    /**
     * Cập nhật % toàn bộ sách đã download được
     */
    public void autoUpdateProgress() {
        // While the shared running flag is set, the name of the section being downloaded is shown
        // and the percent is refreshed.
        if (Globals.isPressDownload12) {
            String downloadingSectionName = Globals.getCurrentSectionDownload12().getName();
            math8_downloading_text.setText(downloadingSectionName);
            setProgress8();
            Log.e(TAG, " & " + Globals.getDataUpdateTimes12().size());
        } else {
            // No download is running: one last refresh lets a finished run reach 100% and its done
            // state before the bar is hidden.
            setProgress8();
            math8_download_progress.setVisibility(View.GONE);
            // A tick already queued when the timer was cancelled finds it gone. A cancelled timer
            // and its task cannot run again: a later download gets new ones.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                mTimerTask = new MyTimerTask();
            }
        }
    }

    /**
     * Cập nhật Layout % dowload tương ứng với toàn bộ sách
     */
    public void setProgress8() {
        if (sections8.size() > 0) {
            // Integer division rounds down, so 7 of 20 sections gives 35 and 19 of 20 gives 95; a
            // count above the section count is clamped to 100.
            percentDownloaded8 = Globals.getDataUpdateTimes12().size() * 100 / sections8.size();
            percentDownloaded8 = percentDownloaded8 > 100 ? 100 : percentDownloaded8;
        } else {
            // With no sections known the percent stays 0 instead of dividing by zero.
            percentDownloaded8 = 0;
        }
        math8_percent.setText(String.valueOf(percentDownloaded8 + "%"));
        Log.e(TAG, "percentDownloaded8 " + percentDownloaded8);

        // Only exactly 100 changes the icon and text; a lower percent leaves the views as they
        // are.
        if (percentDownloaded8 == 100) {
            icon_8.setImageResource(R.drawable.ic_updated);
            icon_8.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            math8_downloading_text.setVisibility(View.VISIBLE);
            math8_downloading_text.setText("Đã tải xong");
            math8_download_progress.setVisibility(View.GONE);
        }


    }

    /**
     * Khi người dùng bấm vào nút back
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; goto parent activity.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Khi người dùng bấm vào bất cứ một button nào chức năng Download Offline
     */
    @Override
    public void onClick(View v) {
        //Nếu đã mua khoá học, hoặc đã đăng ký qua Google Play
        if ((Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription()) || Globals.isSubByGooglePlay()) {
            //Nếu bấm vào nút download
            if (v == math8_download_btn) {
                // A tap is ignored while Globals reports a running download or once everything is
                // downloaded.
                if (!Globals.isPressDownload12 && percentDownloaded8 < 100) {

                    math8_downloading_text.setVisibility(View.VISIBLE);
                    math8_download_progress.setVisibility(View.VISIBLE);

                    // Without a section list there is no section id to download, so the list is
                    // requested first and the download starts from the response.
                    if (sections8.size() <= 0) {
                        GetSections(12);
                    } else {
                        downloadCourse8();
                    }
                }
            }
        } else {
            if (!openShop) {
                openShop = true;
                Intent intent = new Intent(SettingActivity.this, ShopActivity.class);
                startActivity(intent);
            }
        }

    }

    /**
     * Download zip tài liệu
     */
    public void downloadCourse8() {
        // The shared flag is set before the request, so the next timer tick shows progress instead
        // of stopping. Globals.getCurrentIndexDownload12() must be a valid index into sections8,
        // or get throws.
        Globals.setIsPressDownload12(true);
        Globals.downloadZip8(activity, sections8.get(Globals.getCurrentIndexDownload12()).getSectionId());
        // If a timer is already polling, no second one is scheduled.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(mTimerTask, 2 * 1000, 2 * 1000);
        }
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "RESUME");
        // Coming back from ShopActivity passes through here, which allows the shop redirect in
        // onClick again.
        openShop = false;
        super.onResume();
    }

    /**
     * Tạo ra 1 animation để chỉnh sửa một TextView
     */
    public static void animateTextView(int startValue, int endValue, final TextView target) {

        // Counts from startValue to endValue over one second, writing each intermediate integer
        // with a percent sign into target.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                String s = animation.getAnimatedValue().toString() + "%";
                target.setText(s);

            }
        });
        valueAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling so no further ticks post autoUpdateProgress to a destroyed activity; the
        // download held in Globals is not stopped here.
        if (mTimer != null) {
            mTimer.cancel();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }


    /**
     * Bridges the Timer thread to the UI thread, because autoUpdateProgress changes views.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    autoUpdateProgress();
                }
            });
        }
    }

    /**
     * Lấy danh sách các bài học của một khoá học
     */
    public void GetSections(final int courseSelected) {
        Map<String, String> params = new HashMap<String, String>();
        // Globals.token must already be set; the request carries the token, the course id, an
        // empty type and the package name.
        params.put("token", Globals.token.getTokenId());
        params.put("courseId", "" + courseSelected);
        params.put("type", "");
        params.put("appId", "com.nornelin.math.three.android");

        String url = Helpers.encodeUrl(Helpers.SECTIONS_API, params);

        GZipRequest req = new GZipRequest(
                GZipRequest.Method.GET, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        if (response != null && !response.isEmpty()) {
                            // The raw body is saved under a per-course file name before parsing,
                            // so it is kept even if parsing fails.
                            Helpers.saveData(activity, response, "section_math_three" + courseSelected + ".json");
                            ArrayList<Section> sections = new ArrayList<Section>();
                            JSONArray jsonArray = null;
                            try {
                                jsonArray = new JSONArray(response);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each element is turned back into a JSON string and mapped to
                                    // a Section by Gson; a JSONException ends the loop and keeps
                                    // the sections parsed so far.
                                    sections.add(gson.fromJson(jsonArray.get(i).toString(), Section.class));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only course 12 fills this screen's list and starts the download;
                            // other course ids just save the file. A list that an earlier tap's
                            // request has already filled is not added to again, and a body with no
                            // sections starts nothing.
                            if (courseSelected == Helpers.MATH_12 && sections8.isEmpty() && !sections.isEmpty()) {
                                sections8.addAll(sections);
                                Globals.setSections12(sections8);
                                downloadCourse8();
                            }
                        } else {
                            // A null or empty body is reported through Globals and is not shown to
                            // the user.
                            Globals.report(new Exception("GetSections - Offline return: " + response));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.toastVolleyMessage(error, activity);
            }
        });
        // Caching is off, so each call fetches the current list.
        req.setShouldCache(false);
        Globals.queue.add(req);
    }

    /**
     * Failures in the action bar setup are logged, not thrown, so a missing action bar does not
     * stop onCreate.
     */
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
