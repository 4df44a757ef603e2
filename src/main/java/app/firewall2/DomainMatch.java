package app.firewall2;

/**
 * Holds the rule key that matched, or the queried name with blocked false when nothing matched.
 */
public class DomainMatch
{
	public boolean blocked;
	public String domain;

	public DomainMatch(final boolean blocked, final String domain)
	{
		this.blocked = blocked;
		this.domain = domain;
	}
}
