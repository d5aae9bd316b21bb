/*
 * Hosts either the sign-in screen or the signed-in screen in login_fragment_container, chosen by
 * the login value of the activity-scoped GetscreenModel. An empty login shows LoginSignInFragment,
 * and any other value shows LoginSignedFragment.
 */
package me.getscreen.agent.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.R;

public class LoginFragment extends Fragment {
    private GetscreenModel mModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The model is scoped to the activity, so this fragment shares one model instance with the
        // other screens. Every emission replaces the child with a new instance, even when the
        // state is unchanged.
        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);
        mModel.getLogin().observe(getViewLifecycleOwner(), login -> {
            if (login.isEmpty()) {
                showSignIn();
            } else {
                showSigned();
            }
        });
    }

    private void showSignIn() {
        Fragment fragment = new LoginSignInFragment();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.login_fragment_container, fragment)
                .commit();
    }

    private void showSigned() {
        Fragment fragment = new LoginSignedFragment();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.login_fragment_container, fragment)
                .commit();
    }
}
