/*
 * Relays one TCP connection between a local client, whose raw IPv4 packets arrive through
 * fromLocalQueue, and a remote host reached over a real non-blocking SocketChannel. The run loop
 * waits on the relay's own selector, drains the local queue into processPacket, and then sends
 * each ready key to writeToRemote, readFromRemote or onConnected. processPacket plays the server
 * side of the TCP handshake and teardown toward the client, using serverState, sequenceNumber and
 * ackNumber. buildPacket makes the replies with the remote host as source, and sendToLocal hands
 * them to the owner's VPN thread. Teardown runs close, which closes channel and selector, and then
 * destroy, which drops the relay from the owner's table.
 */
package firewall.channel;

import android.os.Process;
import app.firewall.VpnThread;
import com.valletra.mobiwall.firewall.FirewallService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.pcap4j.packet.IpPacket;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.IpV4Rfc791Tos;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.TcpMaximumSegmentSizeOption;
import org.pcap4j.packet.TcpPacket;
import org.pcap4j.packet.UnknownPacket;
import org.pcap4j.packet.namednumber.IpNumber;
import org.pcap4j.packet.namednumber.IpVersion;
import org.pcap4j.packet.namednumber.Port;
import org.pcap4j.packet.namednumber.TcpPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run must execute on a thread of its own, since select blocks until a key is ready or the
 * selector is woken.
 */
public class TcpRelay implements Runnable {
    /**
     * Shared by all relays and advanced under the class lock in buildPacket. It yields IPv4
     * identification values 1 to 32766, then 0, and then repeats.
     */
    public static short identificationCounter = 0;

    /**
     * Marker type for the creator. destroy and sendToLocal cast it to ChannelManager, so any other
     * implementation fails there with ClassCastException.
     */
    public interface RelayOwner {
    }

    public Logger logger = LoggerFactory.getLogger(TcpRelay.class);
    /**
     * Key under which the owner's channel table holds this relay; destroy removes the relay by it.
     */
    public final String connectionId;
    public Date createdAt;
    /**
     * IPv4 packets from the local client, consumed by run on the relay thread after each select
     * returns.
     */
    public final ConcurrentLinkedQueue<IpPacket> fromLocalQueue = new ConcurrentLinkedQueue<>();
    /**
     * TCP segments whose payloads wait to be written to the remote socket; queueToRemote fills it
     * and writeToRemote empties it in order.
     */
    public final ConcurrentLinkedQueue<TcpPacket> toRemoteQueue = new ConcurrentLinkedQueue<>();

    public final InetAddress clientAddr;
    public final Port clientPort;
    public final InetAddress remoteAddr;
    public final Port remotePort;

    /**
     * clientState tracks the local client's side, while serverState is the relay's own side and
     * picks the branch in processPacket. close sets both to CLOSED, which also makes run stop.
     */
    public TcpState clientState = TcpState.CLOSED;
    public TcpState serverState = TcpState.LISTEN;
    public final RelayOwner owner;

    /**
     * Sequence number of the next byte the relay sends to local. It is set to 0 on the first SYN,
     * raised by one for SYN-ACK and FIN, and raised by each data length read from remote.
     */
    public long sequenceNumber;
    /**
     * Next sequence number expected from the client. processPacket updates it before building any
     * reply, so replies acknowledge the segment just received.
     */
    public long ackNumber;
    /**
     * Sequence number carried by the relay's FIN, -1 until one is sent. The closing states wait
     * for an ACK of finSequence + 1.
     */
    public long finSequence = -1;
    public Date finTime;

    /**
     * Opened in the constructor, one per relay. The channel is registered on it again each time
     * the wanted operation changes.
     */
    public Selector selector;
    public SocketChannel channel;
    /**
     * Time of the last data relayed from remote to local.
     */
    public Date lastReadTime;

    /**
     * Opening the selector is the only step here that can throw IOException. No socket is opened
     * until the client's SYN reaches processPacket.
     */
    public TcpRelay(String id,
                    InetAddress clientAddr, Port clientPort,
                    InetAddress remoteAddr, Port remotePort,
                    RelayOwner owner) throws IOException {
        this.connectionId = id;
        this.clientAddr = clientAddr;
        this.clientPort = clientPort;
        this.remoteAddr = remoteAddr;
        this.remotePort = remotePort;
        this.owner = owner;
        selector = Selector.open();
        this.createdAt = new Date();
    }


