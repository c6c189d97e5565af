package io.predict.sdk.thirdparty.gson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures the generic type of an anonymous subclass, e.g. new TypeToken&lt;List&lt;X&gt;&gt;() {}.
 */
public abstract class TypeToken<T> {

    private final Type mType;

    protected TypeToken() {
        mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return mType;
    }
}
