/*
 * Stand-in for the USB-UIRT driver's header: not the maker's file, only the
 * types and calls that util_USBUIRT.c uses.  See stubs/uuirtdrv.c.
 */
#ifndef UUIRTDRV_H
#define UUIRTDRV_H

typedef void *HUUHANDLE;
#define INVALID_HANDLE_VALUE ((HUUHANDLE)-1)

/* the reasons UUIRTOpen fails, left in errno */
#define UUIRT_ERR_NO_DEVICE 0x20000001
#define UUIRT_ERR_NO_RESP 0x20000002
#define UUIRT_ERR_NO_DLL 0x20000003
#define UUIRT_ERR_VERSION 0x20000004

/* the size of the code buffer that UUIRTLearnIR fills */
#define UUIRT_CODE_SIZE 4096

/* config bits */
#define UUIRT_CFG_LEDRX 0x1
#define UUIRT_CFG_LEDTX 0x2
#define UUIRT_CFG_LEGACYRX 0x4

typedef struct {
	unsigned int fwVersion;
	unsigned int protVersion;
	unsigned char fwDateDay;
	unsigned char fwDateMonth;
	unsigned char fwDateYear;
} UUINFO;

typedef void (*PLEARNCALLBACKPROC)(unsigned int progress, unsigned int quality, unsigned long carrierFreq, void *userData);
typedef void (*PUUCALLBACKPROC)(char *code, void *userData);

int UUIRTGetDrvInfo(unsigned int *version);
HUUHANDLE UUIRTOpen(void);
int UUIRTClose(HUUHANDLE handle);
int UUIRTGetUUIRTInfo(HUUHANDLE handle, UUINFO *info);
int UUIRTGetUUIRTConfig(HUUHANDLE handle, unsigned int *config);
int UUIRTSetUUIRTConfig(HUUHANDLE handle, unsigned int config);
int UUIRTTransmitIR(HUUHANDLE handle, char *code, int format, int repeat, int inactivityWait, void *event, void *reserved0, void *reserved1);
int UUIRTLearnIR(HUUHANDLE handle, int format, char *codeOut, PLEARNCALLBACKPROC progress, void *userData, int *abort, unsigned int param1, void *reserved0, void *reserved1);
int UUIRTSetReceiveCallback(HUUHANDLE handle, PUUCALLBACKPROC receive, void *userData);

#endif
