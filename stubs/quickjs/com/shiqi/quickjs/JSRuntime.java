// Stand-in for the QuickJS Android binding (a JNI library no registry serves for the JVM): hands the JavaScript on to Mozilla Rhino.
package com.shiqi.quickjs;

public final class JSRuntime {
    public interface InterruptHandler { boolean onInterrupt(); }

    volatile InterruptHandler interruptHandler;
    int stackDepth = 4096;

    JSRuntime() {}

    /** Rhino shares the JVM heap; there is no per-runtime cap. */
    public void setMallocLimit(int bytes) {}

    /** Rhino's interpreter bounds frames, not bytes: one frame per 512 bytes. */
    public void setMaxStackSize(int bytes) { stackDepth = Math.max(64, bytes / 512); }

    public void setInterruptHandler(InterruptHandler handler) { interruptHandler = handler; }

    public JSContext createJSContext() { return new JSContext(this); }

    public void close() {}
}
