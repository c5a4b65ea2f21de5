package com.rallefen.android.validation;

import android.widget.EditText;

/**
 * Task that calls revealEditor on the captured editor. Both classId branches make the same call.
 */
public final class BusinessModelViewRevealEditor implements Runnable {
    public final int classId;
    public final BusinessModelView view;

    public BusinessModelViewRevealEditor(int classId, EditText text, BusinessModelView view) {
        this.classId = classId;
        this.view = view;
        this.text = text;
    }

    @Override
    public final void run() {
        EditText editText = text;
        BusinessModelView businessModelView = view;
        switch (classId) {
            case 0:
                int i = BusinessModelView.INK;
                businessModelView.revealEditor(editText);
                return;
            default:
                int i2 = BusinessModelView.INK;
                businessModelView.revealEditor(editText);
                return;
        }
    }

    public final EditText text;
}
