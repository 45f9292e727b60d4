/*
 * Native packet relay behind de.oblenia.orchestratorvideoviewer.jni.PacketDispatcherWrapper.
 *
 * Each socket helper is known by the port it receives on. A thread receives the orchestrator's
 * datagrams there and sends each one, decrypted in MODE_DEC and as it came in MODE_PLAIN, from the
 * destination's local port to every destination that was added. MODE_DEC is AES-128 in CBC mode
 * with PKCS#7 padding, each datagram encrypted on its own with the stream's 16-byte key and iv.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <openssl/evp.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MODE_DEC 1
#define MODE_PLAIN 2
#define MAX_DATAGRAM 65536

typedef struct destination {
    char ip[64];
    int port;
    int fd;
    struct destination *next;
} destination_t;

typedef struct helper {
    int port;
    int fd;
    int mode;
    unsigned char key[16];
    unsigned char iv[16];
    volatile int running;
    pthread_t thread;
    pthread_mutex_t lock;
    destination_t *destinations;
    long long lastPacketMillis;
    long long windowStartMillis;
    long long windowBytes;
    long long bytesPerSecond;
    struct helper *next;
} helper_t;

static helper_t *helpers = NULL;
static pthread_mutex_t helpers_lock = PTHREAD_MUTEX_INITIALIZER;

static long long now_millis(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* Caller holds helpers_lock. */
static helper_t *find_helper(int port) {
    helper_t *h;
    for (h = helpers; h != NULL; h = h->next) {
        if (h->port == port) {
            return h;
        }
    }
    return NULL;
}

static int decrypt(const helper_t *h, const unsigned char *in, int len, unsigned char *out) {
    int outLen = 0, finalLen = 0, ok;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (ctx == NULL) {
        return -1;
    }
    ok = EVP_DecryptInit_ex(ctx, EVP_aes_128_cbc(), NULL, h->key, h->iv)
         && EVP_DecryptUpdate(ctx, out, &outLen, in, len)
         && EVP_DecryptFinal_ex(ctx, out + outLen, &finalLen);
    EVP_CIPHER_CTX_free(ctx);
    return ok ? outLen + finalLen : -1;
}

static void count_packet(helper_t *h, int len) {
    long long now = now_millis();
    h->lastPacketMillis = now;
    if (now - h->windowStartMillis >= 1000) {
        /* a window that ended more than a second ago had no packets after it */
        h->bytesPerSecond = (now - h->windowStartMillis < 2000) ? h->windowBytes : 0;
        h->windowStartMillis = now;
        h->windowBytes = 0;
    }
    h->windowBytes += len;
}

static void *receive_loop(void *arg) {
    helper_t *h = (helper_t *) arg;
    unsigned char *in = malloc(MAX_DATAGRAM);
    unsigned char *plain = malloc(MAX_DATAGRAM + 32);
    struct pollfd pfd;
    pfd.fd = h->fd;
    pfd.events = POLLIN;
    while (h->running) {
        int ready = poll(&pfd, 1, 200);
        ssize_t len;
        const unsigned char *payload = in;
        int payloadLen;
        destination_t *d;
        if (ready <= 0) {
            continue;
        }
        len = recv(h->fd, in, MAX_DATAGRAM, 0);
        if (len <= 0) {
            continue;
        }
        pthread_mutex_lock(&h->lock);
        count_packet(h, (int) len);
        payloadLen = (int) len;
        if (h->mode == MODE_DEC) {
            payloadLen = decrypt(h, in, (int) len, plain);
            payload = plain;
        }
        if (payloadLen >= 0) {
            for (d = h->destinations; d != NULL; d = d->next) {
                struct sockaddr_in to;
                memset(&to, 0, sizeof(to));
                to.sin_family = AF_INET;
                to.sin_port = htons((unsigned short) d->port);
                inet_pton(AF_INET, d->ip, &to.sin_addr);
                sendto(d->fd, payload, (size_t) payloadLen, 0, (struct sockaddr *) &to, sizeof(to));
            }
        }
        pthread_mutex_unlock(&h->lock);
    }
    free(in);
    free(plain);
    return NULL;
}

static void copy_bytes(JNIEnv *env, jbyteArray array, unsigned char *target) {
    memset(target, 0, 16);
    if (array != NULL) {
        jsize len = (*env)->GetArrayLength(env, array);
        (*env)->GetByteArrayRegion(env, array, 0, len < 16 ? len : 16, (jbyte *) target);
    }
}

