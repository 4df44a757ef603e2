/*
 * Realm record of a counted domain within a Period, keyed by a random UUID, so several records for
 * the same domain can exist side by side. The period is stored as the string form of the Period
 * constant.
 */
package com.valletra.mobiwall.model;

import app.sync.Period;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

public class DestinationStats extends RealmObject {

    @PrimaryKey
    public String identifier;

    public String domain;
    public Long count;
    public String period;
    public Date referenceDate;
    public Date lastBlockDate;

    /**
     * Only the key is set; count, domain, period and both dates start null.
     */
    public DestinationStats() {
        this.identifier = UUID.randomUUID().toString();
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String pkg) {
        this.domain = pkg;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Date getLastBlockDate() {
        return lastBlockDate;
    }

    public void setLastBlockDate(Date lastBlockDate) {
        this.lastBlockDate = lastBlockDate;
    }

    /**
     * Period.valueOf throws NullPointerException if period was never set, and
     * IllegalArgumentException if the stored string matches no constant.
     */
    public Period getPeriod() {
        return Period.valueOf(period);
    }

    /**
     * getPeriod can only reverse this while Period does not override toString, so that toString
     * still returns the constant's name.
     */
    public void setPeriod(Period period) {
        this.period = period.toString();
    }

    public Date getReferenceDate() {
        return referenceDate;
    }

    public void setReferenceDate(Date referenceDate) {
        this.referenceDate = referenceDate;
    }
}
