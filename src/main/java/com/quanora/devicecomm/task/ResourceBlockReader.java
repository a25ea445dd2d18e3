package com.quanora.devicecomm.task;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.protocol.CommException;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ReplyFuture;
import com.quanora.devicecomm.protocol.ResourceManagementHandler;
import com.quanora.devicecomm.protocol.ResourceManagementProtocol;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.payload.message.ProtoPayload;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * Service class to read a command/response from the device, which may be a 'resource' reply that
 * is response to a request for a resource's contents.
 * 
 * A reply expected to be a 'resource' message is typically a MessageBlock object.  This class
 * collects the resource segments sequentially until a resource-complete condition ends the
 * transfer.
 *
 */
public class ResourceBlockReader
{
    private static Logger log = Logger.getLogger(ResourceBlockReader.class);
    
    private IoSession session;
    private ResourceManagementProtocol resourceProtocol;
    private ProtocolContext resourceCtx;
    private HoboTalkCommand resourceCommand;
    
    private int maxRetries;


    /**
     * With no retry count, a failed read ends collection after the first attempt.
     */
    public ResourceBlockReader(IoSession session, ProtocolContext ctx, HoboTalkCommand cmd)
    {
        this(session, ctx, cmd, 0);
    }


    /**
     * The context's protocol must be a ResourceManagementProtocol, or the cast throws
     * ClassCastException.
     */
    public ResourceBlockReader(IoSession session, ProtocolContext ctx, HoboTalkCommand cmd, int maxRetries)
    {
        this.session = session;
        this.resourceCtx = ctx;
        this.resourceProtocol = (ResourceManagementProtocol)resourceCtx.getProtocol();
        this.resourceCommand = cmd;
        
        this.maxRetries = maxRetries;
    }

    
    /**
     * This method reads resource replies from the HOBO device and returns these in an ordered 
     * list.  On a failed read, collection restarts from the first segment, up to maxRetries 
     * times; testRead() is used as needed to drain pending replies before a retry.
     */
    public List<ResourceSegment> collectSegments()
    {
        return collectSegments(true);
    }
    
    
    /**
     * When usesTestReadComplete is false, a retry skips the full testRead(0) pipeline reset. If
     * retries run out, the list holds whatever segments the last attempt collected, which may be
     * only part of the resource. If draining fails, the list is empty.
     */
    public List<ResourceSegment> collectSegments(boolean usesTestReadComplete)
    {
        List<ResourceSegment> segments = new ArrayList<>();

        int lastRead = -1;
        int retryCount = 0;
        boolean isDone = false;
        do 
        {
            HoboDatagram datagram = null;
            boolean isValid = true;
            boolean isTimeout = false;
            boolean mustTestRead = false;
            
            try
            {
                log.debug("About to read datagram[" + (lastRead+1) + "]");
                // The pre-increment makes the first read index 0, which sends the resource
                // command. After a restart, lastRead is -1 again, so the command is re-sent.
                datagram = readNextDatagram(++lastRead);
                if (!datagram.isValidMessage()) 
                {
                    log.error("Resource block reader received invalid datagram[" + lastRead + "]");
                    isValid = false;
                    mustTestRead = true;
                }
            }
            catch (Exception e)
            {
                log.error("Caught exception reading datagram[" + lastRead + "]", e);
                // isTimeout() must run before clearCommCrashed(), because it falls back to the
                // context's crash reason.
                DeviceContext ctx = SessionManager.getContext(session);
                isTimeout = isTimeout(e, ctx);
                isValid = false;
                mustTestRead = true;
                ctx.clearCommCrashed();
            }

            // If valid, do a 'final' validation of content and prep for return...
            if (isValid) 
            {
                if (datagram.getPayload() instanceof ProtoPayload) 
                {
                    ProtoPayload payload = (ProtoPayload)datagram.getPayload();
                    HOBOPb.MessageBlock mb = payload.getMessageBlock();
                    if (mb != null) 
                    {
                        // Only the first CmdResponse is checked; any further responses in the
                        // block are ignored.
                        if (mb.getCmdResponseCount() > 0) 
                        {
                            if (!validateCommandResponse(mb.getCmdResponse(0))) 
                            {
                                isValid = false;
                            }
                        }
                        
                        if (isValid) 
                        {
                            segments.add(new ResourceSegment(mb));
                            log.info("Received MessageBlock for datagram[" + lastRead + "]");
                        }
                    }
                    else 
                    {
                        log.error("Received empty/invalid datagram[" + lastRead + "]");
                        isValid = false;
                    }
                }
                else 
                {
                    segments.add(new ResourceSegment(datagram.getPayload(), datagram.getBlockOption()));
                    log.info("Received MessagePayload segment[" + lastRead + "]");
                }
            }
            
            // Check to see the current protocol state...
            if (isValid) 
            {
                // The transfer ends as soon as the resource protocol leaves WAIT_FOR_RESOURCE.
                isDone = !resourceCtx.getStateId().equals(ResourceManagementHandler.WAIT_FOR_RESOURCE); 
                log.debug("Resource protocol state: " + resourceCtx.getStateId());
            }
            
            // If invalid, examine retry count but still may drop through loop...
            else
            {
                // Validation failures leave mustTestRead false, so they retry without draining or
                // resetting the pipeline.
                log.warn("Read failed for datagram[" + lastRead + "]" + 
                                (retryCount>0 ? "; for retry #" + retryCount : "; for initial try"));
                // Retries allowed equal maxRetries. With maxRetries 2, counts 0 and 1 pass, so two
                // retries follow; the third failure stops at count 2.
                if (retryCount++ < maxRetries)
                {
                    // If 'hard' failure, flush out expected pipeline responses:
                    if (!isTimeout && mustTestRead) 
                    {
                        log.debug("Message failure was not a timeout; must testRead to finish reading replies");
                        // Starting at lastRead+1 (always at least 1) drains replies from the
                        // session without re-sending the command.
                        if (!testRead(lastRead+1)) 
                        {
                            log.error("testRead unable to drain pipeline; will not retry");
                            isDone = true;
                        }
                    }
                    else
                    {
                        log.debug("No need to finish reading message replies");
                    }
                    
                    // Must do full read to reset pipeline before retry:
                    if (!isDone && mustTestRead && usesTestReadComplete) 
                    {
                        log.debug("Must confirm messaging pipeline OK, with full testRead(0)");
                        // Index 0 re-sends the resource command and reads until the transfer
                        // completes or times out.
                        if (!testRead(0)) 
                        {
                            log.error("testRead failed after pipeline reset; will not retry");
                            isDone = true;
                        }
                    }
                    else
                    {
                        log.debug("No need to reset pipeline with full testRead(0)");
                    }
                    
                    // Partial segments are discarded, so each retry starts the transfer again from
                    // segment 0.
                    segments = new ArrayList<>();
                    lastRead = -1;
                }
                else
                {
                    isDone = true;
                    log.warn("Resource retries exhausted");
                }
            }
        } 
        while (!isDone);
        
        log.info("ResourceBlockReader processed " + segments.size() + " replies");
        return segments;
    }
    
    
    /**
     * A response fails if its status is FAILURE, or if it carries any errors even when the status
     * is not FAILURE.
     */
    public boolean validateCommandResponse(CommandPb.CommandResponse cmdResponse) 
    {
        boolean isFailure = cmdResponse.hasOpStatus() && 
                                        cmdResponse.getOpStatus() == CommandPb.OperationStatus.FAILURE;
        if (!isFailure && cmdResponse.getErrorCount() > 0) 
        {
            isFailure = true;
        }
        
        if (isFailure) 
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Command FAILURE; Error count: ").append(cmdResponse.getErrorCount());
            if (cmdResponse.getErrorList() != null) {
                for (CommandPb.ErrorResponse error:cmdResponse.getErrorList()) 
                {
                    sb.append("\nError: ").append(error);
                }
            }
            log.error(sb);
        }
        else 
        {
            log.debug("Command SUCCESS");
        }

