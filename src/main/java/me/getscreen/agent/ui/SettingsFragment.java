/*
 * Binds the settings screen to the activity-scoped GetscreenModel and to the default shared
 * preferences. The control and file-transfer checkboxes and the name field mirror model LiveData.
 * User taps and edits are forwarded to the hosting GetscreenUI instead of being written to the
 * model. The autostart choice is stored in preferences under settings_start_on_boot. A one-second
 * timer re-reads the battery-optimization state so the prevent-sleep box tracks changes made after
 * its intents are launched, and each box toggles the visibility of its autostart hint text.
 */
package me.getscreen.agent.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.Timer;
import java.util.TimerTask;

import me.getscreen.agent.BatteryRequestActivity;
import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.R;

public class SettingsFragment extends Fragment
{
    /**
     * Created in onViewCreated only when absent, and cancelled only in onDestroy. A new view of
     * the same fragment instance keeps the running timer, and ticks that arrive with no view
     * return early in updatePreventBox.
     */
    private Timer mTimer;
    private GetscreenModel mModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs each time the screen resumes, asking the activity to refresh its view-only state.
        GetscreenUI activity = (GetscreenUI)getActivity();
        if (activity != null)
            activity.refreshOnlyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);

        final CheckBox controlBox = view.findViewById(R.id.control_box);
        mModel.getControl().observe(getViewLifecycleOwner(), new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean aBoolean)
            {
                controlBox.setChecked(aBoolean);
            }
        });
        // The box shows that control is allowed, so the activity receives the inverse: checked
        // means not view-only. A click listener fires only on user taps, so the observer's
        // setChecked above does not feed back into the activity.
        controlBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GetscreenUI activity = (GetscreenUI)getActivity();
                if (activity != null)
                    activity.setOnlyView(!controlBox.isChecked());
            }
        });

        final CheckBox fileTransferBox = view.findViewById(R.id.file_transfer_box);
        mModel.getFileDownload().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean)
            {
                fileTransferBox.setChecked(aBoolean);
            }
        });
        fileTransferBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                GetscreenUI activity = (GetscreenUI)getActivity();
                if (activity != null)
                    activity.setFileDownload(fileTransferBox.isChecked());
            }
        });

        final CheckBox autostartBox = view.findViewById(R.id.autostart_box);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to false when the preference has never been saved.
        autostartBox.setChecked(prefs.getBoolean("settings_start_on_boot", false));
        autostartBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("settings_start_on_boot", autostartBox.isChecked());
                editor.apply();

                // Hint text 1 follows the autostart box, both on each tap and once at setup below.
                updateCheckAutostart(view, R.id.check_autostart_1_text, autostartBox.isChecked());
            }
        });
        updateCheckAutostart(view, R.id.check_autostart_1_text, autostartBox.isChecked());

        final CheckBox preventSleepBox = view.findViewById(R.id.prevent_sleep_box);
        preventSleepBox.setText(getString(R.string.prevent_for_sleep, "Getscreen"));
        // The box is hidden on televisions. Elsewhere its initial state comes from the current
        // battery-optimization check.
        if (GetscreenUtils.isTelevision(getContext())) {
            preventSleepBox.setVisibility(View.GONE);
        } else {
            preventSleepBox.setChecked(GetscreenUtils.checkIgnoringBatteryOptimizations(getActivity()));
            preventSleepBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // If the app is already exempt, this opens the intent GetscreenUtils builds
                    // for changing the setting; otherwise it launches BatteryRequestActivity. The
                    // box's checked state is then overwritten from the real state on the next
                    // timer tick.
                    if (GetscreenUtils.checkIgnoringBatteryOptimizations(getActivity())) {
                        Intent intent = GetscreenUtils.requestChangeBatteryOptimizations(getActivity());
                        startActivity(intent);
                    } else{
                        Intent intent = new Intent(getActivity(), BatteryRequestActivity.class);
                        startActivity(intent);
                    }
                }
            });
            updateCheckAutostart(view, R.id.check_autostart_2_text, preventSleepBox.isChecked());
        }

        final EditText nameEditText = view.findViewById(R.id.name_text);
        // Setting the text here also fires the watcher added below, so each model update is passed
        // back through activity.setName.
        mModel.getName().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String name)
            {
                nameEditText.setText(name);
            }
        });

        View button = view.findViewById(R.id.exit_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                GetscreenUI activity = (GetscreenUI)getActivity();
                if (activity != null)
                    activity.exit();
            }
        });

        // Every edit, down to single keystrokes, sends the full current text to the activity.
        nameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                GetscreenUI activity = (GetscreenUI)getActivity();
                if (activity != null)
                    activity.setName(s.toString());
            }
        });

        TextView versionText = view.findViewById(R.id.version_text);
        // findViewById returns null when the layout lacks this id, so the version line only
        // appears where the layout provides it.
        if (versionText != null)
            versionText.setText(String.format(getString(R.string.version_text), "1.5.275"));

        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(createTimerTask(), 0, 1000);
        }
    }

    private TimerTask createTimerTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                // This runs on the timer thread, so the checkbox update is posted to the main
                // thread. A tick already running when the fragment is detached finds no activity.
                Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updatePreventBox();
                    }
                });
            }
        };
    }

    /**
     * Returns early when no view exists, as when the timer keeps ticking after onDestroyView.
     */
    private void updatePreventBox()
    {
        View view = getView();
        if (view == null)
            return;

        final CheckBox preventSleepBox = view.findViewById(R.id.prevent_sleep_box);
        preventSleepBox.setChecked(GetscreenUtils.checkIgnoringBatteryOptimizations(getActivity()));

        updateCheckAutostart(view, R.id.check_autostart_2_text, preventSleepBox.isChecked());
    }

    /**
     * Shows the hint only when its box is checked and showAutoStartManagement, called with a null
     * context and false, returns true. Tapping the hint calls the same helper with the real
     * context and true.
     */
    private void updateCheckAutostart(View view, int id, boolean isChecked)
    {
        TextView tv = view.findViewById(id);

        if (isChecked && GetscreenUtils.showAutoStartManagement(null, false))
            tv.setVisibility(View.VISIBLE);
        else
            tv.setVisibility(View.GONE);

        tv.setOnClickListener(mAutostartListener);
    }

    /**
     * One listener instance is shared by both hint texts.
     */
    private final View.OnClickListener mAutostartListener= new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            GetscreenUtils.showAutoStartManagement(getContext(), true);
        }
    };
}
