/* Stand-in for the UVC camera's native library (libuvcp with libusb/libuvc): no USB, frames are generated JPEGs. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/*
 * Follows the contract UVCCamera.java expects: connect returns 0, the size list is "WxH" lines,
 * set size and start return 0, and after start a thread calls onFrame([B) about 30 times a second
 * with a new array holding one complete JPEG of the set size. Release and stop join that thread.
 * System properties uvc.stub.connect, uvc.stub.setsize, uvc.stub.start (result codes) and
 * uvc.stub.sizes (size list) let a run make the camera fail.
 */

#define DEFAULT_SIZES "1280x720\n640x480\n320x240"

static JavaVM *vm;

typedef struct {
    jobject callback;
    jmethodID onFrame;
    int connected, width, height, running;
    pthread_t thread;
} Camera;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* Reads a system property; the result is malloc'd, or NULL when the property is not set. */
static char *property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    char *result = NULL;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        result = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
    return result;
}

static int intProperty(JNIEnv *env, const char *name, int fallback) {
    char *value = property(env, name);
    int result = value != NULL ? atoi(value) : fallback;
    free(value);
    return result;
}

static char *sizes(JNIEnv *env) {
    char *value = property(env, "uvc.stub.sizes");
    return value != NULL ? value : strdup(DEFAULT_SIZES);
}

/* Baseline grayscale JPEG, one flat 8x8 block per DCT block, so each block is a DC value and EOB. */
typedef struct {
    unsigned char *data;
    int length, capacity;
    unsigned int bits;
    int bitCount;
} Buffer;

static void putByte(Buffer *b, int value) {
    if (b->length == b->capacity) {
        b->capacity *= 2;
        b->data = realloc(b->data, b->capacity);
    }
    b->data[b->length++] = (unsigned char) value;
}

static void putBytes(Buffer *b, const unsigned char *bytes, int count) {
    for (int i = 0; i < count; i++) putByte(b, bytes[i]);
}

static void putBits(Buffer *b, unsigned int value, int count) {
    for (int i = count - 1; i >= 0; i--) {
        b->bits = (b->bits << 1) | ((value >> i) & 1);
        if (++b->bitCount == 8) {
            putByte(b, b->bits & 0xff);
            if ((b->bits & 0xff) == 0xff) putByte(b, 0);
            b->bits = 0;
            b->bitCount = 0;
        }
    }
}

static Buffer encodeFrame(int width, int height, int frame) {
    Buffer b = { malloc(4096), 0, 4096, 0, 0 };
    static const unsigned char soi[] = { 0xFF, 0xD8, 0xFF, 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0 };
    putBytes(&b, soi, sizeof soi);
    putByte(&b, 0xFF); putByte(&b, 0xDB); putByte(&b, 0); putByte(&b, 67); putByte(&b, 0);
    for (int i = 0; i < 64; i++) putByte(&b, 1);
    unsigned char sof[] = { 0xFF, 0xC0, 0, 11, 8, height >> 8, height & 0xff, width >> 8, width & 0xff, 1, 1, 0x11, 0 };
    putBytes(&b, sof, sizeof sof);
    /* DC table: categories 0..11 as 4-bit codes; AC table: EOB and ZRL as 2-bit codes. */
    static const unsigned char dht[] = { 0xFF, 0xC4, 0, 50,
        0x00, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
        0x10, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00, 0xF0 };
    putBytes(&b, dht, sizeof dht);
    static const unsigned char sos[] = { 0xFF, 0xDA, 0, 8, 1, 1, 0x00, 0, 63, 0 };
    putBytes(&b, sos, sizeof sos);
    int columns = (width + 7) / 8, rows = (height + 7) / 8, previous = 0;
    for (int y = 0; y < rows; y++) {
        for (int x = 0; x < columns; x++) {
            int value = (x * 256 / columns + y * 128 / rows + frame * 4) & 0xff;
            int dc = 8 * (value - 128), diff = dc - previous, magnitude = diff < 0 ? -diff : diff, category = 0;
            previous = dc;
            while (magnitude >> category) category++;
            putBits(&b, category, 4);
            if (category > 0) putBits(&b, diff >= 0 ? diff : diff + (1 << category) - 1, category);
            putBits(&b, 0, 2);
        }
    }
    if (b.bitCount > 0) putBits(&b, 0x7f, 8 - b.bitCount);
    putByte(&b, 0xFF); putByte(&b, 0xD9);
    return b;
}

