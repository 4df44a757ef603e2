/*
 * Replaces the device tunnel, and the Android calls it relies on, for tests. Robolectric shadows
 * route VpnService.Builder's string setters to their InetAddress overloads and check packages
 * against the installed ones. The shadowed establish records the builder's settings in config,
 * creates a datagram socket pair and a real tun interface, and gives one socket end to the service
 * while peer keeps the other. The Os shadows send pipe, poll and close to libc and turn
 * FileDescriptor objects into raw ints through Unsafe. Tests then use send and receive on peer and
 * build packets with the pcap4j helpers.
 */
package app.firewall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructPollfd;

import com.android.internal.net.VpnConfig;
import com.valletra.mobiwall.firewall.FirewallService;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;

import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.IpV4Rfc791Tos;
import org.pcap4j.packet.IpV6Packet;
import org.pcap4j.packet.IpV6SimpleFlowLabel;
import org.pcap4j.packet.IpV6SimpleTrafficClass;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.TcpPacket;
import org.pcap4j.packet.UdpPacket;
import org.pcap4j.packet.UnknownPacket;
import org.pcap4j.packet.namednumber.IpNumber;
import org.pcap4j.packet.namednumber.IpVersion;
import org.pcap4j.packet.namednumber.TcpPort;
import org.pcap4j.packet.namednumber.UdpPort;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

/**
 * Stand-in for the device's tun interface, on the Robolectric side. VpnService.Builder.establish()
 * hands the service one end of a datagram socket pair (libc through JNA) and keeps the other end
 * here: the test writes raw IP packets on it and reads what the app writes back. As a device does,
 * it also brings up a tun interface with the tunnel's addresses, gone when the app closes the
 * tunnel (root, in the test JVM's own network namespace: src/test/jvm/bin/java). The Os calls of
 * the tunnel loop (pipe, poll, close), native on a device and no-ops under Robolectric, go to libc.
 * Also builds the test packets (pcap4j).
 */
public final class TunDevice {

