/*
 * Finds the Activity behind a Context, returning it directly or by unwrapping ContextWrapper base
 * contexts, and otherwise uses ActivityStack's current activity, including when unwrapping reaches
 * a non-wrapper.
 */
package app.context;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import activity.ActivityStack;

public class ActivityResolver {

    public static Activity resolveActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }

        // Unwrap context wrappers up to a fixed depth, otherwise fall back to the tracked activity
        int depth = 0;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // Checked before unwrapping, so at most 21 getBaseContext calls run before the
            // fallback.
            if (depth > 20) {
                return ActivityStack.getInstance().getCurrentActivity();
            }
            context = ((ContextWrapper) context).getBaseContext();
            depth++;
        }

        return ActivityStack.getInstance().getCurrentActivity();
    }
}
