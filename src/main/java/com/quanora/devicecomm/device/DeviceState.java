/*
 * Holds the mutable runtime state of a device: the current time, a memory model, an activation
 * state and the reason for the last power reset. The current time starts at -1. The memory model
 * is created with the state object, and the two enum fields stay null until they are set. toString
 * joins all four values and nests the memory model's own text.
 */
package com.quanora.devicecomm.device;

import com.quanora.dil.communication.payload.PowerResetReason;
import com.quanora.logger.OLoggerV3;

/**
 * DeviceState - models mutable device state.
 */
public class DeviceState
{
    /**
     * -1 stands for "no time set yet"; a setter call replaces it.
     */
    private int     currentTime = -1;
    private MemoryModel memoryModel = new MemoryModel();
    private OLoggerV3.StationState activationState;
    private PowerResetReason.Reason powerResetReason;

    public int getCurrentTime()
    {
        return currentTime;
    }

    public void setCurrentTime(int currentTime)
    {
        this.currentTime = currentTime;
    }

    /**
     * Returns the same live instance every time, and there is no setter, so callers change the
     * memory layout through this object instead of swapping it out.
     */
    public MemoryModel getMemoryModel()
    {
        return memoryModel;
    }

    public OLoggerV3.StationState getActivationState()
    {
        return activationState;
    }

    public void setActivationState(OLoggerV3.StationState state)
    {
        this.activationState = state;
    }

    public PowerResetReason.Reason getPowerResetReason()
    {
        return powerResetReason;
    }

    public void setPowerResetReason(PowerResetReason.Reason powerResetReason)
    {
        this.powerResetReason = powerResetReason;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("DeviceState {");
        sb.append(" currentTime: ");
        sb.append(currentTime);
        sb.append("; activationState: ");
        sb.append(activationState);
        sb.append("; powerResetReason: ");
        sb.append(powerResetReason);
        sb.append("; memoryModel: ");
        sb.append(memoryModel);
        sb.append("\n}");
        return sb.toString();
    }
}
