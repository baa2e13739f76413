/*
 * STAND-IN for the native library "render" (librender.so), loaded by
 * Util.loadRenderLibrary() through System.loadLibrary("render").
 *
 * This is NOT a video decoder.  It only walks the start codes of the data it
 * is given so that the Java code around it can run:
 *   - seeker.LibMPEG (allocate, deallocate, feed, getState, convert,
 *     fetchImage, STATE_*): the fed bytes are scanned for MPEG-2 video start
 *     codes.  The sequence header (00 00 01 B3, plus the size extension bits
 *     of a sequence extension) gives width and height, a GOP header (B8) is
 *     reported as STATE_GOP, and every picture (00 00 01 00) is handed out as
 *     one plain grey picture once the next picture / GOP / sequence header /
 *     sequence end code shows that it is complete.
 *   - seeker.GOP.renderMPEG2(byte[]): one grey GOP.Buffer per picture start
 *     code found after a sequence header, sized from that header.
 *   - seeker.GOP.renderH264(byte[][], boolean[]): the pieces are Annex B byte
 *     streams (start code + NAL unit).  The size comes from the sequence
 *     parameter set (macroblock counts, frame_mbs_only_flag and cropping);
 *     every coded slice (NAL type 1 or 5) with first_mb_in_slice == 0 starts
 *     a picture, the same rule H264GOP uses to count frames, and the picture
 *     before it is handed out as one grey picture once it has begun, as for
 *     LibMPEG.  The last picture is not handed out, so the count is
 *     H264GOP.frameCount().  The flag of each piece in which at least one
 *     picture was handed out is set to true.
 * Counts and sizes come only from the input; nothing is canned.  Pictures are
 * opaque grey 0xFF808080 (GOP.Buffer.getMIS() reads pixels as default ARGB).
 *
 * Build (JDK 17 headers):
 *   gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/librender.so stubs/render.c
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define GREY ((jint)0xFF808080)

/* State numbers of the LibMPEG protocol (the values libmpeg2's mpeg2_parse
 * uses).  The Java side only compares them with the STATE_*() natives. */
enum {
    ST_BUFFER = 0,
    ST_SEQUENCE = 1,
    ST_SEQUENCE_REPEATED = 2,
    ST_GOP = 3,
    ST_PICTURE = 4,
    ST_SLICE = 7,
    ST_END = 8,
    ST_INVALID = 9,
    ST_INVALID_END = 10
};

/* ---------------------------------------------------------------- helpers */

static jobject new_buffer(JNIEnv *env, int width, int height)
{
    jclass cls = (*env)->FindClass(env, "com/evtario/jmftoy/seeker/GOP$Buffer");
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(III)V");
    if (!ctor) return NULL;
    jobject o = (*env)->NewObject(env, cls, ctor, (jint)width, (jint)height, GREY);
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

static jobjectArray new_buffer_array(JNIEnv *env, int count, int width, int height)
{
    jclass cls = (*env)->FindClass(env, "com/evtario/jmftoy/seeker/GOP$Buffer");
    if (!cls) return NULL;
    jobjectArray arr = (*env)->NewObjectArray(env, count, cls, NULL);
    (*env)->DeleteLocalRef(env, cls);
    if (!arr) return NULL;
    for (int i = 0; i < count; i++) {
        jobject b = new_buffer(env, width, height);
        if (!b) return NULL; /* exception pending (e.g. OutOfMemoryError) */
        (*env)->SetObjectArrayElement(env, arr, i, b);
        (*env)->DeleteLocalRef(env, b);
    }
    return arr;
}

/* Index of the next 00 00 01 at or after pos with at least one byte after it
 * (the start code value), or -1. */
static long next_start_code(const uint8_t *d, long len, long pos)
{
    for (long i = pos; i + 3 < len; i++)
        if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1)
            return i;
    return -1;
}

