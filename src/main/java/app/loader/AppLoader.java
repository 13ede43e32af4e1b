/*
 * Finds installed launchable apps in the background and keeps the result across starts.
 * loadInBackground queries the launcher categories, keeps one entry per package and sorts the
 * list. deliverResult caches the list and passes it on only while the loader is started.
 * onStartLoading returns the cache at once and reloads only when there is no cache or the content
 * has changed. Stopping cancels a running load, and a reset drops the cache.
 */
package app.loader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.loader.content.AsyncTaskLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the apps the package manager reports as launchable (launcher or TV launcher activities),
 * one entry per package, sorted by label, without this app. Loaded once and kept.
 */
public class AppLoader extends AsyncTaskLoader<ArrayList<AppInfo>> {
    public ArrayList<AppInfo> apps;

    public AppLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<AppInfo> loadInBackground() {
        PackageManager pm = getContext().getPackageManager();
        String ownPackage = getContext().getPackageName();
        ArrayList<AppInfo> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The regular launcher category is queried first, so a package that appears in both
        // categories keeps its regular launcher activity.
        for (String category : new String[]{Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo info : activities) {
                String pkg = info.activityInfo.packageName;
                // Set.add returns false for a package already seen, which skips the second
                // activity of the same package.
                if (pkg.equals(ownPackage) || !seen.add(pkg))
                    continue;
                result.add(new AppInfo(String.valueOf(info.loadLabel(pm)), info.loadIcon(pm), pkg,
                        info.activityInfo.name));
            }
        }
        // Collator compares labels by the rules of the default locale rather than by raw character
        // codes, so letter case and accents do not scatter the order.
        final Collator collator = Collator.getInstance();
        Collections.sort(result, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return collator.compare(a.label, b.label);
            }
        });
        return result;
    }

    @Override
    public void deliverResult(ArrayList<AppInfo> data) {
        // The list is cached even while the loader is stopped, so the next start can deliver it
        // without loading again.
        apps = data;
        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (apps != null)
            deliverResult(apps);
        // takeContentChanged also clears the changed flag, so a single change leads to a single
        // reload.
        if (takeContentChanged() || apps == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // With the cache dropped, the next start loads the list again.
        apps = null;
    }
}
