// Stand-in for the UMeng analytics SDK (MobclickAgent): no analytics service is reached; the
// events and page sessions a run reports are kept in EVENTS, where the run can read them.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {

    /** Every reported event id, in order; resume and pause are kept as "onResume:Class" etc. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onEvent(Context context, String eventId) {
        EVENTS.add(eventId);
    }

    public static void onResume(Context context) {
        EVENTS.add("onResume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        EVENTS.add("onPause:" + context.getClass().getSimpleName());
    }
}
