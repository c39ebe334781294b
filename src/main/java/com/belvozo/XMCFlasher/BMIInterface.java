/*
 * Declares the Boot Mode Index choices and the two calls that read and write them through a probe.
 * BMIMode pairs each mode with its 16-bit field value. fieldValue2BMIMode maps a raw value back to
 * its mode. getAvailableValues gives the modes a user may pick for setBMI, and is empty when the
 * part has no BMI.
 */
package com.belvozo.XMCFlasher;

/**
 * A debugger that reads and sets the Boot Mode Index of XMC1000 parts.
 */
public interface BMIInterface {

    enum BMIMode {
        ASC_BSL(0xFFC0),
        USER_PRODUCTIVE(0xF8C1),
        USER_DEBUG_SWD0(0xF8C3),
        USER_DEBUG_SPD0(0xF9C3),
        USER_DEBUG_SWD1(0xFAC3),
        USER_DEBUG_SPD1(0xFBC3),
        USER_HAR_SWD0(0xF8C7),
        USER_HAR_SPD0(0xF9C7),
        USER_HAR_SWD1(0xFAC7),
        USER_HAR_SPD1(0xFBC7);

        private static final int DEBUG_ENABLED = 0x02;

        private final int fieldValue;

        BMIMode(int fieldValue) {
            this.fieldValue = fieldValue;
        }

        public int getFieldValue() {
            return fieldValue;
        }

        /** debug and halt after reset modes enable the debugger; productive and ASC_BSL don't */
        public boolean isDebuggerEnabled() {
            // Only bit 1 of the field is tested. For USER_DEBUG_SWD0, 0xF8C3 & 0x02 is 2, so it is
            // true. For USER_PRODUCTIVE, 0xF8C1 & 0x02 is 0, so it is false.
            return (fieldValue & DEBUG_ENABLED) != 0;
        }

        public static String[] getAllNames() {
            BMIMode[] modes = values();
            String[] names = new String[modes.length];
            for (int i = 0; i < modes.length; i++) {
                names[i] = modes[i].name();
            }
            return names;
        }

        /** @return the modes the part supports, in declaration order */
        public static BMIMode[] getAvailableValues(Device device) {
            // An XMC4000 part gets an empty array, so a choice built from it offers nothing.
            return device.isBMIPresent() ? values() : new BMIMode[0];
        }

        public static BMIMode fieldValue2BMIMode(int value) throws DebuggerExceptions {
            for (BMIMode mode : values()) {
                if (mode.fieldValue == value) {
                    return mode;
                }
            }
            // A value matching none of the ten modes throws instead of returning null; for
            // example, 0x0000 gives "Unknown BMI value 0x0000".
            throw new DebuggerExceptions(String.format("Unknown BMI value 0x%04X", value));
        }
    }

    void setBMI(BMIMode value, EmulatorConnectInfo emulator) throws DebuggerExceptions;

    BMIMode getBMI(EmulatorConnectInfo emulator) throws DebuggerExceptions;
}
