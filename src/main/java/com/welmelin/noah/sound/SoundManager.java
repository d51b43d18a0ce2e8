/*
 * Reports the device's music-stream volume to native code through NativeInterface.callback under
 * one callback name. onInit registers an observer on system settings whose onChange reads the
 * volume and forwards it only when it differs from the last value that observer sent. checkVolume
 * reports the current volume on demand, tagged "checkVolume" instead of "onChange", and does not
 * touch the observer's cache.
 */
package com.welmelin.noah.sound;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.welmelin.noah.NativeInterface;

public class SoundManager {
    private static final String CALLBACK_NAME = "Native/OnVolumeChange";
    public static SoundManager instance = new SoundManager();

    public void onInit(Activity activity) {
        // The no-argument Handler binds to the calling thread's Looper, so onInit must run on a
        // looper thread; descendant URIs are included, so any system setting change wakes the
        // observer.
        activity.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
            true,
            new VolumeContentObserver(activity, new Handler()));
    }

    public void checkVolume(Activity activity) {
        // A null activity sends nothing.
        if (activity == null) {
            return;
        }

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        NativeInterface.callback(CALLBACK_NAME, "checkVolume", 0, String.valueOf(currentVol));
    }

    public class VolumeContentObserver extends ContentObserver {
        private AudioManager audioManager;
        private int cacheVolume;

        public VolumeContentObserver(Context context, Handler handler) {
            super(handler);
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // -1 is never a real volume, so the first onChange always forwards.
            cacheVolume = -1;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }
        @Override
        public void onChange(boolean selfChange) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Unrelated settings changes also fire this; an unchanged volume is dropped here.
            if (cacheVolume == volume) return;
            cacheVolume = volume;

            NativeInterface.callback(CALLBACK_NAME, "onChange", 0, String.valueOf(volume));
        }
    }
}
