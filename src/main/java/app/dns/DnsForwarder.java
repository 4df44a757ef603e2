/*
 * Forwards one intercepted DNS query to an upstream server and returns the answer as a ready-made
 * IP packet. run checks that the request carries a UDP payload that parses as a DNS message with a
 * question. It then sends the raw query bytes upstream and waits for one reply. buildReply mirrors
 * the request's addresses and ports around that reply before the listener's handleResponse
 * receives it. Each instance handles a single request as a Runnable.
 */
package app.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

import org.pcap4j.packet.IpPacket;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.IpV6Packet;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.UdpPacket;
import org.pcap4j.packet.UnknownPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.TextParseException;

public class DnsForwarder implements Runnable {

	public Logger logger = LoggerFactory.getLogger(DnsForwarder.class);

	public final ResponseListener listener;
	public final IpPacket request;
	public final InetAddress upstreamAddress;

	/**
	 * Marker type with no methods; run casts the listener to DnsResponseHandler to deliver the
	 * reply.
	 */
	public interface ResponseListener {}
	
	public DnsForwarder(IpPacket request, InetAddress upstreamAddress, ResponseListener listener) {
		this.request = request;
		this.listener = listener;
		this.upstreamAddress = upstreamAddress;
	}

	/**
	 * Builds the reply by copying the request, swapping source and destination addresses and
	 * ports, and using the DNS bytes as the UDP payload. The addresses are set on the UDP builder
	 * too, because the UDP checksum covers a pseudo-header containing both IP addresses.
	 */
	public static IpPacket buildReply(IpPacket request, byte[] dnsreply) {
		// build reply packet
		UdpPacket.Builder desiredPayloadBuilder = null;

		final UdpPacket srcPkt = (UdpPacket) request.getPayload();
		final UdpPacket.Builder payLoadBuilder = new UdpPacket.Builder(srcPkt);
		payLoadBuilder
			.srcAddr(request.getHeader().getDstAddr())
			.dstAddr(request.getHeader().getSrcAddr())
			.srcPort(srcPkt.getHeader().getDstPort())
			.dstPort(srcPkt.getHeader().getSrcPort())
			.correctChecksumAtBuild(true)
			.correctLengthAtBuild(true)
			.payloadBuilder(
				new UnknownPacket.Builder().rawData(dnsreply)
			);

		desiredPayloadBuilder = payLoadBuilder;

		if (request instanceof IpV4Packet) {
			IpV4Packet.Builder b = new IpV4Packet.Builder((IpV4Packet) request);

			b.srcAddr((Inet4Address) request.getHeader().getDstAddr()).dstAddr((Inet4Address) request.getHeader().getSrcAddr())
					.correctChecksumAtBuild(true).correctLengthAtBuild(true).payloadBuilder(desiredPayloadBuilder);

			return b.build();
		} else {
			IpV6Packet.Builder b = new IpV6Packet.Builder((IpV6Packet) request);

			b.srcAddr((Inet6Address) request.getHeader().getDstAddr()).dstAddr((Inet6Address) request.getHeader().getSrcAddr())
					.correctLengthAtBuild(true).payloadBuilder(desiredPayloadBuilder);

			return b.build();
		}
	}

	/**
	 * SOA record with class 1 (IN), a TTL and minimum of 5 seconds, and zero serial and timers; a
	 * name parse failure aborts class initialisation.
	 */
	public final static SOARecord fallbackSoa;
	static
	{
		try
		{
			Name soaAddr = new Name("com.valletra.mobiwall.invalid.");
			fallbackSoa = new SOARecord(
					soaAddr,
					1,
					5L,
					soaAddr,
					soaAddr,
					0L,
					0L,
					0L,
					0L,
					5L);
		}
		catch (TextParseException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void run() {
		final IpPacket p = request;
		
		UdpPacket udpPkt = null;
		if (p.getPayload() instanceof UdpPacket) {
			udpPkt = (UdpPacket)p.getPayload();
		} else {
			// discard
			logger.warn("Discarding unknown packet type " + p.getPayload());
			return;
		}

		Packet payloadPacket = udpPkt.getPayload();
		if (payloadPacket == null) {
			logger.warn("UDP packet without payload: " + udpPkt);
			return;
		}
		byte[] data = payloadPacket.getRawData();
		
		Message dnsMsg = null;

		try {
			dnsMsg = new Message(data);
		} catch (IOException e1) {
			// discard
			logger.warn("Discarding non-DNS or invalid packet", e1);
			return;
		}

		if (dnsMsg.getQuestion() == null) {
			// discard
			logger.warn("Discarding DNS packet with no query " + dnsMsg);
			return;
		}
		
		final String dname = dnsMsg.getQuestion().getName().toString(true);

		logger.debug("DNS Query name " + dname + " Allowed, resolving with " + upstreamAddress);

		// The query goes upstream unchanged, to the same port the client addressed, for example 53
		// if the client sent to port 53.
		DatagramPacket packet = new DatagramPacket(data, 0, data.length, upstreamAddress, udpPkt.getHeader().getDstPort().valueAsInt());
		DatagramSocket dns_socket = null;
		try {
			dns_socket = new DatagramSocket();
			byte[] dnsreply;
			try {
				// Waits at most 15 seconds for the reply; a timeout throws into the outer catch,
				// so nothing is sent back for that query.
				dns_socket.setSoTimeout(15000);
				dns_socket.send(packet);
				dnsreply = new byte[1024];
				DatagramPacket dns_reply_packet = new DatagramPacket(dnsreply, dnsreply.length);
				dns_socket.receive(dns_reply_packet);
				// Trims the buffer to the received length so only the reply bytes are forwarded.
				dnsreply = Arrays.copyOf(dnsreply, dns_reply_packet.getLength());
			} finally {
				dns_socket.close();
			}
			
			IpPacket query = buildReply(request, dnsreply);
			((DnsResponseHandler)listener).handleResponse(query);
		} catch (Exception e)
		{
			logger.error("Impossible to resolve name " + dname, e);
		}		
	}
}
