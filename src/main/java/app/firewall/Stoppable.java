/*
 * A single-method contract by which holders ask a worker to stop.
 */
package app.firewall;

/**
 * A worker that can be told to stop; VpnThread implements it, and the DNS handler and the channel
 * manager hold it as the thread they work for.
 */
public interface Stoppable {
    void stop();
}
