/*
 * Runs the app's home screen: a navigation drawer with a profile header, a three-column grid of
 * sections, a banner ad, and pull-to-refresh. On create, a user whose token and profile ids both
 * differ from -99 goes through callGetUserCourses, which loads videos and the user's courses
 * before sections; anyone else goes straight to getSectionCache. Sections come from a file first
 * through CacheSectionTask, which calls back processFinishCache; an empty cache falls through to
 * GetSectionOnline and parseData, which save the JSON and refill the shared sectionList in place.
 * The isDataLoading flag keeps loads from overlapping and blocks opening a section while set.
 * Videos follow a parallel cache-then-network path into Globals.videos.
 */
package com.nornelin.math.three.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.login.LoginManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.activities.ActiveActivity;
import com.nornelin.math.three.android.activities.BookmarkActivity;
import com.nornelin.math.three.android.activities.FirstActivity;
import com.nornelin.math.three.android.activities.LoginActivity;
import com.nornelin.math.three.android.activities.MyAchievementActivity;
import com.nornelin.math.three.android.activities.SectionActivity;
import com.nornelin.math.three.android.activities.SettingActivity;
import com.nornelin.math.three.android.activities.ShopActivity;
import com.nornelin.math.three.android.activities.VideoLibraryActivity;
import com.nornelin.math.three.android.activities.WalletActivity;
import com.nornelin.math.three.android.adapters.SectionAdapter;
import com.nornelin.math.three.android.adapters.SectionRecyclerAdapter;
import com.nornelin.math.three.android.custom.CacheSectionTask;
import com.nornelin.math.three.android.custom.GZipRequest;
import com.nornelin.math.three.android.custom.MyGridView;
import com.nornelin.math.three.android.custom.TopToast;
import com.nornelin.math.three.android.interfaces.CacheResponse;
import com.nornelin.math.three.android.objects.Section;
import com.nornelin.math.three.android.objects.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WAKE_LOCK;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements CacheResponse so the section CacheSectionTask can report straight back to
 * processFinishCache; the video task in getLocalVideos uses its own anonymous CacheResponse
 * instead.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, CacheResponse {
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * The single list handed to SectionRecyclerAdapter and to Globals.setSections. After the
     * adapter is built it is only cleared and refilled, never reassigned, so the adapter and
     * Globals keep seeing current data.
     */
    private ArrayList<Section> sectionList = new ArrayList<>();
    /**
     * Filled from the video cache or the network and published as Globals.videos; like sectionList
     * it is refilled in place rather than replaced.
     */
    private ArrayList<Section> videos = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Static handle to the most recently created instance, set in onCreate so code outside this
     * class can reach the activity.
     */
    public static MainActivity shared;
    private SectionAdapter sectionAdapter;
    /**
     * Same object as this, kept so anonymous Volley and dialog listeners can pass the activity as
     * a Context or adapter owner.
     */
    private MainActivity main;
    private MyGridView sectionGridView;
    /**
     * True while a section load is in flight. getSectionCache, the refresh listener and
     * gotoSection check it; stopLoading clears it, and so does processFinishCache when it has
     * cached data.
     */
    private boolean isDataLoading = false;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    /**
     * Both start on the MATH_12 course; onCreate overwrites courseSelected from the launching
     * intent. currentNavMenuSelected is the drawer item that updateAppTitle marks as checked.
     */
    private int courseSelected = Helpers.MATH_12, currentNavMenuSelected = R.id.nav_math_12;
    private NavigationView navigationView;
    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press inside that
     * window leaves the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private ImageView profileIcon;
    private TextView profileName;
    private TextView profile_warning;
    private ImageView vipGroup;
    private GoogleSignInOptions gso;
    private GoogleApiClient mGoogleApiClient;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Resources resources;
    private TopToast mTopToast;
    private AdView mAdView;
    private RecyclerView sectionRecyclerView;
    private SectionRecyclerAdapter sectionRecyclerAdapter;
    /**
     * Index into sectionList of the section last opened by gotoSection, used by onActivityResult
     * to redraw just that cell; -1 until a section has been opened.
     */
    private int currentLessonSelected = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.e(TAG, "onCreate");
        main = this;
        // Published before any other setup so other screens can call back into this activity even
        // while onCreate is still running.
        shared = this;

        String[] permissions = new String[]{RECORD_AUDIO, READ_EXTERNAL_STORAGE, WAKE_LOCK, WRITE_EXTERNAL_STORAGE};
        // Asks, with request code 1, only when at least one of the four permissions is not yet
        // granted.
        if (!Globals.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }

        // Keeps the display awake for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The extra "courseIdFromSplash" wins when present; otherwise the course stored in the
        // profile is used.
        courseSelected = getIntent().getIntExtra("courseIdFromSplash", Globals.profile.getCourseId());
        currentNavMenuSelected = R.id.nav_math_12;
        Log.e(TAG, "CREATE" + courseSelected);
        resources = getResources();

        // A fresh list is created here, before any adapter exists; from this point on it is only
        // refilled.
        sectionList = new ArrayList<>();
        mTopToast = new TopToast(this);

        toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);

        // tao va set menu navigationDrawer
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        // One object acts as both the drawer toggle and the menu listener, so item selection and
        // the drawer-closed callback share its remembered item id.
        LazyNavigationItemSelectedListener toggle = new LazyNavigationItemSelectedListener(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view_main);
        navigationView.setNavigationItemSelectedListener(toggle);
        // A null tint list keeps each menu icon in its own colours instead of the default tint.
        navigationView.setItemIconTintList(null);
        // Needs navigationView, so it must follow the lookup above; it shows or hides menu items
        // for the current login state before the title marks the checked item.
        changeNavigationMenu();
        updateAppTitle();
        // tao header
        final RelativeLayout headerView = (RelativeLayout) navigationView.getHeaderView(0);
        profileIcon = (ImageView) headerView.findViewById(R.id.profileIcon);
        profileName = (TextView) headerView.findViewById(R.id.profileName);
        profile_warning = (TextView) headerView.findViewById(R.id.profile_warning);
        vipGroup = (ImageView) headerView.findViewById(R.id.vipGroup);
        updateProfile();

        if (Globals.token.getUserId() != -99) {
            Globals.profile.getUserId();
        }

        sectionRecyclerView = (RecyclerView) findViewById(R.id.sectionRecycler);

        //Let's Specify the layout to recyclerview.
        GridLayoutManager manager = new GridLayoutManager(getApplicationContext(), 3);
        sectionRecyclerView.setLayoutManager(manager);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent,
                android.R.color.holo_red_light,
                R.color.speakerColor);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulls are ignored while a load is running, and only the MATH_12 menu state
                // triggers a reload. A pull dims the grid, marks loading, and after 500 ms calls
                // GetSectionOnline directly, so a refresh always goes to the network rather than
                // the file cache.
                if (!isDataLoading) {
                    mTopToast.hide();
                    if (currentNavMenuSelected == R.id.nav_math_12) {
                        sectionRecyclerView.setAlpha(0.7f);
                        isDataLoading = true;
                        mSwipeRefreshLayout.setRefreshing(true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetSectionOnline();
                            }
                        }, 500);
                    }
                }
                Log.e(TAG, "mSwipeRefreshLayout");
            }
        });
        
        // The stored MATH_12 sections and their update times are put into Globals before either
        // load path starts.
        Globals.setSections12(Globals.getSectionDataFromFile(Helpers.MATH_12));
        Globals.setDataUpdateTimes12(Globals.getDataUpdateTimeFromFile(Helpers.MATH_12));

        // Both ids must differ from -99 for the user-courses request; if either is -99, sections
        // load from the cache only.
        if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99) {
            callGetUserCourses();
        } else {
            getSectionCache();
        }

        // quang cao
        Bundle extras = new Bundle();
        // The extras bundle caps ad content at rating "G" and is attached to the AdMob adapter,
        // alongside the child-directed tag below.
        extras.putString("max_ad_content_rating", "G");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();

        mAdView = (AdView) findViewById(R.id.adView);

        mAdView.loadAd(adRequest);
        mAdView.bringToFront();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("mAdView", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Logs whether the failure was a no-fill, then sets the banner's height to 0 so
                // the failed ad leaves no empty band on screen.
                Log.e("mAdView", "onAdFailedToLoad AdRequest.ERROR_CODE_NO_FILL = " + (AdRequest.ERROR_CODE_NO_FILL == errorCode));
                ViewGroup.LayoutParams params = mAdView.getLayoutParams();
                params.height = 0;
                mAdView.setLayoutParams(params);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * Called by GetRemoteVideos when no videos can be had, so the drawer offers no empty library.
     */
    public void hideLibraryMenuItem(){
        navigationView.getMenu().findItem(R.id.nav_video).setVisible(false);
    }

    /**
     * Reads the course's video file on the thread-pool executor; for courseSelected 5 the file is
     * "video_math_three5.json". A null or empty result falls through to GetRemoteVideos; otherwise
     * videos is refilled in place and published as Globals.videos.
     */
    public void getLocalVideos() {
        CacheSectionTask cacheVideo = new CacheSectionTask(this, new CacheResponse() {
            @Override
            public void processFinishCache(ArrayList<Section> videoCaches) {
                if (videoCaches == null || videoCaches.size() <= 0) {
                    GetRemoteVideos();
                    return;
                }
                videos.clear();
                videos.addAll(videoCaches);
                Log.e(TAG, "Video cache " + courseSelected + " , " + videos.size());
                Globals.videos = videos;
            }
        }, Globals.checkInternet());
        cacheVideo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "video_math_three" + courseSelected + ".json");
    }

    /**
     * Returns false at the first permission not granted. It returns true when every one is
     * granted, and also when context or permissions is null, because the loop is skipped then.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the MATH_12 course sets a title and resets the menu selection. setCheckedItem then
     * marks whatever currentNavMenuSelected holds, which the drawer listener may have changed to
     * another item.
     */
    public void updateAppTitle() {
        if (courseSelected == Helpers.MATH_12) {
            setTitle(R.string.math_12);
            currentNavMenuSelected = R.id.nav_math_12;
        }
        navigationView.setCheckedItem(currentNavMenuSelected);
    }

    public void updateProfile() {
        // The signed-in branch needs both ids to differ from -99; otherwise only the VIP badge is
        // hidden, and the name and icon are left as they are.
        if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99) {
            final String fullname = Globals.profile.getName();
            // A null avatar URL becomes "", so the check below falls through to the default user
            // icon.
            final String avatarUrl = Globals.profile.getAvatarUrl() != null ? Globals.profile.getAvatarUrl() : "";
            profileName.setText(fullname);
            Log.e(TAG, fullname + " = " + avatarUrl);
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                // Skips the Glide load once the activity is destroyed, since Glide.with rejects a
                // destroyed activity; .error swaps in ic_user if the download fails.
                if (!isDestroyed())
                    Glide.with(this)
                            .load(avatarUrl)
                            .error(R.drawable.ic_user)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .crossFade()
                            .into(profileIcon);
            } else {
                profileIcon.setImageResource(R.drawable.ic_user);
            }
            // && binds tighter than ||, so the badge shows when a global course exists and is a
            // subscription, or whenever isSubByGooglePlay is true, whether or not a course exists.
            if (Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription() || Globals.isSubByGooglePlay())
                vipGroup.setVisibility(View.VISIBLE);
            else
                vipGroup.setVisibility(View.GONE);
        } else {
            vipGroup.setVisibility(View.GONE);
        }
    }

    public void checkWarning() {
        // The warning shows when the name is empty, the birthday fails Helpers.checkBirthdayValid,
        // or the gender is negative; each later check runs only if the earlier ones found nothing.
        boolean showWarning = Globals.profile.getName().isEmpty();
        if (!showWarning) showWarning = !Helpers.checkBirthdayValid(Globals.profile.getBirthday());
        if (!showWarning) showWarning = Globals.profile.getGender() < 0;
        if (showWarning) profile_warning.setVisibility(View.VISIBLE);
        else profile_warning.setVisibility(View.GONE);
    }

    private void getSectionCache() {
        // Ignored while a load is running. Otherwise it hides the top toast, dims the grid, shows
        // the spinner and reads the course's section file off the main thread.
        if (!isDataLoading) {
            mTopToast.hide();
            Log.e(TAG, "getSectionCache " + courseSelected);
            sectionRecyclerView.setAlpha(0.7f);
            mSwipeRefreshLayout.setRefreshing(true);
            CacheSectionTask sectionTask = new CacheSectionTask(this, this, Globals.checkInternet());
            // The file name is built from courseSelected, for example "section_math_three5.json"
            // for course 5, the same name parseData writes to after a network load.
            sectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "section_math_three" + courseSelected + ".json");
            isDataLoading = true;
        }
    }

    @Override
    public void processFinishCache(ArrayList<Section> sectionCaches) {
        Log.e(TAG, "processFinishCache " + courseSelected + "::::" + sectionCaches.size());
        // No cached sections: the network path takes over, so the spinner and loading flag stay
        // set until GetSectionOnline finishes.
        if (sectionCaches == null || sectionCaches.size() <= 0) {
            GetSectionOnline();
            mSwipeRefreshLayout.setRefreshing(true);
            isDataLoading = true;
        } else {
            // Refilled in place: the grid's adapter keeps the list it was built with.
            sectionList.clear();
            sectionList.addAll(sectionCaches);
            for (Section s : sectionList) {
                // Each section's subscription flag is worked out again from its children, so
                // cached values from the file are not trusted as stored.
                s.setSubscription(Globals.checkSectionIsSubscription(s.getChildren()));
            }
            // The adapter is created once and reused.
            if (sectionRecyclerAdapter == null) {
                sectionRecyclerAdapter = new SectionRecyclerAdapter(sectionList, main);
                sectionRecyclerView.setAdapter(sectionRecyclerAdapter);
            } else sectionRecyclerAdapter.notifyDataSetChanged();

            // Restores the full opacity that getSectionCache dimmed and fades the grid in.
            sectionRecyclerView.setAlpha(1f);
            sectionRecyclerView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in));
            isDataLoading = false;

            mSwipeRefreshLayout.setRefreshing(false);
        }

        // Runs on both branches, so Globals is handed sectionList even while a network load is
        // still refilling it.
        Globals.setSections(sectionList);

        updateAppTitle();

        sectionRecyclerView.setVisibility(View.VISIBLE);

        // The bookmark list and the profile header are refreshed only after the sections are in
        // place.
        Globals.findBookmarkList();

        updateProfile();
    }

    public void callGetUserCourses() {
        // Starts the video load first, then either requests the user's courses or, with an expired
        // token, signs the user out and leaves for FirstActivity.
        Log.e(TAG, "callGetUserCourses");
        getLocalVideos();
        mSwipeRefreshLayout.setRefreshing(true);
        if (!Globals.tokenIsExpired()) GetUserCourses();
        else resetUser();
    }

    /**
     * Remembers the tapped item while the drawer closes and runs its action from onDrawerClosed,
     * so navigation happens once the drawer is shut.
     */
    private class LazyNavigationItemSelectedListener extends ActionBarDrawerToggle implements NavigationView.OnNavigationItemSelectedListener {
        private int selectedMenuItemID;
        DrawerLayout drawer;

        private LazyNavigationItemSelectedListener(Activity activity, DrawerLayout drawer, Toolbar toolbar, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
            super(activity, drawer, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
            this.drawer = drawer;
        }

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Starts closing the drawer and stores the item id. The switch below runs only if the
            // drawer already reports closed; otherwise onDrawerClosed replays the item, and this
            // method runs again with the drawer shut.
            if (drawer.isDrawerOpen(GravityCompat.START))
                drawer.closeDrawer(GravityCompat.START);
            selectedMenuItemID = item.getItemId();
            if (!drawer.isDrawerOpen(GravityCompat.START)) {

                switch (selectedMenuItemID) {
                    case R.id.nav_math_12:
                        // Reloads only when another course was selected before; tapping the
                        // current item does nothing.
                        if (currentNavMenuSelected != R.id.nav_math_12) {
                            currentNavMenuSelected = R.id.nav_math_12;
                            changeCourse(Helpers.MATH_12);
                        }
                        break;
                    case R.id.nav_video:
                        gotoVideoLibraryActivity();
                        break;
                    case R.id.nav_share:
                        // Shares a plain-text message with the app name as subject through the
                        // system chooser.
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        share.putExtra(Intent.EXTRA_TEXT, "Ứng dụng học Toán Lớp 3:\nhttps://play.google.com/store/apps/details?id=com.nornelin.math.three.android");
                        startActivity(Intent.createChooser(share, "Chia sẻ ứng dụng"));
                        break;
                    case R.id.nav_rate:
                        Globals.openAppRating();
                        break;
                    case R.id.nav_more:
                        Globals.openDeveloperPage();
                        break;
                    case R.id.nav_support:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mathapp.example/hoc/hotro/"));
                        startActivity(browserIntent);
                        break;
                    case R.id.nav_active:
                        gotoActiveActivity();
                        break;
                    case R.id.nav_shop:
                        goShopActivity();
                        break;
                    case R.id.nav_score_board:
                        currentNavMenuSelected = R.id.nav_score_board;
                        gotoScoreBoardActivity();
                        break;
                    case R.id.nav_achievement:
                        currentNavMenuSelected = R.id.nav_achievement;
                        gotoAchievementActivity();
                        break;
                    case R.id.nav_setting:
                        goSettingActivity();
                        break;
                    case R.id.nav_login_logout:
                        // With both ids other than -99, the spinner shows and Logout runs after
                        // 250 ms. Otherwise Facebook login, Globals user and Google sign-in are
                        // cleared, and FirstActivity opens with "GoFrom" set to "Main" while this
                        // activity finishes.
                        if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99) {
                            // Clears the remembered menu selection, so no course item is treated
                            // as current.
                            currentNavMenuSelected = 0;
                            if (Globals.token != null) {
                                mSwipeRefreshLayout.setRefreshing(true);
                                Log.e(TAG, "nav_login_logout");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logout();
                                    }
                                }, 250);
                            }
                        } else {

                            LoginManager.getInstance().logOut();
                            Globals.resetUser();
                            revokeAccess();
                            Intent intent = new Intent(MainActivity.this, FirstActivity.class);
                            intent.putExtra("GoFrom", "Main");
                            startActivity(intent);
                            finish();
                            customTransition();
                        }

                        break;
                }
            }
            return true;
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Only a positive id is replayed. It is set to -1 after performIdentifierAction,
            // because the replay calls onNavigationItemSelected again and that call stores the id
            // anew.
            if (selectedMenuItemID > 0) {
                if (drawerView instanceof NavigationView) {
                    ((NavigationView) drawerView).getMenu().performIdentifierAction(selectedMenuItemID, 0);
                    selectedMenuItemID = -1;
                }
            }
        }
    }


    public void gotoSection(int index) {
        // Ignored while sections are loading. Otherwise it remembers the index for
        // onActivityResult, publishes the section both as the global section and as the current
        // learning section, and passes it to SectionActivity as the "Section" extra.
        if (!isDataLoading) {
            currentLessonSelected = index;
            Section section = sectionList.get(index);
            Globals.setGlobalSection(section);
            final Intent intent = new Intent(this, SectionActivity.class);
            intent.putExtra("Section", section);
            Globals.setCurrentSectionLearning(section);
            startActivityForResult(intent, Helpers.MAIN_CODE);
            customTransition();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    public void changeNavigationMenu() {
        Menu navMenu = navigationView.getMenu();
        // If either id is -99, the last item shows the login title and four items are hidden; the
        // about item's title is set in every case.
        if (Globals.token.getUserId() == -99 || Globals.profile.getUserId() == -99) {
            navMenu.findItem(R.id.nav_login_logout).setTitle(R.string.login_string);
            navMenu.findItem(R.id.nav_score_board).setVisible(false);
            navMenu.findItem(R.id.nav_achievement).setVisible(false);
            navMenu.findItem(R.id.nav_active).setVisible(false);
            navMenu.findItem(R.id.nav_setting).setVisible(false);
        }
        navMenu.findItem(R.id.nav_about).setTitle("Phiên bản: 1.0.7");
    }

    public void gotoLoginActivity() {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        // Started for LOGIN_RESULT_CODE, which onActivityResult handles only in its default
        // branch, doing nothing.
        startActivityForResult(intent, Helpers.LOGIN_RESULT_CODE);
    }

    public void gotoBookmarkActivity() {
        Intent intent = new Intent(MainActivity.this, BookmarkActivity.class);
        // The bookmark, achievement and score-board screens all receive the current course as the
        // "courseId" extra.
        intent.putExtra("courseId", courseSelected);
        startActivity(intent);
        customTransition();
    }

    public void gotoActiveActivity() {
        Intent intent = new Intent(this, ActiveActivity.class);
        startActivityForResult(intent, Helpers.ACTIVE_ACTIVITY_CODE);
        customTransition();
    }

    public void gotoVideoLibraryActivity() {
        Log.e(TAG, "courseSelected = " + courseSelected);
        Intent intent = new Intent(this, VideoLibraryActivity.class);
        startActivity(intent);
        customTransition();
    }

    public void gotoAchievementActivity() {
        Intent intent = new Intent(this, MyAchievementActivity.class);
        intent.putExtra("courseId", courseSelected);
        startActivity(intent);
        customTransition();
    }

    public void gotoScoreBoardActivity() {
        // The score-board menu entry opens WalletActivity, passing the course.
        Intent intent = new Intent(this, WalletActivity.class);
        intent.putExtra("courseId", courseSelected);
        startActivity(intent);
        customTransition();
    }

    private void revokeAccess() {
        // Acts only on a connected client: it signs out of Google, clears the default account, and
        // disconnects once that reconnect reports its status. Without a connected client it only
        // logs.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Log.e(TAG, "REVOKEACCESS " + status);
                }
            });
            mGoogleApiClient.clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    mGoogleApiClient.disconnect();
                }
            });
        } else Log.e(TAG, "REVOKEACCESS");
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press. Otherwise the first press shows a toast and
        // arms the flag, and a second press within 2000 ms performs the normal back.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Nhấn lần nữa để thoát.", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Opens login only when Globals.token is null, closing the drawer first; the item
            // counts as handled either way.
            if (Globals.token == null) {
                if (drawer.isDrawerOpen(GravityCompat.START))
                    drawer.closeDrawer(GravityCompat.START);
                gotoLoginActivity();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void changeCourse(int courseId) {
        Log.e(TAG, "changeCourse " + courseId);
        // Does nothing for the course already shown. Otherwise the profile stores the new course,
        // is saved, and sections reload through the cache path, which itself does nothing while
        // another load runs.
        if (courseSelected != courseId) {
            courseSelected = courseId;
            Globals.profile.setCourseId(courseSelected);
            Globals.SaveProfileToLocal();
            mSwipeRefreshLayout.setRefreshing(true);
            getSectionCache();
        }
    }

    public void resetUser() {
        // Clears the Facebook login, the Globals user and Google sign-in, in that order, before
        // handing over to FirstActivity.
        LoginManager.getInstance().logOut();
        Globals.resetUser();
        revokeAccess();
        goBackFirstActivity();
    }

    public void goBackFirstActivity() {
        Intent intent = new Intent(MainActivity.this, FirstActivity.class);
        startActivity(intent);
        // finish() removes this activity, so back from FirstActivity does not return here.
        finish();
        customTransition();
    }


    public void goShopActivity() {
        startActivity(new Intent(this, ShopActivity.class));
        customTransition();
    }

    public void goSettingActivity() {
        startActivity(new Intent(this, SettingActivity.class));
        customTransition();
    }

    public void customTransition() {
        // Fade animations for both the incoming and the outgoing screen, applied right after each
        // startActivity or finish.
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with non-null data is handled. MAIN_CODE redraws the one section opened,
        // PROFILE_CODE refreshes the header picture and name, and ACTIVE_ACTIVITY_CODE reloads the
        // user's courses when "isCodeActived" is true.
        if (resultCode == RESULT_OK) {
            if (data == null) return;
            switch (requestCode) {
                case Helpers.MAIN_CODE:
                    if (currentLessonSelected > -1) {
                        sectionRecyclerAdapter.notifyItemChanged(currentLessonSelected);
                    }
                    break;
                case Helpers.PROFILE_CODE:
                    // The header picture changes only when another screen left a bitmap in
                    // Globals.globalBitmap; the name is refreshed regardless.
                    if (Globals.globalBitmap != null)
                        profileIcon.setImageBitmap(Globals.globalBitmap);
                    profileName.setText(Globals.profile.getName());
                    break;
                case Helpers.ACTIVE_ACTIVITY_CODE:
                    boolean isCodeActived = data.getBooleanExtra("isCodeActived", false);
                    if (isCodeActived) callGetUserCourses();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Fetches the course's sections from SECTIONS_API; the same params map builds the URL and goes
     * into the GZipRequest.
     */
    public void GetSectionOnline() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getTokenId());
        params.put("courseId", courseSelected + "");
        // An empty "type" asks for sections; GetRemoteVideos uses the same endpoint with "Video".
        params.put("type", "");
        params.put("appId", "com.nornelin.math.three.android");
        final String url = Helpers.encodeUrl(Helpers.SECTIONS_API, params);
        Log.e(TAG, url);

        GZipRequest myReq = new GZipRequest(Request.Method.GET, url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(final String res) {
                        Log.e(TAG, res);
                        // parseData runs 250 ms later, while the alpha reset and stopLoading
                        // happen at once, so the loading flag is cleared before the list is
                        // refilled.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                parseData(res);
                            }
                        }, 250);
                        sectionRecyclerView.setAlpha(1f);
                        stopLoading();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With sections already on screen the error is only logged. With none, a
                        // server reply shows its message, and no reply at all shows a dialog whose
                        // button retries GetSectionOnline.
                        if (sectionList.size() > 0) {
                            Log.e(TAG, "SectionOnline onErrorResponse : " + error.getLocalizedMessage());
                            sectionRecyclerView.setAlpha(1f);
                        } else if (error.networkResponse != null) Helpers.toastVolleyMessage(error.networkResponse, main);
                        else {
                            new AlertDialog.Builder(main).setTitle("")
                                    .setMessage("Kết nối mạng có vẻ bị gián đoạn, hãy kiểm tra và thử lại!")
                                    .setPositiveButton("THỬ LẠI", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            GetSectionOnline();
                                        }
                                    }).show();
                        }
                        stopLoading();
                    }
                });
        // Volley's own response cache is switched off; the app keeps its copy in the JSON file
        // written by parseData.
        myReq.setShouldCache(false);
        Globals.queue.add(myReq);
    }

    public void parseData(String res) {
        Log.e(TAG, "parseData");
        // A non-empty response is saved to the course's section file before parsing, so the next
        // getSectionCache can read it back.
        if (res != null && !res.isEmpty()) {
            Helpers.saveData(main, res, "section_math_three" + courseSelected + ".json");
            List<Section> tmp = gson.fromJson(res, new TypeToken<List<Section>>() {
            }.getType());
            // Refilled in place: the grid's adapter keeps the list it was built with.
            if (tmp.size() > 0) {
                sectionList.clear();
                sectionList.addAll(tmp);
            }

            if (sectionList.size() == 0) {
                sectionRecyclerView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in));
            }

            // As in processFinishCache, each section's subscription flag is derived from its
            // children before the list is published.
            for (Section s : sectionList) {
                s.setSubscription(Globals.checkSectionIsSubscription(s.getChildren()));
            }
            Globals.setSections(sectionList);
            // For MATH_12 the list is also stored as the MATH_12 sections that onCreate reloads
            // from file.
            if (courseSelected == Helpers.MATH_12) Globals.setSections12(sectionList);
        } else {
            // An empty response with nothing on screen shows a top toast; with sections already
            // shown it stays silent.
            if (sectionList.size() == 0) {
                mTopToast.show("Mở kết nối mạng để tải\nkhóa học này!");
            }
        }

        // Builds the adapter on the first load and afterwards only notifies it, since it holds
        // sectionList itself.
        if (sectionRecyclerAdapter == null) {
            sectionRecyclerAdapter = new SectionRecyclerAdapter(sectionList, main);
            sectionRecyclerView.setAdapter(sectionRecyclerAdapter);
        } else {
            sectionRecyclerAdapter.notifyDataSetChanged();
            sectionRecyclerView.setAlpha(1f);
        }

        Globals.findBookmarkList();
    }

    public void stopLoading() {
        // The counterpart to every load start: hides the spinner and clears the loading flag.
        mSwipeRefreshLayout.setRefreshing(false);
        isDataLoading = false;
    }

    /**
     * Asks USERCOURSES_API for the user record; on any outcome except sign-out it ends in
     * getSectionCache, which starts the section load.
     */
    public void GetUserCourses() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getTokenId());
        params.put("courseId", courseSelected + "");
        params.put("type", "");
        params.put("appId", "com.nornelin.math.three.android");
        final String url = Helpers.encodeUrl(Helpers.USERCOURSES_API, params);
        Log.e(TAG, url);

        GZipRequest myReq = new GZipRequest(Request.Method.GET, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        Log.e(TAG, res);
                        /// get res or cache
                        if (res == null || res.isEmpty()) {
                            res = Helpers.getData(main, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");
                        } else Helpers.saveData(main, res, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");

                        /// parse data
                        if (res == null || res.equals("")) {
                            Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                            Globals.getProfile("null");
                            resetUser();
                        } else {
                            try {
                                JSONObject object = new JSONObject(res);
                                Gson gson = new Gson();

                                // The "User" object supplies the CDN and the authenticated flag;
                                // an unauthenticated user is signed out before the profile is
                                // touched.
                                User user = gson.fromJson(object.getString("User"), User.class);
                                Globals.setCDN(user.getCDN());
                                if (!user.isAuthenticated()) {
                                    resetUser();
                                    return;
                                }

                                // The whole response, not only "User", is handed to
                                // Globals.getProfile.
                                Globals.getProfile(res);
                                getSectionCache();

                            } catch (JSONException e) {
                                // Unparseable JSON still lets the sections load, just without the
                                // profile update.
                                e.printStackTrace();
                                getSectionCache();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse " + error.getLocalizedMessage());
                // When the server answered with an error, its message is shown and the sections
                // load without the cached user courses, which are read only when no response
                // arrived at all.
                if (error.networkResponse != null) {
                    Helpers.toastVolleyMessage(error.networkResponse, main);
                    getSectionCache();
                } else {
                    // The saved user-courses file stands in for the missing reply. If it is empty,
                    // the spinner stops and the retry dialog runs callGetUserCourses, which also
                    // reloads the videos.
                    String res = Helpers.getData(main, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");
                    if (res == null || res.isEmpty()) {
                        stopLoading();
                        new AlertDialog.Builder(main).setTitle("")
                                .setMessage("Kết nối mạng có vẻ bị gián đoạn, hãy kiểm tra và thử lại!")
                                .setPositiveButton("THỬ LẠI", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callGetUserCourses();
                                    }
                                }).show();
                    } else {
                        // Same handling as a successful reply: set the CDN, sign out an
                        // unauthenticated user, otherwise load the profile and then the sections.
                        try {
                            JSONObject object = new JSONObject(res);
                            Gson gson = new Gson();

                            User user = gson.fromJson(object.getString("User"), User.class);
                            Globals.setCDN(user.getCDN());
                            if (!user.isAuthenticated()) {
                                resetUser();
                                return;
                            }

                            Globals.getProfile(res);
                            getSectionCache();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            getSectionCache();
                        }
                    }
                }
            }
        });
        myReq.setShouldCache(false);
        Globals.queue.add(myReq);
    }

    /**
     * Fetches video sections for the course and saves the raw reply to the same file
     * getLocalVideos reads. Each array element is turned back into a string and parsed by Gson on
     * its own.
     */
    public void GetRemoteVideos() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getTokenId());
        params.put("courseId", courseSelected + "");
        params.put("type", "Video");
        params.put("appId", "com.nornelin.math.three.android");
        final String url = Helpers.encodeUrl(Helpers.SECTIONS_API, params);
        Log.e(TAG, url);

        GZipRequest myReq = new GZipRequest(Request.Method.GET, url, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String res) {
                Log.e(TAG, res);
                // An empty reply hides the library item and leaves the video file untouched.
                if (res == null || res.isEmpty()) {
                    hideLibraryMenuItem();
                    return;
                }
                Helpers.saveData(main, res, "video_math_three" + courseSelected + ".json");
                ArrayList<Section> tmp = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(res);
                    for (int i = 0; i < array.length(); i++) {
                        tmp.add(gson.fromJson(array.get(i).toString(), Section.class));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Videos are replaced only when at least one parsed; otherwise the library item is
                // hidden and the old list stays.
                if (tmp.size() > 0) {
                    videos.clear();
                    videos.addAll(tmp);
                    Globals.videos = videos;
                    Log.e(TAG, "Video online (" + courseSelected + ") , " + videos.size());
                } else {
                    Log.e(TAG, "Video online 0");
                    hideLibraryMenuItem();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network error hides the library item; no cached copy is tried here.
                hideLibraryMenuItem();
            }
        });
        myReq.setShouldCache(false);
        Globals.queue.add(myReq);
    }

    public void Logout() {
        // Sign-out from the drawer, run after its 250 ms delay, goes through resetUser.
        resetUser();
    }
}
