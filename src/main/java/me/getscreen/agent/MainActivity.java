package me.getscreen.agent;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import me.getscreen.agent.ui.LoginFragment;
import me.getscreen.agent.ui.MainFragment;
import me.getscreen.agent.ui.SessionsFragment;
import me.getscreen.agent.ui.SettingsFragment;

/**
 * Hosts the four screens, starts and binds MainService, and carries out what the screens ask
 * through GetscreenUI.
 */
public class MainActivity extends AppCompatActivity implements GetscreenUI, MainService.Listener {

    private static final int REQUEST_CAPTURE = 1001;

    private GetscreenModel mModel;
    private MainService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((MainService.LocalBinder) binder).getService();
            mService.setListener(MainActivity.this);
            mModel.doRefresh(mService);
            mModel.doRefreshWarning(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GetscreenUtils.setupOrientation(this);
        setContentView(R.layout.activity_main);
        mModel = new ViewModelProvider(this).get(GetscreenModel.class);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(item -> {
            showScreen(item.getItemId());
            return true;
        });
        if (savedInstanceState == null)
            showScreen(R.id.nav_main);

        Intent intent = new Intent(this, MainService.class);
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mService != null)
            mModel.doRefreshWarning(mService);
    }

    @Override
    protected void onDestroy() {
        if (mService != null)
            mService.setListener(null);
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(GetscreenUtils.prepareBaseContext(newBase));
    }

    private void showScreen(int id) {
        Fragment fragment;
        if (id == R.id.nav_login)
            fragment = new LoginFragment();
        else if (id == R.id.nav_sessions)
            fragment = new SessionsFragment();
        else if (id == R.id.nav_settings)
            fragment = new SettingsFragment();
        else
            fragment = new MainFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    public void onEvent(GetscreenEvent event) {
        mModel.doUpdateEvent(mService, event);
        mModel.doRefreshWarning(mService);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && mService != null) {
            mService.setCapture(data);
            mModel.doRefreshWarning(mService);
        }
    }

    @Override
    public void exit() {
        stopService(new Intent(this, MainService.class));
        finish();
    }

    @Override
    public void refreshOnlyView() {
        if (mService != null)
            mModel.doRefreshControl(mService);
    }

    @Override
    public void stopSession() {
        if (mService != null)
            mService.stopSession();
    }

    @Override
    public void login(String login) {
        if (mService != null)
            mService.login(login);
    }

    @Override
    public void logout() {
        if (mService != null)
            mService.logout();
    }

    @Override
    public boolean shareLink(int intentCode) {
        String url = mModel.getUrl().getValue();
        if (intentCode == R.id.share_copy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), url));
            Toast.makeText(this, R.string.link_copied, Toast.LENGTH_SHORT).show();
            return true;
        } else if (intentCode == R.id.share_send) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(intent, getString(R.string.share_send)));
            return true;
        }
        return false;
    }

    @Override
    public void setName(String name) {
        if (mService != null)
            mService.setName(name);
    }

    @Override
    public void setOnlyView(boolean isOnlyView) {
        if (mService != null) {
            mService.setOnlyView(isOnlyView);
            mModel.doRefreshControl(mService);
        }
    }

    @Override
    public void setFileDownload(boolean isAllowed) {
        if (mService != null) {
            mService.setFileDownload(isAllowed);
            mModel.getFileDownload().setValue(mService.isFileDownload());
        }
    }

    @Override
    public void requestPermissionCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    public void requestPermissionInput() {
        startActivity(new Intent(this, InputRequestActivity.class));
    }

    @Override
    public void requestPermissionStorage() {
        startActivity(new Intent(this, StorageRequestActivity.class));
    }

    /**
     * Asks for drawing over other apps first; once that is granted, for starting from the
     * background where the vendor needs it.
     */
    @Override
    public void requestPermissionSAW() {
        Intent intent;
        if (!Settings.canDrawOverlays(this))
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        else
            intent = GetscreenUtils.requestCanBackgroundStartXiaomi(this, getPackageName());
        if (intent != null)
            startActivity(intent);
    }

    /**
     * Moves the active session's stop to now and sets the model's session again, so the shown
     * times tick.
     */
    @Override
    public void updateSessions() {
        if (mService == null)
            return;
        GetscreenSession session = mService.getActiveSession();
        if (session != null)
            session.stop = System.currentTimeMillis() / 1000;
        mModel.getSession().setValue(session);
    }
}
