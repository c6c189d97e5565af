package io.predict.sdk.thirdparty.gson;

/**
 * Each field and each class is tested on its own; returning true leaves that element out.
 */
public interface ExclusionStrategy {
  /**
   * @param f the field object that is under test
   * @return true if the field should be ignored; otherwise false
   */
  public boolean shouldSkipField(FieldAttributes f);

  /**
   * @param clazz the class object that is under test
   * @return true if the class should be ignored; otherwise false
   */
  public boolean shouldSkipClass(Class<?> clazz);
}
