/*
 * Runs the packet loop of a VPN over a TUN device: run() polls the device and a pipe, readPacket()
 * parses each IPv4 packet and then answers, forwards or drops it, and writePacket() writes packets
 * back into the device. DNS queries are checked by name against the rule manager; blocked ones get
 * a synthesized empty answer, and passed ones go to a forwarder thread. Other packets are checked
 * by every name known for their destination address, then handed to a TCP relay queue or a UDP
 * worker pool. The DNS handler and the channel manager are built around the same RuleManager and
 * DnsCache instances. stop() is called from another thread and takes the same object lock as
 * writePacket(), so writes never race with the closing of the streams.
 */
package app.firewall;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.firewall.FirewallService;

import app.dns.DnsCache;
import app.dns.DnsForwarder;
import app.dns.DnsResponseHandler;
import app.firewall2.DestinationStatsUpdater;
import app.firewall2.DomainMatch;
import app.firewall2.RuleManager;
import firewall.channel.ChannelManager;
import firewall.channel.TcpRelay;
import firewall.channel.UdpForwarder;

import io.realm.Realm;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;

import org.pcap4j.packet.IpPacket;
import org.pcap4j.packet.IpSelector;
import org.pcap4j.packet.IpV6Packet;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.TcpPacket;
import org.pcap4j.packet.UdpPacket;
import org.pcap4j.packet.namednumber.UdpPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable carries the packet loop and Stoppable lets another thread end it.
 */
public class VpnThread implements Runnable, Stoppable {

    public Logger logger = LoggerFactory.getLogger(VpnThread.class);

    /**
     * Only used in log messages.
     */
    public int threadId;
    /**
     * When false, a read that returns no bytes makes readPacket sleep one second before returning.
     */
    public boolean nonBlocking;
    public StateListener listener;

    /**
     * Owned here: stop() closes it along with the streams that run() opens on it.
     */
    public final ParcelFileDescriptor tunDescriptor;
    /**
     * Set by run() so stop() can interrupt and join the loop thread; stop() resets it to null only
     * once the join sees the thread finished.
     */
    public Thread thread = null;
    /**
     * Write end of the stop pipe; poll() watches it only for hang-up or error.
     */
    public FileDescriptor blockingFd = null;
    /**
     * Read end of the stop pipe; it is never read, and stop() closes it to signal the loop.
     */
    public FileDescriptor interruptFd = null;
    public FileInputStream tunInput;
    public FileOutputStream tunOutput;

    public RuleManager ruleManager;
    public DnsCache nameCache;
    public DnsResponseHandler dnsInterceptor;
    public ChannelManager packetRouter;

    /**
     * Set by stop() or by the loop when the pipe signals; the loop, readPacket and writePacket all
     * check it, so once it is true no more packets are read or written.
     */
    public boolean stopped = false;

    /**
     * Nothing is opened here, because the streams, pipe and thread handle are created in run(); a
     * stop() before run() only sets the flag and closes the TUN descriptor.
     */
    public VpnThread(int threadId, boolean nonBlocking, ParcelFileDescriptor tunDescriptor, ConnectivityManager cm, StateListener listener, Context ctx) throws UnknownHostException {

        this.threadId = threadId;
        this.nonBlocking = nonBlocking;
        this.tunDescriptor = tunDescriptor;
        this.ruleManager = new RuleManager();
        this.nameCache = new DnsCache();
        // The DNS handler and the channel manager below receive these same rule manager and cache
        // instances.
        this.dnsInterceptor = new DnsResponseHandler(this, cm, ruleManager, nameCache);

        this.packetRouter = new ChannelManager(this,ruleManager,nameCache);

        this.listener = listener;

        this.logger.info("initialized!");
    }

