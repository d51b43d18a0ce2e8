/*
 * Static entry points called from the Unity side; most read the activity held in
 * UnityPlayer.currentActivity and return null, empty, zero or false when it is absent. Paths that
 * contain the "!/assets/" marker are served from the APK's bundled assets through the
 * AssetManager, and other paths from the file system, so listing, existence checks and byte reads
 * accept both kinds. Other methods pass through to helper classes for notifications, downloads,
 * haptics, APK patching and device info. Results that finish later go back to Unity as
 * UnitySendMessage calls on one named object, either as a plain string or as a JSON payload built
 * by callback and callbackJson.
 */
package com.welmelin.noah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welmelin.noah.apkdf.ApkUtils;
import com.welmelin.noah.download.DownloadHelper;
import com.welmelin.noah.notification.NotificationHelper;
import com.welmelin.noah.notification.NotificationMessage;
import com.welmelin.noah.phone.PhoneManager;
import com.welmelin.noah.sound.SoundManager;
import com.welmelin.noah.util.ImageHelper;
import com.welmelin.noah.util.KeyboardUtils;
import com.welmelin.noah.util.NotchUtil;
import com.welmelin.noah.util.PerformanceUtil;
import com.welmelin.noah.util.SimulatorUtils;
import com.unity3d.player.UnityPlayer;

