/*
 * Wraps a single object so it can act as a script function, a favorites-sync session, a map router
 * or an image source. Each method casts f$0 to the type it needs, so only the method that matches
 * the wrapped object can run without a ClassCastException.
 */
package com.rallefen.android.validation;

import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSFunctionCallback;
import com.shiqi.quickjs.JSString;
import com.shiqi.quickjs.JSValue;

import java.io.IOException;

import org.json.JSONObject;

public final /* synthetic */ class BusinessModel$$ExternalSyntheticLambda16 implements JSFunctionCallback, MapFavoritesSync.Session, MapIntentNavigator.Router, PresentationExport.Images {
    public final /* synthetic */ Object f$0;

    public /* synthetic */ BusinessModel$$ExternalSyntheticLambda16(Object obj) {
        this.f$0 = obj;
    }

    @Override // com.rallefen.android.validation.PresentationExport.Images
    public byte[] read(String str) throws IOException {
        return ((ImageAssets.Reader) this.f$0).read(str);
    }

    @Override // com.rallefen.android.validation.MapFavoritesSync.Session
    public JSONObject read() throws Exception {
        return MapFavoritesSync.$r8$lambda$q_0XS1hUpops0c8UDKxYWsQ96ZI((MainActivity) this.f$0);
    }

    @Override // com.shiqi.quickjs.JSFunctionCallback
    public final JSValue invoke(JSContext jSContext, JSValue[] jSValueArr) {
        // Takes the first two script arguments as strings, passes them to BusinessModel.call and
        // returns its JSON text as a script string; calling it with fewer than two arguments
        // throws.
        return jSContext.createJSString(((BusinessModel) this.f$0).call(jSValueArr[0].cast(JSString.class).getString(), jSValueArr[1].cast(JSString.class).getString()));
    }

    @Override // com.rallefen.android.validation.MapIntentNavigator.Router
    public String route(String str, int i) throws Exception {
        return ((MapIntentNavigator) this.f$0).remote(str, i);
    }
}
