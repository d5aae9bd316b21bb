/*
 * Signed-in screen: shows the current login from the shared GetscreenModel and opens a popup menu
 * with logout and dashboard entries when the email block is tapped. Menu choices come back to
 * onMenuItemClick, which passes logout to the host activity through GetscreenUI and opens the
 * dashboard in a browser.
 */
package me.getscreen.agent.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.R;

public class LoginSignedFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
    private GetscreenModel mModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login_signed, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);
        // Re-runs on each login change so the label stays current; a layout without text_email
        // simply skips the update.
        mModel.getLogin().observe(getViewLifecycleOwner(), login -> {
            TextView textView = view.findViewById(R.id.text_email);
            if (textView != null) textView.setText(login);
        });

        View imageView = view.findViewById(R.id.image_menu);
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anchored to the menu icon when the layout has one, otherwise to the tapped view.
                PopupMenu popupMenu = new PopupMenu(getContext(), (imageView != null) ? imageView : v);
                popupMenu.getMenuInflater().inflate(R.menu.signed_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(LoginSignedFragment.this);
                popupMenu.show();
            }
        };
        // Only the email block gets the listener; the menu icon serves just as the popup's anchor.
        View menuView = view.findViewById(R.id.text_email_block);
        if (menuView != null) menuView.setOnClickListener(menuListener);
    }

    /**
     * Returns true for the two handled ids and false otherwise, leaving unknown items unhandled
     * here.
     */
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.logout) {
            GetscreenUI ui = (GetscreenUI) getActivity();
            if (ui != null) ui.logout();
            return true;
        } else if (id == R.id.dashboard) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://remoto.example/dashboard/?utm_source=agent&utm_campaign=dashboard"));
            startActivity(browserIntent);
            return true;
        }
        return false;
    }
}
