package com.belvozo.XMCFlasher;

import com.belvozo.XMCFlasher.intelhex.IntelHexFormat;
import com.belvozo.XMCFlasher.srecord.SRecordFormat;

import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

public abstract class MemoryDataFile {

	public abstract MemoryData getData();
	public abstract void writeFileData(Writer writer) throws DebuggerExceptions;
	public abstract void writeFileData(Path outputFilePath) throws  DebuggerExceptions;
		
	public static MemoryDataFile loadDataFile(Path inputFilePath) throws DebuggerExceptions {
		MemoryDataFile dataFile;

	        // Unlike MemoryData.readFile, these globs need an exact extension, so "file.hex2" is
	        // rejected here.
	        PathMatcher srecFileMatcher = FileSystems.getDefault().getPathMatcher("glob:*.{srec,s19,mot,s}");
	        PathMatcher hexFileMatcher = FileSystems.getDefault().getPathMatcher("glob:*.hex");

		// S-record extensions are tested first; a name matching neither throws instead of
		// returning null.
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