    // create a TCP packet from remote to local
    public final IpPacket buildPacket(boolean sync, boolean ack, boolean fin, boolean rst, byte[] data) {
        TcpPacket.Builder tcpBuilder = new TcpPacket.Builder();

        // TCP header
        tcpBuilder.srcAddr(remoteAddr);
        tcpBuilder.dstAddr(clientAddr);
        // Ports and addresses are cast to TcpPort here and to Inet4Address below, so only IPv4 TCP
        // is handled; other types raise ClassCastException.
        tcpBuilder.srcPort((TcpPort) remotePort);
        tcpBuilder.dstPort((TcpPort) clientPort);
        tcpBuilder.syn(sync);
        tcpBuilder.ack(ack);
        tcpBuilder.fin(fin);
        tcpBuilder.rst(rst);
        tcpBuilder.acknowledgmentNumber((int) ackNumber);
        tcpBuilder.sequenceNumber((int) sequenceNumber);
        // 0xFFFF cast to short keeps all 16 bits set, advertising the largest unscaled window of
        // 65535 bytes.
        tcpBuilder.window((short) 0xFFFF);
        tcpBuilder.correctChecksumAtBuild(true);
        tcpBuilder.correctLengthAtBuild(true);
        if (data != null) {
            tcpBuilder.payloadBuilder(
                    // payload data, TCP data
                    new UnknownPacket.Builder()
                            .rawData(data)
            );
        }

        // The SYN-ACK advertises an MSS of 1400, the same size as the buffers in readFromRemote
        // and writeToRemote.
        if (sync) {
            TcpMaximumSegmentSizeOption outOption =
                    new TcpMaximumSegmentSizeOption.Builder().maxSegSize((short) 1400).correctLengthAtBuild(true).build();
            List<TcpPacket.TcpOption> outOptions = new ArrayList<>();
            outOptions.add(outOption);
            tcpBuilder.options(outOptions);
        }

        short identification;
        // Class lock, because the counter is shared by relays running on separate threads.
        synchronized (TcpRelay.class) {
            identificationCounter++;
            if (identificationCounter == Short.MAX_VALUE)
                identificationCounter = 0;
            identification = identificationCounter;
        }

        // IP header
        IpV4Packet.Builder ipBuilder = new IpV4Packet.Builder();
        ipBuilder.tos(IpV4Rfc791Tos.newInstance((byte) 0x00));
        ipBuilder.version(IpVersion.IPV4);
        ipBuilder.protocol(IpNumber.TCP);
        ipBuilder.srcAddr((Inet4Address) remoteAddr);
        ipBuilder.dstAddr((Inet4Address) clientAddr);
        ipBuilder.ttl((byte) 20);
        ipBuilder.identification(identification);
        ipBuilder.correctChecksumAtBuild(true);
        ipBuilder.correctLengthAtBuild(true);

        // payload for the IP packet is the TCP
        ipBuilder.payloadBuilder(tcpBuilder);

        // Checksums and lengths of both headers are computed at build, so the packet can be
        // written as it is.
        return ipBuilder.build();
    }

    /**
     * Only unregisters the relay from the owner and closes no sockets, so callers run close first,
     * as each teardown path here does.
     */
    public final void destroy() {
        logger.debug(this + ": DESTROY!");
        ChannelManager manager = (ChannelManager) owner;
        manager.channels.remove(connectionId, this);
        manager.logger.debug("(" + connectionId + ") Channel closed! --> " + this);
        manager.logger.debug("(" + connectionId + ") # Open Channels " + manager.channels.size());
    }

    /**
     * 2^32, the size of the TCP sequence space. ackNumber is reduced by it so it stays within 0 to
     * 4294967295.
     */
    public static final long SEQUENCE_MODULUS = 1L << 32;

