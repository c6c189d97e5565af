package io.predict.sdk.thirdparty.gson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that indicates this member is to get exposed for Json
 * de-/serialization.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Expose {
  /**
   * If the field marked with this annotation should be serialized or not..
   */
  public boolean serialize() default true;
  /**
   * If the field marked with this annotation should be deserialized or not..
   */
  public boolean deserialize() default true;
}
