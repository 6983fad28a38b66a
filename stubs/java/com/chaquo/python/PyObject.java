package com.chaquo.python;

/** Stand-in for Chaquopy's PyObject: a module to call, or a value that Python returned. */
public final class PyObject {
    private final Object value;

    PyObject(Object value) { this.value = value; }

    public PyObject callAttr(String name, Object... args) {
        // Only a module can be called here, unlike Chaquopy, where any PyObject can.
        return new PyObject(Python.getInstance().call((String) value, name, args));
    }

    public int toInt() { return ((Number) value).intValue(); }

    @Override public String toString() { return String.valueOf(value); }
}
