/*
 * Deferred action binding a PresentationStudioView and a String. Run passes both to one of two
 * static helpers, using the first for selector 0 and the second for every other value.
 */
package com.rallefen.android.validation;

public final class PresentationStudioViewStringRunnable implements Runnable {
    public final PresentationStudioView view;

    /**
     * Final, so every run passes the same string that was given at construction.
     */
    public final String value;
    public final int classId;

    public PresentationStudioViewStringRunnable(PresentationStudioView view, String msg, int classId) {
        this.classId = classId;
        this.view = view;
        this.value = msg;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0:
                PresentationStudioView.$r8$lambda$ZtTuQpN6X4srCA02XR0bBxL_q_c(view, value);
                return;
            default:
                PresentationStudioView.$r8$lambda$AmaG5NyoVH5C0v_XaRFE__4Vu_c(view, value);

        }
    }
}
