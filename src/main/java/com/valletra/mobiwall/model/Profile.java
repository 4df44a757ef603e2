/*
 * Holds a named set of Category objects, stored through Realm and filled from JSON. The identifier
 * is the Realm primary key and is read from the JSON "id" key. enabled and selected are excluded
 * from JSON, so they carry only local state.
 */
package com.valletra.mobiwall.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile extends RealmObject {
    @JsonProperty("id") @PrimaryKey private String identifier;
    private String name;
    private String name_it;
    @JsonIgnore private Boolean enabled;
    @JsonIgnore private Boolean selected;
    private RealmList<Category> categories;

    /**
     * A random UUID is the identifier until JSON or a caller replaces it. The Boolean flags start
     * as false rather than null and categories as an empty list, so callers can unbox the flags or
     * add categories on a fresh object.
     */
    public Profile() {
        setIdentifier(UUID.randomUUID().toString());
        setName("");
        setName_it("");
        setSelected(false);
        setEnabled(false);
        setCategories(new RealmList<>());
    }

    public RealmList<Category> getCategories() {
        return categories;
    }

    public void setCategories(RealmList<Category> categories) {
        this.categories = categories;
    }

    public Boolean getEnabled() {
        return enabled;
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

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

}
