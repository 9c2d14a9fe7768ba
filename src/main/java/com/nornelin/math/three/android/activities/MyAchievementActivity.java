/*
 * Shows the signed-in user's name and avatar, course subscriptions, points and certificates in one
 * scrolling screen. onCreate checks the token and starts a chain of two requests. The subscription
 * response builds the subscription rows and then triggers the wallet request. The wallet response
 * splits wallets into points and certificates and reveals the scroll view. The lists and the
 * shared row layout params are fields, so each step reads what the previous one stored. A wallet
 * failure with no network response shows a tappable warning that retries only the wallet request.
 */
package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.custom.GZipRequest;
import com.nornelin.math.three.android.objects.Subscription;
import com.nornelin.math.three.android.objects.Wallet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyAchievementActivity extends AppCompatActivity {

    static final String TAG = MyAchievementActivity.class.getSimpleName();
    private LinearLayout subList, pointList, cerList;
    private ScrollView mScrollView;
    private ProgressBar mLoading;
    private TextView subscriptionNumber, certificateNumber, mName, mWarning;
    private ImageView mAvatar;
    private LinearLayout subscriptionView, certificateView, pointView;
    private RelativeLayout viewAllSubscription, viewAllCertificate;
    /**
     * Replaced wholesale by the parsed subscription response; showSubscription and the view-all
     * click read it afterwards.
     */
    private ArrayList<Subscription> subscriptions = new ArrayList<>();
    /**
     * Replaced by the parsed wallet response, but only when the body is non-empty, so an empty
     * body leaves the earlier list (initially empty) in place.
     */
    private ArrayList<Wallet> wallets = new ArrayList<>();
    private ArrayList<Wallet> points = new ArrayList<>();
    private ArrayList<Wallet> certificates = new ArrayList<>();
    private Gson gson = new Gson();

    /**
     * One LayoutParams instance, full width by wrap-content height, is set on every inflated row
     * of all three lists.
     */
    private RelativeLayout.LayoutParams params;
    private MyAchievementActivity activity;

    Calendar cal;
    SimpleDateFormat simpleDateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_achievement);
        setActionBar();
        activity = MyAchievementActivity.this;

        cal = Calendar.getInstance();
        // Subscription start and expiry dates are rendered day/month/year, e.g. 05/09/2024.
        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mAvatar = (ImageView) findViewById(R.id.mAvatar);
        mName = (TextView) findViewById(R.id.mName);
        mWarning = (TextView) findViewById(R.id.achieve_warning_text);

        viewAllCertificate = (RelativeLayout) findViewById(R.id.viewAllCertificate);
        viewAllSubscription = (RelativeLayout) findViewById(R.id.viewAllSubscription);

        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent go_profile = new Intent(activity, ProfileActivity.class);
                startActivity(go_profile);
                overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
            }
        });

        viewAllSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scroll only happens when at least one subscription was loaded; it is posted
                // to the scroll view with a 250 ms delay.
                if (subscriptions.size() > 0) mScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                }, 250L);
            }
        });

        viewAllCertificate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the subscription shortcut, but scrolls to the bottom and only when
                // certificates exist.
                if (certificates.size() > 0) mScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 250L);
            }
        });

        // The warning only becomes visible after a wallet request fails without a network
        // response. Tapping it swaps it for the spinner and retries only the wallet request after
        // one second, because the subscriptions are already shown.
        mWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWarning.setVisibility(View.GONE);
                mLoading.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GetWalletData();
                    }
                }, 1000L);
            }
        });

        certificateNumber = (TextView) findViewById(R.id.certificateNumber);
        subscriptionNumber = (TextView) findViewById(R.id.subscriptionNumber);
        subscriptionView = (LinearLayout) findViewById(R.id.subscriptionView);
        pointView = (LinearLayout) findViewById(R.id.pointView);
        certificateView = (LinearLayout) findViewById(R.id.certificateView);
        subList = (LinearLayout) findViewById(R.id.subList);
        pointList = (LinearLayout) findViewById(R.id.pointList);
        cerList = (LinearLayout) findViewById(R.id.cerList);
        mLoading = (ProgressBar) findViewById(R.id.mLoading);
        mScrollView = (ScrollView) findViewById(R.id.mScrollView);
        // Kept invisible until showAchievement finishes, so the screen appears all at once after
        // both requests.
        mScrollView.setVisibility(View.INVISIBLE);

        mName.setText(Globals.profile.getName());
        // A null avatar URL becomes an empty string, so Glide falls back to the user icon set as
        // placeholder and error image.
        Glide.with(this)
                .load(Globals.profile.getAvatarUrl() != null ? Globals.profile.getAvatarUrl() : "")
                .placeholder(R.drawable.ic_user).error(R.drawable.ic_user)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop().crossFade().into(mAvatar);

        // With an expired token the user is reset and sent to FirstActivity, and this activity
        // finishes without making any request.
        if (!Globals.tokenIsExpired()) {
            GetSubscriptionData();
        } else {
            Globals.resetUser();
            goFirstActivity();
        }
    }

    public void goFirstActivity() {
        startActivity(new Intent(MyAchievementActivity.this, FirstActivity.class));
        finish();
    }

