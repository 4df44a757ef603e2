/*
 * Rule category stored in Realm and filled from JSON, holding a list of Rule objects plus English
 * and Italian names and descriptions. The JSON "id" becomes the primary key; enabled, pauseDate
 * and resumeDate are local state that Jackson ignores. blockedRules counts the rules whose action
 * blocks, and getName picks the name to show from the device locale.
 */
package com.valletra.mobiwall.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.sync.RuleAction;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category extends RealmObject {

    @JsonProperty("id")
    @PrimaryKey
    private String identifier;
    private int index;

    private String name;
    private String name_it;

    private String descript;
    private String descript_it;
    private String icon;

    private Boolean visible;

    private RealmList<Rule> rules;

    @JsonIgnore
    private Boolean enabled;

    @JsonIgnore
    private Date pauseDate;

    @JsonIgnore
    private Date resumeDate;


    /**
     * A new category gets a random UUID key, empty texts, visible and enabled true, and an empty
     * rule list; icon, pauseDate and resumeDate stay null. A JSON "id" replaces the random key.
     */
    public Category() {
        this.identifier = UUID.randomUUID().toString();
        this.index = 0;
        this.name = "";
        this.name_it = "";
        this.descript = "";
        this.descript_it = "";
        this.visible = true;
        this.rules = new RealmList<>();
        this.enabled = true;
    }

    /**
     * Counts rules whose action is BLOCK or BLOCK_TEMP. Three rules with BLOCK, BLOCK_TEMP and any
     * other action give 2; an empty list gives 0.
     */
    public int blockedRules() {
        int totalRules = rules.size();
        int blockRules = 0;
        for (Rule rule : rules) {
            if (rule.getRuleAction() == RuleAction.BLOCK || rule.getRuleAction() == RuleAction.BLOCK_TEMP) {
                blockRules++;
            }
        }
        return blockRules;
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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns name_it when the default locale's language is Italian, otherwise name. If the locale
     * is Italian and name_it is empty, the result is an empty string; there is no fallback to
     * name.
     */
    public String getName() {
        if (Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage())) {
            return name_it;
        }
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

    public Date getPauseDate() {
        return pauseDate;
    }

    public void setPauseDate(Date pauseDate) {
        this.pauseDate = pauseDate;
    }

    public Date getResumeDate() {
        return resumeDate;
    }

    public void setResumeDate(Date resumeDate) {
        this.resumeDate = resumeDate;
    }

    public RealmList<Rule> getRules() {
        return rules;
    }

    public void setRules(RealmList<Rule> rules) {
        this.rules = rules;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
