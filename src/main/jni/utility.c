/*
 * Native half of com.dorvinix.Utility. getPrinterType asks a printer for its type over TCP
 * (GS I 1, one byte back). convertPngFile turns a rendered PNG page into printer data: an ESC/POS
 * raster for type 0 (thermal), ESC/P 8-dot bands for type 1 (9-pin) and ESC/P 24-dot bands for
 * type 2 (24-pin), with the options of the JSON string built by JmPrintService.getParamString.
 */
#include <jni.h>
#include <png.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

JNIEXPORT jint JNICALL
Java_com_dorvinix_Utility_getPrinterType(JNIEnv *env, jclass cls, jstring addr, jshort port)
{
    static const unsigned char req[] = { 0x1d, 0x49, 0x01 };
    struct sockaddr_in sa;
    struct timeval tv = { 2, 0 };
    unsigned char type;
    int fd, ok, ret = -1;
    const char *host = (*env)->GetStringUTFChars(env, addr, NULL);

    memset(&sa, 0, sizeof sa);
    sa.sin_family = AF_INET;
    sa.sin_port = htons((unsigned short) port);
    ok = inet_pton(AF_INET, host, &sa.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, addr, host);
    if (!ok || (fd = socket(AF_INET, SOCK_STREAM, 0)) < 0)
        return -1;
    /* on Linux the send timeout bounds connect() too */
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (connect(fd, (struct sockaddr *) &sa, sizeof sa) == 0
            && send(fd, req, sizeof req, MSG_NOSIGNAL) == sizeof req
            && recv(fd, &type, 1, 0) == 1)
        ret = type;
    close(fd);
    return ret;
}

typedef struct {
    unsigned char *data;
    size_t len, cap;
} buf_t;

static void put(buf_t *b, const void *p, size_t n)
{
    if (b->len + n > b->cap) {
        size_t cap = b->cap ? b->cap : 4096;
        while (cap < b->len + n)
            cap *= 2;
        b->data = realloc(b->data, cap);
        b->cap = cap;
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
}

static void put_byte(buf_t *b, unsigned char c)
{
    put(b, &c, 1);
}

/* a grey page, w x h dots, read from src_w x src_h pixels (nearest neighbour when they differ) */
typedef struct {
    const unsigned char *px;
    int src_w, src_h, w, h;
} page_t;

static int dot(const page_t *p, int x, int y)
{
    if (x >= p->w || y >= p->h)
        return 0;
    return p->px[(size_t) ((long) y * p->src_h / p->h) * p->src_w
            + (long) x * p->src_w / p->w] < 128;
}

/* 8 dots from (x, y) on, a step of (dx, dy) each, as one byte with the first dot in the MSB */
static unsigned char pack8(const page_t *p, int x, int y, int dx, int dy)
{
    unsigned char c = 0;
    int i;
    for (i = 0; i < 8; i++)
        if (dot(p, x + i * dx, y + i * dy))
            c |= 0x80 >> i;
    return c;
}

/* the integer value of "key": in the JSON text, or def */
static int json_int(const char *json, const char *key, int def)
{
    char pat[64];
    const char *p;
    if (json == NULL)
        return def;
    snprintf(pat, sizeof pat, "\"%s\":", key);
    p = strstr(json, pat);
    return p ? atoi(p + strlen(pat)) : def;
}

/* one ESC * band of rows y0 .. y0 + 8 * height - 1, height bytes per column, then CR */
static void put_band(buf_t *b, const page_t *p, int mode, int height, int y0)
{
    unsigned char hdr[] = { 0x1b, '*', mode, p->w & 0xff, p->w >> 8 };
    int x, k;
    put(b, hdr, sizeof hdr);
    for (x = 0; x < p->w; x++)
        for (k = 0; k < height; k++)
            put_byte(b, pack8(p, x, y0 + k * 8, 0, 1));
    put_byte(b, '\r');
}

static void convert(buf_t *b, const page_t *p, int type, int two_pass)
{
    static const unsigned char feed[] = { 0x1b, 'J', 24 };
    int x, y, pass;
    if (type == 0) {
        int bpr = (p->w + 7) / 8;
        unsigned char hdr[] = { 0x1d, 'v', '0', 0, bpr & 0xff, bpr >> 8, p->h & 0xff, p->h >> 8 };
        put(b, hdr, sizeof hdr);
        for (y = 0; y < p->h; y++)
            for (x = 0; x < bpr * 8; x += 8)
                put_byte(b, pack8(p, x, y, 1, 0));
    } else {
        int rows = type == 1 ? 8 : 24;
        for (y = 0; y < p->h; y += rows) {
            for (pass = 0; pass < (type == 1 && two_pass ? 2 : 1); pass++)
                put_band(b, p, type == 1 ? 1 : 33, rows / 8, y);
            put(b, feed, sizeof feed);
        }
    }
}

JNIEXPORT jbyteArray JNICALL
Java_com_dorvinix_Utility_convertPngFile(JNIEnv *env, jclass cls, jstring filePath, jint type,
        jstring params)
{
    static const unsigned char init[] = { 0x1b, '@' }, cut[] = { 0x1d, 'V', 1 };
    const png_color white = { 255, 255, 255 };
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    const char *json = params ? (*env)->GetStringUTFChars(env, params, NULL) : NULL;
    unsigned char *px = NULL;
    buf_t b = { NULL, 0, 0 };
    png_image img;
    jbyteArray ret;

    memset(&img, 0, sizeof img);
    img.version = PNG_IMAGE_VERSION;
    if (type >= 0 && type <= 2 && png_image_begin_read_from_file(&img, path)) {
        img.format = PNG_FORMAT_GRAY;
        px = malloc(PNG_IMAGE_SIZE(img));
        if (px != NULL && png_image_finish_read(&img, &white, px, 0, NULL)) {
            int paper_width = json_int(json, "paper_width", 0);
            page_t p = { px, img.width, img.height, img.width, img.height };
            if (json_int(json, "fill_page", 0) && paper_width > 0) {
                p.w = paper_width;
                p.h = (int) ((long) img.height * paper_width / img.width);
                if (p.h < 1)
                    p.h = 1;
            }
            put(&b, init, sizeof init);
            convert(&b, &p, type, json_int(json, "two_pass", 0));
            if (json_int(json, "cut_paper", 0))
                put(&b, cut, sizeof cut);
        }
        png_image_free(&img);
    }
    free(px);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (json != NULL)
        (*env)->ReleaseStringUTFChars(env, params, json);

    ret = (*env)->NewByteArray(env, b.len);
    if (ret != NULL && b.len > 0)
        (*env)->SetByteArrayRegion(env, ret, 0, b.len, (const jbyte *) b.data);
    free(b.data);
    return ret;
}
