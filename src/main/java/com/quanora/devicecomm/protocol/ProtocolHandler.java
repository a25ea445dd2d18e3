package com.quanora.devicecomm.protocol;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.services.CommandUtil;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * A generic protocol handler. Contains some utility methods to be used by the majors handlers. 
 */
public class ProtocolHandler {
    
    /**
     * Log output from every handler that extends this class goes to this one logger.
     */
    private static Logger log = Logger.getLogger(ProtocolHandler.class);
    
    /**
     * Default timeout, in milliseconds, for synchronous write and reply requests.
     */
    public static final int DEFAULT_TIMEOUT = 15000;
    
    /**
     * Max timeout of 90 seconds 
     */
    public static final int MAX_TIMEOUT = 90000;
    
    /**
     * A default timeout to use for measurement reading operations.
     * The current value can be changed at runtime through setMeasurementTimeout.
     */
    public static final int DEFAULT_MEASUREMENT_TIMEOUT = 15000;
    /**
     * Process-wide and mutable: a change through setMeasurementTimeout applies to every handler
     * from then on, with no range check.
     */
    private static int MEASUREMENT_TIMEOUT = DEFAULT_MEASUREMENT_TIMEOUT;
    
    /** Timeout for sync responses. */ 
    public static final int SYNC_RESPONSE_TIMEOUT = DEFAULT_TIMEOUT;
    
    public ProtocolHandler() {
        
    }
    
    /**
     * Write a request to the device using the default timeout and prepare the context to receive the reply.
     * 
     * @param ctx
     * @param session
     * @param cmd
     */
    protected void writeRequestForFuture(ProtocolContext ctx, IoSession session,
                                         HoboTalkCommand cmd) {
        writeRequestForFuture(ctx, session, cmd, DEFAULT_TIMEOUT);
    }

    /**
     * Write a request to the device, waiting up to the given timeout for the write to complete;
     * the reply future waits up to the same timeout for the reply.
     * Throws a CommException if communication has crashed or the write times out.
     */
    protected void writeRequestForFuture(ProtocolContext ctx, IoSession session,
                                         HoboTalkCommand cmd, int timeout) {
        // The crash flag lives on the device context shared by the session, so a crash recorded by
        // any earlier operation blocks this write before anything is sent.
        DeviceContext deviceCtx = SessionManager.getContext(session);
        if (deviceCtx.isCommCrashed()) {
            log.warn("Comm already crashed, before write request.");
            throw new CommException(deviceCtx.getCommCrashReason());
        }      
        log.debug("ProtocolHandler about to write command to session.");
        WriteFuture completion = session.write(cmd);
        // The write completes asynchronously, so the crash flag can be set by another thread while
        // the command is still going out.
        if (deviceCtx.isCommCrashed()) {
            log.warn("Comm crashed already, during command write.");
            throw new CommException(deviceCtx.getCommCrashReason());
        }        

        log.debug("ProtocolHandler about to wait for write; timeout: " + timeout);
        // A write timeout marks the whole device context crashed, so every later request on this
        // session fails at the first check above.
        if (!completion.awaitUninterruptibly(timeout)) {
            deviceCtx.setCommCrashed(CommException.Reason.TIMEOUT);
            log.error("Comm crash from synchronous write/read timeout.");
            throw new CommException(CommException.Reason.TIMEOUT);
        }
        // Checked again because a crash can be recorded while waiting, even when the write itself
        // finished in time.
        if (deviceCtx.isCommCrashed()) {
            log.warn("Comm crashed while waiting for write/read completion.");
            throw new CommException(deviceCtx.getCommCrashReason());
        }
        
        ctx.setCommand(cmd);
        
        log.debug("ProtocolHandler returning reply future...");
        ctx.returnReplyFuture(timeout, session);
    }

    // Returns true if the response validates ok
    public boolean validateResponse(HoboTalkCommand cmd, HoboDatagram reply, 
                                    int minPayloadLength) {
        HoboTalkMessage message = reply.getHeader();
        if (message == null) {
            log.error("HoboDatagram has a null header, expected response ID: " + 
                      CommandUtil.byteToHexString(cmd.getExpectedResponse()));
            return false;
        }
        if (!validateResponseId(cmd, reply)) {
            return false;
        }
        // A null payload counts as length -1, so it fails even when minPayloadLength is 0, while
        // an empty payload (length 0) passes that case.
        int payloadLen = -1;
        if (message.getPayloadBytes()!= null)
            payloadLen = message.getPayloadBytes().length;
        if (payloadLen < minPayloadLength) {
            log
                    .error("Invalid response payload length, expected at least "
                            + minPayloadLength
                            + " bytes but received "
                            + payloadLen);
            return false;
        }
        return true;
    }
    
    // Returns true if the response's id matches the command's expected response id.
    boolean validateResponseId(HoboTalkCommand cmd, HoboDatagram reply) {
        byte expectedId = cmd.getExpectedResponse();
        // Assumes a non-null header; validateResponse checks for that before calling here.
        byte actualId = reply.getHeader().getResponseId();
        boolean rv = actualId == expectedId;
        if (!rv) {
            log.error("Unexpected response id received, expected: " +
                CommandUtil.byteToHexString(expectedId) + 
                " received: " + CommandUtil.byteToHexString(actualId));
        }
        return rv;
    }

    /**
     * Convenience method for getting the timeout value to use for measurement operations.
     * @return Timeout value to use for measurement operations.
     */
    public static int getMeasurementTimeout() {
        return MEASUREMENT_TIMEOUT;
    }
    
    /**
     * Convenience method for setting the timeout value to use for measurement operations.
     * @param timeout Timeout value to use for measurement operations.
     */
    public static void setMeasurementTimeout(int timeout) {
        MEASUREMENT_TIMEOUT = timeout;
    }
    
}
