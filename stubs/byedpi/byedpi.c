/*
 * Stand-in for the ByeDPI (ciadpi) JNI library "byedpi", which can't be had here.
 * It is a plain SOCKS5 proxy (no authentication, CONNECT and UDP ASSOCIATE) listening
 * where ciadpi's -i/--ip and -p/--port options say; every other ciadpi option, the
 * DPI-evasion ones included, is accepted and not applied. Host names are resolved by the
 * Java VM that loaded it, as the app's process resolves them.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

struct conn {
    int fd[3];                          /* client, remote TCP, UDP relay */
    struct sockaddr_storage laddr;      /* listen address */
    struct conn *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t gone = PTHREAD_COND_INITIALIZER;
static struct conn *conns;
static JavaVM *jvm;
static int nconns, running, stopping, listen_fd = -1;

static socklen_t alen(const struct sockaddr_storage *s)
{
    return s->ss_family == AF_INET6 ? sizeof(struct sockaddr_in6) : sizeof(struct sockaddr_in);
}

static in_port_t *port_of(struct sockaddr_storage *s)
{
    return s->ss_family == AF_INET6 ? &((struct sockaddr_in6 *)s)->sin6_port
                                    : &((struct sockaddr_in *)s)->sin_port;
}

static int same_ip(const struct sockaddr_storage *a, const struct sockaddr_storage *b)
{
    if (a->ss_family != b->ss_family)
        return 0;
    if (a->ss_family == AF_INET6)
        return !memcmp(&((const struct sockaddr_in6 *)a)->sin6_addr,
                       &((const struct sockaddr_in6 *)b)->sin6_addr, 16);
    return ((const struct sockaddr_in *)a)->sin_addr.s_addr ==
           ((const struct sockaddr_in *)b)->sin_addr.s_addr;
}

/* Writes ATYP ADDR PORT for s (IPv4-mapped IPv6 as IPv4); returns its length. */
static int put_addr(unsigned char *p, const struct sockaddr_storage *s)
{
    const struct sockaddr_in *s4 = (const struct sockaddr_in *)s;
    const struct sockaddr_in6 *s6 = (const struct sockaddr_in6 *)s;
    int v6 = s->ss_family == AF_INET6, n = v6 && !IN6_IS_ADDR_V4MAPPED(&s6->sin6_addr) ? 16 : 4;

    p[0] = n == 16 ? 4 : 1;
    memcpy(p + 1, v6 ? (const void *)(s6->sin6_addr.s6_addr + 16 - n) : &s4->sin_addr, n);
    memcpy(p + 1 + n, v6 ? &s6->sin6_port : &s4->sin_port, 2);
    return n + 3;
}

/* Reads ATYP ADDR PORT from p into text host and port; returns its length or -1. */
static int parse_addr(const unsigned char *p, int n, char *host, char *port)
{
    int len = p[0] == 1 ? 4 : p[0] == 4 ? 16 : p[0] == 3 && n > 1 ? p[1] + 1 : -1;

    if (len < 0 || n < len + 3)
        return -1;
    if (p[0] == 3) {
        memcpy(host, p + 2, p[1]);
        host[p[1]] = 0;
    } else {
        inet_ntop(p[0] == 1 ? AF_INET : AF_INET6, p + 1, host, 64);
    }
    snprintf(port, 8, "%u", (unsigned)(p[len + 1] << 8 | p[len + 2]));
    return len + 3;
}

static int recv_all(int fd, void *buf, size_t n)
{
    return recv(fd, buf, n, MSG_WAITALL) == (ssize_t)n ? 0 : -1;
}

static int send_all(int fd, const void *buf, size_t n)
{
    const char *p = buf;

    while (n > 0) {
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k < 0 && errno == EINTR)
            continue;
        if (k <= 0)
            return -1;
        p += k;
        n -= (size_t)k;
    }
    return 0;
}

static int reply(int fd, int rep, const struct sockaddr_storage *s)
{
    struct sockaddr_storage none = { .ss_family = AF_INET };
    unsigned char b[22] = { 5, (unsigned char)rep, 0 };

    return send_all(fd, b, 3 + put_addr(b + 3, s ? s : &none));
}

/* Puts fd in slot i of c, where a stop can shut it down; closes it if a stop is under way. */
static int track(struct conn *c, int i, int fd)
{
    pthread_mutex_lock(&lock);
    int ok = !stopping;
    if (ok)
        c->fd[i] = fd;
    pthread_mutex_unlock(&lock);
    if (!ok)
        close(fd);
    return ok ? 0 : -1;
}

