/*
 * Waiting screen shown before a session is active: it turns the model's status into a status line,
 * and once a link exists it shows the URL, its QR code, a share button and help text. updateStatus
 * rebuilds all of this from the current model values and is called by both the URL observer and
 * the status observer, so a change to either refreshes the screen. Choosing a share menu entry
 * forwards its item id to the host activity through GetscreenUI.shareLink.
 */
package me.getscreen.agent.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.R;

public class MainWaitingFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    private GetscreenModel mModel;
    /**
     * Shared by the share button and the URL text; it opens the share menu anchored to whichever
     * view was tapped.
     */
    private final View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popupMenu = new PopupMenu(getContext(), v);
            popupMenu.getMenuInflater().inflate(R.menu.share_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(MainWaitingFragment.this);
            popupMenu.show();
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_waiting, container, false);
    }

    private void updateStatus(View view) {
        TextView textView = view.findViewById(R.id.url_text);
        ImageView qrImage = view.findViewById(R.id.qr_image);
        Button shareButton = view.findViewById(R.id.share_button);
        TextView helpText = view.findViewById(R.id.help_text);
        // Reads the model's current value rather than the observed one, so either observer renders
        // the same combined state.
        int status = mModel.getStatus().getValue();
        // INVISIBLE keeps the hidden views' space in the layout; only statuses 4 and 5 switch to
        // VISIBLE.
        int visibility = View.INVISIBLE;
        switch (status) {
            case 1:
                if (textView != null) textView.setText(R.string.app_status_stop);
                break;
            case 3:
                if (textView != null) textView.setText(R.string.app_status_connecting);
                break;
            // Statuses 4 and 5 show the link: the URL text, plus the QR bitmap when getQR returns
            // one. With a null bitmap, the image keeps its previous content.
            case 4:
            case 5:
                visibility = View.VISIBLE;
                if (textView != null) {
                    textView.setText(mModel.getUrl().getValue());
                }
                if (qrImage != null) {
                    Bitmap bitmap = mModel.getQR();
                    if (bitmap != null) qrImage.setImageBitmap(bitmap);
                }
                break;
            case 2:
                if (textView != null) textView.setText(R.string.app_status_running);
                break;
            default:
                if (textView != null) textView.setText(R.string.app_status_unknown);
                break;
        }
        if (qrImage != null) {
            qrImage.setVisibility(visibility);
        }
        if (shareButton != null) {
            shareButton.setVisibility(visibility);
            // The share listener is attached only while the link is visible, so status text such
            // as connecting cannot open the share menu.
            if (visibility == View.VISIBLE) {
                shareButton.setOnClickListener(mShareClickListener);
            } else {
                shareButton.setOnClickListener(null);
            }
        }
        if (textView != null) {
            if (visibility == View.VISIBLE) {
                textView.setOnClickListener(mShareClickListener);
            } else {
                textView.setOnClickListener(null);
            }
        }
        if (helpText != null) {
            helpText.setVisibility(visibility);
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);
        mModel.getUrl().observe(getViewLifecycleOwner(), url -> {
            updateStatus(view);
        });
        mModel.getStatus().observe(getViewLifecycleOwner(), status -> {
            updateStatus(view);
        });
    }

    public boolean onMenuItemClick(MenuItem item) {
        GetscreenUI ui = (GetscreenUI) getActivity();
        if (ui != null) ui.shareLink(item.getItemId());
        // Returns false even after forwarding the chosen item to the host activity.
        return false;
    }
}
