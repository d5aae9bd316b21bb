/*
 * Drives InputKeyboard.keyDown directly against a plain EditText in a bare activity, with no host
 * or dispatcher involved. Each case writes the field's text and selection in a small marker
 * notation and sends key codes through the field's accessibility node. It then reads the text and
 * cursor back in the same notation, so every assertion reads as a before and after pair.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editing and cursor rules that the remote keyboard applies to a field. */
@RunWith(RobolectricTestRunner.class)
public class InputKeyboardTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own service, activity and
     * field.
     */
    private final InputService service = Robolectric.setupService(InputService.class);
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final EditText field = new EditText(activity);

    @Before
    public void showField() {
        activity.setContentView(field);
        // The field goes on screen before each test, and the shadowed accessibility manager
        // reports itself enabled.
        shadowOf((AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
    }

    /** Types the key codes into a field that holds text with "|" as the cursor, "[...]" as a selection. */
    private String type(String text, int... keyCodes) {
        String plain = text.replaceAll("[|\\[\\]]", "");
        field.setText(plain);
        // Start is the index of '[' or '|', which is also its index in the plain text because no
        // marker comes before it; end subtracts one for the '[' ahead of ']'. For "a[bc]d" this
        // gives start 1 and end 3, which selects "bc".
        int start = text.replace("]", "").indexOf(text.contains("[") ? '[' : '|');
        int end = text.contains("[") ? text.indexOf(']') - 1 : start;
        field.setSelection(start, end);
        for (int keyCode : keyCodes)
            InputKeyboard.keyDown(service, AppHost.node(field), keyCode);
        String shown = field.getText().toString();
        // Any text still selected after the keys is dropped from the result, leaving one "|" where
        // the selection was.
        return shown.substring(0, field.getSelectionStart()) + "|" + shown.substring(field.getSelectionEnd());
    }

    @Test
    public void printableKeysAndEditingKeysChangeTheText() {
        // As the expected text shows, 49, 32 and 98 insert "1", a space and "2" at the cursor.
        assertEquals("ab1 2|c", type("ab|c", 49, 32, 98));
        assertEquals("/[\\]'|", type("|", 191, 219, 220, 221, 222));
        // A printable key replaces the selection, here "bc" with "z".
        assertEquals("az|d", type("a[bc]d", 90));
        assertEquals("a|c", type("ab|c", InputKeyboard.KEY_BACKSPACE));
        // Backspace at the start and Delete at the end change nothing; with a selection, both
        // remove just the selected text.
        assertEquals("|abc", type("|abc", InputKeyboard.KEY_BACKSPACE));
        assertEquals("a|d", type("a[bc]d", InputKeyboard.KEY_BACKSPACE));
        assertEquals("a|c", type("a|bc", InputKeyboard.KEY_DELETE));
        assertEquals("abc|", type("abc|", InputKeyboard.KEY_DELETE));
        assertEquals("a|d", type("a[bc]d", InputKeyboard.KEY_DELETE));
        assertEquals("a\n|b", type("a|b", InputKeyboard.KEY_ENTER));
        AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
        label.setClassName(TextView.class.getName());
        // A node whose class is TextView is not edited, and keyDown reports false.
        assertFalse(InputKeyboard.keyDown(service, label, 65));
    }

    @Test
    public void cursorKeysMoveWithinAndAcrossLines() {
        // Home and End stop at the line breaks around the cursor; with a selection, End goes to
        // the end of the line that holds the selection's end.
        assertEquals("ab\n|cd", type("ab\ncd|", InputKeyboard.KEY_HOME));
        assertEquals("|ab\ncd", type("a|b\ncd", InputKeyboard.KEY_HOME));
        assertEquals("ab|\ncd", type("a|b\ncd", InputKeyboard.KEY_END));
        assertEquals("abc\nde|", type("[abc\nd]e", InputKeyboard.KEY_END));
        // Up and Down keep the column, clamped to the target line's length (column 4 in "cdef"
        // lands at 2 in "ab"), and leave the cursor in place on the first or last line.
        assertEquals("a|bc\nde", type("abc\nd|e", InputKeyboard.KEY_UP));
        assertEquals("ab|cd\nef\ngh", type("abcd\nef|\ngh", InputKeyboard.KEY_UP));
        assertEquals("ab|\ncdef", type("ab\ncdef|", InputKeyboard.KEY_UP));
        assertEquals("a|b\ncd", type("a|b\ncd", InputKeyboard.KEY_UP));
        assertEquals("abcd\nef|", type("abc|d\nef", InputKeyboard.KEY_DOWN));
        assertEquals("ab\nc|d", type("ab\nc|d", InputKeyboard.KEY_DOWN));
        assertEquals("a|bc", type("ab|c", InputKeyboard.KEY_LEFT));
        assertEquals("abc|", type("ab|c", InputKeyboard.KEY_RIGHT));
    }

    @Test
    public void hintIsReplacedNotEditedAndEscapeGoesBack() {
        field.setHint("email");
        // With only a hint, Delete and End leave the field empty and typing "a" gives just "a", so
        // the hint never becomes part of the text.
        assertEquals("|", type("|", InputKeyboard.KEY_DELETE, InputKeyboard.KEY_END));
        assertEquals("a|", type("|", 65));
        InputKeyboard.keyDown(service, AppHost.node(field), InputKeyboard.KEY_ESCAPE);
        // Escape is sent to the system as the Back global action, the first action the shadowed
        // service records.
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) shadowOf(service).getGlobalActionsPerformed().get(0));
    }
}
