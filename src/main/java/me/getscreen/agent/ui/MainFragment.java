/*
 * Main screen: swaps its child between the active-session screen and the waiting screen according
 * to the shared model's status, and shows one warning banner driven by the model's warning value.
 * Each permission warning sets the banner text and a click handler that asks the host activity,
 * through GetscreenUI, to request that permission. The internet warning only shows text, and any
 * other value hides the banner.
 */
package me.getscreen.agent.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.R;

public class MainFragment extends Fragment {

    private GetscreenModel mModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    /**
     * Suppresses the lint check on format arguments for the getString calls below.
     */
    @SuppressLint("StringFormatInvalid")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);

        mModel.getStatus().observe(getViewLifecycleOwner(), status -> {
            // Status 5 selects the active screen, and any other value shows the waiting screen.
            // Each emission replaces the child with a new instance.
            if (status == 5) {
                showActive();                           //active interface
            } else {
                showWaiting();                          //waiting interface
            }
        });

        //warning
        TextView warningText = view.findViewById(R.id.warning_text);
        // One TextView serves every warning, so each case sets text, visibility and listener
        // together; otherwise a listener from an earlier warning would stay attached.
        mModel.getWarning().observe(getViewLifecycleOwner(), warning -> {
            switch (warning) {
                case GetscreenModel.WARNING_GRANT_SAW:
                    // The handlers cast the activity without a null check, so the host must
                    // implement GetscreenUI and be attached when the banner is tapped.
                    warningText.setText(getString(R.string.warning_saw, "Remoto"));
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((GetscreenUI) getActivity()).requestPermissionSAW();
                        }
                    });
                    break;
                case GetscreenModel.WARNING_GRANT_STORAGE:
                    warningText.setText(R.string.warning_storage);
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((GetscreenUI) getActivity()).requestPermissionStorage();
                        }
                    });
                    break;
                case GetscreenModel.WARNING_GRANT_INPUT:
                    warningText.setText(getString(R.string.warning_input, "Remoto"));
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((GetscreenUI) getActivity()).requestPermissionInput();
                        }
                    });
                    break;
                case GetscreenModel.WARNING_GRANT_CAPTURE:
                    warningText.setText(R.string.warning_capture);
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((GetscreenUI) getActivity()).requestPermissionCapture();
                        }
                    });
                    break;
                case GetscreenModel.WARNING_INTERNET:
                    warningText.setText(R.string.warning_internet);
                    warningText.setVisibility(View.VISIBLE);
                    // No action is attached here; clearing the listener drops any handler left by
                    // an earlier permission warning.
                    warningText.setOnClickListener(null);
                    break;
                default:
                    // Unknown or no-warning values hide the banner with GONE, which also removes
                    // its space from the layout.
                    warningText.setText("");
                    warningText.setVisibility(View.GONE);
                    warningText.setOnClickListener(null);
                    break;
            }
        });
    }

    /**
     * Uses replace rather than add, so only one child sits in main_fragment_container at a time.
     */
    private void showActive() {
        Fragment fragment = new MainActiveFragment();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commit();
    }

    private void showWaiting() {
        Fragment fragment = new MainWaitingFragment();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commit();
    }
}
