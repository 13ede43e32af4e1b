/*
 * An immutable record of one launchable app, built by AppLoader from a ResolveInfo. packageName
 * together with activityName names the component to start.
 */
package app.loader;

import android.graphics.drawable.Drawable;

/**
 * One launchable installed app: its label, icon, package and the activity that starts it.
 */
public class AppInfo {
    public final String label;
    public final Drawable icon;
    public final String packageName;
    public final String activityName;

    public AppInfo(String label, Drawable icon, String packageName, String activityName) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
        this.activityName = activityName;
    }
}
