// Stand-in for the Enhance SDK's event tracker, which no registry serves: it only writes each
// session event to the log.
package com.fgl.enhance.tracking;

import android.util.Log;

public class EnhanceEvent {
    private static final String TAG = "EnhanceEvent";
    private static final EnhanceEvent instance = new EnhanceEvent();

    public static EnhanceEvent getInstance() {
        return instance;
    }

    public void logSessionEvent(String name, String value) {
        Log.i(TAG, name + "=" + value);
    }
}
