/*
 * Consumer that ignores its argument; accept only reads a static int from ExperienceView into an
 * unused local.
 */
package com.rallefen.android.validation;

import java.util.function.Consumer;

public final class ExperienceView$$ExternalSyntheticLambda7 implements Consumer {
    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int i = ExperienceView.$r8$clinit;
    }
}
