/*
 * Stand-in for the mimcomm library, the native transport of the Selnerio JDBC driver
 * (com.selnerio.jdbc.NativeConnection), which cannot be had. It carries the driver's packets over
 * a plain TCP socket to the host and port of the URL, with only the functions NativeConnection
 * calls. The protocols "tcp" (a nativetcp: URL), "local" and "single" all go over TCP.
 *
 * The status block ncb (int[7]) goes with every call: ncb[0] the error code (0 = success),
 * ncb[1] the socket, ncb[2] the errno (or negative getaddrinfo code) behind the error, ncb[3] the
 * bytes moved by the last call (-1 at the end of the stream) and, after open, the socket's send
 * buffer size, ncb[6] how many milliseconds a read with flag 1 waits (the statement timeout).
 * ccom_get_error builds the message from ncb[0], ncb[2] and the names of the connection.
 *
 * The _unicode functions take the names, and give the message, as the driver encodes text for
 * them: each character's code point in three bytes, high byte first. The others use plain bytes.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

#define VERSION "1.0 (stand-in, TCP)"
#define METHOD "byte arrays (Get/SetByteArrayRegion)"

enum { ERR = 0, SOCK = 1, CAUSE = 2, COUNT = 3, WAIT = 6, NCB_SIZE = 7 };

/* Error codes as the driver knows them; NativeConnection turns -18594 into a timeout. */
#define E_PROTOCOL -22009
#define E_SEND -22013
#define E_READ -22014
#define E_CONNECT -22017
#define E_CANCELLED -18594

#define JNI(name) JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_##name

static void get_ncb(JNIEnv *env, jintArray ncb, jint *n) {
  (*env)->GetIntArrayRegion(env, ncb, 0, NCB_SIZE, n);
}

static void put_ncb(JNIEnv *env, jintArray ncb, jint *n) {
  (*env)->SetIntArrayRegion(env, ncb, 0, NCB_SIZE, n);
}

/* A NUL-terminated UTF-8 copy of a name the driver hands in (null gives ""); free it after use. */
static char *text_of(JNIEnv *env, jbyteArray a, int wide) {
  jsize len = a ? (*env)->GetArrayLength(env, a) : 0, i;
  unsigned char *b = malloc(len + 1), *s = malloc(2 * len + 1), *t = s;
  if (len > 0) {
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) b);
  }
  for (i = 0; !wide && i < len; i++) {
    *t++ = b[i];
  }
  for (i = 0; wide && i + 3 <= len; i += 3) {
    unsigned cp = b[i] << 16 | b[i + 1] << 8 | b[i + 2];
    unsigned k = cp < 0x80 ? 0 : cp < 0x800 ? 1 : cp < 0x10000 ? 2 : 3; /* bytes after the first */
    *t++ = k ? 0xff80 >> k | cp >> 6 * k : cp;
    while (k--) {
      *t++ = 0x80 | (cp >> 6 * k & 0x3f);
    }
  }
  *t = 0;
  free(b);
  return (char *) s;
}

/* Arguments as NativeConnection passes them: database, host, port, protocol. */
static void open_connection(JNIEnv *env, jintArray ncb, jbyteArray host, jbyteArray port,
                            jbyteArray protocol, int wide) {
  jint n[NCB_SIZE] = {0};
  char *h = text_of(env, host, wide), *p = text_of(env, port, wide),
       *proto = text_of(env, protocol, wide);
  n[SOCK] = -1;
  if (strcmp(proto, "tcp") && strcasecmp(proto, "local") && strcasecmp(proto, "single")) {
    n[ERR] = E_PROTOCOL;
  } else {
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_NUMERICSERV;
    int rc = getaddrinfo(h, p, &hints, &res);
    if (rc) {
      n[CAUSE] = rc == EAI_SYSTEM ? errno : rc;
    } else {
      for (ai = res; ai && n[SOCK] < 0; ai = ai->ai_next) {
        int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
          n[SOCK] = fd;
        } else {
          n[CAUSE] = errno;
          if (fd >= 0) {
            close(fd);
          }
        }
      }
      freeaddrinfo(res);
    }
    if (n[SOCK] < 0) {
      n[ERR] = E_CONNECT;
    } else {
      socklen_t size = sizeof n[COUNT];
      getsockopt(n[SOCK], SOL_SOCKET, SO_SNDBUF, &n[COUNT], &size);
      n[CAUSE] = 0;
    }
  }
  free(h);
  free(p);
  free(proto);
  put_ncb(env, ncb, n);
}

