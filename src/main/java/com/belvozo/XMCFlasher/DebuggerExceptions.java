package com.belvozo.XMCFlasher;

/**
 * Error reported by a debugger, a data file or a command.
 */
public class DebuggerExceptions extends Exception {
    private static final long serialVersionUID = 1L;

    public DebuggerExceptions(String message) {
        super(message);
    }
}