    /**
     * Both states become CLOSED, so run leaves its loop at its next check; closing the selector
     * also ends the loop condition. A second call finds channel null and the selector closed, and
     * only logs and rewrites the states.
     */
    public final void close() {
        logger.debug(this + ": Server CLOSE!");
        clientState = serverState = TcpState.CLOSED;
        logger.debug(this + ": State changed!");

        if (channel != null) {
            try {
                if (channel.isOpen())
                    channel.close();
            } catch (IOException ex) {
                logger.warn(this + ": Error closing socket!", ex);
            }
            channel = null;
        }

        try {
            if (selector != null && selector.isOpen())
                selector.close();
        } catch (IOException ex) {
            logger.warn(this + ": Error closing selector!", ex);
        }
    }

    /**
     * The RST is sent before close, because it needs only the addresses and counters, not the
     * socket. The ACK flag is off, so the RST carries only sequenceNumber.
     */
    public void resetConnection() {
        logger.debug(this + ": RST -> LOCAL!");
        sendToLocal(buildPacket(false, false, false, true, null));
        close();
        destroy();
    }

    /**
     * Pure ACK built from the current counters. processPacket has already advanced ackNumber, so
     * it acknowledges the segment just seen.
     */
    public final void sendAck() {
        logger.debug(this + ": ACK -> LOCAL!");
        sendToLocal(buildPacket(false, true, false, false, null));
    }

    /**
     * run calls this when the key registered for OP_CONNECT becomes connectable.
     */
    public final void onConnected() {
        logger.debug(this + ": Connected");
        completeConnect();
    }

    /**
     * Returns zero for a segment without payload, such as a bare ACK or SYN.
     */
    public final int payloadLength(Packet payload) {
        return payload == null ? 0 : payload.getRawData().length;
    }

    /**
     * The casts only feed the log line, and the response must be an IPv4 packet with a TCP
     * payload. The packet is passed unchanged to the owner's VPN thread.
     */
    public final void sendToLocal(IpPacket response) {
        TcpPacket parsedTcpResponse = (TcpPacket) ((IpV4Packet) response).getPayload();
        TcpPacket.TcpHeader tcpHeader = parsedTcpResponse.getHeader();
        int dataLength = payloadLength(parsedTcpResponse.getPayload());
        logger.debug(this + ": To LOCAL (SN:" + tcpHeader.getSequenceNumber() + " ACKN:" + tcpHeader.getAcknowledgmentNumber()
                + " SYN:" + tcpHeader.getSyn() + " ACK:" + tcpHeader.getAck() + " FIN:" + tcpHeader.getFin()
                + " RST:" + tcpHeader.getRst() + " LEN:" + dataLength + ")");

        // send
        ((VpnThread) ((ChannelManager) owner).vpnThread).writePacket(response);
    }


    /**
     * Used by the immediate-connect path in processPacket and by onConnected. A false result from
     * finishConnect means the connection is still pending, and it is handled as a failure. On
     * success the client's SYN gets a SYN-ACK at sequence 0, and sequenceNumber moves to 1, so the
     * client's handshake ACK must carry acknowledgment number 1, as SYN_RECEIVED checks.
     */
    public void completeConnect() {
        try {
            boolean connected = channel.finishConnect();
            if (!connected) {
                logger.error(this + ": Socket channel connection cannot connect! Reset & Destroy!");
                resetConnection();
                return;
            }
        } catch (Exception ex) {
            logger.error(this + ": Impossible to check socket channel connection! Reset & Destroy!", ex);
            resetConnection();
            return;
        }

        logger.debug(this + ": Connected!");

        try {
            // OP_READ replaces OP_CONNECT, so a remote host that speaks first is read at once.
            channel.register(selector, SelectionKey.OP_READ);
        } catch (ClosedChannelException ex) {
            logger.error(this + ": Channel closed while unregistering OP_CONNECT! Reset & Destroy!", ex);
            resetConnection();
            return;
        }

        logger.debug(this + ": SYN-ACK -> LOCAL!");
        sendToLocal(buildPacket(true, true, false, false, null));

        // The SYN takes one sequence number, so 0 becomes 1.
        sequenceNumber++;

        serverState = TcpState.SYN_RECEIVED;
        logger.debug(this + ": State changed!");
    }

