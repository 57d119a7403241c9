/*
 * Stand-in for the USB-UIRT device and its driver libuuirtdrv (hardware and
 * the maker's code), so that util_USBUIRT runs without them.  The device is
 * present while the environment variable USBUIRT_STUB names a folder: each
 * transmission is appended to $USBUIRT_STUB/tx as "<format> <repeat> <code>",
 * and the infrared the device hears is read from $USBUIRT_STUB/rx, one signal
 * a line; lines already there when the device opens are skipped.
 */
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "uuirtdrv.h"

static volatile int opened;
static long heard;	/* bytes of rx already heard */
static unsigned int uirtConfig = UUIRT_CFG_LEDRX | UUIRT_CFG_LEDTX;
static pthread_mutex_t rxLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t receiver;
static PUUCALLBACKPROC receiveProc;
static void *receiveData;

/* opens a file of the device's folder */
static FILE *openFile(const char *name, const char *mode)
{
	char path[4096];
	snprintf(path, sizeof path, "%s/%s", getenv("USBUIRT_STUB"), name);
	return fopen(path, mode);
}

/* reads the next new whole line of rx into code; returns whether there was one */
static int nextLine(char *code)
{
	FILE *f = openFile("rx", "r");
	int got = 0;
	if (f) {
		if (fseek(f, heard, SEEK_SET) == 0 && fgets(code, UUIRT_CODE_SIZE, f) && strchr(code, '\n')) {
			heard = ftell(f);
			code[strcspn(code, "\r\n")] = 0;
			got = 1;
		}
		fclose(f);
	}
	return got;
}

/* hands each new line of rx to the receive callback while no learn runs */
static void *receive(void *unused)
{
	char code[UUIRT_CODE_SIZE];
	while (opened) {
		int got;
		pthread_mutex_lock(&rxLock);
		got = nextLine(code);
		pthread_mutex_unlock(&rxLock);
		if (got && receiveProc) receiveProc(code, receiveData);
		else usleep(50000);
	}
	return NULL;
}

int UUIRTGetDrvInfo(unsigned int *version)
{
	*version = 0x0100;
	return 1;
}

HUUHANDLE UUIRTOpen(void)
{
	const char *dir = getenv("USBUIRT_STUB");
	struct stat st;
	FILE *rx;
	if (!dir || stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
		errno = UUIRT_ERR_NO_DEVICE;
		return INVALID_HANDLE_VALUE;
	}
	heard = 0;
	if ((rx = openFile("rx", "r")) != NULL) {
		fseek(rx, 0, SEEK_END);
		heard = ftell(rx);
		fclose(rx);
	}
	opened = 1;
	pthread_create(&receiver, NULL, receive, NULL);
	return (HUUHANDLE)&opened;
}

int UUIRTClose(HUUHANDLE handle)
{
	opened = 0;
	pthread_join(receiver, NULL);
	return 1;
}

int UUIRTGetUUIRTInfo(HUUHANDLE handle, UUINFO *info)
{
	info->fwVersion = 0x0108;
	info->protVersion = 0x0102;
	info->fwDateDay = 10;
	info->fwDateMonth = 12;
	info->fwDateYear = 26;
	return 1;
}

int UUIRTGetUUIRTConfig(HUUHANDLE handle, unsigned int *config)
{
	*config = uirtConfig;
	return 1;
}

int UUIRTSetUUIRTConfig(HUUHANDLE handle, unsigned int config)
{
	uirtConfig = config;
	return 1;
}

int UUIRTTransmitIR(HUUHANDLE handle, char *code, int format, int repeat, int inactivityWait, void *event, void *reserved0, void *reserved1)
{
	FILE *tx = openFile("tx", "a");
	if (!tx) return 0;
	fprintf(tx, "%d %d %s\n", format, repeat, code);
	fclose(tx);
	return 1;
}

int UUIRTLearnIR(HUUHANDLE handle, int format, char *codeOut, PLEARNCALLBACKPROC progress, void *userData, int *abort, unsigned int param1, void *reserved0, void *reserved1)
{
	unsigned int word = 0, p;
	int got = 0;
	pthread_mutex_lock(&rxLock);
	while (!*abort && !(got = nextLine(codeOut))) usleep(50000);
	pthread_mutex_unlock(&rxLock);
	if (!got) {
		codeOut[0] = 0;
		return 0;
	}
	/* a Pronto code's second word gives the carrier frequency */
	sscanf(codeOut, "%*x %x", &word);
	for (p = 25; p <= 100; p += 25) progress(p, 80, word ? 4145146 / word : 0, userData);
	return 1;
}

int UUIRTSetReceiveCallback(HUUHANDLE handle, PUUCALLBACKPROC proc, void *userData)
{
	receiveProc = proc;
	receiveData = userData;
	return 1;
}
