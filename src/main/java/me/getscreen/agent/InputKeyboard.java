package me.getscreen.agent;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

/*
 * Applies key codes to an EditText through accessibility actions:
 * typed characters replace the selection, other keys edit the text
 * or move the cursor.
 */

public class InputKeyboard {
    /**
     * Key codes accepted by keyDown; codes not listed here are typed through the table in
     * keyText(node, int).
     */
    public static final int KEY_BACKSPACE = 0x08;
    public static final int KEY_TAB = 0x09;
    public static final int KEY_ENTER = 0x0D;
    public static final int KEY_ESCAPE = 0x1B;
    public static final int KEY_PAGE_UP = 0x21;
    public static final int KEY_PAGE_DOWN = 0x22;
    public static final int KEY_END = 0x23;
    public static final int KEY_HOME = 0x24;
    public static final int KEY_LEFT = 0x25;
    public static final int KEY_UP = 0x26;
    public static final int KEY_RIGHT = 0x27;
    public static final int KEY_DOWN = 0x28;
    public static final int KEY_DELETE = 0x2E;

    /**
     * Returns false only when there is no service or node, or the node is not an EditText; any
     * other key returns true, even if it had no effect.
     */
    public static boolean keyDown(InputService service, AccessibilityNodeInfo node, int keyCode) {
        if (service == null || node == null || !node.getClassName().equals("android.widget.EditText"))
            return false;

        // Editing keys and Escape are handled before the text table and before the empty-text
        // check, so Backspace and Enter still work on an empty field.
        switch (keyCode) {
            case KEY_BACKSPACE:
                keyBackspace(node);
                return true;

            case KEY_DELETE:
                keyDelete(node);
                return true;

            case KEY_ESCAPE:
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                return true;

            // Enter also has an entry in keyText's table, but this case handles it first.
            case KEY_ENTER:
                keyText(node, "\n");
                return true;
        }

        // Printable keys insert text and end here; only navigation keys go past this point.
        if (keyText(node, keyCode))
            return true;

        int selStart = getSelectionStart(node), selEnd = getSelectionEnd(node);
        final CharSequence src = node.getText();
        // With no text there is nothing to move over, so navigation keys are consumed without any
        // action.
        if (src == null || src.length() < 1)
            return true;

        // The cursor is never moved inside a hint, since the hint is not real content.
        if (isHintText(node, src))
            return true;

        switch (keyCode) {
            case KEY_LEFT:
                moveCursorPrev(node, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER);
                break;

            case KEY_RIGHT:
                moveCursorNext(node, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER);
                break;

            case KEY_UP: {
                // A result of -1 means there is no line above; it passes this check, and
                // moveCursor ignores negative positions.
                int pos = moveCursorUp(src, selStart);
                if (pos != selStart || pos != selEnd)
                    moveCursor(node, pos, pos);
                break;
            }

            case KEY_DOWN: {
                int pos = moveCursorDown(src, selStart);
                if (pos != selStart || pos != selEnd)
                    moveCursor(node, pos, pos);
                break;
            }

            case KEY_PAGE_UP:
                moveCursorPrev(node, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE);
                break;

            case KEY_PAGE_DOWN:
                moveCursorNext(node, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE);
                break;

            case KEY_HOME: {
                int pos = moveCursorHome(src, selStart);
                if (pos != selStart || pos != selEnd)
                    moveCursor(node, pos, pos);
                break;
            }

            case KEY_END: {
                // End searches from the selection end and Home from the selection start, so both
                // collapse a selection outward.
                int pos = moveCursorEnd(src, selEnd);
                if (pos != selStart || pos != selEnd)
                    moveCursor(node, pos, pos);
                break;
            }
        }

        return true;
    }

    /**
     * Deletes the character after the cursor, or the selected range. For example, "abc" with the
     * cursor at 1 becomes "ac".
     */
    public static void keyDelete(AccessibilityNodeInfo node) {
        if (node == null || !node.getClassName().equals("android.widget.EditText"))
            return;

        int selStart = getSelectionStart(node);
        int selEnd = getSelectionEnd(node);
        CharSequence dest = node.getText();
        if (dest == null)
            dest = "";

        if (isHintText(node, dest))
            return;

        CharSequence text = null;
        if (selStart == selEnd) {
            // At the end of the text there is nothing to delete, text stays null and no action is
            // sent.
            if (selStart < dest.length()) {
                text = TextUtils.concat(dest.subSequence(0, selStart),
                        dest.subSequence(selStart + 1, dest.length()));
            }
        } else {
            // Just remove the selected text
            text = TextUtils.concat(dest.subSequence(0, selStart),
                    dest.subSequence(selEnd, dest.length()));
            selEnd = selStart;
        }

        if (text == null)
            return;

        updateText(node, text, selStart, selEnd);
    }

