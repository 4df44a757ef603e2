/*
 * Single Realm record of app-wide flags and timestamps. Every instance gets the same primary key,
 * so the table can hold at most one such record. Fields are boxed and may be null; only the two
 * flags get defaults.
 */
package com.valletra.mobiwall.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class AppSettings extends RealmObject {

    /**
     * Lookups by this id find the one settings record.
     */
    public static final String SETTINGS_ID = "CommonSettings";

    /**
     * Realm keeps primary keys unique, so storing a second instance with SETTINGS_ID has to update
     * the existing record instead of adding one.
     */
    @PrimaryKey
    private String identifier;

    //Statistics Land.---
    private Boolean enableStatistics;
    private Boolean notifyWhenBlock;
    /**
     * The date fields have no default and stay null until set, so callers of their getters must
     * handle null.
     */
    private Date statisticsStartNotification;
    private Date statisticsScheduleNotificationDay;
    private Date profileLastUpdateDate;
    private Date rulesDefinitionsLastUpdateDate;
    private Date dateInstall;
    private Date lastUpdateCheckDate;

    /**
     * enableStatistics and notifyWhenBlock start false; dateInstall and every other date start
     * null.
     */
    public AppSettings() {
        this.identifier = SETTINGS_ID;
        // default settings
        this.notifyWhenBlock = false;
        this.enableStatistics = false;
        this.dateInstall = null;
    }

    public Date getDateInstall() {
        return dateInstall;
    }

    public void setDateInstall(Date dateInstall) {
        this.dateInstall = dateInstall;
    }

    /**
     * Boxed value: false by default, but null if set so; unboxing a null throws
     * NullPointerException.
     */
    public Boolean getEnableStatistics() {
        return enableStatistics;
    }

    public void setEnableStatistics(Boolean enableStatistics) {
        this.enableStatistics = enableStatistics;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Date getLastUpdateCheckDate() {
        return lastUpdateCheckDate;
    }

    public void setLastUpdateCheckDate(Date lastUpdateCheckDate) {
        this.lastUpdateCheckDate = lastUpdateCheckDate;
    }

    public Boolean getNotifyWhenBlock() {
        return notifyWhenBlock;
    }

    public void setNotifyWhenBlock(Boolean notifyWhenBlock) {
        this.notifyWhenBlock = notifyWhenBlock;
    }

    public Date getProfileLastUpdateDate() {
        return profileLastUpdateDate;
    }

    public void setProfileLastUpdateDate(Date profileLastUpdateDate) {
        this.profileLastUpdateDate = profileLastUpdateDate;
    }

    public Date getRulesDefinitionsLastUpdateDate() {
        return rulesDefinitionsLastUpdateDate;
    }

    public void setRulesDefinitionsLastUpdateDate(Date rulesDefinitionsLastUpdateDate) {
        this.rulesDefinitionsLastUpdateDate = rulesDefinitionsLastUpdateDate;
    }

    public Date getStatisticsScheduleNotificationDay() {
        return statisticsScheduleNotificationDay;
    }

    public void setStatisticsScheduleNotificationDay(Date statisticsScheduleNotificationDay) {
        this.statisticsScheduleNotificationDay = statisticsScheduleNotificationDay;
    }

    public Date getStatisticsStartNotification() {
        return statisticsStartNotification;
    }

    public void setStatisticsStartNotification(Date statisticsStartNotification) {
        this.statisticsStartNotification = statisticsStartNotification;
    }
}