/* MPEG-2 sequence header size: 12 bits width, 12 bits height after B3. */
static void seq_header_size(const uint8_t *p, int *w, int *h)
{
    *w = (p[0] << 4) | (p[1] >> 4);
    *h = ((p[1] & 0x0F) << 8) | p[2];
}

/* Sequence extension (B5, id 1): horizontal/vertical size extension bits.
 * Bit layout after B5: id(4) profile_level(8) progressive(1) chroma(2)
 * h_ext(2) v_ext(2) ...  so h_ext = bits 15-16, v_ext = bits 17-18. */
static void seq_ext_size(const uint8_t *p, int *w, int *h)
{
    int hext = ((p[1] & 0x01) << 1) | (p[2] >> 7);
    int vext = (p[2] >> 5) & 0x03;
    *w = (*w & 0xFFF) | (hext << 12);
    *h = (*h & 0xFFF) | (vext << 12);
}

/* -------------------------------------------------------- LibMPEG (feed) */

typedef struct {
    uint8_t *buf;          /* bytes fed and not consumed yet */
    long len, cap, pos;
    long total_fed;
    int have_seq;          /* a valid sequence header was seen */
    int width, height;
    int in_picture;        /* a picture header was seen, picture not complete */
    int ready;             /* complete pictures not fetched yet */
    int converted;         /* convert() was called */
} Dec;

JNIEXPORT jlong JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_allocate(JNIEnv *env, jclass cls)
{
    Dec *d = calloc(1, sizeof(Dec));
    if (!d) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom) (*env)->ThrowNew(env, oom, "render stand-in: allocate");
    }
    return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_deallocate(JNIEnv *env, jclass cls, jlong ptr)
{
    Dec *d = (Dec *)(intptr_t)ptr;
    if (!d) return;
    free(d->buf);
    free(d);
}

/* Appends the bytes to the parser's own copy.  tBuf in the Java class is the
 * value returned last time; here it is the count of bytes fed so far. */
JNIEXPORT jlong JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_feed(JNIEnv *env, jclass cls, jlong ptr, jlong tBuf, jbyteArray data)
{
    Dec *d = (Dec *)(intptr_t)ptr;
    if (!d || !data) return tBuf;
    jsize n = (*env)->GetArrayLength(env, data);
    /* drop what has been consumed */
    if (d->pos > 0) {
        memmove(d->buf, d->buf + d->pos, d->len - d->pos);
        d->len -= d->pos;
        d->pos = 0;
    }
    if (d->len + n > d->cap) {
        long ncap = d->cap ? d->cap : 65536;
        while (ncap < d->len + n) ncap *= 2;
        uint8_t *nb = realloc(d->buf, ncap);
        if (!nb) {
            jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
            if (oom) (*env)->ThrowNew(env, oom, "render stand-in: feed");
            return tBuf;
        }
        d->buf = nb;
        d->cap = ncap;
    }
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)(d->buf + d->len));
    d->len += n;
    d->total_fed += n;
    return (jlong)d->total_fed;
}

