/*
 * Holds one address range as an address string, a subnet mask string and two flags, stored through
 * Realm and read from JSON, where unrecognised keys are skipped.
 */
package com.valletra.mobiwall.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.realm.RealmObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IPRange extends RealmObject {
    public String address;
    public String subnetMask;
    public boolean IPv6;
    public boolean enabled;

    /**
     * Starts with empty strings and IPv6 false; enabled is not set here and keeps the Java default
     * of false.
     */
    public IPRange() {
        setAddress("");
        setSubnetMask("");
        setIPv6(false);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getIPv6() {
        return IPv6;
    }

    public void setIPv6(boolean IPv6) {
        this.IPv6 = IPv6;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }
}
