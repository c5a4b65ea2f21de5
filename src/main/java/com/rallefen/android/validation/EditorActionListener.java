/*
 * Forwards each editor action to BusinessModelView.handleEditorAction together with the index,
 * EditText and view captured at construction. The returned boolean is handed back to the platform,
 * where true marks the action as consumed.
 */
package com.rallefen.android.validation;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final BusinessModelView view;

    public EditorActionListener(int index, EditText text, BusinessModelView view) {
        this.view = view;
        this.index = index;
        this.text = text;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        return BusinessModelView.handleEditorAction(view, index, text, textView, actionId, keyEvent);
    }

    public final int index;
    public final EditText text;
}
