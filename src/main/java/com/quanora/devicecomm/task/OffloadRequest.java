/*
 * Holds the memory address ranges chosen for one offload and builds the two header configs written
 * ahead of the payload. Each range is kept as a start and a limit in two parallel lists, where the
 * limit itself is not read, and ranges with no length are dropped when added. DataOffloadTask adds
 * ranges, takes getTotalRequestedSize as the progress total, and then reads the ranges in order by
 * index through getRange and getRangeCount. getOffloadConfig and getRxgpbConfig supply the header
 * before any block is read.
 */
package com.quanora.devicecomm.task;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.Devices;
import com.quanora.aurora.offloadtool.OffloadConfig;
import com.quanora.aurora.offloadtool.RxgpbConfig;
import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.device.DeviceState;
import com.quanora.devicecomm.device.MemoryModel;
import com.quanora.devicecomm.entity.DeploymentsFacade;
import com.quanora.devicecomm.entity.DeviceFacade;
import com.quanora.dil.communication.payload.PowerResetReason;
import com.quanora.logger.OLoggerV3;
import com.quanora.payload.proto.CommandPb;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a request to offload one or more ranges of data. 
 */
class OffloadRequest {
   /**
    * Entry i of this list and entry i of limitAddresses together form one range; the limit address
    * is not included in it.
    */
   private List<Integer> startAddresses;
   private List<Integer> limitAddresses;
   /**
    * Matches the size of both lists, because addRange is the only method that grows them and it
    * grows both together.
    */
   private int rangeCount;
   private DeviceContext deviceCtx;
   private RxgpbConfig.OffloadScope scope;
   
   public final static int RANGE_START = 0;
   public final static int RANGE_END = 1;

   OffloadRequest(DeviceContext deviceCtx, RxgpbConfig.OffloadScope scope) {
      this.startAddresses = new ArrayList<Integer>();
      this.limitAddresses = new ArrayList<Integer>();
      this.rangeCount = 0;
      this.deviceCtx = deviceCtx;
      this.scope = scope;
   }
   
   void addRange(int startAddress, int limitAddress) {
      // A range whose limit is not above its start is skipped, so addRange(0x800, 0x800) adds
      // nothing; this lets offloadLatest add wrap segments that may be empty without checking them
      // first.
      if (limitAddress > startAddress) {
         startAddresses.add(startAddress);
         limitAddresses.add(limitAddress);
         rangeCount++;
      }
   }

   int[] getRange(int index) {
      assert index <= rangeCount;
      int[] offsets = new int[2];
      // The array is indexed by RANGE_START and RANGE_END so that callers do not depend on the
      // slot order.
      offsets[RANGE_START] = startAddresses.get(index);
      offsets[RANGE_END] = limitAddresses.get(index);
      return offsets;
   }
   
   int getRangeCount() {
      return rangeCount;
   }
   
   long getTotalRequestedSize() {
      long tally = 0;
      // Adds limit minus start for each range into a long; for example, ranges [0x1F00, 0x2000)
      // and [0, 0x100) give 0x100 + 0x100 = 512 bytes.
      for(int i=0; i < rangeCount; i++) {
         tally += (limitAddresses.get(i)-startAddresses.get(i));
      }
      return tally;
   }

   /**
    * Fixed header values that do not depend on the device or on the ranges.
    */
   OffloadConfig getOffloadConfig() {
      OffloadConfig offloadConfig = new OffloadConfig();
      offloadConfig.setVersion(1);
      offloadConfig.setEncoding(OffloadConfig.Encoding.BASE64);  
      offloadConfig.setDigestFormat(OffloadConfig.DigestFormat.MD5); 
      offloadConfig.setAgent("HOBOlocal");
      return offloadConfig;
   }
   
   /**
    * Device identity and firmware come from the deployment's stored device record, while clock,
    * activation state and memory pointers come from the live DeviceState. The last DFP is the
    * first write address and the current DFP is the next write address, which are the bounds
    * offloadLatest reads between.
    */
   RxgpbConfig getRxgpbConfig() {
      DeploymentsFacade deploymentsFacade = new DeploymentsFacade(deviceCtx);
      Deployments deployment = deploymentsFacade.find();
      Devices device = deployment.getDeviceId();
      DeviceFacade deviceFacade = new DeviceFacade(deviceCtx);
      DeviceState deviceState = deviceFacade.findAccessory();
      MemoryModel memModel = deviceState.getMemoryModel(); 
      RxgpbConfig rxconfig = new RxgpbConfig();
      rxconfig.setVersion(1);
      rxconfig.setScope(scope);
      rxconfig.setFirmwareVersion(device.getFirmwareVersion());
      rxconfig.setDeviceModel(device.getProductId().getProduct());
      rxconfig.setStationState(lookupRxStationState(deviceState.getActivationState()).toString());
      rxconfig.setSerialNumber(device.getSerialNumber());
      rxconfig.setStationTime(deviceState.getCurrentTime());
      rxconfig.setLastDfp(memModel.getFirstWriteAddress());
      rxconfig.setCurrentDfp(memModel.getNextWriteAddress());
      rxconfig.setWrapCount(memModel.getWrapCount());
      // The power reset reason is optional and is only written when the device state holds one.
      if (deviceState.getPowerResetReason() != null) {
          rxconfig.setPowerResetReason(lookupRxPowerResetReason(deviceState.getPowerResetReason()).toString());
      }
      return rxconfig;
   }

   public static CommandPb.StationState lookupRxStationState(OLoggerV3.StationState state) {
       return CommandPb.StationState.valueOf(state.getValue());
   }
   
   private static CommandPb.PowerResetReason lookupRxPowerResetReason(PowerResetReason.Reason swreason) {
       CommandPb.PowerResetReason fwreason = null;
       // Each listed software reset reason maps to exactly one firmware reset constant.
       switch(swreason) {
           case NO_RESET_OCCURRED: { fwreason = CommandPb.PowerResetReason.NO_RESET; break; }
           case ARM_POWER_UP:      { fwreason = CommandPb.PowerResetReason.ARM_POWER_UP_RESET; break; }
           case WATCHDOG:          { fwreason = CommandPb.PowerResetReason.WATCHDOG_RESET; break; }
           case SOFTWARE:          { fwreason = CommandPb.PowerResetReason.SOFTWARE_RESET; break; }
           case USER:              { fwreason = CommandPb.PowerResetReason.USER_RESET; break; }
           case BROWN_OUT:         { fwreason = CommandPb.PowerResetReason.BROWN_OUT_RESET; break; }
           case LOCKUP:            { fwreason = CommandPb.PowerResetReason.LOCKUP_RESET; break; }
       }
       return fwreason;
   }
}
