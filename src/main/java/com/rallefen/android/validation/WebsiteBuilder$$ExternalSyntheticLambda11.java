/*
 * A Runnable that holds a builder view, an int, a string and a boolean, and passes all four to the
 * static WebsiteBuilderView.$r8$lambda$HEnlvuiHO84plhpgWG8_Tc_5SD0 when it runs.
 */
package com.rallefen.android.validation;

public final class WebsiteBuilder$$ExternalSyntheticLambda11 implements Runnable {
    public final WebsiteBuilderView view;
    public final int index;
    public final String text;
    public final boolean flag;

    public WebsiteBuilder$$ExternalSyntheticLambda11(WebsiteBuilderView websiteBuilderView, int i, String str, boolean z) {
        this.view = websiteBuilderView;
        this.index = i;
        this.text = str;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        WebsiteBuilderView.$r8$lambda$HEnlvuiHO84plhpgWG8_Tc_5SD0(this.view, this.index, this.text, this.flag);
    }
}
