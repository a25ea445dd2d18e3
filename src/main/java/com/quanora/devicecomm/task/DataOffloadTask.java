package com.quanora.devicecomm.task;

import com.quanora.aurora.entity.Devices;
import com.quanora.aurora.offloadtool.JsonFileWriter;
import com.quanora.aurora.offloadtool.RxgpbConfig;
import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.device.DeviceState;
import com.quanora.devicecomm.device.MemoryModel;
import com.quanora.devicecomm.entity.DeviceEntityManager;
import com.quanora.devicecomm.entity.DeviceFacade;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.protocol.ResourceManagementProtocol;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.command.MultiBlockReadCommand;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;
import com.quanora.util.datatype.ByteUtilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * A single data offload task.
 */
public class DataOffloadTask {
   /**
    * Only talliedSize and canceledFlag go through synchronized accessors, so a GUI thread can poll
    * progress or cancel while offload() runs on another thread.
    */
   private static Logger log = Logger.getLogger(DataOffloadTask.class);
   private IoSession session;
   private DeviceContext deviceCtx;
   private ResourceManagementProtocol resourceProtocol;
   private ProtocolContext resourceCtx;
   private int blockSize;
   private long requestedSize; 
   private long talliedSize; 
   private long maxOffloadSize;
   private boolean canceledFlag; 
   
   /** 
    * Default number of data bytes read by each multi-read command.
    */
   public final static int DEFAULT_BLOCK_SIZE = 512;   
   
   /**
    * Constructs a DataOffloadTask instance using the default block size.
    */
   public DataOffloadTask(DeviceContext deviceCtx) {
      this(deviceCtx, DEFAULT_BLOCK_SIZE);
   }

   /**
    * Constructs a DataOffloadTask instance.
    * @param blockSize number of data bytes to read for each multi-read command
    */
   public DataOffloadTask(DeviceContext deviceCtx, int blockSize) {
      this.deviceCtx = deviceCtx;
      SessionManager sessionMgr = deviceCtx.getSessionManager();
      session = sessionMgr.getSession(deviceCtx.getSerialNumber());
      resourceCtx = sessionMgr.getProtocolContext(
            ProtocolFactory.Ids.RESOURCE_CONFIG, session);
      resourceProtocol = (ResourceManagementProtocol) resourceCtx.getProtocol();
      DeviceFacade deviceFacade = new DeviceFacade(deviceCtx);
      Devices device = deviceFacade.find();
      // Device memory size from the device entity; offloadAll() reads from address 0 up to this
      // value.
      this.maxOffloadSize = device.getMemory();
      this.blockSize = blockSize;
      this.talliedSize = 0;
      this.canceledFlag = false;
   }

   // Offloads all available data.
   // @return the temporary file containing the RXGPB payload, or null 
   //    if the offload was canceled
   // @throws IOException 
   public Path offloadAll() throws IOException {
      OffloadRequest request = new OffloadRequest(deviceCtx, RxgpbConfig.OffloadScope.ALL);
      // The whole memory is one range, with the size cast to int.
      request.addRange(0, (int)maxOffloadSize);
      return offload(request);
   }

