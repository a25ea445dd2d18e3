package com.quanora.devicecomm.usb.driver;

import com.quanora.devicecomm.protocol.CommException;
import com.quanora.devicecomm.protocol.ProtocolHandler;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.util.datatype.ByteUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/** Class to support writting USB commands to the HOBO device
 *
 */
public class HoboOutputStream extends OutputStream {

    /** Access to Log4J */
    private static final Logger log = Logger.getLogger(HoboOutputStream.class);

    /** Driver we are attached to */
    private MacUSBDriverXface hoboDriver;

    /** Handle for USB session */
    private int handle;

    /** Parent Port */
    private HoboPort port;

    /** Buffer for query replies */
    private byte[] replyBuf;

    /** Counter for USB messages */
    private int msgCounter;
    
    /** Position of body bytes in HOBOtalk message payload */
    private static final int PAYLOAD_BASE_POS = 8;
    
    /** Number of HOBOtalk wrapper bytes added to the payload length */
    private static final int HT_WRAPPER_BYTES = 9;

    /** Constructor.
     *
     * @param port - HoboPort that created us
     * @param driver - driver for Hobo USB
     * @param handle - USB session handle
     */
    public HoboOutputStream(final HoboPort port,
                            final MacUSBDriverXface driver,
                            final int handle) {
        this.port = port;
        this.hoboDriver = driver;
        this.handle = handle;
        this.replyBuf = new byte[HoboPort.RESPONSE_BUFFER_SIZE];	// maximum size received in dataBuffer
        msgCounter = 0;
    }

    /** Returns USB session handle */
    public int getHandle() {
        return handle;
    }

    /** Writes a series of bytes to the device command USB endpoint.
     * Also reads a series of bytes from the device temporary response USB endpoint
     * as applicable.
     * Note that the port does not support byte arrays going to USB with a non-0 offset.
     * @param b - bytes to write to the USB
     * @param off - offset of bytes (currently must be 0, otherwise nothing is written)
     * @param len - length of the bytes to send to USB
     * @exception IOException
     */
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // The whole of b is handed to sendCommand. len appears only in the log.
        if (off > 0) {
            log.debug("Don't know how to write when offset not 0");
            return;
        }
        log.debug("Sending USB message, #"+(++msgCounter)
                +": byte array len "+b.length
                +", offset "+off
                +", len "+len);

        // Returns the parsed HOBOtalk length of the first reply or a negative driver code, and
        // throws if zero bytes arrive.
        int rv = sendCommand(b);

        // Each reply is pushed to the input stream in turn. Only the last one fires the
        // data-available event.
        while (rv >= 0) {
            // end condition below so that rv < 0 triggers an exception
            // that includes message counter.

            // Check for more messages to expect
            boolean hasMoreReplies = parseForMoreReplies(replyBuf);
            log.debug("Expecting more replies? "+hasMoreReplies);

            // Push available data to HoboPort's HoboInputStream,
            // which triggers a data-available port event after the last reply
            log.debug("Pushing replyBuf to HoboPort, containing "+rv+" HOBOtalk message bytes");
            // The input stream copies replyBuf, so the next read may zero and refill it.
            port.outStreamEvent(replyBuf, rv, !hasMoreReplies);

            if (!hasMoreReplies) {
                // All replies read
                break;
            }

            // Read more replies if available
            log.debug("Reading expected next reply");
            // A negative driver code ends the loop and is thrown below.
            rv = readNextReply();
        }

