package jlinkarm;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Array;
import org.bridj.ann.Field;
import org.bridj.ann.Library;

/**
 * SEGGER's 264-byte JLINKARM_EMU_CONNECT_INFO; only the serial number, its first field, is read.
 */
@Library("jlinkarm")
public class JLINKARM_EMU_CONNECT_INFO extends StructObject {
	static {
		BridJ.register();
	}

	public JLINKARM_EMU_CONNECT_INFO() {
		super();
	}

	public JLINKARM_EMU_CONNECT_INFO(Pointer<? extends StructObject> pointer) {
		super(pointer);
	}

	@Field(0)
	public int SerialNumber() {
		return this.io.getIntField(this, 0);
	}

	/** the fields after the serial number */
	@Field(1)
	@Array({ 260 })
	public Pointer<Byte> rest() {
		return this.io.getPointerField(this, 1);
	}
}
