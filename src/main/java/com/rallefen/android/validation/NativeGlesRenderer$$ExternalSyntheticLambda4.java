/*
 * Builds a fresh, empty object chosen by the id given at construction: a text reveal, a text span,
 * an array deque or a hash map. The argument passed to apply is never used, but it is cast first,
 * so id 0 to 2 needs a String and any other id needs an Integer, or a ClassCastException is
 * thrown.
 */
package com.rallefen.android.validation;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.function.Function;

public final /* synthetic */ class NativeGlesRenderer$$ExternalSyntheticLambda4 implements Function {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ NativeGlesRenderer$$ExternalSyntheticLambda4(int i) {
        this.$r8$classId = i;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // Ids other than 0, 1 and 2 all fall through to the HashMap branch.
        switch (this.$r8$classId) {
            case 0:
                String str = (String) obj;
                return new NativeGlesRenderer.TextReveal();
            case 1:
                String str2 = (String) obj;
                return new NativeGlesRenderer.TextSpan();
            case 2:
                String str3 = (String) obj;
                return new ArrayDeque();
            default:
                Integer num = (Integer) obj;
                return new HashMap();
        }
    }
}