JNI(ccom_1open)(JNIEnv *env, jobject self, jintArray ncb, jbyteArray database, jbyteArray host,
                jbyteArray port, jbyteArray protocol) {
  open_connection(env, ncb, host, port, protocol, 0);
}

JNI(ccom_1open_1unicode)(JNIEnv *env, jobject self, jintArray ncb, jbyteArray database,
                         jbyteArray host, jbyteArray port, jbyteArray protocol) {
  open_connection(env, ncb, host, port, protocol, 1);
}

/* One send of len1 bytes of buf1 followed by len2 of buf2; ncb[3] says how many went out. */
static void send_both(JNIEnv *env, jintArray ncb, jbyteArray buf1, jint pos1, jint len1,
                      jbyteArray buf2, jint pos2, jint len2) {
  jint n[NCB_SIZE];
  jbyte *data = malloc(len1 + len2 + 1);
  ssize_t sent;
  get_ncb(env, ncb, n);
  (*env)->GetByteArrayRegion(env, buf1, pos1, len1, data);
  if (len2 > 0) {
    (*env)->GetByteArrayRegion(env, buf2, pos2, len2, data + len1);
  }
  do {
    sent = send(n[SOCK], data, len1 + len2, MSG_NOSIGNAL);
  } while (sent < 0 && errno == EINTR);
  n[ERR] = sent < 0 ? E_SEND : 0;
  n[CAUSE] = sent < 0 ? errno : 0;
  n[COUNT] = sent < 0 ? 0 : sent;
  free(data);
  put_ncb(env, ncb, n);
}

JNI(ccom_1send)(JNIEnv *env, jobject self, jintArray ncb, jbyteArray buf, jint pos, jint len) {
  send_both(env, ncb, buf, pos, len, NULL, 0, 0);
}

JNI(ccom_1send2)(JNIEnv *env, jobject self, jintArray ncb, jbyteArray buf1, jint pos1,
                 jint len1, jbyteArray buf2, jint pos2, jint len2) {
  send_both(env, ncb, buf1, pos1, len1, buf2, pos2, len2);
}

/* Reads what has arrived, up to len bytes; with flag 1 it waits at most ncb[6] ms for it. */
JNI(ccom_1read)(JNIEnv *env, jobject self, jintArray ncb, jbyteArray buf, jint pos, jint len,
                jint flags) {
  jint n[NCB_SIZE];
  ssize_t got = 0;
  get_ncb(env, ncb, n);
  n[ERR] = 0;
  if (flags & 1) {
    struct pollfd p = {n[SOCK], POLLIN, 0};
    do {
      got = poll(&p, 1, n[WAIT]);
    } while (got < 0 && errno == EINTR);
    if (got == 0) {
      n[ERR] = E_CANCELLED;
    }
  }
  if (got >= 0 && n[ERR] == 0) {
    jbyte *data = malloc(len + 1);
    do {
      got = recv(n[SOCK], data, len, 0);
    } while (got < 0 && errno == EINTR);
    if (got > 0) {
      (*env)->SetByteArrayRegion(env, buf, pos, got, data);
    }
    free(data);
  }
  if (got < 0) {
    n[ERR] = E_READ;
    n[CAUSE] = errno;
  }
  n[COUNT] = n[ERR] ? 0 : (got == 0 && len > 0) ? -1 : got;
  put_ncb(env, ncb, n);
}

JNI(ccom_1close)(JNIEnv *env, jobject self, jintArray ncb) {
  jint n[NCB_SIZE];
  get_ncb(env, ncb, n);
  if (n[SOCK] >= 0) {
    close(n[SOCK]);
  }
  n[SOCK] = -1;
  n[ERR] = 0;
  put_ncb(env, ncb, n);
}

/*
 * Sends the server the 8-byte packet that stops the running request: its length, then the
 * function code (-184), both big-endian as the driver writes them. This may run beside a read on
 * another thread, so it leaves ncb as it is.
 */
