/*
 * TCP connection states, used for both the client and server sides of TcpRelay.
 */
package firewall.channel;

public enum TcpState {
    CLOSED, LISTEN,
    SYN_RECEIVED, SYN_SENT,
    ESTABLISHED,
    FIN_WAIT_1, FIN_WAIT_2, CLOSING,
    CLOSE_WAIT, LAST_ACK,
    TIME_WAIT,
}
