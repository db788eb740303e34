// Stand-in for the uni-app runtime: the page instance that the runtime hands to each module.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    /** The page's context, its Activity when the page runs in one. */
    public Context getContext() {
        return context;
    }
}
