/*
 * Stand-in for hev-socks5-tunnel's TProxyService (a native tun-to-SOCKS bridge that can't be had
 * here), found by the app's HevBridge through reflection. It reads the config the app writes,
 * checks that the SOCKS5 server named there accepts a connection and records the TUN descriptor;
 * no packets cross a TUN here, so its counters stay at zero.
 */
package com.wgtunnel.hevtunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class TProxyService {
    private static volatile boolean running;
    private static volatile int tunFd = -1;
    private static final long[] counters = new long[4]; // tx packets, tx bytes, rx packets, rx bytes

    private TProxyService() {}

    public static boolean TProxyStartService(String configPath, int fd) {
        String address = null;
        int port = -1;
        boolean inSocks = false;
        try {
            for (String line : Files.readAllLines(Paths.get(configPath))) {
                if (!line.startsWith(" ")) inSocks = line.trim().equals("socks5:");
                else if (inSocks && line.trim().startsWith("address:")) address = line.split(":", 2)[1].trim();
                else if (inSocks && line.trim().startsWith("port:")) port = Integer.parseInt(line.split(":", 2)[1].trim());
            }
            if (address == null || port < 0 || fd < 0) return false;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), 1000);
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        tunFd = fd;
        running = true;
        return true;
    }

    public static boolean TProxyStopService() {
        running = false;
        tunFd = -1;
        return true;
    }

    public static boolean TProxyIsRunning() {
        return running;
    }

    public static long[] TProxyGetStats() {
        return counters.clone();
    }
}
