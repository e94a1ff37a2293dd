/*
 * Hands a URL or text to social apps through Android intents. Each share method builds a
 * plain-text intent and asks the PackageManager which activities can take it. It then pins the
 * intent to the first activity whose package or class name starts with the wanted app's prefix.
 * The Twitter path otherwise builds a tweet URL whose text is percent-encoded by the private
 * encode helper. Every call needs a Context that can start activities.
 */
package ru.calbeto.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import ru.calbeto.util.log.LogUtils;

public class ShareUtils {

    public static void share(Context context, String url) {
        final Intent shareIntent = new Intent();
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.setType("text/plain");

        boolean gotNativeTwitter = false;


        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // The loop breaks at the first Twitter match, so the intent targets exactly one activity
        // even if several are listed.
        for (final ResolveInfo app : activityList) {
            if (app.activityInfo.packageName.startsWith("com.twitter.android")) {
                final String activityName = app.activityInfo.name;
                final String packageName = app.activityInfo.packageName;

                shareIntent.setClassName(packageName, activityName);
                gotNativeTwitter = true;
                break;
            }
        }

        if (gotNativeTwitter) {
            context.startActivity(shareIntent);
        } else {
            // no Twitter app installed: fall back to the web intent
            Intent shareIntent2 = new Intent();
            shareIntent2.putExtra(Intent.EXTRA_TEXT, url);
            shareIntent2.setAction(Intent.ACTION_VIEW);

            shareIntent2.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + encode(url)));
            context.startActivity(shareIntent2);
        }
    }

    public static void shareToFacebook(final Context context, String url) {
        final Intent share = new Intent(android.content.Intent.ACTION_SEND);

        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, url);

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> activityList = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        for (final ResolveInfo app : activityList) {
            final String activity = app.activityInfo.name;
            // Matches on the activity class name against the Facebook prefix, unlike the Twitter
            // and VK paths, which match on the package name.
            if (activity.startsWith("com.facebook.katana")) {
                final ActivityInfo activityInfo = app.activityInfo;
                final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                share.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK lets a Context that is not an Activity start the share; the launcher
                // category and flags are set only once a match is found.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                share.setComponent(name);

                context.startActivity(share);
                break;
            }
        }
    }

    /**
     * Sends the text to the first activity of the VK app (package "com.vkontakte.android"). As with
     * shareToFacebook, nothing is started when the app is not installed.
     */
    public static void shareToVk(final Context context, String text) {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);

        final List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        for (final ResolveInfo app : activityList) {
            if (app.activityInfo.packageName.startsWith("com.vkontakte.android")) {
                share.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                // Same task flags as the Facebook path, so an Application context can also start
                // the share.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(share);
                break;
            }
        }
    }

    public static void shareFragment(final FragmentActivity activity, String url) {

    }

    /**
     * Percent-encodes the text as UTF-8 for a URL query. If the encoding call throws, the error is
     * logged and an empty string is returned instead.
     */
    private static String encode(String content) {
        String s = "";
        try {
            s = URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.logError("UTF-8 should always be supported", e);
        }
        return s;
    }
}
