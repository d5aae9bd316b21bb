/*
 * Static helpers for the agent's screens and service. One group turns GetscreenSession times and
 * origin into display text; another inspects the device (tablet, television, network) and fixes
 * phone orientation. Several methods build Intents for battery-optimization, background-start and
 * autostart settings, which the caller must start itself, except showAutoStartManagement, which
 * can start its own. The locale helpers wrap a Context with a chosen Locale, picking the API path
 * by SDK level.
 */
package me.getscreen.agent;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final public class GetscreenUtils {

    /**
     * One shared formatter with day-first dates and 24-hour time, using the device's default
     * locale.
     */
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Session times are in seconds; 3725 gives 1, 62 % 60 = 2 and 5, so "01:02:05". Hours never
     * wrap, so 90000 gives "25:00:00", and a null session gives "00:00:00".
     */
    public static String formatDuration(GetscreenSession session) {
        long duration = 0;
        if (session != null) {
            duration = session.stop - session.start;
        }
        return String.format("%02d:%02d:%02d",
                duration / 3600, duration / 60 % 60, duration % 60);
    }

    /**
     * Joins ip, country and city with ", ", writing "unknown" for an empty ip and skipping an
     * empty country or city: ip "a", country "", city "c" gives "a, c". A null session gives "";
     * the three fields themselves must be non-null because length() is called on each.
     */
    public static String formatSource(GetscreenSession session) {
        if (session != null) {
            StringBuilder string = new StringBuilder();
            if (session.ip.length() > 0) {
                string.append(session.ip);
            } else {
                string.append("unknown");
            }
            if (session.country.length() > 0) {
                string.append(", "+session.country);
            }
            if (session.city.length() > 0) {
                string.append(", "+session.city);
            }
            return string.toString();
        }
        return "";
    }

    /**
     * The session must be non-null, since both of its times are read directly.
     */
    public static String formatTimeFromTo(GetscreenSession session) {
        return String.format("%s - %s", formatDate(session.start), formatDate(session.stop));
    }

    /**
     * Converts Unix seconds to the milliseconds Date expects, so 1000 becomes 1,000,000 ms.
     */
    public static Date dateFromUnix(final long date) {
        return new Date(date * 1000);
    }

    public static String formatDate(long time) {
        return mDateFormat.format(dateFromUnix(time));
    }

    /**
     * Masks out the screen-size bits and compares them, so both large and xlarge screens count as
     * tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Locks phones to portrait; tablets keep whatever orientation the activity already requested.
     */
    public static void setupOrientation(AppCompatActivity activity) {
        if (activity != null) {
            if (!isTablet(activity)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * True when either television feature is reported; a null context or package manager gives
     * false.
     */
    public static boolean isTelevision(Context context) {
        boolean returnValue = false;
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                if (pm.hasSystemFeature("android.hardware.type.television") ||
                    pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    /**
     * False below API 23 and whenever the context or PowerManager is missing, as well as when the
     * app is not exempt.
     */
    public static boolean checkIgnoringBatteryOptimizations(final Context context) {
        boolean returnValue = false;
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    returnValue = pm.isIgnoringBatteryOptimizations(context.getPackageName());
                }
            }
        }
        return returnValue;
    }

    /**
     * Chooses the action from the current state: an exempt app gets the general exemption-settings
     * screen, otherwise a per-package request carrying a "package:" URI. Null below API 23 or when
     * the context or PowerManager is missing.
     */
    public static Intent requestChangeBatteryOptimizations(final Context context) {
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Intent intent = new Intent();
                final String packageName = context.getPackageName();
                final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

                if (pm != null) {
                    if (pm.isIgnoringBatteryOptimizations(packageName)) {
                        // The user has already allowed ignoring battery optimizations. Propose to review/undo this.
                        intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    } else {
                        // Ask to ignore battery optimizations for this package.
                        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    return intent;
                }
            }
        }
        return null;
    }

    // Xiaomi may not allow starting from the background without an extra permission.
    public static boolean checkCanBackgroundStartXiaomi(final Context context) {
        // Lowercasing with Locale.ROOT keeps the comparison independent of the device's language
        // settings.
        if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int op = 10021;
            try {
                // checkOpNoThrow is looked up by reflection with (int, int, String); any failure,
                // including a missing method or a null manager, returns false, so the start is
                // treated as not allowed.
                Method method = manager.getClass().getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                int result = (Integer)method.invoke(manager, op, Process.myUid(), context.getPackageName());
                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                return false;
            }
        } else {
            // Assume other vendors don't have that problem
            return true;
        }
    }

    /**
     * Returns an intent to the vendor's per-app permission editor only when the check fails; every
     * other manufacturer passes that check, so they always get null.
     */
    public static Intent requestCanBackgroundStartXiaomi(final Context context, final String packageName) {
        if (!checkCanBackgroundStartXiaomi(context)) {
            final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", packageName);
            return intent;
        }
        return null;
    }

    // Returns whether the manufacturer has a known autostart manager; optionally opens it.
    public static boolean showAutoStartManagement(final Context context, final boolean autoLaunch) {
        // Manufacturer names match case-insensitively; a match returns true even when autoLaunch
        // is false or the target activity is not installed.
        String packageName = null;
        String className = null;
        String manufacturer = Build.MANUFACTURER;
        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
            packageName = "com.miui.securitycenter";
            className = "com.miui.permcenter.autostart.AutoStartManagementActivity";
        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            packageName = "com.coloros.safecenter";
            className = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            packageName = "com.vivo.permissionmanager";
            className = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
        } else if ("Letv".equalsIgnoreCase(manufacturer)) {
            packageName = "com.letv.android.letvsafe";
            className = "com.letv.android.letvsafe.AutobootManageActivity";
        } else if ("Honor".equalsIgnoreCase(manufacturer)) {
            packageName = "com.huawei.systemmanager";
            className = "com.huawei.systemmanager.optimize.process.ProtectActivity";
        }
        if (packageName != null && className != null) {
            if (autoLaunch && context != null) {
                try {
                    final Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, className));
                    // Only launch when the activity can be resolved
                    List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (activities != null && activities.size() > 0) {
                        context.startActivity(intent);
                    }
                } catch (Exception ignored) {
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reports connected when no ConnectivityManager is available, and counts a network that is
     * still connecting as connected.
     */
    public static boolean isNetworkConnected(final Context context) {
        boolean returnValue = true;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null) {
            returnValue = false;
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            if ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting())) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * A null context or locale returns the context unchanged; otherwise the SDK level selects
     * which helper applies the locale.
     */
    private static Context updateBaseContextLocale(final Context context, final Locale locale) {
        Context returnValue = context;
        if ((returnValue != null) && (locale != null)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                returnValue = updateResourcesLocale(returnValue, locale);
            } else {
                returnValue = updateResourcesLocaleLegacy(returnValue, locale);
            }
        }
        return returnValue;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResourcesLocale(Context context, final Locale locale) {
        final Resources resources = context.getResources();

        if (resources != null) {
            final Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                configuration.setLocale(locale);
                context = context.createConfigurationContext(configuration);
            }
        }
        return context;
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLocaleLegacy(final Context context, final Locale locale) {
        final Resources resources = context.getResources();

        if (resources != null) {
            final Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                configuration.locale = locale;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
        return context;
    }

    /**
     * Returns the context it is given, with no locale applied.
     */
    public static Context prepareBaseContext(final Context context) {
        return context;
    }

}
