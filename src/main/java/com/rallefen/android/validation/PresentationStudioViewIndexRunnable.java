/*
 * Deferred action carrying a PresentationStudioView and an integer index, and run forwards both to
 * one of five static helpers chosen by classId. The two RunnableClickListener classes wrap an
 * instance, so a click makes the same call as running it directly.
 */
package com.rallefen.android.validation;

public final class PresentationStudioViewIndexRunnable implements Runnable {
    public final PresentationStudioView view;

    /**
     * Fixed at construction and passed unchanged to whichever helper runs.
     */
    public final int index;
    public final int classId;

    public PresentationStudioViewIndexRunnable(PresentationStudioView view, int index, int classId) {
        this.classId = classId;
        this.view = view;
        this.index = index;
    }

    @Override
    public void run() {
        // Selectors 0 through 3 have cases, and any other value reaches the default helper.
        switch (classId) {
            case 2:
                PresentationStudioView.$r8$lambda$nGljJy7snbCetciyGPIDorwo8es(view, index);
                return;
            case 3:
                PresentationStudioView.$r8$lambda$p8Hf1shrvGLwHjhVUHMnVZKmqg4(view, index);
                return;
            case 0:
                PresentationStudioView.$r8$lambda$5C9zLCbUmwt0ae0EN7AAYlCCZIM(view, index);
                return;
            case 1:
                PresentationStudioView.$r8$lambda$x9BCKHxwVD_5Y018hkTI9O5AwEM(view, index);
                return;
            default:
                PresentationStudioView.$r8$lambda$1GbAkwQMzrg3yC_07PmT6lmf8D8(view, index);

        }
    }
}
