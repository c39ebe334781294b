/*
 * Reads an Intel HEX file into a MemoryData and writes it back. The constructor walks the lines in
 * order and keeps a base address that extended address records change. It adds each data record at
 * base plus record address, stops at the first end-of-file record, and merges the sections at the
 * end. writeFileData writes an extended linear address record at each change of 64 KiB page. It
 * then writes data records of at most 16 bytes that never cross a page, the start record if one
 * was read, and the end record.
 */
package com.belvozo.XMCFlasher.intelhex;

import com.belvozo.XMCFlasher.DebuggerExceptions;
import com.belvozo.XMCFlasher.MemoryData;
import com.belvozo.XMCFlasher.MemoryDataFile;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Intel HEX file: data, end of file, extended segment and linear address, start segment and
 * linear address records.
 */
public class IntelHexFormat extends MemoryDataFile {
	private static final int DATA = 0, END_OF_FILE = 1, EXTENDED_SEGMENT = 2, START_SEGMENT = 3,
			EXTENDED_LINEAR = 4, START_LINEAR = 5;
	private static final int BYTES_PER_RECORD = 16;

	private final MemoryData data = new MemoryData();
	/** START_SEGMENT or START_LINEAR when the file gives a start address */
	private int startRecordType = -1;
	private long startAddress;

	public IntelHexFormat(Path inputFilePath) throws DebuggerExceptions {
		List<String> lines = readLines(inputFilePath);
		long baseAddress = 0;
		for (int index = 0; index < lines.size(); index++) {
			String line = lines.get(index).trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.charAt(0) != ':') {
				throw new DebuggerExceptions(String.format("Malformed record at line %d", index + 1));
			}
			// The bytes after ':' are the length, two address bytes, the type, the payload and one
			// more byte, so a 16-byte data record parses to 21 bytes.
			byte[] record = parseRecord(line.substring(1), index + 1, 0);
			int length = record[0] & 0xFF;
			if (record.length != length + 5) {
				throw new DebuggerExceptions(String.format("Wrong record length at line %d", index + 1));
			}
			long address = bigEndian(record, 1, 3);
			long value = bigEndian(record, 4, 4 + length);
			// The type is read as a signed byte; values above 0x7F come out negative and reach the
			// default error.
			int type = record[3];
			if (type == END_OF_FILE) {
				// Lines after the end-of-file record are never read.
				break;
			}
			switch (type) {
			case DATA:
				data.add(baseAddress + address, Arrays.copyOfRange(record, 4, 4 + length));
				break;
			case EXTENDED_SEGMENT:
				// A segment base is shifted by 4: 0x1000 gives 0x10000.
				baseAddress = value << 4;
				break;
			case EXTENDED_LINEAR:
				// A linear base is shifted by 16: 0x0800 gives 0x08000000.
				baseAddress = value << 16;
				break;
			case START_SEGMENT:
			case START_LINEAR:
				startRecordType = type;
				// Only the last start record read is kept.
				startAddress = value;
				break;
			default:
				throw new DebuggerExceptions(String.format("Unknown record type %d at line %d", type, index + 1));
			}
		}
		// merge runs only when there is data; a file without data records gives an empty
		// MemoryData.
		if (!data.getAllSections().isEmpty()) {
			data.merge();
		}
	}

	@Override
	public MemoryData getData() {
		return data;
	}

	private static void writeRecord(Writer writer, int type, long address, byte[] payload) throws IOException {
		ByteBuffer record = ByteBuffer.allocate(payload.length + 4);
		// The address is cut to its low 16 bits; the upper bits go in the extended linear record.
		record.put((byte) payload.length).putShort((short) address).put((byte) type).put(payload);
		writeRecord(writer, ":", record.array(), 0);
	}

	@Override
	public void writeFileData(Writer writer) throws DebuggerExceptions {
		try {
			// -1 matches no page, so the first data record is always preceded by an extended
			// linear record.
			long upperAddress = -1;
			for (MemoryData.Section section : data.getAllSections()) {
				byte[] bytes = section.getData();
				for (int offset = 0; offset < bytes.length;) {
					long address = section.getAddressStart() + offset;
					if (address >>> 16 != upperAddress) {
						upperAddress = address >>> 16;
						writeRecord(writer, EXTENDED_LINEAR, 0, ByteBuffer.allocate(2).putShort((short) upperAddress).array());
					}
					// a record stays inside its 64 KiB page
					int length = (int) Math.min(Math.min(BYTES_PER_RECORD, bytes.length - offset), 0x10000 - (address & 0xFFFF));
					// Example: 20 bytes at 0x0800FFF8 first give an 8-byte record up to the page
					// end. Then a page record for 0x0801 follows, and a 12-byte record at 0x0000.
					writeRecord(writer, DATA, address, Arrays.copyOfRange(bytes, offset, offset + length));
					offset += length;
				}
			}
			if (startRecordType >= 0) {
				// The start address goes out as 4 big-endian bytes, under the record type it was
				// read with.
				writeRecord(writer, startRecordType, 0, ByteBuffer.allocate(4).putInt((int) startAddress).array());
			}
			writeRecord(writer, END_OF_FILE, 0, new byte[0]);
		} catch (IOException e) {
			throw new DebuggerExceptions(e.toString());
		}
	}
}
