/*
 * Base for file formats that load a MemoryData image and write it back, plus shared helpers for
 * hex-text records. loadDataFile picks SRecordFormat or IntelHexFormat by file name. A subclass
 * exposes the parsed image through getData, and writeFileData(Path) opens the file and hands it to
 * the subclass's writeFileData(Writer). parseRecord and writeRecord share one checksum rule, so a
 * record written with a given checkSum passes parseRecord with the same value.
 */
package com.belvozo.XMCFlasher;

import com.belvozo.XMCFlasher.intelhex.IntelHexFormat;
import com.belvozo.XMCFlasher.srecord.SRecordFormat;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;

public abstract class MemoryDataFile {

	public abstract MemoryData getData();
	public abstract void writeFileData(Writer writer) throws DebuggerExceptions;
	/**
	 * The writer is closed by try-with-resources even on failure, and IOException is rethrown as
	 * DebuggerExceptions naming the path.
	 */
	public void writeFileData(Path outputFilePath) throws  DebuggerExceptions {
		try (Writer writer = Files.newBufferedWriter(outputFilePath)) {
			writeFileData(writer);
		} catch (IOException e) {
			throw new DebuggerExceptions(String.format("Unable to write %s: %s", outputFilePath, e));
		}
	}

	protected static List<String> readLines(Path inputFilePath) throws DebuggerExceptions {
		try {
			return Files.readAllLines(inputFilePath);
		} catch (IOException e) {
			throw new DebuggerExceptions(String.format("Unable to read %s: %s", inputFilePath, e));
		}
	}

	/**
	 * Decodes a record's hex pairs, checksum included, and checks that the low byte of their sum
	 * is checkSum (0 for Intel HEX, 0xFF for S-records).
	 */
	protected static byte[] parseRecord(String hexPairs, int lineNumber, int checkSum) throws DebuggerExceptions {
		// At least one byte and an even digit count are required, so an odd number of hex digits
		// is reported as malformed.
		if (hexPairs.length() < 2 || hexPairs.length() % 2 != 0) {
			throw new DebuggerExceptions(String.format("Malformed record at line %d", lineNumber));
		}
		byte[] record = new byte[hexPairs.length() / 2];
		int sum = 0;
		try {
			for (int i = 0; i < record.length; i++) {
				record[i] = (byte) Integer.parseInt(hexPairs.substring(2 * i, 2 * i + 2), 16);
				// Summing signed bytes gives the same low 8 bits as summing unsigned ones, which
				// is all the check below uses.
				sum += record[i];
			}
		} catch (NumberFormatException e) {
			throw new DebuggerExceptions(String.format("Malformed record at line %d", lineNumber));
		}
		// Example Intel HEX end record "00000001FF": 0+0+0+1+0xFF = 0x100, low byte 0, so it
		// passes with checkSum 0.
		if ((sum & 0xFF) != checkSum) {
			throw new DebuggerExceptions(String.format("Wrong checksum at line %d", lineNumber));
		}
		return record;
	}

	/** Writes prefix, the bytes as hex pairs and the checksum that parseRecord checks. */
	protected static void writeRecord(Writer writer, String prefix, byte[] bytes, int checkSum) throws IOException {
		StringBuilder line = new StringBuilder(prefix);
		int sum = 0;
		for (byte b : bytes) {
			line.append(String.format("%02X", b));
			sum += b;
		}
		// The last byte makes the low 8 bits of the total equal checkSum, e.g. one data byte 0x01
		// with checkSum 0 gives 0xFF.
		line.append(String.format("%02X", (checkSum - sum) & 0xFF)).append('\n');
		writer.write(line.toString());
	}

	/** the unsigned big-endian number in bytes[from..to[ */
	protected static long bigEndian(byte[] bytes, int from, int to) {
		long value = 0;
		for (int i = from; i < to; i++) {
			// Bytes from index from up to, but not including, to, e.g. {0x12, 0x34} gives 0x1234.
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
		
	public static MemoryDataFile loadDataFile(Path inputFilePath) throws DebuggerExceptions {
		MemoryDataFile dataFile;

	        PathMatcher srecFileMatcher = FileSystems.getDefault().getPathMatcher("glob:*.{srec,s19,mot,s}");
	        PathMatcher hexFileMatcher = FileSystems.getDefault().getPathMatcher("glob:*.hex");

		// Only the file name is matched, and the S-record patterns are tried first; any other
		// extension is rejected.
		if (srecFileMatcher.matches(inputFilePath.getFileName())) {
	        dataFile=new SRecordFormat(inputFilePath);
		}
		else
			if (hexFileMatcher.matches(inputFilePath.getFileName())) {

				dataFile=new IntelHexFormat(inputFilePath);
				
			}	
	    else{
	    	throw new DebuggerExceptions(String.format("Unsupported file format file:%s",inputFilePath));
	    }
	    return dataFile;
	}	
}
