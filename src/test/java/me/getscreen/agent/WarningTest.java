/*
 * Walks the single warning line through its conditions one at a time: no network, screen capture,
 * input, storage and overlay permission, in that order. Each step changes a shadowed system
 * setting or grants a permission, then pauses and resumes the activity so it checks again. It then
 * taps the warning to see which screen the warning starts. A second test covers a refused capture
 * and the extra background start check on Xiaomi devices.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

/** The warning line follows its order, and each tap asks for what it names. */
public class WarningTest extends HostedTest {
    private String warning() {
        // Returns null while the warning line is hidden, so null means no warning.
        return view(R.id.warning_text).getVisibility() == View.VISIBLE ? view(R.id.warning_text).getText().toString() : null;
    }

    private Intent tap() {
        view(R.id.warning_text).performClick();
        // Returns null when the tap started no activity.
        return shadowOf(host.activity).getNextStartedActivity();
    }

    private void resume() {
        // A pause and resume makes the activity check the warnings again, and pump runs what that
        // queued.
        host.activityController.pause().resume();
        host.pump();
    }

    private Intent acceptCapture() {
        Intent capture = tap();
        // Accepts the capture request with an OK result and an empty intent.
        shadowOf(host.activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        return capture;
    }

    @Test
    public void warningsFollowTheirOrderAndEachTapRequestsItsPermission() {
        ConnectivityManager connectivity = (ConnectivityManager) host.service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        resume();
        assertEquals(host.activity.getString(R.string.warning_internet), warning());
        // The network warning has nothing to open, so tapping it starts nothing.
        assertNull(tap());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        resume();
        assertEquals(host.activity.getString(R.string.warning_capture), warning());
        // The capture request is answered by the system UI package.
        assertEquals("com.android.systemui", acceptCapture().getComponent().getPackageName());

        assertEquals(host.activity.getString(R.string.warning_input, "Remoto"), warning());
        assertEquals(InputRequestActivity.class.getName(), tap().getComponent().getClassName());
        // Once input is on, resuming moves on to the next warning.
        host.enableInput();
        resume();

        assertEquals(host.activity.getString(R.string.warning_storage), warning());
        assertEquals(StorageRequestActivity.class.getName(), tap().getComponent().getClassName());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted permission is picked up when the storage request screen runs.
        Robolectric.setupActivity(StorageRequestActivity.class);
        host.pump();

        assertEquals(host.activity.getString(R.string.warning_saw, "Remoto"), warning());
        Intent overlay = tap();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay request names this app's package in its data URI.
        assertEquals("package:me.getscreen.agent", overlay.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        resume();
        // With all conditions met, the warning line is hidden.
        assertNull(warning());
    }

    @Test
    public void refusedCaptureStaysAndXiaomiAsksForBackgroundStartAfterOverlay() {
        Intent capture = tap();
        shadowOf(host.activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        host.pump();
        // A refused capture leaves the capture warning in place.
        assertEquals(host.activity.getString(R.string.warning_capture), warning());

        acceptCapture();
        host.enableInput();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowBuild.setManufacturer("Xiaomi");
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // On a Xiaomi device, this app op set to errored brings the overlay warning back even
        // though drawing over apps is permitted.
        shadowOf(appOps).setMode(10021, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        resume();
        assertEquals(host.activity.getString(R.string.warning_saw, "Remoto"), warning());
        // Its tap opens the MIUI permission editor rather than the overlay settings.
        assertEquals("miui.intent.action.APP_PERM_EDITOR", tap().getAction());

        shadowOf(appOps).setMode(10021, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        resume();
        // Allowing the op clears the last warning.
        assertNull(warning());
    }
}
