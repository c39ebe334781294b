/* Stand-in of an XMC chip and of the probes attached to this machine, shared by the probe
 * stand-ins: see xmc_target.c. */
#ifndef XMC_TARGET_H
#define XMC_TARGET_H

#define TARGET_MAX_PROBES 64

int target_present(void);
int target_probes(unsigned *serials, int max);
int target_has_probe(unsigned serial);
int target_read(unsigned address, int length, unsigned char *data);
int target_write(unsigned address, int length, const unsigned char *data);
int target_erase(void);
int target_download(const char *fileName);
unsigned target_bmi_get(void);
int target_bmi_set(unsigned bmi);

#endif
