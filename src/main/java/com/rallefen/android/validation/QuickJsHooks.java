/*
 * Forwards QuickJS interrupt checks and host-function calls to the runtime, each tagged with the
 * script generation it was created for.
 */
package com.rallefen.android.validation;

import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSFunctionCallback;
import com.shiqi.quickjs.JSRuntime;
import com.shiqi.quickjs.JSValue;

// Interrupt and host-call hooks bound to one script generation.
final class QuickJsHooks implements JSRuntime.InterruptHandler, JSFunctionCallback {
    final ShortVideoRuntime runtime;
    /**
     * Compared with the runtime's current epoch, so hooks left from an earlier start stop their
     * script.
     */
    final int epoch;
    QuickJsHooks(ShortVideoRuntime runtime, int epoch) { this.runtime = runtime; this.epoch = epoch; }
    @Override public boolean onInterrupt() { return runtime.isInterrupted(epoch); }
    @Override public JSValue invoke(JSContext context, JSValue[] arguments) { return runtime.hostCall(epoch, context, arguments); }
}
