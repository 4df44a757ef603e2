/*
 * Records, per IP address, each domain name seen resolving to it, with one leading dot removed;
 * writes lock the map and the set drops duplicate names.
 */
package app.dns;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DnsCache {

	public final Map<InetAddress, Set<String>> cache = new HashMap<>();
	
	public void cacheDomain(String domain, InetAddress address) {
		if (domain.startsWith(".")) {
			domain = domain.substring(1);
		}
		synchronized (cache) {
			Set<String> domains = cache.get(address);
			if (domains == null) {
				domains = new HashSet<String>();
				cache.put(address, domains);
			}
			
			domains.add(domain);
		}
	}
}