    /**
     * Bindings to libc, loaded once into C. Each returns libc's raw result, so callers must check
     * for negative values themselves.
     */
    public interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);
        int socketpair(int domain, int type, int protocol, int[] fds);
        int pipe(int[] fds);
        /**
         * fds points at an array of struct pollfd, 8 bytes each: an int fd, a short events and a
         * short revents.
         */
        int poll(Memory fds, long count, int timeoutMs);
        int read(int fd, byte[] buffer, long count);
        int write(int fd, byte[] buffer, long count);
        int close(int fd);
        int open(String path, int flags);
        int ioctl(int fd, long request, Memory arg);
    }

    /** The settings of the last tunnel established, and the test's end of it. */
    public static VpnConfig config;
    /**
     * -1 until the first establish. Each establish overwrites it with the new pair's far end, so
     * send and receive always use the latest tunnel.
     */
    public static int peer = -1;

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * The real Builder being shadowed; establish reads its private fields.
         */
        @RealObject VpnService.Builder builder;

        // the JVM lacks InetAddress.parseNumericAddress, which the String forms call
        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            return builder.addAddress(ip(address), prefix);
        }

        /**
         * Same conversion as addAddress; ip casts to Inet4Address, so only IPv4 text is accepted.
         */
        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder.addDnsServer(ip(address));
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            return builder.addRoute(ip(address), prefix);
        }

        // the system's package check, against the packages Robolectric has installed
        @Implementation
        protected void verifyApp(String pkg) throws PackageManager.NameNotFoundException {
            // For a package that is not installed, getApplicationInfo throws
            // NameNotFoundException, which propagates out of verifyApp.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            // mConfig is the builder's VpnConfig. The addresses and routes live in separate
            // builder lists and are put into it so that tests can read them from one place.
            config = ReflectionHelpers.getField(builder, "mConfig");
            config.addresses = ReflectionHelpers.getField(builder, "mAddresses");
            config.routes = ReflectionHelpers.getField(builder, "mRoutes");
            int[] fds = new int[2];
            // The datagram type keeps each write as one message, so one read on either end returns
            // exactly one IP packet.
            LibC.C.socketpair(1 /* AF_UNIX */, 2 /* SOCK_DGRAM */, 0, fds);
            // fds[0] goes to the service as the tunnel, and fds[1] stays here for send and
            // receive.
            peer = fds[1];
            // Called after config is filled in, because tunInterface reads config.addresses.
            int tun = tunInterface();
            // closed as a device closes it: the descriptor, shared with the streams over it, and the
            // tun interface with it
            return new ParcelFileDescriptor(wrap(fds[0])) {
                @Override
                public void close() throws IOException {
                    LibC.C.close(tun);
                    new FileInputStream(getFileDescriptor()).close();
                }
            };
        }

        /** As a device does: a tun interface (tun%d) with the tunnel's addresses, up while open. */
        int tunInterface() {
            int fd = LibC.C.open("/dev/net/tun", 2 /* O_RDWR */);
            Memory ifr = new Memory(40); // struct ifreq: the name, then the flags
            ifr.clear();
            // The flags sit at offset 16, after the interface name field, whose cleared bytes the
            // kernel fills in on success.
            ifr.setShort(16, (short) 0x1001 /* IFF_TUN | IFF_NO_PI */);
            // A failed open skips the ioctl by short-circuit, so both failures end in the same
            // exception with the errno of the last call.
            if (fd < 0 || LibC.C.ioctl(fd, 0x400454caL /* TUNSETIFF */, ifr) < 0) {
                throw new IllegalStateException("no tun interface (needs root): errno " + Native.getLastError());
            }
            // The kernel writes the assigned name back into ifr, and it is read here as a C
            // string.
            String name = ifr.getString(0);
            // Addresses are added before the link goes up; each prints as address/prefix, the form
            // that ip addr add takes.
            for (Object address : config.addresses) ipCommand("addr", "add", address.toString(), "dev", name);
            ipCommand("link", "set", name, "up");
            return fd;
        }
    }

    /**
     * Runs the ip tool with the given arguments, sharing this process's console, and waits for it.
     * A non-zero exit or an interrupted wait becomes IllegalStateException.
     */
    static void ipCommand(String... args) {
        List<String> command = new java.util.ArrayList<>(List.of("ip"));
        command.addAll(List.of(args));
        try {
            Process ip = new ProcessBuilder(command).inheritIO().start();
            if (ip.waitFor() != 0) throw new IllegalStateException("failed: " + command);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** protect() keeps a socket out of the tunnel; here no socket goes through it. */
    @Implements(VpnService.class)
    public static class ShadowService extends ShadowVpnService {
        /**
         * Returning true reports the socket as protected without doing anything to it.
         */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Implements(Os.class)
    public static class ShadowOs {
        @Implementation
        protected static FileDescriptor[] pipe() {
            int[] fds = new int[2];
            // libc fills the read end first and the write end second, and they are returned in
            // that order.
            LibC.C.pipe(fds);
            return new FileDescriptor[] {wrap(fds[0]), wrap(fds[1])};
        }

        @Implementation
        protected static int poll(StructPollfd[] fds, int timeoutMs) throws ErrnoException {
            // One 8-byte struct pollfd per entry: for entry 2 the fd is at byte 16, events at 20,
            // and revents at 22, which is cleared before the call.
            Memory m = new Memory(8L * fds.length);
            for (int i = 0; i < fds.length; i++) {
                // StructPollfd holds a FileDescriptor, so its libc int is read straight from the
                // object's fd field.
                m.setInt(8L * i, UNSAFE.getInt(fds[i].fd, FD));
                m.setShort(8L * i + 4, fds[i].events);
                m.setShort(8L * i + 6, (short) 0);
            }
            int n = LibC.C.poll(m, fds.length, timeoutMs);
            // A negative result becomes ErrnoException with the saved errno, while zero, a
            // timeout, is returned as it is.
            if (n < 0) throw new ErrnoException("poll", Native.getLastError());
            // revents are copied back for every entry so that callers see which descriptors are
            // ready.
            for (int i = 0; i < fds.length; i++) fds[i].revents = m.getShort(8L * i + 6);
            return n;
        }

        @Implementation
        protected static void close(FileDescriptor fd) {
            LibC.C.close(UNSAFE.getInt(fd, FD));
            // Resetting to -1 makes valid() false and turns a second close into close(-1), which
            // libc rejects instead of closing a reused number.
            UNSAFE.putInt(fd, FD, -1);
        }
    }

    /**
     * The Unsafe singleton and the offset of FileDescriptor's private int fd are fetched once by
     * reflection and used by wrap, poll and close. Any failure aborts loading of the class.
     */
    static final Unsafe UNSAFE;
    static final long FD;
    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
            FD = UNSAFE.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd"));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A java.io.FileDescriptor over a libc descriptor (what android's setInt$ does). */
    static FileDescriptor wrap(int fd) {
        FileDescriptor d = new FileDescriptor();
        // A new FileDescriptor starts at -1; only its int is set, so the JVM treats it as an open
        // descriptor with that number.
        UNSAFE.putInt(d, FD, fd);
        return d;
    }

    // ---- the test's end ----

    /**
     * The system's part: hands the firewall service the commands started since the last call (binds
     * are listed too) and returns their COMMAND extras; a started tunnel's thread runs before the
     * main thread goes on.
     */
    public static List<Integer> commands(FirewallService service) throws InterruptedException {
        List<Integer> commands = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Started intents without a COMMAND extra, such as the bind intents listed among them,
            // are skipped and not delivered.
            if (!i.hasExtra("COMMAND")) continue;
            commands.add(i.getIntExtra("COMMAND", -1));
            // startId is the running count of delivered commands, 1 for the first.
            service.onStartCommand(i, 0, commands.size());
            // After a start (COMMAND 0), waits up to about five seconds for the runner's thread
            // field to be set before the next intent, so commands are applied in order.
            for (int n = 0; n < 500 && i.getIntExtra("COMMAND", -1) == 0 && service.runner.thread == null; n++) Thread.sleep(10);
        }
        // Idling afterwards delivers broadcasts and any starts they trigger, which the next call
        // then collects.
        shadowOf(Looper.getMainLooper()).idle();
        return commands;
    }

    public static void send(Packet packet) {
        byte[] raw = packet.getRawData();
        // One write is one datagram on the socket pair, so the app's tunnel read gets exactly this
        // packet.
        LibC.C.write(peer, raw, raw.length);
    }

    /** The next packet the app writes to the tunnel, or null after timeoutMs. */
    public static IpV4Packet receive(int timeoutMs) throws Exception {
        Memory m = new Memory(8);
        m.setInt(0, peer);
        m.setShort(4, (short) 1 /* POLLIN */);
        m.setShort(6, (short) 0);
        // Polls only the test's end for readability; a timeout (zero) and a poll error (negative)
        // both give null.
        if (LibC.C.poll(m, 1, timeoutMs) <= 0) return null;
        // 65535 bytes holds the largest IPv4 packet, so a datagram is never cut short.
        byte[] buffer = new byte[65535];
        int n = LibC.C.read(peer, buffer, buffer.length);
        return IpV4Packet.newPacket(buffer, 0, n);
    }

    /**
     * The tunnel address given to the service and the DNS server inside the tunnel: every test
     * packet comes from APP, and DNS queries go to TUN_DNS.
     */
    public static final Inet4Address APP = ip("10.0.2.15");
    public static final Inet4Address TUN_DNS = ip("10.10.10.10");

    /**
     * The cast makes IPv6 text fail with ClassCastException instead of yielding an Inet6Address.
     */
    public static Inet4Address ip(String address) {
        return (Inet4Address) ip6(address);
    }

    static InetAddress ip6(String address) {
        try {
            // Literal addresses are parsed without a lookup; any failure is rethrown unchecked.
            return InetAddress.getByName(address);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A UDP datagram from APP inside an IPv4 packet. Ports above 32767 survive the short cast,
     * since 40000 becomes -25536 with the same 16 bits and valueAsInt reads it back as 40000.
     */
    public static IpV4Packet udp(Inet4Address dst, int srcPort, int dstPort, byte[] data) {
        UdpPacket.Builder udp = new UdpPacket.Builder().srcAddr(APP).dstAddr(dst)
                .srcPort(UdpPort.getInstance((short) srcPort)).dstPort(UdpPort.getInstance((short) dstPort))
                .payloadBuilder(new UnknownPacket.Builder().rawData(data))
                .correctChecksumAtBuild(true).correctLengthAtBuild(true);
        return ip(dst, IpNumber.UDP, udp);
    }

    /**
     * Builds a SYN when syn is true and a plain ACK otherwise, with PSH only when data is attached
     * and the largest unscaled window. seq and ack are cut to 32 bits, so 3001 passes through
     * unchanged.
     */
    public static IpV4Packet tcp(Inet4Address dst, int srcPort, int dstPort, long seq, long ack, boolean syn, byte[] data) {
        TcpPacket.Builder tcp = new TcpPacket.Builder().srcAddr(APP).dstAddr(dst)
                .srcPort(TcpPort.getInstance((short) srcPort)).dstPort(TcpPort.getInstance((short) dstPort))
                .sequenceNumber((int) seq).acknowledgmentNumber((int) ack).syn(syn).ack(!syn).psh(data != null)
                .window((short) 0xFFFF).correctChecksumAtBuild(true).correctLengthAtBuild(true);
        if (data != null) tcp.payloadBuilder(new UnknownPacket.Builder().rawData(data));
        return ip(dst, IpNumber.TCP, tcp);
    }

    /**
     * An IPv6 UDP packet to the DNS port with the same address as source and destination; the
     * tests use it only to show that such traffic is ignored.
     */
    public static IpV6Packet udp6(byte[] data) {
        Inet6Address v6 = (Inet6Address) ip6("fd00::1");
        UdpPacket.Builder udp = new UdpPacket.Builder().srcAddr(v6).dstAddr(v6).srcPort(UdpPort.getInstance((short) 40000))
                .dstPort(UdpPort.DOMAIN).payloadBuilder(new UnknownPacket.Builder().rawData(data))
                .correctChecksumAtBuild(true).correctLengthAtBuild(true);
        return new IpV6Packet.Builder().version(IpVersion.IPV6).trafficClass(IpV6SimpleTrafficClass.newInstance((byte) 0))
                .flowLabel(IpV6SimpleFlowLabel.newInstance(0)).nextHeader(IpNumber.UDP).hopLimit((byte) 64)
                .srcAddr(v6).dstAddr(v6).payloadBuilder(udp).correctLengthAtBuild(true).build();
    }

    /**
     * Wraps a transport builder in IPv4 from APP with TTL 64. The transport builder must already
     * name the same addresses for its pseudo-header checksum.
     */
    static IpV4Packet ip(Inet4Address dst, IpNumber protocol, Packet.Builder payload) {
        return new IpV4Packet.Builder().version(IpVersion.IPV4).tos(IpV4Rfc791Tos.newInstance((byte) 0))
                .protocol(protocol).ttl((byte) 64).srcAddr(APP).dstAddr(dst).payloadBuilder(payload)
                .correctChecksumAtBuild(true).correctLengthAtBuild(true).build();
    }

    /** The routes as "address/prefix" texts. */
    public static List<String> routes() {
        // Each route's destination prints as address/prefix, which is the form the tests compare.
        return config.routes.stream().map(r -> r.getDestination().toString()).collect(java.util.stream.Collectors.toList());
    }
}
