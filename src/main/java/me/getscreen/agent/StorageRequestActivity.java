/*
 * Asks the user for external storage write access and reports the outcome to MainService. onCreate
 * reports success at once if access is already granted. Otherwise a non-cancelable dialog appears,
 * and its positive button launches the system permission prompt, whose answer arrives in
 * onRequestPermissionsResult. Every outcome ends in postResultAndFinish. The static mSingleton
 * flag is shared across instances: it is false while a prompt launched here is pending, and it
 * becomes true again when a result is posted.
 */
package me.getscreen.agent;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Activity that asks for external storage write access. Every path that ends the request starts
 * MainService with ACTION_STORAGE_RESULT, the outcome in its "result" extra, and then finishes.
 */
public class StorageRequestActivity extends AppCompatActivity {

    /**
     * Request codes let the result callbacks tell the runtime permission prompt apart from the
     * all-files-access settings screen.
     */
    private static final int REQUEST_CODE = 1001;
    private static final int REQUEST_CODE_MANAGER = 1002;
    /**
     * True when no prompt is pending; a new instance created while it is false returns from
     * onCreate without showing the dialog.
     */
    private static boolean mSingleton = true;

    public static boolean isGranted(Context context) {
        // Because isGrantedStorageManager returns true, this result follows the write permission
        // alone.
        return isGrantedWriteExternal(context) && isGrantedStorageManager();
    }

    private static boolean isGrantedWriteExternal(Context context) {
        return context != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isGrantedStorageManager() {
        return true;
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GetscreenUtils.setupOrientation(this);

        // a request is already in progress
        if (!mSingleton) return;
        if (isGranted(this)) {
            postResultAndFinish(true);
            return;
        }

        // Not cancelable, so the dialog closes only through its yes or no button.
        new MaterialAlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.write_storage_title)
                .setMessage(getString(R.string.write_storage_msg, "Remoto"))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The prompt's answer arrives later in onRequestPermissionsResult.
                            // mSingleton is cleared only after the launch call returns, so if the
                            // call throws, the flag stays true and the code falls through to
                            // posting false.
                            if (!isGrantedWriteExternal(StorageRequestActivity.this)) {
                                StorageRequestActivity.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                mSingleton = false;
                                return;
                            }
                            if (!isGrantedStorageManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                StorageRequestActivity.this.startActivityForResult(intent, REQUEST_CODE_MANAGER);
                                mSingleton = false;
                                return;
                            }
                        } catch (Exception e) {
                            //do nothing, go to fallback
                        }
                        // Reached when no system screen was launched, including after a caught
                        // exception, so the request ends as not granted.
                        postResultAndFinish(false);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        postResultAndFinish(false);
                    }
                })
                .show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(GetscreenUtils.prepareBaseContext(base));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE) {
            // grantResults may be empty if the prompt was interrupted; that skips the settings
            // step and falls through to a fresh check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && !isGrantedStorageManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, REQUEST_CODE_MANAGER);
                    mSingleton = false;
                    return;
                } catch (Exception e) {
                    //do nothing, go to fallback
                }
            }
            // Re-checks the permission instead of reading grantResults, so the posted value
            // matches the current state.
            postResultAndFinish(isGranted(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_MANAGER) {
            postResultAndFinish(isGranted(this));
        }
    }

    /**
     * Starts MainService with action ACTION_STORAGE_RESULT and a boolean result extra, finishes,
     * then resets mSingleton so a later launch shows the dialog again.
     */
    private void postResultAndFinish(boolean result) {
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("ACTION_STORAGE_RESULT");
        intent.putExtra("result", result);
        startService(intent);
        finish();
        mSingleton = true;
    }
}
