/*
 * Focuses a text field and puts the caret at the end of its text, optionally also asking for the
 * soft keyboard.
 */
package yo.lib.skyeraser.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class FieldUtils {

    public static void setCursor(EditText textField) {
        Editable text = textField.getText();
        // A null or empty text means there is no caret position to move, so only focus is
        // requested.
        boolean isInputTextEmpty = text == null || TextUtils.isEmpty(text.toString());
        textField.requestFocus();
        if (!isInputTextEmpty) {
            // The index is the text length, which puts the caret after the last character; for
            // "abc" it is 3.
            textField.setSelection(text.toString().length());
        }
    }

    public static void setCursorAndShowKeyboard(EditText textField) {
        Editable text = textField.getText();
        boolean isInputTextEmpty = text == null || TextUtils.isEmpty(text.toString());
        textField.requestFocus();
        if (!isInputTextEmpty) {
            textField.setSelection(text.toString().length());
        }
        InputMethodManager imm = (InputMethodManager) textField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the keyboard with an implicit-show request rather than forcing it open.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

}
