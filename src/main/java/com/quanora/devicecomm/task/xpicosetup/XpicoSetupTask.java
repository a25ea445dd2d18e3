package com.quanora.devicecomm.task.xpicosetup;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.device.EthernetConfig;
import com.quanora.devicecomm.device.NetXfaceConfig;
import com.quanora.devicecomm.protocol.CommException;
import com.quanora.devicecomm.protocol.GenericIndexedCommand;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.protocol.ReplyFuture;
import com.quanora.devicecomm.protocol.XpicoConfigHandler;
import com.quanora.devicecomm.protocol.XpicoConfigProtocol;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.util.datatype.ByteUtilities;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * This is a class representation of a distinct activity and set of responsibilities.  A task is used to perform certain intended activities.
 * It is also the code-controlling piece of a distinct use case involving perhaps multiple protocols, services and other managers or objects.
 *
 */
public class XpicoSetupTask {
	private static Logger log = Logger.getLogger(XpicoSetupTask.class);
	
	
    /** Command portion of the header string. */
    public static final int HDR_OFFSET_CMD = 0;
    
    /** Action 'G0' -- read configuration record 0 from PicoConfig protocol. */
    public static final String CMD_GET_CONFIG_0 = "G0\n";
    
    /** Action 'S0' -- update configuration record 0 on PicoConfig protocol. */
    public static final String CMD_SET_CONFIG_0 = "S0\n";
    
    /** Action 'G3' -- read configuration record 3 from PicoConfig protocol. */
    public static final String CMD_GET_CONFIG_3 = "G3\n";
    
    /** Action 'S3' -- update configuration record 3 on PicoConfig protocol. */
    public static final String CMD_SET_CONFIG_3 = "S3\n";

    
    private IoSession session;
    private DeviceContext deviceCtx;
    private XpicoConfigProtocol configProtocol;
    private ProtocolContext configCtx;
    private LantronixSetup0Record setup0Record;
    private LantronixSetup3Record setup3Record;

    
    /**
     * The session is looked up by serial number. The cast requires the XPICO_CONFIG context to
     * carry an XpicoConfigProtocol.
     */
    public XpicoSetupTask(DeviceContext ctx) {
        deviceCtx = ctx;
        SessionManager mgr = ctx.getSessionManager();
        session = mgr.getSession(ctx.getSerialNumber());
        configCtx = mgr.getProtocolContext(ProtocolFactory.Ids.XPICO_CONFIG, session);
        configProtocol = (XpicoConfigProtocol) configCtx.getProtocol();
    }
    
    /**
     * Array slots are setup ids. Only 0 and 3 are used, matching getSetupRecords. The assert runs
     * only when assertions are enabled. A wrong type in either slot throws ClassCastException.
     */
    public XpicoSetupTask(DeviceContext ctx, LantronixSetupRecord[] setupRecords) {
        this(ctx);
        assert(setupRecords.length >= 4);     //must have at least setup 0 and 3 records
        setup0Record = (LantronixSetup0Record) setupRecords[0];
        setup3Record = (LantronixSetup3Record) setupRecords[3];
    }
    

