/*
 * Realm write transaction that counts one more hit for a destination's name in both its day and
 * its week statistics. getOrCreateStats creates either record at zero first, so the first hit
 * leaves each count at 1. Because it writes, it must be run through a Realm transaction call.
 */
package app.firewall2;

import com.valletra.mobiwall.model.DestinationStats;

import app.sync.Period;

import io.realm.Realm;

import java.util.Date;

public final class DestinationStatsUpdater implements Realm.Transaction {
  public final RuleManager owner;
  
  public final DomainMatch destination;
  
  public final Date date;
  
  @Override
  public final void execute(Realm realm) {
    RuleManager owner = this.owner;
    DomainMatch destination = this.destination;
    Date date = this.date;
  
    DestinationStats dayStats = owner.getOrCreateStats(realm, destination.name, Period.DAY, date);
    dayStats.setCount(dayStats.getCount() + 1L);
    DestinationStats weekStats = owner.getOrCreateStats(realm, destination.name, Period.WEEK, date);
    weekStats.setCount(weekStats.getCount() + 1L);
  }
  
  public DestinationStatsUpdater(RuleManager paramRuleManager, DomainMatch paramDomainMatch, Date paramDate) {
    this.owner = paramRuleManager;
    this.destination = paramDomainMatch;
    this.date = paramDate;
  }
}
