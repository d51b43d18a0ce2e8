/*
 * Base class whose methods match Android activity lifecycle, permission, result and intent
 * callbacks. Each one is empty by default, so a subclass overrides only the events it needs.
 */
package com.welmelin.noah;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

public class IPublisherDelegater {
    public void onCreate(Context context) {}
    public void onStart() {}
    public void onRestart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onConfigurationChanged(Configuration newConfig) {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onNewIntent(Intent data) {}
    /**
     * Returns false unless overridden, so by default the back press is not reported as handled.
     */
    public boolean onBackPressed() {
        return false;
    }
}
