package com.rallefen.android.validation;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders JSONObject items. Any other element type throws ClassCastException on compare.
 */
public final /* synthetic */ class ContentStudioView$$ExternalSyntheticLambda6 implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return ContentStudioView.$r8$lambda$aax1Ev4ir_9_Rr8LKnOHUNp6eyk((JSONObject) first, (JSONObject) second);
    }
}
