package com.belvozo.XMCFlasher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The XMC parts the program knows, named as J-Link names them: part, dash, flash size in KiB.
 * XMC1000 parts have a Boot Mode Index (BMI), XMC4000 parts don't.
 */
public class Device {
    private static final String[][] PARTS = {
            { "XMC1100", "0008", "0016", "0032", "0064" },
            { "XMC1201", "0016", "0032", "0064", "0128", "0200" },
            { "XMC1202", "0016", "0032" },
            { "XMC1203", "0016", "0032", "0064", "0128", "0200" },
            { "XMC1301", "0008", "0016", "0032", "0064", "0128", "0200" },
            { "XMC1302", "0032", "0064", "0128", "0200" },
            { "XMC1402", "0032", "0064", "0128", "0200" },
            { "XMC1403", "0064", "0128", "0200" },
            { "XMC1404", "0064", "0128", "0200" },
            { "XMC4100", "0064", "0128" },
            { "XMC4104", "0064", "0128" },
            { "XMC4108", "0064" },
            { "XMC4200", "0256" },
            { "XMC4300", "0256" },
            { "XMC4400", "0256", "0512" },
            { "XMC4402", "0256" },
            { "XMC4500", "0768", "1024" },
            { "XMC4502", "0768" },
            { "XMC4504", "0512" },
            { "XMC4700", "1536", "2048" },
            { "XMC4800", "1024", "1536", "2048" } };

    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();

    static {
        for (String[] part : PARTS) {
            for (int i = 1; i < part.length; i++) {
                String name = part[0] + "-" + part[i];
                DEVICES.put(name, new Device(name, part[0].startsWith("XMC1")));
            }
        }
    }

    private final String name;
    private final boolean bmiPresent;

    private Device(String name, boolean bmiPresent) {
        this.name = name;
        this.bmiPresent = bmiPresent;
    }

    /** @return the part with that name, null when unknown */
    public static Device getDeviceByUserName(String userName) {
        return DEVICES.get(userName);
    }

    public static List<String> getAllAvailableDevices() {
        return new ArrayList<>(DEVICES.keySet());
    }

    public boolean isBMIPresent() {
        return bmiPresent;
    }

    /** the name given to the J-Link library as "device = NAME" */
    public String getSeggerName() {
        return name;
    }
}
