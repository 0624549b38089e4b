// Stand-in for the QQ open SDK (Tencent): no QQ client is reached; every share request is kept in
// SHARED (its parameter bundle), where a run can read it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tencent {

    public static final List<Bundle> SHARED = Collections.synchronizedList(new ArrayList<Bundle>());

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** listener: the SDK's IUiListener; the callers hand none. */
    public void shareToQQ(Activity activity, Bundle params, Object listener) {
        SHARED.add(new Bundle(params));
    }
}
