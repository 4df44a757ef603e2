/*
 * Package entry stored in Realm and filled from JSON, where the key "package" sets pkg and Jackson
 * never reads or writes enabled.
 */
package com.valletra.mobiwall.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppPkg extends RealmObject {

    @JsonIgnore
    public boolean enabled;
    @JsonProperty("package")
    public String pkg;

    /**
     * New entries start enabled with an empty name, so JSON without "package" leaves pkg as the
     * empty string.
     */
    public AppPkg() {
        this.pkg = "";
        this.enabled = true;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }
}
