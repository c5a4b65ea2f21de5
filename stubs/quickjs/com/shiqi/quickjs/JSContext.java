// Stand-in for the QuickJS Android binding (a JNI library no registry serves for the JVM): hands the JavaScript on to Mozilla Rhino.
package com.shiqi.quickjs;

import java.util.ArrayDeque;
import java.util.function.Supplier;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * One Rhino context and global scope, entered around each call on the calling thread. Promise
 * jobs wait in {@code jobs} until executePendingJob runs them one at a time.
 */
public final class JSContext {
    static final ContextFactory FACTORY = new ContextFactory();

    /** Rhino's values are garbage collected, so there are no temporaries to free. */
    static class Cleaner { void forceClean() {} }

    private final Cleaner cleaner = new Cleaner() {};
    final ArrayDeque<Runnable> jobs = new ArrayDeque<>();
    final Context rhino;
    final ScriptableObject scope;

    JSContext(JSRuntime runtime) {
        rhino = new Context(FACTORY) {
            @Override public void enqueueMicrotask(Runnable job) { jobs.add(job); }
            @Override public void processMicrotasks() {}
            @Override protected void observeInstructionCount(int count) {
                JSRuntime.InterruptHandler handler = runtime.interruptHandler;
                if (handler != null && handler.onInterrupt()) throw new IllegalStateException("InternalError: interrupted");
            }
        };
        rhino.setLanguageVersion(Context.VERSION_ECMASCRIPT);
        rhino.setInterpretedMode(true);
        rhino.setMaximumInterpreterStackDepth(runtime.stackDepth);
        rhino.setInstructionObserverThreshold(10_000);
        scope = run(rhino::initStandardObjects);
    }

    <T> T run(Supplier<T> action) {
        FACTORY.enterContext(rhino);
        try { return action.get(); } finally { Context.exit(); }
    }

    /** Script errors come out as Rhino's unchecked exceptions; an interrupt as IllegalStateException. */
    public void evaluate(String source, String fileName) {
        run(() -> rhino.evaluateString(scope, source, fileName, 1, null));
    }

    public boolean executePendingJob() {
        Runnable job = jobs.poll();
        if (job == null) return false;
        run(() -> { job.run(); return null; });
        return true;
    }

    public JSObject getGlobalObject() { return new JSObject(this, scope); }

    public JSObject createJSObject() { return new JSObject(this, run(() -> rhino.newObject(scope))); }

    public JSString createJSString(String value) { return new JSString(this, value); }

    public JSValue createJSFunction(JSFunctionCallback callback) {
        return new JSValue(this, run(() -> new LambdaFunction(scope, 0, (cx, s, self, args) -> {
            JSValue[] values = new JSValue[args.length];
            for (int i = 0; i < args.length; i++)
                values[i] = args[i] instanceof CharSequence ? new JSString(this, args[i].toString()) : new JSValue(this, args[i]);
            JSValue result = callback.invoke(this, values);
            return result == null ? Undefined.instance : result.value;
        })));
    }

    public void close() { jobs.clear(); }
}