    /**
     * Deletes the character before the cursor, or the selected range. For example, "abc" with the
     * cursor at 2 becomes "ac" with the cursor at 1.
     */
    public static void keyBackspace(AccessibilityNodeInfo node) {
        if (node == null || !node.getClassName().equals("android.widget.EditText"))
            return;

        int selStart = getSelectionStart(node);
        int selEnd = getSelectionEnd(node);
        CharSequence dest = node.getText();
        if (dest == null)
            dest = "";

        if (isHintText(node, dest))
            return;

        CharSequence text = null;
        if (selStart == selEnd) {
            // At position 0 there is nothing before the cursor, so nothing is sent.
            if (selStart > 0) {
                text = TextUtils.concat(dest.subSequence(0, selStart - 1),
                        dest.subSequence(selStart, dest.length()));
                --selStart;
                selEnd = selStart;
            }
        } else {
            // Just remove the selected text
            text = TextUtils.concat(dest.subSequence(0, selStart),
                    dest.subSequence(selEnd, dest.length()));
            // After a range is removed, the cursor collapses to where the range started.
            selEnd = selStart;
        }

        if (text == null)
            return;

        updateText(node, text, selStart, selEnd);
    }

    /**
     * Replaces the selection with text and leaves the cursor right after it. For example, "abcd"
     * with the selection 1..3 and text "X" gives "aXd" with the cursor at 2.
     */
    public static void keyText(AccessibilityNodeInfo node, String text) {
        if (node == null || text == null || !node.getClassName().equals("android.widget.EditText"))
            return;

        int selStart = getSelectionStart(node);
        int selEnd = getSelectionEnd(node);
        CharSequence dest = node.getText();
        if (dest == null)
            dest = "";

        // A hint text is replaced, not edited
        CharSequence src = "";
        if (isHintText(node, dest))
            selStart = selEnd = 0;
        else
            src = dest;

        // When a hint is shown, src is empty and both bounds are 0, so the result is just the
        // typed text.
        CharSequence newText = TextUtils.concat(src.subSequence(0, selStart),
                    text, src.subSequence(selEnd, src.length()));

        selStart += text.length();
        updateText(node, newText, selStart, selStart);
    }

    // Key codes of digits, letters and punctuation
    private static boolean keyText(AccessibilityNodeInfo node, int keyCode) {
        String text;
        // Letters always come out lowercase, because no shift state is applied. Codes 48-57 and
        // 96-105 both give digits. Any code not listed returns false, so keyDown goes on to the
        // navigation keys.
        switch (keyCode) {
            case KEY_TAB:
                text = "\t";
                break;
            case KEY_ENTER:
                text = "\n";
                break;
            case 32:
                text = " ";
                break;
            case 48:
            case 96:
                text = "0";
                break;
            case 49:
            case 97:
                text = "1";
                break;
            case 50:
            case 98:
                text = "2";
                break;
            case 51:
            case 99:
                text = "3";
                break;
            case 52:
            case 100:
                text = "4";
                break;
            case 53:
            case 101:
                text = "5";
                break;
            case 54:
            case 102:
                text = "6";
                break;
            case 55:
            case 103:
                text = "7";
                break;
            case 56:
            case 104:
                text = "8";
                break;
            case 57:
            case 105:
                text = "9";
                break;
            case 65:
                text = "a";
                break;
            case 66:
                text = "b";
                break;
            case 67:
                text = "c";
                break;
            case 68:
                text = "d";
                break;
            case 69:
                text = "e";
                break;
            case 70:
                text = "f";
                break;
            case 71:
                text = "g";
                break;
            case 72:
                text = "h";
                break;
            case 73:
                text = "i";
                break;
            case 74:
                text = "j";
                break;
            case 75:
                text = "k";
                break;
            case 76:
                text = "l";
                break;
            case 77:
                text = "m";
                break;
            case 78:
                text = "n";
                break;
            case 79:
                text = "o";
                break;
            case 80:
                text = "p";
                break;
            case 81:
                text = "q";
                break;
            case 82:
                text = "r";
                break;
            case 83:
                text = "s";
                break;
            case 84:
                text = "t";
                break;
            case 85:
                text = "u";
                break;
            case 86:
                text = "v";
                break;
            case 87:
                text = "w";
                break;
            case 88:
                text = "x";
                break;
            case 89:
                text = "y";
                break;
            case 90:
                text = "z";
                break;
            case 106:
                text = "*";
                break;
            case 107:
                text = "+";
                break;
            case 109:
                text = "-";
                break;
            case 110:
                text = ".";
                break;
            case 111:
                text = "/";
                break;
            case 186:
                text = ";";
                break;
            case 187:
                text = "=";
                break;
            case 188:
                text = ",";
                break;
            case 189:
                text = "-";
                break;
            case 190:
                text = ".";
                break;
            case 191:
                text = "/";
                break;
            case 192:
                text = "`";
                break;
            case 219:
                text = "[";
                break;
            case 220:
                text = "\\";
                break;
            case 221:
                text = "]";
                break;
            case 222:
                text = "'";
                break;
            default:
                return false;
        }

        keyText(node, text);
        return true;
    }

    // A negative selection (no cursor) is treated as 0
    private static int getSelectionStart(AccessibilityNodeInfo node) {
        int selStart = node.getTextSelectionStart();
        if (selStart < 0)
            selStart = 0;
        return selStart;
    }

