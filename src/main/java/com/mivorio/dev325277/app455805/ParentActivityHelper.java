package com.mivorio.dev325277.app455805;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;

/**
 * Finds an activity's parent, as named in the manifest (parentActivityName or the
 * android.support.PARENT_ACTIVITY meta-data).
 */
final class ParentActivityHelper {
    private ParentActivityHelper() {
    }

    // Intent that opens the parent activity, or null when the manifest names none.
    static Intent getParentIntent(Activity activity) {
        return NavUtils.getParentActivityIntent(activity);
    }
}