static void untrack(struct conn *c, int i)
{
    pthread_mutex_lock(&lock);
    int fd = c->fd[i];
    c->fd[i] = -1;
    pthread_mutex_unlock(&lock);
    if (fd >= 0)
        close(fd);
}

static void finish(struct conn *c)
{
    pthread_mutex_lock(&lock);
    for (struct conn **pp = &conns; *pp; pp = &(*pp)->next)
        if (*pp == c) {
            *pp = c->next;
            break;
        }
    nconns--;
    pthread_cond_broadcast(&gone);
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < 3; i++)
        if (c->fd[i] >= 0)
            close(c->fd[i]);
    free(c);
}

/* getaddrinfo() for host:port, with a host name first resolved through java.net.InetAddress. */
static int lookup(const char *host, const char *port, struct addrinfo *hints, struct addrinfo **res)
{
    char numeric[64] = "";
    JNIEnv *env;
    int attached = 0;

    hints->ai_flags = AI_NUMERICHOST;
    if (!getaddrinfo(host, port, hints, res))
        return 0;
    if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL))
            return -1;
        attached = 1;
    }
    (*env)->PushLocalFrame(env, 8);
    jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
    jmethodID by_name = (*env)->GetStaticMethodID(env, cls, "getByName", "(Ljava/lang/String;)Ljava/net/InetAddress;");
    jmethodID address = (*env)->GetMethodID(env, cls, "getHostAddress", "()Ljava/lang/String;");
    jobject ia = (*env)->CallStaticObjectMethod(env, cls, by_name, (*env)->NewStringUTF(env, host));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    } else {
        jstring js = (jstring)(*env)->CallObjectMethod(env, ia, address);
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        snprintf(numeric, sizeof numeric, "%s", s);
        (*env)->ReleaseStringUTFChars(env, js, s);
    }
    (*env)->PopLocalFrame(env, NULL);
    if (attached)
        (*jvm)->DetachCurrentThread(jvm);
    return *numeric ? getaddrinfo(numeric, port, hints, res) : -1;
}

/* Connects slot 1 of c to host:port; returns a SOCKS reply code. */
static int dial(struct conn *c, const char *host, const char *port)
{
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *res, *ai;
    int rep = 4;

    if (lookup(host, port, &hints, &res))
        return 4;
    for (ai = res; ai; ai = ai->ai_next) {
        int fd = socket(ai->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
        if (fd < 0)
            continue;
        if (track(c, 1, fd)) {
            rep = 1;
            break;
        }
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            rep = 0;
            break;
        }
        rep = errno == ECONNREFUSED ? 5 : errno == ENETUNREACH ? 3 :
              errno == EHOSTUNREACH || errno == ETIMEDOUT ? 4 : 1;
        untrack(c, 1);
    }
    freeaddrinfo(res);
    return rep;
}

static void relay(int a, int b)
{
    int fd[2] = { a, b };
    struct pollfd p[2] = { { a, POLLIN, 0 }, { b, POLLIN, 0 } };
    char buf[16384];

    while (p[0].fd >= 0 || p[1].fd >= 0) {
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR)
                continue;
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (!p[i].revents)
                continue;
            ssize_t n = recv(fd[i], buf, sizeof buf, 0);
            if (n < 0)
                return;
            if (n == 0) {
                shutdown(fd[!i], SHUT_WR);
                p[i].fd = -1;
            } else if (send_all(fd[!i], buf, (size_t)n)) {
                return;
            }
        }
    }
}

/* Sends a client datagram (RSV RSV FRAG ATYP ADDR PORT DATA) on to its target. */
static void udp_out(int fd, int family, const unsigned char *p, ssize_t n)
{
    struct addrinfo hints = { .ai_socktype = SOCK_DGRAM }, *res, *ai;
    char host[256], port[8];
    int h;

    if (n < 4 || p[0] || p[1] || p[2] || (h = parse_addr(p + 3, (int)n - 3, host, port)) < 0)
        return;
    if (lookup(host, port, &hints, &res))
        return;
    for (ai = res; ai; ai = ai->ai_next) {
        struct sockaddr_storage t = { 0 };
        if (ai->ai_family == family) {
            memcpy(&t, ai->ai_addr, ai->ai_addrlen);
        } else if (family == AF_INET6) {
            struct sockaddr_in6 *m = (struct sockaddr_in6 *)&t;
            const struct sockaddr_in *v = (const struct sockaddr_in *)ai->ai_addr;
            m->sin6_family = AF_INET6;
            m->sin6_port = v->sin_port;
            m->sin6_addr.s6_addr[10] = m->sin6_addr.s6_addr[11] = 0xff;
            memcpy(m->sin6_addr.s6_addr + 12, &v->sin_addr, 4);
        } else {
            continue;
        }
        sendto(fd, p + 3 + h, (size_t)(n - 3 - h), MSG_NOSIGNAL, (struct sockaddr *)&t, alen(&t));
        break;
    }
    freeaddrinfo(res);
}

