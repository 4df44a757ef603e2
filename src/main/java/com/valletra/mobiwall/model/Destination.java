/*
 * Domain entry stored in Realm and filled from JSON. The integer "_domain_type" is kept as it is
 * and translated to and from a MatchType. New entries default to type 3 and enabled.
 */
package com.valletra.mobiwall.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.sync.MatchType;

import io.realm.RealmObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Destination extends RealmObject {

    public String domain;
    @JsonProperty("_domain_type")
    public int type;
    @JsonIgnore
    public boolean enabled;

    public Destination() {
        domain = "";
        type = 3;
        enabled = true;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Maps 1 to PREFIX and 2 to CONTAINED; 3 and any unknown value map to SUFFIX, so an
     * unrecognised JSON code is read as suffix matching.
     */
    public MatchType getDomainType() {
        MatchType matchType = MatchType.SUFFIX;
        switch (type) {
            case 1:
                matchType = MatchType.PREFIX;
                break;
            case 2:
                matchType = MatchType.CONTAINED;
                break;
            case 3:
                matchType = MatchType.SUFFIX;
                break;
            default:
                break;
        }
        return  matchType;
    }

    /**
     * The first three constants become 1, 2 and 3, and any later one becomes 3. This is the
     * inverse of getDomainType only while MatchType declares PREFIX, CONTAINED and SUFFIX in that
     * order.
     */
    public void setDomainType(MatchType matchType) {
        // stored type follows the match type's declaration order
        switch (matchType.ordinal()) {
            case 0:
                this.type = 1;
                break;
            case 1:
                this.type = 2;
                break;
            case 2:
                this.type = 3;
                break;
            default:
                this.type = 3;
                break;
        }
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
