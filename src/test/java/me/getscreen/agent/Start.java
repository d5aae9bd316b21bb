package me.getscreen.agent;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host, Robolectric, against the dispatcher stand-in on this machine
 * (agents on port 7000, viewers on 7001), and prints what the main screen shows each time it
 * changes, until the app is closed or start.seconds (default 60) have passed. Not a test:
 * run it with `mvn -q test -Dtest=Start -Dstart.seconds=120`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final int[] SHOWN = {R.id.url_text, R.id.time_text, R.id.connection_text, R.id.warning_text};

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(7000, 7001);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        String last = "";
        while (!host.activity.isFinishing() && System.currentTimeMillis() < end) {
            host.pump();
            StringBuilder screen = new StringBuilder();
            for (int id : SHOWN) {
                TextView view = host.activity.findViewById(id);
                if (view != null && view.isShown() && view.getText().length() > 0)
                    screen.append(host.activity.getResources().getResourceEntryName(id)).append(": ").append(view.getText()).append('\n');
            }
            if (!screen.toString().equals(last))
                System.out.println(last = screen.toString());
            Thread.sleep(100);
        }
        host.close();
    }
}