        // Reached with rv < 0 only when the driver failed. Successful replies leave the loop by
        // break.
        if (rv < 0) {
            // bad data in last receiveMessage call
            throw new IOException("Failed to send/receive USB message (#"
                        +msgCounter+"); return value: "+rv);
        }
        log.debug("Done with HoboOutputStream write(), including reading all replies");
    }

    /** Overide OutputStream method for stream of 1 byte
     *  Currently not implemented
     *
     * @param b - byte to write
     */
    public void write(final int b) {
        // doesn't use this, so punt
        log.debug("Don't know how to write a single byte");
    }

    /** Sends a USB command
     *
     * @param b - commnad USB message as a byte array
     * @return - HOBOtalk message length of the reply received,
     *  or the negative driver return value;
     *  throws IOException if 0 bytes received
     * @throws IOException
     */
    private int sendCommand(final byte[] b) throws IOException {
        // The timeout depends on the command bytes, so it is chosen before sending.
        int timeout = parseForTimeout(b);

        log.debug("sendCommand timeout: " + timeout);
        // Cleared so bytes left from an earlier reply cannot be parsed as this reply's header.
        Arrays.fill(replyBuf, (byte)0);
        final int rv = hoboDriver.executeCommand3(handle, b, replyBuf, timeout);
        log.debug("sendCommand USB return value: "+rv);
        if (rv > 0) {
            // The length comes from the HOBOtalk header, not from rv. It never exceeds
            // replyBuf.length.
            int len = parseForMessageLength(replyBuf);
            if (len == -1) {
                // Couldn't parse HOBOtalk bytes as expected; log and throw exception
                if (!log.isDebugEnabled()) {
                    log.error("sendCommand response in replyBuf: \n"
                            + ByteUtilities.bytesToHexString(replyBuf, replyBuf.length, 20));
                }
                final CommException ce = new CommException(CommException.Reason.UNSPECIFIED);
                throw new IOException("sendCommand for executeCommand3 (#"+msgCounter+") "
                            + "can't read HOBOtalk payload length", ce);
            } else {
                log.info("sendCommand HOBOtalk message length: " + len);
            }

            log.debug("sendCommand response in replyBuf: \n"
                    + ByteUtilities.bytesToHexString(replyBuf, len, 20));

            return len;

        } else if (rv < 0) {
            // Driver error; return it to the caller
            log.error("sendCommand response in replyBuf: \n"
                    + ByteUtilities.bytesToHexString(replyBuf, replyBuf.length, 20));
            return rv;

        } else {
            // Throw exception, assuming inability to listen longer is due to time out
            log.error("sendCommand response in replyBuf: \n"
                    + ByteUtilities.bytesToHexString(replyBuf, replyBuf.length, 20));
            final CommException ce = new CommException(CommException.Reason.TIMEOUT);
            throw new IOException("USB message send for executeCommand3 (#"+msgCounter+") returned 0 bytes", ce);
        }
    }

    /** Reads a an additional temporary response USB message
     *
     * @return - HOBOtalk message length of the reply received,
     *  or the negative driver return value of a failed read;
     *  throws IOException if 0 bytes received for any report
     * @throws IOException
     */
    private int readNextReply() throws IOException {
        int replyLength = 0;
        int collectedLength = 0;

        Arrays.fill(replyBuf, (byte)0);
        // The first report carries the header that gives the full reply length.
        int rv = hoboDriver.receiveMessage(handle, replyBuf, port.getMessageTimeout());
        log.debug("receiveMessage (next reply) return value: "+rv);

        if (rv > 0) {
            replyLength = parseForMessageLength(replyBuf);
            collectedLength = rv;

            if (replyLength == -1) {
                // Couldn't parse HOBOtalk bytes as expected; log and throw exception
                if (!log.isDebugEnabled()) {
                    log.error("receiveMessage (next reply) response in replyBuf: \n"
                            + ByteUtilities.bytesToHexString(replyBuf, replyBuf.length, 20));
                }
                final CommException ce = new CommException(CommException.Reason.UNSPECIFIED);
                throw new IOException("receiveMessage (next reply) can't read HOBOtalk payload length", ce);
            }

            log.debug("receiveMessage (next reply) response in replyBuf: \n"
                    + ByteUtilities.bytesToHexString(replyBuf, rv, 20));
            log.debug("receiveMessage first report in reply; accumulated length "+collectedLength);
            log.info("receiveMessage (next reply) expect HOBOtalk message length: " + replyLength);

        } else {
            // Return negative rv or throw exception, assuming inability to listen
            // longer is due to time out
            log.error("receiveMessage (next reply) response in replyBuf: \n"
                    + ByteUtilities.bytesToHexString(replyBuf, replyBuf.length, 20));

            // A negative code is returned to write(), which throws. A zero count throws a timeout
            // here.
            if (rv < 0) {
                // Driver error; return it to the caller
                return rv;
            }

            final CommException ce = new CommException(CommException.Reason.TIMEOUT);
            throw new IOException("USB follow-on message for executeCommand3 returned 0 bytes", ce);
        }

        // Read more reports as necessary
        byte[] reportBuf = new byte[replyBuf.length];

        // Example: replyLength 150 with 64-byte reports gives 64, then 128. The third report
        // copies only 22 bytes, collectedLength becomes 192 and the loop ends.
        while (collectedLength < replyLength) {
            Arrays.fill(reportBuf, (byte)0);
            rv = hoboDriver.receiveMessage(handle, reportBuf, port.getMessageTimeout());
            log.debug("receiveMessage (next reply) return value: "+rv);

            if (rv > 0) {
                log.debug("receiveMessage (next reply) response in reportBuf: \n"
                        + ByteUtilities.bytesToHexString(reportBuf, rv, 20));

            } else {
                log.error("receiveMessage (next reply) response in reportBuf: \n"
                        + ByteUtilities.bytesToHexString(reportBuf, reportBuf.length, 20));
                if (rv < 0) {
                    // Driver error; return it to the caller
                    return rv;
                }
                // A reply that stops mid-way is a time out, as for its first report
                final CommException ce = new CommException(CommException.Reason.TIMEOUT);
                throw new IOException("USB follow-on report for executeCommand3 returned 0 bytes", ce);
            }

            // Have now received rv bytes
            final int copylen = Math.min(rv, replyLength - collectedLength);
            System.arraycopy(reportBuf, 0, replyBuf, collectedLength, copylen);
            collectedLength += rv;
            log.debug("Have read next report in reply; accumulated length "+collectedLength);
        }

        return replyLength;
    }

    // Methods below deal with Message encapsulation

    /** Returns expected timeout for the command message
     * For certain, extended device operations, returns a longer timeout than
     * what is set for the Port.
     * @param buf - Message buffer to check for operation type
     * @return positive timeout in milliseconds
     */
    private int parseForTimeout(final byte[] buf) {
        // Needs at least 2 bytes, and at least PAYLOAD_BASE_POS bytes when the HOBOtalk header
        // matches.
        if (buf[0] == (byte)0xC0 && buf[1] == (byte)0xFD) {
            // Begins with HOBOtalk message constants
            final byte destByte = buf[3];
            final byte cmdByte = buf[PAYLOAD_BASE_POS - 1];

            if (destByte == HoboTalkCommandDefinition.SET_CONFIGURATION.getDestinationId()
                    && cmdByte == HoboTalkCommandDefinition.SET_CONFIGURATION.getCommandId()) {
                // Extended timeout for Set Configuration
                return ProtocolHandler.MAX_TIMEOUT;
            } else if (destByte == HoboTalkCommandDefinition.GET_LATEST_MEASUREMENTS.getDestinationId()
                    && cmdByte == HoboTalkCommandDefinition.GET_LATEST_MEASUREMENTS.getCommandId()) {
                // Extended timeout for Get Latest Measurements
                return ProtocolHandler.getMeasurementTimeout();
            } else {
                // Standard timeout
                return port.getMessageTimeout();
            }
        }

        // Else not a HOBOtalk message; return standard timeout
        log.warn("Buffer does not begin with HOBOtalk constants");
        return port.getMessageTimeout();
    }

    /** Returns whether more than one response message is expected for the command message
     * @param buf - Message buffer to check for operation type
     * @return true if message expects a follow-on response message; otherwise false
     * @throws IOException on error parsing HOBOtalk command info
     */
    private boolean parseForMoreReplies(final byte[] buf) throws IOException {
        if (buf[0] == (byte)0xC0 && buf[1] == (byte)0xFD) {
            // Begins with HOBOtalk message constants
            if (buf[2] == HoboTalkCommandDefinition.GET_CONFIGURATION.getDestinationId()
                    && buf[PAYLOAD_BASE_POS - 1] == HoboTalkCommandDefinition.GET_CONFIGURATION.getResponseId()) {
                // HOBOtalk message and command ids for Get Configuration
                // Get more if has next, which would be true if returns 1
                return (buf[PAYLOAD_BASE_POS + 1] == 1);
            } else if (buf[2] == HoboTalkCommandDefinition.DATA_MULTI_READ.getDestinationId()) {
                // HOBOtalk message id for Offload
                // Get next only if the response id is 3
                return (buf[PAYLOAD_BASE_POS - 1] == 3);
            } else {
                // Single response by default
                return false;
            }
        }
        // Else not a HOBOtalk message; throw exception
        final CommException ce = new CommException(CommException.Reason.UNSPECIFIED);
        throw new IOException("Can't parse buffer; does not begin with HOBOtalk constants", ce);
    }

    /** Returns response message length the command message anticipates
     * @param buf - Message buffer to check for operation type
     * @return non-negative expected message length; -1 if not parsable
     */
    private int parseForMessageLength(final byte[] buf) {
        if (buf[0] == (byte)0xC0 && buf[1] == (byte)0xFD) {
            // Begins with HOBOtalk message constants, to extract payload-length bytes
            final int highVal = buf[4] & 0xFF;
            final int len = (highVal << 8) + (buf[5] & 0xFF) + HT_WRAPPER_BYTES;
            // With the 768-byte reply buffer, any length above 768 is rejected here rather than
            // overrunning a copy later.
            if (len > buf.length) {
                log.warn("HOBOtalk message length " + len + " exceeds buffer size " + buf.length);
                return -1;
            }
            return len;
        }

        // Else not a HOBOtalk message; return error value
        log.warn("Buffer does not begin with HOBOtalk constants");
        return -1;
    }
}