    /**
     * Start the Xpico configuration protocol. 
     * @return - true if successful
     */
    public boolean startSetup() {
        // The config protocol is only started over an open system protocol; otherwise it returns
        // false without sending anything.
        if (!deviceCtx.getSystemProtocolHelper().isOpen()) {
            return false;
        }
        log.debug("Starting XpicoConfig protocol...");
        try {
            configProtocol.start(session).handleReply();
        } catch (CommException ex) {
            log.error("Failed to start XpicoConfig protocol:", ex);
            return false;
        }
        log.info("XpicoConfig protocol started");
        return true;
    }
    
    
    /**
     * Read the Ethernet config information from the xPico using the XpicoConfig 
     * protocol and the setup record strings
     * @param eth - model into which to put the read data
     */
    public void readEthernetConfig(EthernetConfig eth) {
        log.debug("Reading Ethernet config");
        HoboDatagram reply = null;
        try {
            reply = readConfigRecord(CMD_GET_CONFIG_0);
        } catch (CommException e) {
            log.error("Failed to read Ethernet config", e);
            throw new RuntimeException("Failed to read Ethernet config");
        }
        // In NoPrompt neither record is parsed and eth is left unchanged. The cached records keep
        // their previous values.
        if (configCtx.getStateId().equals(XpicoConfigHandler.NO_PROMPT)) {
            log.debug("Read Ethernet config -- in NO_PROMPT; restoring prompt");
            configProtocol.restorePrompt(session).handleReply();
            return;
        }
        // Record 0 is parsed only at the prompt. Record 3 is still requested in either case.
        if (configCtx.getStateId().equals(XpicoConfigHandler.AT_PROMPT)) {
            try {
                setup0Record = (LantronixSetup0Record) createSetupRecord(reply.getPayloadBytes(), 0);
                updateModelForSetup0(eth, setup0Record);
            } catch (IOException ioe) {
                throw new RuntimeException("IOException creating setup record 0: " + ioe);
            }
        }
        
        try {
            reply = readConfigRecord(CMD_GET_CONFIG_3);
        } catch (CommException e) {
            log.error("Failed to read Ethernet config", e);
            throw new RuntimeException("Failed to read Ethernet config");
        }
        if (configCtx.getStateId().equals(XpicoConfigHandler.AT_PROMPT)) {
            try {
                setup3Record = (LantronixSetup3Record) createSetupRecord(reply.getPayloadBytes(), 3);
                updateModelForSetup3(eth, setup3Record);
            } catch (IOException ioe) {
                throw new RuntimeException("IOException creating setup record 3: " + ioe);
            }
        }
        log.info("Ethernet config read complete");
    }
    
    
    /**
     * Write the Ethernet config information to the xPico using the XpicoConfig 
     * protocol and the setup record strings
     * @param eth - model from which to get the write data
     */
    public void writeEthernetConfig(EthernetConfig eth) {
        log.debug("Writing Ethernet config");
        // Writes patch the bytes from an earlier read (or from the constructor's records) rather
        // than building records from scratch, so both must exist.
        if (setup0Record == null || setup3Record == null) {
            throw new RuntimeException("Must read configuration before write");
        }
        try {
            // Record 0 is sent before record 3. A failure on the first means the second is not
            // sent.
            writeConfigRecord(eth, CMD_SET_CONFIG_0);
            writeConfigRecord(eth, CMD_SET_CONFIG_3);
            log.info("Ethernet config write complete");
        } catch (CommException e) {
            log.error("Failed to write Ethernet config:", e);
            throw new RuntimeException("Failed to write Ethernet config");
        }
        if (configCtx.getStateId().equals(XpicoConfigHandler.NO_PROMPT)) {
            log.debug("Write Ethernet config -- in NO_PROMPT; restoring prompt");
            configProtocol.restorePrompt(session).handleReply();
            return;
        }
    }

    
    /**
     * Close XpicoConfigProtocol based on current protocol states (e.g., 
     * NoPrompt, AtPrompt). 
     */
    public void endSetup() {
        log.debug("About to end setup");
        // Ending is attempted only over an open system session; otherwise it only logs.
        if (deviceCtx.getSystemProtocolHelper().isOpen()) {
            try {
                log.debug("Ending XpicoConfig protocol");
                configProtocol.end(session).handleReply();
            } catch (CommException e) {
                log.error("Failed to close XpicoConfig protocol", e);
                throw new RuntimeException("Failed to close XpicoConfig protocol");
            }
        } else {
            log.debug("Can't close XpicoConfig protocol -- Hobotalk session not open");
        }
    }

    
    public LantronixSetupRecord[] getSetupRecords() {
        // Length 4 so indexes match setup ids. Slots 1 and 2 stay null.
        LantronixSetupRecord[] records = new LantronixSetupRecord[4];
        records[0] = setup0Record;
        records[3] = setup3Record;
        return records;
    }
    
    
    private HoboDatagram readConfigRecord(String cmdText) {
        GenericIndexedCommand cmd = new GenericIndexedCommand(HoboTalkCommandDefinition.SEND_PICO_CONFIG_MESSAGE);
        // The header field carries the command text, e.g. "G0\n".
        cmd.setHeaderStringField(HDR_OFFSET_CMD, cmdText);
        log.debug("Read config record " + cmdText);
        ReplyFuture future = configProtocol.readRecord(session, cmd);
        future.handleReply(); 
        return (HoboDatagram) future.getReplyMessage();
    }
    
    
    private void writeConfigRecord(EthernetConfig eth, String cmdText) {
        byte[] payload = null;
        try {
            // The model is copied into the cached record before encoding, so the payload carries
            // the current values and fresh checksums.
            if (cmdText.equals(CMD_SET_CONFIG_0)) {
                flushModelToSetup0(eth, setup0Record);
                payload = createSetupPayload(0);
            } else if (cmdText.equals(CMD_SET_CONFIG_3)) {
                flushModelToSetup3(eth, setup3Record);
                payload = createSetupPayload(3);
            } else {
                throw new IllegalArgumentException("Invalid record: " + cmdText);
            }
        } catch (IOException e) {
            throw new RuntimeException("Can't update setup record from model: " + e, e);
        }
        GenericIndexedCommand cmd = new GenericIndexedCommand(HoboTalkCommandDefinition.SEND_PICO_CONFIG_MESSAGE);
        cmd.setHeaderStringField(HDR_OFFSET_CMD, cmdText);
        cmd.setPayload(payload);
        log.info("Sending xPico message to set config record " + cmdText);
        if (log.isDebugEnabled()) {
            log.debug("Request ASCII " + 
                    ByteUtilities.bytesToAscii(cmd.getPayload(), cmd.getPayload().length));
        }
        ReplyFuture future = configProtocol.writeRecord(session, cmd);
        future.handleReply(); 
    }

    
    private LantronixSetupRecord createSetupRecord(byte[] sourceData, int setupId) throws IOException {
        List<LantronixIntelHexRecord> records = new ArrayList<LantronixIntelHexRecord>();
        log.debug("Creating LantronixIntelHexRecords from response");
        // Index points just past the first ':', at the first ASCII char of the length field.
        int nextIndex = findFirstRecord(sourceData);
        while (nextIndex != -1) {
            log.debug("nextIndex is " + nextIndex);
            
            LantronixIntelHexRecord record = createHexRecord(sourceData, nextIndex);
            if (record == null) {
                // normal end record -- while readable, it is empty
                nextIndex = -1;
            } else {
                records.add(record);
                // Skips the record's ASCII chars plus three more: two separator bytes and the next
                // ':'. Example: data length 16 gives 42 + 3, so the next record starts 45 chars
                // on.
                nextIndex = nextIndex + getRecordReadLength(record.getDataLength()) + 3;
                log.debug("Index of next record in response: " + nextIndex);
                if (nextIndex >= sourceData.length) {
                    log.debug("No more records; next index past end of response");
                    nextIndex = -1;
                } else {
                    // The char before the new index must be ':'. Otherwise parsing stops and keeps
                    // the records read so far.
                    if (sourceData[nextIndex - 1] != (byte) ':') {
                        log.error("Next record index not valid; found 0x" + Integer.toHexString(sourceData[nextIndex]));
                        nextIndex = -1;
                    }
                }
            }
        }
        
        // If no data records are found, no setup record can be made and an IOException is thrown.
        if (records.size() > 0) {
            log.debug("Creating LantronixSetup0Record from " + records.size() + " hex records");
            if (setupId == 0) {
                return new LantronixSetup0Record(records);
            } else if (setupId == 3) {
                return new LantronixSetup3Record(records);
            } else {
                throw new IllegalArgumentException("Invalid setupId: " + setupId);
            }
        } else {
            log.debug("No hex records found in response");
            throw new IOException("No hex records found in response for setup record " + setupId);
        }
    }

    
    /**
     * Returns the index after the first ':' that has at least one following byte, or -1.
     */
    private int findFirstRecord(byte[] sourceData) {
        for (int i = 0; i < sourceData.length; i++) {
           if (sourceData[i] == (byte) ':') {  
               if (sourceData.length > i + 1) {
                   return i + 1;
               }
               log.error("Found ':' for first record, but response too short");
           }
        }
        return -1;
    }

    
    /**
     * Get the number of bytes that should be read from an ASCII-encoded
     * source to reconstitute a record. This consists of the number of bytes
     * from the data, plus the fixed-width intel hex header, plus the checksum,
     * in ASCII encoded format (2 ASCII chars per actual byte).
     * @param dataLength decoded data length, as reported in the record header
     * @return
     */
    private int getRecordReadLength(int dataLength) {
        // Example: data length 16 gives (4 + 16 + 1) * 2 = 42 ASCII chars.
        return (LantronixIntelHexRecord.RECORD_HEADER_LENGTH + dataLength + 1) * 2;
    }
    
    
    /**
     * Create a hex record from the ASCII-encoded response data
     * @param respData  Array of response bytes, in ASCII encoding
     * @param index  Index of start of record (with size byte)
     * @return Reference to the created record
     * @throws IOException
     */
    private LantronixIntelHexRecord createHexRecord(byte[] respData, int index) throws IOException {
        
        // header consists of [size-of-record, dataOffset[H,L], recordId, checksum]
        // Extract 10 ASCII chars: 2 for length, 4 for offset, 2 for record type, 2 for checksum
        byte[] header = ByteUtilities.asciiBytesToRealBytes(respData, index, 10);
        if (header.length == 0) {
            throw new IOException("Can't convert header at index " + index);
        }
        log.debug("header bytes = " + ByteUtilities.byteArrayToString(header, 5, 6));
        // The end record is length 0, type 1, checksum 0xFF. Its address bytes are not checked.
        if (header[0] == 0x00 && header[3] == 0x01 && header[4] == (byte) 0xFF) {
            // found end record
            return null;
        }
        
        // header and data
        byte[] record = ByteUtilities.asciiBytesToRealBytes(respData, index, getRecordReadLength(header[0]));
        if (record.length == 0) {
            throw new IOException("Can't convert record at index " + index);
        }
        log.debug("Creating LantronixIntelHexRecord from ASCII source bytes at index " + index);
        // Offset 0 because the decoded array holds only this record.
        return new LantronixIntelHexRecord(record, 0);
    }

    
    /**
     * Output is ':' plus the ASCII hex of each full record in address order, then an end record,
     * each record followed by CR LF.
     */
    private byte[] createSetupPayload(int setupId) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        BufferedOutputStream bufStream = new BufferedOutputStream(outStream);
        Iterator<LantronixIntelHexRecord> it = null;
        if (setupId == 0) {
            it = setup0Record.getHexRecordIterator();
        } else if (setupId == 3) {
            it = setup3Record.getHexRecordIterator();
        } else {
            throw new IllegalArgumentException("Invalid setupId: " + setupId);
        }
        byte[] tailBytes = { 0x0D, 0x0A };      // CR,LF
        while (it.hasNext()) {
            bufStream.write(':');
            LantronixIntelHexRecord record = it.next();
            // Checksums are recomputed here because the setters changed data bytes without
            // updating them.
            record.updateChecksum();
            byte[] asciiBytes = ByteUtilities.realBytesToAsciiBytes(record.getBackingData(), true);
            bufStream.write(asciiBytes, 0, asciiBytes.length);
            bufStream.write(tailBytes, 0, tailBytes.length);
        }
        bufStream.write(':');
        // Length 0, address 0, type 1. The sum is 1, so the checksum is 0xFF.
        byte[] endRecord = { 0x00, 0x00, 0x00, 0x01, (byte) 0xff };     //standard record ending bytes
        byte[] asciiBytes = ByteUtilities.realBytesToAsciiBytes(endRecord, true);
        bufStream.write(asciiBytes, 0, asciiBytes.length);
        bufStream.write(tailBytes, 0, tailBytes.length);
        // Flush moves buffered bytes into outStream; without it toByteArray could miss the tail.
        bufStream.flush();
        return outStream.toByteArray();
    }

    
    private void flushModelToSetup0(EthernetConfig eth, LantronixSetup0Record record) {
        // Order matters: setNetmask throws on a non-contiguous mask after the IP address has
        // already been written into the record.
        if (eth.isStaticAddress()) {
            record.setIpAddress(eth.getIpAddress());
            record.setNetmask(eth.getNetmask());
            record.setGatewayAddress(eth.getGatewayAddress());
        } else {
            record.setUsingDhcp();
        }
    }

    
    private void updateModelForSetup0(EthernetConfig eth, LantronixSetup0Record record) {
        // For DHCP only the address source changes; the model's address fields keep their previous
        // values.
        if (record.isUsingDhcp()) {
            eth.setAddressSource(NetXfaceConfig.AddressSource.DHCP);
        } else {
            eth.setAddressSource(NetXfaceConfig.AddressSource.STATIC);
            eth.setIpAddress(record.getIpAddress());
            eth.setGatewayAddress(record.getGatewayAddress());
            eth.setNetmask(record.getNetmask());
        }
    }

    
    private void flushModelToSetup3(EthernetConfig eth, LantronixSetup3Record record) {
        // DNS is written only for static addressing; under DHCP the device's stored DNS bytes are
        // sent back unchanged.
        if (eth.isStaticAddress()) {
            record.setDnsAddress(eth.getPrimaryDnsAddress());
        }
    }

    
    private void updateModelForSetup3(EthernetConfig eth, LantronixSetup3Record record) {
        // DNS is copied to the model whatever the address source.
        eth.setPrimaryDnsAddress(record.getDnsAddress());
    }
}
