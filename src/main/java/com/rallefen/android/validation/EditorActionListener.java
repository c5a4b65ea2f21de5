package com.rallefen.android.validation;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Forwards IME actions with the captured index and editor. A true result marks the action handled.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final BusinessModelView view;

    public EditorActionListener(int i, EditText editText, BusinessModelView businessModelView) {
        this.view = businessModelView;
        this.index = i;
        this.text = editText;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        int i2 = index;
        EditText editText = text;
        return BusinessModelView.handleEditorAction(view, i2, editText, textView, i, keyEvent);
    }

    public final int index;
    public final EditText text;
}
