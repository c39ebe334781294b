package com.belvozo.XMCFlasher;

/**
 * Table of the CRC-32 of IEEE 802.3 (polynomial 0x04C11DB7), most significant bit first.
 */
public final class ChecksumIEEE8023 {
    private static final int POLYNOMIAL = 0x04C11DB7;

    public static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int register = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                register = (register & 0x80000000) != 0 ? (register << 1) ^ POLYNOMIAL : register << 1;
            }
            TABLE[i] = register;
        }
    }

    private ChecksumIEEE8023() {
    }
}
