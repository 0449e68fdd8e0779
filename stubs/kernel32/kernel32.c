/* Stand-in for the Windows DLL kernel32 (not available on this system): GlobalFree frees memory
 * that the Epson StatusAPI stand-in allocated with malloc (JNA's Native.malloc). */
#include <stdlib.h>

void *GlobalFree(void *memory)
{
    free(memory);
    return NULL;
}
