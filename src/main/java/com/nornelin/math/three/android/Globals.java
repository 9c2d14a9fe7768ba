/*
 * Application subclass that holds the app's shared state in static fields and offers static
 * helpers over it. onCreate stores the instance, registers lifecycle callbacks, creates the
 * network queue, raises a low media volume, and restores the saved profile and token from JSON
 * files. Lookup helpers read globalUserCourses and sections to derive lesson progress, lecture
 * points and bookmarks. Sections of the MATH_12 course are downloaded one at a time: downloadZip8
 * and addDataUpdateTimes call each other, sharing currentIndexDownload12, isPressDownload12 and
 * dataUpdateTimes12 as the cursor, running flag and record of finished sections. Most static
 * methods dereference instance, so they must not run before onCreate.
 */
package com.nornelin.math.three.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.disklrucache.DiskLruCache;
import com.nornelin.math.three.android.custom.CheckUpdateTask;
import com.nornelin.math.three.android.custom.DownloadTask;
import com.nornelin.math.three.android.custom.OfflineMediaInfo;
import com.nornelin.math.three.android.custom.ZipManager;
import com.nornelin.math.three.android.interfaces.ActivityLifeCycleCallbackImpl;
import com.nornelin.math.three.android.interfaces.AsyncResponse;
import com.nornelin.math.three.android.objects.Course;
import com.nornelin.math.three.android.objects.DataUpdateTime;
import com.nornelin.math.three.android.objects.Item;
import com.nornelin.math.three.android.objects.Lecture;
import com.nornelin.math.three.android.objects.Section;
import com.nornelin.math.three.android.objects.Token;
import com.nornelin.math.three.android.objects.User;
import com.nornelin.math.three.android.objects.UserCourse;
import com.nornelin.math.three.android.objects.NorneLinNotify;
import com.nornelin.math.three.android.objects.NorneLinProfile;
import com.nornelin.math.three.android.objects.Wallet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The `Globals` class is the main application class for a math learning app. It extends the `Application` class 
 * and provides a centralized place for managing global app state, including user data, course information and session tokens.
 * The class is responsible for initializing the app, handling events like low memory, 
 * and performing essential tasks like logging, checking internet connectivity, and managing user login states.
 * 
 * <p>Key responsibilities of the class include:
 * <ul>
 *     <li>Initializing app-wide settings, services, and managers (e.g., network requests, analytics, and activity lifecycle callbacks)</li>
 *     <li>Handling app lifecycle events such as low memory warnings (`onLowMemory`) and reporting exceptions (`handleUncaughtException`)</li>
 *     <li>Managing global app state such as user profiles, session tokens, bookmarks, and course progress</li>
 *     <li>Providing utility methods for app-related tasks like opening URLs, checking internet connectivity, and more</li>
 * </ul>
 * 
 * <p>Additional features include:
 * <ul>
 *     <li>Volume configuration for the device audio output</li>
 *     <li>Support for managing multiple course sections, lessons, and bookmarks</li>
 *     <li>Course progress tracking, including user progress per lesson/lecture, and user profile data stored in local files</li>
 *     <li>Download functionality, tracking ongoing downloads of course sections</li>
 * </ul>
 * 
 * <p>This class also includes static methods to manage common tasks such as handling data persistence via JSON files 
 * and system file management, as well as network-related checks and downloads.
 */

public class Globals extends Application {

    static final String TAG = "Globals";

