/*
 * Stand-in for the native USBQFJava64.dll driver of the Model 554A USB cash drawer, which these
 * machines lack. It implements the three native methods of M16I90. The drawer is the file named
 * by the environment variable USBQF_DRAWER: it holds 1 when the drawer is open and 0 when it is
 * closed. The drawer is not connected when the variable is unset or the file does not exist.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

/* Gives the drawer file's name, or NULL when no drawer is connected */
static const char *connectedDrawer(void) {
    const char *name = getenv("USBQF_DRAWER");

    return (name != NULL && access(name, F_OK) == 0) ? name : NULL;
}

/* Returns -1 for no hardware, 0 for a failed kick and 1 for an opened drawer */
JNIEXPORT jint JNICALL Java_M16I90_OpenDrawer(JNIEnv *env, jobject self) {
    const char *name = connectedDrawer();
    FILE *drawer;
    int written;

    if (name == NULL) {
        return -1;
    }
    if ((drawer = fopen(name, "w")) == NULL) {
        return 0;
    }
    written = fputs("1\n", drawer) >= 0;
    return (fclose(drawer) == 0 && written) ? 1 : 0;
}

/* Returns -1 for no hardware, 1 when the drawer is open and 0 when it is closed */
JNIEXPORT jint JNICALL Java_M16I90_DrawerStatus(JNIEnv *env, jobject self) {
    const char *name = connectedDrawer();
    FILE *drawer;
    int first;

    if (name == NULL) {
        return -1;
    }
    if ((drawer = fopen(name, "r")) == NULL) {
        return 0;
    }
    first = fgetc(drawer);
    fclose(drawer);
    return first == '1' ? 1 : 0;
}

/* Clears the console */
JNIEXPORT jint JNICALL Java_M16I90_ClearScreen(JNIEnv *env, jobject self) {
    fputs("\033[H\033[2J", stdout);
    fflush(stdout);
    return 0;
}
