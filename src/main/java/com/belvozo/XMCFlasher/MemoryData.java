/*
 * Holds a firmware image as a list of address-ranged byte sections, loaded from Intel HEX or
 * S-record files. Sections are appended with add; merge then sorts them, rejects overlaps and
 * joins contiguous ones, and fillGapAndMerge also pads the gaps so that a single section remains.
 * addCheckSum and addCheckSumAtEnd run a CRC-32 over all section bytes in list order. The first
 * writes the result over a magic-number word, the second appends it to the last section. Because
 * the CRC follows list order, its value depends on whether merge has sorted the sections.
 * compareAgainstTarget reads each section back from the target and compares.
 */
package com.belvozo.XMCFlasher;

import com.belvozo.XMCFlasher.intelhex.IntelHexFormat;
import com.belvozo.XMCFlasher.srecord.SRecordFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

public class MemoryData {

    /**
     * A contiguous byte run whose end address is inclusive, e.g. start 0x1000 with 16 bytes gives
     * end 0x100F.
     */
    public static class Section{
        private long addrStart;
        private long addrEnd;
        private byte[] data;

        public Section(long start, byte[] data) {
            this.addrStart = start;
        	this.addrEnd=start + data.length-1;
        	this.data = data;
        }

        public int getLength(){
        	// Derived from the bounds rather than data.length; the two stay equal because addData
        	// updates both.
        	return (int) (addrEnd - addrStart+1);
        }

        public long getAddressStart(){
            return addrStart;
        }

        public long getAddressEnd(){
            return addrEnd;
        }
        /**
         * Grows the section at its end by copying into a new array and moving addrEnd by the added
         * length; callers must ensure the new bytes really belong right after addrEnd.
         */
        private void addData(byte []data2Add){
        	int data2AddLenght = data2Add.length;
        	this.addrEnd+=data2AddLenght;
        	int origDataLenght = this.data.length;
        	byte []newData = new byte[origDataLenght+data2AddLenght];
        	System.arraycopy(this.data, 0, newData, 0, origDataLenght);
        	System.arraycopy(data2Add, 0, newData, origDataLenght, data2AddLenght);
        	data=newData;
    	}

		/**
		 * Two uppercase hex digits per byte; Formatter maps negative bytes to 0x80..0xFF, so
		 * (byte)-2 gives "FE".
		 */
		public String getHexData() {
			StringBuilder resultBuilder=new StringBuilder(data.length);
			for(byte b:data){
				resultBuilder.append(String.format("%02X", b));
			}
        	return resultBuilder.toString();
		}
		
		@Override
		public String toString() {
            return String.format("0x%08x:0x%08x (%dB)",addrStart,addrEnd, getLength());
		}
		/**
		 * Returns the backing array itself, which addCheckSum writes the checksum into.
		 */
		public byte[] getData(){
            return data;
        }
	  }
    
    /**
     * The extension is the text after the last dot; a name starting with its only dot, such as
     * ".hex", has no extension and is rejected.
     */
    public static MemoryData readFile(File file) throws DebuggerExceptions {
		// check file format using the file extension
		String extension = "";

		int i = file.getName().lastIndexOf('.');
		if (i > 0) {
			extension = file.getName().substring(i + 1);
		}
		MemoryData fileData;
		// Tested before the S-record extensions, so an extension containing "hex" always goes to
		// the Intel HEX reader.
		if (extension.contains("hex")) {
			
			fileData = new IntelHexFormat(file.toPath()).getData();
		} else if (extension.contains("srec") || extension.contains("s19") || extension.contains("mot")
			|| extension.contains("s")) {
			fileData = new SRecordFormat(file.toPath()).getData();
		} else {
			throw new DebuggerExceptions("Unrecognized file extension");
		}
		return fileData;
	}

	// one table driven CRC-32 (IEEE 802.3) step, most significant bit first
	private int optimizedCheckum(byte element, int register) {
		// The register's top byte xor the input selects the table entry; & 0xff keeps the index in
		// 0..255 even for negative bytes.
		int t = ((register >>> 24) ^ element) & 0xff;
		register = register << 8;
		register ^= ChecksumIEEE8023.TABLE[t];
		return register;
	}
	/**
	 * CRC starts from 0 with no final inversion and covers every section in list order; the result
	 * is appended little-endian to the last section, extending its end address by 4.
	 */
	public int addCheckSumAtEnd() throws DebuggerExceptions{
		int checksum=0;
		for(Section sec:sections){
			// Every section must be a whole number of 32-bit words; one odd-length section aborts
			// before anything is changed.
			if (sec.getLength()%4!=0){
				throw new DebuggerExceptions(String.format("The lenght of data section starting at 0x%X is not a multiple of 4 (%d)", sec.getAddressStart(),sec.getLength()));
			}
			for(int index=0; index < sec.data.length; index++) {
					checksum = optimizedCheckum(sec.data[index],checksum);
				}
		}
		// Little-endian storage, e.g. checksum 0x12345678 becomes bytes 78 56 34 12.
		byte[] checksumByteArray = new byte[4];
		ByteBuffer.wrap(checksumByteArray).order(ByteOrder.LITTLE_ENDIAN)
			.putInt(0, checksum);
		Section last_section = sections.get(sections.size()-1);
		last_section.addData(checksumByteArray);
		return checksum;
	}
	/**
	 * Like addCheckSumAtEnd, but the 4-byte word equal to magicNumber is left out of the CRC and
	 * then overwritten in place with the result.
	 */
	public int addCheckSum(int magicNumber) throws DebuggerExceptions{
		int checksum=0;
		Section sectionContainingMagicNumber = null;
		int startMagicNumberIndex = 0;
		
		for(Section sec:sections){
			if (sec.getLength()%4!=0){
				throw new DebuggerExceptions(String.format("The lenght of data section starting at 0x%X is not a multiple of 4 (%d)", sec.getAddressStart(),sec.getLength()));
			}
			// The magic number is searched at every byte offset, not only at multiples of 4, read
			// as little-endian: bytes FE CA BA FA match 0xFABACAFE.
			ByteBuffer dataBuffer = ByteBuffer.wrap(sec.data).order(ByteOrder.LITTLE_ENDIAN);
			for(int index=0; index < sec.data.length;) {
				// check for magic number 
				if (index <= sec.data.length - 4 && dataBuffer.getInt(index) == magicNumber) {
					// A second match anywhere fails the whole operation, since the checksum
					// location would be ambiguous.
					if (sectionContainingMagicNumber != null) {
						throw new DebuggerExceptions("Multiple magic numbers");
					}
					sectionContainingMagicNumber=sec;
					startMagicNumberIndex=index;
					// Skipping the whole word keeps the placeholder bytes out of the CRC.
					index+=4;
					
				}
				else{
					checksum = optimizedCheckum(dataBuffer.get(index),checksum);
					index++;
				}
			}
		}
		// Nothing has been modified yet when this throws, so the data stays as loaded.
		if (sectionContainingMagicNumber==null){
			throw new DebuggerExceptions(String.format("Magic number 0x%S not found", Integer.toHexString(magicNumber)));
			}

        // Written at the recorded offset in the same little-endian order used to find the magic
        // number.
        ByteBuffer.wrap(sectionContainingMagicNumber.getData())
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(startMagicNumberIndex,checksum);
		return checksum;
	}


