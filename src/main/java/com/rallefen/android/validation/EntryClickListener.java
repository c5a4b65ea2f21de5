/*
 * Routes clicks for one entry to BusinessModelView by classId: 0 calls handleEntryClick, and any
 * other value calls handleEntryActionClick. In both cases the stored view, the stored entry and
 * the clicked view are passed through.
 */
package com.rallefen.android.validation;

import android.view.View;

public final class EntryClickListener implements View.OnClickListener {
    public final int classId;
    public final BusinessModelView view;

    public EntryClickListener(BusinessModelView view, BusinessModelView.Entry entry, int classId) {
        this.classId = classId;
        this.view = view;
        this.entry = entry;
    }

    @Override
    public final void onClick(View clicked) {
        switch (classId) {
            case 0:
                BusinessModelView.handleEntryClick(view, entry, clicked);
                return;
            default:
                BusinessModelView.handleEntryActionClick(view, entry, clicked);
                return;
        }
    }

    public final BusinessModelView.Entry entry;
}
