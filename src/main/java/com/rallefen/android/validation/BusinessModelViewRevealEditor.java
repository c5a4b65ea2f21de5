/*
 * Runnable that, when run, calls revealEditor on the stored view with the stored EditText. Both
 * switch branches make the same call, so classId has no effect on what happens.
 */
package com.rallefen.android.validation;

import android.widget.EditText;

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
        switch (classId) {
            case 0:
                view.revealEditor(text);
                return;
            default:
                view.revealEditor(text);
                return;
        }
    }

    public final EditText text;
}
