// Stand-in for the upstream DNS resolver (1.1.1.1, the setting mobiwall.dns.upstream): a small UDP
// DNS server on port 53 of a loopback address that answers A queries from the map of names to
// addresses it is given, and NXDOMAIN for any other name.
package app.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class DnsServer implements Runnable {

    /** Name without the final dot, lower case -> IPv4 address. */
    public final Map<String, String> addresses;
    public DatagramSocket socket;

    public DnsServer(Map<String, String> addresses) {
        this.addresses = addresses;
    }

    /** Listens on port 53 of a loopback address such as 127.0.0.2 (needs root) and returns it. */
    public String start(String host) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(host, 53));
        Thread thread = new Thread(this, "dns-stand-in");
        thread.setDaemon(true);
        thread.start();
        return host;
    }

    public void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                Message answer = new Message(Arrays.copyOf(buffer, request.getLength()));
                Record question = answer.getQuestion();
                String address = addresses.get(question.getName().toString(true).toLowerCase());
                // Only the QR flag is set on the reply, so it has no RA flag as a recursive
                // resolver's would. A known name asked for any type other than A gets an empty
                // NOERROR answer.
                answer.getHeader().setFlag(Flags.QR);
                if (address == null) {
                    answer.getHeader().setRcode(Rcode.NXDOMAIN);
                } else if (question.getType() == Type.A) {
                    // Every answer carries a fixed TTL of 60 seconds.
                    answer.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName(address)), Section.ANSWER);
                }
                byte[] out = answer.toWire();
                socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
            } catch (IOException e) {
                // a closed socket ends the loop; an unreadable query gets no answer
            }
        }
    }
}
