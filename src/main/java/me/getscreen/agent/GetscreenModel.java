/*
 * Holds the agent screen's state as LiveData mirrored from a MainService, so views observe values
 * instead of querying the service. doRefresh copies a full snapshot, doUpdateEvent updates only
 * the values tied to one GetscreenEvent, and doRefreshWarning picks the one warning to show. getQR
 * turns the current URL value into a QR bitmap and caches it beside the URL it encodes. All
 * updates use setValue, which LiveData only accepts on the main thread, so these methods must be
 * called from there.
 */
package me.getscreen.agent;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.List;

public class GetscreenModel extends ViewModel {

    /**
     * Warning codes published through getWarning; doRefreshWarning always sets exactly one of
     * them, chosen by the order of its checks.
     */
    public static final int WARNING_NONE = 0;
    public static final int WARNING_INTERNET = 1;
    public static final int WARNING_GRANT_CAPTURE = 2;
    public static final int WARNING_GRANT_INPUT = 3;
    public static final int WARNING_GRANT_STORAGE = 4;
    public static final int WARNING_GRANT_SAW = 5;

    private MutableLiveData<Integer> mStatus = new MutableLiveData<>();
    private MutableLiveData<String> mUrl = new MutableLiveData<>();
    private MutableLiveData<String> mLogin = new MutableLiveData<>();
    private MutableLiveData<String> mName = new MutableLiveData<>();
    private MutableLiveData<Boolean> mControl = new MutableLiveData<>();
    private MutableLiveData<Boolean> mFileDownload = new MutableLiveData<>();
    private MutableLiveData<GetscreenSession> mSession = new MutableLiveData<>();
    private MutableLiveData<List<GetscreenSession>> mSessions = new MutableLiveData<>();
    private MutableLiveData<Integer> mWarning = new MutableLiveData<>();
    /**
     * Cached QR image; mUrlQR is the URL it was built from, and getQR compares it to the current
     * URL to decide whether to rebuild.
     */
    private Bitmap mBitmap;
    private String mUrlQR;

    public MutableLiveData<Integer> getStatus() {
        return mStatus;
    }
    public MutableLiveData<String> getUrl() {
        return mUrl;
    }
    public MutableLiveData<String> getLogin() {
        return mLogin;
    }
    public MutableLiveData<String> getName() {
        return mName;
    }
    public MutableLiveData<Boolean> getControl() {
        return mControl;
    }
    public MutableLiveData<Boolean> getFileDownload() {
        return mFileDownload;
    }
    public MutableLiveData<GetscreenSession> getSession() {
        return mSession;
    }
    public MutableLiveData<List<GetscreenSession>> getSessions() {
        return mSessions;
    }
    public MutableLiveData<Integer> getWarning() { return mWarning; }

    /**
     * Copies every value except the warning from the service in one pass; control is true only
     * when input is enabled and view-only mode is off, so enabled input with view-only on gives
     * false.
     */
    public void doRefresh(MainService client) {
        mStatus.setValue(client.getStatus());
        mUrl.setValue(client.getUrl());
        mLogin.setValue(client.getLogin());
        mName.setValue(client.getName());
        mControl.setValue(client.isInputEnabled() && !client.isOnlyView());
        mFileDownload.setValue(client.isFileDownload());
        mSession.setValue(client.getActiveSession());
        mSessions.setValue(client.getSessions());
    }

    public void doRefreshControl(MainService client) {
        mControl.setValue(client.isInputEnabled() && !client.isOnlyView());
    }

    /**
     * The checks run in a fixed priority and the first failing one wins: with no network and no
     * capture permission the value is WARNING_INTERNET, and WARNING_NONE appears only when every
     * check passes.
     */
    public void doRefreshWarning(MainService client) {
        if (!GetscreenUtils.isNetworkConnected(client)) {
            mWarning.setValue(WARNING_INTERNET);
        } else if (!client.isPermissionGrantCapture()) {
            mWarning.setValue(WARNING_GRANT_CAPTURE);
        } else if (!client.isPermissionGrantInput()) {
            mWarning.setValue(WARNING_GRANT_INPUT);
        } else if (!client.isPermissionGrantStorage()) {
            mWarning.setValue(WARNING_GRANT_STORAGE);
        } else if (!client.isPermissionGrantSAW()) {
            mWarning.setValue(WARNING_GRANT_SAW);
        } else {
            mWarning.setValue(WARNING_NONE);
        }
    }

    /**
     * Each cmd updates only the LiveData it concerns, reading fresh values from the service except
     * cmd 3 (status from event.value), 6 and 22; any cmd not listed leaves every value untouched.
     */
    public void doUpdateEvent(final MainService client, final GetscreenEvent event) {
        switch (event.cmd) {
            case 3:
                mStatus.setValue(event.value);
                // Cleared before the check so that any status other than 5 never keeps the session
                // from an earlier status.
                mSession.setValue(null);
                // Status 5 has an active session
                if (event.value == 5) {
                    mSession.setValue(client.getActiveSession());
                }
                break;
            case 1:
                mUrl.setValue(client.getUrl());
                mSessions.setValue(client.getSessions());
                break;
            case 2:
                mName.setValue(client.getName());
                break;
            case 6:
                // Forces control off without asking the service, while cmd 7 recomputes it from
                // the service's input and view-only flags.
                mControl.setValue(false);
                break;
            case 7:
                doRefreshControl(client);
                break;
            case 4:
                mSessions.setValue(client.getSessions());
                break;
            case 21:
                mLogin.setValue(client.getLogin());
                break;
            case 22:
                // Sets an empty string, not null, so observers see an empty login rather than a
                // missing one.
                mLogin.setValue("");
                break;
        }
    }

    /**
     * Encodes only when the URL is non-empty and either nothing is cached or the cache was built
     * from a different URL; otherwise it returns mBitmap as it stands without encoding again.
     */
    public Bitmap getQR() {
        String uri = mUrl.getValue();
        if (uri != null && uri.length() > 0) {
            if (mBitmap == null || mUrlQR == null || !mUrlQR.equals(uri)) {
                // Dropped first so that a failed encode leaves no bitmap of an older URL; mUrlQR
                // also keeps its old value on failure, so the next call tries again.
                mBitmap = null;
                try {
                    QRCodeWriter writer = new QRCodeWriter();
                    HashMap<EncodeHintType, Object> hints = new HashMap<>();
                    // Zero margin lets the code modules fill the whole 256 by 256 image with no
                    // quiet-zone border.
                    hints.put(EncodeHintType.MARGIN, 0);
                    final int size = 256;
                    BitMatrix bitMatrix = writer.encode(uri, BarcodeFormat.QR_CODE, size, size, hints);
                    int[] pixels = new int[size * size];
                    for (int x = 0; x < size; x++) {
                        for (int y = 0; y < size; y++) {
                            // Pixels are stored row by row, so module (3, 2) lands at index 3 + 2
                            // * 256 = 515 of the 65536 entries.
                            pixels[x + y * size] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                        }
                    }
                    mBitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
                    mUrlQR = uri;
                } catch (WriterException ignored) {
                    mBitmap = null;
                }
            }
        }
        return mBitmap;
    }

}
