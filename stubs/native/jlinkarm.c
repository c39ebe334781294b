/*
 * Stand-in of SEGGER's J-Link library (libjlinkarm) and of the probe and chip behind it: the
 * functions the program calls, working on the simulated chip of xmc_target.c. Not SEGGER's
 * code. The program reaches it through BRIDJ_JLINKARM_LIBRARY.
 */
#include "xmc_target.h"

#include <stdio.h>
#include <string.h>

typedef void JLINK_LOG(const char *message);

/* version 7.80a, as major * 10000 + minor * 100 + revision */
#define DLL_VERSION 78001
#define CONNECT_INFO_SIZE 264

static int isOpen, isConnected, isHalted;
static int hasSelection;
static unsigned selectedSerial;
static char device[128];
static JLINK_LOG *logInfo;

int JLINKARM_GetDLLVersion(void) { return DLL_VERSION; }

int JLINKARM_EMU_GetList(int hostInterfaces, unsigned char *connectInfos, int maxInfos)
{
    unsigned serials[TARGET_MAX_PROBES];
    int count = target_probes(serials, maxInfos < TARGET_MAX_PROBES ? maxInfos : TARGET_MAX_PROBES);
    for (int i = 0; i < count; i++) {
        memset(connectInfos + i * CONNECT_INFO_SIZE, 0, CONNECT_INFO_SIZE);
        memcpy(connectInfos + i * CONNECT_INFO_SIZE, &serials[i], sizeof serials[i]);
    }
    return count;
}

int JLINKARM_EMU_SelectByUSBSN(unsigned serial)
{
    if (!target_has_probe(serial))
        return -1;
    hasSelection = 1;
    selectedSerial = serial;
    return 0;
}

const char *JLINKARM_OpenEx(JLINK_LOG *log, JLINK_LOG *errorLog)
{
    static char message[128];
    unsigned serials[1];
    logInfo = log;
    if (target_probes(serials, 1) == 0)
        return "No J-Link found";
    if (hasSelection && !target_has_probe(selectedSerial)) {
        snprintf(message, sizeof message, "J-Link %u is not connected", selectedSerial);
        if (errorLog != NULL)
            errorLog(message);
        return message;
    }
    isOpen = 1;
    if (logInfo != NULL) {
        snprintf(message, sizeof message, "J-Link stand-in: probe %u opened", hasSelection ? selectedSerial : serials[0]);
        logInfo(message);
    }
    return NULL;
}

char JLINKARM_IsOpen(void) { return (char)isOpen; }

void JLINKARM_Close(void) { isOpen = isConnected = 0; }

int JLINKARM_ExecCommand(const char *in, char *error, int bufferSize)
{
    const char *value = strchr(in, '=');
    if (strncmp(in, "device", 6) != 0 || value == NULL) {
        snprintf(error, bufferSize, "Unknown command: %s", in);
        return -1;
    }
    while (*++value == ' ')
        ;
    snprintf(device, sizeof device, "%s", value);
    if (bufferSize > 0)
        error[0] = '\0';
    return 0;
}

int JLINKARM_TIF_Select(int interface) { return 0; }

void JLINKARM_SetSpeed(unsigned speed) { }

int JLINKARM_Connect(void)
{
    if (!isOpen || device[0] == '\0' || !target_present())
        return -1;
    isConnected = 1;
    isHalted = 0;
    return 0;
}

char JLINKARM_IsConnected(void) { return (char)isConnected; }

char JLINKARM_EMU_IsConnected(void) { return (char)isOpen; }

/* a reset leaves the core halted */
int JLINKARM_Reset(void)
{
    if (!isConnected)
        return -1;
    isHalted = 1;
    return 0;
}

void JLINKARM_Go(void) { isHalted = 0; }

char JLINKARM_Halt(void)
{
    if (!isConnected)
        return 1;
    isHalted = 1;
    return 0;
}

char JLINKARM_IsHalted(void) { return isConnected ? (char)isHalted : -1; }

int JLINK_EraseChip(void) { return isConnected ? target_erase() : -1; }

void JLINKARM_BeginDownload(unsigned flags) { }

int JLINKARM_EndDownload(void) { return 0; }

int JLINK_DownloadFile(const char *fileName, unsigned address)
{
    return isConnected ? target_download(fileName) : -1;
}

int JLINKARM_WriteMem(unsigned address, unsigned count, const void *data)
{
    return isConnected && target_write(address, count, data) == 0 ? (int)count : -1;
}

int JLINKARM_WriteMemEx(unsigned address, unsigned count, const void *data, unsigned flags)
{
    return JLINKARM_WriteMem(address, count, data);
}

int JLINKARM_ReadMem(unsigned address, unsigned count, void *data)
{
    return isConnected ? target_read(address, count, data) : -1;
}

static int read_items(unsigned address, unsigned count, unsigned itemSize, void *data, unsigned char *status)
{
    if (JLINKARM_ReadMem(address, count * itemSize, data) < 0)
        return -1;
    if (status != NULL)
        memset(status, 0, count);
    return (int)count;
}

int JLINKARM_ReadMemU8(unsigned address, unsigned count, void *data, unsigned char *status)
{
    return read_items(address, count, 1, data, status);
}

int JLINKARM_ReadMemU16(unsigned address, unsigned count, void *data, unsigned char *status)
{
    return read_items(address, count, 2, data, status);
}

int JLINKARM_ReadMemU32(unsigned address, unsigned count, void *data, unsigned char *status)
{
    return read_items(address, count, 4, data, status);
}

int JLINKARM_BMI_Get(unsigned *bmi)
{
    if (!isOpen)
        return -1;
    *bmi = target_bmi_get();
    return 0;
}

int JLINKARM_BMI_Set(unsigned bmi)
{
    return isOpen ? target_bmi_set(bmi) : -1;
}
