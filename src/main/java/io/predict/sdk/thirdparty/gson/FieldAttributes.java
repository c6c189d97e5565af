package io.predict.sdk.thirdparty.gson;

import java.lang.reflect.Field;

/**
 * The field that an ExclusionStrategy is asked about.
 */
public final class FieldAttributes {

    private final Field mField;

    public FieldAttributes(Field field) {
        mField = field;
    }
}
