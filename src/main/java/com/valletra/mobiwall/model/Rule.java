/*
 * Pairs a RuleDefinition with the per-rule state that decides whether traffic is blocked or
 * allowed. getRuleAction combines block with the result of getEnabled, which falls back to
 * defaultEnabled while enabled is null, and with resumeDate to choose among four RuleAction
 * values. getName and getDescript pick the Italian or the default text from the definition based
 * on the default locale.
 */
package com.valletra.mobiwall.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valletra.mobiwall.model.json.IdToRuleDefinitionConverter;

import app.sync.RuleAction;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Rule extends RealmObject {
    @JsonProperty("id") @PrimaryKey private String identifier;
    /**
     * The JSON value for this field passes through IdToRuleDefinitionConverter before it is
     * stored.
     */
    @JsonDeserialize(converter = IdToRuleDefinitionConverter.class) private RuleDefinition ruleDefinition;
    /**
     * Excluded from JSON, like the two dates below, so the user's choice and the pause timing stay
     * local; null means the user never chose.
     */
    @JsonIgnore public Boolean enabled;
    private Boolean block;
    private Boolean defaultEnabled;
    private Boolean visible;
    @JsonIgnore private Date pauseDate;
    @JsonIgnore private Date resumeDate;

    /**
     * enabled starts null, so getEnabled reports defaultEnabled, which starts false; block starts
     * false and visible starts true.
     */
    public Rule() {
        setIdentifier(UUID.randomUUID().toString());
        setBlock(false);
        setVisible(true);
        setDefaultEnabled(false);
        setEnabled(null);
    }

    // A disabled rule inverts its action; with a resume date set the inversion is temporary.
    public RuleAction getRuleAction() {
        RuleAction action;
        RuleAction blockAction = RuleAction.BLOCK;
        RuleAction allowAction = RuleAction.ALLOW;

        // getBlock and getEnabled are unboxed here, so block and the resolved enabled value must
        // be non-null. Example: block true, enabled false and resumeDate set gives ALLOW_TEMP; the
        // same with resumeDate null gives ALLOW.
        if (getBlock()) {
            if (getEnabled()) {
                action = blockAction;
            } else {
                if (getResumeDate() == null) {
                    action = allowAction;
                } else {
                    action = RuleAction.ALLOW_TEMP;
                }
            }
        } else {
            if (getEnabled()) {
                action = allowAction;
            } else {
                if (getResumeDate() == null) {
                    action = blockAction;
                } else {
                    // Example: block false, enabled null, defaultEnabled false and resumeDate set
                    // resolve to BLOCK_TEMP.
                    action = RuleAction.BLOCK_TEMP;
                }
            }
        }

        return action;
    }

    public Boolean getBlock() {
        return block;
    }

    public void setBlock(Boolean block) {
        this.block = block;
    }

    public Boolean getDefaultEnabled() {
        return defaultEnabled;
    }

    public void setDefaultEnabled(Boolean defaultEnabled) {
        this.defaultEnabled = defaultEnabled;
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

    public RuleDefinition getRuleDefinition() {
        return ruleDefinition;
    }

    public void setRuleDefinition(RuleDefinition ruleDefinition) {
        this.ruleDefinition = ruleDefinition;
    }

    public String getName() {
        // Only the language code is compared, so any Italian locale variant selects name_it. With
        // no definition, both branches fall through to the empty string. With Italian and a
        // definition, the result can still be null if name_it is unset.
        if (Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage())) {
            if (getRuleDefinition() != null) return getRuleDefinition().getName_it();
        }
        else if (getRuleDefinition() != null) {
            return getRuleDefinition().getName();
        }
        return "";
    }

    public String getDescript() {
        if (Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage())) {
            if (getRuleDefinition() != null) return getRuleDefinition().getDescript_it();
        }
        else {
            if (getRuleDefinition() != null) return getRuleDefinition().getDescript();
        }
        return "";
    }

    // Falls back to the default when the user never set the rule explicitly.
    public Boolean getEnabled() {
        if (enabled == null) {
            return getDefaultEnabled();
        }
        else {
            return enabled;
        }
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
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
