/*
 * Stand-in for Chaquopy's com.chaquo.python.Python, whose runtime exists only on Android.
 * Only the members that the app calls.
 */
package com.chaquo.python;

/** The Python interpreter of this process. */
public class Python {

    /** Something that can start Python. */
    public interface Platform {
    }

    private static Python instance;

    /** Starts Python once per process. */
    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** Imports the named module of src/main/python. */
    public PyObject getModule(String name) {
        throw new UnsupportedOperationException("No Python runtime here yet to import " + name);
    }
}
