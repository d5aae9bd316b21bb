package me.getscreen.agent;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app as it runs on its host, from the moment its link is ready. */
@RunWith(RobolectricTestRunner.class)
abstract class HostedTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        assertTrue(host.waitFor(() -> host.service.getStatus() == 4));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    TextView view(int id) {
        return host.activity.findViewById(id);
    }

    /** The text of a view of the current screen, or "" when the screen has no such view. */
    String text(int id) {
        return view(id) != null ? view(id).getText().toString() : "";
    }

    GetscreenModel model() {
        return new ViewModelProvider(host.activity).get(GetscreenModel.class);
    }
}