/*--------------------------------------SUBSCRIPTION---------------------------------------*/

    private void showSubscription() {

        // Sorting skips lists of zero or one item; the order is latest expiry first (see
        // sortByExpiryDate).
        if (subscriptions.size() > 1) {
            sortByExpiryDate(subscriptions);
        }
        for (Subscription subscription : subscriptions) {
            if (subscription != null) {
                // noinspection ConstantConditions
                addSubscriptionView(subscription);
            }
        }

        // An empty list gets a single message row instead of subscription rows.
        if (subscriptions.size() <= 0) {
            addEmptyView("Bạn chưa đăng ký khóa học nào.", subList);
        }

        subscriptionNumber.setText("" + subscriptions.size());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                subscriptionView.setVisibility(View.VISIBLE);
            }
        });

        // The wallet request is started here, only after the subscription rows are built, which
        // keeps the two sections loading in sequence.
        GetWalletData();
    }

/*--------------------------------------POINT and CERTIFICATE---------------------------------------*/

    private void showAchievement() {
        // Fresh lists on each call, so a repeated call does not carry over earlier points or
        // certificates.
        points = new ArrayList<>();
        certificates = new ArrayList<>();

        for (Wallet wallet : wallets) {
            // A wallet counts only with status 1 and a course id found in Helpers.courseIds. Its
            // type is then matched case-insensitively, so "Point" and "POINT" both go to points.
            // Other types are dropped.
            if (wallet.getStatus() == 1 && Helpers.intArrayContains(Helpers.courseIds, wallet.getCourseId())) {
                if (wallet.getType().equalsIgnoreCase("point")) {
                    points.add(wallet);
                }
                if (wallet.getType().equalsIgnoreCase("certificate")) {
                    certificates.add(wallet);
                }
            }
        }

        if (points.size() > 1) {
            sortByCourseId(points);
        }
        // Points get an empty-state row when none pass the filter; certificates get none and only
        // show a count of 0.
        if (points.size() <= 0) {
            addEmptyView("Bạn chưa đạt được thành tích nào.", pointList);
        }
        for (final Wallet wallet : points) {
            addPointView(wallet);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pointView.setVisibility(View.VISIBLE);
            }
        });

        if (certificates.size() > 1) {
            sortByCourseId(certificates);
        }

        for (final Wallet wallet : certificates) {
            addCertificateView(wallet);
        }

        certificateNumber.setText("" + certificates.size());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        // Reached after a successful wallet response, even one with an empty body; this is where
        // the spinner is replaced by the content.
        mScrollView.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.INVISIBLE);
    }

    private void addEmptyView(String message, LinearLayout layout) {
        // Inflated without a parent, so the shared params field supplies the row's width and
        // height.
        final RelativeLayout itemLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.empty_item_layout, null);
        itemLayout.setLayoutParams(params);
        TextView messageText = (TextView) itemLayout.findViewById(R.id.empty_text);
        messageText.setText(message);
        layout.addView(itemLayout);
    }

    private void addSubscriptionView(Subscription subscription) {
        if (subscription != null) {
            final RelativeLayout lsv = (RelativeLayout) getLayoutInflater().inflate(R.layout.subscription_item_layout, null);
            lsv.setLayoutParams(params);
            TextView mName_1 = (TextView) lsv.findViewById(R.id.subName);
            TextView mLevel = (TextView) lsv.findViewById(R.id.subTime);

            // A subscription counts as expired once the current time in milliseconds passes its
            // expiry. Its name and date are then drawn at half opacity and its icon at a quarter.
            if (System.currentTimeMillis() > Helpers.dateStringToLong(subscription.getExpiryDate())) {
                mName_1.setAlpha(0.5f);
                mLevel.setAlpha(0.5f);
                ((ImageView) lsv.findViewById(R.id.subIcon)).setAlpha(0.25f);
            }

            mName_1.setText(subscription.getName());
            // Both dates go through Helpers.dateStringToLong into milliseconds, then through the
            // dd/MM/yyyy formatter.
            mLevel.setText("Bắt đầu " +
                    simpleDateFormat.format(new Date(Helpers.dateStringToLong(subscription.getStartDate()))) +
                    " hết hạn vào " +
                    simpleDateFormat.format(new Date(Helpers.dateStringToLong(subscription.getExpiryDate()))));

            subList.addView(lsv);
        }
    }

    private void addPointView(final Wallet wallet) {
        if (wallet != null) {
            final RelativeLayout itemLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.point_item_layout, null);
            itemLayout.setLayoutParams(params);
            TextView nameText = (TextView) itemLayout.findViewById(R.id.pointName);
            TextView valueText = (TextView) itemLayout.findViewById(R.id.pointValue);
            ImageView mStar = (ImageView) itemLayout.findViewById(R.id.pointIcon);

            // Wallets for the MATH_12 course get the splash icon instead of the layout's default
            // star.
            if (wallet.getCourseId() == Helpers.MATH_12) {
                // noinspection deprecation
                mStar.setImageDrawable(getResources().getDrawable(R.drawable.splash_icon));
            }

            nameText.setText(wallet.getMetaData());
            // The wallet balance is shown as the number of points earned.
            valueText.setText("Đạt được " + wallet.getBalance() + " điểm");

            pointList.addView(itemLayout);
        }
    }

    private void addCertificateView(final Wallet certificate) {
        if (certificate != null) {
            final RelativeLayout itemLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.certificate_item_new_layout, null);
            itemLayout.setLayoutParams(params);
            TextView nameText = (TextView) itemLayout.findViewById(R.id.cerName);
            nameText.setText(certificate.getMetaData());
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a certificate wallet the balance is passed on as the section id of the
                    // certificate page.
                    viewUserCertificate(certificate.getBalance());
                }
            });

            cerList.addView(itemLayout);
        }
    }

    private void viewUserCertificate(int sectionId) {
        // The page is addressed by the user id from the token plus the section id, and is opened
        // in whatever app handles ACTION_VIEW.
        String viewCerUrl = "https://nornelin.com/hoc/course/certificate" + "?userId=" + Globals.token.getUserId() + "&sectionId=" + sectionId;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(viewCerUrl)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Ascending by course id; for example ids 12, 3, 7 come out as 3, 7, 12.
     */
    public void sortByCourseId(ArrayList<Wallet> list) {
        Collections.sort(list, new Comparator<Wallet>() {
            public int compare(Wallet lhs, Wallet rhs) {
                return Integer.compare(lhs.getCourseId(), rhs.getCourseId());
            }
        });
    }

    /**
     * host2 is compared before host1, so the order is descending. For example, expiries at 100 and
     * 200 ms give the 200 one first.
     */
    public void sortByExpiryDate(ArrayList<Subscription> list) {
        Collections.sort(list, new Comparator<Subscription>() {
            public int compare(Subscription host1, Subscription host2) {
                return Long.compare(Helpers.dateStringToLong(host2.getExpiryDate()),
                        Helpers.dateStringToLong(host1.getExpiryDate()));
            }
        });
    }

    public void GetSubscriptionData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getTokenId());

        String subscript_url = Helpers.encodeUrl(Helpers.SUBSCRIPTIONS_API, params);

        // The full URL carries the token, so only the endpoint is logged
        Log.e(TAG, Helpers.SUBSCRIPTIONS_API);

        // The token map is passed as the request params and is also encoded into the URL.
        GZipRequest jsObjRequest = new GZipRequest(Request.Method.GET, subscript_url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        // A null or empty body leaves subscriptions unchanged and stops here, so
                        // the wallet request is not made either. An error toasts and goes on to the
                        // wallet request.
                        if (response != null && !response.isEmpty()) {
                            // Gson parses the body as a JSON array of Subscription objects; a null
                            // entry is skipped later in showSubscription.
                            subscriptions = gson.fromJson(response, new TypeToken<List<Subscription>>() {
                            }.getType());
                            showSubscription();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.toastVolleyMessage(error, activity);
                // A subscription failure still goes on to load wallets, so points and certificates
                // can appear without subscriptions.
                GetWalletData();
            }
        });
        // Caching is off, so each screen load fetches fresh data.
        jsObjRequest.setShouldCache(false);

        // Add the request to the RequestQueue.
        Globals.queue.add(jsObjRequest);
    }

    public void GetWalletData() {
        HashMap<String, String> params = new HashMap<>();
        // Wallets are requested by user id, filtered to the Math course type and this app's
        // package id.
        params.put("userId", "" + Globals.token.getUserId());
        params.put("courseType", "Math");
        params.put("appId", "com.nornelin.math.three.android");

        String wallet_url = Helpers.encodeUrl(Helpers.WALLETS_API, params);

        Log.e(TAG, wallet_url);

        GZipRequest jsObjRequest = new GZipRequest(Request.Method.GET, wallet_url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "response = " + response);
                        if (response != null && !response.isEmpty()) {
                            wallets = gson.fromJson(response, new TypeToken<List<Wallet>>() {
                            }.getType());
                        }
                        // Called even for an empty body, so the loading state always ends on
                        // success.
                        showAchievement();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error that carries an HTTP response is only toasted, and the spinner stays.
                // Errors without one, such as no connection, show the retry warning instead.
                if (error.networkResponse != null)
                    Helpers.toastVolleyMessage(error, activity);
                else {
                    mLoading.setVisibility(View.INVISIBLE);
                    mWarning.setVisibility(View.VISIBLE);
                }
            }
        });

        jsObjRequest.setShouldCache(false);
        // Add the request to the RequestQueue.
        Globals.queue.add(jsObjRequest);
    }

    public void setActionBar() {
        try {
            // getSupportActionBar can return null when the theme has no action bar; the resulting
            // exception is caught and logged, and the screen carries on.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0.0f);
        } catch (Exception ex) {
            Log.e(TAG + "Exception", ex.toString());
        }
    }
}
