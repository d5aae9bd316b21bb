package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the start and the waiting screen, then sharing its link. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private TextView urlText() {
        return host.activity.findViewById(R.id.url_text);
    }

    @Test
    public void startConnectsAndShowsTheLink() throws Exception {
        assertTrue(host.waitFor(() -> host.service.getStatus() == 4 && urlText() != null
                && urlText().getText().toString().startsWith("http://127.0.0.1:")));
        assertEquals(host.service.getUrl(), urlText().getText().toString());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.share_button).getVisibility());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.help_text).getVisibility());
        assertTrue(((ImageView) host.activity.findViewById(R.id.qr_image)).getDrawable() != null);
        assertTrue(host.agents().startsWith(host.service.getUrl().replaceAll(".*/", "") + "\t"));
    }

    @Test
    public void shareMenuCopiesOrSendsTheLink() throws Exception {
        assertTrue(host.waitFor(() -> host.service.getStatus() == 4));
        host.activity.findViewById(R.id.share_button).performClick();
        host.tapMenuItem(R.id.share_copy);
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(host.service.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        urlText().performClick();
        host.tapMenuItem(R.id.share_send);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(host.service.getUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