    /**
     * Read once at class load from the JVM system property math.backend, falling back to the given
     * address; setCDN can replace it at runtime.
     */
    public static String CDN = System.getProperty("math.backend", "https://cdn.example");
    public static boolean isSubByGooglePlay = false;
    /**
     * Only read and written through its getter and setter here; the MATH_12 counterpart below is
     * the one this class changes during downloads.
     */
    public static boolean isPressDownload4 = false;
    /**
     * Cleared by downloadZip8 and addDataUpdateTimes when the download chain reaches the last
     * section or a download returns no output.
     */
    public static boolean isPressDownload12 = false;
    public static int currentIndexDownload4 = 0;
    /**
     * Index into sections12 of the section the download chain is on; downloadZip8 reads it and
     * both chain methods advance it by one.
     */
    public static int currentIndexDownload12 = 0;
    /**
     * Reset to an empty string by resetUser.
     */
    public static String loginType = "";
    public static Section currentSectionLearning;
    public static Section currentSectionDownload4;
    public static Section currentSectionDownload12;
    public static Course globalCourse;
    public static Lecture globalLecture;
    public static Section globalSection;
    /**
     * Walked section, lecture, item by findBookmarkList, so it must be set before that method runs
     * with any favourite ids.
     */
    public static ArrayList<Section> sections;
    public static ArrayList<Section> sections4;
    public static ArrayList<Section> sections12;
    public static ArrayList<Section> videos;
    /**
     * Replaced by findBookmarkList and set to an empty list by resetUser.
     */
    public static ArrayList<Item> bookmarks;
    public static ArrayList<DataUpdateTime> dataUpdateTimes4;
    /**
     * One entry per MATH_12 section whose zip finished downloading; checkDownloaded tests it by
     * lesson id and addDataUpdateTimes appends to it and persists it.
     */
    public static ArrayList<DataUpdateTime> dataUpdateTimes12;
    public static User globalUser;
    /**
     * Restored from token_math_three.json in onCreate, and reloaded from the same file by
     * tokenIsExpired when it is null.
     */
    public static Token token;
    public static NorneLinProfile profile;
    /**
     * Assigned in onCreate and used as the Context by the static helpers for files, system
     * services and starting activities.
     */
    public static Globals instance;

    public static ArrayList<Wallet> globalWallets;
    public static ArrayList<UserCourse> globalUserCourses;
    public static Bitmap globalBitmap = null;

    /**
     * Created at class load so the same object is registered in onCreate.
     */
    public static ActivityLifeCycleCallbackImpl activityLifeCycleCallback = new ActivityLifeCycleCallbackImpl();
    /**
     * Volley queue built over HurlStack, which sends requests through HttpURLConnection.
     */
    public static RequestQueue queue;
    static FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because the next calls pass instance as their Context.
        Globals.instance = this;
        registerActivityLifecycleCallbacks(activityLifeCycleCallback);
        firebaseAnalytics = FirebaseAnalytics.getInstance(instance);
        queue = Volley.newRequestQueue(instance, new HurlStack());