    /**
     * Reads once from the device and dispatches what it got; parse failures are logged and the
     * packet is dropped, while IOException from the read and InterruptedException propagate to
     * run().
     */
    public final void readPacket(FileInputStream in) throws InterruptedException, IOException {

        int readBytes = 0;
        byte[] packetRawData = new byte[1500];
        readBytes = in.read(packetRawData);

        // A stop during the read surfaces as InterruptedException, which run() catches without an
        // error log because stopped is already set.
        if (stopped) throw new InterruptedException();

        if (readBytes > 0) {

            IpPacket packet;
            // We try to build an IP packet object with the data read.
            try {
                // Any parse failure drops the packet without a reply.
                packet = (IpPacket) IpSelector.newPacket(packetRawData, 0, 1500);
            }
            catch (Exception e) {
                this.logger.warn("Discarding invalid IP packet!",e);
                return;
            }
            //We discard all IPv6 packets
            if (packet instanceof IpV6Packet) {
                this.logger.debug("Discarding IPv6 packet!");
                return;
            }
            InetAddress destinationAddress = packet.getHeader().getDstAddr();
            Packet payload = packet.getPayload();
            this.logger.debug("VPN Read: "+ payload.getClass().getSimpleName() + " packet -> "+
                    destinationAddress.getHostAddress() + " (" + destinationAddress.getCanonicalHostName() + ")");

            //If it is a DNS Query...
            if((payload instanceof  UdpPacket) && ((UdpPacket) payload).getHeader().getDstPort() == UdpPort.DOMAIN) {
                this.logger.debug("DNS packet!");
                if (!(packet.getPayload() instanceof UdpPacket)) {
                    dnsInterceptor.logger.warn("Discarding unknown packet type " + packet.getPayload());
                    return;
                }
                // Only UDP packets to port 53 reach here, and their UDP payload bytes are parsed
                // as a DNS message.
                byte[] dnsRawData = ((UdpPacket) packet.getPayload()).getPayload().getRawData();
                Message dnsMessage;
                try {
                    dnsMessage = new Message(dnsRawData);
                }
                catch (IOException e) {
                    dnsInterceptor.logger.warn("Discarding non-DNS or invalid packet", e);
                    return;
                }
                // A message with no question has no name to check, so it is dropped.
                if (dnsMessage.getQuestion() == null) {
                    dnsInterceptor.logger.warn("Discarding DNS packet with no query " + dnsMessage);
                    return;
                }
                // toString(true) omits the trailing root dot, so a query for "example.com." is
                // checked as "example.com".
                String queryName = dnsMessage.getQuestion().getName().toString(true);
                DomainMatch queryMatch = dnsInterceptor.ruleManager.checkDomain(queryName);
                if (queryMatch.blocked) {
                    dnsInterceptor.logger.info("DNS Query Name " + queryName + " Blocked!");
                    // The stats are written synchronously, in a Realm transaction on this thread,
                    // before the reply is built; the Realm is closed right after.
                    if (dnsInterceptor.ruleManager.isLoggingEnabled()) {
                        RuleManager rules = dnsInterceptor.ruleManager;
                        Date date = new Date();
                        Realm realm = MobiwallApplication.openRealm();
                        realm.executeTransaction(new DestinationStatsUpdater(rules, queryMatch, date));
                        realm.close();
                    }
                    // Mark the message as a response with no error, and add the blocking record to the
                    // authority section, so the answer section stays empty.
                    dnsMessage.getHeader().setFlag(Flags.QR);
                    dnsMessage.getHeader().setRcode(Rcode.NOERROR);
                    dnsMessage.addRecord(DnsForwarder.fallbackSoa, Section.AUTHORITY);
                    // The reply is built from the original request packet and the rewritten
                    // message bytes, then given to the DNS handler rather than written to the
                    // device here.
                    dnsInterceptor.handleResponse(DnsForwarder.buildReply(packet, dnsMessage.toWire()));
                    return;
                }
                dnsInterceptor.logger.info("DNS Query Name " + queryName + " Passed!");
                // Only the first configured DNS server is used, and each passed query gets its own
                // new thread, so this loop never waits for the upstream answer.
                DnsForwarder forwarder = new DnsForwarder(packet, dnsInterceptor.dnsServers.get(0), dnsInterceptor);
                new Thread(forwarder).start();
            }
            //It is not a DNS Query, so we check the destination and route the packet
            else {
                // Non-DNS traffic is judged by every name tied to the destination address: the
                // names the cache holds plus the reverse-lookup name, for which
                // getCanonicalHostName falls back to the textual address when no name resolves.
                InetAddress destination = packet.getHeader().getDstAddr();
                DnsCache cache = packetRouter.nameCache;
                Set<String> names;
                synchronized (cache.cache) {
                    names = cache.cache.get(destination);
                    // An address with no cache entry is still checked, by its reverse-lookup name
                    // alone.
                    if (names == null) {
                        names = new HashSet<>();
                    }
                    // a copy, so the name added below stays out of the shared cache
                    names = new HashSet<>(names);
                }
                names.add(destination.getCanonicalHostName());
                RuleManager rules = packetRouter.ruleManager;
                ArrayList<DomainMatch> matches = new ArrayList<>();
                for (String name : names) {
                    matches.add(rules.checkDomain(name));
                }
                // HashSet order decides which blocked name is reported; passedNames holds only the
                // names checked before the first block and is used only in the pass log.
                DomainMatch blockedMatch = null;
                String passedNames = "";
                for (DomainMatch match : matches) {
                    if (match.blocked) {
                        blockedMatch = match;
                        break;
                    }
                    passedNames = passedNames + " " + match.name;
                }
                // A blocked packet is dropped, and no reply is sent to the local side.
                if (blockedMatch != null) {
                    packetRouter.logger.info("Destination " + blockedMatch.name + " Blocked!");
                    if (packetRouter.ruleManager.isLoggingEnabled()) {
                        RuleManager blockingRules = packetRouter.ruleManager;
                        Date date = new Date();
                        Realm realm = MobiwallApplication.openRealm();
                        realm.executeTransaction(new DestinationStatsUpdater(blockingRules, blockedMatch, date));
                        realm.close();
                    }
                    return;
                }
                packetRouter.logger.info("Destination(s) " + passedNames + " Passed!");
                Packet routedPayload = packet.getPayload();
                if (routedPayload instanceof TcpPacket) {
                    packetRouter.logger.debug("TCP");
                    try {
                        // A null relay means no channel exists for this packet, and the packet is
                        // dropped.
                        TcpRelay relay = packetRouter.getOrCreateChannel(packet);
                        if (relay != null) {
                            // wakeup() makes a select() that is blocked on the relay's selector
                            // return at once, so the queued packet is seen without waiting for
                            // network activity.
                            relay.fromLocalQueue.offer(packet);
                            relay.selector.wakeup();
                        }
                    }
                    catch (IOException e) {
                        packetRouter.logger.error("Impossible to create TCP Channel!", e);
                    }
                }
                else if (routedPayload instanceof UdpPacket) {
                    packetRouter.logger.debug("UDP");
                    // Each UDP packet becomes its own task on the UDP pool.
                    UdpForwarder udpForwarder = new UdpForwarder(packet, packetRouter);
                    packetRouter.udpPool.execute(udpForwarder);
                }
                else {
                    packetRouter.logger.warn("Unsupported IP packet type (" + routedPayload.getClass().getSimpleName() + ")! Ignored!");
                }
                packetRouter.logger.debug("TCP Pool ->" + packetRouter.tcpPool);
                packetRouter.logger.debug("UDP Pool ->" + packetRouter.udpPool);
                // Stale channels are purged once active TCP tasks exceed 80% of maxChannels; with
                // maxChannels at 100, the 81st active task triggers the purge.
                if (packetRouter.tcpPool.getActiveCount() > packetRouter.maxChannels * 0.8) {
                    packetRouter.logger.debug("TCP Pool ->" + packetRouter.tcpPool);
                    packetRouter.purgeStaleChannels("main");
                }
            }
        }
        //If the read was blocking and we got no packets...
        else if(!nonBlocking){
            //Sleep to avoid continuously checking for new packets on busy wait
            Thread.sleep(1000);
        }

    }