    /**
     * Called on the relay thread for each packet from fromLocalQueue. The acknowledgment counter
     * is updated first; then the branch for serverState decides the reply and any state change.
     */
    public final void processPacket(IpPacket rawPkt) {
        logger.debug(this + ": Forwarding");
        if (!(rawPkt.getPayload() instanceof TcpPacket)) {
            logger.error(this + ": Packet not TCP! Discarded " + rawPkt);
            return;
        }
        TcpPacket parsedPacket = (TcpPacket) rawPkt.getPayload();
        TcpPacket.TcpHeader tcpHeader = parsedPacket.getHeader();
        int dataLength = payloadLength(parsedPacket.getPayload());
        logger.debug(this + ": Received (SN:" + tcpHeader.getSequenceNumber() + " ACKN:" + tcpHeader.getAcknowledgmentNumber()
                + " SYN:" + tcpHeader.getSyn() + " ACK:" + tcpHeader.getAck() + " FIN:" + tcpHeader.getFin()
                + " RST:" + tcpHeader.getRst() + " LEN:" + dataLength + ")");

        // fin OR: sn + 1 (Change with payload length)
        // Data that does not start at the next byte expected (a retransmission) leaves it as it is.
        boolean inOrder = tcpHeader.getSequenceNumber() == (int) ackNumber;
        // Example: with ackNumber 1000, a segment at SN 1000 with 200 bytes gives 1200. A SYN at
        // SN 5000 gives 5001, which the SYN-ACK then acknowledges. A segment carrying both data
        // and FIN adds only the data length.
        if (dataLength > 0 && inOrder)
            ackNumber = (tcpHeader.getSequenceNumber() + dataLength) % SEQUENCE_MODULUS;
        else if (tcpHeader.getFin() || tcpHeader.getSyn() || tcpHeader.getRst())
            ackNumber = (tcpHeader.getSequenceNumber() + 1) % SEQUENCE_MODULUS;

        // Records that the client's data got, or will get, an ACK in this call. The FIN_WAIT
        // branches use it to avoid sending a second ACK.
        boolean canForward = false;

        switch (serverState) {
            case CLOSED:
                logger.warn(this + ": Server CLOSED! Ignored!");
                break;

            // The client's first SYN opens the remote connection. clientState SYN_SENT while
            // serverState is still LISTEN marks a connect in progress, so a SYN that repeats
            // before completeConnect runs is dropped.
            case LISTEN:
                if (tcpHeader.getRst()) {
                    logger.warn(this + ": Received RESET!. Destroy!");
                    close();
                    destroy();
                    break;
                }

                if (tcpHeader.getFin()) {
                    logger.warn(this + ": Received FIN! Reset & Destroy!");
                    resetConnection();
                    break;
                }

                if (!tcpHeader.getSyn()) {
                    logger.warn(this + ": Received NOT SYN. Ignored!");
                    break;
                }

                if (clientState == TcpState.SYN_SENT) {
                    logger.warn(this + ": Duplicate SYN received. Ignored!");
                    break;
                }

                clientState = TcpState.SYN_SENT;
                logger.debug(this + ": State changed!");

                // The relay's own initial sequence number is 0.
                sequenceNumber = 0;
                try {
                    logger.debug(this + ": Init Connection!");
                    channel = SocketChannel.open();
                    channel.configureBlocking(false);
                    Socket socket = channel.socket();
                    ((FirewallService) ((VpnThread) ((ChannelManager) owner).vpnThread).listener).protect(socket);

                    socket.setSoTimeout(3000); // 3sec
                    socket.setKeepAlive(true);
                    // A non-blocking connect returns true only when the connection completes at
                    // once. Otherwise OP_CONNECT makes run call onConnected later.
                    boolean connected = channel.connect(new InetSocketAddress(remoteAddr, remotePort.valueAsInt()));
                    if (connected) {
                        logger.debug(this + ": Connected!");
                        completeConnect();
                        break;
                    }

                    logger.debug(this + ": Wait Connection!");
                    channel.register(selector, SelectionKey.OP_CONNECT);

                } catch (IOException ex) {
                    logger.error(this + ": Error connecting to REMOTE! Reset & Destroy!", ex);
                    resetConnection();
                }
                break;

            // Waits for the client's handshake ACK. Acknowledgment number 1 is the relay's initial
            // sequence 0 plus its SYN. That ACK may already carry data, which is queued and
            // acknowledged.
            case SYN_RECEIVED:
                if (tcpHeader.getRst()) {
                    logger.warn(this + ": Received RESET. Destroy!");
                    close();
                    destroy();
                    break;
                }

                if (tcpHeader.getAck() && tcpHeader.getAcknowledgmentNumberAsLong() == 1 && !tcpHeader.getSyn() && !tcpHeader.getFin()) {
                    clientState = serverState = TcpState.ESTABLISHED;
                    logger.debug(this + ": State changed!");
                    try {
                        if (queueToRemote(parsedPacket))
                            sendAck();
                    } catch (ClosedChannelException ex) {
                        logger.error(this + ": Channel closed while sending to remote. Reset & Destroy!", ex);
                        resetConnection();
                    }
                } else if (tcpHeader.getSyn() && tcpHeader.getAcknowledgmentNumberAsLong() == 0 && !tcpHeader.getFin() && !tcpHeader.getAck()) {
                    logger.warn(this + ": Duplicated SYN! Ignore!");
                } else {
                    logger.error(this + ": Received not expected ACK! Reset & Destroy!");
                    resetConnection();
                }
                break;

            case SYN_SENT:
                logger.warn(this + ": Ignored!");
                break;

            case ESTABLISHED:
                if (tcpHeader.getRst()) {
                    logger.warn(this + ": Received RESET! Destroy!");
                    close();
                    destroy();
                    break;
                }

                if (tcpHeader.getSyn()) {
                    // change state force to rst
                    logger.error(this + ": Received SYN! Reset & Destroy!");
                    resetConnection();
                    break;
                }

                // canForward is true when a payload was queued or came again; that data then gets its own
                // ACK unless a FIN reply below acknowledges it.
                if (tcpHeader.getAck()) {
                    logger.debug(this + ": Received ACK! ALL RIGHT!");
                    try {
                        // Out-of-order data is not queued but still sets canForward, so the client
                        // gets an ACK repeating the current ackNumber. Example: with ackNumber
                        // 1200, a repeat at SN 1000 with 200 bytes queues nothing and sends ACK
                        // 1200.
                        canForward = inOrder ? queueToRemote(parsedPacket) : dataLength > 0;
                    } catch (ClosedChannelException ex) {
                        logger.error(this + ": Channel closed while sending to remote. Reset & Destroy!", ex);
                        resetConnection();
                        break;
                    }
                }

                if (tcpHeader.getFin()) {
                    logger.debug(this + ": Received FIN!");

                    // Change Client and Server state: the remote host's reply still goes to local, and
                    // our FIN follows when it closes its side
                    clientState = TcpState.FIN_WAIT_2;
                    serverState = TcpState.CLOSE_WAIT;
                    logger.debug(this + ": State changed!");

                    // ACK the FIN; writeToRemote() then shuts the remote side once the queue is written
                    sendAck();

                    try {
                        // Registering OP_WRITE replaces OP_READ, so writeToRemote runs even when
                        // the queue is empty. It shuts the socket's output and then restores
                        // OP_READ.
                        channel.register(selector, SelectionKey.OP_WRITE);
                    } catch (ClosedChannelException ex) {
                        logger.error(this + ": Channel closed while sending FIN to remote. Reset & Destroy!", ex);
                        resetConnection();
                    }
                } else if (canForward) {
                    sendAck();
                }
                break;

            // The relay sent its FIN after the remote host closed, and the client's side is still
            // open. Client data is acknowledged but dropped.
            case FIN_WAIT_1:
                // Packet came from Client
                if (tcpHeader.getRst()) {
                    logger.warn(this + ": Received RESET! Destroy!");
                    close();
                    destroy();
                    break;
                }

                if (dataLength > 0) {
                    logger.warn(this + ": Received payload! won't forward.");
                    sendAck();
                    canForward = true;
                }


                // Check ACK for FIN
                if (tcpHeader.getAck() && tcpHeader.getAcknowledgmentNumber() == finSequence + 1) {
                    logger.debug(this + ": Received ACK for FIN!");
                    serverState = TcpState.FIN_WAIT_2;
                    logger.debug(this + ": State changed!");
                }

                // Check FIN
                if (tcpHeader.getFin()) {
                    // Send ACK
                    logger.debug(this + ": Received FIN! Sent ACK!");

                    if (!canForward)
                        sendAck();

                    // Simoultaneous close handle
                    logger.debug(this + ": Simultaneous Close!");
                    // If the client already acknowledged the relay's FIN, in this segment or an
                    // earlier one, both directions are closed. Otherwise CLOSING waits for that
                    // ACK.
                    if (serverState == TcpState.FIN_WAIT_2) {
                        close();
                        destroy();
                    } else {
                        serverState = TcpState.CLOSING;
                        clientState = TcpState.FIN_WAIT_1;
                        logger.debug(this + ": State changed!");
                    }
                }
                break;

            // The relay's FIN is acknowledged. The client's FIN ends the relay right after its
            // ACK, with no TIME_WAIT period.
            case FIN_WAIT_2:
                if (tcpHeader.getRst()) {
                    logger.warn(this + ": Received RESET! Destroy!");
                    close();
                    destroy();
                    break;
                }

                if (dataLength > 0) {
                    logger.debug(this + ": Received payload! won't forward.");
                    sendAck();
                    canForward = true;
                }

                // Check FIN
                if (tcpHeader.getFin()) {
                    logger.debug(this + ": Received FIN! Sent ACK!");

                    if (!canForward)
                        sendAck();

                    close();
                    destroy();
                }
                break;

            // Both FINs have been seen, and only the ACK of the relay's FIN is awaited. Any other
            // segment is logged and the relay keeps waiting.
            case CLOSING:
                if (tcpHeader.getRst()) {
                    logger.warn(this + ": Received RESET! Destroy!");
                    close();
                    destroy();
                    break;
                }

                if (dataLength > 0) {
                    logger.warn(this + ": Received payload! won't forward.");
                    sendAck();
                }

                if (tcpHeader.getAck() && tcpHeader.getAcknowledgmentNumber() == finSequence + 1) {
                    logger.debug(this + ": Received ACK for FIN!");
                    close();
                    destroy();
                } else {
                    logger.warn(this + ": Expected last ACK but something wrong received! "
                            + "FIN SN expected:" + (finSequence + 1));
                }
                break;

            // The client has closed and the remote output is being shut. Client segments other
            // than RST are ignored until readFromRemote reaches end of stream and sends the
            // relay's FIN.
            case CLOSE_WAIT:
                if (tcpHeader.getRst()) {
                    logger.debug(this + ": Received RST! destroy!");
                    close();
                    destroy();
                    break;
                }

                logger.warn(this + ": Received packet in CLOSE_WAIT! Ignored! Header: " + tcpHeader);
                break;

            // The relay's FIN followed the client's, so the matching ACK ends the relay.
            case LAST_ACK:
                if (tcpHeader.getRst()) {
                    logger.debug(this + ": Received RST! destroy!");
                    close();
                    destroy();
                    break;
                }

                // Check ACK for FIN
                if (tcpHeader.getAck() && tcpHeader.getAcknowledgmentNumber() == finSequence + 1) {
                    logger.debug(this + ": Received ACK for FIN!");
                    close();
                    destroy();
                } else {
                    logger.warn(this + ": Expected last ACK but something wrong received! Ignored! "
                            + "FIN SN expected:" + (finSequence + 1));
                }
                break;

            // Only RST is acted on in this state.
            case TIME_WAIT:
                if (tcpHeader.getRst()) {
                    logger.warn(this + ": Received RST! destroy!");
                    close();
                    destroy();
                    break;
                }

                logger.warn(this + ": Received packet in TIME_WAIT! Ignored! Header: " + tcpHeader);
                break;


            default:
                break;
        }
    }

