/*
 * Opens, closes and keeps alive the system protocol of one device session, whose state is read
 * from a shared protocol context. open() sends open requests until the context reaches OPEN or a
 * failure stops it, and on success arms a keepalive task through the session manager. Each
 * successful keepalive, and each noticed command that is not a keepalive, re-arms the task for
 * another KEEPALIVE_PERIOD. A crash reason, set when a keepalive fails or an open leaves the
 * protocol CLOSED, blocks further opens and keepalives until clearCrashed() is called. The
 * scheduler flag, crash reason and timer are read and changed under the instance lock.
 */
package com.quanora.devicecomm.task;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.protocol.CommException;
import com.quanora.devicecomm.protocol.HobotalkSystemHandler;
import com.quanora.devicecomm.protocol.HobotalkSystemProtocol;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.protocol.ReplyFuture;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;

import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * Helper interface to DIL's {@link com.quanora.devicecomm.protocol.HobotalkSystemProtocol} logic, for
 * sending open/close/keepalive commands.
 *
 */
public class SystemProtocolHelper
{
    private static Logger log = Logger.getLogger(SystemProtocolHelper.class);

    private IoSession session;
    private DeviceContext deviceCtx;
    private HobotalkSystemProtocol htsysProtocol;
    private ProtocolContext htsysCtx;
    /**
     * Reply datagram of the open that last succeeded through this helper; reset to null when a
     * later open fails.
     */
    private HoboDatagram openReply;
    /**
     * Mode of that open; isInProtobufMode() compares against it, so it reports false while this is
     * null.
     */
    private OpenMode openMode;
    /**
     * Null means not crashed; any non-null reason puts the helper in crashed state.
     */
    private CommException.Reason crashReason;

    /**
     * Pending keepalive task; scheduleKeepalive cancels the previous one before replacing it.
     */
    private TimerTask keepaliveTimer;
    
    private boolean keepaliveSchedulerEnabled;
    
    /**
     * Delay handed to the session manager each time a keepalive task is armed.
     */
    public static final int KEEPALIVE_PERIOD = 30000;

    
    public enum OpenMode {
        PROTOBUF, CLASSIC
    }


    /**
     * Finds the session by the device serial number and the system protocol context for that
     * session; starts with no crash and with scheduling enabled.
     */
    public SystemProtocolHelper(DeviceContext ctx)
    {
        deviceCtx = ctx;
        SessionManager mgr = ctx.getSessionManager();
        this.session = mgr.getSession(ctx.getSerialNumber());
        this.htsysCtx = mgr.getProtocolContext(ProtocolFactory.Ids.HTSYS_CONFIG, session);
        this.htsysProtocol = (HobotalkSystemProtocol)htsysCtx.getProtocol();
        crashReason = null;
        keepaliveSchedulerEnabled = true;
    }