JNI(ccom_1cancel)(JNIEnv *env, jobject self, jintArray ncb, jint code) {
  jint sock;
  unsigned char packet[8] = {0, 0, 0, 8, code >> 24, code >> 16, code >> 8, code};
  (*env)->GetIntArrayRegion(env, ncb, SOCK, 1, &sock);
  send(sock, packet, sizeof packet, MSG_NOSIGNAL);
}

/* The message of ncb[0] into msg (at most msglen[0] bytes when that is set), its length into
   msglen[0] and its five-character SQLSTATE into sqlstate. */
static void error_text(JNIEnv *env, jbyteArray msg, jintArray msglen, jbyteArray sqlstate,
                       jintArray ncb, jbyteArray database, jbyteArray host, jbyteArray protocol,
                       jbyteArray port, int wide) {
  jint n[NCB_SIZE], cap = (*env)->GetArrayLength(env, msg), given, len = 0, i = 0;
  char *d = text_of(env, database, wide), *h = text_of(env, host, wide),
       *s = text_of(env, protocol, wide), *p = text_of(env, port, wide);
  char text[1024];
  unsigned char out[3 * sizeof text];
  const char *state = "08S01";
  get_ncb(env, ncb, n);
  const char *cause = n[CAUSE] < 0 ? gai_strerror(n[CAUSE]) : strerror(n[CAUSE]);
  switch (n[ERR]) {
  case E_PROTOCOL:
    state = "08001";
    snprintf(text, sizeof text, "Unsupported connection protocol %s", s);
    break;
  case E_CONNECT:
    state = "08001";
    snprintf(text, sizeof text, "Cannot connect to database %s on host %s, port %s: %s", d, h, p, cause);
    break;
  case E_SEND:
    snprintf(text, sizeof text, "Cannot send to the server: %s", cause);
    break;
  case E_READ:
    snprintf(text, sizeof text, "Cannot read from the server: %s", cause);
    break;
  default: /* E_CANCELLED */
    snprintf(text, sizeof text, "Message packet read cancelled");
  }
  (*env)->GetIntArrayRegion(env, msglen, 0, 1, &given);
  if (given > 0 && given < cap) {
    cap = given;
  }
  while (text[i]) {
    unsigned char c = text[i++];
    unsigned k = !wide || c < 0xc0 ? 0 : c < 0xe0 ? 1 : c < 0xf0 ? 2 : 3; /* bytes to follow */
    unsigned cp = k ? c & 0x3f >> k : c;
    while (k-- && text[i]) {
      cp = cp << 6 | (text[i++] & 0x3f);
    }
    if (wide) {
      out[len++] = cp >> 16;
      out[len++] = cp >> 8;
    }
    out[len++] = cp;
  }
  len = len < cap ? len : cap;
  (*env)->SetByteArrayRegion(env, msg, 0, len, (jbyte *) out);
  (*env)->SetIntArrayRegion(env, msglen, 0, 1, &len);
  (*env)->SetByteArrayRegion(env, sqlstate, 0, 5, (const jbyte *) state);
  free(d);
  free(h);
  free(s);
  free(p);
}

JNI(ccom_1get_1error)(JNIEnv *env, jobject self, jbyteArray msg, jintArray msglen,
                      jbyteArray sqlstate, jintArray ncb, jbyteArray database, jbyteArray host,
                      jbyteArray protocol, jbyteArray port) {
  error_text(env, msg, msglen, sqlstate, ncb, database, host, protocol, port, 0);
}

JNI(ccom_1get_1error_1unicode)(JNIEnv *env, jobject self, jbyteArray msg, jintArray msglen,
                               jbyteArray sqlstate, jintArray ncb, jbyteArray database,
                               jbyteArray host, jbyteArray protocol, jbyteArray port) {
  error_text(env, msg, msglen, sqlstate, ncb, database, host, protocol, port, 1);
}

/* Category 1: this library's version; 2: how it takes the JNI parameters; others: nothing. */
JNI(ccom_1query)(JNIEnv *env, jobject self, jint category, jbyteArray info, jintArray len) {
  const char *s = category == 1 ? VERSION : category == 2 ? METHOD : "";
  jint l = strlen(s), cap = (*env)->GetArrayLength(env, info);
  l = l < cap ? l : cap;
  (*env)->SetByteArrayRegion(env, info, 0, l, (const jbyte *) s);
  (*env)->SetIntArrayRegion(env, len, 0, 1, &l);
}