    LinkedList <Section> sections;

    public long getLastAddress()
    {
        // Inclusive end of whatever section is last in the list; only after merge is that the
        // highest address.
        return this.sections.get(sections.size()-1).addrEnd;
    }

    /**
     * No overlap or order checks happen here; they are deferred to merge.
     */
    public void add(long start, byte[] data){
        this.sections.add(new Section(start,data));

    }
    
    /**
     * Sorting by start then end puts equal starts next to each other, so the overlap check only
     * needs neighbouring pairs.
     */
    public void merge() throws DebuggerExceptions{
        this.sections.sort((a,b)->{
            if (a.addrStart == b.addrStart){
                    return Long.compare(a.addrEnd, b.addrEnd);
            }
            else {
                    return Long.compare(a.addrStart, b.addrStart);
            }
        });

        // Check overlapp
        for(int index = 0; index < this.sections.size()-1; index++){
    		Section target_section = this.sections.get(index);
    		Section next_section = this.sections.get(index+1);
    		// After sorting, any overlap shows as a section ending at or past the next one's
    		// start.
    		if (target_section.addrStart == next_section.addrStart || target_section.addrEnd >= next_section.addrStart) {
                    throw new DebuggerExceptions("Sections are overlapping");
    		}

        }
        Iterator<Section> sectionIterator   = this.sections.iterator();
        // Fails with NoSuchElementException when there are no sections.
        Section currentSection=sectionIterator.next();
        while (sectionIterator.hasNext()){
        	Section nextSection = sectionIterator.next();
        	// Contiguous means the next start directly follows this end, e.g. 0x0..0xF and
        	// 0x10..0x1F become 0x0..0x1F; currentSection is kept so a chain of runs folds into
        	// one.
        	if (currentSection.addrEnd == nextSection.addrStart - 1) {
                currentSection.addData(nextSection.data);
                sectionIterator.remove();
            }
        	else{
        		currentSection = nextSection;
        	}
        }
    }

    /**
     * Counts data bytes only; gaps between sections are not included.
     */
    public long getDataSize(){
        return this.sections.stream().collect(Collectors.summingLong(Section::getLength));
        
    }

    /**
     * Returns the live list, so callers' changes affect this object.
     */
    public List<Section> getAllSections(){
            return this.sections;
    }

	/**
	 * Reads exactly each section's range from the target and stops at the first mismatch.
	 */
	public boolean compareAgainstTarget(DebuggerTarget debugger) throws DebuggerExceptions {
		for (Section sec : sections) {
			byte[] buffer = new byte[sec.getLength()];
			debugger.readMemory(sec.addrStart, buffer);
			if (!Arrays.equals(sec.data, buffer)) {
				return false;
			}
		}
		return true;
	}
    public MemoryData(){
        this.sections = new LinkedList<>();
    }
    /**
     * Relies on merge having joined all contiguous sections, so every remaining neighbour has a
     * gap of at least one byte.
     */
    public void fillGapAndMerge( byte fillValue) throws DebuggerExceptions{
        this.merge();
    	ListIterator<Section> sectionsIterator   = this.sections.listIterator();
        Section currentSection=sectionsIterator.next();
        while (sectionsIterator.hasNext()){
        	Section nextSection = sectionsIterator.next();
        	assert (currentSection.addrEnd != nextSection.addrStart - 1);
        	// Gap size between the inclusive end and the next start, e.g. end 0x0F and start 0x20
        	// give 16 fill bytes.
        	final int lenght = (int) (nextSection.addrStart-currentSection.addrEnd -1);
        	byte[]data = new byte[lenght];
        	Arrays.fill(data, fillValue);
            currentSection.addData(data);
            currentSection.addData(nextSection.data);
            sectionsIterator.remove();
        }
    	// Every later section has been absorbed into the first, leaving exactly one.
    	assert(this.sections.size()==1);
    }
    public String toString(){
        StringBuilder sb = new StringBuilder();
        for(Section section: this.sections){
            sb.append(section).append("\r\n");

        }
        return sb.toString();
    }

}