static void *frameLoop(void *arg) {
    Camera *camera = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    for (int frame = 0; camera->running; frame++) {
        Buffer jpeg = encodeFrame(camera->width, camera->height, frame);
        jbyteArray array = (*env)->NewByteArray(env, jpeg.length);
        (*env)->SetByteArrayRegion(env, array, 0, jpeg.length, (jbyte *) jpeg.data);
        free(jpeg.data);
        (*env)->CallVoidMethod(env, camera->callback, camera->onFrame, array);
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, array);
        usleep(33000);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void stopFrames(Camera *camera) {
    if (camera->running) {
        camera->running = 0;
        pthread_join(camera->thread, NULL);
    }
}

JNIEXPORT jlong JNICALL Java_cz_sollaria_uvc_UVCCamera_nativeCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(Camera));
}

JNIEXPORT void JNICALL Java_cz_sollaria_uvc_UVCCamera_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    Camera *camera = (Camera *) (intptr_t) handle;
    if (camera == NULL) return;
    stopFrames(camera);
    if (camera->callback != NULL) (*env)->DeleteGlobalRef(env, camera->callback);
    free(camera);
}

JNIEXPORT jint JNICALL Java_cz_sollaria_uvc_UVCCamera_nativeSetFrameCallback(JNIEnv *env, jclass type, jlong handle, jobject callback) {
    Camera *camera = (Camera *) (intptr_t) handle;
    if (camera == NULL) return -1;
    if (camera->callback != NULL) (*env)->DeleteGlobalRef(env, camera->callback);
    camera->callback = callback != NULL ? (*env)->NewGlobalRef(env, callback) : NULL;
    jclass cls = (*env)->GetObjectClass(env, callback);
    camera->onFrame = (*env)->GetMethodID(env, cls, "onFrame", "([B)V");
    return 0;
}

JNIEXPORT jint JNICALL Java_cz_sollaria_uvc_UVCCamera_nativeConnect(JNIEnv *env, jclass type, jlong handle, jint vid, jint pid, jint fd, jstring usbfs) {
    Camera *camera = (Camera *) (intptr_t) handle;
    if (camera == NULL || fd < 0) return -1;
    int result = intProperty(env, "uvc.stub.connect", 0);
    camera->connected = result == 0;
    return result;
}

JNIEXPORT jint JNICALL Java_cz_sollaria_uvc_UVCCamera_nativeRelease(JNIEnv *env, jclass type, jlong handle) {
    Camera *camera = (Camera *) (intptr_t) handle;
    if (camera == NULL) return -1;
    stopFrames(camera);
    camera->connected = 0;
    return 0;
}

JNIEXPORT jstring JNICALL Java_cz_sollaria_uvc_UVCCamera_nativeGetSupportedSize(JNIEnv *env, jclass type, jlong handle) {
    Camera *camera = (Camera *) (intptr_t) handle;
    if (camera == NULL || !camera->connected) return NULL;
    char *list = sizes(env);
    jstring result = (*env)->NewStringUTF(env, list);
    free(list);
    return result;
}

JNIEXPORT jint JNICALL Java_cz_sollaria_uvc_UVCCamera_nativeSetPreviewSize(JNIEnv *env, jclass type, jlong handle, jint width, jint height, jfloat bandwidth) {
    Camera *camera = (Camera *) (intptr_t) handle;
    if (camera == NULL || !camera->connected) return -1;
    int result = intProperty(env, "uvc.stub.setsize", 0);
    if (result != 0) return result;
    char *list = sizes(env), *line = list, *next;
    int listed = 0;
    while (line != NULL && !listed) {
        int w, h;
        next = strchr(line, '\n');
        listed = sscanf(line, "%dx%d", &w, &h) == 2 && w == width && h == height;
        line = next != NULL ? next + 1 : NULL;
    }
    free(list);
    /* -51 is libuvc's UVC_ERROR_INVALID_MODE */
    if (!listed) return -51;
    stopFrames(camera);
    camera->width = width;
    camera->height = height;
    return 0;
}

JNIEXPORT jint JNICALL Java_cz_sollaria_uvc_UVCCamera_nativeStartPreview(JNIEnv *env, jclass type, jlong handle) {
    Camera *camera = (Camera *) (intptr_t) handle;
    if (camera == NULL || !camera->connected || camera->width == 0 || camera->callback == NULL) return -1;
    int result = intProperty(env, "uvc.stub.start", 0);
    if (result < 0 || camera->running) return result;
    camera->running = 1;
    if (pthread_create(&camera->thread, NULL, frameLoop, camera) != 0) {
        camera->running = 0;
        return -1;
    }
    return result;
}

JNIEXPORT jint JNICALL Java_cz_sollaria_uvc_UVCCamera_nativeStopPreview(JNIEnv *env, jclass type, jlong handle) {
    Camera *camera = (Camera *) (intptr_t) handle;
    if (camera == NULL) return -1;
    stopFrames(camera);
    return 0;
}
