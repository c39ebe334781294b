/*
 * Runs the packaged jar as a separate process through JarRunner and checks its exit code, its
 * console output and the chip image it writes. The cases cover help, device listing, programming,
 * erasing, boot-mode setting, checksum insertion, scripts and error paths. Each test gets a fresh
 * temporary directory and JarRunner, so the chip image starts absent. Within a test the order of
 * runs matters, because later runs read the memory or boot mode that earlier runs left. Exit code
 * 0 means success and 255 means failure. The console test needs an X display with timeout and
 * xdotool on the PATH.
 */
package com.belvozo.XMCFlasher;

import static com.belvozo.XMCFlasher.MemoryDataFileTest.CHECKSUM;
import static com.belvozo.XMCFlasher.MemoryDataFileTest.HEX;
import static com.belvozo.XMCFlasher.MemoryDataFileTest.SREC;
import static com.belvozo.XMCFlasher.MemoryDataFileTest.bytes;
import static com.belvozo.XMCFlasher.MemoryDataFileTest.le;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {
    /**
     * An Intel HEX image whose extended linear address record sets the base to 0x10000000, so its
     * 16 bytes 00 to 0F land at 0x10001000; DesktopTest reuses it.
     */
    static final String XMC1100_HEX = ":020000041000EA\n:10100000000102030405060708090A0B0C0D0E0F68\n:00000001FF\n";

    @TempDir
    Path dir;
    JarRunner jar;

    @BeforeEach
    void setUp() {
        // Rebuilt before each test so that each test's chip image lives in that test's own
        // temporary directory.
        jar = new JarRunner(dir);
    }

    Path write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    void assertRuns(String expected, String... args) throws Exception {
        JarRunner.Result result = jar.run(args);
        // The program's output is the assertion message, so a failure shows what the program
        // printed.
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains(expected), result.output);
    }

    void assertFails(String expected, String... args) throws Exception {
        JarRunner.Result result = jar.run(args);
        // A failing run is expected to end with exactly 255, not just any non-zero code.
        assertEquals(255, result.exitCode, result.output);
        assertTrue(result.output.contains(expected), result.output);
    }

    @Test
    void helpAndDeviceList() throws Exception {
        assertRuns("-setBMI", "-h");
        assertRuns("-guishell", "-betaHelp");
        // The trailing space means the name must appear followed by a separator, not as the prefix
        // of a longer name.
        assertRuns("XMC1100-0064 ", "-listdevices");
        assertRuns("XMC4500-1024 ", "-listdevices");
    }

    @Test
    void programsHexAndSRecordFiles() throws Exception {
        // The -debugTool run is expected to log the loaded probe library version along with
        // programming over JTAG at speed 1000.
        assertRuns("Loaded JLink DLL 7.80.a", "-p", write("a.hex", HEX).toString(), "-d", "XMC4500-1024", "-i", "JTAG", "-s", "1000", "-debugTool");
        assertArrayEquals(bytes(0, 16), jar.memory(0x08000000L, 16));
        assertRuns("Programming", "-p", write("b.srec", SREC).toString(), "-d", "XMC4500-1024", "-i", "SWD");
        // SREC puts the word 0x12345678 at 0x08000010; le gives its little-endian bytes 78 56 34
        // 12.
        assertArrayEquals(le(0x12345678), jar.memory(0x08000010L, 4));
    }

    @Test
    void erases() throws Exception {
        // Programs data first so the erase has something to clear; an empty expected string
        // matches any output.
        assertRuns("", "-p", write("a.hex", HEX).toString(), "-d", "XMC4500-1024");
        assertRuns("Erasing", "-e", "-d", "XMC4500-1024");
        // le(-1) is four 0xFF bytes, which is what erased flash reads as, and also what memory
        // returns for bytes missing from the image.
        assertArrayEquals(le(-1), jar.memory(0x08000000L, 4));
    }

    @Test
    void bootModeIsSetAndReadBackAtTheNextConnect() throws Exception {
        Path file = write("a.hex", XMC1100_HEX);
        // The boot mode set here persists between runs of the jar, which the next run depends on.
        assertRuns("", "-setBMI", "USER_PRODUCTIVE", "-d", "XMC1100-0064");
        // In USER_PRODUCTIVE mode programming is refused, and the message reports the mode read
        // back at connect.
        assertFails("Present BMI mode is:\nUSER_PRODUCTIVE", "-p", file.toString(), "-d", "XMC1100-0064");
        assertRuns("", "-setBMI", "USER_HAR_SWD0", "-d", "XMC1100-0064");
        // After switching to USER_HAR_SWD0 the same file programs, at 0x10001000 as its address
        // record places it.
        assertRuns("", "-p", file.toString(), "-d", "XMC1100-0064");
        assertArrayEquals(bytes(0, 16), jar.memory(0x10001000L, 16));
    }

    @Test
    void addsChecksums() throws Exception {
        Path hex = write("a.hex", HEX);
        assertRuns("", "-addchecksum", hex.toString());
        // Adding a checksum to the HEX file is expected to append a 4-byte data record at offset
        // 0x0010, right after the 16 data bytes.
        assertTrue(Files.readString(hex).contains(":0400100085DD57FC37"));
        Path srec = write("a.mot", SREC);
        // With a magic number, the checksum replaces the word holding that value; in SREC that
        // word sits at bytes 16 to 20 of the first section, which the next line checks.
        assertRuns("", "-addchecksum", srec.toString(), "-magicnumber", "0x12345678");
        assertArrayEquals(le(CHECKSUM), Arrays.copyOfRange(MemoryData.readFile(srec.toFile()).getAllSections().get(0).getData(), 16, 20));
        Path end = write("b.hex", XMC1100_HEX);
        // With END, the checksum is appended instead, so the 16 data bytes of XMC1100_HEX grow to
        // 20.
        assertRuns("", "-addchecksum", end.toString(), "-magicnumber", "END");
        assertEquals(20, MemoryData.readFile(end.toFile()).getDataSize());
    }

    @Test
    void errorPaths() throws Exception {
        String hex = write("a.hex", HEX).toString();
        assertFails("-d XMC9999 device doesn't exist", "-p", hex, "-d", "XMC9999");
        assertFails("doesn't exist", "-p", dir.resolve("none.hex").toString(), "-d", "XMC4500-1024");
        assertFails("Unsupported file format", "-p", write("a.bin", HEX).toString(), "-d", "XMC4500-1024");
        assertFails("require -d", "-p", hex);
        assertFails("require -d", "-e");
        // Interface names are case-sensitive: "swd" is rejected, while "SWD" works elsewhere.
        assertFails("Invalid interface value", "-p", hex, "-d", "XMC4500-1024", "-i", "swd");
        assertFails("doesn't support USER_DEBUG_SWD0", "-setBMI", "USER_DEBUG_SWD0", "-d", "XMC4500-1024");
        // The environment map is shared by the remaining runs, so from here on the target is
        // empty, and after the next put there are no probes either.
        jar.environment.put("XMC_STUB_TARGET", "");
        assertFails("Could not connect to target.", "-p", hex, "-d", "XMC4500-1024");
        jar.environment.put("XMC_STUB_PROBES", "");
        assertFails("No emulator connected", "-p", hex, "-d", "XMC4500-1024");
        // The -dap probe type also reports no emulator when the probe list is empty.
        assertFails("No emulator connected", "-dap", "-e", "-d", "XMC4500-1024");
    }

    @Test
    void dapProbe() throws Exception {
        // -dap selects the other probe type, which is expected to list the same devices.
        assertRuns("XMC1100-0064 ", "-dap", "-listdevices");
        assertRuns("Programming", "-dap", "-p", write("a.hex", HEX).toString(), "-d", "XMC4500-1024");
        assertArrayEquals(bytes(0, 16), jar.memory(0x08000000L, 16));
        assertRuns("Erasing", "-dap", "-e", "-d", "XMC4500-1024");
        assertArrayEquals(le(-1), jar.memory(0x08000000L, 4));
    }

    @Test
    void runsScripts() throws Exception {
        // The script uses the bindings the program provides (commandLineArguments, SWD, JTAG,
        // getDeviceByUserName, USER_DEBUG_SWD0) and catches each failing download to print its
        // message.
        Path script = write("s.groovy", String.join("\n",
                "println commandLineArguments",
                "def probe = com.belvozo.XMCFlasher.SeggerDLL.getInstance()",
                "probe.connect(SWD, 1000, probe.getListOfEmulator()[0], getDeviceByUserName('XMC4500-1024'))",
                "probe.downloadFile(commandLineArguments[0], 0)",
                "byte[] memory = new byte[4]",
                "probe.readMemory(0x08000004L, memory)",
                "println 'memory ' + memory",
                "def debugger = new com.belvozo.XMCFlasher.scripting.Debugger(probe)",
                "debugger.setSelectedDevice('XMC4500-1024')",
                "println 'id ' + Long.toHexString(debugger.readUniqueId().getLong(0))",
                "println USER_DEBUG_SWD0.getFieldValue()",
                "try { probe.downloadFile(commandLineArguments[1], 0) } catch (e) { println e.message }",
                "probe.connect(JTAG, 1000, probe.getListOfEmulator()[0], getDeviceByUserName('XMC4500-1024'))",
                "try { probe.downloadFile(commandLineArguments[0] + '.bin', 0) } catch (e) { println e.message }",
                "probe.disconnect()",
                "try { probe.downloadFile(commandLineArguments[0], 0) } catch (e) { println e.message }"));
        // Inserts, before the end record, 16 bytes of 0x11 at 0x20000000 (extended address
        // 0x2000); the script's unique-id read then prints 1111111111111111.
        String hex = write("a.hex", HEX.replace(":00000001FF\n", "") + ":020000042000DA\n:1000000011111111111111111111111111111111E0\n:00000001FF\n").toString();
        String missing = dir.resolve("none.hex").toString();
        JarRunner.Result result = jar.run("-script", script.toString(), hex, missing);
        assertEquals(0, result.exitCode, result.output);
        // Expected lines in order: the argument list, bytes 4 to 7 read at 0x08000004, the id, and
        // the field value of USER_DEBUG_SWD0, followed by the messages for a missing file, a .bin
        // file and a download after disconnect.
        for (String printed : List.of("[" + hex + ", " + missing + "]\nmemory [4, 5, 6, 7]\nid 1111111111111111\n63683\n",
                "\nSpecified file could not be opened.\n", "\nFile format of selected file is not supported.\n",
                "\nDownload failed with error code -1.\n")) {
            assertTrue(result.output.contains(printed), result.output);
        }
        result = jar.run("-script", dir.resolve("none.groovy").toString());
        // A missing script must end with a non-zero code and name the script in the output.
        assertTrue(result.exitCode != 0 && result.output.contains("none.groovy"), result.output);
    }

    @Test
    void groovyConsoleRunsUntilItIsClosed() throws Exception {
        Process console = jar.start("-guishell");
        try {
            // --sync waits until a window titled exactly GroovyConsole exists, with timeout
            // bounding the wait to 60 s; the first output line is the window id.
            Process search = new ProcessBuilder("timeout", "60", "xdotool", "search", "--sync", "--name", "^GroovyConsole$").start();
            String window = new String(search.getInputStream().readAllBytes()).trim().split("\n")[0];
            assertTrue(!window.isEmpty(), "the console window opens");
            // waitFor returning false within 2 s shows the process is still alive while the window
            // is open.
            assertTrue(!console.waitFor(2, TimeUnit.SECONDS), "the program runs while the console is open");
            // File, then Exit
            new ProcessBuilder("xdotool", "mousemove", "--window", window, "19", "9", "click", "1").start().waitFor();
            // Gives the menu time to open before the key that picks Exit.
            Thread.sleep(1000);
            new ProcessBuilder("xdotool", "key", "x").start().waitFor();
            assertTrue(console.waitFor(30, TimeUnit.SECONDS), "closing the console ends the program");
            assertEquals(0, console.exitValue());
        } finally {
            // Runs even when an assertion fails, so a console that is still running is not left
            // behind; after a normal exit it has no effect.
            console.destroy();
        }
    }
}
