/*
 * Receives reply packets built by DnsForwarder and records each A-record name and IPv4 address in
 * the shared DnsCache. It then writes the packet to the next stage as a VpnThread. A parsing
 * failure only skips caching; the reply is still written.
 */
package app.dns;

import android.net.ConnectivityManager;

import app.firewall.Stoppable;
import app.firewall.VpnThread;
import app.firewall2.RuleManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.pcap4j.packet.DnsPacket;
import org.pcap4j.packet.DnsRDataA;
import org.pcap4j.packet.DnsResourceRecord;
import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.packet.IpPacket;
import org.pcap4j.packet.UdpPacket;
import org.pcap4j.packet.namednumber.DnsResourceRecordType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsResponseHandler implements DnsForwarder.ResponseListener {

	public Logger logger = LoggerFactory.getLogger(DnsResponseHandler.class);
	
	public final Stoppable next;
	public final RuleManager ruleManager;
	public final DnsCache cache;
	public List<InetAddress> dnsServers;

	public DnsResponseHandler(Stoppable next, ConnectivityManager connectivityManager, RuleManager firewall, DnsCache cache) throws UnknownHostException {
		this.next = next;
		this.ruleManager = firewall;
		
		List<InetAddress> dnsServers = new ArrayList<>();
		// The upstream list holds a single address, read from a system property with a built-in
		// default; a name that does not resolve makes the constructor throw UnknownHostException.
		dnsServers.add(InetAddress.getByName(System.getProperty("mobiwall.dns.upstream", "1.1.1.1")));
		
		this.dnsServers = dnsServers;
		this.cache = cache;
	}
	
	public void handleResponse(IpPacket packet) {
		
		UdpPacket udpPkt = (UdpPacket)packet.getPayload();
		byte[] data = udpPkt.getPayload().getRawData();
		
		try {
			DnsPacket dnsMsg = DnsPacket.newPacket(data, 0, data.length);
			
			// Only replies with at least one answer are scanned, and the type check ignores AAAA
			// and other record types.
			if (dnsMsg.getHeader().getAnCount() > 0) {
				List<DnsResourceRecord> answers = new ArrayList<>(dnsMsg.getHeader().getAnswers());
				for (DnsResourceRecord record : answers) {
					if (record.getName() != null && record.getDataType().equals(DnsResourceRecordType.A)) {
						// Record names may be compressed pointers into the message, so they are
						// resolved against the header's raw bytes.
						String domain = record.getName().decompress(dnsMsg.getHeader().getRawData());
						
						if (record.getRData() instanceof DnsRDataA) {
							Inet4Address address = ((DnsRDataA)record.getRData()).getAddress();
							cache.cacheDomain(domain, address);
						}
					}
				}
			}		
		} catch (IllegalRawDataException e) {
			logger.error("Impossible to parse DNS response! Not cached! " + new String(data), e);
		}
		
		((VpnThread) next).writePacket(packet);
	}
}
