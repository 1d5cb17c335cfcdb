/*
 * Stand-in for Chaquopy's com.chaquo.python.PyObject, whose runtime exists only on Android: a
 * module imported by the python3 process of Python.java, or the text of what one of its
 * functions returned. Only the members that the app calls.
 */
package com.chaquo.python;

/** A Python module or value. */
public class PyObject {

    private final Python python;
    private final String module;
    private final String text;

    PyObject(Python python, String module, String text) {
        this.python = python;
        this.module = module;
        this.text = text;
    }

    /** Calls the module's named function; null when it returns None. */
    public PyObject callAttr(String name, Object... args) {
        if (module == null) throw new UnsupportedOperationException("only modules are callable here");
        String result = python.call(module, name, args);
        return result == null ? null : new PyObject(python, null, result);
    }

    /** Python's str() of the object. */
    @Override
    public String toString() {
        return text;
    }
}