   // Offloads the most recent data, since the last offload. 
   // @return the temporary file containing the RXGPB payload, or null 
   //    if the offload was canceled
   // @throws IOException 
   public Path offloadLatest() throws IOException {
      DeviceEntityManager entityMgr = deviceCtx.getEntityManager();
      Object deviceObj = entityMgr.getAccessory(DeviceEntityManager.Entities.DEVICE);
      MemoryModel memoryModel = ((DeviceState)deviceObj).getMemoryModel();
      // This must run before the addresses are read so nextAddress reflects the device's current
      // DFP. If the DFP cannot be read, the stored next write address is left as it was.
      updateCurrentDfp();

      // Equal first and next addresses would mean no new data. This is checked only when
      // assertions are enabled.
      assert memoryModel.getNextWriteAddress() != memoryModel.getFirstWriteAddress();
      
      int firstAddress = memoryModel.getFirstWriteAddress();
      // A next write address of 0 means the data ends exactly at the end of memory. For example,
      // with a memory size of 0x10000 and a next address of 0, nextAddress becomes 0x10000.
      int nextAddress = (memoryModel.getNextWriteAddress() > 0) ? memoryModel
              .getNextWriteAddress() : memoryModel.getMemorySize();
      OffloadRequest request = new OffloadRequest(deviceCtx, RxgpbConfig.OffloadScope.LAST_DFP);
      int pageEnd = memoryModel.getNextPageStart(firstAddress);
      boolean nextAddressHandled = false;
      // The tail of the first page is read here only when the following page starts above
      // firstAddress.
      if (pageEnd > firstAddress) {
       if (nextAddress > firstAddress && nextAddress < pageEnd) {
          // Segment firstAddress to nextAddress lies within the first page.
          request.addRange(firstAddress, nextAddress);
          nextAddressHandled = true;
       } else {
          request.addRange(firstAddress, pageEnd);
       }
      }
      // Data has wrapped, so reading continues from the next page to the end of memory and then
      // from 0 up to nextAddress. For example, with memory 0x1000, first 0x0F10, pageEnd 0x0F80
      // and next 0x0200, the ranges are 0x0F10-0x0F80, 0x0F80-0x1000 and 0x0000-0x0200.
      if (!nextAddressHandled && nextAddress < pageEnd) {
       request.addRange(pageEnd, memoryModel.getMemorySize());
       request.addRange(0, nextAddress);
      } else {
       // If nextAddress was already handled, it is below pageEnd, so this range is empty and
       // addRange() drops it.
       request.addRange(pageEnd, nextAddress);
      }      
      return offload(request);
   }
   
   /**
    * Returns the number of data bytes requested to be offloaded.
    * This value can only be known after one of the offload() methods is 
    * invoked and will not change until another offload is invoked. 
    * It can be used to provide an approximate task size for the purpose of 
    * estimating completion percentage of the task.    
    */   
   public long getRequestedSize() {
      return requestedSize;
   }

   /**
    * Returns an estimate of the number of data bytes that have been read. 
    * This method can be called while this offload task runs on a separate
    * thread, to provide progress estimates that can be displayed in a GUI.
    */      
   public synchronized long getTalliedSize() {
      return talliedSize;
   }


   private synchronized void incrementTalliedSize(int size) {
      talliedSize += size;
   }
   
   /**
    * Cancels an offload in progress. A multi-read command that is already
    * pending may still run on the device, but its data is not processed.
    * The offload() method that was called to initiate the request 
    * returns null once the cancel has been noticed.
    */
   public synchronized void cancelOffload() {
      canceledFlag = true;
   }
   
   /**
    * Returns true if cancelOffload() has been invoked. 
    */
   public synchronized boolean isOffloadCanceled() {
      return canceledFlag;
   }

   /** Returns the maximum number of bytes that can be offloaded for
     * the current configuration of this device. */
   public long getMaxOffloadSize() {
      return maxOffloadSize;
   }
   
