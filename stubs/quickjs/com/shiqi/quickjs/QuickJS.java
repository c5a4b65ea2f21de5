// Stand-in for the QuickJS Android binding (a JNI library no registry serves for the JVM): hands the JavaScript on to Mozilla Rhino.
package com.shiqi.quickjs;

public final class QuickJS {
    public static final class Builder {
        public QuickJS build() { return new QuickJS(); }
    }

    public JSRuntime createJSRuntime() { return new JSRuntime(); }
}
