/*
 * Stand-in for Chaquopy's com.chaquo.python.PyObject, whose runtime exists only on Android.
 * Only the members that the app calls.
 */
package com.chaquo.python;

/** A Python module or value. */
public class PyObject {

    /** Calls the named attribute with these arguments. */
    public PyObject callAttr(String name, Object... args) {
        throw new UnsupportedOperationException("No Python runtime here yet to call " + name);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
