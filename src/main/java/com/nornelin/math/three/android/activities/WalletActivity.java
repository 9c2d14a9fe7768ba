/*
 * Shows a ranked list of point wallets for the profile's course, fetched from the wallets API.
 * onCreate restores the profile and token from saved files when Globals.profile is empty, then
 * calls loadWalletBoard, which either runs GetWalletData or, for an expired token, resets the user
 * and opens FirstActivity. GetWalletData merges the server list with a stored Point wallet for the
 * course from Globals.getGlobalWallets and refills the wallets list that WalletAdapter reads.
 * WalletAdapter draws rank, name, balance and avatar per row and can narrow the rows to one course
 * through its filter; a tap on the warning text retries the load.
 */
package com.nornelin.math.three.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.nornelin.math.three.android.objects.Token;
import com.nornelin.math.three.android.objects.NorneLinProfile;
import com.nornelin.math.three.android.objects.Wallet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WalletActivity extends AppCompatActivity {
    private static final String TAG = "WalletActivity";
    private static final String MATH4 = " Toán 1 Nâng Cao";
    /**
     * Suffix appended to the score-board title for the Helpers.MATH_12 course.
     */
    private static final String MATH8 = " Toán Mầm non";
    private ProgressBar sProgressBar;
    private WalletActivity activity;
    private ArrayList<Wallet> wallets;
    private WalletAdapter walletAdapter;
    /**
     * Reset on each non-empty response; true only when that response lacked the stored wallet and
     * it was appended at the end.
     */
    private boolean isOwnWalletAdded = false;
    private ListView scoreBoardList;
    private TextView warnningText;
    private int walletPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        // A missing "courseId" extra counts as Helpers.MATH_12; this value only picks the title,
        // while the request uses Globals.profile's course.
        int courseId = getIntent().getIntExtra("courseId", Helpers.MATH_12);

        setActionBar();
        activity = this;
        walletPage = 1;

        // Resolves to the setTitle(int) override below, not the resource-id version, so only
        // Helpers.MATH_12 changes the title.
        setTitle(courseId);

        Animation activityOpen = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        activityOpen.setDuration(1000);

        scoreBoardList = (ListView) findViewById(R.id.score_board_list);
        warnningText = (TextView) findViewById(R.id.wallet_warnning_text);
        sProgressBar = (ProgressBar) findViewById(R.id.score_board_progress);

        warnningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the error text hides it, shows the spinner and retries 500 ms later
                // through loadWalletBoard, so an expired token still leads to sign-out.
                v.setVisibility(View.GONE);
                sProgressBar.setVisibility(View.VISIBLE);

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadWalletBoard();
                    }
                }, 500);
            }
        });

        Gson gson = new Gson();
        // With no profile in memory, the profile and token are rebuilt from their saved JSON
        // files; a missing or expired token clears the user and returns to FirstActivity before
        // any load.
        if (Globals.profile == null) {
            String profileFile = Helpers.getData(this, "profile_math_three.json");
            NorneLinProfile nornelinProfile = gson.fromJson(profileFile, NorneLinProfile.class);
            if (nornelinProfile != null) {
                Globals.profile = nornelinProfile;
                String avatarUrl = null;
                if (Globals.profile.getAvatarUrl() != null) {
                    avatarUrl = Globals.profile.getAvatarUrl();
                }

                String tokenFile = Helpers.getData(this, "token_math_three.json");
                Globals.token = gson.fromJson(tokenFile, Token.class);
                if (Globals.token == null || Globals.tokenIsExpired()) {
                    Globals.resetUser();
                    goFirstActivity();
                    // onCreate stops here after finish has been called, so no request is started.
                    return;
                }
            }
        }

        // Created before the first load so GetWalletData can clear and refill it; the adapter
        // later shares this object.
        wallets = new ArrayList<>();
        loadWalletBoard();
    }

    public void setActionBar() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0f);
        } catch (Exception ex) {
           Log.e(TAG + "Exception", ex.toString());
        }
    }

    public void loadWalletBoard() {
        // tokenIsExpired is checked on every load, including retries from the warning text.
        if (!Globals.tokenIsExpired()) {
            GetWalletData();
        }
        else {
            Globals.resetUser();
            goFirstActivity();
        }
    }

    public void goFirstActivity() {
        final Intent intent = new Intent(WalletActivity.this, FirstActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Overrides Activity.setTitle(int), so any int passed to setTitle in this activity lands here;
     * a course id other than Helpers.MATH_12 leaves the title unchanged.
     */
    @Override
    public void setTitle(int courseId) {
        if (courseId == Helpers.MATH_12)
            setTitle(getString(R.string.nav_score_board_string) + MATH8);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    public void handleBack() {
        finish();
    }

    /**
     * Sorts in place by Balance from highest to lowest, e.g. balances 5, 20, 12 become 20, 12, 5;
     * a null list is ignored.
     */
    public void sortByBalance(ArrayList<Wallet> list) {
        if (list != null)
            Collections.sort(list, new Comparator<Wallet>() {
                @Override
                public int compare(Wallet lhs, Wallet rhs) {
                    return Integer.compare(rhs.Balance, lhs.Balance);
                }
            });
    }

    public static void loadImageWallet(Activity activity, ImageView imageView, String imageLink, int imageID) {
        // Loading is skipped for a destroyed activity or a null view; a failed load shows the
        // imageID drawable, and Glide keeps every result in its disk cache.
        if (activity != null && !activity.isDestroyed() && imageView != null) {
            Glide.with(activity).load(imageLink)
                    .error(imageID)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .animate(R.anim.fast_fade_in)
                    .centerCrop()
                    .crossFade()
                    .into(imageView);
        }
    }

    /**
     * Adapts wallets to score-board rows, where wallets is the full list and filterWallets the
     * rows shown.
     */
    public class WalletAdapter extends BaseAdapter implements Filterable {
        private Activity activity;
        private ArrayList<Wallet> wallets, filterWallets;
        private LayoutInflater inflater;
        private ItemFilter mFilter = new ItemFilter();

        public WalletAdapter (ArrayList<Wallet> wallets, Activity activity) {
            this.wallets =  wallets;
            // Both fields start as the same list object, so refilling wallets in GetWalletData
            // also changes the shown rows until a filter result replaces filterWallets.
            this.filterWallets =  wallets;
            this.activity = activity;

            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return filterWallets.size();
        }

        @Override
        public Object getItem(int position) {
            return filterWallets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            WalletViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.score_board_list_item, null);
                holder = new WalletViewHolder();
                holder.orderText = (TextView) convertView.findViewById(R.id.score_board_item_order);
                holder.nameText = (TextView) convertView.findViewById(R.id.score_board_item_name);
                holder.pointText = (TextView) convertView.findViewById(R.id.score_board_item_point);
                holder.avatarImg = (ImageView) convertView.findViewById(R.id.score_board_item_avatar);

                convertView.setTag(holder);
            }
            else {
                holder = (WalletViewHolder) convertView.getTag();
            }

            if (filterWallets.size() > 0) {
                Wallet wallet = filterWallets.get(position);

                // A wallet without a name is shown as "Khách".
                String name = (wallet.getName() != null) ? wallet.getName() : "Khách";
                holder.nameText.setText(name);
                holder.pointText.setText(wallet.getBalance() + " điểm");

                WalletActivity.loadImageWallet(activity, holder.avatarImg, wallet.getAvatarUrl(), R.drawable.ic_user);

                // Rank is the 1-based row position, so it follows the order of filterWallets, e.g.
                // the third row shows "3".
                holder.orderText.setText((position + 1) + "");
                // The signed-in user's row is highlighted. When it is the last row and
                // GetWalletData appended it after a server list that lacked it, its rank shows
                // "...".
                if (Globals.token.getUserId() == wallet.getUserId())
                {
                    // Every branch sets a background, since a recycled row may still carry the
                    // highlight or the other stripe; other users' rows alternate by even and odd
                    // position.
                    convertView.setBackgroundResource(R.color.popupNoteColor);
                    if (isOwnWalletAdded && position == (filterWallets.size() - 1))
                        holder.orderText.setText("...");
                }
                else convertView.setBackgroundResource((position % 2 == 0) ? R.color.even : R.color.odd);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        private class WalletViewHolder {
            TextView  orderText;
            ImageView avatarImg;
            TextView nameText;
            TextView pointText;
        }

        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint must be a course id in decimal, e.g. "12" keeps only wallets
                // whose getCourseId is 12.
                int courseId = Integer.parseInt(constraint.toString());
                FilterResults results = new FilterResults();
                // Filtering always starts from the full wallets list, so a second filter does not
                // narrow the result of the first.
                ArrayList<Wallet> allResults = wallets;
                int count = allResults.size();
                ArrayList<Wallet> filteredResults = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    Wallet wallet = allResults.get(i);
                    if (wallet.getCourseId() == courseId)
                        filteredResults.add(wallet);
                }

                results.values = filteredResults;
                results.count = filteredResults.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no match, filterWallets keeps its previous rows and the list is only
                // invalidated; with matches it is replaced and the list scrolls to the top.
                if (results.count > 0) {
                    filterWallets =  (ArrayList<Wallet>) results.values;
                    scoreBoardList.smoothScrollToPosition(0);
                    notifyDataSetChanged();
                }
                else notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Needs Globals.profile to be set; sends the course id, type Point, sort Balance and the app
     * id as parameters.
     */
    public void GetWalletData() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("courseId", "" + Globals.profile.getCourseId());
        hashMap.put("type", "Point");
        hashMap.put("sort", "Balance");
        hashMap.put("appId","com.nornelin.math.three.android");

        String url = Helpers.encodeUrl(Helpers.WALLETS_API , hashMap);
        Log.e(TAG, url);
        GZipRequest stringRequest = new GZipRequest(Request.Method.GET, url, hashMap,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<Wallet> responseWallets = new ArrayList<>();

                        Log.e(TAG, response);
                        // A null or empty body shows the warning text and hides the spinner
                        // without touching the list.
                        if (response != null && !response.isEmpty()) {
                            Gson gson = new Gson();
                            responseWallets = gson.fromJson(response, new TypeToken<List<Wallet>>() {}.getType());
                            Wallet currentWallet = null;
                            // Cleared here so a previous response's appended wallet does not mark
                            // the new list.
                            isOwnWalletAdded = false;

                            ArrayList<Wallet> appStoreWallets = Globals.getGlobalWallets();
                            if (appStoreWallets != null && appStoreWallets.size() > 0) {
                                for (Wallet storeWallet : appStoreWallets) {
                                    // When several stored wallets match, the loop keeps the last,
                                    // so currentWallet is the final Point wallet for this course.
                                    if (storeWallet.getType().equals("Point") && storeWallet.getCourseId() == Globals.profile.getCourseId())
                                    {
                                       Log.e(TAG, gson.toJson(storeWallet));
                                        currentWallet = storeWallet;
                                    }
                                }
                            }

                            if (currentWallet != null) {
                                boolean isContain = false;
                                for (Wallet responseWallet : responseWallets) {
                                    if (responseWallet.getUserId() == currentWallet.getUserId() && responseWallet.getCourseId() == currentWallet.getCourseId())
                                        isContain = true;
                                }

                                // The stored wallet is matched by user and course; when absent it
                                // goes after the server rows regardless of balance, e.g. ten
                                // returned rows plus it make eleven with it last.
                                if (!isContain) responseWallets.add(currentWallet);
                                isOwnWalletAdded = !isContain;
                            }

                            // Refilled in place because the adapter holds this same list object.
                            wallets.clear();
                            wallets.addAll(responseWallets);
                            // The first response creates and attaches the adapter; later ones only
                            // notify it.
                            if (walletAdapter == null) {
                                walletAdapter = new WalletAdapter(wallets, activity);
                                scoreBoardList.setAdapter(walletAdapter);
                            }
                            else walletAdapter.notifyDataSetChanged();

                            scoreBoardList.setVisibility(View.VISIBLE);
                        }
                        else warnningText.setVisibility(View.VISIBLE);

                        // Hidden after both a filled list and an empty body.
                        sProgressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Helpers.toastVolleyMessage reports the error, and the warning text becomes
                // visible so a tap can retry.
                Helpers.toastVolleyMessage(error, activity);
                warnningText.setVisibility(View.VISIBLE);
                sProgressBar.setVisibility(View.GONE);
            }
        });
        // Volley keeps no cached copy of this response, so each load and retry asks the server.
        stringRequest.setShouldCache(false);
        Globals.queue.add(stringRequest);
    }
}
