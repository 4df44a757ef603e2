/*
 * Names the two states this VPN thread reports to its listener.
 */
package app.firewall;

public enum VpnState {
    RUNNING, STOPPED;
}
