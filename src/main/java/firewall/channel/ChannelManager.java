/*
 * Keeps one TcpRelay per TCP flow, keyed by source and destination address and port, and runs each
 * relay on a fixed pool of 100 threads; a separate pool of 5 threads is created for UDP. Given a
 * captured IP packet, getOrCreateChannel returns null for non-TCP packets and returns the stored
 * or newly started relay for TCP. Every lookup then sweeps all relays and resets those judged
 * stale by age since creation, since FIN or since the last read. The manager is passed to each
 * relay as its owner, and UdpForwarder reaches vpnThread through it.
 */
package firewall.channel;

import app.firewall.Stoppable;
import app.dns.DnsCache;
import app.firewall2.RuleManager;

import common.util.StringHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.pcap4j.packet.IpPacket;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.TcpPacket;
import org.pcap4j.packet.namednumber.Port;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Manages the channels (persistent flows) beeing opened and closed by the apps.
public class ChannelManager implements TcpRelay.RelayOwner, UdpForwarder.PacketSink 
{
    public Logger logger = LoggerFactory.getLogger(ChannelManager.class);
    public final DnsCache nameCache;
    public final Stoppable vpnThread;
    public final RuleManager ruleManager;
    /**
     * maxChannels also sizes tcpPool, so at most 100 relays run at once; any further relays wait
     * in the fixed pool's queue until a thread frees up.
     */
    public final int maxChannels;
    /**
     * Values can be iterated while other threads change the map, because ConcurrentHashMap
     * iterators do not throw ConcurrentModificationException.
     */
    public final ConcurrentMap<String, TcpRelay> channels;
    public final ThreadPoolExecutor udpPool;
    public final ThreadPoolExecutor tcpPool;

    public ChannelManager(Stoppable vpnThread, RuleManager ruleManager, DnsCache nameCache) 
    {
    	this.vpnThread = vpnThread;
        this.ruleManager = ruleManager;
        this.nameCache = nameCache;
        this.channels = new ConcurrentHashMap<>();

        maxChannels = 100;
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, so this cast and the one
        // below hold.
        udpPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        tcpPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxChannels);
    }

    public final TcpRelay getOrCreateChannel(IpPacket packet) throws IOException 
    {
        Packet packetPayload = packet.getPayload();
        InetAddress srcAddr = packet.getHeader().getSrcAddr();
        InetAddress dstAddr = packet.getHeader().getDstAddr();
        Port dstPort = null;
        Port srcPort = null;

        if (packetPayload instanceof TcpPacket) 
        {
            TcpPacket.TcpHeader tcpHeader = ((TcpPacket) packetPayload).getHeader();
            dstPort = tcpHeader.getDstPort();
            srcPort = tcpHeader.getSrcPort();
        } 
        else
        {
            // Only TCP payloads map to a relay; the caller gets null for anything else, such as
            // UDP.
            return null;
        }


        // The key has the form srcHost:srcPort->dstHost:dstPort, so each direction and each source
        // port of a flow gets its own entry.
        String connectionKey = srcAddr.getHostAddress() + ":" + srcPort.valueAsString() +
                            "->" + dstAddr.getHostAddress() + ":" + dstPort.valueAsString();

        logger.debug("(" + connectionKey + ")" + " " + "# Open Channels " + channels.size());
        
        int index = 0;
        for (TcpRelay channel: channels.values()) 
        {
        	logger.trace("(" + connectionKey + ") Channel #" + index + " --> " + channel);
        	index++;
        }

        // Each channel is identified by its connection key (source and destination)
        TcpRelay channel = channels.get(connectionKey);
        if (channel == null) 
        {
            channel = new TcpRelay(connectionKey, srcAddr, srcPort, dstAddr, dstPort, this);
            // The relay is submitted to tcpPool before it is put in the map, so it can start
            // running before a lookup is able to find it.
            tcpPool.execute(channel);
            channels.put(connectionKey, channel);
            logger.debug("(" + connectionKey + ") New Channel created --> " + channel);
        } 
        else 
        {
        	logger.debug("(" + connectionKey + ") Channel found --> " + channel);
        }

        // clean up stale channels on every lookup
        purgeStaleChannels(connectionKey);

        return channel;
    }

    
    
    /**
     * Searches for stale channels and resets them.
     * 
     * @param connectionKey
     */
    public final void purgeStaleChannels(String connectionKey) 
    {
        // connectionKey only labels the log line; every relay in the map is checked, not only the
        // one for this key.
        for (TcpRelay channel : channels.values()) 
        {
        	boolean isStale = false;
        	
    		// Computes time passed since channel's creation
    		Date now = new Date();
    		// now is taken per relay. The three tests are exclusive, so only the first matching
    		// reason is logged. For example, a relay created 3.5 s ago that is still in LISTEN is
    		// stale under the first test.
    		long waitCreation = now.getTime() - channel.createdAt.getTime(); 
    		if (waitCreation > 3000 && channel.serverState == TcpState.LISTEN) 
    		{
    			StringHelper.logWithSuffix(channel, " IS STALE (listen)!", channel.logger);
    			isStale = true;
    		}
    		
    		// Computes if time frame between now and when FIN was received
    		else if (channel.finTime != null && (now.getTime() - channel.finTime.getTime()) > 3000)
    		{
    			// Stale when more than 3 s have passed since FIN was recorded.
    			StringHelper.logWithSuffix(channel, " IS STALE (closingDate)!", channel.logger);
    			isStale = true;
    		}
    		
    		// Computes time passed between now and when the last packet was received
    		else if (channel.lastReadTime != null && (now.getTime() - channel.lastReadTime.getTime()) > 30000) 
    		{
    			// Stale after more than 30 s without a read. A relay with no read time yet can
    			// only be caught by the LISTEN or FIN test.
    			StringHelper.logWithSuffix(channel, " IS STALE (lastPacket)!", channel.logger);
    			isStale = true;
    		}
    		
    		// If criteria are met, reset the channel
    		if (isStale)
    		{
    			// The reset itself is done by the relay; this method does not remove the entry
    			// from channels.
    			channel.resetConnection();
    			logger.debug("(" + connectionKey + ") Channel purged --> " + channel);
    		}
    	}
    }
}
