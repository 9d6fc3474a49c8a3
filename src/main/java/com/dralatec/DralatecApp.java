package com.dralatec;

import android.content.Context;

/**
 * Holds the application context that the game hands to the SDK at its start
 * (see {@link com.dralatec.highway.DralatecHighway#initialize}).
 */
public class DralatecApp {

    /**
     * Null until setContext is called. The storage and file classes read it, so they fail before
     * then.
     */
    private static Context mContext = null;

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Keeps the application context of the given context.
     */
    public static void setContext(Context context) {
        // The application context is kept, so no activity is held beyond its life.
        mContext = context.getApplicationContext();
    }
}
