/*
 * Jackson converter that maps a rule identifier string to the first RuleDefinition in Realm whose
 * identifier matches exactly and case-sensitively; findFirst yields null when none matches.
 */
package com.valletra.mobiwall.model.json;

import com.fasterxml.jackson.databind.util.StdConverter;
import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.model.RuleDefinition;

import io.realm.Case;
import io.realm.Realm;

/**
 * Converts Rule IDs to Rule Definition.
 */
public class IdToRuleDefinitionConverter extends StdConverter<String, RuleDefinition> {
    @Override
    public RuleDefinition convert(String identifier)
    {
        final Realm realm = MobiwallApplication.openRealm();
        return realm.where(RuleDefinition.class).equalTo("identifier", identifier, Case.SENSITIVE).findFirst();
    }
}