/* Advances the parse by one event, like mpeg2_parse(). */
JNIEXPORT jint JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_getState(JNIEnv *env, jclass cls, jlong ptr)
{
    Dec *d = (Dec *)(intptr_t)ptr;
    if (!d) return ST_INVALID;
    for (;;) {
        long sc = next_start_code(d->buf, d->len, d->pos);
        if (sc < 0) {
            /* keep a possible partial start code (up to 3 bytes) for the next feed */
            if (d->len - d->pos > 3) d->pos = d->len - 3;
            return ST_BUFFER;
        }
        d->pos = sc;
        uint8_t code = d->buf[sc + 3];
        const uint8_t *p = d->buf + sc + 4;
        long avail = d->len - (sc + 4);

        if (code == 0x00 || code == 0xB3 || code == 0xB8 || code == 0xB7) {
            if (d->in_picture) {
                /* this start code ends the picture in progress; it is handled on the next call */
                d->in_picture = 0;
                d->ready++;
                return ST_SLICE;
            }
        }
        switch (code) {
        case 0xB3: {
            if (avail < 3) return ST_BUFFER;
            int w, h;
            seq_header_size(p, &w, &h);
            d->pos = sc + 4;
            if (w == 0 || h == 0) {
                d->have_seq = 0;
                return ST_INVALID;
            }
            int same = d->have_seq && (d->width & 0xFFF) == w && (d->height & 0xFFF) == h;
            if (!same) {
                d->width = w;
                d->height = h;
            }
            d->have_seq = 1;
            return same ? ST_SEQUENCE_REPEATED : ST_SEQUENCE;
        }
        case 0xB5:
            if (avail < 3) return ST_BUFFER;
            if ((p[0] >> 4) == 1 && d->have_seq && !d->in_picture)
                seq_ext_size(p, &d->width, &d->height);
            d->pos = sc + 4;
            continue;
        case 0xB8:
            d->pos = sc + 4;
            if (!d->have_seq) continue;
            return ST_GOP;
        case 0x00:
            d->pos = sc + 4;
            if (!d->have_seq) continue; /* no size known yet: skipped, as a decoder would */
            d->in_picture = 1;
            return ST_PICTURE;
        case 0xB7:
            d->pos = sc + 4;
            if (!d->have_seq) continue;
            return ST_END;
        default:
            /* slices, user data, other extensions: part of the current picture */
            d->pos = sc + 4;
            continue;
        }
    }
}

JNIEXPORT void JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_convert(JNIEnv *env, jclass cls, jlong ptr)
{
    Dec *d = (Dec *)(intptr_t)ptr;
    if (d) d->converted = 1; /* pictures are made as packed RGB anyway */
}

JNIEXPORT jobject JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_fetchImage(JNIEnv *env, jclass cls, jlong ptr)
{
    Dec *d = (Dec *)(intptr_t)ptr;
    if (!d || d->ready <= 0 || d->width <= 0 || d->height <= 0) return NULL;
    d->ready--;
    return new_buffer(env, d->width, d->height);
}

JNIEXPORT jint JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_STATE_1END(JNIEnv *e, jclass c) { return ST_END; }
JNIEXPORT jint JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_STATE_1SEQUENCE(JNIEnv *e, jclass c) { return ST_SEQUENCE; }
JNIEXPORT jint JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_STATE_1SLICE(JNIEnv *e, jclass c) { return ST_SLICE; }
JNIEXPORT jint JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_STATE_1INVALID_1END(JNIEnv *e, jclass c) { return ST_INVALID_END; }
JNIEXPORT jint JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_STATE_1BUFFER(JNIEnv *e, jclass c) { return ST_BUFFER; }
JNIEXPORT jint JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_STATE_1GOP(JNIEnv *e, jclass c) { return ST_GOP; }
JNIEXPORT jint JNICALL Java_com_evtario_jmftoy_seeker_LibMPEG_STATE_1INVALID(JNIEnv *e, jclass c) { return ST_INVALID; }

/* ------------------------------------------------------ GOP.renderMPEG2 */