    /**
     * Reads at most 1400 bytes per call, the MSS advertised in the SYN-ACK, and relays them to
     * local as one data segment. The loop stops when a read returns 0 (nothing more on the
     * non-blocking channel), -1 (end of stream), or the buffer is full. If data and end of stream
     * come in the same call, the data is sent now, and end of stream is met on a later readable
     * event.
     */
    public final void readFromRemote(SelectionKey key) {
        ByteBuffer readBuffer = ByteBuffer.allocate(1400);
        readBuffer.clear();

        int count = 0;
        SocketChannel inChannel = (SocketChannel) key.channel();
        int bytesReaded = 0;
        try {
            do {
                count = inChannel.read(readBuffer);
                // end of stream (-1) must not be subtracted from the data already read
                if (count > 0)
                    bytesReaded += count;
            }
            while (count > 0 && bytesReaded < 1400);
        } catch (Exception ex) {
            logger.error(this + ": Network read error!", ex);
            resetConnection();
            return;
        }

        logger.debug(this + ": Remote Read " + bytesReaded);
        if (bytesReaded > 0) {
            lastReadTime = new Date();

            // Copy data received
            readBuffer.flip();

            byte[] readBufferCopy = new byte[readBuffer.remaining()];
            readBuffer.get(readBufferCopy, 0, readBufferCopy.length);

            logger.debug(this + ": ACK + DATA -> LOCAL!");
            sendToLocal(buildPacket(false, true, false, false, readBufferCopy));

            // Advanced after building, so the segment carries the SN of its first byte: SN 1 with
            // 500 bytes makes the next SN 501.
            sequenceNumber += bytesReaded;

        } else if (count == -1) {
            logger.warn(this + ": Channel bytes read -1!");
            try {
                // Interest set 0 stops the selector from reporting the ended stream again.
                channel.register(selector, 0);

                // The remote host closed its side: FIN -> LOCAL (it takes one sequence number), then
                // LAST_ACK after the client's own FIN, else FIN_WAIT_1
                logger.debug(this + ": FIN -> LOCAL!");
                sendToLocal(buildPacket(false, true, true, false, null));
                // The FIN uses sequenceNumber and then consumes one number: SN 501 gives
                // finSequence 501 and a next SN of 502.
                finSequence = sequenceNumber++;
                finTime = new Date();
                serverState = serverState == TcpState.CLOSE_WAIT ? TcpState.LAST_ACK : TcpState.FIN_WAIT_1;
                logger.debug(this + ": State changed!");
            } catch (ClosedChannelException ex) {
                logger.error(this + ": Channel closed while switching to OP_NONE! Reset & Destroy!", ex);
                resetConnection();
            }
        }
    }

