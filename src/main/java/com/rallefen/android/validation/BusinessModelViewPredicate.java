/*
 * Adapts three static filter methods of BusinessModelView to one raw Predicate chosen by classId:
 * 0 filters card objects, 1 filters section objects, and any other value filters map entries. The
 * caller must pass the type matching classId, or the cast throws ClassCastException.
 */
package com.rallefen.android.validation;

import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class BusinessModelViewPredicate implements Predicate {
    public final int classId;

    public BusinessModelViewPredicate(BusinessModelView businessModelView, int i) {
        this.classId = i;
        this.view = businessModelView;
    }

    @Override
    public final boolean test(Object obj) {
        BusinessModelView businessModelView = view;
        switch (classId) {
            case 0:
                return BusinessModelView.filterCard(businessModelView, (JSONObject) obj);
            case 1:
                return BusinessModelView.filterSection(businessModelView, (JSONObject) obj);
            default:
                return BusinessModelView.filterMapEntry(businessModelView, (Map.Entry) obj);
        }
    }

    public final BusinessModelView view;
}