    // ########## PUBLIC METHODS ##########

    public void writePacket(IpPacket packet) {
        // Holding this object's monitor keeps stop() from closing tunOutput in the middle of a
        // write; after a stop the packet is silently skipped, and a write failure is logged, not
        // thrown.
        synchronized (this) {

            try {
                if (!stopped) {
                    this.tunOutput.write(packet.getRawData());
                    this.tunOutput.flush();
                }
            }
            catch (IOException io) {
                this.logger.error("Impossible to write to VPN stream.", io);
            }
        }
    }

    /**
     * Must run on its own thread: it records that thread for stop(), opens the TUN streams and
     * loops until stopped, then tears down every TCP relay and both pools and reports STOPPED.
     */
    @Override
    public void run() {
        this.logger.info("Thread " + this.threadId + " started!");
        this.thread = Thread.currentThread();

        //Initialize the streams to the TUN device
        try {
            this.tunInput = new FileInputStream(this.tunDescriptor.getFileDescriptor());
            this.tunOutput = new FileOutputStream(this.tunDescriptor.getFileDescriptor());
            
            // Create a pipe to interrupt poll() in case of blocking reads
            final FileDescriptor[] pipe = Os.pipe();
            // pipe[0] is the read end and pipe[1] the write end; only the write end is polled,
            // because on Linux closing the read end raises POLLERR on the write end.
            interruptFd = pipe[0];
            blockingFd = pipe[1];
            
            final StructPollfd deviceFd = new StructPollfd();
            deviceFd.fd = this.tunInput.getFD();
            deviceFd.events = (short) OsConstants.POLLIN;
            
            final StructPollfd blockFd = new StructPollfd();
            blockFd.fd = blockingFd;
            blockFd.events = (short) (OsConstants.POLLHUP | OsConstants.POLLERR);
            
            final StructPollfd[] polls = new StructPollfd[] {deviceFd, blockFd};

            //Communicate to listener
            ((FirewallService) listener).broadcastStatus(VpnState.RUNNING);

            //While the VPN has not been stopped...
            while (!stopped) {
                // An interrupt from elsewhere also ends the loop; since stopped is still false,
                // the catch below logs it as unexpected.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                
                try {
                    // The one-second timeout bounds how long the loop runs without rechecking
                    // stopped and the interrupt flag; EINTR just retries, and any other errno ends
                    // the loop through the catch.
                    Os.poll(polls, 1000);
                } catch (ErrnoException e) {
                    if (e.errno != OsConstants.EINTR) {
                        throw e;
                    }
                    else {
                        continue;
                    }
                }
                
                // The pipe is checked first, so a stop wins over a pending packet.
                if(blockFd.revents != 0){
                    logger.info("Stop VPN received!");
                    stopped = true;
                } 
                else if((deviceFd.revents & OsConstants.POLLIN) != 0){
                    // At most one packet is read per poll round, and the device is polled again
                    // before the next read.
                    readPacket(this.tunInput);
                }
            }
        }
        catch (Exception e) {
            // Closing the descriptors in stop() makes poll or read fail here; with stopped set
            // this is an ordinary exit and nothing is logged as an error.
            if (!stopped) logger.error("unexpected VPN stop!", e); 
        }
        //Write log to inform thread finalization
        this.logger.info("Thread " + this.threadId + " terminated!");
        
        //Clean pool and kill all remaining connections
        for (TcpRelay relay : this.packetRouter.channels.values()) {
            relay.close();
        }
        // Teardown runs after both normal and exceptional exits from the loop; after shutdownNow
        // the pools accept no new tasks, and running ones are interrupted.
        this.packetRouter.udpPool.shutdownNow();
        this.packetRouter.tcpPool.shutdownNow();
        
        //Inform state
        ((FirewallService) listener).broadcastStatus(VpnState.STOPPED);
    }

