/*
 * Service commands; the controller sends START as 0 and STOP as 1.
 */
package app.firewall;

public enum ServiceCommand {
	START,		//0
	STOP,		//1
	PAUSE,		//2
	RESUME;		//3
}
