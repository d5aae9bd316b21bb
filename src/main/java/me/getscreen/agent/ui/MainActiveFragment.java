/*
 * Active-session screen: shows the current session's elapsed time and the connecting client's
 * browser, city and IP, and offers a stop button that calls GetscreenUI.stopSession. A Timer
 * ticking once per second asks the host activity to refresh sessions through
 * GetscreenUI.updateSessions, and the labels redraw whenever the model's session value changes.
 * The timer lives from onViewCreated until onDestroyView cancels it.
 */
package me.getscreen.agent.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.Timer;
import java.util.TimerTask;

import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenSession;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.R;

public class MainActiveFragment extends Fragment {

    private GetscreenModel mModel;
    /**
     * Non-null only while the view exists: it is created in onViewCreated, then cancelled and
     * cleared in onDestroyView so no tick outlives the view.
     */
    private Timer mTimer;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_active, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);
        View button = view.findViewById(R.id.stop_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetscreenUI ui = (GetscreenUI) getActivity();
                if (ui != null) ui.stopSession();
            }
        });
        mModel.getSession().observe(getViewLifecycleOwner(), new Observer<GetscreenSession>() {
            @Override
            public void onChanged(GetscreenSession s) {
                TextView textView = view.findViewById(R.id.time_text);
                // formatDuration receives the session as is, which may be null; for a null session
                // the connection line is cleared.
                if (textView != null) textView.setText(GetscreenUtils.formatDuration(s));
                textView = view.findViewById(R.id.connection_text);
                if (textView != null) {
                    if (s != null) {
                        textView.setText(getResources().getString(R.string.connection_format, s.browser, s.city, s.ip));
                    } else {
                        textView.setText("");
                    }
                }
            }
        });
        // The null check keeps a repeated onViewCreated from starting a second timer before the
        // first is cancelled.
        if (mTimer == null) {
            mTimer = new Timer();
            // The first tick runs immediately (delay 0), then one runs every 1000 ms.
            mTimer.scheduleAtFixedRate(createTimerTask(), 0, 1000);
        }
    }

    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's background thread, so the update is posted to the
                // UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTime();
                    }
                });
            }
        };
    }

    private void updateTime() {
        GetscreenUI ui = (GetscreenUI) getActivity();
        if (ui != null) ui.updateSessions();
    }
}
