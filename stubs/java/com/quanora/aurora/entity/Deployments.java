// Stand-in for the maker's aurora entity library (not available here): a deployment, the device with its
// user, status and settings.
package com.quanora.aurora.entity;

import java.util.Collection;

public class Deployments {
    private Devices deviceId;
    private Users userId;
    private boolean wrapEnabled;
    private boolean isLaunched;
    private String description;
    private String currentStatus;
    private String timeZone;
    private Collection<?> eventsCollection;

    public Devices getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Devices deviceId) {
        this.deviceId = deviceId;
    }

    public Users getUserId() {
        return userId;
    }

    public void setUserId(Users userId) {
        this.userId = userId;
    }

    public boolean isWrapEnabled() {
        return wrapEnabled;
    }

    public void setWrapEnabled(boolean wrapEnabled) {
        this.wrapEnabled = wrapEnabled;
    }

    public void setIsLaunched(boolean isLaunched) {
        this.isLaunched = isLaunched;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setEventsCollection(Collection<?> eventsCollection) {
        this.eventsCollection = eventsCollection;
    }
}
