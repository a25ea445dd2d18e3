// Stand-in for the maker's aurora entity library (not available here): the logger device, its product,
// memory, contract and its modules and sensors.
package com.quanora.aurora.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class Devices {
    private int uid;
    private String serialNumber;
    private String firmwareVersion;
    private int memory;
    private short currentMemory;
    private boolean suspend;
    private Products productId;
    private CommPlans commPlanId;
    private boolean userWantsToUpgrade;
    private long startOfContract;
    private long endOfContract;
    private int bytesTransferred;
    private short getAllConfigs;
    private Collection<DeviceModules> deviceModulesCollection;
    private Collection<DeviceSensors> deviceSensorsCollection;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getMemory() {
        return memory;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }

    public void setCurrentMemory(short currentMemory) {
        this.currentMemory = currentMemory;
    }

    public void setSuspend(boolean suspend) {
        this.suspend = suspend;
    }

    public Products getProductId() {
        return productId;
    }

    public void setProductId(Products productId) {
        this.productId = productId;
    }

    public CommPlans getCommPlanId() {
        return commPlanId;
    }

    public void setCommPlanId(CommPlans commPlanId) {
        this.commPlanId = commPlanId;
    }

    public void setUserWantsToUpgrade(boolean userWantsToUpgrade) {
        this.userWantsToUpgrade = userWantsToUpgrade;
    }

    public void setStartOfContract(long startOfContract) {
        this.startOfContract = startOfContract;
    }

    public void setEndOfContract(long endOfContract) {
        this.endOfContract = endOfContract;
    }

    public void setBytesTransferred(int bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public void setGetAllConfigs(short getAllConfigs) {
        this.getAllConfigs = getAllConfigs;
    }

    public Collection<DeviceModules> getDeviceModulesCollection() {
        return deviceModulesCollection;
    }

    public void setDeviceModulesCollection(Collection<DeviceModules> deviceModulesCollection) {
        this.deviceModulesCollection = deviceModulesCollection;
    }

    /** Adds the module, replacing a module with the same UID set earlier. */
    public void setDeviceModule(DeviceModules dm) {
        deviceModulesCollection.removeIf(m -> Objects.equals(m.getUid(), dm.getUid()));
        deviceModulesCollection.add(dm);
    }

    public Collection<DeviceSensors> getDeviceSensorsCollection() {
        return deviceSensorsCollection;
    }

    public void setDeviceSensorsCollection(Collection<DeviceSensors> deviceSensorsCollection) {
        this.deviceSensorsCollection = deviceSensorsCollection;
    }

    /** A new list of the device's active modules. */
    public Collection<DeviceModules> getActiveDeviceModulesCollection() {
        List<DeviceModules> active = new ArrayList<DeviceModules>();
        for (DeviceModules dm : deviceModulesCollection) {
            if (dm.isActive()) {
                active.add(dm);
            }
        }
        return active;
    }

    /** A new list of the device's active sensors. */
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
