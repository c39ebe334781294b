package com.belvozo.XMCFlasher;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import jlinkarm.JLINKARM_EMU_CONNECT_INFO;
import jlinkarm.JLinkARMLibrary;

import org.bridj.Pointer;

/**
 * Class wrapping necessary function for the segger DLL
 */
public class SeggerDLL implements BMIInterface, DebuggerTarget {
    private static final Logger LOGGER = Logger.getLogger(MainAppController.class.getName());
    private static SeggerDLL seggerdll = null;
    private static ErrorLogCallBack errorLogCallBack;
    private static InfoDLLLogCallBack infoDLLLogCallBack;
    private static boolean isAvailable = false;

    public static final int MIN_DLL_MAJOR_VERSION = 5;
    public static final int MIN_DLL_MINOR_VERSION = 12;

    /**
     * Load errors are only printed here. checkAvailabilityAndLoad() has already called
     * configureLoad() and let its exception propagate.
     */
    private SeggerDLL() {
        // try to load the segger dlls
        try{
            SeggerLibLoad.configureLoad();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isAvailable(){
        return isAvailable;
    }
    /**
     * Must run before getInstance(), which returns null until then. configureLoad() is called
     * outside any try here, so a load failure reaches the caller.
     */
    public static void checkAvailabilityAndLoad() throws DebuggerExceptions{
        SeggerLibLoad.configureLoad();
        // Make sure to be created before trying to get the intance.
        if (seggerdll == null) {
            seggerdll = new SeggerDLL();
            int version = JLinkARMLibrary.JLINKARM_GetDLLVersion();
            // The version is encoded in decimal: major * 10000 + minor * 100 + revision (1 = 'a')
            int major_version = Integer.divideUnsigned(version, 10000);
            int minor_version = Integer.divideUnsigned(version, 100) % 100;
            char revision = (char) ((version % 100) + 'a' - 1);
            MainAppController.LOGGER.info(String.format(" Loaded JLink DLL %d.%d.%c", major_version, minor_version, revision));

            // Rejects a major below 5, or major 5 with minor below 12. For example 5.10 fails,
            // while 5.12 and 6.00 pass.
            if (major_version <= MIN_DLL_MAJOR_VERSION && (major_version != MIN_DLL_MAJOR_VERSION || minor_version < MIN_DLL_MINOR_VERSION)){
                throw new DebuggerExceptions(String.format("Segger DLL version too old please update to min version %d.%d\n" +
                        "https://www.segger.com/jlink-software.html", MIN_DLL_MAJOR_VERSION, MIN_DLL_MINOR_VERSION));
            }
            // The callback objects are kept in static fields so they stay reachable for as long as
            // the DLL may call them.
            errorLogCallBack = new ErrorLogCallBack();
            infoDLLLogCallBack = new InfoDLLLogCallBack();
        }
        isAvailable = true;
    }
    /** open a connection to the given emulator. Throws an exception if unable to do so,
     * with a message explaining the reason*/
    private void openConnection2Emulator(EmulatorConnectInfo emulator) throws DebuggerExceptions {
        // Only one session is kept at a time, so an open one is closed before selecting another
        // probe.
        if (JLinkARMLibrary.JLINKARM_IsOpen() == 1)
            JLinkARMLibrary.JLINKARM_Close();
        // The probe must be selected by serial number before OpenEx, which opens whichever probe
        // is currently selected.
        JLinkARMLibrary.JLINKARM_EMU_SelectByUSBSN(emulator.getSerialNumber());

        // first open a connection to the emulator
        Pointer<Byte> errorMsg = JLinkARMLibrary.JLINKARM_OpenEx(infoDLLLogCallBack.toPointer(), errorLogCallBack.toPointer());

        // OpenEx returns null on success and a C string describing the failure otherwise.
        if (errorMsg != null){
            String errorMessage = errorMsg.getString(Pointer.StringType.C);
            MainAppController.LOGGER.warning(errorMessage);
            throw new DebuggerExceptions(errorMessage);
        }
    }


    /** go throw the emulator connection process after having feeded the backend with the required information.*/
    public void connect(Debugger2ControllerConnectionType typeOfConnection, int speedOfConnection, EmulatorConnectInfo emulator, Device device) throws DebuggerExceptions {
        openConnection2Emulator(emulator);

        if (device.isBMIPresent()){
            // connection succeed but BMI is not taken into account. Need to check the bmi state.
            BMIInterface.BMIMode bmiMode = getBMI(emulator);
            // getBMI() ends with disconnect(), so the session has to be reopened before issuing
            // the device command.
            openConnection2Emulator(emulator); // overwrite the session established by the getBMI which close it.
            if (!bmiMode.isDebuggerEnabled()){
                throw new DebuggerExceptions(String.format("Present BMI mode is:\n" +
                        "%s\n" +
                        ". Please enable debg interface by changing BMI mode", bmiMode));
            }
        }

        // upload the device through the command line
        int allocatedBytes = 4096;
        Pointer<Byte> acInPtr = Pointer.allocateBytes(allocatedBytes);

        String commandString = "device = " + device.getSeggerName();
        // An empty reply in the 4096-byte buffer means the command was accepted; any text is
        // treated as the error.
        JLinkARMLibrary.JLINKARM_ExecCommand(Pointer.pointerToCString(commandString), acInPtr, allocatedBytes);
        String errorMessage = acInPtr.getCString();
        if (!errorMessage.equals("")){
            JLinkARMLibrary.JLINKARM_Close();
            MainAppController.LOGGER.warning(errorMessage);
            throw new DebuggerExceptions(errorMessage);
        }

        // Then setup the interface type
        switch(typeOfConnection){
            case SWD:
                JLinkARMLibrary.JLINKARM_TIF_Select(1);
                break;
            case JTAG:
                JLinkARMLibrary.JLINKARM_TIF_Select(0);
                break;
            default:
                break;
        }

        // Setup the minimum speed tolerated
        JLinkARMLibrary.JLINKARM_SetSpeed(speedOfConnection);

        // finally trigger the connect and reset the target to take the correct speed into account
        int r = JLinkARMLibrary.JLINKARM_Connect();
        // A failed connect closes the session and raises the error before any reset.
        if (r != 0){
            JLinkARMLibrary.JLINKARM_Close();
            throw new DebuggerExceptions("Could not connect to target.");
        }
        JLinkARMLibrary.JLINKARM_Reset();
    }


    /** get the parent singleton object*/

    public static SeggerDLL getInstance() {
        return seggerdll;
    }

    public void eraseChip() throws DebuggerExceptions {
        // The core is halted first; if halting fails, the exception is thrown before any erase is
        // attempted.
        haltCore();
        int result = JLinkARMLibrary.JLINK_EraseChip();

        if (result < 0){
            JLinkARMLibrary.JLINKARM_Close();
            throw new DebuggerExceptions("Failure during erase. ");
        }
        reset();
    }

    /**
     * Dowmload a file to the micro
     * @param sFileName_path file name to download
     */
    public void downloadFile(String sFileName_path, int DestinationAddr) throws DebuggerExceptions {
        // The download is bracketed by BeginDownload/EndDownload so the DLL can program flash as
        // one batch.
        JLinkARMLibrary.JLINKARM_Reset();
        JLinkARMLibrary.JLINKARM_BeginDownload(0);
        int r = JLinkARMLibrary.JLINK_DownloadFile (Pointer.pointerToCString(sFileName_path), DestinationAddr);
        JLinkARMLibrary.JLINKARM_EndDownload();

        String errorMessage;
        // These six codes have their own message. Any other negative value is a failure too, and
        // only success continues to startApplication().
        switch (r){
            case -265:
                errorMessage = "Programmed data differs from source data.";
                break;
            case -266:
                errorMessage = "Programming error occured.";
                break;
            case -267:
                errorMessage = "Error while verifying programmed data.";
                break;
            case -268:
                errorMessage = "Specified file could not be opened.";
                break;
            case -269:
                errorMessage = "File format of selected file is not supported.";
                break;
            case -270:
                errorMessage = "Could not write target memory.";
                break;
            default:
                errorMessage = r < 0 ? "Download failed with error code " + r + "." : null;
        }

        if (errorMessage != null){
            JLinkARMLibrary.JLINKARM_Close();
            MainAppController.LOGGER.warning(errorMessage);
            throw new DebuggerExceptions(errorMessage);
        }

        startApplication();
    }

    /** write a buffer to the target*/
    public int writeMemory(long addressLong, byte[] data,
                            DebuggerTarget.AccessWidth accessWidth) throws DebuggerExceptions {
        // The cast keeps the low 32 bits. Java's % keeps the sign, but an aligned address such as
        // 0xFFFFFFF0 still gives 0 and passes.
        int address = (int) addressLong;

        if (address%accessWidth.byteWidth != 0){
            throw new DebuggerExceptions("Write starting address is not aligned to the accessWidth");
        }
        if (data.length%accessWidth.byteWidth != 0){
            throw new DebuggerExceptions("buffer size is not a multiple of access width");
        }
        Pointer<Byte> writeBuffer = Pointer.allocateBytes(data.length); // Buffer holding the data to write
        writeBuffer.setBytes(data); // initialize memory buffer with the data to write
        int accessWidthDLLId = 0;

        // The DLL takes access width ids 1, 2 and 3 for 8, 16 and 32 bits. Any other width passes
        // 0.
        switch (accessWidth){
            case WIDTH8:
                accessWidthDLLId = 1;
                break;
            case WIDTH16:
                accessWidthDLLId = 2;
                break;
            case WIDTH32:
                accessWidthDLLId = 3;
                break;
            default:
                break;
        }

        // The whole buffer is written in one call; a negative count closes the session before
        // throwing.
        int numWrittenBytes = JLinkARMLibrary.JLINKARM_WriteMemEx(address, data.length, writeBuffer, accessWidthDLLId);
        if (numWrittenBytes < 0){
            JLinkARMLibrary.JLINKARM_Close();
            String errorMessage = "Error when writing to the target";
            MainAppController.LOGGER.warning(errorMessage);
            throw new DebuggerExceptions(errorMessage);
        }
        return numWrittenBytes;
    }
    /** write a buffer to the target*/
    public void writeMemory(long startAddress, byte[] data) throws DebuggerExceptions {
        int address = (int) startAddress;
        Pointer<Byte> writeBuffer = Pointer.allocateBytes(data.length); // Buffer holding the data to write
        writeBuffer.setBytes(data); // initialize memory buffer with the data to write

        int writtenBytes = JLinkARMLibrary.JLINKARM_WriteMem(address, data.length, writeBuffer);
        if (writtenBytes < 0){
            JLinkARMLibrary.JLINKARM_Close();
            String errorMessage = "Error when writing to the target";
            MainAppController.LOGGER.warning(errorMessage);
            throw new DebuggerExceptions(errorMessage);
        }
    }

    /** read a buffer from the target*/
    public int readMemory(long addressLong, byte[] data,
                           DebuggerTarget.AccessWidth accessWidth) throws DebuggerExceptions {

        int address = (int) addressLong;

        if (address%accessWidth.byteWidth != 0){
            throw new DebuggerExceptions("Read starting address is not aligned to the accessWidth");
        }
        if (data.length%accessWidth.byteWidth != 0){
            throw new DebuggerExceptions("buffer size is not a multiple of access width");
        }

        int readBytes = 0;
        Pointer<Byte> readBuffer = Pointer.allocateBytes(data.length); // Buffer to read the memory
        // The U16 and U32 reads count items, not bytes, so the length is divided and the result
        // multiplied. Example: 8 bytes at WIDTH32 reads 2 items and returns 8. A negative result
        // stays negative.
        switch(accessWidth){
            case WIDTH8:
                readBytes = JLinkARMLibrary.JLINKARM_ReadMemU8(address, data.length, readBuffer, null);
                break;
            case WIDTH16:
                readBytes = 2*JLinkARMLibrary.JLINKARM_ReadMemU16(address, data.length/2, readBuffer.as(Short.class), null);
                break;
            case WIDTH32:
                readBytes = 4*JLinkARMLibrary.JLINKARM_ReadMemU32(address, data.length/4, readBuffer.as(Integer.class), null);
                break;
            default:
                break;
        }

        if (readBytes < 0){
            JLinkARMLibrary.JLINKARM_Close();
            String errorMessage = "Error when reading from the target";
            MainAppController.LOGGER.warning(errorMessage);
            throw new DebuggerExceptions(errorMessage);
        }
        // The caller's array is filled only after a successful read.
        readBuffer.getBytes(data);
        return readBytes;
    }

    /** read a buffer from the target*/
    public void readMemory(long startAddress, byte[] data) throws DebuggerExceptions {
        int address = (int) startAddress;

        Pointer<Byte> readBuffer = Pointer.allocateBytes(data.length); // Buffer to read the memory

        int readBytes = JLinkARMLibrary.JLINKARM_ReadMem(address, data.length, readBuffer);
        if (readBytes < 0){
            JLinkARMLibrary.JLINKARM_Close();
            String errorMessage = "Error when reading from the target";
            MainAppController.LOGGER.warning(errorMessage);
            throw new DebuggerExceptions(errorMessage);
        }

        readBuffer.getBytes(data);
    }

    public void disconnect() {
        // Closes only when the DLL reports an active target connection; otherwise nothing is done.
        byte status = JLinkARMLibrary.JLINKARM_IsConnected();
        if (Byte.toUnsignedInt(status) == 1){
            // close the debug interface
            JLinkARMLibrary.JLINKARM_Close();
        }
    }

    private void startApplication() {
        JLinkARMLibrary.JLINKARM_Reset();
        JLinkARMLibrary.JLINKARM_Go();
    }

    public void haltCore() throws DebuggerExceptions {
        if (JLinkARMLibrary.JLINKARM_Halt() != 0){
            throw new DebuggerExceptions("Error when trying to halt the core");
        }
    }

    public List<EmulatorConnectInfo> getListOfEmulator() {
        int maxInfo = 256;
        // At most 256 probes are fetched; the returned count bounds the loop.
        Pointer<JLINKARM_EMU_CONNECT_INFO> arrayEmuInfo = Pointer.allocateArray(JLINKARM_EMU_CONNECT_INFO.class, maxInfo);
        int numberOfEmulators = JLinkARMLibrary.JLINKARM_EMU_GetList(1, arrayEmuInfo, maxInfo);
        LinkedList<EmulatorConnectInfo> result = new LinkedList<>();
        for (int i = 0 ; i < numberOfEmulators ; i++){
            JLINKARM_EMU_CONNECT_INFO newInfo = arrayEmuInfo.get(i);
            EmulatorConnectInfo newItem = new EmulatorConnectInfo(newInfo.SerialNumber());
            result.add(newItem);
        }
        return result;
    }


    /** retrieve the actual BMI mode of the target*/
    public BMIInterface.BMIMode getBMI(EmulatorConnectInfo emulator) throws DebuggerExceptions {
        openConnection2Emulator(emulator);

        int value = -1;
        int result = -1;
        int attemptsLeft = 2;
        Pointer<Integer> pBMIMode = Pointer.pointerToInt(0);
        // Up to two attempts. The first success stores the mode and leaves the loop.
        do {
            result = JLinkARMLibrary.JLINKARM_BMI_Get(pBMIMode);
            if (result == 0){
                value = pBMIMode.getInt();
                break;
            }
        } while (--attemptsLeft > 0);
        // The session is closed whether or not reading succeeded, so callers must reopen before
        // further access.
        disconnect();
        if (result != 0){
            throw new DebuggerExceptions("Error get BMI value");
        }

        return BMIInterface.BMIMode.fieldValue2BMIMode(value);
    }

    /**
     * set the BMI mode to the target with the given mode as target. It is more a low level function ensuring that the
     * message is sent maximum two time even if it fails with a DLL errors. The outside world is in charge of setting the
     * the correct message and sequence.*/
    public void setBMI(BMIInterface.BMIMode value, EmulatorConnectInfo emulator) throws DebuggerExceptions {
        openConnection2Emulator(emulator);

        int attemptsLeft = 2;
        int result = -1;
        // Retries only while the DLL returns non-zero, with at most two sends.
        do {
            result = JLinkARMLibrary.JLINKARM_BMI_Set(value.getFieldValue());
        } while ((result != 0 ) && (--attemptsLeft > 0));
        disconnect();
        if (result != 0){
            throw new DebuggerExceptions("Error setting BMI value");
        }
    }

    /** Check that the emualtor is alive
     * @return true if the emulator is alive, false otherwise*/
    public boolean isConnected(){
        // The probe link is checked first; a target connection is only queried when the probe is
        // attached.
        if (Byte.toUnsignedInt(JLinkARMLibrary.JLINKARM_EMU_IsConnected()) == 0){
            return false;
        }
        byte status = JLinkARMLibrary.JLINKARM_IsConnected();
        if (Byte.toUnsignedInt(status) == 1){
            return true;
        }
        return false;
    }

    /** Check if the core is halted or not.
     * */
    public boolean isHalted() throws DebuggerExceptions {
        byte result = JLinkARMLibrary.JLINKARM_IsHalted();
        // 0 and 1 are the only valid states; any other value is treated as an error.
        if (result == 0){
            return false;   // the core is not halted
        }
        if (result == 1){
            return true;
        }
        throw new DebuggerExceptions("Error while getting core running state");
    }

    public void reset() throws DebuggerExceptions {
        int result = JLinkARMLibrary.JLINKARM_Reset();
        if (result < 0){
            throw new DebuggerExceptions("Error while getting core running state");
        }
    }

    public void go() {
        JLinkARMLibrary.JLINKARM_Go();
    }
}
