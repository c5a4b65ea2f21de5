// Stand-in for the QuickJS Android binding (a JNI library no registry serves for the JVM): hands the JavaScript on to Mozilla Rhino.
package com.shiqi.quickjs;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class JSObject extends JSValue {
    JSObject(JSContext context, Scriptable value) { super(context, value); }

    public void setProperty(String name, JSValue property) {
        context.run(() -> { ScriptableObject.putProperty((Scriptable) value, name, property.value); return null; });
    }
}
