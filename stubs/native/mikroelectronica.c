/*
 * Stand-in of the DAP probe's library and of the probe and chip behind it: the functions
 * MikroelectronicaDLL calls, working on the simulated chip of xmc_target.c. Not a real probe's
 * code. The program reaches it through BRIDJ_MIKROELECTRONICA_LIBRARY.
 */
#include "xmc_target.h"

static int isConnected;

int DAP_GetProbes(unsigned *serials, int maxProbes) { return target_probes(serials, maxProbes); }

int DAP_Connect(unsigned serial, int speedKHz, const char *device)
{
    isConnected = target_has_probe(serial) && target_present();
    return isConnected ? 0 : -1;
}

void DAP_Disconnect(void) { isConnected = 0; }

int DAP_Download(const char *fileName) { return isConnected ? target_download(fileName) : -1; }

int DAP_Erase(void) { return isConnected ? target_erase() : -1; }

int DAP_Reset(void) { return isConnected ? 0 : -1; }

void DAP_Go(void) { }

int DAP_ReadMem(unsigned address, int numBytes, unsigned char *data)
{
    return isConnected && target_read(address, numBytes, data) == 0 ? numBytes : -1;
}
