// Stand-in for the QuickJS Android binding (a JNI library no registry serves for the JVM): hands the JavaScript on to Mozilla Rhino.
package com.shiqi.quickjs;

public interface JSFunctionCallback {
    JSValue invoke(JSContext context, JSValue[] args);
}