/* Runs a UDP association until the control connection closes; cport is in network order. */
static void udp_assoc(struct conn *c, in_port_t cport)
{
    struct sockaddr_storage a = c->laddr, me, cl, from;
    socklen_t len = sizeof a;
    unsigned char buf[22 + 65536], *d = buf + 22;     /* room for the longest header */
    int fd = socket(a.ss_family, SOCK_DGRAM | SOCK_CLOEXEC, 0);

    *port_of(&a) = 0;
    if (fd < 0 || track(c, 2, fd) || bind(fd, (struct sockaddr *)&a, alen(&a)) ||
        getsockname(fd, (struct sockaddr *)&a, &len)) {
        reply(c->fd[0], 1, NULL);
        return;
    }
    /* Reply with the control connection's local IP: the listen address unless it is a wildcard. */
    len = sizeof me;
    getsockname(c->fd[0], (struct sockaddr *)&me, &len);
    *port_of(&me) = *port_of(&a);
    len = sizeof cl;
    getpeername(c->fd[0], (struct sockaddr *)&cl, &len);
    if (reply(c->fd[0], 0, &me))
        return;

    struct pollfd p[2] = { { c->fd[0], POLLIN, 0 }, { fd, POLLIN, 0 } };
    for (;;) {
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR)
                continue;
            return;
        }
        if (p[0].revents && recv(c->fd[0], buf, sizeof buf, 0) <= 0)
            return;
        if (!p[1].revents)
            continue;
        len = sizeof from;
        ssize_t n = recvfrom(fd, d, 65536, 0, (struct sockaddr *)&from, &len);
        if (n < 0)
            continue;
        if (same_ip(&from, &cl) && (!cport || cport == *port_of(&from))) {
            cport = *port_of(&from);
            udp_out(fd, a.ss_family, d, n);
        } else if (cport) {
            unsigned char hdr[22] = { 0 };
            int h = 3 + put_addr(hdr + 3, &from);
            memcpy(d - h, hdr, (size_t)h);
            *port_of(&cl) = cport;
            sendto(fd, d - h, (size_t)(n + h), MSG_NOSIGNAL, (struct sockaddr *)&cl, alen(&cl));
        }
    }
}

static void *serve(void *arg)
{
    struct conn *c = arg;
    int fd = c->fd[0], rest;
    unsigned char b[300];
    char host[256], port[8];

    if (recv_all(fd, b, 2) || b[0] != 5 || recv_all(fd, b + 2, b[1]))
        goto out;
    if (!memchr(b + 2, 0, b[1])) {
        send_all(fd, "\5\377", 2);
        goto out;
    }
    if (send_all(fd, "\5\0", 2) || recv_all(fd, b, 5) || b[0] != 5)
        goto out;
    rest = b[3] == 1 ? 5 : b[3] == 4 ? 17 : b[3] == 3 ? b[4] + 2 : -1;
    if (rest < 0) {
        reply(fd, 8, NULL);
        goto out;
    }
    if (recv_all(fd, b + 5, (size_t)rest) || parse_addr(b + 3, rest + 2, host, port) < 0)
        goto out;
    if (b[1] == 1) {
        struct sockaddr_storage s;
        socklen_t len = sizeof s;
        int rep = dial(c, host, port);
        if (rep == 0 && getsockname(c->fd[1], (struct sockaddr *)&s, &len))
            rep = 1;
        if (reply(fd, rep, rep ? NULL : &s) == 0 && rep == 0)
            relay(fd, c->fd[1]);
    } else if (b[1] == 3) {
        udp_assoc(c, htons((uint16_t)atoi(port)));
    } else {
        reply(fd, 7, NULL);
    }
out:
    finish(c);
    return NULL;
}

