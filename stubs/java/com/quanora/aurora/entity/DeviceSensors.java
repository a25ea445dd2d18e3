// Stand-in for the maker's aurora entity library (not available here): a sensor attached to the device,
// linking the sensor to its device and module.
package com.quanora.aurora.entity;

import java.util.Collection;

public class DeviceSensors {
    private Integer id;
    private Integer uid;
    private boolean isActive;
    private Devices deviceId;
    private DeviceModules deviceModuleId;
    private Sensors sensorId;
    private String sensorNotes;
    private Collection<ScaledSeries> scaledSeriesCollection;

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public Devices getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Devices deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceModules getDeviceModuleId() {
        return deviceModuleId;
    }

    public void setDeviceModuleId(DeviceModules deviceModuleId) {
        this.deviceModuleId = deviceModuleId;
    }

    public Sensors getSensorId() {
        return sensorId;
    }

    public void setSensorId(Sensors sensorId) {
        this.sensorId = sensorId;
    }

    public String getSensorNotes() {
        return sensorNotes;
    }

    public void setSensorNotes(String sensorNotes) {
        this.sensorNotes = sensorNotes;
    }

    public Collection<ScaledSeries> getScaledSeriesCollection() {
        return scaledSeriesCollection;
    }

    public void setScaledSeriesCollection(Collection<ScaledSeries> scaledSeriesCollection) {
        this.scaledSeriesCollection = scaledSeriesCollection;
    }

    @Override
    public String toString() {
        return "DeviceSensors[uid=" + uid + ", notes=" + sensorNotes + "]";
    }
}
