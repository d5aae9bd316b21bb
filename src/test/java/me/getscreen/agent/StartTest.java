/*
 * Checks the screen the agent shows once the dispatcher has given it a link, the share menu for
 * that link, and recovery after the dispatcher goes away. The link, the dispatcher's agent list,
 * the clipboard and the share intent are each compared with host.service.getUrl().
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import dispatcher.Dispatcher;

/** The start and the waiting screen, then sharing its link. */
public class StartTest extends HostedTest {
    @Test
    public void startConnectsAndShowsTheLink() throws Exception {
        // The dispatcher builds the link from the address the agent reached it at, which is
        // loopback here.
        assertTrue(host.waitFor(() -> host.service.getStatus() == 4 && text(R.id.url_text).startsWith("http://127.0.0.1:")));
        assertEquals(host.service.getUrl(), text(R.id.url_text));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.share_button).getVisibility());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.help_text).getVisibility());
        assertTrue(((ImageView) host.activity.findViewById(R.id.qr_image)).getDrawable() != null);
        assertTrue(host.agents().startsWith(host.service.getUrl().replaceAll(".*/", "") + "\t"));
    }

    @Test
    public void shareMenuCopiesOrSendsTheLink() throws Exception {
        host.activity.findViewById(R.id.share_button).performClick();
        host.tapMenuItem(R.id.share_copy);
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(host.service.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping the link text opens the same share menu as the button.
        view(R.id.url_text).performClick();
        host.tapMenuItem(R.id.share_send);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send item wraps an ACTION_SEND carrying the link inside a chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(host.service.getUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void lostDispatcherEndsTheSessionAndTheAgentConnectsAgain() throws Exception {
        String link = host.service.getUrl();
        host.viewer("");
        assertTrue(host.waitFor(() -> host.service.getStatus() == 5));
        int port = host.dispatcher.getAgentPort();
        // Stopping the dispatcher closes the agent's socket, so the open session ends and is kept
        // in the history, and the running status replaces the link.
        host.dispatcher.stop();
        String running = host.activity.getString(R.string.app_status_running);
        assertTrue(host.waitFor(() -> text(R.id.url_text).equals(running)));
        assertEquals(1, host.service.getSessions().size());

        // Viewer port 0 lets the system pick a free port, so the new link can be told from the old
        // one even though ids start again at 1.
        Dispatcher restarted = new Dispatcher(port, 0);
        try {
            assertTrue(host.waitFor(() -> host.service.getStatus() == 4 && !host.service.getUrl().equals(link)));
        } finally {
            // Stopping it frees the agent port for later tests.
            restarted.stop();
        }
    }
}
