/*
 * Constant flag checks: isEnabled always returns true, isDisabled always false.
 */
package app.flags;

/**
 * Fixed flag values.
 */
public class FeatureFlags {

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isDisabled() {
        return false;
    }
}
