/*
 * Wraps one of fifteen CanvasStudioView actions as a Runnable, so the same class can be used
 * wherever a Runnable is expected. The int passed to the constructor fixes the action for the life
 * of the object. run reads that int and either hands the view to a static helper or calls one of
 * the public instance methods menu, moreTools, zoomTools and addTools on it.
 */
package com.rallefen.android.validation;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda11 implements Runnable {
    /**
     * Selects the branch in run. The values 0 to 13 each have their own branch, and any other
     * value reaches the default.
     */
    public final /* synthetic */ int classId;
    /**
     * Every branch uses this reference, either as the argument to a static helper or as the
     * receiver of an instance call.
     */
    public final /* synthetic */ CanvasStudioView studio;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda11(
            CanvasStudioView studio, int classId) {
        this.classId = classId;
        this.studio = studio;
    }

    @Override
    public final void run() {
        // For example, an object built with 5 calls studio.moreTools() each time it runs. Objects
        // built with 14 or with -1 both run the default helper.
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$MEkHRZh_W_kWut8b7_hp2RO6fv8(this.studio);
                return;
            case 1:
                CanvasStudioView.$r8$lambda$4zjSfo5cmJq9yW0KR9jHOY3vjm0(this.studio);
                return;
            case 2:
                CanvasStudioView.$r8$lambda$aoUDmPkl_1Ja8zG7_W3w8ORPheM(this.studio);
                return;
            case 3:
                this.studio.menu();
                return;
            case 4:
                CanvasStudioView.$r8$lambda$flIiP__ScErpOaUPlhyZvuVeC1M(this.studio);
                return;
            case 5:
                this.studio.moreTools();
                return;
            case 6:
                this.studio.zoomTools();
                return;
            case 7:
                CanvasStudioView.$r8$lambda$5Xccq996lKXDlN6ZxMVrsSjqnSs(this.studio);
                return;
            case 8:
                this.studio.addTools();
                return;
            case 9:
                CanvasStudioView.$r8$lambda$zJQ3VzzH9_ZmzYYMWvYDvpyIJxI(this.studio);
                return;
            case 10:
                CanvasStudioView.$r8$lambda$B8Nq0Nqe3XlzNbC_YFADbOgZ8Nk(this.studio);
                return;
            case 11:
                CanvasStudioView.$r8$lambda$IsZRuvgRzGu_8Tqe_8BXbBNAsXQ(this.studio);
                return;
            case 12:
                CanvasStudioView.$r8$lambda$_PqYvN2fyheIeaSAWYdG6TMR66c(this.studio);
                return;
            case 13:
                CanvasStudioView.$r8$lambda$FMAF9iZdN2X0PvTGsKZqPDdFofk(this.studio);
                return;
            default:
                CanvasStudioView.$r8$lambda$4eZrkyb_pB8B0XB7_LTtNMuRLWA(this.studio);
                return;
        }
    }
}
