/*
 * Static helpers that turn content paths into a local copy under files/unzipped or a CDN address,
 * rewrite lesson HTML, and load images with Glide. They also play sounds, read and write small
 * text files in the app's files directory, show messages taken from Volley error bodies, and hold
 * the app's endpoint, request-code and file-name constants. Image and audio loaders call
 * checkFileIsLocal, which falls back to convertURL when no local copy exists. HTML passes through
 * readImageUrl, then readAudioUrl, inside changedHeaderHtml. Audio shares one static MediaPlayer
 * and one in-flight AudioStreamWorkerTask, and every file method needs Globals.instance to be set
 * first.
 */
package com.nornelin.math.three.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nornelin.math.three.android.custom.AudioStreamWorkerTask;
import com.nornelin.math.three.android.custom.DownloadingTask;
import com.nornelin.math.three.android.custom.TopToast;
import com.nornelin.math.three.android.interfaces.AsyncResponse;
import com.nornelin.math.three.android.interfaces.OnCacheCallback;
import com.nornelin.math.three.android.objects.Section;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {

    private static String TAG = Helpers.class.getSimpleName();
    /**
     * The worker task from the latest playAudio call, kept so the next playAudio or stopAudio can
     * cancel it before it hands a stream to the shared player.
     */
    private static AudioStreamWorkerTask audioStreamWorkerTask;
    /**
     * One player shared by playAudio and both playAudioAssets variants; starting any of them
     * resets whatever the others were playing.
     */
    public static MediaPlayer mediaPlayer;
    private static File rootDir = Environment.getExternalStorageDirectory();
    private static String path = "/Android/data/com.nornelin.math.three.android/files";

    /**
     * Saturation 0 collapses every color to its luminance, so a view given this filter is drawn in
     * grayscale.
     */
    public static ColorMatrixColorFilter notActive() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return new ColorMatrixColorFilter(matrix);
    }

    // Strips the web host and points relative "/data/" links at the CDN
    private static String convertURL(String link) {
        // Null input yields an empty string rather than null, so callers can call string methods
        // on the result.
        if (link != null) {
            String oldLink = link;
            oldLink = oldLink.replaceAll("http://wa.mathcourse.example", "");
            oldLink = oldLink.replaceAll("https://wa.mathcourse.example", "");

            // A value that still starts with http after stripping names some other site and is
            // returned unchanged. Otherwise each "/data/" occurrence is prefixed with Globals.CDN,
            // so "/data/a.mp3" becomes Globals.CDN + "/data/a.mp3", while a relative path without
            // "/data/" is returned as it is.
            if (!oldLink.startsWith("http")) {
                oldLink = oldLink.replaceAll("/data/", Globals.CDN + "/data/");
                link = oldLink;
            } else link = oldLink;
        } else link = "";

        return link;
    }

    /**
     * Matches the exact process name of each running process, which for an app's default process
     * is its package name; a null service or a null process list gives false.
     */
    public static boolean isAppRunning(final Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (procInfos != null) {
                for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    if (processInfo.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The write runs on an AsyncTask and this returns before the file exists, so a getData call
     * made straight after may still see the old content. The context argument is not used; files
     * go to Globals.instance's files directory.
     */
    public static void saveData(Context context, String data, String path) {
        new SaveFileTask().execute(data, path);
    }

    /**
     * Deletes synchronously and only logs whether it worked; a missing file just logs false.
     */
    public static void clearData(Context context, String path) {
        File file = new File(Globals.instance.getFilesDir().getPath() + "/" + path);
        boolean deleted = file.delete();
        Log.e(TAG, "clearData: " + deleted);
    }

    /**
     * Reads the whole file into one buffer sized by available() and decodes it with the platform
     * default charset. A missing file or an IOException gives null, so callers must tell null
     * apart from an empty file.
     */
    public static String getData(Context context, String path) {
        try {
            File file = new File(Globals.instance.getFilesDir().getPath() + "/" + path);
            if (file != null && file.exists()) {
                FileInputStream fis = new FileInputStream(file);

                byte[] b = new byte[fis.available()];
                fis.read(b);
                fis.close();
                return new String(b);
            } else return null;
        } catch (IOException e) {
            Log.e(TAG, "Error in Reading: " + e.getLocalizedMessage());
        }
        return null;
    }

    public static void printScr(String result) {
        System.out.println(result);
    }

    /**
     * The first non-null value gets "?" and later ones "&"; entries with a null value are skipped
     * and do not advance paramIndex, so the URL never begins with "&". For example, url "u" with
     * {a:"1", b:null, c:"x y"} gives "u?a=1&c=x+y", in HashMap order, with spaces encoded as "+".
     */
    public static String encodeUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        int paramIndex = 1;
        for (Map.Entry<String, String> mapEntry : params.entrySet()) {
            if (mapEntry.getValue() != null) {
                try {
                    String key = URLEncoder.encode(mapEntry.getKey(), "UTF-8");
                    String value = URLEncoder.encode(mapEntry.getValue(), "UTF-8");
                    if (paramIndex == 1) sb.append("?" + key + "=" + value);
                    else sb.append("&" + key + "=" + value);
                    Log.e("encodeUrl ", key + " ::: " + value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                paramIndex++;
            }
        }
        return sb.toString();
    }

    /**
     * Pre-order walk: a group with children is listed before all of its descendants, while a leaf
     * or an empty group comes back as a one-element list holding itself.
     */
    private List<View> getAllViews(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            List<View> result = new ArrayList<>();
            if (group.getChildCount() != 0) {
                result.add(v);
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    result.addAll(getAllViews(child));
                }
                return result;
            }
        }
        List<View> result = new ArrayList<>();
        result.add(v);
        return result;
    }

    /**
     * Rewrites every double-quoted src or href value found in img tags. A copy under
     * files/unzipped wins; otherwise the web host is stripped and the value, unless it still names
     * another site, is prefixed with Globals.CDN. Anchor hrefs are handled by readAudioUrl afterwards.
     */
    public static String readImageUrl(String content) {
        // Turning "%20" into spaces first lets the local-file lookup match names that contain real
        // spaces on disk.
        if (content != null) {
            content = content.replace("%20", " ");
            final String regex = "(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
            final Pattern pattern = Pattern.compile(regex);
            // The matcher keeps scanning the original string while content is reassigned below, so
            // replacements never change which tags are found.
            final Matcher matcher = pattern.matcher(content);

            while (matcher.find()) {
                String find = matcher.group(1);
                String localPath = Globals.instance.getFilesDir().toString() + "/unzipped" + find;
                File file = new File(Uri.parse(localPath).getPath());
                // Only double-quoted attributes pass this check, and replace() then changes every
                // occurrence of the matched value anywhere in the document, not only inside this
                // tag.
                if (content.contains("src=\"" + find) || content.contains("href=\"" + find)) {
                    if (file.exists()) {
                        content = content.replace(find, localPath);

                    } else {
                        // The web host is removed both from the matched value and from the whole
                        // document before the CDN prefix is added, so "/data/img/a.png" with no
                        // local copy becomes Globals.CDN + "/data/img/a.png".
                        String path = find.replace("http://wa.mathcourse.example", "").replace("https://wa.mathcourse.example", "");
                        content = content.replace("http://wa.mathcourse.example", "")
                                .replace("https://wa.mathcourse.example", "")
                                .replace(path, path.startsWith("http") ? path : Globals.CDN + path);
                    }
                }
            }
        }

        return readAudioUrl(content);
    }

    /**
     * Same rewrite as readImageUrl, but applied to href values of anchor tags, so linked audio
     * points at a local unzipped copy or the CDN.
     */
    public static String readAudioUrl(String content) {
        if (content != null) {
            final String regex = "(?i)<a[^>]+?href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
            final Pattern pattern = Pattern.compile(regex);
            final Matcher matcher = pattern.matcher(content);

            while (matcher.find()) {
                String find = matcher.group(1);
                String localPath = Globals.instance.getFilesDir().toString() + "/unzipped" + find;
                File file = new File(Uri.parse(localPath).getPath());
                if (content.contains("src=\"" + find) || content.contains("href=\"" + find)) {
                    if (file.exists()) {
                        content = content.replace(find, localPath);

                    } else {
                        String path = find.replace("http://wa.mathcourse.example", "").replace("https://wa.mathcourse.example", "");
                        content = content.replace("http://wa.mathcourse.example", "")
                                .replace("https://wa.mathcourse.example", "")
                                .replace(path, path.startsWith("http") ? path : Globals.CDN + path);
                    }
                }
            }
        }

        return content;
    }

    /**
     * Null passes straight through as null. An existing file under files/unzipped plus the path is
     * returned as an absolute local path; anything else goes through convertURL.
     */
    public static String checkFileIsLocal(String oldUrl) {
        String url = oldUrl;
        if (oldUrl != null) {
            String localPath = Globals.instance.getFilesDir().toString() + "/unzipped" + url;
            File imgFile = new File(Uri.parse(localPath).getPath());
            if (imgFile.exists()) {
                url = localPath;
            } else {
                url = convertURL(url);
            }
        }
        return url;
    }

    /**
     * Parses the body as JSON. Only when it has an "Error" key is anything shown: the two
     * verification codes open a dialog whose positive button opens RECOVERY_URL, and any other
     * code shows "Message", or a fixed fallback text, in a TopToast. A body that is not JSON is
     * only logged.
     */
    public static void toastVolleyMessage(NetworkResponse error, Activity activity) {
        if (error != null && error.data != null) {
            String str = new String(error.data);
            Log.e("toastVolleyMessage", str);

            try {
                JSONObject obj = new JSONObject(str);
                String message = "Xảy ra lỗi, vui lòng thử lại.";
                if (obj.has("Message")) message = obj.getString("Message");

                if (obj.has("Error")) {
                    String errorCode = obj.getString("Error");
                    if (errorCode.equals(SMS_ERROR) || errorCode.equals(EMAIL_ERROR)) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Thông báo")
                                .setMessage("Bạn chưa xác minh số điện thoại hoặc email.")
                                .setPositiveButton("XÁC MINH", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Globals.openUrl(RECOVERY_URL);
                                    }
                                })
                                .setNegativeButton("BỎ QUA", null)
                                .show();
                    } else new TopToast(activity).show(message);
                }
            } catch (JSONException e) {
                Log.e("toastVolleyMessage", "onErrorResponse JSONException");
                e.printStackTrace();
            }
        }
    }

    /**
     * Same handling as the NetworkResponse overload, read from error.networkResponse; error itself
     * must not be null, since it is dereferenced before any check.
     */
    public static void toastVolleyMessage(VolleyError error, Activity activity) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            String str = new String(error.networkResponse.data);
            Log.e("toastVolleyMessage", str);

            try {
                JSONObject obj = new JSONObject(str);
                String message = "Xảy ra lỗi, vui lòng thử lại.";
                if (obj.has("Message")) message = obj.getString("Message");

                if (obj.has("Error")) {
                    String errorCode = obj.getString("Error");
                    if (errorCode.equals(SMS_ERROR) || errorCode.equals(EMAIL_ERROR)) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Thông báo")
                                .setMessage("Bạn chưa xác minh số điện thoại hoặc email.")
                                .setPositiveButton("XÁC MINH", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Globals.openUrl(RECOVERY_URL);
                                    }
                                })
                                .setNegativeButton("BỎ QUA", null)
                                .show();
                    } else new TopToast(activity).show(message);
                }
            } catch (JSONException e) {
                Log.e("toastVolleyMessage", "onErrorResponse JSONException");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" when there is no body or the body is not JSON, the fixed fallback text when the
     * JSON has no "Message" key, and otherwise that message.
     */
    public static String getVolleyMessage(VolleyError error) {
        String msg = "";
        if (error.networkResponse != null && error.networkResponse.data != null) {
            String str = new String(error.networkResponse.data);
            Log.e("toastVolleyMessage", str);

            try {
                JSONObject obj = new JSONObject(str);
                msg = "Xảy ra lỗi, vui lòng thử lại.";
                if (obj.has("Message")) msg = obj.getString("Message");
            } catch (JSONException e) {
                Log.e("toastVolleyMessage", "onErrorResponse JSONException");
                e.printStackTrace();
            }
        }

        return msg;
    }

    /**
     * Server error codes that make toastVolleyMessage show the verification dialog instead of a
     * toast.
     */
    private static final String SMS_ERROR = "MobileNotVerified";
    private static final String EMAIL_ERROR = "EmailNotVerified";

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
     */
    public boolean isSDCardPresent() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the parsed birthday is not later than the current time. Both the
     * "/Date(…)/" and ISO forms are accepted; a missing or unreadable birthday is not valid.
     */
    public static boolean checkBirthdayValid(String birthday) {
        Calendar nowCal = Calendar.getInstance();
        Calendar birthdayCal = Calendar.getInstance();

        // The literal text "null" is treated like a missing value and gives false.
        if (birthday != null && !birthday.isEmpty() && !birthday.equals("null")) {
            if (birthday.contains("Date")) {
                // For the "/Date(...)/" form, dateStringToLong uses the current time when the
                // parentheses are missing, and such a value then counts as valid.
                birthdayCal.setTimeInMillis(dateStringToLong(birthday));
            } else {
                String pattern = "yyyy-MM-dd'T'HH:mm:ss";
                // No time zone is set on the format, so the ISO form is read in the device's
                // default zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
                try {
                    birthdayCal.setTimeInMillis(simpleDateFormat.parse(birthday).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            return false;
        }

        Log.e("Helpers ", nowCal.getTimeInMillis() + " ?? " + birthdayCal.getTimeInMillis());
        // Using !before means a birthday equal to the current instant still counts as valid;
        // "/Date(1000)/" gives 1000 ms, which is earlier than now, so the result is true.
        return !nowCal.before(birthdayCal);
    }

    // Accepts either "/Date(millis)/" or an ISO "yyyy-MM-dd'T'HH:mm:ss" string; falls back to now
    public static long dateStringToLong(String str_date) {
        if (str_date != null && str_date.contains("Date")) {
            int pos1 = str_date.indexOf("(");
            int pos2 = str_date.indexOf(")");

            long timelong = System.currentTimeMillis();
            // Both indexOf results must be above 0, so a "(" at index 0 is not accepted.
            // "/Date(1000)/" gives positions 5 and 10, and the substring "1000" becomes 1000. Text
            // inside the parentheses that is not a plain number makes Long.valueOf throw
            // NumberFormatException, which this method does not catch.
            if (pos1 > 0 && pos2 > 0) {
                String subStr = str_date.substring(pos1 + 1, pos2);
                timelong = Long.valueOf(subStr);
            }
            return timelong;
        } else {
            if (str_date != null && str_date.length() > 0) {
                String pattern = "yyyy-MM-dd'T'HH:mm:ss";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
                try {
                    return simpleDateFormat.parse(str_date).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Builds the target directory from path up to and including its last "/", so
     * "/data/audio/a.mp3" saves into files/unzipped/data/audio/. A path with no "/" gives an empty
     * directory part, which is the unzipped root.
     */
    public static void DownAnyFile(String url, String path, String fileName) {
        String localPath = Globals.instance.getApplicationContext().getFilesDir().toString() + "/unzipped" + path.substring(0, path.lastIndexOf("/") + 1);
        File file = new File(localPath);
        Log.e(TAG, "DownAnyFile file = " + file.getAbsolutePath());

        File output = new File(file, fileName);
        File unzippedDir = new File(Globals.instance.getApplicationContext().getFilesDir(), "unzipped");
        // The canonical-path check rejects any path whose "..", or similar parts, would place the
        // file outside files/unzipped, and it does so before any directory is created.
        if (!isInsideDir(unzippedDir, output)) {
            Log.e(TAG, "DownAnyFile invalid path " + path);
            return;
        }
        if (!file.exists()) file.mkdirs();

        Log.e(TAG, "DownAnyFile output =" + output.getAbsolutePath());
        // Runs on the thread pool executor, so it does not queue behind the serial AsyncTasks used
        // for saving files and streaming audio.
        new DownloadingTask(url, fileName, file, new AsyncResponse() {
            @Override
            public void processFinish(ArrayList<Section> output) {

            }

            @Override
            public void processFinish(String[] output) {
                // "done" in the first slot means success; anything else is only logged, and
                // nothing is retried or reported to the caller.
                Log.e(TAG, "DownAnyFile finish " + output[0]);
                if (!(output[0].equalsIgnoreCase("done"))) {
                    Log.e(TAG, "Xảy ra lỗi khi tải " + fileName + ".\nKiểm tra kết nối mạng và thử lại.");
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The trailing separator keeps a sibling such as "unzipped2" from passing the prefix test
     * meant for "unzipped"; a failure to resolve canonical paths counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public static void playAudio(String soundPath, Context context, MediaPlayer.OnCompletionListener myOnComplete, MediaPlayer.OnErrorListener myOnError) {
        // Empty input and the text "null" are ignored, so nothing plays and the current sound
        // keeps going.
        if (soundPath != null && !soundPath.isEmpty() && !soundPath.equalsIgnoreCase("null")) {
            String localPath = checkFileIsLocal(soundPath);

            // When no local copy exists, a background download into files/unzipped starts so later
            // calls find the file locally, while this call still streams from the remote address.
            if (localPath.contains("http")) {
                DownAnyFile(localPath, soundPath, soundPath.substring(soundPath.lastIndexOf("/") + 1));
            }

            // Cancels the previous stream task so an earlier request cannot start playing over
            // this one once it finishes.
            if (audioStreamWorkerTask != null) {
                audioStreamWorkerTask.cancel(true);
                audioStreamWorkerTask = null;
            }

            audioStreamWorkerTask = new AudioStreamWorkerTask(context, new OnCacheCallback() {
                @Override
                public void onError() {
                }

                @Override
                public void onSuccess(FileInputStream fileInputStream) {
                }
            });

            audioStreamWorkerTask = new AudioStreamWorkerTask(context, new OnCacheCallback() {
                @Override
                public void onSuccess(FileInputStream fileInputStream) {
                    if (fileInputStream != null) {
                        if (mediaPlayer == null)
                            mediaPlayer = new MediaPlayer();

                        try {
                            // reset() returns the shared player to idle whatever it was doing
                            // before, which setDataSource requires.
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(fileInputStream.getFD());
                            mediaPlayer.prepare();
                            mediaPlayer.setVolume(1, 1);
                            mediaPlayer.setLooping(false);
                            mediaPlayer.seekTo(0);
                            mediaPlayer.start();

                            // Listeners are attached after start(); they still apply to this
                            // playback because they are set on the same player instance.
                            mediaPlayer.setOnCompletionListener(myOnComplete);
                            mediaPlayer.setOnErrorListener(myOnError);
                            fileInputStream.close();

                        } catch (IOException | IllegalStateException e) {
                            e.printStackTrace();
                            try {
                                fileInputStream.close();
                            } catch (IOException ignored) {
                            }
                        }

                    } else Log.e(TAG + ".MediaPlayer", "fileDescriptor is not valid");
                }

                @Override
                public void onError() {
                    // Clears the player and the current task so a failed stream leaves no stale
                    // task for the next call to cancel.
                    stopAudio();
                    Log.e(TAG + ".MediaPlayer", "Can't play audio file");
                }
            });

            audioStreamWorkerTask.execute(localPath);
        }
    }


    /**
     * stop() throws IllegalStateException when the player was never prepared; the broad catch
     * absorbs that, although the task is then not cancelled.
     */
    public static void stopAudio() {
        try {
            if (mediaPlayer != null) mediaPlayer.stop();
            if (audioStreamWorkerTask != null) {
                audioStreamWorkerTask.cancel(true);
                audioStreamWorkerTask = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadStickImage(Activity activity, final ImageView myImage, int levelImage) {
        // Glide does not accept a destroyed activity, which is why each loader checks isDestroyed
        // first.
        if (activity != null && !activity.isDestroyed() && myImage != null) {
            // nextInt(2) + 1 is 1 or 2, so level 3 loads stick-3-1.png or stick-3-2.png from the
            // assets, chosen at random.
            int ran = new Random().nextInt(2) + 1;
            String imgUrl = "file:///android_asset/images/stick-" + levelImage + "-" + ran + ".png";
            Uri uri = Uri.parse(imgUrl);
            System.out.println(uri);
            Glide.with(activity)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(myImage);
        }
    }

    public static void loadAssetImage(Activity activity, final ImageView myImage, String imagePath) {
        if (activity != null && !activity.isDestroyed()) {
            String imgUrl = "file:///android_asset/images/" + imagePath;
            Uri uri = Uri.parse(imgUrl);
            Glide.with(activity)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(myImage);
        }
    }

    /**
     * The path goes through checkFileIsLocal, so an unzipped copy is used when one exists and the
     * CDN otherwise; failures leave the view without an error image.
     */
    public static void loadImage(Activity activity, final ImageView myImage, String imagePath) {
        if (activity != null && !activity.isDestroyed() && myImage != null) {
            final String localPath = checkFileIsLocal(imagePath);

            Glide.with(activity)
                    .load(localPath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .animate(R.anim.fast_fade_in)
                    .fitCenter()
                    .crossFade()
                    .into(myImage);
        }
    }

    /**
     * Uses the same request chain as loadImage, with no transformation added.
     */
    public static void loadImageCircle(Activity activity, final ImageView myImage, String imagePath) {
        if (activity != null && !activity.isDestroyed() && myImage != null) {
            final String localPath = checkFileIsLocal(imagePath);

            Glide.with(activity)
                    .load(localPath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .animate(R.anim.fast_fade_in)
                    .fitCenter()
                    .crossFade()
                    .into(myImage);
        }
    }

    /**
     * defaultImage is shown only when the load fails; while loading the view keeps its previous
     * content.
     */
    public static void loadImage(Activity activity, final ImageView myImage, String imagePath, int defaultImage) {
        if (activity != null && !activity.isDestroyed() && myImage != null) {
            final String localPath = checkFileIsLocal(imagePath);

            Glide.with(activity)
                    .load(localPath)
                    .error(defaultImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .animate(R.anim.fast_fade_in)
                    .fitCenter()
                    .crossFade()
                    .into(myImage);
        }
    }

    /**
     * On failure the view is resized to width by width*3/4 in integer math, so 400 gives 400x300
     * and 401 gives 401x300. The new params are LinearLayout.LayoutParams and replace the view's
     * own, so the parent is expected to be a LinearLayout.
     */
    public static void loadImageWithErrorHanler(Activity activity, final ImageView myImage, String imagePath, int defaultImage, int width) {
        if (activity != null && !activity.isDestroyed() && myImage != null) {
            final String localPath = checkFileIsLocal(imagePath);

            Glide.with(activity)
                    .load(localPath)
                    .error(defaultImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .animate(R.anim.fast_fade_in)
                    .fitCenter()
                    .crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    myImage.setLayoutParams(new LinearLayout.LayoutParams(width, width * 3 / 4));
                                }
                            });
                            // Returning false leaves Glide to apply the error drawable as usual
                            // after the resize is posted.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(myImage);
        }
    }

    /**
     * defaultImage serves both as the placeholder during loading and as the image shown on error.
     */
    public static void loadImageFree(Activity activity, final ImageView myImage, String imagePath, int defaultImage) {
        if (activity != null && !activity.isDestroyed() && myImage != null) {
            final String localPath = checkFileIsLocal(imagePath);

            Glide.with(activity)
                    .load(localPath)
                    .placeholder(defaultImage)
                    .error(defaultImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .animate(R.anim.fast_fade_in)
                    .fitCenter()
                    .crossFade()
                    .into(myImage);
        }
    }

    /**
     * The stylesheet and script tags below use relative paths, which resolve only against a base
     * URL such as this assets root.
     */
    public static final String baseURL = "file:///android_asset/";
    public static final String myCss = "<link rel=\"stylesheet\" href=\"myCss.css\" />";
    public static final String noteCss = "<link rel=\"stylesheet\" href=\"noteCss.css\" />";
    public static final String themes = "<link rel=\"stylesheet\" href=\"theme.css\" />";
    public static final String bootstrap = "<link rel=\"stylesheet\" href=\"bootstrap.min.css\" />";
    public static final String soundJs = "<script src=\"scripts/soundmanager2.min.js\" type=\"text/javascript\"></script>";
    public static final String playerJs = "<script src=\"scripts/inlineplayer.js\" type=\"text/javascript\"></script>";
    public static final String englishJs = "<script src=\"scripts/english.js\" type=\"text/javascript\"></script>";

    /**
     * The body goes through readImageUrl, and so readAudioUrl as well, so media links point at
     * local copies or the CDN. The scripts are placed after the content div, so they run once the
     * lesson markup has been parsed.
     */
    public static String changedHeaderHtml(String str, String divClass) {
        String div = "<div class=\"" + divClass + "\">";
        return "<head>" +
                "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>" +
                myCss + themes + bootstrap +
                "</head>" +

                "<body>" +
                div +
                readImageUrl(str) +
                "</div>" +

                soundJs + playerJs + englishJs +
                "</body></html>";
    }

    /**
     * Note variant: links only noteCss.css and loads no scripts, wrapping the rewritten body in a
     * div with class "note".
     */
    public static String changedHeaderHtml(String str) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/><link rel=\"stylesheet\" href=\"noteCss.css\" /></head><body><div class=\"note\">" + readImageUrl(str) + "</div></body></html>";
    }

    /**
     * Entries with a null key or value are skipped before the separator decision, so the result
     * never starts with or doubles an "&". For example, {a:"1", b:null, c:"x y"} gives
     * "a=1&c=x+y", in HashMap iteration order.
     */
    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> mapEntry : params.entrySet()) {
            if (mapEntry.getValue() == null || mapEntry.getKey() == null) continue;
            if (first)
                first = false;
            else
                result.append("&");
            if (mapEntry.getValue() != null && mapEntry.getKey() != null) {
                result.append(URLEncoder.encode(mapEntry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(mapEntry.getValue(), "UTF-8"));
            }
        }
        return result.toString();
    }

    // -Dmath.backend=<scheme://host:port> points every URL below at that server (paths kept);
    // without it the app's own hosts stay.
    private static final String API_HOST = System.getProperty("math.backend", "https://apis.mathcourse.example");
    private static final String WEB_HOST = System.getProperty("math.backend", "https://mathcourse.example");
    /**
     * With the property set, API_HOST and WEB_HOST become the same server, so API and web paths
     * must not overlap there.
     */
    public static final String LOGIN_API = API_HOST + "/v1/account/login";
    public static final String PRIVACY_URL = WEB_HOST + "/support/privacy";
    public static final String TERM_URL = WEB_HOST + "/support/terms";
    public static final String RECOVERY_URL = WEB_HOST + "/account/recovery";
    public static final String SIGNUP_API = API_HOST + "/v1/account/signup";
    public static final String PROFILE_API = API_HOST + "/v1/account/profile";
    public static final String PASSWORD_API = API_HOST + "/v1/account/password";
    public static final String SECTIONS_API = API_HOST + "/v1/courses/sections";
    public static final String USERCOURSES_API = API_HOST + "/v1/courses/usercourses";
    public static final String USERCOURSE_API = API_HOST + "/v1/courses/usercourse";
    public static final String WALLETS_API = API_HOST + "/v1/courses/wallets";
    public static final String PRODUCTS_API = API_HOST + "/v1/courses/shop/products";
    public static final String PRODUCT_API = API_HOST + "/v1/courses/shop/product";
    public static final String VERIFYCODE_API = API_HOST + "/v1/courses/shop/verifycode";
    public static final String PURCHASE_API = API_HOST + "/v1/courses/shop/purchase";
    public static final String TOKEN_INFO_API = API_HOST + "/v1/account/token";
    public static final String CREATE_TOKEN_API = API_HOST + "/v1/account/token";
    public static final String TRANSACTIONS_API = API_HOST + "/v1/courses/wallet/transactions";
    public static final String SUBSCRIPTIONS_API = API_HOST + "/v1/courses/shop/subscriptions";
    public static final String DOWNLOAD_ZIP_URL = WEB_HOST + "/hoc/offline/GetOfflineMedia";
    public static final String CHECKUPDATE_ZIP_URL = WEB_HOST + "/hoc/offline/GetOfflineMediaInfo";
    public static final String POST_AVATAR_URL = WEB_HOST + "/account/postavatar";
    public static final String OAUTH_LOGIN_API = API_HOST + "/v1/account/oauth/login";
    public static final String META_PROVIDER = "Meta";
    public static final String FACEBOOK = "Facebook";
    public static final String GOOGLE = "Google";

    public static final String RATE_API = API_HOST + "/v1/courses/rating";
    public static final String APP_ID = "com.nornelin.math.three.android";
    public static final String APP_SEC_KEY = "YOUR_APP_SEC_KEY";
    public static final String EMAIL = "email";
    public static final String SMS = "sms";
    public static final String ENABLE_DEBUG_TRACK_LOG_KEY = "enable_debug_track_log";

    public static final int GET_REQUEST = 1;
    public static final int POST_REQUEST = 2;
    public static final int LOGIN_RESULT_CODE = 13579;
    public static final int COURSE_SELECT_RESULT_CODE = 24680;
    public static final int PARENT_REQUIRE_RESULT_CODE = 18881;
    public static final int ACTIVE_ACTIVITY_CODE = 19991;
    public static final int MAIN_CODE = 111;
    public static final int PROFILE_CODE = 112;
    public static final int SIGNUP_CODE = 113;
    public static final int SECTION_CODE = 11411;

    /**
     * Names of files inside the app's files directory, used as the path argument of saveData,
     * getData and clearData.
     */
    public static final String PROFILE_FILE = "profile_math_three";
    public static final String SECTION_DATA_FILE = "section_math_three";
    public static final String VIDEOLIST_DATA_FILE = "video_math_three";
    public static final String USER_INFO_FILE = "math_three_user_info";
    public static final String NOTIFY_FILE = "math_three_notify";
    public static final String TOKEN_FILE = "token_math_three";
    public static final String USER_COURSES_FILE = "math_three_user_courses";
    public static final String USER_ACHIEVEMENT_FILE = "math_three_achieve";
    public static final String UPDATE_TIME_FILE = "math_three_zip_info";
    public static final String JSON_EXT = ".json";
    public static final int MATH_12 = 12;
    /**
     * Course ids checked with intArrayContains; only MATH_12 is listed.
     */
    public static final int[] courseIds = new int[]{
            MATH_12
    };

    public static final int DELAY_TO_NEXT_FRAG = 250;
    public static final int[] correctIcon = {R.drawable.smile1, R.drawable.smile2, R.drawable.smile3, R.drawable.smile4, R.drawable.smile5};
    public static final int[] wrongIcon = {R.drawable.cry1, R.drawable.cry2, R.drawable.cry3, R.drawable.cry4};

    /**
     * Each call picks uniformly from correctIcon with a new Random, so repeated calls may return
     * the same icon.
     */
    public static int getCorrectIcon() {
        return correctIcon[new Random().nextInt(correctIcon.length)];
    }

    public static int getWrongIcon() {
        return wrongIcon[new Random().nextInt(wrongIcon.length)];
    }

    public static final String[] correctMessages = {"Chính xác", "Chúc mừng", "Well done", "Awesome", "Congratulation", "Quá đỉnh", "Excellent", "Chuẩn không cần chỉnh"};
    public static final String[] wrongMessages = {"Không chính xác", "Sai rồi", "Buồn quá", "Cần cố gắng thêm"};

    /**
     * Picks uniformly from correctMessages, and getWrongMessages does the same from wrongMessages.
     */
    public static String getCorrectMessages() {
        return correctMessages[new Random().nextInt(correctMessages.length)];
    }

    public static String getWrongMessages() {
        return wrongMessages[new Random().nextInt(wrongMessages.length)];
    }

    /**
     * A missing asset makes openFd throw IOException before the player is touched. Assets sit
     * inside the APK, so the descriptor must be passed with its start offset and length, not on
     * its own.
     */
    public static void playAudioAssets(Activity activity, boolean isRight) throws IOException {
        AssetFileDescriptor afd;
        if (isRight) afd = activity.getAssets().openFd("sounds/right.mp3");
        else afd = activity.getAssets().openFd("sounds/wrong.mp3");
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
        afd.close();
    }

    /**
     * Same flow as playAudioAssets, using the checkpoint sound pair instead.
     */
    public static void playAudioAssetsCheckPoint(Activity activity, boolean isRight) throws IOException {
        AssetFileDescriptor afd;
        if (isRight) afd = activity.getAssets().openFd("sounds/correct.mp3");
        else afd = activity.getAssets().openFd("sounds/wrong_1.mp3");
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
        afd.close();
    }

    /**
     * Linear scan that stops at the first match; an empty array gives false and a null array
     * throws NullPointerException.
     */
    public static boolean intArrayContains(int[] arr, int targetValue) {
        boolean result = false;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == targetValue) {
                result = true;
                break;
            }
        }

        return result;
    }

    private static class SaveFileTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Parameters are ordered as saveData passes them: the content first, then the path
            // relative to the files directory.
            String data = params[0];
            String path = params[1];

            FileWriter writer = null;
            try {
                // FileWriter truncates any existing file and writes with the default charset; a
                // missing parent directory ends in an IOException, which is only logged.
                writer = new FileWriter(Globals.instance.getFilesDir().getPath() + "/" + path);
                writer.write(data);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "Error in Writing: " + e.getLocalizedMessage());
                try {
                    // Closing again on failure releases the file handle when write or flush threw
                    // before close ran.
                    if (writer != null) writer.close();
                } catch (IOException ignored) {
                }
            }

            return null;
        }
    }
}