    /**
     * Returns true only when a non-empty payload was queued while both sides are ESTABLISHED, and
     * callers send an ACK on true. Registering OP_WRITE replaces the current interest set, so
     * reads pause until writeToRemote restores OP_READ. wakeup makes the next select return at
     * once.
     */
    public final boolean queueToRemote(TcpPacket parsedTcpPacket) throws ClosedChannelException {
        if (clientState != TcpState.ESTABLISHED || serverState != TcpState.ESTABLISHED) {
            logger.error(this + " Client sent data but connection not ESTABILISHED! Ignored!");
            return false;
        }

        if (parsedTcpPacket.getPayload() == null || parsedTcpPacket.getPayload().getRawData().length <= 0) {
            return false;
        }

        logger.debug(this + ": FW --> REMOTE");

        toRemoteQueue.offer(parsedTcpPacket);

        // register for write
        channel.register(selector, SelectionKey.OP_WRITE);

        selector.wakeup();
        return true;
    }

    /**
     * Drains toRemoteQueue in order, copying each payload into a 1400-byte buffer; a longer
     * payload overflows and resets the connection. Each payload is written in full before the
     * next, looping on partial non-blocking writes. An interrupt leaves the rest of the queue in
     * place.
     */
    public final void writeToRemote(SelectionKey key) throws IOException {
        ByteBuffer writeBuffer = ByteBuffer.allocate(1400);
        Thread ct = Thread.currentThread();

        SocketChannel outChannel = (SocketChannel) key.channel();
        while (!toRemoteQueue.isEmpty()) {
            writeBuffer.clear();

            if (ct.isInterrupted())
                break;

            final TcpPacket pkt = toRemoteQueue.poll();
            if (pkt == null)
                break;

            try {
                writeBuffer.put(pkt.getPayload().getRawData());
            } catch (BufferOverflowException ex) {
                logger.error(this + ": Buffer overflow " + ex);
                resetConnection();
                return;
            }
            writeBuffer.flip();

            int bytesWritten = 0;
            while (writeBuffer.hasRemaining()) {
                int len = outChannel.write(writeBuffer);
                bytesWritten += len;
            }
            logger.debug(this + ": Remote Wrote " + bytesWritten);
        }

        logger.debug(this + ": FW --> REMOTE ALL DONE!");
        // In CLOSE_WAIT the client has sent FIN, so after the last queued byte the output side is
        // shut, passing the close on to the remote host.
        if (serverState == TcpState.CLOSE_WAIT)
            outChannel.shutdownOutput();
        try {
            channel.register(selector, SelectionKey.OP_READ);
            selector.wakeup();
        } catch (ClosedChannelException ex) {
            logger.error(this + ": Channel closed while switching to OP_READ! Send FIN! Reset & Destroy!", ex);
            resetConnection();
        }
    }

