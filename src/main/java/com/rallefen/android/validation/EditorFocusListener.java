/*
 * Forwards focus changes to BusinessModelView.handleEditorFocusChange, adding the view, EditText,
 * entry and index captured at construction to the view that changed focus and its new focus state.
 * It returns nothing and holds no state beyond those fields.
 */
package com.rallefen.android.validation;

import android.view.View;
import android.widget.EditText;

public final class EditorFocusListener implements View.OnFocusChangeListener {
    public final BusinessModelView view;

    public EditorFocusListener(int index, EditText text, BusinessModelView.Entry entry, BusinessModelView view) {
        this.view = view;
        this.text = text;
        this.entry = entry;
        this.index = index;
    }

    @Override
    public final void onFocusChange(View focusedView, boolean hasFocus) {
        BusinessModelView.handleEditorFocusChange(view, text, entry, index, focusedView, hasFocus);
    }

    public final EditText text;
    public final BusinessModelView.Entry entry;
    public final int index;
}
