/*
 * Checks that memory images load by file extension into merged sections, that a checksum can be
 * written into them, and that writing them back keeps the other records. Each test writes its
 * input under the temporary directory with write, loads it through MemoryDataFile.loadDataFile or
 * MemoryData.readFile, changes the MemoryData from getData, then rereads the written file and
 * compares against arrays built by bytes and le. The last test captures what Version.main prints
 * by swapping System.out.
 */
package com.belvozo.XMCFlasher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryDataFileTest {
    /** 0x00..0x0F at 0x08000000, the default magic number after it, start address 0x08000101 */
    static final String HEX = ":020000040800F2\n:10000000000102030405060708090A0B0C0D0E0F78\n"
            + ":04001000FECABAFA70\n:0400000508000101ED\n:00000001FF\n";
    /** the same bytes with the magic number 0x12345678 */
    static final String SREC = "S00600004844521B\nS31508000000000102030405060708090A0B0C0D0E0F6A\n"
            + "S3090800001078563412CA\nS70508000101F0\n";
    /** CRC-32 (IEEE 802.3, most significant bit first, no final inversion) of 0x00..0x0F */
    static final int CHECKSUM = 0xFC57DD85;

    /**
     * JUnit injects a new temporary directory before each test and deletes it afterwards, so files
     * written by different tests cannot collide.
     */
    @TempDir
    Path dir;

    /**
     * Replaces any earlier file of the same name and returns its path; Files.writeString encodes
     * the text as UTF-8.
     */
    Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    /**
     * Returns to minus from bytes, each holding the low eight bits of its own value, so bytes(4,
     * 8) is 04 05 06 07; equal bounds give an empty array and from greater than to throws
     * NegativeArraySizeException.
     */
    static byte[] bytes(int from, int to) {
        byte[] bytes = new byte[to - from];
        for (int i = from; i < to; i++) {
            bytes[i - from] = (byte) i;
        }
        return bytes;
    }

    /**
     * Little-endian order, so le(0x12345678) gives 78 56 34 12, which is how the tests expect the
     * checksum to lie in memory.
     */
    static byte[] le(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    @Test
    void readsEveryExtensionIntoOneMergedSection() throws Exception {
        for (String name : List.of("a.hex", "a.srec", "a.s19", "a.mot", "a.s")) {
            Path file = write(name, name.endsWith(".hex") ? HEX : SREC);
            // Each file is read through both the extension-based loader and MemoryData.readFile,
            // so both paths must agree on a single section at the same start.
            for (MemoryData data : List.of(MemoryDataFile.loadDataFile(file).getData(), MemoryData.readFile(file.toFile()))) {
                assertEquals(1, data.getAllSections().size(), name);
                MemoryData.Section section = data.getAllSections().get(0);
                assertEquals(0x08000000L, section.getAddressStart());
                // Only the first 16 bytes are compared because the section also holds the four
                // magic-number bytes after them.
                assertArrayEquals(bytes(0, 16), Arrays.copyOf(section.getData(), 16), name);
            }
        }
    }

    @Test
    void checksumReplacesTheMagicNumberAndIsWrittenBack() throws Exception {
        Path hex = write("a.hex", HEX);
        MemoryDataFile hexFile = MemoryDataFile.loadDataFile(hex);
        // Both files must yield the same CHECKSUM although their magic values differ.
        assertEquals(CHECKSUM, hexFile.getData().addCheckSum(0xFABACAFE));
        hexFile.writeFileData(hex);
        assertTrue(Files.readString(hex).contains(":0400000508000101ED"), "start address kept");
        // Bytes 16 to 19 of the reread section, where the magic number was, must now hold the
        // checksum in little-endian order.
        assertArrayEquals(le(CHECKSUM), Arrays.copyOfRange(MemoryData.readFile(hex.toFile()).getAllSections().get(0).getData(), 16, 20));

        Path srec = write("a.srec", SREC);
        MemoryDataFile srecFile = MemoryDataFile.loadDataFile(srec);
        assertEquals(CHECKSUM, srecFile.getData().addCheckSum(0x12345678));
        srecFile.writeFileData(srec);
        String written = Files.readString(srec);
        // The header record and the start-address record must survive the rewrite unchanged.
        assertTrue(written.startsWith("S00600004844521B") && written.contains("S70508000101F0"), written);
        assertArrayEquals(le(CHECKSUM), Arrays.copyOfRange(MemoryData.readFile(srec.toFile()).getAllSections().get(0).getData(), 16, 20));
    }

    @Test
    void checksumAtEndExtendsTheLastSection() throws Exception {
        // S1 and S2 records, written back as S2 records
        Path file = write("a.s19", "S1131000000102030405060708090A0B0C0D0E0F64\nS214011000000102030405060708090A0B0C0D0E0F62\nS9031001EB\n");
        MemoryDataFile dataFile = MemoryDataFile.loadDataFile(file);
        MemoryData data = dataFile.getData();
        assertEquals(2, data.getAllSections().size());
        // The reread last address is expected to count the four bytes appended after the last
        // section.
        data.addCheckSumAtEnd();
        dataFile.writeFileData(file);
        MemoryData reread = MemoryData.readFile(file.toFile());
        assertEquals(0x011013L, reread.getLastAddress());
        assertTrue(Files.readString(file).contains("S804001001EA"));
    }

    @Test
    void mergeJoinsTouchingSectionsAndFillGapJoinsTheRest() throws Exception {
        MemoryData data = new MemoryData();
        data.add(0x1004, bytes(4, 8));
        data.add(0x1000, bytes(0, 4));
        data.add(0x1010, bytes(16, 20));
        // Sections are joined only where one ends right before the next: 0x1000..0x1003 and
        // 0x1004..0x1007 become one, although they were added out of order, while 0x1010 stays
        // apart.
        data.merge();
        assertEquals(2, data.getAllSections().size());
        assertArrayEquals(bytes(0, 8), data.getAllSections().get(0).getData());
        // Filling 0x1008..0x100F with 0xFF leaves one 20-byte section.
        data.fillGapAndMerge((byte) 0xFF);
        byte[] expected = bytes(0, 20);
        Arrays.fill(expected, 8, 16, (byte) 0xFF);
        assertArrayEquals(expected, data.getAllSections().get(0).getData());
    }

    @Test
    void errorPaths() throws Exception {
        // The overlap must be reported by loadDataFile itself, not by a later merge.
        assertEquals("Sections are overlapping", assertThrows(DebuggerExceptions.class, () -> MemoryDataFile
                .loadDataFile(write("o.hex", ":020000041000EA\n:10100000000102030405060708090A0B0C0D0E0F68\n:0410080000010203DE\n:00000001FF\n")))
                .getMessage());
        // Altering the checksum digits of the first record must fail with a message naming that
        // line.
        assertTrue(assertThrows(DebuggerExceptions.class, () -> MemoryDataFile.loadDataFile(write("c.hex", HEX.replace("F2", "F3"))))
                .getMessage().contains("line 1"));
        // Unknown extensions, including one that merely starts with .hex, are rejected even though
        // the content is valid.
        for (String name : List.of("a.bin", "a.hex2")) {
            File file = write(name, HEX).toFile();
            assertThrows(DebuggerExceptions.class, () -> MemoryDataFile.loadDataFile(file.toPath()));
        }
        assertThrows(DebuggerExceptions.class, () -> MemoryData.readFile(write("a.bin", HEX).toFile()));

        // Six bytes, unlike the eight below, make both checksum methods throw.
        MemoryData odd = new MemoryData();
        odd.add(0, bytes(0, 6));
        assertThrows(DebuggerExceptions.class, () -> odd.addCheckSum(0xFABACAFE));
        assertThrows(DebuggerExceptions.class, () -> odd.addCheckSumAtEnd());
        MemoryData data = new MemoryData();
        data.add(0, bytes(0, 8));
        // Eight bytes without the magic value fail as not found; adding it at both 0x100 and 0x200
        // then fails as ambiguous.
        assertTrue(assertThrows(DebuggerExceptions.class, () -> data.addCheckSum(0xFABACAFE)).getMessage().contains("not found"));
        data.add(0x100, le(0xFABACAFE));
        data.add(0x200, le(0xFABACAFE));
        assertEquals("Multiple magic numbers", assertThrows(DebuggerExceptions.class, () -> data.addCheckSum(0xFABACAFE)).getMessage());
    }

    @Test
    void versionMainPrintsTheVersion() {
        // The original stream is restored in finally so later tests print normally even if main
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Exact equality means main must print the version with no trailing newline.
        assertEquals(Version.getVersion(), printed.toString());
    }
}
