/*
 * Lets code expecting a raw ToLongFunction read ImageAssets.Reference sizes; every classId takes
 * the same default branch.
 */
package com.rallefen.android.validation;

import java.util.function.ToLongFunction;

// Maps an ImageAssets.Reference to its size in bytes.
public final class ByteSizeFunction implements ToLongFunction {
    public final int classId;

    public ByteSizeFunction(final int classId) {
        this.classId = classId;
    }

    @Override
    public final long applyAsLong(final Object o) {
        switch (this.classId) {
            default: {
                // Any other object type fails here with ClassCastException.
                return ((ImageAssets.Reference) o).bytes;
            }
        }
    }
}
