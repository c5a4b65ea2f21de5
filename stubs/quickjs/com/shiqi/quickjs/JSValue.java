// Stand-in for the QuickJS Android binding (a JNI library no registry serves for the JVM): hands the JavaScript on to Mozilla Rhino.
package com.shiqi.quickjs;

public class JSValue {
    final JSContext context;
    final Object value;

    JSValue(JSContext context, Object value) { this.context = context; this.value = value; }

    public final <T extends JSValue> T cast(Class<T> type) {
        if (type.isInstance(this)) return type.cast(this);
        throw new ClassCastException(getClass().getSimpleName() + " is not " + type.getSimpleName());
    }
}