    @Override
    public void stop() {
        // Do not allow writers to read tunOutput or interruptFd while we are
        // interrupting the thread (e.g. while closing the file descriptors).
        // tunInput is only accessed from the thread we are interrupting so it
        // does not need to be guarded.
        synchronized (this) {

            // The flag is set first so readPacket and writePacket stop using the streams, then the
            // interrupt and the pipe closure wake poll() before the TUN descriptor and streams are
            // closed.
            stopped = true;
            //If the thread is not null
            if (this.thread != null) {
                //Interrupt the relay thread
                this.thread.interrupt();
            }

            try{
                // Closing the pipe wakes up poll() in the VPN thread.
                if (this.interruptFd != null) Os.close(this.interruptFd);
            } catch (ErrnoException e) {
                logger.error("Impossible to close interruptFd!", e);
            }
            
            try{
                if (this.blockingFd != null) Os.close(this.blockingFd);
            } catch (ErrnoException e) {
                logger.error("Impossible to close blockingFileDescriptor!", e);
            }
            
            //Try to close the VPN TUN descriptor
            try {
                if (this.tunDescriptor != null) this.tunDescriptor.close();
                if (this.tunInput != null) this.tunInput.close();
                if (this.tunOutput != null) this.tunOutput.close();
            } catch (IOException e) {
                this.logger.error("Impossible to close file descriptors!", e);
            }
            
            try {
                // The join happens while this object's lock is held, so writePacket callers wait
                // for up to two seconds.
                if (this.thread != null) this.thread.join(2000);
            } catch (InterruptedException e) {
                logger.warn("Interrupted while joining thread", e);
            }
            
            // thread stays non-null if run() is still alive after the timeout, so a later stop()
            // interrupts and joins it again; STOPPED is broadcast here either way, and run()
            // broadcasts it once more when it finishes.
            if (this.thread != null && this.thread.isAlive()) {
                logger.warn("Could not kill VPN thread, it is still alive");
            } else {
                this.thread = null;
                logger.info("Vpn Thread stopped");
            }
            ((FirewallService) listener).broadcastStatus(VpnState.STOPPED);
        }
    }


    /**
     * Declares no methods; run() and stop() cast the listener to FirewallService, so any listener
     * passed to the constructor must be one or those casts throw ClassCastException.
     */
    public interface StateListener{

    }
}