   /**
    * @return a new temporary file containing the gpb payload, or null if the
    *    offload was canceled
    */
   private Path offload(OffloadRequest request) throws IOException {
      // This is set before any block is read so callers can compute a completion percentage from
      // the start.
      this.requestedSize = request.getTotalRequestedSize();
      synchronized (this) { talliedSize = 0; }
      // The caller receives this file and is responsible for it unless the offload is canceled
      // or fails.
      Path tempfile = Files.createTempFile("data", ".hgpb");
      JsonFileWriter jsonFile = new JsonFileWriter(tempfile);
      jsonFile.writeHeader(request.getOffloadConfig(),
            request.getRxgpbConfig());
      jsonFile.startPayload();
      int rangeIndex = 0;
      boolean completed = false;
      try {
         // Ranges are read in the order they were added, so wrapped data reaches the payload
         // oldest first.
         do {
            int[] range = request.getRange(rangeIndex);
            int currentAddress = range[OffloadRequest.RANGE_START];
            int endAddress = range[OffloadRequest.RANGE_END];
            log.info("Offloading data, from address 0x" + Integer.toHexString(currentAddress) 
                  + " up to 0x" + Integer.toHexString(endAddress));
            // Cancel is checked only between blocks. A block already being read completes first.
            while (currentAddress < endAddress  && !isOffloadCanceled()) {
               // The block end is clipped to the range end. For example, with a block size of 512,
               // current 0x0F00 and end 0x0F80, the block ends at 0x0F80 and is 128 bytes.
               int blockEnd = currentAddress + blockSize;
               if (blockEnd > endAddress) {
                  blockEnd = endAddress; 
               } 
               int dataBytesReadCount = readBlock(jsonFile, currentAddress, blockEnd);
               // A zero count is fatal, so this loop never repeats without advancing. The finally
               // block still closes the file.
               if (dataBytesReadCount == 0) {
                  throw new RuntimeException("Unable to read memory block at " + 
                        Integer.toHexString(currentAddress));
               }
               // The address advances by the bytes actually received, which may be fewer than
               // requested. The next pass asks for the rest.
               currentAddress += dataBytesReadCount;
               incrementTalliedSize(dataBytesReadCount);
            }
            rangeIndex++;
         } while(rangeIndex < request.getRangeCount() && !isOffloadCanceled());
         completed = true;
      } finally { 
         // The writer is closed before any delete so the file is no longer held open.
         jsonFile.close();
         // A canceled offload deletes the file and returns null; a failed one deletes it and
         // throws.
         if (isOffloadCanceled() || !completed) {
            log.info("Offload canceled or failed; deleting offload file");
            try {
            Files.delete(tempfile);
            } catch (IOException e) {
               // Ignored; the file is abandoned either way.
            }
            tempfile = null;
         }
      }
      if (tempfile != null) {
         log.info("Created temporary offload file: " + tempfile);
      }
      log.info("Wrote a total of " + getTalliedSize() + " payload bytes to file");  
      return tempfile;
   }

