/*
 * Overrides a context-taking onCreate to log a warning, then passes the context to the parent's
 * setup.
 */
package com.welmelin.noah;

import android.content.Context;
import android.util.Log;

public class PublisherDelegater extends IPublisherDelegater {

    /**
     * Delegater override onCreate
     *
     * @param context android.content.Context
     */
    @Override
    public void onCreate(Context context) {
        Log.w("GL.Publisher", "Publisher Delegater Original Init");
        // The parent's setup runs after the log line, not before it.
        super.onCreate(context);
    }
}
