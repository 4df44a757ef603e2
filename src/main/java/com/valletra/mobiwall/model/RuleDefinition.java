/*
 * Describes a rule's content, stored through Realm and read from JSON: localised names and
 * descriptions, an icon, timestamps, and the lists of AppPkg, Destination and IPRange entries it
 * holds. Rule.getName and Rule.getDescript read name_it and descript_it when the default locale
 * language is Italian, and name and descript otherwise.
 */
package com.valletra.mobiwall.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleDefinition extends RealmObject {
    /**
     * Read from the JSON "id" key and used as the Realm primary key; the constructor's random UUID
     * holds until it is replaced.
     */
    @JsonProperty("id") @PrimaryKey private String identifier;
    /**
     * creationDate and lastUpdateDate are not set by the constructor and stay null until JSON or a
     * caller fills them.
     */
    private Date creationDate;
    private Date lastUpdateDate;
    private String name;
    private String name_it;
    private String descript;
    private String descript_it;
    private String icon;
    private Boolean visible;
    private RealmList<AppPkg> packages;
    private RealmList<Destination> domains;
    private RealmList<IPRange> ipRanges;

    /**
     * Mapped to the JSON "_type" key rather than "type".
     */
    @JsonProperty("_type") private int type;

    /**
     * Only domains and packages get empty lists here. ipRanges stays null until it is set, so on a
     * fresh object getIpRanges returns null while the other two return empty lists.
     */
    public RuleDefinition() {
        setIdentifier(UUID.randomUUID().toString());
        setVisible(true);
        setDomains(new RealmList<>());
        setPackages(new RealmList<>());
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName_it() {
        return name_it;
    }

    public void setName_it(String name_it) {
        this.name_it = name_it;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public String getDescript_it() {
        return descript_it;
    }

    public void setDescript_it(String descript_it) {
        this.descript_it = descript_it;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public RealmList<AppPkg> getPackages() {
        return packages;
    }

    public void setPackages(RealmList<AppPkg> packages) {
        this.packages = packages;
    }

    public RealmList<Destination> getDomains() {
        return domains;
    }

    public void setDomains(RealmList<Destination> domains) {
        this.domains = domains;
    }

    public RealmList<IPRange> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(RealmList<IPRange> ipRanges) {
        this.ipRanges = ipRanges;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
