/*
 * Reads a Motorola S-record file into a MemoryData and writes it back. The constructor keeps the
 * S0 header bytes, adds each data record at its own address, and remembers the widest data address
 * seen and the last start address. It skips count records and merges the sections at the end.
 * writeFileData writes the header, then all data in records of at most 16 bytes in the widest
 * address form read. It ends with one start record whose type matches that width.
 */
package com.belvozo.XMCFlasher.srecord;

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
 * Motorola S-record file: S0 header, S1/S2/S3 data, S5/S6 count and S7/S8/S9 start address
 * records.
 */
public class SRecordFormat extends MemoryDataFile {
	private static final int BYTES_PER_RECORD = 16;

	private final MemoryData data = new MemoryData();
	private byte[] header = new byte[0];
	/** address bytes of the data records: 2 (S1), 3 (S2) or 4 (S3) */
	private int addressLength = 2;
	private long startAddress;

	public SRecordFormat(Path inputFilePath) throws DebuggerExceptions {
		List<String> lines = readLines(inputFilePath);
		for (int index = 0; index < lines.size(); index++) {
			String line = lines.get(index).trim();
			if (line.isEmpty()) {
				continue;
			}
			// A line must begin with 'S' and a digit; "S4" passes here and fails in the switch.
			if (line.length() < 2 || line.charAt(0) != 'S' || !Character.isDigit(line.charAt(1))) {
				throw new DebuggerExceptions(String.format("Malformed record at line %d", index + 1));
			}
			int type = line.charAt(1) - '0';
			byte[] record = parseRecord(line.substring(2), index + 1, 0xFF);
			// The first byte counts the bytes after it, so the parsed record is that count plus
			// one long.
			if (record.length != (record[0] & 0xFF) + 1) {
				throw new DebuggerExceptions(String.format("Wrong record length at line %d", index + 1));
			}
			// S1 and S9 have 2 address bytes, S2 and S8 3, S3 and S7 4
			int length = type <= 3 ? type + 1 : 11 - type;
			// end drops the last byte, so header and data payloads keep only the bytes before it.
			int end = record.length - 1;
			switch (type) {
			case 0:
				// Header bytes begin after the count byte and the two address bytes.
				header = Arrays.copyOfRange(record, 3, end);
				break;
			case 1:
			case 2:
			case 3:
				// A file that mixes S1 and S3 records is written back entirely as S3.
				addressLength = Math.max(addressLength, length);
				data.add(bigEndian(record, 1, 1 + length), Arrays.copyOfRange(record, 1 + length, end));
				break;
			case 5:
			case 6:
				// Count records hold nothing that is kept, and none are written back.
				break;
			case 7:
			case 8:
			case 9:
				// For S9 the length is 11 - 9 = 2; for S7 it is 4.
				startAddress = bigEndian(record, 1, 1 + length);
				break;
			default:
				throw new DebuggerExceptions(String.format("Unknown record type S%d at line %d", type, index + 1));
			}
		}
		if (!data.getAllSections().isEmpty()) {
			data.merge();
		}
	}

	@Override
	public MemoryData getData() {
		return data;
	}

	private static void writeRecord(Writer writer, int type, int addressLength, long address, byte[] payload)
			throws IOException {
		ByteBuffer record = ByteBuffer.allocate(1 + addressLength + payload.length);
		// The count covers the address, the payload and one byte beyond them.
		record.put((byte) (addressLength + payload.length + 1));
		// Address bytes go out most significant first: with 3 bytes, the shifts are 16, 8 and 0.
		for (int shift = 8 * (addressLength - 1); shift >= 0; shift -= 8) {
			record.put((byte) (address >>> shift));
		}
		writeRecord(writer, "S" + type, record.put(payload).array(), 0xFF);
	}

	@Override
	public void writeFileData(Writer writer) throws DebuggerExceptions {
		try {
			// The header goes out as S0 with a zero 2-byte address, even when it is empty.
			writeRecord(writer, 0, 2, 0, header);
			for (MemoryData.Section section : data.getAllSections()) {
				byte[] bytes = section.getData();
				for (int offset = 0; offset < bytes.length; offset += BYTES_PER_RECORD) {
					// The record type is addressLength minus 1: 2 bytes give S1 and 4 give S3.
					writeRecord(writer, addressLength - 1, addressLength, section.getAddressStart() + offset,
							Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + BYTES_PER_RECORD)));
				}
			}
			// 11 - addressLength pairs the start record with the data width: 2 gives S9, 3 gives
			// S8 and 4 gives S7. It is written even when the file had none, with address 0.
			writeRecord(writer, 11 - addressLength, addressLength, startAddress, new byte[0]);
		} catch (IOException e) {
			throw new DebuggerExceptions(e.toString());
		}
	}
}
