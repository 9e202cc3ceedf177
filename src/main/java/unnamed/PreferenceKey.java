/*
 * Keys for stored preferences, each naming its value type and default; all three current keys hold
 * strings.
 */
package unnamed;

 public enum PreferenceKey {

    AUTHORIZED_USER_TOKEN(String.class, ""),
    BEARER_TOKEN(String.class, ""),
    USER_TOKEN(String.class, "");

    protected final String keyName;
    protected final Class<?> valueType;
    protected final Object defaultValue;

    PreferenceKey(Class<?> valueType, Object defaultValue) {
        // The stored key is the constant's name, so renaming a constant loses its saved value.
        keyName = this.name();
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

}
