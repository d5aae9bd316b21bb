package me.getscreen.agent;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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
}
