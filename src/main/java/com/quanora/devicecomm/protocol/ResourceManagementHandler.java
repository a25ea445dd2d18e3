/*
 * Runs get and set resource exchanges with a device as a MINA state machine. getResource or
 * setResource writes the command through writeRequestForFuture and moves to a wait state. The next
 * messageReceived event runs the matching reply handler, which reads the pending command back from
 * the ProtocolContext. The handler normally ends in HAVE_RESOURCE; a failed check or a reply with
 * more blocks sends it elsewhere.
 */
package com.quanora.devicecomm.protocol;

import com.quanora.devicecomm.protocol.message.DatagramBlock;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.command.GetLatestMeasurementsCommand;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.command.MultiBlockReadCommand;
import com.quanora.dil.communication.services.CommandUtil;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.statemachine.StateControl;
import org.apache.mina.statemachine.annotation.State;
import org.apache.mina.statemachine.annotation.Transition;

/**
 * Get and set resources 
 */
public class ResourceManagementHandler extends ProtocolHandler
{
    /**
     * Parent of every other state here, so the getResource and setResource transitions declared on
     * ROOT are inherited and can start from any child state.
     */
    @State
    public static final String ROOT = "Root";
    
    // state after communications established, in configuration mode
    @State( ROOT )
    public static final String PRECONFIG = "Preconfig";
    
    // wait for the get resource response
    @State( ROOT )
    public static final String WAIT_FOR_RESOURCE = "WaitForResource";
    
    // we have the resource
    @State( ROOT )
    public static final String HAVE_RESOURCE = "HaveResource";

    /**
     * Waiting for the reply to a setResource request; handleSetResource consumes it.
     */
    @State(ROOT)
    public static final String WAIT_FOR_SET = "WaitForSet";
    
    private static Logger log = Logger.getLogger(ResourceManagementHandler.class);
    
    @Transition(on="getResource", in=ROOT, next=WAIT_FOR_RESOURCE)
    public void getResource(ProtocolContext ctx, IoSession session, HoboTalkCommand cmd)
    {
        log.info("Sending resource management message to get resource for command " + cmd);
        int timeout;
        // Latest-measurement reads use the inherited measurement timeout; every other get uses the
        // fixed 6000.
        if (cmd instanceof GetLatestMeasurementsCommand) {
            timeout = getMeasurementTimeout();
        } else {
            timeout = 6000;
        }
        writeRequestForFuture(ctx, session, cmd, timeout);
    }

    @Transition(on="messageReceived", in=WAIT_FOR_RESOURCE, next=HAVE_RESOURCE)
    public void handleGetResource(ProtocolContext ctx, IoSession session, HoboDatagram reply)
    {
        HoboTalkCommand cmd = ctx.getCommand();
        log.info("Received getResource reply");
        // breakAndGotoNext leaves the method at once, so a rejected reply keeps the machine in
        // WAIT_FOR_RESOURCE for another reply and the block check below is skipped.
        if (!validateResponse(cmd, reply, 0))
            StateControl.breakAndGotoNext(WAIT_FOR_RESOURCE);
        DatagramBlock blockOption = reply.getBlockOption();
        // A reply with no block option counts as complete; one whose block option reports more
        // blocks keeps waiting, so a multi-block read stays in WAIT_FOR_RESOURCE until its last
        // block.
        if (blockOption != null && blockOption.hasMoreBlocks())
        {
            log.info("Protocol expects more responses");
            StateControl.breakAndGotoNext(WAIT_FOR_RESOURCE);
        }
    }

    
    @Transition(on="setResource", in=ROOT, next=WAIT_FOR_SET)
    public void setResource(ProtocolContext ctx, IoSession session, HoboTalkCommand cmd)
    {
        log.info("Sending resource management message to set resource");
        // A set gets MAX_TIMEOUT, far longer than the 6000 used for a plain get.
        writeRequestForFuture(ctx, session, cmd, MAX_TIMEOUT);
    }

    @Transition(on="messageReceived", in=WAIT_FOR_SET, next=HAVE_RESOURCE)
    public void handleSetResource(ProtocolContext ctx, IoSession session, HoboDatagram reply)
    {
        HoboTalkCommand cmd = ctx.getCommand();
        log.info("Received setResource response");
        // A rejected set reply drops back to PRECONFIG rather than waiting again, unlike the get
        // path.
        if (!validateResponse(cmd, reply, 0))
            StateControl.breakAndGotoNext(PRECONFIG);
    }

    @Override
    boolean validateResponseId(HoboTalkCommand cmd, HoboDatagram reply)
    {
        byte actualId = reply.getHeader().getResponseId();
        boolean rv = false;
        // All three checks must hold; a MultiBlockReadCommand aimed at another destination or
        // command id falls through to the base check.
        if (cmd instanceof MultiBlockReadCommand &&
            cmd.getDestinationId() == HoboTalkCommandDefinition.DATA_MULTI_READ.getDestinationId() &&
            cmd.getCommandId() == HoboTalkCommandDefinition.DATA_MULTI_READ.getCommandId())
        {
            // a multi-block data read may also be answered with response id 0x03
            rv = (actualId == cmd.getExpectedResponse() || actualId == 0x03);
            if (!rv)
                log.error("Unexpected response id received: " + CommandUtil.byteToHexString(actualId));
        }
        else
        {
            rv = super.validateResponseId(cmd, reply);
        }
        return rv;
    }
}