    /**
     * If system is not open, attempt calling <b>HS open</b>; if the device reports a busy session
     * or dead comm, retry one more time.
     * 
     * @param mode the open mode to request
     * @return true if the system protocol is open
     */
    public boolean open(OpenMode mode)
    {
        boolean isOpen = false;
        int attemptCount = 0;
        ReplyFuture future = null;
        
        // Trace: the first open leaves OPEN_FAILED_BUSYSESSION, attemptCount is 1 and the loop
        // repeats; a second busy result gives attemptCount 2, which ends the loop with isOpen
        // false.
        while (true)
        {
            // When the protocol is already open on the first pass, attemptCount stays 0, so no
            // keepalive is scheduled below and openMode and openReply keep their values.
            if (htsysCtx.getStateId().equals(HobotalkSystemHandler.OPEN))
            {
                isOpen = true;
                break;
            }
            
            if (isCrashed()) 
            {
                log.warn("Can't open system protocol -- in crashed state");
                break;
            }
    
            log.debug("Opening Hobotalk device via HobotalkSystemProtocol");
            try 
            {
                attemptCount++;
                if (mode.equals(OpenMode.PROTOBUF)) 
                {
                    future = htsysProtocol.openProtobuf(session);
                }
                else 
                {
                    future = htsysProtocol.open(session);
                }
                future.handleReply();
            }
            catch (CommException e)
            {
                log.error("Exception opening Hobotalk system protocol", e);
                break;
            }
            
            String stateId = htsysCtx.getStateId();
            if (stateId.equals(HobotalkSystemHandler.OPEN)) 
            {
                log.info("Hobotalk device opened via HobotalkSystemProtocol");
                openMode = mode;
                openReply = (HoboDatagram)future.getReplyMessage();
                isOpen = true;
                break;
            }
            else if (stateId.equals(HobotalkSystemHandler.OPEN_FAILED_BUSYSESSION) || 
                    stateId.equals(HobotalkSystemHandler.OPEN_FAILED_DEADCOMM))
            {
                // Busy-session and dead-comm failures get one retry only.
                if (attemptCount > 1)
                {
                    break;
                }
            }
            else if (stateId.equals(HobotalkSystemHandler.CLOSED)) 
            {
                setCrashed(CommException.Reason.UNSPECIFIED);
                log.error("System protocol in Closed state after attempt to open");
            }
            else
            {
                break;
            }
        }
        
        // A keepalive is scheduled only when this call opened the protocol and the scheduler is
        // enabled. openMode and openReply are cleared only when the protocol is not open, so an
        // open that was already in place keeps the mode and reply it was opened with.
        if (isOpen && attemptCount > 0 && isKeepaliveSchedulerEnabled())
        {
            scheduleKeepalive();
        }
        else if (!isOpen)
        {
            openMode = null;
            openReply = null;
        }
        
        return isOpen;
    }


    /**
     * If system is open, calls <b>HS close</b> once.  If the protocol is crashed, the close is
     * only attempted when forceClose is set, after clearing the crash state.
     * 
     * @param forceClose whether to close even in crashed state
     */
    public void close(boolean forceClose)
    {
        log.debug("Closing Hobotalk session for device...");
        
        // The timer is canceled before any state check, so even when the close is skipped no
        // scheduled keepalive remains.
        cancelKeepaliveTimer();
        if (!htsysCtx.getStateId().equals(HobotalkSystemHandler.OPEN))
        {
            log.debug("Hobotalk session already closed");
            return;
        }
        else if (isCrashed()) 
        {
            if (!forceClose) 
            {
                log.debug("Hobotalk protocol crashed; not closing");
                return;
            }
            else 
            {
                log.debug("About to clear session crash state to close Hobotalk session");
                // clearCrashed() may arm a new keepalive task before the close request is sent.
                clearCrashed();
            }
        }
        
        try 
        {
            htsysProtocol.close(session).handleReply();
            log.info("Closed Hobotalk session for device");
        }
        catch (Exception e)
        {
            log.error("Exception closing Hobotalk system protocol", e);
        }
    }
    
    
    /**
     * Cancels the pending task, then sends synchronously; the send re-arms a task only while
     * scheduling is enabled.
     */
    public void sendKeepaliveNow()
    {
        cancelKeepaliveTimer();
        sendKeepalive();
    }
    
    
    public synchronized boolean isKeepaliveSchedulerEnabled() 
    { 
        return keepaliveSchedulerEnabled; 
    }
    
    
    /**
     * Enabling arms a task only if the protocol is OPEN, because scheduleKeepalive checks that;
     * disabling cancels the pending task.
     */
    public synchronized void setKeepaliveSchedulerEnabled(boolean flag) 
    { 
        this.keepaliveSchedulerEnabled = flag;
        if (flag) 
        {
            scheduleKeepalive();
        }
        else
        {
            cancelKeepaliveTimer();
        }
        log.debug("Keepalive scheduler " + (flag?"enabled":"disabled"));
    }
    
    
    public HoboDatagram getOpenReply() { return openReply; }
    public boolean isInProtobufMode() { return openMode == OpenMode.PROTOBUF; }
    public boolean isOpen() { return htsysCtx.getStateId().equals(HobotalkSystemHandler.OPEN); }

    
    /**
     * A command to destination 0 with the GET_SYSID id counts as a keepalive; any other command
     * pushes the next keepalive back a full period, since scheduleKeepalive cancels the pending
     * task first.
     */
    public void noticeMessageSent(Object message) 
    {
        if (message instanceof HoboTalkCommand) 
        {
            HoboTalkCommand cmd = (HoboTalkCommand)message;
            boolean isKeepalive = cmd.getDestinationId() == 0 && 
                            cmd.getCommandId() == HoboTalkCommandDefinition.GET_SYSID.getCommandId();
            if (!isKeepalive && isKeepaliveSchedulerEnabled()) 
            {
                // Sent successfully; next keepalive needed in KEEPALIVE_PERIOD msecs
                scheduleKeepalive();
            }
        }
    }
    
    
    public synchronized boolean isCrashed() { return crashReason!=null; }
    public synchronized CommException.Reason getCrashReason() { return crashReason; }
    public synchronized void setCrashed(CommException.Reason reason) 
    {         
        crashReason = reason; 
        log.warn("Setting system protocol crash state: " + reason);
    }
    
    
    /**
     * Leaving crashed state restarts keepalives when scheduling is enabled and the protocol is
     * open.
     */
    public synchronized void clearCrashed() 
    { 
        crashReason = null; 
        log.info("CLEARED system protocol crash state");
        if (isKeepaliveSchedulerEnabled()) 
        {
            scheduleKeepalive();
        }
    }

