/*
 * Sets out what each probe driver gives the program: listing probes, connecting to a part,
 * erasing, downloading, resetting, running, reading memory and disconnecting.
 */
package com.belvozo.XMCFlasher;

import java.util.List;

/**
 * What the program asks of a debug probe.
 */
public interface DebuggerTarget {

    enum AccessWidth {
        WIDTH8(1), WIDTH16(2), WIDTH32(4);

        /**
         * Bytes moved per access: 1, 2 or 4.
         */
        public final int byteWidth;

        AccessWidth(int byteWidth) {
            this.byteWidth = byteWidth;
        }
    }

    /** stored by ordinal in DataModel.debuggerType */
    enum DebuggerType {
        SEGGER, DAP
    }

    List<EmulatorConnectInfo> getListOfEmulator();

    void connect(Debugger2ControllerConnectionType typeOfConnection, int speedOfConnection, EmulatorConnectInfo emulator,
            Device device) throws DebuggerExceptions;

    void downloadFile(String sFileName_path, int DestinationAddr) throws DebuggerExceptions;

    void eraseChip() throws DebuggerExceptions;

    void reset() throws DebuggerExceptions;

    void go();

    void disconnect();

    /**
     * The length of data sets how many bytes are read from startAddress.
     */
    void readMemory(long startAddress, byte[] data) throws DebuggerExceptions;
}