    /**
     * Each round selects, then processes every packet in fromLocalQueue, then handles the ready
     * keys. Local packets are therefore handled only after select returns, either through a ready
     * key or a wakeup. The states are checked again after select and after the queue, because
     * processPacket or a handler may have closed the relay.
     */
    public void run() {
        logger.debug(this + ": Started");

        try {
            Thread ct = Thread.currentThread();
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (selector.isOpen()) {
                if (ct.isInterrupted() || serverState == TcpState.CLOSED || selector == null) {
                    logger.debug(this + ": Interrupted or Closed!");
                    break;
                }

                int selected = selector.select();

                if (ct.isInterrupted() || serverState == TcpState.CLOSED || selector == null) {
                    logger.debug(this + ": Interrupted or Closed!");
                    break;
                }

                IpPacket rawPkt = fromLocalQueue.poll();
                while (rawPkt != null && !ct.isInterrupted() && serverState != TcpState.CLOSED) {
                    processPacket(rawPkt);
                    rawPkt = fromLocalQueue.poll();
                }

                // A result of 0 means select was woken without a ready key, for example by
                // queueToRemote.
                if (selected == 0 || !selector.isOpen())
                    continue;

                if (ct.isInterrupted() || serverState == TcpState.CLOSED || selector == null) {
                    logger.debug(this + ": Interrupted or Closed!");
                    break;
                }

                logger.debug(this + ": Selected " + selected);
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> keys = selectedKeys.iterator();
                while (keys.hasNext() && ct.isInterrupted() == false && serverState != TcpState.CLOSED) {
                    SelectionKey key = keys.next();
                    // Each key gets one action per round: writes come before reads, and reads
                    // before connects.
                    if (key.isValid() && key.isWritable()) {
                        writeToRemote(key);
                    } else if (key.isValid() && key.isReadable()) {
                        readFromRemote(key);
                    } else if (key.isValid() && key.isConnectable()) {
                        onConnected();
                    }
                    // The selector never clears its selected-key set by itself, so each handled
                    // key is removed here.
                    keys.remove();
                }

            } // end forever loop

        } catch (ClosedChannelException ex) {
            // Raised by a register or write on a closed channel anywhere in the loop; the client
            // is then reset.
            logger.error(this + ": Remote Closed!", ex);
            resetConnection();
            return;

        } catch (Exception ex) {
            logger.error(this + ": Exception! Interrupted!", ex);
            resetConnection();
            return;
        }
        logger.info(this + ": Finished!");
    }

    @Override
    public String toString() {
        return "(" + connectionId + ") " +
                "C[" + clientState + "] " +
                "S[" + serverState + "]";
    }
}
