/*
 * Stand-in of an XMC chip and of the probes attached to this machine, shared by the J-Link and
 * DAP probe stand-ins. Not a real device.
 *
 * XMC_STUB_PROBES: serial numbers of the connected probes, comma-separated; unset means one
 *   probe, 123456; empty means none.
 * XMC_STUB_TARGET: the file holding the chip's memory, the byte at offset A being the byte at
 *   address A (a sparse file); unset means xmc-target.img in the temporary folder. Bytes never
 *   written, or erased, read 0xFF. The BMI value is kept in the same name plus ".bmi". Empty
 *   means no chip is attached: the probes can't connect to it.
 */
#define _GNU_SOURCE
#include "xmc_target.h"

#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define CHUNK 4096
#define DEFAULT_BMI 0xF8C3u /* user mode debug SWD0 */

static const char *target_path(void)
{
    static char path[4096];
    const char *target = getenv("XMC_STUB_TARGET");
    const char *tmp = getenv("TMPDIR");
    if (target != NULL)
        return target;
    snprintf(path, sizeof path, "%s/xmc-target.img", tmp != NULL ? tmp : "/tmp");
    return path;
}

int target_present(void)
{
    const char *target = getenv("XMC_STUB_TARGET");
    return target == NULL || target[0] != '\0';
}

int target_probes(unsigned *serials, int max)
{
    const char *probes = getenv("XMC_STUB_PROBES");
    int count = 0;
    if (probes == NULL)
        probes = "123456";
    while (*probes != '\0' && count < max) {
        char *end;
        unsigned long serial = strtoul(probes, &end, 10);
        if (end == probes)
            break;
        serials[count++] = (unsigned)serial;
        probes = *end == ',' ? end + 1 : end;
    }
    return count;
}

int target_has_probe(unsigned serial)
{
    unsigned serials[TARGET_MAX_PROBES];
    int count = target_probes(serials, TARGET_MAX_PROBES);
    for (int i = 0; i < count; i++)
        if (serials[i] == serial)
            return 1;
    return 0;
}

/* a chunk never written is a hole of the sparse file, or lies past its end */
static int chunk_written(int fd, off_t chunk)
{
    return lseek(fd, chunk, SEEK_DATA) == chunk;
}

int target_read(unsigned address, int length, unsigned char *data)
{
    int fd = open(target_path(), O_RDONLY);
    memset(data, 0xFF, length);
    if (fd < 0)
        return errno == ENOENT ? 0 : -1;
    for (off_t offset = address; offset < (off_t)address + length;) {
        off_t chunkEnd = (offset / CHUNK + 1) * CHUNK;
        size_t count = (size_t)((chunkEnd < (off_t)address + length ? chunkEnd : (off_t)address + length) - offset);
        if (chunk_written(fd, offset / CHUNK * CHUNK) && pread(fd, data + (offset - address), count, offset) < 0) {
            close(fd);
            return -1;
        }
        offset += count;
    }
    close(fd);
    return 0;
}

int target_write(unsigned address, int length, const unsigned char *data)
{
    unsigned char erased[CHUNK];
    int fd = open(target_path(), O_RDWR | O_CREAT, 0644);
    int result = 0;
    if (fd < 0)
        return -1;
    memset(erased, 0xFF, sizeof erased);
    for (off_t chunk = address / CHUNK * CHUNK; chunk < (off_t)address + length && result == 0; chunk += CHUNK)
        if (!chunk_written(fd, chunk) && pwrite(fd, erased, CHUNK, chunk) != CHUNK)
            result = -1;
    if (result == 0 && pwrite(fd, data, length, address) != length)
        result = -1;
    close(fd);
    return result;
}

int target_erase(void)
{
    int fd = open(target_path(), O_RDWR | O_CREAT | O_TRUNC, 0644);
    if (fd < 0)
        return -1;
    close(fd);
    return 0;
}

static int hex_bytes(const char *text, unsigned char *bytes, int max)
{
    int count = 0;
    unsigned value;
    while (count < max && sscanf(text + 2 * count, "%2x", &value) == 1 && text[2 * count + 1] != '\0')
        bytes[count++] = (unsigned char)value;
    return count;
}

/* one Intel HEX record (after ':'), returns 0, 1 at its end, -1 when broken */
static int intel_hex_record(const char *text, unsigned *base)
{
    unsigned char record[300];
    int count = hex_bytes(text, record, sizeof record), sum = 0;
    for (int i = 0; i < count; i++)
        sum += record[i];
    if (count < 5 || count != record[0] + 5 || (sum & 0xFF) != 0)
        return -1;
    switch (record[3]) {
    case 0:
        return target_write(*base + (record[1] << 8 | record[2]), record[0], record + 4);
    case 1:
        return 1;
    case 2:
        *base = (record[4] << 8 | record[5]) << 4;
        return 0;
    case 4:
        *base = (unsigned)(record[4] << 8 | record[5]) << 16;
        return 0;
    default:
        return 0;
    }
}

/* one S-record (after 'S'), returns 0 or -1 when broken */
static int s_record(const char *text)
{
    unsigned char record[300];
    int type = text[0] - '0';
    int count = hex_bytes(text + 1, record, sizeof record), sum = 0;
    int addressLength = type + 1;
    unsigned address = 0;
    for (int i = 0; i < count; i++)
        sum += record[i];
    if (count < 3 || count != record[0] + 1 || (sum & 0xFF) != 0xFF)
        return -1;
    if (type < 1 || type > 3)
        return 0;
    for (int i = 1; i <= addressLength; i++)
        address = address << 8 | record[i];
    return target_write(address, count - 2 - addressLength, record + 1 + addressLength);
}

/* SEGGER's codes: -266 programming error, -268 file not opened, -269 format not supported */
int target_download(const char *fileName)
{
    const char *extension = strrchr(fileName, '.');
    int intelHex, result = 0;
    unsigned base = 0;
    char line[1024];
    FILE *file;
    if (extension == NULL)
        return -269;
    intelHex = strcasecmp(extension, ".hex") == 0;
    if (!intelHex && strcasecmp(extension, ".srec") != 0 && strcasecmp(extension, ".s19") != 0
        && strcasecmp(extension, ".mot") != 0 && strcasecmp(extension, ".s") != 0)
        return -269;
    file = fopen(fileName, "r");
    if (file == NULL)
        return -268;
    while (result == 0 && fgets(line, sizeof line, file) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] == '\0')
            continue;
        if (intelHex)
            result = line[0] == ':' ? intel_hex_record(line + 1, &base) : -1;
        else
            result = line[0] == 'S' ? s_record(line + 1) : -1;
    }
    fclose(file);
    return result < 0 ? -266 : 0;
}

static const char *bmi_path(void)
{
    static char path[4200];
    snprintf(path, sizeof path, "%s.bmi", target_path());
    return path;
}

unsigned target_bmi_get(void)
{
    unsigned bmi = DEFAULT_BMI;
    FILE *file = fopen(bmi_path(), "r");
    if (file != NULL) {
        if (fscanf(file, "%x", &bmi) != 1)
            bmi = DEFAULT_BMI;
        fclose(file);
    }
    return bmi;
}

int target_bmi_set(unsigned bmi)
{
    FILE *file = fopen(bmi_path(), "w");
    if (file == NULL)
        return -1;
    fprintf(file, "%04X\n", bmi);
    return fclose(file) == 0 ? 0 : -1;
}
