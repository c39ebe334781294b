package com.belvozo.XMCFlasher;

/**
 * A connected probe, known by its serial number.
 */
public class EmulatorConnectInfo {
    private final int serialNumber;

    public EmulatorConnectInfo(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public String getSerialNumberString() {
        return Integer.toUnsignedString(serialNumber);
    }
}
