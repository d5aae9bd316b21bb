package me.getscreen.agent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Asks the user to enable the accessibility service, then reports to MainService and closes.
 */
public class InputRequestActivity extends AppCompatActivity {
    private static final int REQUEST_CODE = 1001;
    /**
     * False while the settings screen is open for this request. Any onCreate in that period
     * returns without a dialog, and postResultAndFinish sets it back to true.
     */
    private static boolean mSingleton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GetscreenUtils.setupOrientation(this);

        if (!mSingleton)
            return;

        // If the service is already on, no dialog is shown.
        if (InputService.isEnabled()) {
            postResultAndFinish(true);
            return;
        }

        // On a television the dialog only informs the user, and the request is always reported as
        // not granted.
        if (GetscreenUtils.isTelevision(this)) {
            new MaterialAlertDialogBuilder(this)
                    .setCancelable(false)
                    .setTitle(R.string.input_a11y_title)
                    .setMessage(getString(R.string.input_a11y_msg_tv, "Farview"))
                    .setNeutralButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            postResultAndFinish(false);
                        }
                    })
                    .show();
            return;
        }

        new MaterialAlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.input_a11y_title)
                .setMessage(getString(R.string.input_a11y_msg, "Farview"))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intentSettings = new Intent(
                                android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        // If no settings screen can be opened, a toast is shown and the request
                        // ends as not granted.
                        if (intentSettings.resolveActivity(getPackageManager()) != null) {
                            try {
                                startActivityForResult(intentSettings, REQUEST_CODE);
                                mSingleton = false;
                                return;
                            } catch (Exception e) {
                                // Fall through
                            }
                        }

                        Toast.makeText(getApplicationContext(),
                                R.string.input_a11y_act_not_found_msg,
                                Toast.LENGTH_LONG).show();
                        postResultAndFinish(false);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postResultAndFinish(false);
                    }
                })
                .show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(GetscreenUtils.prepareBaseContext(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's resultCode is not used; the outcome is read from
        // InputService.isEnabled() when the user returns.
        if (requestCode == REQUEST_CODE)
            postResultAndFinish(InputService.isEnabled());
    }

    private void postResultAndFinish(boolean result) {
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("ACTION_INPUT_RESULT");
        intent.putExtra("result", result);
        startService(intent);
        finish();
        mSingleton = true;
    }
}
