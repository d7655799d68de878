// Stand-in for the Enhance ad and analytics SDK, which no registry serves. It reads the app's
// meta-data, tracks the activity in front, keeps the preferences and logs the consent status it is
// told; it treats every user as one where GDPR applies.
package com.fgl.enhance;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class Enhance {
    private static final String TAG = "Enhance";
    private static Application application;
    private static Activity foregroundActivity;

    /** The app hands in its first activity; from then on the resumed activity is tracked. */
    public static void initialize(Activity activity) {
        foregroundActivity = activity;
        if (application == activity.getApplication()) {
            return;
        }
        application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) {
                foregroundActivity = a;
            }

            public void onActivityPaused(Activity a) {
                if (foregroundActivity == a) {
                    foregroundActivity = null;
                }
            }

            public void onActivityCreated(Activity a, Bundle b) {
            }

            public void onActivityStarted(Activity a) {
            }

            public void onActivityStopped(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    public static Context getApplicationContext() {
        return application;
    }

    public static Activity getForegroundActivity() {
        return foregroundActivity;
    }

    public static SharedPreferences getEnhancePreferences() {
        return application.getSharedPreferences("enhance", Context.MODE_PRIVATE);
    }

    public static void setDataConsentStatusFromEnhanceDialog(Object status) {
        Log.i(TAG, "data consent status: " + status);
    }

    public static boolean getGdprApplies() {
        return true;
    }

    public static boolean getBooleanMetadata(String key) {
        return metaData().getBoolean(key);
    }

    public static int getIntMetadata(String key) {
        return metaData().getInt(key);
    }

    public static String getStringMetadata(String key) {
        return metaData().getString(key, "");
    }

    private static Bundle metaData() {
        try {
            Bundle metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : Bundle.EMPTY;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }
}
