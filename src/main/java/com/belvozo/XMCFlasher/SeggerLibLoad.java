/*
 * Points BridJ at the usual J-Link install folder and, on Windows, picks the library file name by
 * JVM bitness. It then loads the library once to check that it is present, turning a failure into
 * a DebuggerExceptions.
 */
package com.belvozo.XMCFlasher;

import java.io.File;
import java.io.IOException;

import org.bridj.BridJ;

/**
 * Tells BridJ where SEGGER installs the J-Link library. BRIDJ_JLINKARM_LIBRARY (or the property
 * bridj.jlinkarm.library) points BridJ at another file.
 */
public class SeggerLibLoad {
    private static final String LIBRARY = "jlinkarm";

    public static void configureLoad() throws DebuggerExceptions {
        if (System.getProperty("os.name").startsWith("Windows")) {
            BridJ.addLibraryPath(System.getenv("ProgramFiles") + File.separator + "SEGGER" + File.separator + "JLink");
            // sun.arch.data.model is "64" on a 64-bit JVM; any other or missing value picks
            // JLinkARM.
            BridJ.setNativeLibraryActualName(LIBRARY, "64".equals(System.getProperty("sun.arch.data.model")) ? "JLink_x64" : "JLinkARM");
        } else {
            BridJ.addLibraryPath("/opt/SEGGER/JLink");
        }
        try {
            BridJ.getNativeLibrary(LIBRARY);
        } catch (IOException | UnsatisfiedLinkError e) {
            throw new DebuggerExceptions("SEGGER J-Link library not found, please install the J-Link software: " + e.getMessage());
        }
    }
}
