package com.belvozo.XMCFlasher;

/**
 * Interface between the debugger and the micro controller.
 */
public enum Debugger2ControllerConnectionType {
    SWD("Serial Wire Debug"),
    JTAG("Jtag Debug");

    private final String text;

    Debugger2ControllerConnectionType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
