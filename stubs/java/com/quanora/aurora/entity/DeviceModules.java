// Stand-in for the maker's aurora entity library (not available here): a module plugged into the device
// (communication or sensor module) and its sensors.
package com.quanora.aurora.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeviceModules {
    private Integer id;
    private Integer uid;
    private String serialNumber;
    private boolean isActive;
    private Modules moduleId;
    private int signalStrength;
    /** Logging interval in seconds, null when the module has none. */
    private Integer loggingInterval;
    /** 1 when the module excites its sensors before measuring, else 0. */
    private short useExcitation;
    private int excitationMillis;
    private Collection<DeviceSensors> deviceSensorsCollection;

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public Modules getModuleId() {
        return moduleId;
    }

    public void setModuleId(Modules moduleId) {
        this.moduleId = moduleId;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public Integer getLoggingInterval() {
        return loggingInterval;
    }

    public void setLoggingInterval(Integer loggingInterval) {
        this.loggingInterval = loggingInterval;
    }

    public short getUseExcitation() {
        return useExcitation;
    }

    public void setUseExcitation(short useExcitation) {
        this.useExcitation = useExcitation;
    }

    public int getExcitationMillis() {
        return excitationMillis;
    }

    public void setExcitationMillis(int excitationMillis) {
        this.excitationMillis = excitationMillis;
    }

    public Collection<DeviceSensors> getDeviceSensorsCollection() {
        return deviceSensorsCollection;
    }

    public void setDeviceSensorsCollection(Collection<DeviceSensors> deviceSensorsCollection) {
        this.deviceSensorsCollection = deviceSensorsCollection;
    }

    /** A new list of the module's active sensors. */
    public Collection<DeviceSensors> getActiveDeviceSensorsCollection() {
        List<DeviceSensors> active = new ArrayList<DeviceSensors>();
        for (DeviceSensors ds : deviceSensorsCollection) {
            if (ds.isActive()) {
                active.add(ds);
            }
        }
        return active;
    }
}
