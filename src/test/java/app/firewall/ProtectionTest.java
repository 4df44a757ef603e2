/*
 * Runs the firewall end to end under Robolectric, with protection already on when each test
 * begins, and talks to it only through raw IPv4 packets written to and read from the test's end of
 * the tunnel. startProtection resets the singletons, points forwarding at a local DnsServer by
 * system property, installs and selects packages and records every status broadcast. It then acts
 * as the system: it connects the binding, delivers the start command and polls until RUNNING. Each
 * test checks configuration, DNS answers, statistics rows or relayed connections, and stop shuts
 * the service and the upstream server down afterwards.
 */
package app.firewall;

import static app.firewall.TunDevice.APP;
import static app.firewall.TunDevice.TUN_DNS;
import static app.firewall.TunDevice.commands;
import static app.firewall.TunDevice.config;
import static app.firewall.TunDevice.ip;
import static app.firewall.TunDevice.receive;
import static app.firewall.TunDevice.send;
import static app.firewall.TunDevice.tcp;
import static app.firewall.TunDevice.udp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dns.DnsForwarder;
import app.firewall2.RuleManager;
import app.stub.DnsServer;
import app.sync.AppRuleManager;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.firewall.FirewallService;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.DestinationStats;
import com.valletra.mobiwall.view.CategoryActivity;
import com.valletra.mobiwall.widget.Widget;

