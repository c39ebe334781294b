package com.belvozo.XMCFlasher.scripting;

import com.belvozo.XMCFlasher.DebuggerExceptions;
import com.belvozo.XMCFlasher.DebuggerTarget;
import com.belvozo.XMCFlasher.Device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Chip level access through a connected debugger.
 */
public class Debugger {
    /** where the XMC1000 parts (the ones with a BMI) hold their 16-byte unique chip ID */
    private static final long XMC1000_UNIQUE_ID_ADDRESS = 0x10000FF0L;
    /** where the start-up software of the XMC4000 parts copies it: the start of DSRAM1 */
    private static final long XMC4000_UNIQUE_ID_ADDRESS = 0x20000000L;
    private static final int UNIQUE_ID_LENGTH = 16;

    private final DebuggerTarget debugger;
    private Device selectedDevice;

    public Debugger(DebuggerTarget debugger) {
        this.debugger = debugger;
    }

    public void setSelectedDevice(String deviceName) throws DebuggerExceptions {
        Device device = Device.getDeviceByUserName(deviceName);
        if (device == null) {
            throw new DebuggerExceptions(String.format("%s device doesn't exist", deviceName));
        }
        selectedDevice = device;
    }

    /** @return the 16 bytes of the selected part's unique chip ID, little endian */
    public ByteBuffer readUniqueId() throws DebuggerExceptions {
        byte[] uniqueId = new byte[UNIQUE_ID_LENGTH];
        debugger.readMemory(selectedDevice.isBMIPresent() ? XMC1000_UNIQUE_ID_ADDRESS : XMC4000_UNIQUE_ID_ADDRESS, uniqueId);
        return ByteBuffer.wrap(uniqueId).order(ByteOrder.LITTLE_ENDIAN);
    }
}