JNIEXPORT jboolean JNICALL
Java_de_oblenia_orchestratorvideoviewer_jni_PacketDispatcherWrapper_createSocketHelper(
        JNIEnv *env, jobject thiz, jint localPort, jboolean isRtcp, jint mode, jbyteArray key,
        jbyteArray iv, jstring groupAddress) {
    struct sockaddr_in addr;
    int one = 1;
    int fd;
    helper_t *h;

    pthread_mutex_lock(&helpers_lock);
    if (find_helper(localPort) != NULL) {
        pthread_mutex_unlock(&helpers_lock);
        return JNI_TRUE;
    }
    fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) {
        pthread_mutex_unlock(&helpers_lock);
        return JNI_FALSE;
    }
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) localPort);
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
        close(fd);
        pthread_mutex_unlock(&helpers_lock);
        return JNI_FALSE;
    }
    if (groupAddress != NULL) {
        const char *group = (*env)->GetStringUTFChars(env, groupAddress, NULL);
        struct ip_mreq mreq;
        memset(&mreq, 0, sizeof(mreq));
        if (inet_pton(AF_INET, group, &mreq.imr_multiaddr) == 1) {
            /* the group on the interface the system picks, and on loopback for a sender on this machine */
            mreq.imr_interface.s_addr = htonl(INADDR_ANY);
            setsockopt(fd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &mreq, sizeof(mreq));
            mreq.imr_interface.s_addr = htonl(INADDR_LOOPBACK);
            setsockopt(fd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &mreq, sizeof(mreq));
        }
        (*env)->ReleaseStringUTFChars(env, groupAddress, group);
    }

    h = calloc(1, sizeof(helper_t));
    h->port = localPort;
    h->fd = fd;
    h->mode = mode;
    copy_bytes(env, key, h->key);
    copy_bytes(env, iv, h->iv);
    h->running = 1;
    h->windowStartMillis = now_millis();
    pthread_mutex_init(&h->lock, NULL);
    if (pthread_create(&h->thread, NULL, receive_loop, h) != 0) {
        close(fd);
        pthread_mutex_destroy(&h->lock);
        free(h);
        pthread_mutex_unlock(&helpers_lock);
        return JNI_FALSE;
    }
    h->next = helpers;
    helpers = h;
    pthread_mutex_unlock(&helpers_lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_de_oblenia_orchestratorvideoviewer_jni_PacketDispatcherWrapper_addDestination(
        JNIEnv *env, jobject thiz, jint socketPort, jint localPort, jstring ip, jint port) {
    helper_t *h;
    pthread_mutex_lock(&helpers_lock);
    h = find_helper(socketPort);
    if (h != NULL) {
        const char *ipChars = (*env)->GetStringUTFChars(env, ip, NULL);
        destination_t *d = calloc(1, sizeof(destination_t));
        struct sockaddr_in from;
        int one = 1;
        strncpy(d->ip, ipChars, sizeof(d->ip) - 1);
        (*env)->ReleaseStringUTFChars(env, ip, ipChars);
        d->port = port;
        d->fd = socket(AF_INET, SOCK_DGRAM, 0);
        setsockopt(d->fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
        memset(&from, 0, sizeof(from));
        from.sin_family = AF_INET;
        from.sin_port = htons((unsigned short) localPort);
        from.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        /* the local port is the sender's; if it is taken, the system picks one */
        bind(d->fd, (struct sockaddr *) &from, sizeof(from));
        pthread_mutex_lock(&h->lock);
        d->next = h->destinations;
        h->destinations = d;
        pthread_mutex_unlock(&h->lock);
    }
    pthread_mutex_unlock(&helpers_lock);
}

JNIEXPORT void JNICALL
Java_de_oblenia_orchestratorvideoviewer_jni_PacketDispatcherWrapper_removeDestination(
        JNIEnv *env, jobject thiz, jint socketPort, jstring ip, jint port) {
    helper_t *h;
    pthread_mutex_lock(&helpers_lock);
    h = find_helper(socketPort);
    if (h != NULL) {
        const char *ipChars = (*env)->GetStringUTFChars(env, ip, NULL);
        destination_t **link;
        pthread_mutex_lock(&h->lock);
        for (link = &h->destinations; *link != NULL;) {
            destination_t *d = *link;
            if (d->port == port && strcmp(d->ip, ipChars) == 0) {
                *link = d->next;
                close(d->fd);
                free(d);
            } else {
                link = &d->next;
            }
        }
        pthread_mutex_unlock(&h->lock);
        (*env)->ReleaseStringUTFChars(env, ip, ipChars);
    }
    pthread_mutex_unlock(&helpers_lock);
}

JNIEXPORT void JNICALL
Java_de_oblenia_orchestratorvideoviewer_jni_PacketDispatcherWrapper_closeReceivingSocket(
        JNIEnv *env, jobject thiz, jint socketPort) {
    helper_t **link;
    helper_t *h = NULL;
    pthread_mutex_lock(&helpers_lock);
    for (link = &helpers; *link != NULL; link = &(*link)->next) {
        if ((*link)->port == socketPort) {
            h = *link;
            *link = h->next;
            break;
        }
    }
    pthread_mutex_unlock(&helpers_lock);
    if (h != NULL) {
        destination_t *d = h->destinations;
        h->running = 0;
        pthread_join(h->thread, NULL);
        close(h->fd);
        while (d != NULL) {
            destination_t *next = d->next;
            close(d->fd);
            free(d);
            d = next;
        }
        pthread_mutex_destroy(&h->lock);
        free(h);
    }
}

JNIEXPORT jlong JNICALL
Java_de_oblenia_orchestratorvideoviewer_jni_PacketDispatcherWrapper_getLastPacketReceivedMillis(
        JNIEnv *env, jobject thiz, jint socketPort) {
    jlong result = 0;
    helper_t *h;
    pthread_mutex_lock(&helpers_lock);
    h = find_helper(socketPort);
    if (h != NULL) {
        pthread_mutex_lock(&h->lock);
        result = h->lastPacketMillis;
        pthread_mutex_unlock(&h->lock);
    }
    pthread_mutex_unlock(&helpers_lock);
    return result;
}

JNIEXPORT jlong JNICALL
Java_de_oblenia_orchestratorvideoviewer_jni_PacketDispatcherWrapper_getBandwidth(
        JNIEnv *env, jobject thiz, jint socketPort) {
    jlong result = 0;
    helper_t *h;
    pthread_mutex_lock(&helpers_lock);
    h = find_helper(socketPort);
    if (h != NULL) {
        long long age;
        pthread_mutex_lock(&h->lock);
        age = now_millis() - h->windowStartMillis;
        /* bytes of the last full second; nothing when no packet came for two seconds */
        result = age < 1000 ? h->bytesPerSecond : (age < 2000 ? h->windowBytes : 0);
        pthread_mutex_unlock(&h->lock);
    }
    pthread_mutex_unlock(&helpers_lock);
    return result;
}