   /**
    * Reads data starting at the given address. 
    *    
    * If successful, writes the payload data to the JSON file, and then 
    * returns the number of bytes read for the data block.
    * If there are any error/timeout conditions, logs a message and 
    * returns 0. 
    * @param jsonFile contains the data blocks
    * @param startAddress device start address that will be specified 
    *        in the multi read command 
    * @param endAddress device end address that will be specified
    *        in the multi read command. Strictly speaking, the 
    *        data block goes up to, but does not include this address. 
    * @return the number of payload data bytes that have been recorded 
    *        in the JSON file.
    */
   private int readBlock(JsonFileWriter jsonFile, int startAddress, int endAddress) 
         throws IOException {
      // The command takes an inclusive end address, while endAddress is exclusive.
      MultiBlockReadCommand multiReadCommand = new MultiBlockReadCommand(HoboTalkCommandDefinition.DATA_MULTI_READ, startAddress, (endAddress-1), 0);
      log.info("Reading data block, from address 0x" + Integer.toHexString(startAddress) 
            + " up to 0x" + Integer.toHexString(endAddress));
      ResourceBlockReader resourceReader = new ResourceBlockReader(
            session, resourceCtx, multiReadCommand, 3);
      List<ResourceSegment> segmentList = resourceReader.collectSegments();
      // An empty reply counts as a failed read, and offload() then throws.
      if (segmentList.size() == 0) {
         log.error("No message payloads for block");
         return 0;
      }
      // The last segment contains a single byte that should be zero unless the command 
      // was invalid or failed. 
      int dataBytesReadCount = 0;
      int segmentsReceivedCount = 0;
      // Each data segment must start where the previous one ended, beginning at startAddress.
      int expectedNextSegmentAddress = startAddress;
      for(ResourceSegment segment: segmentList) {
         segmentsReceivedCount++;
         if (segment.isPayload()) {
            MessagePayload msgContents = (MessagePayload)segment.getContents();
            
            // The last segment is always treated as the status byte, never as data.
            if (segmentsReceivedCount == segmentList.size()) {
               // The last segment is the status, not data.
               log.debug("Dropping final, non-data segment of length " + 
                     msgContents.getPayloadBytes().length);
               // A status of unexpected length is only logged, and the data already appended is
               // kept.
               if (msgContents.getPayloadBytes().length != 1) {
                  log.warn("Final segment length not 1!");
               } else if (msgContents.getPayloadBytes()[0] != 0) {
                  // This is the error response code byte that indicates the command failed
                  // for some reason. 
                  log.error("Aborting offload; Error response for command: " +
                        msgContents.getPayloadBytes()[0]);
                  return 0;
               }            
            } else {
               if (segment.getDatagramBlock() != null) {
                  // Segments without an address attribute skip the continuity check and are
                  // appended as they are.
                  byte[] bytes = (byte[])segment.getDatagramBlock().getAttribute("address");
                  if (bytes!=null) {
                     // The first 4 bytes of the attribute give the segment's device address.
                     int actualAddress = ByteUtilities.convertToInteger(bytes, 0, 4);
                     if (actualAddress != expectedNextSegmentAddress) {
                        log.error("Expected to receive address 0x" + Integer.toHexString(expectedNextSegmentAddress) 
                              + ", but actually received 0x" + Integer.toHexString(actualAddress));
                        return 0;
                     }
                  }
               }
               jsonFile.appendToPayload(msgContents.getPayloadBytes());
               dataBytesReadCount += msgContents.getPayloadBytes().length;
               expectedNextSegmentAddress += msgContents.getPayloadBytes().length;
            }
         } else {
            // Any segment that is not a MessagePayload ends the block with 0.
            log.error("Expected to read a MessagePayload instance; aborting offload");
            return 0;
         }
      }
      log.info("Wrote " + dataBytesReadCount + " payload bytes to file");
      return dataBytesReadCount;
   }
   
   // Reads the current DFP from the device and writes it to the device entity. 
   private void updateCurrentDfp() {
      log.info("Reading current DFP...");
      HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_DFP_FROM_DEVICE);
      ResourceBlockReader resourceReader = new ResourceBlockReader(
            session, resourceCtx, command, 2);
      List<ResourceSegment> segmentList = resourceReader.collectSegments();
      // Exactly one reply segment is expected. Otherwise the stored DFP is left unchanged.
      if (segmentList.size() != 1) {
         log.error("Unexpected number of resource segments when get DFP: " + 
               segmentList.size());
         return;
      }
      // -1 marks that no DFP was found in the response.
      int dfp = -1;      
      HOBOPb.MessageBlock msgBlock = (HOBOPb.MessageBlock)segmentList.get(0).getContents();
      if (msgBlock.getCmdResponseCount() == 1) {
         if (msgBlock.getCmdResponseList().get(0).hasGetDfpResp()) {
            CommandPb.GetDfpResp getDfpResponse = msgBlock.getCmdResponseList().get(0).getGetDfpResp();
            if (getDfpResponse.hasDfp()) {
               dfp = getDfpResponse.getDfp();
            }
         }
      }
      if (dfp == -1) {
         log.error("Unable to retrieve current DFP");
         return;
      } 
      // Write the current DFP into the device entity. The current DFP is the next 
      // available memory address to write sample data.
      DeviceEntityManager entityMgr = deviceCtx.getEntityManager();
      Object deviceObj = entityMgr.getAccessory(DeviceEntityManager.Entities.DEVICE);
      MemoryModel memoryModel = ((DeviceState)deviceObj).getMemoryModel();
      // The same memory model is read by offloadLatest() and by the RXGPB header.
      memoryModel.setNextWriteAddress(dfp);
      log.info("Updated DFP to 0x" + Integer.toHexString(dfp));
   }

}
