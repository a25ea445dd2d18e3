// Stand-in for the maker's offload tool (not available here): the "rxgpbConfig" part of an offload
// file's JSON header (station state and memory pointers at offload time), written by
// JsonFileWriter.
package com.quanora.aurora.offloadtool;

public class RxgpbConfig {

    /** Which data the offload covers: the whole memory or the data since the last DFP. */
    public enum OffloadScope { ALL, LAST_DFP }

    int version;
    OffloadScope scope;
    String firmwareVersion;
    String deviceModel;
    String stationState;
    String serialNumber;
    int stationTime;
    int lastDfp;
    int currentDfp;
    int wrapCount;
    /** null when not known; then left out of the header */
    String powerResetReason;

    public void setVersion(int v) {
        version = v;
    }

    public void setScope(OffloadScope s) {
        scope = s;
    }

    public void setFirmwareVersion(String v) {
        firmwareVersion = v;
    }

    public void setDeviceModel(String m) {
        deviceModel = m;
    }

    public void setStationState(String s) {
        stationState = s;
    }

    public void setSerialNumber(String s) {
        serialNumber = s;
    }

    public void setStationTime(int t) {
        stationTime = t;
    }

    public void setLastDfp(int a) {
        lastDfp = a;
    }

    public void setCurrentDfp(int a) {
        currentDfp = a;
    }

    public void setWrapCount(int c) {
        wrapCount = c;
    }

    public void setPowerResetReason(String r) {
        powerResetReason = r;
    }
}
