/* Stands in for libLIB-v.2.7.so, the native part of the com.ixtanix device-check SDK (PNDK, ONDK).
 * Ids are 32 hex digits hashed from their inputs; requests are gzip'd JSON envelopes around the SDK's JSON;
 * a server reply {"deviceType":..., "message":"<base64>"} opens to the JSON text its message holds. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jbyteArray bytes_of(JNIEnv *env, const void *buf, size_t len) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) len);
    if (out != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) buf);
    return out;
}

/* The first len bytes of a (all of it when len < 0; none when a is null), 0-terminated; free() it. */
static char *copy_array(JNIEnv *env, jbyteArray a, jint len, size_t *n) {
    jsize have = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    if (len >= 0 && len < have)
        have = len;
    char *s = malloc((size_t) have + 1);
    if (have > 0)
        (*env)->GetByteArrayRegion(env, a, 0, have, (jbyte *) s);
    s[have] = 0;
    if (n != NULL)
        *n = (size_t) have;
    return s;
}

/* The string, which holds JSON text, or "null" for a null or empty one; free() it. */
static char *json_of(JNIEnv *env, jstring s) {
    const char *utf = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf == NULL || *utf == 0 ? "null" : utf);
    if (utf != NULL)
        (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* Two FNV-1a lanes over a tag and the parts (each closed by a 0 byte), as 32 hex digits. */
static jbyteArray id_of(JNIEnv *env, const char *tag, char **parts, const size_t *lens, int count) {
    uint64_t h1 = 0xcbf29ce484222325ULL, h2 = 0x6c62272e07bb0142ULL;
    for (int i = -1; i < count; i++) {
        const char *p = i < 0 ? tag : parts[i];
        size_t n = i < 0 ? strlen(tag) : lens[i];
        for (size_t k = 0; k <= n; k++) {
            unsigned char c = k < n ? (unsigned char) p[k] : 0;
            h1 = (h1 ^ c) * 0x100000001b3ULL;
            h2 = (h2 ^ c) * 0x100000001b3ULL ^ (h1 >> 29);
        }
    }
    char hex[33];
    snprintf(hex, sizeof hex, "%016llx%016llx", (unsigned long long) h1, (unsigned long long) h2);
    return bytes_of(env, hex, 32);
}

static jbyteArray id_of_arrays(JNIEnv *env, const char *tag, int count, jbyteArray a, jint la, jbyteArray b,
                               jint lb, jbyteArray c, jint lc) {
    size_t lens[3];
    char *parts[3] = {copy_array(env, a, la, &lens[0]), copy_array(env, b, lb, &lens[1]),
                      copy_array(env, c, lc, &lens[2])};
    jbyteArray id = id_of(env, tag, parts, lens, count);
    for (int i = 0; i < 3; i++)
        free(parts[i]);
    return id;
}

static uint32_t crc32_of(const unsigned char *p, size_t n) {
    uint32_t c = 0xffffffffU;
    for (size_t i = 0; i < n; i++) {
        c ^= p[i];
        for (int k = 0; k < 8; k++)
            c = (c >> 1) ^ (0xedb88320U & (0U - (c & 1U)));
    }
    return ~c;
}

static void le(unsigned char **o, uint32_t v, int bytes) {
    for (int i = 0; i < bytes; i++)
        *(*o)++ = (unsigned char) (v >> (8 * i));
}

/* The text as a gzip member of stored (uncompressed) deflate blocks. */
static jbyteArray gzip_of(JNIEnv *env, const char *text) {
    size_t n = strlen(text);
    unsigned char *out = malloc(18 + n + 5 * (n / 65535 + 1)), *o = out;
    static const unsigned char header[10] = {0x1f, 0x8b, 8, 0, 0, 0, 0, 0, 0, 0xff};
    memcpy(o, header, 10);
    o += 10;
    size_t done = 0;
    do {
        size_t len = n - done > 65535 ? 65535 : n - done;
        *o++ = done + len == n ? 1 : 0;
        le(&o, (uint32_t) len, 2);
        le(&o, (uint32_t) (~len & 0xffff), 2);
        memcpy(o, text + done, len);
        o += len;
        done += len;
    } while (done < n);
    le(&o, crc32_of((const unsigned char *) text, n), 4);
    le(&o, (uint32_t) n, 4);
    jbyteArray result = bytes_of(env, out, (size_t) (o - out));
    free(out);
    return result;
}

static jbyteArray envelope(JNIEnv *env, const char *format, int flags, jstring a, jstring b) {
    char *ja = json_of(env, a), *jb = json_of(env, b);
    size_t size = strlen(format) + strlen(ja) + strlen(jb) + 16;
    char *text = malloc(size);
    if (strstr(format, "%d") != NULL)
        snprintf(text, size, format, flags, ja, jb);
    else
        snprintf(text, size, format, ja, jb);
    jbyteArray result = gzip_of(env, text);
    free(text);
    free(ja);
    free(jb);
    return result;
}

static int base64_value(char c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+') return 62;
    if (c == '/') return 63;
    return -1;
}

/* ---- com.ixtanix.services.permid.PNDK ---- */

/* The MAC address of the named network interface, as the system lists it; null when there is none. */
JNIEXPORT jbyteArray JNICALL Java_com_ixtanix_services_permid_PNDK_addr(JNIEnv *env, jobject self, jbyteArray name,
                                                                      jint length) {
    char *ifname = copy_array(env, name, length, NULL);
    jbyteArray result = NULL;
    if (*ifname != 0 && strchr(ifname, '/') == NULL && strcmp(ifname, "..") != 0) {
        char path[300], line[64];
        snprintf(path, sizeof path, "/sys/class/net/%s/address", ifname);
        FILE *f = fopen(path, "r");
        if (f != NULL) {
            if (fgets(line, sizeof line, f) != NULL) {
                line[strcspn(line, "\r\n")] = 0;
                result = bytes_of(env, line, strlen(line));
            }
            fclose(f);
        }
    }
    free(ifname);
    return result;
}

/* The phone id salted with the MAC address. */
JNIEXPORT jbyteArray JNICALL Java_com_ixtanix_services_permid_PNDK_aa1(JNIEnv *env, jobject self, jbyteArray str,
                                                                     jbyteArray salt) {
    return id_of_arrays(env, "aa1", 2, str, -1, salt, -1, NULL, -1);
}

/* The permanent id from phone id, MAC address and serial number. */
JNIEXPORT jbyteArray JNICALL Java_com_ixtanix_services_permid_PNDK_aa2(JNIEnv *env, jobject self, jbyteArray str,
                                                                     jint length, jbyteArray key, jint keyLength,
                                                                     jbyteArray str2, jint length2) {
    return id_of_arrays(env, "aa2", 3, str, length, key, keyLength, str2, length2);
}

/* The MAC-based id from interface name, MAC address and serial number. */
JNIEXPORT jbyteArray JNICALL Java_com_ixtanix_services_permid_PNDK_ddm(JNIEnv *env, jobject self, jbyteArray str,
                                                                     jint length, jbyteArray str2, jint length2,
                                                                     jbyteArray str3, jint length3) {
    return id_of_arrays(env, "ddm", 3, str, length, str2, length2, str3, length3);
}

/* ---- com.ixtanix.services.opaque.ONDK ---- */

/* The registration (configuration) request. */
JNIEXPORT jbyteArray JNICALL Java_com_ixtanix_services_opaque_ONDK_ab1(JNIEnv *env, jobject self, jstring object,
                                                                     jstring metadata) {
    return envelope(env, "{\"type\":\"config_request\",\"object\":%s,\"metadata\":%s}", 0, object, metadata);
}

/* The log payload. */
JNIEXPORT jbyteArray JNICALL Java_com_ixtanix_services_opaque_ONDK_ab2(JNIEnv *env, jobject self, jstring object) {
    if (object == NULL)
        return NULL;
    return envelope(env, "{\"type\":\"log_payload\",\"payload\":%s}", 0, object, NULL);
}

/* A request for the lists the flags select (LOG_CONFIG 1, MW_SIG 2, ROOT_SIG 4, UNREGISTER 8). */
JNIEXPORT jbyteArray JNICALL Java_com_ixtanix_services_opaque_ONDK_bb1(JNIEnv *env, jobject self, jint flags,
                                                                     jstring version, jstring metadata) {
    return envelope(env, "{\"type\":\"request\",\"flags\":%d,\"version\":%s,\"metadata\":%s}", flags, version,
                    metadata);
}

/* The text a server reply's "message" carries; null without one, "OO_RA_ERROR" when it is not base64. */
JNIEXPORT jbyteArray JNICALL Java_com_ixtanix_services_opaque_ONDK_ccd(JNIEnv *env, jobject self, jbyteArray value) {
    char *text = copy_array(env, value, -1, NULL);
    char *p = strstr(text, "\"message\"");
    jbyteArray result = NULL;
    if (p != NULL) {
        p += strlen("\"message\"");
        p += strspn(p, " \t\r\n");
        if (*p == ':')
            p += 1 + strspn(p + 1, " \t\r\n");
        if (*p == '"') {
            p++;
            unsigned char *out = malloc(strlen(p) + 1);
            size_t n = 0;
            uint32_t acc = 0;
            int bits = 0, bad = 0;
            for (; *p != 0 && *p != '"'; p++) {
                if (*p == '=')
                    continue;
                int v = base64_value(*p);
                if (v < 0) {
                    bad = 1;
                    break;
                }
                acc = (acc << 6) | (uint32_t) v;
                bits += 6;
                if (bits >= 8) {
                    bits -= 8;
                    out[n++] = (unsigned char) (acc >> bits);
                }
            }
            if (bad || *p != '"')
                result = bytes_of(env, "OO_RA_ERROR", strlen("OO_RA_ERROR"));
            else
                result = bytes_of(env, out, n);
            free(out);
        }
    }
    free(text);
    return result;
}
