/*
 * Sign-in screen: the login button hands the typed email to the host activity through
 * GetscreenUI.login, and an optional create-account link opens the registration page in a browser.
 */
package me.getscreen.agent.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.R;

public class LoginSignInFragment extends Fragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login_signin, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View button = view.findViewById(R.id.login_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so the latest text is sent. The host activity
                // must implement GetscreenUI; a detached fragment, whose activity is null, sends
                // nothing.
                EditText textView = view.findViewById(R.id.text_email);
                GetscreenUI ui = (GetscreenUI) getActivity();
                if (ui != null) ui.login(textView.getText().toString());
            }
        });

        TextView textView = view.findViewById(R.id.create_account_text);
        // The link view is optional in the layout; without it, no registration link is set up.
        if (textView != null) {
            textView.setText(getString(R.string.create_account, "Remoto"));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW lets the system pick the app that opens the web page.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://remoto.example/registration?utm_source=agent&utm_campaign=register"));
                    startActivity(browserIntent);
                }
            });
        }
    }
}