JNIEXPORT jobjectArray JNICALL Java_com_evtario_jmftoy_seeker_GOP_renderMPEG2(JNIEnv *env, jclass cls, jbyteArray data)
{
    if (!data) return new_buffer_array(env, 0, 0, 0);
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *raw = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (!raw) return NULL;
    const uint8_t *d = (const uint8_t *)raw;
    int width = 0, height = 0, have_seq = 0, in_picture = 0, pictures = 0;
    for (long sc = next_start_code(d, n, 0); sc >= 0; sc = next_start_code(d, n, sc + 3)) {
        uint8_t code = d[sc + 3];
        long avail = n - (sc + 4);
        if (code == 0xB3 && avail >= 3) {
            seq_header_size(d + sc + 4, &width, &height);
            have_seq = width > 0 && height > 0;
            in_picture = 0;
        } else if (code == 0xB5 && avail >= 3 && have_seq && !in_picture && (d[sc + 4] >> 4) == 1) {
            seq_ext_size(d + sc + 4, &width, &height);
        } else if (code == 0x00 && have_seq) {
            pictures++;
            in_picture = 1;
        } else if (code == 0xB8 || code == 0xB7) {
            in_picture = 0;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, data, raw, JNI_ABORT);
    return new_buffer_array(env, pictures, width, height);
}

/* ------------------------------------------------------- GOP.renderH264 */

typedef struct {
    uint8_t *d;     /* NAL payload with emulation prevention bytes removed */
    long len;
    long bit;
} Bits;

static int rbsp(const uint8_t *src, long n, Bits *b)
{
    b->d = malloc(n > 0 ? n : 1);
    if (!b->d) return -1;
    long o = 0;
    int zeros = 0;
    for (long i = 0; i < n; i++) {
        if (zeros >= 2 && src[i] == 3) { zeros = 0; continue; }
        zeros = src[i] == 0 ? zeros + 1 : 0;
        b->d[o++] = src[i];
    }
    b->len = o;
    b->bit = 0;
    return 0;
}

static int more(Bits *b) { return b->bit < b->len * 8; }

static unsigned u1(Bits *b)
{
    if (!more(b)) { b->bit++; return 0; }
    unsigned v = (b->d[b->bit >> 3] >> (7 - (b->bit & 7))) & 1;
    b->bit++;
    return v;
}

static unsigned un(Bits *b, int n)
{
    unsigned v = 0;
    while (n-- > 0) v = (v << 1) | u1(b);
    return v;
}

static unsigned ue(Bits *b)
{
    int lz = 0;
    while (more(b) && u1(b) == 0 && lz < 32) lz++;
    if (lz >= 32) return 0;
    return ((1u << lz) - 1) + un(b, lz);
}

static int se(Bits *b)
{
    unsigned k = ue(b);
    return (k & 1) ? (int)((k + 1) / 2) : -(int)(k / 2);
}

static void skip_scaling_list(Bits *b, int size)
{
    int last = 8, next = 8;
    for (int j = 0; j < size; j++) {
        if (next != 0) next = (last + se(b) + 256) % 256;
        last = next == 0 ? last : next;
    }
}

/* Parses an SPS (b positioned after the one-byte NAL header). */
static int sps_size(Bits *b, int *width, int *height)
{
    unsigned profile = un(b, 8);
    un(b, 8); /* constraint flags */
    un(b, 8); /* level */
    ue(b);    /* seq_parameter_set_id */
    unsigned chroma = 1, separate = 0;
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 ||
        profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138 ||
        profile == 139 || profile == 134 || profile == 135) {
        chroma = ue(b);
        if (chroma == 3) separate = u1(b);
        ue(b); ue(b); /* bit depths */
        u1(b);        /* qpprime_y_zero_transform_bypass_flag */
        if (u1(b)) {  /* seq_scaling_matrix_present_flag */
            int lists = chroma != 3 ? 8 : 12;
            for (int i = 0; i < lists; i++)
                if (u1(b)) skip_scaling_list(b, i < 6 ? 16 : 64);
        }
    }
    ue(b); /* log2_max_frame_num_minus4 */
    unsigned poc_type = ue(b);
    if (poc_type == 0) {
        ue(b);
    } else if (poc_type == 1) {
        u1(b); se(b); se(b);
        unsigned cycle = ue(b);
        for (unsigned i = 0; i < cycle && more(b); i++) se(b);
    }
    ue(b); /* max_num_ref_frames */
    u1(b); /* gaps_in_frame_num_value_allowed_flag */
    unsigned wmbs = ue(b) + 1;
    unsigned hmap = ue(b) + 1;
    unsigned frame_mbs_only = u1(b);
    if (!frame_mbs_only) u1(b);
    u1(b); /* direct_8x8_inference_flag */
    unsigned cl = 0, cr = 0, ct = 0, cb = 0;
    if (u1(b)) { cl = ue(b); cr = ue(b); ct = ue(b); cb = ue(b); }
    if (b->bit > b->len * 8) return -1; /* ran off the end: truncated SPS */
    int cux, cuy;
    if (chroma == 0 || separate) {
        cux = 1;
        cuy = 2 - frame_mbs_only;
    } else {
        int subw = chroma == 3 ? 1 : 2;
        int subh = chroma == 1 ? 2 : 1;
        cux = subw;
        cuy = subh * (2 - frame_mbs_only);
    }
    long w = (long)wmbs * 16 - (long)cux * (cl + cr);
    long h = (long)(2 - frame_mbs_only) * hmap * 16 - (long)cuy * (ct + cb);
    if (w <= 0 || h <= 0 || w > 16384 || h > 16384) return -1;
    *width = (int)w;
    *height = (int)h;
    return 0;
}