import io.realm.Realm;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.TcpPacket;
import org.pcap4j.packet.UdpPacket;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/** Protection on and off, and the filtering of DNS and connections in the tunnel (seed data). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.ShadowBuilder.class, TunDevice.ShadowService.class, TunDevice.ShadowOs.class})
public class ProtectionTest {
    // Status broadcasts on this action are recorded into states and, in the first test, also fed
    // to a FirewallStatusReceiver.
    static final String ACTION = "com.valletra.mobiwall.action.FIREWALL_STATUS";
    Application app;
    DnsServer upstream;
    FirewallService service;
    // The start intent issued by startVpn, kept so that the first test can check its COMMAND
    // extra.
    Intent started;
    // Every state seen, in arrival order. Tests treat the last element as the current state, and
    // the receiver only ever appends.
    final List<VpnState> states = new ArrayList<>();

    @Before
    public void startProtection() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so that this test's getInstance call builds a new manager instead of reusing the
        // previous test's one.
        AppRuleManager.instance = null;
        AppRuleManager.getInstance(app); // the first start seeds the rules
        upstream = new DnsServer(Map.of("www.example.org", "127.0.0.1", "metrics.example.com", "127.0.0.1"));
        // start returns the server's address, which is published under this property before the
        // service is built, so the allowed names in the tests get the mapping above.
        System.setProperty("mobiwall.dns.upstream", upstream.start("127.0.0.2"));
        install("com.example.social");  // a blocked package of the profile
        install("com.example.browser"); // selected by the user
        // Selecting an uninstalled package next to an installed one checks that only installed
        // packages end up allowed: the first test expects social and browser, not gone.
        RuleManager.setPackageSelected("com.example.browser", true, app);
        RuleManager.setPackageSelected("com.example.gone", true, app); // not installed
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast's serialized VpnState extra is appended. The receiver is
                // registered before startVpn, so no early state is missed.
                states.add((VpnState) intent.getSerializableExtra("com.valletra.mobiwall.extra.FIREWALL_STATUS"));
            }
        }, new IntentFilter(ACTION));

        // the system's part: it runs the started service and connects the binding to it
        service = Robolectric.buildService(FirewallService.class).create().get();
        // Robolectric hands the service's own binder to bindService for this component, so the
        // controller's bind reaches the service built above rather than a new instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FirewallService.class), service.onBind(null));
        // Cleared so that the controller is built afresh and binds again within this test's
        // application.
        FirewallController.instance = null;
        FirewallController.getInstance().startVpn();
        // Robolectric only records startService calls, so the intent is taken here and delivered
        // by hand below.
        started = shadowOf(app).getNextStartedService();
        // Runs what is queued on the main thread, such as the service connection, before the start
        // command is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(started, 0, 1);
        // Waits up to about five seconds (500 polls of 10 ms) for RUNNING. The main looper is
        // idled each time because local broadcasts sent from the tunnel thread are delivered
        // there.
        for (int i = 0; i < 500 && !states.contains(VpnState.RUNNING); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stop() {
        // Runs after every test, failed ones included, so that no tunnel or upstream server
        // outlives its test.
        service.stopFirewall();
        upstream.stop();
    }

    // Checks the tunnel settings recorded by the shadowed establish, the live thread, the last
    // state and the widget broadcast. It then sends a stop with a status receiver attached and
    // expects the stop to be followed by a fresh start.
    @Test
    public void protectionOnConfiguresAndStartsTheTunnelOffStopsIt() throws Exception {
        // Across these tests COMMAND 0 means start and 1 means stop.
        assertEquals(0, started.getIntExtra("COMMAND", -1));
        assertEquals("MobiWall", config.session);
        assertEquals("[10.0.2.15/24]", config.addresses.toString());
        assertEquals(List.of("10.10.10.10"), config.dnsServers);
        // containsAll lets the route list hold entries beyond these two, the DNS host route and
        // the default route.
        assertTrue(TunDevice.routes().containsAll(List.of("10.10.10.10/32", "0.0.0.0/0")));
        assertEquals(Set.of("com.example.social", "com.example.browser"), Set.copyOf(config.allowedApplications));
        assertEquals(1500, config.mtu);
        assertTrue(service.runner.thread.isAlive());
        assertEquals(VpnState.RUNNING, states.get(states.size() - 1));
        // widgetStatus reads the newest broadcast aimed at the Widget class; the test expects 1
        // while running and 2 once stopped.
        assertEquals(1, widgetStatus());
        assertEquals(0x000A, shadowOf(service).getLastForegroundNotificationId());

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // Registered only now, after the start, so that the coming STOPPED is the first state this
        // receiver reacts to.
        lbm.registerReceiver(new FirewallStatusReceiver(FirewallController.instance, app, lbm), new IntentFilter(ACTION));
        service.onStartCommand(new Intent(app, FirewallService.class).putExtra("COMMAND", 1), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The runner object is still there after the stop, but its thread field is expected to be
        // cleared.
        assertNull(service.runner.thread);
        assertEquals(VpnState.STOPPED, states.get(states.size() - 1));
        assertEquals(2, widgetStatus());
        assertTrue(shadowOf(service).isForegroundStopped());
        // FirewallStatusReceiver starts protection again when it reads STOPPED
        List<Intent> starts = shadowOf(app).getAllStartedServices();
        // The last started intent is read, not the next one, because starts recorded earlier are
        // still in Robolectric's list.
        assertEquals(0, starts.get(starts.size() - 1).getIntExtra("COMMAND", -1));
    }

    // A second start while running must stop the first VpnThread within the call and still bring
    // up a working replacement. A thread that is stopped before it ever ran must still close the
    // descriptor it was given.
    @Test
    public void aStartWhileOnStopsTheRunningTunnelAndAStopBeforeItRanClosesItsDescriptor() throws Exception {
        VpnThread first = service.runner;
        service.onStartCommand(new Intent(app, FirewallService.class).putExtra("COMMAND", 0), 0, 2);
        // Checked as soon as onStartCommand returns, with no wait, so the first runner must be
        // stopped inside that call.
        assertTrue(first.stopped);
        assertNull(first.thread);
        // The replacement's thread field is set asynchronously, so it is polled for up to about
        // five seconds.
        for (int i = 0; i < 500 && service.runner.thread == null; i++) Thread.sleep(10);
        // An upstream answer coming back through the new tunnel shows that the replacement
        // forwards DNS.
        assertEquals(ip("127.0.0.1"), ((ARecord) query("www.example.org", 40007).getSection(Section.ANSWER).get(0)).getAddress());

        // Goes through the shadowed establish, which also replaces config and peer and brings up
        // another tun interface.
        ParcelFileDescriptor tunnel = service.new Builder().addAddress("10.0.2.16", 24).establish();
        // The VpnThread is constructed and stopped without being started; stop alone is expected
        // to close the descriptor.
        new VpnThread(99, true, tunnel, null, service, app).stop();
        // valid() compares the descriptor's int with -1, so this shows that a close reached the
        // very object the thread was given.
        assertFalse(tunnel.getFileDescriptor().valid());
    }

    // With protection off and no controller instance, registering the controller's receiver must
    // lead to a bind and exactly one start, which commands then delivers.
    @Test
    public void choosingAppsWithNoBinderHeldBindsAndStartsProtectionFromTheStatus() throws Exception {
        service.onStartCommand(new Intent(app, FirewallService.class).putExtra("COMMAND", 1), 0, 2);
        FirewallController.instance = null; // no binder held, as after an unbind
        FirewallController.getInstance().registerReceiver();
        // Lets the main-thread work queued by registerReceiver run, so any start it triggers is
        // recorded before commands reads the list.
        shadowOf(Looper.getMainLooper()).idle();
        // The stop above was handed to onStartCommand directly, not through startService, so the
        // only recorded command is the new start.
        assertEquals(List.of(0), commands(service));
        assertTrue(FirewallController.getInstance().isVpnRunning());
    }

    // Locks the category's rules from its menu dialog while protection is on. The tunnel is
    // expected to stop and start again, after which a name that used to be forwarded is answered
    // locally.
    @Test
    public void lockingRulesWhileOnRestartsTheTunnelWhichFiltersByTheNewState() throws Exception {
        Intent category = new Intent(app, CategoryActivity.class).putExtra("CATEGORY_ID", "std-ads");
        // setup() takes the activity through create, start and resume, so its views exist before
        // the clicks.
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, category).setup().get();
        activity.findViewById(R.id.menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.categoryMenuButtonLock).performClick(); // Analytics too
        // The first call sees only the stop, so the start is issued later, after that stop has
        // been delivered, and a second call is needed to deliver it.
        assertEquals(List.of(1), commands(service)); // stopped...
        assertEquals(List.of(0), commands(service)); // ...and started again
        Message reply = query("metrics.example.com", 40006);
        assertTrue(reply.getSection(Section.ANSWER).isEmpty());
        // An empty answer section with the forwarder's fallback SOA under authority is how these
        // tests recognise a name that was answered locally as blocked.
        assertEquals(DnsForwarder.fallbackSoa, reply.getSection(Section.AUTHORITY).get(0));
    }

    // Blocked names, whatever their letter case and including subdomains, get an empty NOERROR
    // reply carrying the fallback SOA, and each hit is counted. Allowed names are forwarded, and
    // each answer's address is cached with the name as queried.
    @Test
    public void blockedNamesAreAnsweredLocallyAllowedOnesUpstream() throws Exception {
        // Enables statistics in the stored settings so that blocked hits are written as
        // DestinationStats rows.
        statistics(true);
        for (String name : new String[] {"Tracker.ADS.example", "adserver.news.example.org"}) {
            Message reply = query(name, 40000);
            // QR set marks the packet as a response rather than an echo of the query.
            assertTrue(reply.getHeader().getFlag(Flags.QR));
            assertEquals(Rcode.NOERROR, reply.getRcode());
            assertTrue(reply.getSection(Section.ANSWER).isEmpty());
            assertEquals(DnsForwarder.fallbackSoa, reply.getSection(Section.AUTHORITY).get(0));
        }
        // Hits are stored under ads.example and adserver, not under the full names that were
        // queried.
        assertEquals(2, stats("ads.example")); // one hit, in a day and a week row
        assertEquals(2, stats("adserver"));

        for (String name : new String[] {"www.example.org", "METRICS.example.com"}) {
            Message reply = query(name, 40001);
            assertEquals(ip("127.0.0.1"), ((ARecord) reply.getSection(Section.ANSWER).get(0)).getAddress());
        }
        // The cache maps an address to every name that resolved to it, each kept in the case it
        // was asked in, so both names sit under 127.0.0.1.
        assertEquals(Set.of("www.example.org", "METRICS.example.com"), service.runner.nameCache.cache.get(ip("127.0.0.1")));
    }

    // Malformed DNS payloads, a question-less message, IPv6 traffic, and TCP or UDP to an address
    // learned for a blocked name must all go unanswered. The blocked connections must open no
    // channel.
    @Test
    public void packetsThatAreNotQueriesOrGoToBlockedNamesAreDropped() throws Exception {
        statistics(true);
        send(udp(TUN_DNS, 40002, 53, "not a DNS message".getBytes()));
        send(udp(TUN_DNS, 40003, 53, new Message().toWire())); // no question
        send(TunDevice.udp6(query("www.example.org"))); // IPv6
        Inet4Address blocked = ip("127.0.0.3");
        service.runner.nameCache.cacheDomain("cdn.social.example.net", blocked); // learned before it was blocked
        // A SYN to the blocked address; without a relay, no SYN-ACK can come back.
        send(tcp(blocked, 50000, 80, 100, 0, true, null));
        send(udp(blocked, 40004, 7, "x".getBytes()));
        // One second of silence covers all five packets above, since any reply would arrive on the
        // same socket.
        assertNull(receive(1000));
        // An empty channels collection shows that neither blocked packet opened a relay.
        assertTrue(service.runner.packetRouter.channels.isEmpty());
        assertEquals(4, stats("cdn.social.example.net")); // two hits, in a day and a week row
    }

    // Relays a TCP handshake with data, and then a UDP datagram, to local echo servers. The
    // replies must carry the server's port as source and the app's port as destination.
    @Test
    public void connectionsToAllowedDestinationsAreRelayed() throws Exception {
        Inet4Address local = ip("127.0.0.1");
        // Port 0 picks free ports, and a backlog of 1 is enough for the single relayed connection.
        try (ServerSocket echo = new ServerSocket(0, 1, local); DatagramSocket udpEcho = new DatagramSocket(0, local)) {
            // One session serves both protocols in turn: it echoes one TCP read, then blocks for
            // one datagram and sends it back.
            serve(echo, s -> {
                byte[] b = new byte[100];
                s.getOutputStream().write(b, 0, s.getInputStream().read(b));
                DatagramPacket p = new DatagramPacket(b, b.length);
                udpEcho.receive(p);
                udpEcho.send(p);
            });

            // The address is given a name beforehand, as a DNS answer through the tunnel would
            // give it, and the last assertion expects that name to still be listed.
            service.runner.nameCache.cacheDomain("echo.example.org", local);
            send(tcp(local, 50001, echo.getLocalPort(), 1000, 0, true, null));
            TcpPacket synAck = next(TcpPacket.class);
            assertTrue(synAck.getHeader().getSyn() && synAck.getHeader().getAck());
            // The app's SYN carried sequence 1000 and a SYN uses one number, so 1001 is
            // acknowledged and the app's data starts there.
            assertEquals(1001, synAck.getHeader().getAcknowledgmentNumberAsLong());
            send(tcp(local, 50001, echo.getLocalPort(), 1001, 1, false, "hello".getBytes()));
            // The first TCP packet after the data may carry no payload, so the loop below skips
            // such packets until the echo arrives.
            TcpPacket data = next(TcpPacket.class);
            while (data.getPayload() == null) data = next(TcpPacket.class);
            assertEquals("hello", new String(data.getPayload().getRawData()));
            assertEquals(echo.getLocalPort(), data.getHeader().getSrcPort().valueAsInt());

            send(udp(local, 40005, udpEcho.getLocalPort(), "ping".getBytes()));
            // next ignores any TCP packets still arriving and waits for the UDP reply.
            UdpPacket reply = next(UdpPacket.class);
            assertEquals(udpEcho.getLocalPort(), reply.getHeader().getSrcPort().valueAsInt());
            assertEquals(40005, reply.getHeader().getDstPort().valueAsInt());
            assertEquals("ping", new String(reply.getPayload().getRawData()));
            assertEquals(Set.of("echo.example.org"), service.runner.nameCache.cache.get(local));
        }
    }

    // A server that writes before the app sends anything must still reach the app. The connection
    // must leave the router's channels once both sides have sent FIN.
    @Test
    public void aServerThatSpeaksFirstIsReadAndItsCloseReachesTheApp() throws Exception {
        Inet4Address local = ip("127.0.0.1");
        try (ServerSocket banner = new ServerSocket(0, 1, local)) {
            // After writing the banner the session returns, and closing the accepted socket sends
            // the FIN that stream stops at.
            serve(banner, s -> s.getOutputStream().write("220 ready".getBytes()));
            int port = banner.getLocalPort();
            send(tcp(local, 50002, port, 2000, 0, true, null));
            assertTrue(next(TcpPacket.class).getHeader().getSyn());
            // A bare ACK completes the handshake; the app sends no data on this connection.
            send(tcp(local, 50002, port, 2001, 1, false, null));
            assertEquals("220 ready", stream(local, 50002, port, 2001)); // up to the FIN, acknowledged
            // Acknowledgment 11 follows when the relay's SYN sits at sequence 0: the banner's nine
            // bytes take 1 to 9 and its FIN takes 10.
            send(fin(tcp(local, 50002, port, 2001, 11, false, null)));
            // The channel is removed asynchronously, so this polls for up to about five seconds.
            for (int i = 0; i < 500 && !service.runner.packetRouter.channels.isEmpty(); i++) Thread.sleep(10);
            assertTrue(service.runner.packetRouter.channels.isEmpty());
        }
    }

    // The app sends its request in pieces, repeats one and ends with a FIN carrying the last byte.
    // The server reads to end of stream, so it must receive GET / exactly once, and its echo must
    // reach the app.
    @Test
    public void aRequestEndedByTheAppGetsItsReplyAndARetransmissionIsSentOnce() throws Exception {
        Inet4Address local = ip("127.0.0.1");
        try (ServerSocket server = new ServerSocket(0, 1, local)) {
            // replies with what it read, once the app's side is shut
            serve(server, s -> s.getOutputStream().write(s.getInputStream().readAllBytes()));
            int port = server.getLocalPort();
            send(tcp(local, 50003, port, 3000, 0, true, null));
            assertTrue(next(TcpPacket.class).getHeader().getSyn());
            send(tcp(local, 50003, port, 3001, 1, false, null));
            send(tcp(local, 50003, port, 3001, 1, false, "GET ".getBytes()));
            // Both segments start at 3001, so the second is a copy; an echo of GET / rather than
            // GET GET / shows it was passed on once.
            send(tcp(local, 50003, port, 3001, 1, false, "GET ".getBytes())); // sent again
            // 3005 follows the four bytes of GET and its space sent from 3001, and this FIN
            // segment carries the final slash.
            send(fin(tcp(local, 50003, port, 3005, 1, false, "/".getBytes())));
            // The app's next sequence number is 3007: one for the slash at 3005 and one for the
            // FIN.
            assertEquals("GET /", stream(local, 50003, port, 3007));
        }
    }

    // A server-side script run on one accepted socket; it may throw any exception.
    interface Session {
        void run(Socket s) throws Exception;
    }

    // Accepts one connection on a background thread and runs the session on it. The socket closes
    // when the session returns, so the peer sees a FIN. A failure is rethrown on that thread only,
    // so it does not fail the test by itself.
    static void serve(ServerSocket server, Session session) {
        new Thread(() -> {
            try (Socket s = server.accept()) {
                session.run(s);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /** The bytes the app gets on a connection up to the FIN, which it then acknowledges. */
    static String stream(Inet4Address remote, int appPort, int port, long appSeq) throws Exception {
        StringBuilder text = new StringBuilder();
        // The loop has no bound of its own: next fails after five seconds without a packet, which
        // ends a stream that never sees a FIN.
        for (TcpPacket p = next(TcpPacket.class); ; p = next(TcpPacket.class)) {
            if (p.getPayload() != null) text.append(new String(p.getPayload().getRawData()));
            if (p.getHeader().getFin()) {
                // A FIN uses one sequence number, so the acknowledgment is its sequence plus one.
                // appSeq stays unchanged because the app sends no data here.
                send(tcp(remote, appPort, port, appSeq, p.getHeader().getSequenceNumberAsLong() + 1, false, null));
                return text.toString();
            }
        }
    }

    // Rebuilds a TCP packet with FIN added, keeping its ports, numbers and payload. The TCP
    // builder needs both addresses again for its pseudo-header checksum, and both layers recompute
    // checksum and length.
    static IpV4Packet fin(IpV4Packet packet) {
        IpV4Packet.Builder ip = packet.getBuilder();
        TcpPacket tcp = (TcpPacket) packet.getPayload();
        ip.payloadBuilder(tcp.getBuilder().fin(true).srcAddr(APP).dstAddr(packet.getHeader().getDstAddr())
                .correctChecksumAtBuild(true).correctLengthAtBuild(true));
        return ip.correctChecksumAtBuild(true).correctLengthAtBuild(true).build();
    }

    /** Sends an A query for name through the tunnel and returns the answer that comes back to the app. */
    static Message query(String name, int port) throws Exception {
        // The query goes to port 53 at TUN_DNS, and the reply is expected from there back to the
        // app's chosen port.
        send(udp(TUN_DNS, port, 53, query(name)));
        // receive returns null after five seconds, which makes the next line throw and fails the
        // test when no answer comes.
        IpV4Packet packet = receive(5000);
        UdpPacket udp = (UdpPacket) packet.getPayload();
        assertEquals(TUN_DNS, packet.getHeader().getSrcAddr());
        assertEquals(APP, packet.getHeader().getDstAddr());
        assertEquals(53, udp.getHeader().getSrcPort().valueAsInt());
        assertEquals(port, udp.getHeader().getDstPort().valueAsInt());
        Message reply = new Message(udp.getPayload().getRawData());
        // toString(true) drops the trailing dot, so the question must echo the name exactly as
        // asked, letter case included.
        assertEquals(name, reply.getQuestion().getName().toString(true));
        return reply;
    }

    static byte[] query(String name) throws Exception {
        // An A query of class IN for the name made absolute with a trailing dot, in wire format.
        return Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN)).toWire();
    }

    /** The next packet of that kind the app writes to the tunnel, addressed to the app. */
    static <T extends Packet> T next(Class<T> type) throws Exception {
        // Skips packets of other kinds while asserting that each is addressed to the app; null
        // after five seconds of silence ends the loop, and the error is thrown.
        for (IpV4Packet p = receive(5000); p != null; p = receive(5000)) {
            assertEquals(APP, p.getHeader().getDstAddr());
            if (type.isInstance(p.getPayload())) return type.cast(p.getPayload());
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // Scans broadcasts from newest to oldest for one aimed at the Widget class and returns its
    // status extra. It returns 0 when there is no such broadcast or no extra.
    int widgetStatus() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getComponent() != null && sent.get(i).getComponent().getClassName().equals(Widget.class.getName())) {
                return sent.get(i).getIntExtra("status", 0);
            }
        }
        return 0;
    }

    // Registers a bare package with Robolectric's package manager so that lookups by name succeed;
    // no code or label comes with it.
    void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // Sets the statistics flag on the first AppSettings row in one transaction; that row must
    // already exist in the seeded data.
    static void statistics(boolean on) {
        Realm realm = MobiwallApplication.openRealm();
        realm.executeTransaction(r -> r.where(AppSettings.class).findFirst().setEnableStatistics(on));
        realm.close();
    }

    // Sums the counts of every DestinationStats row for exactly this domain, across all periods,
    // and returns 0 when there are none.
    static long stats(String domain) {
        Realm realm = MobiwallApplication.openRealm();
        long count = 0;
        for (DestinationStats s : realm.where(DestinationStats.class).equalTo("domain", domain).findAll()) count += s.getCount();
        realm.close();
        return count;
    }
}
