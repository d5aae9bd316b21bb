package me.getscreen.agent;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * The accessibility service through which a viewer's key codes reach the focused input field.
 * It counts as enabled from the moment the system connects it until it is destroyed.
 */
public class InputService extends AccessibilityService {

    private static InputService sInstance;

    public static boolean isEnabled() {
        return sInstance != null;
    }

    /**
     * Applies a key code to the focused node of the active window. Does nothing while the
     * service is not enabled.
     */
    static void keyDown(int keyCode) {
        InputService service = sInstance;
        if (service != null)
            InputKeyboard.keyDown(service, findFocused(service.getRootInActiveWindow()), keyCode);
    }

    private static AccessibilityNodeInfo findFocused(AccessibilityNodeInfo node) {
        if (node == null || node.isFocused())
            return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo focused = findFocused(node.getChild(i));
            if (focused != null)
                return focused;
        }
        return null;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sInstance = this;
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        MainService.onInputStopped();
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
