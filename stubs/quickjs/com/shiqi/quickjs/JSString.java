// Stand-in for the QuickJS Android binding (a JNI library no registry serves for the JVM): hands the JavaScript on to Mozilla Rhino.
package com.shiqi.quickjs;

public final class JSString extends JSValue {
    JSString(JSContext context, String value) { super(context, value); }

    public String getString() { return (String) value; }
}
