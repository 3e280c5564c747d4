package com.belvenix.base;

/**
 * A value on its way into a method or setter, with the class it has and whether it may be
 * converted (and converted leniently) to the class the target takes.
 */
public class ReflectionArgument {

    /**
     * adaptValue reads only the value and the convertible flag. The argument class and the lenient
     * flag are kept as given and are not read there.
     */
    protected Class argClass;
    protected Object value;
    protected boolean convertible;
    protected boolean lenient;

    public ReflectionArgument(Class argClass, Object value, boolean convertible, boolean lenient) {
        this.argClass = argClass;
        this.value = value;
        this.convertible = convertible;
        this.lenient = lenient;
    }

    public Class getArgClass() {
        return argClass;
    }

    public Object getValue() {
        return value;
    }

    public boolean isConvertible() {
        return convertible;
    }

    public boolean isLenient() {
        return lenient;
    }
}
