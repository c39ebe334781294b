/*
 * Drives a DAP probe through BridJ bindings to a native library, as the DebuggerTarget used when
 * DataModel selects DAP. checkAvailabilityAndLoad must succeed first: it is the only place the
 * single instance is made, so getInstance returns null until then. Each operation calls one native
 * function and turns a failing return code into a DebuggerExceptions. downloadFile also resets the
 * part and starts it afterwards.
 */
package com.belvozo.XMCFlasher;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;

/**
 * The DAP probe, through its native library "mikroelectronica" (BRIDJ_MIKROELECTRONICA_LIBRARY
 * points BridJ at it). It has no BMI support.
 */
public class MikroelectronicaDLL implements DebuggerTarget {
    private static final String LIBRARY = "mikroelectronica";
    /**
     * Size of the int buffer handed to DAP_GetProbes, and the limit the native call is told.
     */
    private static final int MAX_PROBES = 256;
    private static MikroelectronicaDLL instance = null;

    /** BridJ binding of the functions of the DAP probe's library that this class calls */
    @Library(LIBRARY)
    public static class DAPLibrary {
        static {
            // Binds the native declarations below to the library named in @Library when this class
            // is first initialised.
            BridJ.register();
        }

        public static native int DAP_GetProbes(Pointer<Integer> serialNumbers, int maxProbes);

        public static native int DAP_Connect(int serialNumber, int speedKHz, Pointer<Byte> device);

        public static native void DAP_Disconnect();

        public static native int DAP_Download(Pointer<Byte> fileName);

        public static native int DAP_Erase();

        public static native int DAP_Reset();

        public static native void DAP_Go();

        public static native int DAP_ReadMem(int address, int numBytes, Pointer<Byte> data);
    }

    private MikroelectronicaDLL() {
    }

    public static void checkAvailabilityAndLoad() throws DebuggerExceptions {
        try {
            // IOException or UnsatisfiedLinkError becomes a DebuggerExceptions, and instance then
            // stays unset.
            BridJ.getNativeLibrary(LIBRARY);
        } catch (IOException | UnsatisfiedLinkError e) {
            throw new DebuggerExceptions("DAP probe library not found: " + e.getMessage());
        }
        // A repeated call keeps the existing instance.
        if (instance == null) {
            instance = new MikroelectronicaDLL();
        }
    }

    public static MikroelectronicaDLL getInstance() {
        return instance;
    }

    public List<EmulatorConnectInfo> getListOfEmulator() {
        Pointer<Integer> serialNumbers = Pointer.allocateInts(MAX_PROBES);
        // The native call returns how many serial numbers it wrote, and only that many are read
        // back, so a count of 0 or below gives an empty list.
        int count = DAPLibrary.DAP_GetProbes(serialNumbers, MAX_PROBES);
        List<EmulatorConnectInfo> result = new LinkedList<>();
        for (int i = 0; i < count; i++) {
            result.add(new EmulatorConnectInfo(serialNumbers.get(i)));
        }
        return result;
    }

    /** The DAP probe talks SWD only, so typeOfConnection is not used. */
    public void connect(Debugger2ControllerConnectionType typeOfConnection, int speedOfConnection, EmulatorConnectInfo emulator,
            Device device) throws DebuggerExceptions {
        // Any nonzero result counts as failure here. The calls below fail only on a negative
        // result.
        if (DAPLibrary.DAP_Connect(emulator.getSerialNumber(), speedOfConnection, Pointer.pointerToCString(device.getSeggerName())) != 0) {
            throw new DebuggerExceptions("Could not connect to target through DAP probe " + emulator.getSerialNumberString());
        }
    }

    public void downloadFile(String sFileName_path, int DestinationAddr) throws DebuggerExceptions {
        // DestinationAddr is not passed on; the native side gets only the file name.
        int result = DAPLibrary.DAP_Download(Pointer.pointerToCString(sFileName_path));
        if (result < 0) {
            throw new DebuggerExceptions(String.format("Programming %s failed (%d)", sFileName_path, result));
        }
        // After a good download the part is reset and started. If the reset fails, it throws and
        // go is skipped.
        reset();
        go();
    }

    public void eraseChip() throws DebuggerExceptions {
        if (DAPLibrary.DAP_Erase() < 0) {
            throw new DebuggerExceptions("Failure during erase. ");
        }
    }

    public void reset() throws DebuggerExceptions {
        if (DAPLibrary.DAP_Reset() < 0) {
            throw new DebuggerExceptions("Error while resetting the target");
        }
    }

    public void go() {
        DAPLibrary.DAP_Go();
    }

    public void disconnect() {
        DAPLibrary.DAP_Disconnect();
    }

    public void readMemory(long startAddress, byte[] data) throws DebuggerExceptions {
        // The bytes land in a native buffer first and are copied into data only on success, so
        // data is unchanged when the read fails.
        Pointer<Byte> readBuffer = Pointer.allocateBytes(data.length);
        // The address is cast to int, so only its low 32 bits reach the library; 0x10000FF0 passes
        // unchanged.
        if (DAPLibrary.DAP_ReadMem((int) startAddress, data.length, readBuffer) < 0) {
            throw new DebuggerExceptions("Error when reading from the target");
        }
        readBuffer.getBytes(data);
    }
}