    // Same for the selection end
    private static int getSelectionEnd(AccessibilityNodeInfo node) {
        int selEnd = node.getTextSelectionEnd();
        if (selEnd < 0)
            selEnd = 0;
        return selEnd;
    }

    /**
     * Writes the whole text, then sets the selection, so the selection refers to the new content.
     * If either bound is negative, the selection step is skipped.
     */
    private static void updateText(AccessibilityNodeInfo node, CharSequence text, int selStart, int selEnd) {
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
        if (selStart >= 0 && selEnd >= 0) {
            args.clear();
            args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, selStart);
            args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, selEnd);
            node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args);
        }
    }

    // Refocuses the field, then sets the selection
    private static void moveCursor(AccessibilityNodeInfo node, int selStart, int selEnd) {
        // Negative positions, such as -1 from moveCursorUp or moveCursorDown, leave the cursor
        // where it is.
        if (selStart < 0 || selEnd < 0)
            return;

        Bundle args = new Bundle();
        node.performAction(AccessibilityNodeInfo.ACTION_CLEAR_FOCUS);
        node.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, selStart);
        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, selEnd);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args);
    }

    /**
     * Lets the widget move by the given granularity, used for Right and Page Down. The
     * previous-direction version below serves Left and Page Up.
     */
    private static void moveCursorNext(AccessibilityNodeInfo node, int mode) {
        Bundle args = new Bundle();
        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT, mode);
        node.performAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY, args);
    }

    private static void moveCursorPrev(AccessibilityNodeInfo node, int mode) {
        Bundle args = new Bundle();
        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT, mode);
        node.performAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, args);
    }

    // Start of the current line
    private static int moveCursorHome(CharSequence text, int selStart) {
        // It searches from selStart - 1, so a cursor just after a newline stays on its own line.
        // For example, "ab\ncd" at 4 gives 3.
        if (selStart < 1)
            return 0;

        int pos = text.toString().lastIndexOf('\n', selStart - 1);
        if (pos < 0)
            selStart = 0;
        else
            selStart = pos + 1;

        return selStart;
    }

    // End of the current line
    private static int moveCursorEnd(CharSequence text, int selEnd) {
        // Searches from selEnd itself, so a cursor sitting on a newline stays put. For example,
        // "ab\ncd" at 0 gives 2.
        String s = text.toString();
        int size = s.length();
        if (selEnd > size)
            return size;

        int pos = s.indexOf('\n', selEnd);
        if (pos < 0)
            selEnd = size;
        else
            selEnd = pos;

        return selEnd;
    }

    /**
     * Keeps the column on the line above, clamped to that line's end. For example, "abc\nde" at 5
     * (column 1) gives 1, and "ab\ncdef" at 7 gives 2.
     */
    private static int moveCursorUp(CharSequence text, int selStart) {
        String s = text.toString();
        // Find the line start position

        int curPos = s.lastIndexOf('\n', selStart - 1);
        // There is no newline before the cursor, so the cursor is on the first line and there is
        // nothing above it.
        if (curPos < 0)
            return -1;

        int prevPos = s.lastIndexOf('\n', curPos - 1);
        // Current line position
        int column = selStart - curPos - 1;

        if (prevPos < 0)
            selStart = column;
        else
            selStart = prevPos + 1 + column;

        // Clamp to the end of the upper line, which may be shorter
        if (selStart > curPos)
            selStart = curPos;

        return selStart;
    }

    /**
     * Keeps the column on the next line, clamped to its end. For example, "abcd\nef" at 3 gives 7,
     * the end of "ef".
     */
    private static int moveCursorDown(CharSequence text, int selStart) {
        String s = text.toString();
        int prevPos = s.lastIndexOf('\n', selStart - 1);
        // Get current line position
        int column;
        if (prevPos < 0)
            column = selStart;
        else
            column = selStart - prevPos - 1;

        // Find the position of the next line start
        int curPos = s.indexOf('\n', selStart);
        // There is no newline after the cursor, so the cursor is on the last line.
        if (curPos < 0)
            return -1;

        // Find the position of the next line end
        int nextPos = s.indexOf('\n', ++curPos);

        if (nextPos < 0)
            nextPos = s.length();

        selStart = curPos + column;
        if (selStart > nextPos)
            selStart = nextPos;

        return selStart;
    }

    /**
     * Treats the text as a hint if the node reports a visible hint or the text equals the hint. It
     * also counts as a hint when both selection bounds are negative.
     */
    public static boolean isHintText(AccessibilityNodeInfo node, CharSequence src) {
        // Hint state and hint text can only be read from Android P on. Older versions rely on the
        // selection test alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (node.isShowingHintText())
                return true;

            // Also if text is equal the hint text - it may be a hint text
            CharSequence hint = node.getHintText();
            if (hint != null && hint.equals(src))
                return true;
        }

        // Also hint text has neither selection start nor end
        return node.getTextSelectionStart() < 0 && node.getTextSelectionEnd() < 0;
    }
}