        return !isFailure;
    }
    
    
    /**
     * Reads the next reply datagram.  For segment 0 the resource command is sent; otherwise the
     * next reply is read from the session.
     * 
     * @param segmentCount - the current segment count.  This is the number of segments received 
     *                       from the device so far.
     * 
     * @return HoboDatagram - the reply datagram
     */
    private HoboDatagram readNextDatagram(int segmentCount) 
    {
        ReplyFuture future = null;
        if (segmentCount == 0) {
            future = resourceProtocol.getResource(session, resourceCommand);
        }
        else 
        {
            // Manually create the next ReplyFuture, which reads the next reply from the session
            log.info("ResourceBlockReader requesting next reply");
            future = new ReplyFuture(session.read(), resourceProtocol, session, 6000);
        }
        future.handleReply();
        // Assumes every reply message is a HoboDatagram.
        return (HoboDatagram)future.getReplyMessage();
    }
    
    
    /**
     * Attempt to read from the comm pipeline until it is detected to finish or a timeout occurs,
     * giving up once the read count reaches 25.
     * 
     * @param readCount - the starting read number; 0 re-sends the resource command
     * 
     * @return boolean true if the pipeline finished or timed out
     */
    private boolean testRead(int readCount) 
    {
        boolean isSuccess = false;
        DeviceContext ctx = SessionManager.getContext(session);

        do
        {
            try {
                log.info("Reading datagram for testRead; read #" + readCount);
                readNextDatagram(readCount++);
            }
            catch (Exception e) 
            {
                log.error("testRead caught exception:",e);
                // Each exception overwrites isSuccess; only a timeout ends the loop this way.
                isSuccess = isTimeout(e, ctx);
                if (isSuccess) log.info("testRead successfully caught timeout");
                ctx.clearCommCrashed();
            }

            // If not in WaitForResource state, we have 'completed';
            if (!resourceCtx.getStateId().equals(ResourceManagementHandler.WAIT_FOR_RESOURCE)) 
            {
                log.info("testRead completed resource collection");
                isSuccess = true;
            }
        } 
        while (!isSuccess && readCount < 25);
        
        return isSuccess;
    }
    
    
    /**
     * The checks form an else-if chain. If the cause is a CommException with some other reason,
     * the context's crash state is never consulted.
     */
    private boolean isTimeout(Exception e, DeviceContext ctx) 
    {
        if (e instanceof CommException && 
                        ((CommException)e).getReason().equals(CommException.Reason.TIMEOUT)) 
        {
            return true;
        }
        else if (e.getCause() != null && e.getCause() instanceof CommException) 
        {
            CommException ce = (CommException)e.getCause();
            if (ce.getReason().equals(CommException.Reason.TIMEOUT)) 
            {
                return true;
            }
        }
        else if (ctx.isCommCrashed() && 
                  ctx.getCommCrashReason().equals(CommException.Reason.TIMEOUT)) 
        {
            log.info("DeviceContext already crashed due to timeout");
            return true;
        }
        
        return false;
    }
}
