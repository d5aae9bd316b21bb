package me.getscreen.agent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Asks the user to leave the app out of battery optimization, opens the system request, then
 * closes.
 */
public class BatteryRequestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GetscreenUtils.setupOrientation(this);

        // Already left out: nothing to ask.
        if (GetscreenUtils.checkIgnoringBatteryOptimizations(this)) {
            finish();
            return;
        }

        new MaterialAlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.battery_title)
                .setMessage(getString(R.string.battery_msg, "Remoto"))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = GetscreenUtils.requestChangeBatteryOptimizations(BatteryRequestActivity.this);
                        try {
                            if (intent != null)
                                startActivity(intent);
                        } catch (Exception e) {
                            // No screen handles the request: nothing more to do
                        }
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(GetscreenUtils.prepareBaseContext(base));
    }
}