        Log.e("Globals","onCreate");
        // Lấy thiết bị âm thanh điện thoại, nếu âm lượng đang ở mức thấp hơn 2/4 thì tự chỉnh lên 2/4 cho dễ nghe.
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int volume_level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // The threshold uses integer math: with a maximum of 15 it is 15 * 2 / 4 = 7, so a
                // level of 3 is raised to 7 while a level of 10 is kept.
                if (volume_level < (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 4)) {
                    volume_level = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 4;
                }
                // Called even when the level is unchanged; flag 0 applies it without showing the
                // volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
            }
        } catch (Exception e) {
            // Any exception from the audio service is only logged, so startup goes on.
            Log.e(TAG,"không thể chỉnh âm lượng của máy");
        }

        Gson gson = new Gson();
        // Gson returns null for null or empty input, so a missing profile, or the empty string
        // SaveProfileToLocal writes when profile is null, leaves profile unchanged.
        NorneLinProfile norneLinProfile = gson.fromJson(Helpers.getData(this,"profile_math_three.json"),NorneLinProfile.class);
        if(norneLinProfile != null) {
            profile = norneLinProfile;
        }

        // Same restore rule as the profile, against the file SaveTokenToLocal writes.
        Token tokenLocal = gson.fromJson(Helpers.getData(this,"token_math_three.json"),Token.class);
        if(tokenLocal != null) {
            token = tokenLocal;
        }

        // On a device the SDK's own init provider starts it before this; a host that starts no
        // providers (Robolectric) leaves it to here. The call does nothing when already started.
        FacebookSdk.sdkInitialize(this);
        // Records an app activation event through the SDK's app events logger.
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e(TAG,"onLowMemory");
        // The toast uses the application context because no activity is at hand here.
        Toast.makeText(getApplicationContext(), "Cảnh báo: thiếu bộ nhớ!", Toast.LENGTH_LONG).show();
        // Logged as a non-fatal exception so low-memory events show up in crash reports without
        // stopping the app.
        Crashlytics.logException(new RuntimeException("Thiếu bộ nhớ"));
    }

    public void handleUncaughtException(Thread thread, Throwable e) {
        Log.e(TAG,thread.toString());
        // Delegates to report, so the throwable is logged and sent as a non-fatal exception.
        report(e);
    }


    public static void openUrl(String url) {
        // Strings that do not match the platform's web URL pattern are ignored without any
        // feedback.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.getApplicationContext().startActivity(intent);
        }
    }

    public static void openAppRating() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.nornelin.math.three.android"));
        Context context = instance.getApplicationContext();

        boolean found = false;
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (packageName.equals("com.android.vending")) {
                ActivityInfo activity = resolveInfo.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                // Create the intent with a new task and clear top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(name);

                context.startActivity(intent);
                found = true;
                break;
            }
        }

        // When the store app is absent, the same intent is reused with an https store page, so a
        // browser or any other handler opens it.
        if (!found) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.nornelin.math.three.android"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If nothing handles the intent, startActivity throws ActivityNotFoundException, which
            // this method does not catch.
            context.startActivity(intent);
        }
    }

    public static void openDeveloperPage() {
        Context context = instance.getApplicationContext();
        // The same flags as the store branch of openAppRating keep the page in its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below Android M permissions are granted at install, so the method returns true; it also
        // returns true for a null context, null array or empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Stops at the first permission not granted, so the order of the arguments
                    // only affects how many checks run.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes the localized message to the log and sends the throwable to Crashlytics as a
     * non-fatal exception.
     */
    public static void report(Throwable ex) {
        Log.e(TAG,"report : " + ex.getLocalizedMessage());
        Crashlytics.logException(ex);
    }

    public static void getProfile(String profileStr) {
        // A literal "null" in any letter case means no signed-in user, and all four user fields
        // are reset.
        if (!profileStr.equalsIgnoreCase("null")) {
            try {
                Gson gson = new Gson();
                JSONObject jObj = new JSONObject(profileStr);
                // The text getString returns for each of the keys User, Wallets, UserCourses and
                // Course is parsed again by Gson; a missing key throws JSONException, so fields
                // assigned before it keep their new values while later ones keep their old ones.
                globalUser = gson.fromJson(jObj.getString("User"), User.class);
                globalWallets = gson.fromJson(jObj.getString("Wallets"), new TypeToken<List<Wallet>>() {
                }.getType());
                globalUserCourses = gson.fromJson(jObj.getString("UserCourses"), new TypeToken<List<UserCourse>>() {
                }.getType());
                globalCourse = gson.fromJson(jObj.getString("Course"), Course.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            globalUser = null;
            if (globalWallets != null) {
                // The lists are cleared in place rather than replaced, so code holding the same
                // list object also sees it empty.
                globalWallets.clear();
            }
            if (globalUserCourses != null) {
                globalUserCourses.clear();
            }
            globalCourse = null;
        }
    }

    public static boolean saveNotifyToLocal(NorneLinNotify notify) {
        Log.e(TAG,"" + (notify != null ? notify.getMessage() : null));
        if(notify != null) {
            Gson gson = new Gson();
            // Reads the whole stored list, appends the new notification at the end and rewrites
            // the file, so entries stay oldest first; a missing or empty file starts a new list.
            ArrayList<NorneLinNotify> notifies = gson.fromJson(Helpers.getData(instance,"math_three_notify.json"), new TypeToken<List<NorneLinNotify>>() {}.getType());
            if(notifies == null) {
                notifies = new ArrayList<>();
            }
            notifies.add(notify);
            String json = gson.toJson(notifies);
            Helpers.saveData(instance,json,"math_three_notify.json");
            return true;
        }
        // False only when notify is null; a non-null notify is always reported as saved.
        return false;
    }

    /**
     * Writes an empty string when profile is null, which onCreate reads back as no profile.
     */
    public static void SaveProfileToLocal() {
        Gson gson = new Gson();
        String json = "";
        if(profile != null) {
            json = gson.toJson(profile);
        }
        Helpers.saveData(instance,json,"profile_math_three.json");
    }

    /**
     * Same pattern as SaveProfileToLocal, for the token file that onCreate and tokenIsExpired
     * read.
     */
    public static void SaveTokenToLocal() {
        Gson gson = new Gson();
        String json = "";
        if(token != null) {
            json = gson.toJson(token);
        }
        Helpers.saveData(instance,json,"token_math_three.json");
    }

    public static DiskLruCache getDiskCache(Context mContext) throws IOException {
        // 1024 * 1024 * 50 = 52,428,800 bytes, the cap DiskLruCache evicts down to.
        int DISK_CACHE_SIZE = 1024 * 1024 * 50;
        // App version 1 and one value per entry; the cache lives in the app cache directory, and
        // the caller owns the returned cache and must close it.
        return DiskLruCache.open(instance.getCacheDir(),1,1,DISK_CACHE_SIZE);
    }

    public static boolean checkInternet(){
        ConnectivityManager cm = (ConnectivityManager) instance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Returns true when there is no token, no ExpiredOn value, or a value that cannot be parsed,
     * so each failure is treated as expired.
     */
    public static boolean tokenIsExpired() {
        if(Globals.token == null) {
            Globals.token = new Gson().fromJson(Helpers.getData(instance,"token_math_three.json"),Token.class);
        }
        Log.e(TAG,"TOKEN GET = " + (Globals.token != null ? Globals.token.getTokenId() : null));
        if(Globals.token != null) {
            String expiredOn = Globals.token.getExpiredOn();
            // The pattern has no zone field, so the time is read in the device's default time
            // zone; DateFormat.parse ignores trailing text such as fractional seconds after the
            // matched part.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            if(expiredOn != null) {
                Date date = null;
                try {
                    date = formatter.parse(expiredOn);
                    System.out.println(date);
                    long milliseconds = date.getTime();
                    // Expired only when the expiry instant is strictly earlier than now.
                    return milliseconds < System.currentTimeMillis();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Clears the stored user course, achievement and profile files, empties bookmarks, and resets
     * the subscription flag, login type, token and profile in memory.
     */
    public static void resetUser() {
        Helpers.clearData(instance,"math_three_user_courses12.json");
        Helpers.clearData(instance,"math_three_achieve.json");
        Helpers.clearData(instance,"profile_math_three.json");
        setBookmarks(new ArrayList<Item>());
        setIsSubByGooglePlay(false);
        loginType = "";
        Globals.token = null;
        profile = null;
    }

    /**
     * Scans every record, so when several Progress records share the id the last one wins; returns
     * 0 when there are no records or no match.
     */
    public static int getProgressOfLesson(int SectionId) {
        int result = 0;
        if(globalUserCourses != null && globalUserCourses.size() > 0)
            for(UserCourse userCourse:globalUserCourses) {
                // Type is compared ignoring case, so a record of type "progress" also matches.
                if(userCourse.getKeyValue() == SectionId && userCourse.getType().equalsIgnoreCase("Progress"))
                    result = userCourse.getDataValue();
            }
        return result;
    }

    /**
     * Same scan as getProgressOfLesson but for Point records keyed by lecture id; for records of
     * type Point with values 4 then 9 for the same id, it returns 9.
     */
    public static int getPointOfLecture(int LectureId) {
        int result = 0;
        if(globalUserCourses != null && globalUserCourses.size() > 0)
            for(UserCourse userCourse:globalUserCourses) {
                if(userCourse.getKeyValue() == LectureId && userCourse.getType().equalsIgnoreCase("Point"))
                    result = userCourse.getDataValue();
            }
        return result;
    }

    public static void decompress(String zipSectionName) {
        // Reads from the zipped folder that downloadZip8 writes to and extracts into the unzipped
        // folder, both under the app files directory.
        File zipFile = new File(instance.getFilesDir().toString() + "/zipped/" + zipSectionName);
        File destination = new File(instance.getFilesDir().toString()+ "/unzipped/");
        ZipManager.unzip(zipFile,destination);
    }

    /**
     * Each lecture with readable metadata overwrites the flag, so the result reflects the last
     * such lecture: metadata true then false gives false.
     */
    public static boolean checkSectionIsSubscription(ArrayList<Lecture> lectures) {
        boolean is_subscription = false;
        if(lectures != null)
            for(int i=0;i<lectures.size();i++) {
                if(lectures.get(i) != null) {
                    String metaData = lectures.get(i).getMetaData();
                    // Null metadata or the text "null" is skipped and leaves the flag as it was.
                    if(metaData != null && !Objects.equals(metaData, "null")) {
                        try {
                            JSONObject jsonObject = new JSONObject(metaData);
                            if(jsonObject.has("IsSubscription") && jsonObject.getBoolean("IsSubscription"))
                                is_subscription = true;
                            else
                                is_subscription = false;
                        } catch (JSONException e) {
                            // Metadata that is not valid JSON is also skipped after logging.
                            e.printStackTrace();
                        }
                    }
                }
            }
        return is_subscription;
    }

    /**
     * Does nothing when globalUserCourses is null; otherwise bookmarks are always replaced, with
     * an empty list when there are no favourites.
     */
    public static void findBookmarkList() {
        if(globalUserCourses != null) {
            ArrayList<Item> items = new ArrayList<>();
            ArrayList<String> ids = new ArrayList<>();
            for(UserCourse userCourse: globalUserCourses) {
                // Only Favourite records with a positive value count; their key values are kept as
                // strings to match against item section ids.
                if(userCourse.getType().equalsIgnoreCase("Favourite") && userCourse.getDataValue() > 0)
                    ids.add(userCourse.getKeyValue()+"");
            }
            if(ids.size() > 0) {
                for(Section section:sections) {
                    for(Lecture lecture:section.getChildren()) {
                        for(Item item:lecture.getChildren()) {
                            // Only FlashCard items are kept, compared by exact type text; an item
                            // reachable twice in the tree is added twice.
                            if(Objects.equals(item.getType(), "FlashCard") && ids.contains(String.valueOf(item.getSectionId()))) {
                                items.add(item);
                                Log.e(TAG,"add item " + item.getSectionId());
                            }
                        }
                    }
                }
            }
            setBookmarks(items);
        }
    }

    /**
     * Only the MATH_12 course is handled; any other course id is ignored, and an index outside
     * sections12 throws.
     */
    public static void setSectionDownloadStatus(int courseId,int index,boolean status) {
        if(courseId == Helpers.MATH_12) {
            if(sections12 != null && sections12.size() > 0 && sections12.get(index) != null)
                sections12.get(index).isDownloading = status;
        }
    }

    /**
     * Downloads one MATH_12 section zip, taking the section from currentIndexDownload12; sectionId
     * must be that section's id, since the file name uses sectionId while the status flags use the
     * index.
     */
    public static void downloadZip8(final Context context, final int sectionId) {
        final int finalIndex = getCurrentIndexDownload12();
        // Recorded before any check, so the current section points at this index even when it is
        // skipped.
        setCurrentSectionDownload12(sections12.get(finalIndex));

        final String destinationPath = context.getFilesDir().toString()+ "/zipped/";
        final String fileName = "section." + sectionId + ".zip";

        File destinationDir = new File(destinationPath);
        // Creates the zipped folder on first use so the download task has somewhere to write.
        if (!destinationDir.exists()) destinationDir.mkdirs();

        final File destinationFile = new File(destinationDir, fileName);

        // A section already listed in dataUpdateTimes12 or already downloading is not fetched
        // again; the else branch moves the chain on instead.
        if(!checkDownloaded(sectionId,dataUpdateTimes12) && !sections12.get(finalIndex).isDownloading()) {
            DownloadTask downloadTask = new DownloadTask(new AsyncResponse() {
                @Override
                public void processFinish(String[] output) {
                    if(output != null) {
                        // A first element of "done" means the file was saved; addDataUpdateTimes
                        // then records it and moves the chain to the next section.
                        if(output[0].equalsIgnoreCase("done")) {
                            addDataUpdateTimes(context,sectionId,Helpers.MATH_12,dataUpdateTimes12);
                            // Thực hiện giải nén file zip
                            decompress(fileName);
                        }
                    }
                    else
                        setIsPressDownload12(false);
                    sections12.get(finalIndex).isDownloading = false;
                }

                @Override
                public void processFinish(ArrayList<Section> output) {

                }
            }, destinationFile, true);
            HashMap<String, String> params = new HashMap<>();
            params.put("courseId", String.valueOf(Helpers.MATH_12));
            params.put("sectionId", String.valueOf(sectionId));
            // Marks the download task as cancelable.
            downloadTask.setCancelable(true);
            try {
                // Set before the task starts so a new call for the same index skips it while it
                // runs.
                sections12.get(finalIndex).isDownloading = true;
                // The thread pool executor lets this task run in parallel with other AsyncTasks
                // instead of queuing behind them; the body carries courseId and sectionId as post
                // data.
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Helpers.DOWNLOAD_ZIP_URL, Helpers.getPostDataString(params));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // Skipped sections recurse straight into the next one, one call per section, until an
            // undownloaded section is found or the last index is passed.
            if(finalIndex < sections12.size() - 1) {
                setCurrentIndexDownload12(finalIndex + 1);
                downloadZip8(context,sections12.get(finalIndex + 1).getSectionId());
            } else {
                setIsPressDownload12(false);
            }
        }
    }

    /**
     * Asks the server for the section's last update time, records it in items, saves items to the
     * zip info file and, for MATH_12, advances the download chain; context must be an Activity or
     * the cast throws ClassCastException.
     */
    public static void addDataUpdateTimes(final Context context, final int mLessonId,final int mCourseId,final ArrayList<DataUpdateTime> items) {
        HashMap<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(mCourseId));
        params.put("sectionId", String.valueOf(mLessonId));
        CheckUpdateTask updateTask = new CheckUpdateTask((Activity) context, new AsyncResponse() {
            @Override
            public void processFinish(String[] output) {
                // output[1] holds the JSON body; a null body does nothing, so the chain stops with
                // isPressDownload12 still set.
                if(output[1] != null) {
                    Gson gson = new Gson();
                    OfflineMediaInfo info = gson.fromJson(output[1], OfflineMediaInfo.class);
                    if(info.getStatus() == 1) {
                        // Takes the 13 characters at indices 6 to 18 and parses them as a long; a
                        // shorter string throws StringIndexOutOfBoundsException and non-digits
                        // throw NumberFormatException.
                        String timeStr = info.getLastUpdateTime().substring(6, 19);
                        long timeLong = Long.valueOf(timeStr);
                        items.add(new DataUpdateTime(mLessonId, mCourseId, timeLong));
                        // Serialised after the append, so the saved file includes the new record.
                        String json = gson.toJson(items);
                        if(mCourseId == Helpers.MATH_12) {
                            Globals.setDataUpdateTimes12(items);
                            int currentIndex = getCurrentIndexDownload12();
                            // Completion is judged by count, not by ids: with 5 sections, the
                            // chain stops once items holds 5 records.
                            if(items.size() >= sections12.size()) {
                                setIsPressDownload12(false);
                                Log.e("SettingActivity",getSections12().size() + " --- " + getDataUpdateTimes12().size());
                            } else {
                                setCurrentIndexDownload12(currentIndex + 1);
                                // Starts the next section, which in turn calls back here when its
                                // download is done.
                                downloadZip8(context,sections12.get(currentIndex + 1).getSectionId());
                            }
                        }
                        // Written to the same file getDataUpdateTimeFromFile reads, for every
                        // course id, not just MATH_12.
                        Helpers.saveData(instance,json,"math_three_zip_info" + mCourseId + ".json");
                    }
                    else
                        Log.e("SettingActivity",info.getMessage());
                }
            }

            @Override
            public void processFinish(ArrayList<Section> output) {

            }
        }, Globals.checkInternet());
        try {
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Helpers.CHECKUPDATE_ZIP_URL, Helpers.getPostDataString(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan that returns true if any record has the lesson id; a null list throws
     * NullPointerException.
     */
    public static boolean checkDownloaded(int mLessionId, ArrayList<DataUpdateTime> dataUpdateTimes) {
        boolean result = false;
        for(int i = 0; i<dataUpdateTimes.size(); i++) {
            if(dataUpdateTimes.get(i).getmLessonId() == mLessionId)
                result = true;
        }
        return result;
    }

    public static Token getToken() {
        return token;
    }

    public static void setToken(Token tokens) {
        token = tokens;
    }

    public static void setProfile(NorneLinProfile p) {
        profile = p;
    }

    public static Bitmap getGlobalBitmap() {
        return globalBitmap;
    }

    public static void setGlobalBitmap(Bitmap globalBitmap) {
        Globals.globalBitmap = globalBitmap;
    }

    /**
     * Source list for findBookmarkList.
     */
    public static ArrayList<Section> getSections() {
        return sections;
    }

    public static void setSections(ArrayList<Section> sections) {
        Globals.sections = sections;
    }

    public static ArrayList<Item> getBookmarks() {
        return bookmarks;
    }

    public static void setBookmarks(ArrayList<Item> bookmarks) {
        Globals.bookmarks = bookmarks;
    }

    public static Section getCurrentSectionLearning() {
        return currentSectionLearning;
    }

    public static void setCurrentSectionLearning(Section currentSectionLearning) {
        Globals.currentSectionLearning = currentSectionLearning;
    }

    public static ArrayList<Wallet> getGlobalWallets() {
        return globalWallets;
    }

    public static void setGlobalWallets(ArrayList<Wallet> globalWallets) {
        Globals.globalWallets = globalWallets;
    }

    public static Course getGlobalCourse() {
        return globalCourse;
    }

    public static void setGlobalCourse(Course globalCourse) {
        Globals.globalCourse = globalCourse;
    }

    public static ArrayList<UserCourse> getGlobalUserCourses() {
        return globalUserCourses;
    }

    public static void setGlobalUserCourses(ArrayList<UserCourse> globalUserCourses) {
        Globals.globalUserCourses = globalUserCourses;
    }

    public static User getGlobalUser() {
        return globalUser;
    }

    public static void setGlobalUser(User globalUser) {
        Globals.globalUser = globalUser;
    }

    public static boolean isSubByGooglePlay() {
        return isSubByGooglePlay;
    }

    public static void setIsSubByGooglePlay(boolean isSubByGooglePlay) {
        Globals.isSubByGooglePlay = isSubByGooglePlay;
    }

    public static Section getGlobalSection() {
        return globalSection;
    }

    public static void setGlobalSection(Section globalSection) {
        Globals.globalSection = globalSection;
    }

    public static Lecture getGlobalLecture() {
        return globalLecture;
    }

    public static void setGlobalLecture(Lecture globalLecture) {
        Globals.globalLecture = globalLecture;
    }

    public static String getCDN() {
        return CDN;
    }

    public static void setCDN(String CDN) {
        Globals.CDN = CDN;
    }

    public static ArrayList<DataUpdateTime> getDataUpdateTimes4() {
        return dataUpdateTimes4;
    }

    public static void setDataUpdateTimes4(ArrayList<DataUpdateTime> dataUpdateTimes4) {
        Globals.dataUpdateTimes4 = dataUpdateTimes4;
    }

    /**
     * addDataUpdateTimes stores through the setter the same list it appended to.
     */
    public static ArrayList<DataUpdateTime> getDataUpdateTimes12() {
        return dataUpdateTimes12;
    }

    public static void setDataUpdateTimes12(ArrayList<DataUpdateTime> dataUpdateTimes12) {
        Globals.dataUpdateTimes12 = dataUpdateTimes12;
    }

    public static boolean isIsPressDownload4() {
        return isPressDownload4;
    }

    public static void setIsPressDownload4(boolean isPressDownload4) {
        Globals.isPressDownload4 = isPressDownload4;
    }

    public static boolean isIsPressDownload12() {
        return isPressDownload12;
    }

    /**
     * Both download chain methods clear this when the chain stops.
     */
    public static void setIsPressDownload12(boolean isPressDownload12) {
        Globals.isPressDownload12 = isPressDownload12;
    }

    public static Section getCurrentSectionDownload4() {
        return currentSectionDownload4;
    }

    public static void setCurrentSectionDownload4(Section currentSectionDownload4) {
        Globals.currentSectionDownload4 = currentSectionDownload4;
    }

    public static Section getCurrentSectionDownload12() {
        return currentSectionDownload12;
    }

    public static void setCurrentSectionDownload12(Section currentSectionDownload12) {
        Globals.currentSectionDownload12 = currentSectionDownload12;
    }

    public static ArrayList<Section> getSections4() {
        return sections4;
    }

    public static void setSections4(ArrayList<Section> sections4) {
        Globals.sections4 = sections4;
    }

    /**
     * The download chain indexes this list by currentIndexDownload12, so it must be set before
     * downloadZip8 runs.
     */
    public static ArrayList<Section> getSections12() {
        return sections12;
    }

    public static void setSections12(ArrayList<Section> sections12) {
        Globals.sections12 = sections12;
    }

    public static int getCurrentIndexDownload4() {
        return currentIndexDownload4;
    }

    public static void setCurrentIndexDownload4(int currentIndexDownload4) {
        Globals.currentIndexDownload4 = currentIndexDownload4;
    }

    /**
     * Read by downloadZip8 to choose the section and by addDataUpdateTimes to choose the next one.
     */
    public static int getCurrentIndexDownload12() {
        return currentIndexDownload12;
    }

    public static void setCurrentIndexDownload12(int currentIndexDownload12) {
        Globals.currentIndexDownload12 = currentIndexDownload12;
    }

    public static ArrayList<Section> getSectionDataFromFile(int courseId) {
        // Sections are stored one file per course, named with the course id.
        String data = Helpers.getData(instance,"section_math_three" + courseId + ".json");
        ArrayList<Section> sections = null;
        if(data != null) {
            try {
                Gson gson = new Gson();
                // Any parsing exception is logged and treated like a missing file.
                sections = gson.fromJson(data, new TypeToken<List<Section>>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(sections == null)
            sections = new ArrayList<>();
        // Never returns null: a missing file, unreadable data or a JSON null all give an empty
        // list.
        return sections;
    }

    /**
     * Reads the file addDataUpdateTimes writes; a caller can seed dataUpdateTimes12 with it, since
     * checkDownloaded needs a non-null list.
     */
    public static ArrayList<DataUpdateTime> getDataUpdateTimeFromFile(int courseId) {
        String data = Helpers.getData(instance,"math_three_zip_info" + courseId + ".json");
        ArrayList<DataUpdateTime> dataUpdateTimes = null;
        if(data != null) {
            try {
                Gson gson = new Gson();
                dataUpdateTimes = gson.fromJson(data, new TypeToken<List<DataUpdateTime>>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(dataUpdateTimes == null)
            dataUpdateTimes = new ArrayList<>();
        // Like getSectionDataFromFile, returns an empty list rather than null on every failure.
        return dataUpdateTimes;
    }

}
