package firewall.channel;

import app.dns.DnsForwarder;
import app.firewall.VpnThread;

import com.valletra.mobiwall.firewall.FirewallService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.pcap4j.packet.IpPacket;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.UdpPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the payload of one captured UDP packet on to its destination from a fresh socket, and
 * writes its one reply back to the tunnel.
 */
public class UdpForwarder implements Runnable {

    /**
     * The match is on the text form, so only this exact address string is dropped.
     */
    private static final String BROADCAST_ADDRESS = "10.0.2.255";
    public Logger logger = LoggerFactory.getLogger(UdpForwarder.class);
    public final IpPacket packet;
    public final PacketSink sink;

    public UdpForwarder(IpPacket packet, PacketSink sink) {
        this.packet = packet;
        this.sink = sink;
    }

    @Override
    public void run() {

        if (!(this.packet.getPayload() instanceof UdpPacket)) {
            logger.info("Discarding unknown packet type " + this.packet.getPayload());
        } else {

            UdpPacket datagram = (UdpPacket) this.packet.getPayload();
            Packet payload = datagram.getPayload();
            // A UDP header with no payload is logged and dropped, never sent.
            if (payload == null) {
                logger.warn("UDP packet without payload: " + datagram);
            } else {

                InetAddress destAddr = this.packet.getHeader().getDstAddr();
                int destPort = datagram.getHeader().getDstPort().valueAsInt();

                byte[] data = payload.getRawData();

                String destAddrString = destAddr.getHostAddress();
                // Packets addressed to the broadcast address are not forwarded
                if (destAddrString.equals(BROADCAST_ADDRESS)) {
                    logger.debug("Blocked UDP -> " + destAddr + ":" + destPort);
                    return;
                }

                DatagramPacket outPacket = new DatagramPacket(data, 0, data.length, destAddr, destPort);
                logger.debug("Send UDP -> " + destAddr + ":" + destPort);

                // Each datagram gets its own socket, which is closed after one reply, so every
                // datagram leaves from a new local port. The sink must be a ChannelManager whose
                // vpnThread is a VpnThread. Otherwise the cast throws ClassCastException,
                // which is not caught here and leaves run.
                try (DatagramSocket socket = new DatagramSocket())
                {
                	// Protect socket from binding with VPN interface! 
                    FirewallService firewallService = (FirewallService) ((VpnThread) ((ChannelManager) sink).vpnThread).listener;
                    // Without protect, the outgoing datagram would be routed back into the VPN
                    // tunnel and captured again.
                    firewallService.protect(socket);
                	
                	socket.setSoTimeout(5000);
                    socket.setBroadcast(false);
                    try 
                    {
                        socket.send(outPacket);
                        // The reply comes back with addresses and ports swapped, as a DNS reply does.
                        DatagramPacket inPacket = new DatagramPacket(new byte[1500], 1500);
                        socket.receive(inPacket);
                        ((VpnThread) ((ChannelManager) sink).vpnThread).writePacket(DnsForwarder.buildReply(packet, Arrays.copyOf(inPacket.getData(), inPacket.getLength())));
                    } 
                    catch (IOException exception) 
                    {
                        // A failed send, or no reply within the 5-second timeout, is only logged.
                        InetAddress dstAddr = packet.getHeader().getDstAddr();
                        int dstPort = ((UdpPacket) packet.getPayload()).getHeader().getDstPort().valueAsInt();
                        logger.error("(" + dstAddr + ":" + dstPort + ") Impossible to send UDP packet!", exception);
                    }
                } 
                catch (SocketException exception) 
                {
                    InetAddress dstAddr = packet.getHeader().getDstAddr();
                    int dstPort = ((UdpPacket) packet.getPayload()).getHeader().getDstPort().valueAsInt();
                    logger.error("(" + dstAddr + ":" + dstPort + ") Impossible to create UDP socket!", exception);
                }
            }
        }
    }

    public interface PacketSink {
    }
}
