// Stand-in for the uni-app runtime: the base class of a native module that pages call.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {
    /** Set by the runtime when it creates the module for a page. */
    public AbsSDKInstance mUniSDKInstance;

    /** Called by the runtime when the page's Activity resumes. */
    public void onActivityResume() {
    }

    /** Called by the runtime with the page Activity's permission results. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
