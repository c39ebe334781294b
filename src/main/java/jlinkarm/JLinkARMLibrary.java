/*
 * Declares static native entry points into the jlinkarm library through BridJ, binding each Java
 * method to the library function of the same name. Text and buffers cross as BridJ pointers that
 * the caller allocates. The log callbacks passed to JLINKARM_OpenEx are subclasses of
 * JLINKARM_LOG. C truth values come back as byte and status codes as int, and callers must
 * interpret both.
 */
package jlinkarm;

import org.bridj.BridJ;
import org.bridj.Callback;
import org.bridj.Pointer;
import org.bridj.ann.Library;

/**
 * BridJ binding of the functions of SEGGER's J-Link library that the program calls.
 */
@Library("jlinkarm")
public class JLinkARMLibrary {
	static {
		// Binds every native method of this class when the class loads; until this runs, none of
		// them is linked to the library.
		BridJ.register();
	}

	/** log function given to JLINKARM_OpenEx: void (*)(const char* sErr) */
	public static abstract class JLINKARM_LOG extends Callback<JLINKARM_LOG> {
		/**
		 * sErr points at a NUL-terminated C string owned by the native side, so it should be read
		 * during the call.
		 */
		public abstract void apply(Pointer<Byte> sErr);
	}

	public static native int JLINKARM_GetDLLVersion();

	public static native byte JLINKARM_IsOpen();

	public static native void JLINKARM_Close();

	public static native int JLINKARM_EMU_SelectByUSBSN(int SerialNo);

	/**
	 * Both arguments are pointers to JLINKARM_LOG callbacks; the result is a C string pointer that
	 * the caller reads.
	 */
	public static native Pointer<Byte> JLINKARM_OpenEx(Pointer<JLINKARM_LOG> pfLog, Pointer<JLINKARM_LOG> pfErrorOut);

	/**
	 * sIn is a C command string, and sError is a caller buffer of BufferSize bytes that receives
	 * any error text.
	 */
	public static native int JLINKARM_ExecCommand(Pointer<Byte> sIn, Pointer<Byte> sError, int BufferSize);

	public static native int JLINKARM_TIF_Select(int Interface);

	public static native void JLINKARM_SetSpeed(int Speed);

	public static native int JLINKARM_Connect();

	public static native int JLINKARM_Reset();

	public static native int JLINK_EraseChip();

	public static native void JLINKARM_BeginDownload(int Flags);

	public static native int JLINK_DownloadFile(Pointer<Byte> sFileName, int Addr);

	public static native int JLINKARM_EndDownload();

	public static native int JLINKARM_WriteMemEx(int Addr, int NumBytes, Pointer<Byte> p, int Flags);

	public static native int JLINKARM_WriteMem(int Addr, int Count, Pointer<Byte> pData);

	/**
	 * NumItems counts elements, not bytes, here and in the U16 and U32 reads, so pData must hold
	 * that many elements of its type.
	 */
	public static native int JLINKARM_ReadMemU8(int Addr, int NumItems, Pointer<Byte> pData, Pointer<Byte> pStatus);

	public static native int JLINKARM_ReadMemU16(int Addr, int NumItems, Pointer<Short> pData, Pointer<Byte> pStatus);

	public static native int JLINKARM_ReadMemU32(int Addr, int NumItems, Pointer<Integer> pData, Pointer<Byte> pStatus);

	public static native int JLINKARM_ReadMem(int Addr, int NumBytes, Pointer<Byte> pData);

	public static native byte JLINKARM_IsConnected();

	public static native void JLINKARM_Go();

	public static native byte JLINKARM_Halt();

	/**
	 * paConnectInfo must point at room for at least MaxInfos structs, each laid out as
	 * JLINKARM_EMU_CONNECT_INFO with 264 bytes.
	 */
	public static native int JLINKARM_EMU_GetList(int HostIFs, Pointer<JLINKARM_EMU_CONNECT_INFO> paConnectInfo, int MaxInfos);

	public static native int JLINKARM_BMI_Get(Pointer<Integer> pBMIMode);

	public static native int JLINKARM_BMI_Set(int BMIMode);

	public static native byte JLINKARM_EMU_IsConnected();

	public static native byte JLINKARM_IsHalted();
}
