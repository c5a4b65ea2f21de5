package com.rallefen.android.validation;

import android.view.View;

/**
 * A classId of 0 routes clicks to handleEntryClick. Any other value routes them to
 * handleEntryActionClick with the same entry.
 */
public final class EntryClickListener implements View.OnClickListener {
    public final int classId;
    public final BusinessModelView view;

    public EntryClickListener(BusinessModelView view, BusinessModelView.Entry entry, int i) {
        this.classId = i;
        this.view = view;
        this.entry = entry;
    }

    @Override
    public final void onClick(View clicked) {
        switch (classId) {
            case 0:
                BusinessModelView.Entry entry2 = entry;
                BusinessModelView.handleEntryClick(view, entry2, clicked);
                return;
            default:
                BusinessModelView.Entry entry3 = entry;
                BusinessModelView.handleEntryActionClick(view, entry3, clicked);
                return;
        }
    }

    public final BusinessModelView.Entry entry;
}