import iap.iapbase.IAPBase;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeInterface {
    /**
     * Marker separating the APK location from the path inside its assets folder; the text after it
     * is what the AssetManager receives, e.g. "base.apk!/assets/data/a.bin" gives "data/a.bin".
     */
    private static final String assetPrefix = "!/assets/";
    /**
     * Name of the Unity game object that receives every UnitySendMessage sent from this class.
     */
    private static final String unityNativeInterface = "(Singleton)_NativeInterface";

    //Outter interface for unity
    public static String External_ExternalAssetPath() {
        // An empty name gives the app's external files root; any exception while getting it yields
        // null.
        Activity currentActivity = UnityPlayer.currentActivity;
        if(currentActivity != null) {
            try {
                return currentActivity.getExternalFilesDir("").getAbsolutePath();
            } catch(Exception e) {
                return null;
            }

        }
        return null;
    }

    public static String External_SecureDataPath() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if(currentActivity != null) {
            return currentActivity.getFilesDir().getPath();
        }
        return null;
    }

    /**
     * Returns every file path below the given path, recursively. An asset path yields paths
     * relative to the assets root, and a file-system path yields absolute paths; a null path gives
     * an empty array.
     */
    public static String[] External_ListFile(String path) {
        if(path == null)
            return new String[0];
        int idx = path.indexOf(assetPrefix);
        // The test is idx > 0, not >= 0, so the marker must have at least one character before it,
        // such as the APK location.
        if(idx > 0) {
            String pathInAssets = path.substring(idx + assetPrefix.length());
            return ListFileInner(pathInAssets);
        }
        return ListFileOutter(path);
    }

    /**
     * Collects files depth-first. A path that is a single file gives a one-element array, and a
     * path that does not exist gives an empty one.
     */
    private static String[] ListFileOutter(String path) {
        File file = new File(path);
        List<File> files = new ArrayList<>();
        RecursiveListFile(file, files);
        String[] fileNames = new String[files.size()];
        for(int i = 0; i < files.size(); i++) {
            fileNames[i] = files.get(i).getAbsolutePath();
        }
        return fileNames;
    }

    /**
     * Appends files in the order listFiles returns them and walks nested folders recursively, so
     * no directory entry is itself added.
     */
    private static void RecursiveListFile(File file, List<File> fileList){
        //如果是文件直接加入到集合中
        if(file.isFile()){
            fileList.add(file);
            return;
        }
        //是文件夹的话就遍历文件夹
        if(file.isDirectory()){
            for (File fileTemp : file.listFiles()) {
                if(fileTemp.isFile()){ //文件直接加入集合
                    fileList.add(fileTemp);
                }
                if(fileTemp.isDirectory()){//如果是二级目录则递归调用自己,继续遍历下去，直到是文件为止
                    RecursiveListFile(fileTemp, fileList);
                }
            }
        }
    }

    /**
     * Asset listings carry no file or directory flag, so the walk starts from the root's listing
     * and treats any entry whose own listing is empty as a file. Any exception, including one from
     * a missing activity, gives an empty array.
     */
    private static String[] ListFileInner(String path) {
        List<Path> fileList = new ArrayList<>();
        Path filePath = Paths.get(path);
        try {
            RecursiveListFileInner(filePath, UnityPlayer.currentActivity.getAssets().list(filePath.toString()), fileList);
            String[] fileNames = new String[fileList.size()];
            for(int i = 0; i < fileList.size(); i++) {
                fileNames[i] = fileList.get(i).toString();
            }
            return fileNames;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * An empty child list marks path as a leaf, so a file and an empty asset folder are added
     * alike. For example, root "ui" listing ["a.png", "icons"], where "icons" lists ["b.png"],
     * yields "ui/a.png" and "ui/icons/b.png".
     */
    private static void RecursiveListFileInner(Path path, String[] files, List<Path> fileList) {
        //如果是文件直接加入到集合中
        if(files.length == 0){
            fileList.add(path);
            return;
        }
        //是文件夹的话就遍历文件夹
        for (int i = 0; i < files.length; i++) {
            Path fileTemp = path.resolve(files[i]);
            try {
                String[] nextLevelFiles = UnityPlayer.currentActivity.getAssets().list(fileTemp.toString());
                RecursiveListFileInner(fileTemp, nextLevelFiles, fileList);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Opens either a bundled asset or a plain file by the same marker rule as External_ListFile.
     * It returns null instead of throwing, and the caller must close the stream it gets.
     */
    private static InputStream OpenStream(String path) {
        int idx = path.indexOf(assetPrefix);
        try {
            if(idx > 0) {
                String pathInAssets = path.substring(idx + assetPrefix.length());
                return UnityPlayer.currentActivity.getAssets().open(pathInAssets);
            }
            return new FileInputStream(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Existence is tested by opening and closing a stream, so folders are not reported here;
     * External_DoesFolderExist covers them.
     */
    public static boolean External_DoesAssetExist(String path) {
        InputStream stream = OpenStream(path);
        if(stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    public static boolean External_DoesFolderExist(String path) {
        int idx = path.indexOf(assetPrefix);
        // An asset folder counts only when it lists at least one entry, because the AssetManager
        // gives an empty list both for missing and for empty folders.
        if(idx > 0) {
            String pathInAssets = path.substring(idx + assetPrefix.length());
            try {
                String[] allAssets = UnityPlayer.currentActivity.getAssets().list(pathInAssets);
                if(allAssets == null)
                    return false;
                return allAssets.length != 0;
            } catch (Exception e) {
                return false;
            }
        }
        File file = new File(path);
        return file.isDirectory();
    }

    /**
     * Joins the two parts through File, e.g. "a/b" and "c.txt" give "a/b/c.txt".
     */
    public static String External_FilePathCombine(String path1, String path2) {
        File file1 = new File(path1);
        return new File(file1, path2).getPath();
    }

    /**
     * A count of 0 means read everything available, and a negative offset counts back from the
     * end.
     */
    public static byte[] External_ReadBytes(String path, int count, int offset) {
        byte[] bytes = null;
        InputStream stream = OpenStream(path);
        if(stream != null) {
            try {
                // available() is read before skipping. So with count 0 and offset -10 on 100
                // bytes, count becomes 100 and offset 90, and the result is cut to the 10 bytes
                // left.
                if(count == 0) {
                    count = stream.available();
                }
                if(offset < 0)
                    offset = stream.available() + offset;
                bytes = new byte[count];
                // Skip and read may each take less than asked, so both go on until done or at the
                // end, where the array is cut to what was read.
                new DataInputStream(stream).skipBytes(offset);
                int read = 0, n;
                while(read < count && (n = stream.read(bytes, read, count - read)) > 0)
                    read += n;
                if(read < count)
                    bytes = Arrays.copyOf(bytes, read);
            } catch (Exception ignored) {
                // Any read failure discards the partial data instead of returning a short array.
                bytes = null;
            } finally {
                try {
                    stream.close();
                } catch (Exception ignored) {}
            }
        }
        // Null when the stream could not be opened or read.
        return bytes;
    }

    public static String External_GetAppVersion() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if(currentActivity != null) {
            try {
                PackageInfo packageInfo = currentActivity.getPackageManager()
                        .getPackageInfo(currentActivity.getPackageName(), 0);
                return String.format("%s.%s", packageInfo.versionName, packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The score comes from PerformanceUtil for the current activity; 0 stands for no activity.
     */
    public static double External_GetPerformanceScore() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            return PerformanceUtil.calculatePerformanceScore(activity);
        }
        return 0;
    }

    public static long External_GetDeviceMemory() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            return PerformanceUtil.getTotalMemory(activity);
        }
        return 0;
    }

    public static String External_GetModel() {
        return Build.MODEL;
    }

    public static int External_GetNotch() {
        return NotchUtil.hasDeviceNotch();
    }


    /**
     * The callback is registered on ImageHelper before the save starts, so the outcome reaches
     * Unity as a BroadcastEvent carrying succMsg or failMsg. The failure text from ImageHelper is
     * not forwarded.
     */
    public static void External_SaveToAlbum(String path, String succMsg, String failMsg) {
        final Activity currentActivity = UnityPlayer.currentActivity;
        if(currentActivity == null)
            return;
        ImageHelper.setCallback(new ImageHelper.Callback() {
            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(unityNativeInterface,
                        "BroadcastEvent", succMsg);
            }

            @Override
            public void onFailure(String localizedMessage) {
                UnityPlayer.UnitySendMessage(unityNativeInterface,
                        "BroadcastEvent", failMsg);
            }
        });
        ImageHelper.shareToSystemAlbum(currentActivity, path);
    }

    public static void External_ReportWorldId(String worldId) {
        IAPBase.Instance().setWorldId(worldId);
    }

    public static boolean External_IsInSimulator() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if(currentActivity == null)
            return false;
        return SimulatorUtils.isSimulator(currentActivity);
    }

    /**
     * jsonString is parsed by NotificationMessage. Any exception from parsing or scheduling is
     * caught and only printed.
     */
    public static void External_AddLocalNotification(String jsonString) {
        try {
            Activity currentActivity = UnityPlayer.currentActivity;
            if(currentActivity == null)
                return;
            NotificationHelper.addLocalNotification(currentActivity, new NotificationMessage(jsonString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other notification methods, this ends silently on a missing activity and only
     * prints any exception.
     */
    public static void External_ClearCurrentShownNotification() {
        try {
            Activity currentActivity = UnityPlayer.currentActivity;
            if(currentActivity == null)
                return;
            NotificationHelper.clearCurrentNotification(currentActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void External_ClearNotification(int id) {
        try {
            Activity currentActivity = UnityPlayer.currentActivity;
            if(currentActivity == null)
                return;
            NotificationHelper.clearLocalNotification(currentActivity, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void External_ClearLocalNotifications() {
        try {
            Activity currentActivity = UnityPlayer.currentActivity;
            if(currentActivity == null)
                return;
            NotificationHelper.clearLocalNotifications(currentActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Country of the first configured locale, e.g. "US" for en-US. It is empty when the locale has
     * no country, on error, or with no activity.
     */
    public static String External_GetLocaleCountryCode() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if(currentActivity != null) {
            try {
                Resources resources = currentActivity.getResources();
                Configuration configuration = resources.getConfiguration();
                Locale locale = configuration.getLocales().get(0);
                return locale.getCountry();
            } catch(Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Any running vibration is cancelled first, so an ms of 0 or less just stops it. A strength of
     * 0 or below falls back to the system default amplitude; otherwise it goes to createOneShot,
     * which accepts 1 to 255.
     */
    public static void External_ForceTouchVibrate(int strength, int ms) {
        Activity currentActivity = UnityPlayer.currentActivity;
        if(currentActivity != null) {
            Vibrator vibrator = (Vibrator)currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.cancel();
            if(ms > 0) {
                if(strength <= 0) {
                    strength = VibrationEffect.DEFAULT_AMPLITUDE;
                }
                VibrationEffect effect = VibrationEffect.createOneShot(ms, strength);
                vibrator.vibrate(effect);
            }
        }
    }

    /**
     * Both haptic calls forward to XiaoMiVibration. The support check must run first, because that
     * call is what builds the players.
     */
    public static boolean External_SupportsXiaoMiHaptic() {
        return XiaoMiVibration.External_SupportsXiaoMiHaptic();
    }

    public static void External_XiaoMiHapticVibrate(int index) {
        XiaoMiVibration.External_XiaoMiHapticVibrate(index);
    }

    public static void External_CheckVolume() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if(currentActivity == null)
            return;
        SoundManager.instance.checkVolume(currentActivity);
    }

    /**
     * Read from PhoneManager's singleton fields, which this class never updates.
     * External_CheckSignal formats them as "type_strength".
     */
    public static float External_CheckPower() {
        return PhoneManager.instance.PowerPercent;
    }

    public static String External_CheckSignal() {
        return PhoneManager.instance.NetworkType + "_" + PhoneManager.instance.NetworkStrength;
    }

    /**
     * JSON errors from DownloadHelper are logged under the "Unity" tag and not reported back.
     */
    public static void External_OnClientUpdateDataChange(String updateData, String scene, String level) {
        try {
            DownloadHelper.instance.OnClientUpdateData(updateData, scene, level);
        } catch (JSONException e) {
            Log.e("Unity", "External_OnClientUpdateDataChange", e);
        }
    }

    public static void External_OnScenePause(String scene, boolean pause) {
        DownloadHelper.instance.OnScenePause(scene, pause);
    }

    /**
     * Stays true until the keyboard dialog's input field is measured or the reflection lookup
     * fails, so the probe repeats on each call until then.
     */
    static boolean doOnce = true;
    /**
     * Height of the layout holding the soft-input EditText, added to KeyboardUtils.last_height; it
     * is 0 until first measured.
     */
    static float dialogHeight  ;
    /**
     * Reads Unity's private mSoftInputDialog through reflection and measures its input row once
     * that row has a height. The result is the keyboard height plus that row. The cast assumes the
     * current activity is MainActivity.
     */
    public static float External_GetKeyboardHeight() {
        MainActivity mainActivity = (MainActivity) UnityPlayer.currentActivity;

        if(doOnce) {
            try {
                Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = playerClass.getDeclaredField("mSoftInputDialog");
                field.setAccessible(true);
                Dialog softInputDialog = (Dialog) field.get(mainActivity.mUnityPlayer);
                if(softInputDialog != null) {
                    View decorView = softInputDialog.getWindow().getDecorView();
                    travelFixEditText(decorView);
                }
            } catch(Exception e) {
                Log.e("probe", "onToggleSoftKeyboard", e);
                // Giving up after a failure keeps later calls from paying for the reflection
                // again.
                doOnce = false;
            }

        }
        return KeyboardUtils.last_height + dialogHeight;
    }

    /**
     * Depth-first search of the dialog's views. Every EditText whose parent has a height updates
     * dialogHeight, so the last one found wins.
     */
    private static void travelFixEditText(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                travelFixEditText(((ViewGroup) view).getChildAt(i));
            }
        }
        else if (view instanceof EditText) {
            ViewGroup viewGroup = (ViewGroup) ((EditText) view).getParent();
            if (viewGroup.getHeight() > 0) {
                dialogHeight = viewGroup.getHeight();
                doOnce = false;
            }

        }
    }

    /**
     * Short form with no extra fields.
     */
    public static void callback(String callbackName, String api, int error, String result) {
        callback(callbackName, api, error, result, null);
    }

    /**
     * error (as a string), result and __api are put into json, overwriting keys of the same name,
     * so the passed object is changed in place. The whole object is then sent as a string inside a
     * wrapper holding __broadcastName to Unity's OnSinglePayload.
     */
    public static void callbackJson(String callbackName, String api, int error, String result, JSONObject json) {
        if(json == null) {
            json = new JSONObject();
        }
        try {
            json.put("error", Integer.toString(error));
            json.put("result", result);
            json.put("__api", api);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("__broadcastName", callbackName);
            jsonObject.put("jsonString", json.toString());
            UnityPlayer.UnitySendMessage(unityNativeInterface, "OnSinglePayload", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload shape as callbackJson, but it starts from the map's entries. A null map gives
     * only the three standard fields.
     */
    public static void callback(String callbackName, String api, int error, String result, Map<String, String> map) {
        JSONObject jsonObject;
        if(map != null) {
            jsonObject = new JSONObject(map);
        } else {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put("error", Integer.toString(error));
            jsonObject.put("result", result);
            jsonObject.put("__api", api);
            JSONObject json = new JSONObject();
            json.put("__broadcastName", callbackName);
            json.put("jsonString", jsonObject.toString());
            UnityPlayer.UnitySendMessage(unityNativeInterface, "OnSinglePayload", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" instead of null when no activity is set; unlike External_ExternalAssetPath, it
     * catches no exception.
     */
    public static String External_ShareFilesDir() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
             return activity.getExternalFilesDir(null).getAbsolutePath();
        }
        return "";
    }



    public static String External_GetSourcePath() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            return ApkUtils.getSourceApkPath(activity, "");
        }
        return "";
    }

    public static void External_InstallFromPath(String path) {
        Activity activity = UnityPlayer.currentActivity;

        if (activity != null) {
            ApkUtils.installApk(activity, path);
        }
    }


    /**
     * Returns an empty string for a missing file or when ApkUtils gives an empty or null digest,
     * so callers need to test only for "".
     */
    public static String External_CalculateMd5(String path) {
        File file = new File(path);
        if (file.exists()) {
            String md5 = ApkUtils.calculateFileMD5(file );
            if (!TextUtils.isEmpty(md5)) {
                return md5;
            }
        }
        return "";
    }

    public static int External_GetVersionCodeFromFile(String path) {
        Activity activity = UnityPlayer.currentActivity;

        // The activity is passed as is, even when it is null.
        return ApkUtils.getVersionCode(activity, path);
    }


    /**
     * Runs the patch on a new thread and returns 0 at once. The real outcome arrives later as an
     * "ApkDiff/PatchDone" callback: its error field is the patch return code, or -9191 with result
     * "Exception" when the patch throws.
     */
    public static int External_PatchDiffFile(final String oldApkPath, final String patchPath, final String newApkPath) {

        Thread mThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Log.d("Unity", "External_PatchDiffFile.begin");

                    int ret = ApkUtils.patch(oldApkPath, patchPath, newApkPath);
                    Log.d("Unity", "External_PatchDiffFile:"+ret);
                    callback("ApkDiff/PatchDone", "Patch", ret, "");

                } catch (Exception exception) {
                    Log.e("Unity", "probe.downloadFileImpl:Exception", exception);
                    callback("ApkDiff/PatchDone", "Patch", -9191, "Exception");
                }
            }
        };

        mThread.start();
        return 0;
    }

    /**
     * Looks up NativeImpl.GetPublisher by reflection, so there is no compile-time link to that
     * class. Any failure, including the class being absent, gives the default 1001.
     */
    public static int External_GetPublisher() {
        try {
            @SuppressLint("PrivateApi")
            Class objectClass = Class.forName("com.welmelin.noah.NativeImpl");
            Method objectMethod = objectClass.getMethod("GetPublisher");
            return (int)objectMethod.invoke(null);
        } catch (Exception ignored) {}
        return 1001;

    }

    /**
     * Free bytes on the primary external storage as block size times available blocks, e.g. 4096 ×
     * 1,000,000 = 4,096,000,000. Any error gives -1.
     */
    public static long External_getAvailableStorage() {
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        } catch (Exception ignored) {}
        return -1;
    }
}