    /**
     * Requires the OPEN state; otherwise no task is created and the old one stays as it was.
     */
    private synchronized void scheduleKeepalive() 
    {
        String stateId = htsysCtx.getStateId();
        if (!stateId.equals(HobotalkSystemHandler.OPEN))
        {
            log.warn("Can't schedule keepalive message; system protocol not open");
            return;
        }
        
        cancelKeepaliveTimer();
        keepaliveTimer = new TimerTask()
        {
            @Override
            public void run()
            {
                // The flag is checked again when the task fires, so a task that escaped
                // cancellation sends nothing after scheduling was disabled.
                if (isKeepaliveSchedulerEnabled())
                {
                    sendKeepalive();
                }
                else
                {
                    log.info("Abort sending keepalive; no longer enabled");
                }
            }
        };
        
        log.info("Scheduled next keepalive message");
        deviceCtx.getSessionManager().addTimerTask(keepaliveTimer, KEEPALIVE_PERIOD);
    }
    
    
    /**
     * Not synchronized, so the instance lock is held only for the brief state checks and not while
     * waiting for the reply.
     */
    private void sendKeepalive() 
    {
        // If Hobotalk system protocol in earlier crashed state, we give up...
        if (isCrashed()) 
        {
            log.warn("Can't send keepalive -- in crashed state");
            return;
        }
        
        // If send keepalive and system protocol is not open, log a warning...
        else if (!htsysCtx.getStateId().equals(HobotalkSystemHandler.OPEN))
        {
            log.warn("Can't send keepalive -- protocol not open");
            return;
        }
        
        log.info("Sending keepalive message via HobotalkSystemProtocol");
        try 
        {
            ReplyFuture future = htsysProtocol.getSystemId(session);
            future.handleReply();
        }
        catch (CommException e) 
        {
            // The failure's reason becomes the crash reason and no new task is armed, so
            // keepalives stop until clearCrashed().
            log.error("Keepalive command crashed; not rescheduling", e);
            setCrashed(e.getReason());
            return;
        }
        
        if (isKeepaliveSchedulerEnabled()) 
        {
            // Sent successfully; next keepalive needed in KEEPALIVE_PERIOD msecs
            scheduleKeepalive();
        }
    }
    
    
    /**
     * The field is not nulled; canceling an already canceled TimerTask has no further effect.
     */
    private synchronized void cancelKeepaliveTimer()
    {
        if (keepaliveTimer != null)
        {
            log.debug("Canceling schedule for keepalive timer");
            keepaliveTimer.cancel();
        }
    }
}
