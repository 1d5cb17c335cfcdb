/*
 * Stand-in for Chaquopy's com.chaquo.python.Python, whose runtime exists only on Android. It runs
 * the real Python of src/main/python with this machine's python3, in a process beside the JVM,
 * bridged to it on the loopback: the JVM imports modules and calls their functions over one
 * connection, and each Python thread calls Java statics (stubs/python/java.py's jclass) over a
 * connection of its own, served here by reflection. Only the members that the app calls.
 *
 * On the wire, every number is big-endian and each value is a tag byte and its payload:
 * N null, T true, F false, I a long, D a double, S a string (int length, UTF-8), B bytes (int
 * length, bytes). The JVM's requests are I (import a module) and A (call a module's function);
 * Python's are C (call a static) and F (close a file descriptor that Python now holds).
 */
package com.chaquo.python;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The Python interpreter of this process. */
public class Python {

    /** Something that can start Python. */
    public interface Platform {
    }

    private static Python instance;

    private final Process process;
    private final DataInputStream fromPython;
    private final DataOutputStream toPython;

    /** Starts Python once per process. */
    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        try {
            instance = new Python();
        } catch (IOException e) {
            throw new IllegalStateException("python3 could not be started", e);
        }
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    private Python() throws IOException {
        ServerSocket listen = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String app = folderOf("server.py");
        String bridge = folderOf("java.py");
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("python3", "python3"),
                "-c", "import java; java._serve(" + listen.getLocalPort() + ")");
        builder.environment().put("PYTHONPATH", app + File.pathSeparator + bridge);
        builder.environment().put("JALDEVEL_APP_PYTHON", app);
        builder.environment().put("JALDEVEL_JVM_PID", String.valueOf(ProcessHandle.current().pid()));
        builder.environment().put("PYTHONUNBUFFERED", "1");
        builder.inheritIO();
        process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        listen.setSoTimeout(30000);
        Socket control = listen.accept();
        listen.setSoTimeout(0);
        fromPython = new DataInputStream(new BufferedInputStream(control.getInputStream()));
        toPython = new DataOutputStream(new BufferedOutputStream(control.getOutputStream()));
        if (fromPython.readByte() != 'M') throw new IOException("python3 did not answer");
        Thread calls = new Thread(() -> acceptCalls(listen), "python-calls");
        calls.setDaemon(true);
        calls.start();
    }

    private static String folderOf(String resource) throws IOException {
        URL found = Python.class.getClassLoader().getResource(resource);
        if (found == null) throw new IOException(resource + " is not on the class path");
        try {
            return new File(found.toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Imports the named module of src/main/python. */
    public PyObject getModule(String name) {
        synchronized (this) {
            try {
                toPython.writeByte('I');
                writeString(toPython, name);
                toPython.flush();
                answer();
            } catch (IOException e) {
                throw new IllegalStateException("Python is gone", e);
            }
        }
        return new PyObject(this, name, name);
    }

    /** Calls a function of an imported module; null when it returns None. */
    synchronized String call(String module, String function, Object[] args) {
        try {
            toPython.writeByte('A');
            writeString(toPython, module);
            writeString(toPython, function);
            toPython.writeInt(args.length);
            for (Object arg : args) writeValue(toPython, arg);
            toPython.flush();
            Object result = answer();
            return result == null ? null : result.toString();
        } catch (IOException e) {
            throw new IllegalStateException("Python is gone", e);
        }
    }

    private Object answer() throws IOException {
        byte status = fromPython.readByte();
        if (status == 'X') throw new RuntimeException("Python: " + readString(fromPython));
        return readValue(fromPython);
    }

    private void acceptCalls(ServerSocket listen) {
        while (true) {
            try {
                Socket socket = listen.accept();
                Thread serve = new Thread(() -> serveCalls(socket), "python-call");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Serves one Python thread's calls to Java statics until it hangs up. */
    private void serveCalls(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                byte op = in.readByte();
                Object result = null;
                String failure = null;
                if (op == 'C') {
                    String type = readString(in);
                    String name = readString(in);
                    Object[] args = new Object[in.readInt()];
                    for (int i = 0; i < args.length; i++) args[i] = readValue(in);
                    try {
                        result = callStatic(type, name, args);
                    } catch (InvocationTargetException e) {
                        failure = String.valueOf(e.getCause());
                    } catch (Exception e) {
                        failure = String.valueOf(e);
                    }
                } else if (op == 'F') {
                    int fd = in.readInt();
                    try {
                        FileDescriptor copy = new FileDescriptor();
                        Field raw = FileDescriptor.class.getDeclaredField("fd");
                        raw.setAccessible(true);
                        raw.setInt(copy, fd);
                        Method close = FileDescriptor.class.getDeclaredMethod("close");
                        close.setAccessible(true);
                        close.invoke(copy);
                    } catch (Exception ignored) {
                        // Python holds its own copy; this one stays open.
                    }
                } else {
                    return;
                }
                if (failure != null) {
                    out.writeByte('X');
                    writeString(out, failure);
                } else {
                    out.writeByte('R');
                    writeValue(out, result);
                }
                out.flush();
            }
        } catch (EOFException e) {
            // The Python thread is done.
        } catch (IOException e) {
            // The connection broke; that Python thread sees the failure.
        }
    }

    private static Object callStatic(String type, String name, Object[] args) throws Exception {
        Class<?> owner = Class.forName(type, true, Python.class.getClassLoader());
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.length) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] given = new Object[args.length];
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                given[i] = convert(args[i], types[i]);
                fits = given[i] != null || (args[i] == null && !types[i].isPrimitive());
            }
            if (fits) return method.invoke(null, given);
        }
        throw new NoSuchMethodException(type + "." + name + " for " + args.length + " arguments");
    }

    /** The argument as the parameter's type, or null when it does not fit. */
    private static Object convert(Object arg, Class<?> type) {
        if (arg instanceof Long) {
            long n = (Long) arg;
            if (type == int.class || type == Integer.class) return (int) n;
            if (type == long.class || type == Long.class) return n;
            if (type == short.class || type == Short.class) return (short) n;
            if (type == byte.class || type == Byte.class) return (byte) n;
            if (type == double.class || type == Double.class) return (double) n;
            if (type == float.class || type == Float.class) return (float) n;
        } else if (arg instanceof Double) {
            if (type == double.class || type == Double.class) return arg;
            if (type == float.class || type == Float.class) return ((Double) arg).floatValue();
        } else if (arg instanceof Boolean) {
            if (type == boolean.class || type == Boolean.class) return arg;
        } else if (arg != null && type.isInstance(arg)) {
            return arg;
        }
        return null;
    }

    static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte('N');
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? 'T' : 'F');
        } else if (value instanceof Double || value instanceof Float) {
            out.writeByte('D');
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            out.writeByte('I');
            out.writeLong(((Number) value).longValue());
        } else if (value instanceof byte[]) {
            out.writeByte('B');
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else {
            out.writeByte('S');
            writeString(out, value.toString());
        }
    }

    static Object readValue(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case 'N': return null;
            case 'T': return true;
            case 'F': return false;
            case 'I': return in.readLong();
            case 'D': return in.readDouble();
            case 'S': return readString(in);
            case 'B':
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            default: throw new IOException("unknown value tag " + tag);
        }
    }

    static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
