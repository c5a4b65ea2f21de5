/*
 * Forwards key events to BusinessModelView.handleEditorKey along with the view, entry, index and
 * EditText captured at construction. The handler's boolean is returned to the platform, where true
 * consumes the key event and stops further handling of it.
 */
package com.rallefen.android.validation;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public final class EditorKeyListener implements View.OnKeyListener {
    public final BusinessModelView view;

    public EditorKeyListener(int index, EditText text, BusinessModelView.Entry entry, BusinessModelView view) {
        this.view = view;
        this.entry = entry;
        this.index = index;
        this.text = text;
    }

    @Override
    public final boolean onKey(View keyView, int keyCode, KeyEvent keyEvent) {
        return BusinessModelView.handleEditorKey(view, entry, index, text, keyView, keyCode, keyEvent);
    }

    public final BusinessModelView.Entry entry;
    public final int index;
    public final EditText text;
}
