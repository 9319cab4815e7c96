/*
 * libtaldefen: the app's native fake-send helper for NativeDesync.
 * Sends a fake prefix with a low TTL (optionally with a TCP MD5 option) from
 * page-aligned memory via vmsplice+splice, then overwrites that memory with
 * the real bytes so a retransmission carries the real data.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/mman.h>
#include <sys/socket.h>
#include <sys/uio.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <linux/sockios.h>

static int sock_family(int fd)
{
    struct sockaddr_storage ss;
    socklen_t len = sizeof(ss);
    if (getsockname(fd, (struct sockaddr *)&ss, &len) < 0)
        return -1;
    return ss.ss_family;
}

/* On an IPv6 socket IP_TTL is also set (best effort) for IPv4-mapped peers. */
static int set_ttl(int fd, int ttl)
{
    int family = sock_family(fd);
    if (family == AF_INET6) {
        setsockopt(fd, IPPROTO_IP, IP_TTL, &ttl, sizeof(ttl));
        return setsockopt(fd, IPPROTO_IPV6, IPV6_UNICAST_HOPS, &ttl, sizeof(ttl));
    }
    if (family == AF_INET)
        return setsockopt(fd, IPPROTO_IP, IP_TTL, &ttl, sizeof(ttl));
    errno = EAFNOSUPPORT;
    return -1;
}

static int get_ttl(int fd)
{
    int ttl = -1;
    socklen_t len = sizeof(ttl);
    if (sock_family(fd) == AF_INET6)
        getsockopt(fd, IPPROTO_IPV6, IPV6_UNICAST_HOPS, &ttl, &len);
    else
        getsockopt(fd, IPPROTO_IP, IP_TTL, &ttl, &len);
    return ttl;
}

/* keylen 0 removes the peer's key. */
static int set_md5(int fd, int keylen)
{
    struct tcp_md5sig md5;
    socklen_t len = sizeof(md5.tcpm_addr);
    memset(&md5, 0, sizeof(md5));
    if (getpeername(fd, (struct sockaddr *)&md5.tcpm_addr, &len) < 0)
        return -1;
    md5.tcpm_keylen = (uint16_t)keylen;
    memcpy(md5.tcpm_key, "taldefen", 8);
    return setsockopt(fd, IPPROTO_TCP, TCP_MD5SIG, &md5, sizeof(md5));
}

static int read_full(int fd, char *buf, int len)
{
    int done = 0;
    while (done < len) {
        ssize_t n = read(fd, buf + done, len - done);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        done += n;
    }
    return 0;
}

/* Returns the bytes that reached the socket; *err is set on failure. */
static int splice_send(int sock, char *buf, int len, int *err)
{
    int pfd[2], queued = 0, sent = 0;
    *err = 1;
    if (pipe2(pfd, O_CLOEXEC) < 0)
        return 0;
    while (sent < len) {
        if (queued < len) {
            struct iovec iov = { buf + queued, len - queued };
            ssize_t n = vmsplice(pfd[1], &iov, 1, 0);
            if (n < 0 && errno != EINTR)
                break;
            if (n > 0)
                queued += n;
        }
        if (queued == sent)
            continue;
        ssize_t m = splice(pfd[0], NULL, sock, NULL, queued - sent, 0);
        if (m == 0 || (m < 0 && errno != EINTR))
            break;
        if (m > 0)
            sent += m;
    }
    if (sent == len)
        *err = 0;
    close(pfd[0]);
    close(pfd[1]);
    return sent;
}

static long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static int wait_unsent(int fd, int timeout_ms)
{
    static const struct timespec tick = { 0, 1000000L };
    long deadline = now_ms() + timeout_ms;
    for (;;) {
        int unsent;
        if (ioctl(fd, SIOCOUTQNSD, &unsent) < 0 && ioctl(fd, SIOCOUTQ, &unsent) < 0)
            return -1;
        if (unsent <= 0)
            return 0;
        if (now_ms() >= deadline)
            return 1;
        nanosleep(&tick, NULL);
    }
}

JNIEXPORT jint JNICALL Java_app_taldefen_engine_NativeDesync_sendFake(
    JNIEnv *env, jobject self, jint sockFd, jint fakeFd, jint fakeLen,
    jint realFd, jint realLen, jint lowTtl, jint useMd5)
{
    (void)env; (void)self;
    if (fakeLen <= 0 || realLen != fakeLen)
        return -1;
    long page = sysconf(_SC_PAGESIZE);
    size_t size = ((size_t)fakeLen + page - 1) / page * page;
    char *buf = mmap(NULL, size, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
    if (buf == MAP_FAILED)
        return -1;
    int result = -1, err = 1, oldTtl = get_ttl(sockFd);
    if (read_full(fakeFd, buf, fakeLen) < 0 || oldTtl < 0 || set_ttl(sockFd, lowTtl) < 0)
        goto out;
    if (!useMd5 || set_md5(sockFd, 8) == 0) {
        int sent = splice_send(sockFd, buf, fakeLen, &err);
        if (sent > 0) {
            /* Let the fake leave the queue before its pages get the real bytes. */
            wait_unsent(sockFd, 30);
            if (read_full(realFd, buf, realLen) < 0)
                err = 1;
        }
        if (!err)
            result = fakeLen;
    }
    if (result < 0) {
        if (useMd5)
            set_md5(sockFd, 0);
        set_ttl(sockFd, oldTtl);
    }
out:
    munmap(buf, size);
    return result;
}

JNIEXPORT jint JNICALL Java_app_taldefen_engine_NativeDesync_waitUnsent(
    JNIEnv *env, jobject self, jint sockFd, jint timeoutMs)
{
    (void)env; (void)self;
    return wait_unsent(sockFd, timeoutMs);
}

JNIEXPORT jint JNICALL Java_app_taldefen_engine_NativeDesync_restoreAfterFake(
    JNIEnv *env, jobject self, jint sockFd, jint normalTtl, jint clearMd5)
{
    (void)env; (void)self;
    int rc = set_ttl(sockFd, normalTtl);
    if (clearMd5 && set_md5(sockFd, 0) < 0)
        rc = -1;
    return rc < 0 ? -1 : 0;
}