typedef struct {
    int width, height;
    int in_picture;        /* a picture has begun and is not handed out yet */
    int pictures;
} H264Count;

/* Walks one Annex B piece; returns the number of pictures handed out in it. */
static int scan_h264_piece(const uint8_t *d, long n, H264Count *c)
{
    int handed = 0;
    long sc = next_start_code(d, n, 0);
    while (sc >= 0) {
        long start = sc + 3;
        long nx = next_start_code(d, n, start);
        long end = nx < 0 ? n : nx;
        /* trailing zero bytes belong to the next (4-byte) start code */
        while (end > start && d[end - 1] == 0 && nx >= 0) end--;
        if (end > start) {
            int type = d[start] & 0x1F;
            if (type == 7) {
                Bits b;
                if (rbsp(d + start + 1, end - start - 1, &b) == 0) {
                    int w, h;
                    if (sps_size(&b, &w, &h) == 0) { c->width = w; c->height = h; }
                    free(b.d);
                }
            } else if ((type == 1 || type == 5) && c->width > 0 && end - start > 1) {
                /* first_mb_in_slice == 0 is ue(v) "1": the top bit of the first byte */
                if (d[start + 1] & 0x80) {
                    /* this picture's start completes the one before it */
                    if (c->in_picture) {
                        c->pictures++;
                        handed++;
                    }
                    c->in_picture = 1;
                }
            }
        }
        sc = nx;
    }
    return handed;
}

JNIEXPORT jobjectArray JNICALL Java_com_evtario_jmftoy_seeker_GOP_renderH264(JNIEnv *env, jclass cls, jobjectArray frames, jbooleanArray keyFlags)
{
    H264Count c = {0, 0, 0, 0};
    jsize pieces = frames ? (*env)->GetArrayLength(env, frames) : 0;
    jsize flags = keyFlags ? (*env)->GetArrayLength(env, keyFlags) : 0;
    for (jsize i = 0; i < pieces; i++) {
        jbyteArray piece = (jbyteArray)(*env)->GetObjectArrayElement(env, frames, i);
        if (!piece) continue;
        jsize n = (*env)->GetArrayLength(env, piece);
        jbyte *raw = (*env)->GetPrimitiveArrayCritical(env, piece, NULL);
        if (!raw) return NULL;
        int got = scan_h264_piece((const uint8_t *)raw, n, &c);
        (*env)->ReleasePrimitiveArrayCritical(env, piece, raw, JNI_ABORT);
        (*env)->DeleteLocalRef(env, piece);
        if (i < flags) {
            jboolean v = got > 0 ? JNI_TRUE : JNI_FALSE;
            (*env)->SetBooleanArrayRegion(env, keyFlags, i, 1, &v);
        }
    }
    return new_buffer_array(env, c.pictures, c.width, c.height);
}
