/*
 * Exercises a viewer's session end to end: requests to the dispatcher's viewer port open a
 * session, send keys into it and leave it. The checks read the service's status and session list,
 * the activity's views and the shared model. Each test begins where HostedTest's setUp leaves it,
 * with the agent registered at status 4, and open() moves it on to status 5 once a session starts.
 * The agent reacts asynchronously, so each expectation is polled with waitFor rather than asserted
 * at once.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A viewer's session, the history, the remote keyboard and the input permission. */
public class SessionTest extends HostedTest {
    private void open() throws Exception {
        // The dispatcher answers the bare agent path with this line only when no viewer is
        // attached.
        assertEquals("session opened\n", host.viewer(""));
        assertTrue(host.waitFor(() -> host.service.getStatus() == 5));
    }

    @Test
    public void viewerSessionTicksAndEndsByStopOrByLeaving() throws Exception {
        open();
        // The dispatcher forwards the request's User-Agent and address and leaves the location
        // empty, which is the blank part between the commas.
        assertTrue(host.waitFor(() -> text(R.id.connection_text).equals("TestBrowser/1.0, , 127.0.0.1")));
        String shown = text(R.id.time_text);
        // A change in the time text shows that the session clock is ticking.
        assertTrue(host.waitFor(() -> !text(R.id.time_text).equals(shown)));

        host.activity.findViewById(R.id.stop_button).performClick();
        // Stop from the app ends the session: the status returns to 4, the link is shown again and
        // one session is kept in the history.
        assertTrue(host.waitFor(() -> host.service.getStatus() == 4 && text(R.id.url_text).equals(host.service.getUrl())));
        assertEquals(1, host.service.getSessions().size());

        open();
        assertEquals("session closed\n", host.viewer("/leave"));
        assertTrue(host.waitFor(() -> host.service.getStatus() == 4 && host.service.getSessions().size() == 2));
        // Leaving cleared the dispatcher's viewer, so a second leave is refused.
        assertEquals("no session is open\n", host.viewer("/leave"));
    }

    @Test
    public void historyShowsHeaderActiveAndFinishedRowsThatExpandOnTap() throws Exception {
        open();
        host.viewer("/leave");
        assertTrue(host.waitFor(() -> host.service.getSessions().size() == 1));
        open();
        host.show(R.id.nav_sessions);
        RecyclerView list = host.activity.findViewById(R.id.sessions_list);
        // Three rows are expected: the header, the open session and the finished one.
        assertTrue(host.waitFor(() -> list.getChildCount() == 3));
        assertEquals(host.activity.getString(R.string.ip_address),
                ((TextView) list.getChildAt(0).findViewById(R.id.session_ip)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) list.getChildAt(1).findViewById(R.id.session_ip)).getText().toString());

        View finished = list.getChildAt(2);
        // A finished row shows its address in its detail section, and each tap toggles that
        // section between shown and gone.
        assertEquals("127.0.0.1", ((TextView) finished.findViewById(R.id.text_detailed_source)).getText().toString());
        finished.performClick();
        assertTrue(host.waitFor(() -> list.getChildAt(2).findViewById(R.id.detailed).getVisibility() == View.VISIBLE));
        list.getChildAt(2).performClick();
        assertTrue(host.waitFor(() -> list.getChildAt(2).findViewById(R.id.detailed).getVisibility() == View.GONE));

        host.viewer("/leave");
        // When the open session ends it becomes a finished row, so the count stays at three.
        assertTrue(host.waitFor(() -> list.getChildCount() == 3 && host.service.getActiveSession() == null));
    }

    /** Waits for a name to come back from the stand-in, after all that it sent before. */
    private void sync(String name) throws Exception {
        GetscreenModel model = model();
        host.service.setName(name);
        // Lines reach the agent over one socket in the order the dispatcher sends them, so once
        // the echoed name reaches the model, every key sent before it has already arrived.
        assertTrue(host.waitFor(() -> name.equals(model.getName().getValue())));
    }

    @Test
    public void viewerKeysTypeIntoTheFocusedFieldOnlyWhileControlIsAllowed() throws Exception {
        host.show(R.id.nav_login);
        EditText email = host.activity.findViewById(R.id.text_email);
        email.requestFocus();
        open();

        // Input is not enabled yet, so this key must be dropped; the later text being "b" alone
        // proves it.
        host.viewer("/key/65");
        sync("first");
        host.enableInput();
        host.viewer("/key/66");
        assertTrue(host.waitFor(() -> email.getText().toString().equals("b")));
        // Code 8 removes the "b", as the empty field shows.
        host.viewer("/key/8");
        assertTrue(host.waitFor(() -> email.getText().toString().isEmpty()));

        host.service.setOnlyView(true);
        // View-only mode drops this key; only "d" appears after the mode is turned off.
        host.viewer("/key/67");
        sync("second");
        host.service.setOnlyView(false);
        host.viewer("/key/68");
        assertTrue(host.waitFor(() -> email.getText().toString().equals("d")));
    }

    @Test
    public void inputPermissionReportsControlStateAndItsLoss() throws Exception {
        GetscreenModel model = model();
        // Registers an activity for the accessibility settings action so the intent the request
        // screen starts can resolve under Robolectric.
        ComponentName settingsApp = new ComponentName("com.android.settings", "com.android.settings.Settings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(settingsApp);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(settingsApp, filter);
        ActivityController<InputRequestActivity> request = Robolectric.buildActivity(InputRequestActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(request.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());

        host.enableInput();
        // The result comes back canceled, as from a settings screen, yet the request still
        // finishes and control is reported once input is on.
        shadowOf(request.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(request.get().isFinishing());
        assertTrue(host.waitFor(() -> Boolean.TRUE.equals(model.getControl().getValue())));

        // Destroying the input service reports the loss of control and turns input off in the
        // service.
        host.input.onDestroy();
        host.input = null;
        assertTrue(host.waitFor(() -> Boolean.FALSE.equals(model.getControl().getValue())));
        assertFalse(host.service.isInputEnabled());

        // In view-only mode, enabled input and a new request still leave control reported as
        // false.
        host.service.setOnlyView(true);
        host.enableInput();
        Robolectric.buildActivity(InputRequestActivity.class).setup();
        host.pump();
        assertEquals(Boolean.FALSE, model.getControl().getValue());
    }
}
