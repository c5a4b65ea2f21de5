/*
 * Runs one of many parameterless actions on a PresentationStudioView, chosen by an integer
 * selector fixed when the runnable is built, so one Runnable class can be handed to posting or
 * scheduling code for any of them. The view and the selector are both final, so the chosen action
 * cannot change after construction. Each run reads classId, makes exactly one call on the view and
 * returns. Some selectors call named instance methods on the view, and the rest call static
 * helpers that take the view as their only argument.
 */
package com.rallefen.android.validation;

public final class PresentationStudioViewActionRunnable implements Runnable {
    /**
     * Target of every action: it is passed to the static helpers or used as the receiver of the
     * named instance methods.
     */
    public final PresentationStudioView view;

    /**
     * Selector read only by run: values 0 through 27 each have their own case, and anything else,
     * including negatives, reaches the default branch.
     */
    public final int classId;

    public PresentationStudioViewActionRunnable(PresentationStudioView view, int classId) {
        this.classId = classId;
        this.view = view;
    }

    @Override
    public void run() {
        // Case order does not matter because every case returns. For example, classId 19 calls
        // view.editSlide(), 12 calls view.present(), and 28 falls through to the default helper.
        switch (classId) {
            case 2:
                PresentationStudioView.$r8$lambda$CK3Vb5T5NNMwtug2I8b0DbQFZuE(view);
                return;
            case 17:
                PresentationStudioView.$r8$lambda$PpbkIfmefnukxpQ1ayOLxDlQBQ0(view);
                return;
            case 22:
                PresentationStudioView.$r8$lambda$qga_aV1_JEoCfq0jkxVdfQrSEN8(view);
                return;
            case 19:
                view.editSlide();
                return;
            case 3:
                PresentationStudioView.$r8$lambda$_zA3DzjCz7VhM9YEcScv5maXT2Q(view);
                return;
            case 5:
                PresentationStudioView.$r8$lambda$hVJiTZ7j3rUXgFKBI3upaEsFlqM(view);
                return;
            case 14:
                PresentationStudioView.$r8$lambda$I05zBN2CdNZTdNLvqjiqLi1ZbGk(view);
                return;
            case 10:
                PresentationStudioView.$r8$lambda$B8N2GiHjGCKZFtNuyG3IXr0HT3M(view);
                return;
            case 7:
                PresentationStudioView.$r8$lambda$fL_jtUwvQh4I0v877z2v17Bv32I(view);
                return;
            case 23:
                PresentationStudioView.$r8$lambda$WAxdCnqrQJsAuMzLmrNvCXAFZGU(view);
                return;
            case 26:
                PresentationStudioView.$r8$lambda$lQeLM2d_iYTnBRa34HPxThBHxuY(view);
                return;
            case 15:
                PresentationStudioView.$r8$lambda$vCqOBsmOjYlwwCOht_tfr5uqZTc(view);
                return;
            case 24:
                PresentationStudioView.$r8$lambda$XLj3X58buPUiCKtxXR0kmCvpmq0(view);
                return;
            case 25:
                PresentationStudioView.$r8$lambda$dHONgFCUJGZ2ZYqKhG5gYspEKHk(view);
                return;
            case 9:
                PresentationStudioView.$r8$lambda$gD3jO7vxdU0cXukRLeeRdvGEG8I(view);
                return;
            case 16:
                PresentationStudioView.$r8$lambda$rLGzte1D7NS3WMq7FKUn7FiVZNU(view);
                return;
            case 6:
                view.editTitle();
                return;
            case 11:
                PresentationStudioView.$r8$lambda$b2W2obnzrzDdPssesDRvsF3z9mc(view);
                return;
            case 21:
                view.assistant();
                return;
            case 27:
                PresentationStudioView.$r8$lambda$QpPTfSP7OaBc96wjX2ONY9dduAg(view);
                return;
            case 18:
                view.pages();
                return;
            case 12:
                view.present();
                return;
            case 8:
                view.saveOptions();
                return;
            case 0:
                PresentationStudioView.$r8$lambda$EqDyXgYipVCRw46hIpg48ZK1CHs(view);
                return;
            case 13:
                view.more();
                return;
            case 1:
                PresentationStudioView.$r8$lambda$jx86q_YUcD46X3jsR19KskEr1Zs(view);
                return;
            case 4:
                view.closeDialog();
                return;
            case 20:
                view.layouts();
                return;
            // Reached for every selector outside 0 through 27, so an unexpected value still runs
            // an action instead of doing nothing.
            default:
                PresentationStudioView.$r8$lambda$Wvxk5drJlXCT6RJu4RWAXvL7ltU(view);

        }
    }
}
