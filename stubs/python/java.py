"""Stand-in for the `java` module of Chaquopy's runtime, which exists only on Android.

Runs in the python3 process that stubs/com/chaquo/python/Python.java starts beside the JVM.
jclass(name) gives an object whose attributes call that Java class's static methods in the JVM,
over a loopback connection of the calling thread's own: str, bytes, int, float, bool and None
go as Java's String, byte[], int or long, double, boolean and null, and come back the same way.
The JVM's own requests (import a module, call its function) arrive on the connection that
_serve opens. A file descriptor that a Java static hands over belongs to the JVM, so os.fdopen
called from the app's modules opens it through /proc/<jvm pid>/fd/<n> and lets the JVM close
its copy. The wire format is the one described at the top of Python.java.
"""
import importlib
import os
import socket
import struct
import sys
import threading
import traceback

_port = None
_local = threading.local()
_jvm_pid = os.environ.get("JALDEVEL_JVM_PID")
_app_python = os.path.abspath(os.environ.get("JALDEVEL_APP_PYTHON", "."))


class JavaException(Exception):
    """A Java static threw."""


def _read_exactly(stream, n):
    data = stream.read(n)
    if data is None or len(data) < n:
        raise EOFError("the JVM hung up")
    return data


def _write_string(out, text):
    data = text.encode("utf-8")
    out.write(struct.pack(">i", len(data)) + data)


def _read_string(stream):
    (n,) = struct.unpack(">i", _read_exactly(stream, 4))
    return _read_exactly(stream, n).decode("utf-8")


def _write_value(out, value):
    if value is None:
        out.write(b"N")
    elif isinstance(value, bool):
        out.write(b"T" if value else b"F")
    elif isinstance(value, int):
        out.write(b"I" + struct.pack(">q", value))
    elif isinstance(value, float):
        out.write(b"D" + struct.pack(">d", value))
    elif isinstance(value, (bytes, bytearray, memoryview)):
        data = bytes(value)
        out.write(b"B" + struct.pack(">i", len(data)) + data)
    else:
        out.write(b"S")
        _write_string(out, str(value))


def _read_value(stream):
    tag = _read_exactly(stream, 1)
    if tag == b"N":
        return None
    if tag == b"T":
        return True
    if tag == b"F":
        return False
    if tag == b"I":
        return struct.unpack(">q", _read_exactly(stream, 8))[0]
    if tag == b"D":
        return struct.unpack(">d", _read_exactly(stream, 8))[0]
    if tag == b"S":
        return _read_string(stream)
    if tag == b"B":
        (n,) = struct.unpack(">i", _read_exactly(stream, 4))
        return _read_exactly(stream, n)
    raise EOFError("unknown value tag %r" % tag)


def _connection():
    stream = getattr(_local, "stream", None)
    if stream is None:
        sock = socket.create_connection(("127.0.0.1", _port))
        sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        stream = _local.stream = sock.makefile("rwb")
        _local.socket = sock
    return stream


def _request(message):
    stream = _connection()
    stream.write(message)
    stream.flush()
    status = _read_exactly(stream, 1)
    if status == b"X":
        raise JavaException(_read_string(stream))
    return _read_value(stream)


class _Static:
    def __init__(self, owner, name):
        self._owner = owner
        self._name = name

    def __call__(self, *args):
        out = _Buffer()
        out.write(b"C")
        _write_string(out, self._owner)
        _write_string(out, self._name)
        out.write(struct.pack(">i", len(args)))
        for arg in args:
            _write_value(out, arg)
        return _request(out.getvalue())


class _Buffer(bytearray):
    def write(self, data):
        self.extend(data)

    def getvalue(self):
        return bytes(self)


class _JavaClass:
    def __init__(self, name):
        self._java_name = name

    def __getattr__(self, name):
        return _Static(self._java_name, name)


_classes = {}


def jclass(name):
    """The Java class of that name, whose static methods can be called."""
    if name not in _classes:
        _classes[name] = _JavaClass(name)
    return _classes[name]


_real_fdopen = os.fdopen


def _fdopen(fd, *args, **kwargs):
    caller = os.path.abspath(sys._getframe(1).f_code.co_filename)
    if _jvm_pid and isinstance(fd, int) and os.path.dirname(caller) == _app_python:
        held = open("/proc/%s/fd/%d" % (_jvm_pid, fd), *args, **kwargs)
        _request(b"F" + struct.pack(">i", fd))
        return held
    return _real_fdopen(fd, *args, **kwargs)


os.fdopen = _fdopen


def _serve(port):
    """Answers the JVM's imports and calls until it hangs up, then ends this process."""
    global _port
    _port = port
    sock = socket.create_connection(("127.0.0.1", port))
    stream = sock.makefile("rwb")
    stream.write(b"M")
    stream.flush()
    modules = {}
    try:
        while True:
            op = _read_exactly(stream, 1)
            out = _Buffer()
            try:
                if op == b"I":
                    name = _read_string(stream)
                    modules[name] = importlib.import_module(name)
                    result = None
                else:
                    module = modules[_read_string(stream)]
                    function = _read_string(stream)
                    (count,) = struct.unpack(">i", _read_exactly(stream, 4))
                    args = [_read_value(stream) for _ in range(count)]
                    result = getattr(module, function)(*args)
                out.write(b"R")
                _write_value(out, None if result is None else str(result))
            except Exception:
                traceback.print_exc()
                out.write(b"X")
                _write_string(out, traceback.format_exc())
            stream.write(out.getvalue())
            stream.flush()
    except EOFError:
        pass
    os._exit(0)
