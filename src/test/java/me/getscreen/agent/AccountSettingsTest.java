package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The account, the settings and the battery request. */
public class AccountSettingsTest extends HostedTest {
    private void signIn(String email) throws Exception {
        assertTrue(host.waitFor(() -> view(R.id.text_email) instanceof EditText));
        view(R.id.text_email).setText(email);
        view(R.id.login_button).performClick();
        assertTrue(host.waitFor(() -> !(view(R.id.text_email) instanceof EditText)
                && view(R.id.text_email).getText().toString().equals(email)));
    }

    @Test
    public void signInShowsEachEmailAndItsMenuSignsOutOrOpensTheDashboard() throws Exception {
        host.show(R.id.nav_login);
        view(R.id.create_account_text).performClick();
        assertTrue(shadowOf(host.activity).getNextStartedActivity().getDataString().contains("/registration"));

        signIn("first@example.com");
        assertTrue(host.agents().contains("\tfirst@example.com\t"));
        host.activity.findViewById(R.id.text_email_block).performClick();
        host.tapMenuItem(R.id.dashboard);
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("/dashboard/"));

        host.activity.findViewById(R.id.text_email_block).performClick();
        host.tapMenuItem(R.id.logout);
        signIn("second@example.com");
        assertEquals("second@example.com", host.service.getLogin());
    }

    @Test
    public void settingsChangeWhatTheServiceReportsAndSurviveARestart() throws Exception {
        host.enableInput();
        host.show(R.id.nav_settings);
        CheckBox control = (CheckBox) view(R.id.control_box);
        assertTrue(control.isChecked());
        control.performClick();
        host.pump();
        assertTrue(host.service.isOnlyView());
        assertFalse(control.isChecked());

        view(R.id.file_transfer_box).performClick();
        assertTrue(host.service.isFileDownload());
        assertTrue(view(R.id.version_text).getText().toString().contains("1.5.275"));

        view(R.id.name_text).setText("Desk phone");
        GetscreenModel model = model();
        assertTrue(host.waitFor(() -> "Desk phone".equals(model.getName().getValue())));
        assertTrue(host.agents().contains("\tDesk phone\t"));

        view(R.id.prevent_sleep_box).performClick();
        assertEquals(BatteryRequestActivity.class.getName(),
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        view(R.id.prevent_sleep_box).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(host.activity).getNextStartedActivity().getAction());

        view(R.id.exit_button).performClick();
        assertTrue(host.activity.isFinishing());
        assertEquals(MainService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());

        host.close();
        host = new AppHost();
        assertEquals("Desk phone", host.service.getName());
        assertTrue(host.service.isOnlyView());
        assertTrue(host.service.isFileDownload());
    }

    @Test
    public void bootStartsTheServiceOnlyWithStartOnBootSet() throws Exception {
        host.pump();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        assertNull(shadowOf(host.app).getNextStartedService());

        host.show(R.id.nav_settings);
        view(R.id.autostart_box).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("settings_start_on_boot", false));
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MainService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void batteryRequestAsksOnceAndEachButtonDoesItsPart() {
        BatteryRequestActivity yes = Robolectric.setupActivity(BatteryRequestActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent request = shadowOf(yes).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:me.getscreen.agent", request.getDataString());
        assertTrue(yes.isFinishing());

        BatteryRequestActivity no = Robolectric.setupActivity(BatteryRequestActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertNull(shadowOf(no).getNextStartedActivity());
        assertTrue(no.isFinishing());

        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        ShadowDialog.reset();
        assertTrue(Robolectric.setupActivity(BatteryRequestActivity.class).isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