static void accept_loop(int lfd, const struct sockaddr_storage *laddr)
{
    pthread_attr_t attr;

    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    for (;;) {
        int fd = accept4(lfd, NULL, NULL, SOCK_CLOEXEC);
        pthread_mutex_lock(&lock);
        int stop = stopping;
        pthread_mutex_unlock(&lock);
        if (stop) {
            if (fd >= 0)
                close(fd);
            break;
        }
        if (fd < 0) {
            if (errno != EINTR)
                usleep(10000);
            continue;
        }
        struct conn *c = calloc(1, sizeof *c);
        if (!c) {
            close(fd);
            continue;
        }
        c->fd[0] = fd;
        c->fd[1] = c->fd[2] = -1;
        c->laddr = *laddr;
        pthread_mutex_lock(&lock);
        c->next = conns;
        conns = c;
        nconns++;
        pthread_mutex_unlock(&lock);
        pthread_t t;
        if (pthread_create(&t, &attr, serve, c))
            finish(c);
    }
    pthread_attr_destroy(&attr);
}

JNIEXPORT jint JNICALL
Java_app_taldefen_engine_ByeDpiNative_nativeStart(JNIEnv *env, jobject self, jobjectArray args)
{
    char ip[64] = "0.0.0.0", port[64] = "1080", *want = NULL, *end;
    struct sockaddr_storage sa = { 0 };
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    int one = 1, fd;

    (void)self;
    (*env)->GetJavaVM(env, &jvm);
    for (jsize i = 0; i < n; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
        if (s) {
            if (want) {
                snprintf(want, 64, "%s", s);
                want = NULL;
            } else if (!strcmp(s, "-i") || !strcmp(s, "--ip"))
                want = ip;
            else if (!strcmp(s, "-p") || !strcmp(s, "--port"))
                want = port;
            else if (!strncmp(s, "--ip=", 5))
                snprintf(ip, sizeof ip, "%s", s + 5);
            else if (!strncmp(s, "--port=", 7))
                snprintf(port, sizeof port, "%s", s + 7);
            else if (!strncmp(s, "-i", 2))
                snprintf(ip, sizeof ip, "%s", s + 2);
            else if (!strncmp(s, "-p", 2))
                snprintf(port, sizeof port, "%s", s + 2);
            (*env)->ReleaseStringUTFChars(env, js, s);
        }
        if (js)
            (*env)->DeleteLocalRef(env, js);
    }

    struct addrinfo hints = { .ai_flags = AI_NUMERICHOST | AI_PASSIVE }, *res;
    long pn = strtol(port, &end, 10);
    if (*end || pn < 1 || pn > 65535 || getaddrinfo(ip, NULL, &hints, &res))
        return 2;
    memcpy(&sa, res->ai_addr, res->ai_addrlen);
    freeaddrinfo(res);
    *port_of(&sa) = htons((uint16_t)pn);

    pthread_mutex_lock(&lock);
    if (running) {
        pthread_mutex_unlock(&lock);
        return 3;
    }
    running = 1;
    stopping = 0;
    pthread_mutex_unlock(&lock);

    fd = socket(sa.ss_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) ||
        bind(fd, (struct sockaddr *)&sa, alen(&sa)) || listen(fd, 128)) {
        if (fd >= 0)
            close(fd);
        pthread_mutex_lock(&lock);
        running = 0;
        pthread_mutex_unlock(&lock);
        return 1;
    }

    pthread_mutex_lock(&lock);
    listen_fd = fd;
    int stop = stopping;
    pthread_mutex_unlock(&lock);
    if (!stop)
        accept_loop(fd, &sa);

    pthread_mutex_lock(&lock);
    listen_fd = -1;
    pthread_mutex_unlock(&lock);
    close(fd);

    /* End live connections; give their threads a moment to close them. */
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_sec += 2;
    pthread_mutex_lock(&lock);
    for (struct conn *c = conns; c; c = c->next)
        for (int i = 0; i < 3; i++)
            if (c->fd[i] >= 0)
                shutdown(c->fd[i], SHUT_RDWR);
    while (nconns > 0 && pthread_cond_timedwait(&gone, &lock, &ts) != ETIMEDOUT)
        ;
    running = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL
Java_app_taldefen_engine_ByeDpiNative_nativeStop(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    if (running) {
        stopping = 1;
        if (listen_fd >= 0)
            shutdown(listen_fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&lock);
}
