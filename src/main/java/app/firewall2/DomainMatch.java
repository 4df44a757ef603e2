/*
 * Result of a domain check: the block flag and the matched key or name.
 */
package app.firewall2;

public class DomainMatch
{
	public boolean blocked;
	public String name;

	public DomainMatch(final boolean blocked, final String name)
	{
		this.blocked = blocked;
		this.name = name;
	}
}
