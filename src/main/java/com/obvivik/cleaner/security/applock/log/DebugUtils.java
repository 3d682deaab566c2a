package com.obvivik.cleaner.security.applock.log;

/**
 * Names the code that is running, read from the current stack.
 */
public class DebugUtils {

    /**
     * Name of the method that calls this one.
     */
    public static String _FUNC_() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        return stack.length > 1 ? stack[1].getMethodName() : "";
    }

    /**
     * "[File.java:line method] " of a frame on the stack: depth 1 is the method that calls this
     * one, depth 2 its caller, and so on. A depth past the bottom of the stack gives "".
     */
    public static String getFileLineMethod(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (depth < 0 || depth >= stack.length) {
            return "";
        }
        StackTraceElement frame = stack[depth];
        return "[" + frame.getFileName() + ":" + frame.getLineNumber() + " " + frame.getMethodName() + "] ";
    }
}
