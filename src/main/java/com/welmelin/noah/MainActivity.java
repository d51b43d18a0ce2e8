/*
 * Hosts the Unity player and wires the app's native helpers around its lifecycle. onCreate hands
 * the activity to the network, sound, phone and download singletons, sets the notification action,
 * hooks up in-app purchases, builds the app delegate and starts the multi-window helper. Each
 * later lifecycle callback forwards to the delegate when it exists and to MultiWindowCompat.
 * MultiWindowCompat calls back into forceResumeUnity and forcePauseUnity to drive the Unity player
 * directly. A soft-keyboard listener moves the caret to the end of EditTexts in the Unity input
 * dialog, and a back-key release is reported to Unity.
 */
package com.welmelin.noah;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welmelin.noah.download.DownloadHelper;
import com.welmelin.noah.download.DownloadTest;
import com.welmelin.noah.download.NetworkDetector;
import com.welmelin.noah.notification.NotificationHelper;
import com.welmelin.noah.phone.PhoneManager;
import com.welmelin.noah.sound.SoundManager;
import com.welmelin.noah.util.KeyboardUtils;

import iap.iapbase.IAPBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
    private IAppDelegater m_delegater;
    private final int PermissionRequestCode = 100;
    private MultiWindowCompat multiWindowCompat = new MultiWindowCompat();
    private final boolean enableDownloadTest = false; // 測試下載
    /**
     * Asks only for permissions that are non-null and not yet granted, checked against the
     * application context, so an all-granted list shows no prompt.
     */
    private void RequestPermission(Activity activity, List<String> permissionsRequested, int requestCode) {
        if (activity == null || permissionsRequested == null)
            return;
        List<String> permissionsNeeded = new ArrayList<>();
        for (int i = 0; i < permissionsRequested.size(); i++) {
            String permission = permissionsRequested.get(i);
            if (permission != null)
                if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
                    permissionsNeeded.add(permission);
        }
        // An empty list is never passed to requestPermissions; the method just returns.
        if (permissionsNeeded.size() > 0)
            ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each helper gets this activity at creation; DownloadHelper and PhoneManager are released
        // again in onDestroy.
        NetworkDetector.instance.onInit(this);
        SoundManager.instance.onInit(this);
        PhoneManager.instance.onInit(this);

        DownloadHelper.instance.onInit(this);

        // disable show MainActivity when locked
        disableShowWhenLocked();

        // The action is tied to the package name, e.g. package com.welmelin.noah gives
        // "com.welmelin.noah.Notification.Now".
        NotificationHelper.NotificationHelperAction = getPackageName() + ".Notification.Now";

        // IAP
        IAPBase.Instance().SetCurrentActivity(this);
        IAPBase.Instance().SetListener(new IAPHelper());

        // AppDelegate
        if (m_delegater == null) {
            // A failure in the constructor leaves m_delegater null. A failure in its onCreate
            // leaves it set but only partly initialised. Either way the error is logged, and
            // later callbacks only check for null.
            try {
                m_delegater = new AppDelegater();
                m_delegater.onCreate(this);
            } catch (Exception exc) {
                Log.e("Exception", "MainActivity.onCreate", exc);
            }
        }

        // Registers the screen and system-dialog receiver here, so the multi-window callbacks
        // below only act after this has run.
        multiWindowCompat.onCreate(this);

        fixEditTextCursor();

        if (enableDownloadTest)
            DownloadTest.instance.init(this);

        Log.d("Unity", "probe MainActivity onCreate");
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        if (m_delegater != null)
            m_delegater.onRestart();
    }

    @Override
    protected void onResume(){

        super.onResume();
        if(m_delegater != null)
            m_delegater.onResume();

        multiWindowCompat.onResume();

        // Runs on every resume, so returning to the app clears its current notification.
        NotificationHelper.clearCurrentNotification(this);
    }

    @Override
    protected void onPause(){

        // An exception from super.onPause is logged rather than thrown, so the delegate and
        // multi-window pause steps below still run.
        try {
            super.onPause();
        } catch (Exception e) {
            Log.e("Exception","MainActivity.onPause", e);
        }

        if(m_delegater != null)
            m_delegater.onPause();

        multiWindowCompat.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (m_delegater != null)
            m_delegater.onStart();

        multiWindowCompat.onStart();
    }

    @Override
    protected void onStop(){

        // Runs before super.onStop: it force-pauses Unity and reports focus lost while the
        // activity is still stopping.
        multiWindowCompat.onStop();

        super.onStop();

        if (m_delegater != null)
            m_delegater.onStop();

    }

    @Override
    protected void onDestroy() {

        // The broadcast receiver is unregistered before super.onDestroy and before the download
        // and phone helpers are released.
        multiWindowCompat.onDestroy();

        DownloadHelper.instance.onDestroy(this);
        PhoneManager.instance.onDestroy(this);

        super.onDestroy();
        if (m_delegater != null)
            m_delegater.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (m_delegater != null)
            m_delegater.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int reqCode, int rsltCode, Intent data) {
        super.onActivityResult(reqCode, rsltCode, data);

        // AppDelegate
        if (m_delegater != null)
            m_delegater.onActivityResult(reqCode, rsltCode, data);

        // IAP
        IAPBase.Instance().OnActivityResult(reqCode, rsltCode, data);

    }

    @Override
    public void onBackPressed() {
        Log.d("Unity", "probe MainActivity ready to send Native/onBackPressed");
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("Native", "probe dispatchKeyEvent:" + event.getKeyCode());
        // Each back press is reported to Unity once, when the key comes up. The event is still
        // passed on, so onBackPressed runs as well.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            NativeInterface.callbackJson("Native/onBackPressed", "", 0, "", null);
            Log.d("Unity", "probe dispatchKeyEvent ready to send Native/onBackPressed");
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public  void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (m_delegater != null)
            m_delegater.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (m_delegater != null)
            m_delegater.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

//    EditText fix
    private void fixEditTextCursor() {
        // Only the keyboard becoming visible triggers the fix; hiding it does nothing.
        KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                if (isVisible) {
                    try {
                        // Reads UnityPlayer's private field "b" by reflection and casts it to a
                        // Dialog. Any failure, such as a missing class or field, a wrong type or a
                        // null dialog, is caught and ignored, leaving the caret where it was.
                        Class cls = Class.forName("com.unity3d.player.UnityPlayer");
                        Field field = cls.getDeclaredField("b");
                        field.setAccessible(true);
                        Dialog dialog = (Dialog) field.get(mUnityPlayer);

                        travelFixEditText(dialog.getWindow().getDecorView());
                    } catch (Exception e) {
                    }
                }
            }
        });

    }

    /**
     * Depth-first walk: children of a ViewGroup are visited before the view itself is tested as an
     * EditText.
     */
    private void travelFixEditText(View view) {
        if (view instanceof ViewGroup) {
            int i = 0;
            for (; i < ((ViewGroup) view).getChildCount(); i++) {
                travelFixEditText(((ViewGroup) view).getChildAt(i));
            }
        }

        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // Selecting at the text length puts the caret after the last character, e.g. "abc"
            // gives position 3.
            editText.setSelection(editText.getText().length());

        }
    }

    /**
     * Called by MultiWindowCompat to keep Unity running; it reports window focus gained, then
     * resumes the player.
     */
    public void forceResumeUnity() {
        onWindowFocusChanged(true);
        mUnityPlayer.resume();
    }

    public void forcePauseUnity() {
        super.onPause();// bypasses this activity's onPause override
    }

    private void disableShowWhenLocked() {
        // Up to API 26 the window flag is cleared; later versions use setShowWhenLocked(false).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        else {
            setShowWhenLocked(false);
        }
    }
}
