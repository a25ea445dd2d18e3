/*
 * Runs a device's HoboTalk system session as a MINA annotated state machine. Each public method is
 * a transition keyed on an event name and a source state, and ends in the annotated next state
 * unless StateControl.breakAndGotoNext redirects it. A request step such as open or close writes
 * its command through writeRequestForFuture and moves into a WAIT_FOR_ state. The messageReceived
 * event in that state then handles the reply. The device session id is shared through the
 * IoSession attribute DEVICE_SESSION_ID, which is set on a successful open or resetOpen and reset
 * to -1 on close.
 */
package com.quanora.devicecomm.protocol;

import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.command.OpenHtSystemCommand;
import com.quanora.dil.communication.command.SessionOpenCommand;
import com.quanora.dil.communication.command.result.OpenSystemCommandResult;
import com.quanora.dil.communication.payload.message.SORPayload;
import com.quanora.payload.proto.CommandPb;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.statemachine.StateControl;
import org.apache.mina.statemachine.annotation.State;
import org.apache.mina.statemachine.annotation.Transition;

/**
 * 
 * <p>
 * This class is the handler for the HoboTalk system protocol state machine.
 * It opens and closes the HoboTalk system on a device and keeps the
 * device session id as an IoSession attribute.
 * </p>
 * <p>
 * A protocol is a set of handlers for the various state transitions, 
 * as well as an initial state.
 * </p>
 * 
 *
 */
public class HobotalkSystemHandler extends ProtocolHandler { 

    // States and the substates that can be set via StateControl
    @State
    public static final String ROOT = "Root"; //Super state
    /**
     * Every other state nests under ROOT, and MINA looks up an event through parent states when
     * the current state has no transition for it, so a ROOT transition such as resetOpen is
     * reachable from any of them.
     */
    @State(ROOT)
    public static final String CLOSED = "Closed";
    @State(ROOT)
    public static final String OPEN_FAILED = "OpenFailed";
    /**
     * The four failure substates nest under OPEN_FAILED, so the openProtobuf transition declared
     * on OPEN_FAILED also fires from each of them.
     */
    @State(OPEN_FAILED)
    public static final String OPEN_FAILED_BUSYSESSION = "OpenFailedBusysession";
    @State(OPEN_FAILED)
    public static final String OPEN_FAILED_BUSYCOMM = "OpenFailedBusycomm";
    @State(OPEN_FAILED)
    public static final String OPEN_FAILED_INITCOMM = "OpenFailedInitcomm";
    @State(OPEN_FAILED)
    public static final String OPEN_FAILED_DEADCOMM = "OpenFailedDeadcomm";
    @State(ROOT)
    public static final String WAIT_FOR_OPEN = "WaitForOpen";
    @State(ROOT)
    public static final String WAIT_FOR_OPEN_PROTOBUF = "WaitForOpenProtobuf";
    @State(ROOT)
    public static final String OPEN = "Open";
    @State(ROOT)
    public static final String WAIT_FOR_GET_SYSID = "WaitForGetSysid";
    @State(ROOT)
    public static final String WAIT_FOR_CLOSE = "WaitForClose";    

    /**
     * Codes compared with the first error value of a failed protobuf session-open response; in
     * handleOpenProtobufMessage, codes 1 to 4 each pick one OPEN_FAILED substate.
     */
    public static final int NO_ERROR_STATUS = 0;
    public static final int CGM_OFF_SESSION_ACTIVE_STATUS = 1;
    public static final int CGM_UNRESPONSIVE_STATUS = 2;
    public static final int CGM_ON_NO_ACTIVE_SESSION_STATUS = 3;
    public static final int CGM_ON_ACTIVE_SESSION_STATUS = 4;


	private static Logger log = Logger.getLogger(HobotalkSystemHandler.class);
    
    /**
     * Valid only from CLOSED; the reply is handled by handleOpenMessage once the machine sits in
     * WAIT_FOR_OPEN.
     */
    @Transition(on="open", in=CLOSED, next=WAIT_FOR_OPEN)
    public void openSystem(ProtocolContext ctx, IoSession session) {
        HoboTalkCommand cmd = new OpenHtSystemCommand();
        log.info("Sending Hobotalk message to open Hobotalk system");
        writeRequestForFuture(ctx, session, cmd);
    }

    @Transition(on="messageReceived", in=WAIT_FOR_OPEN, next=OPEN)
    public void handleOpenMessage(ProtocolContext ctx, IoSession session, HoboDatagram reply) {
        // breakAndGotoNext leaves the handler at once by throwing MINA's break exception, so an
        // invalid reply never reaches the payload reads below and the machine goes to CLOSED
        // instead of OPEN.
        if (!validateResponse(ctx.getCommand(), reply, 2)) {
            StateControl.breakAndGotoNext(CLOSED);
        }

        // Payload is two bytes, first is the command status, second is the device session id
        OpenSystemCommandResult result = OpenSystemCommandResult.findCode(reply.getPayloadBytes()[0]);
        // On success the second payload byte is stored as the session id; any other result code is
        // logged and the machine returns to CLOSED.
        if (result == OpenSystemCommandResult.SUCCESS) {
            byte sessionId = reply.getPayloadBytes()[1];
            session.setAttribute("DEVICE_SESSION_ID", sessionId);
            // Masking with 0xFF prints the byte unsigned, for example a session id of (byte)0xA3
            // logs as 0xa3 rather than 0xffffffa3.
            log.info("Hobotalk system open success. Hobotalk session ID: 0x" + Integer.toHexString(sessionId & 0xFF));
        } else {
            log.error("HT Open System non-success result: " + result);
            StateControl.breakAndGotoNext(CLOSED);
        }
    }

    /**
     * From CLOSED the plain SessionOpenCommand is sent; after a failed open, openProtobufOverride
     * sends SessionOpenCommand(true) instead, and both wait in WAIT_FOR_OPEN_PROTOBUF.
     */
    @Transition(on="openProtobuf", in=CLOSED, next=WAIT_FOR_OPEN_PROTOBUF)
    public void openProtobuf(ProtocolContext ctx, IoSession session) {
        SessionOpenCommand cmd = new SessionOpenCommand();
    	log.info("Sending Hobotalk message to open Hobotalk system for Protocol Buffers");
        writeRequestForFuture(ctx, session, cmd);
    }
    
    /**
     * Declared on OPEN_FAILED, so it also handles openProtobuf arriving in any of the four
     * OPEN_FAILED_ substates set by handleOpenProtobufMessage.
     */
    @Transition(on="openProtobuf", in=OPEN_FAILED, next=WAIT_FOR_OPEN_PROTOBUF)
    public void openProtobufOverride(ProtocolContext ctx, IoSession session) {
        SessionOpenCommand cmd = new SessionOpenCommand(true);
    	log.info("Sending Hobotalk message to open Hobotalk system for Protocol Buffers, after failure");
        writeRequestForFuture(ctx, session, cmd);
    }

    @Transition(on="messageReceived", in=WAIT_FOR_OPEN_PROTOBUF, next=OPEN)
    public void handleOpenProtobufMessage(ProtocolContext ctx, IoSession session, HoboDatagram reply) {
        // As in handleOpenMessage, an invalid reply breaks out to CLOSED here, before the payload
        // is cast to SORPayload.
        if (!validateResponse(ctx.getCommand(), reply, 2)) {
            StateControl.breakAndGotoNext(CLOSED);
        }

        // distinguishing success from failure takes a peek inside the protobuf command response
        
        SORPayload htReply = (SORPayload) reply.getPayload();
        CommandPb.CommandResponse commandResp = htReply.getCommandResponse();
        
        // A null response, or one without an operation status, counts as success below; only an
        // explicit FAILURE status takes the failure path.
        boolean hasStatus = (commandResp != null) ? commandResp.hasOpStatus() : false;

        if (hasStatus && commandResp.getOpStatus() == CommandPb.OperationStatus.FAILURE) {
        	int status;
        	// Only the first error's code is examined, for example code 2
        	// (CGM_UNRESPONSIVE_STATUS) leads to OPEN_FAILED_DEADCOMM, while an unlisted code such
        	// as 7 falls to the default and goes to CLOSED.
        	if (commandResp.getErrorCount() > 0) {
        		status = commandResp.getError(0).getError();
        		log.warn("Protobuf Session Open failed; status " + status);
        		switch (status) {
        		case CGM_OFF_SESSION_ACTIVE_STATUS:
        			StateControl.breakAndGotoNext(OPEN_FAILED_BUSYSESSION);
        			break;
        		case CGM_UNRESPONSIVE_STATUS:
        			StateControl.breakAndGotoNext(OPEN_FAILED_DEADCOMM);
        			break;
        		case CGM_ON_NO_ACTIVE_SESSION_STATUS:
        			StateControl.breakAndGotoNext(OPEN_FAILED_INITCOMM);
        			break;
        		case CGM_ON_ACTIVE_SESSION_STATUS:
        			StateControl.breakAndGotoNext(OPEN_FAILED_BUSYCOMM);
        			break;
        		default:
        			StateControl.breakAndGotoNext(CLOSED);
        		}
        	} else {
        		// A FAILURE with an empty error list has no code to map, so the machine returns to
        		// CLOSED.
        		log.warn("Protobuf Session Open failed but no error value");
        		StateControl.breakAndGotoNext(CLOSED);
        	}
        } else {
        	// indicate success
            byte sessionId = reply.getHeader().getDestinationAddress();
            // On this path the session id comes from the reply header's destination address, not
            // from the payload as with the plain open reply.
            session.setAttribute("DEVICE_SESSION_ID", sessionId);
            log.info("Protobuf Session Open success. Hobotalk session ID: 0x" + Integer.toHexString(sessionId & 0xFF));
        }
    }

    /**
     * Allowed only from OPEN; the reply moves back to OPEN whether or not it validates, and only
     * the log level shows the outcome.
     */
    @Transition(on="getSystemId", in=OPEN, next=WAIT_FOR_GET_SYSID)
    public void getSystemId(ProtocolContext ctx, IoSession session) {
        HoboTalkCommand cmd = new HoboTalkCommand(HoboTalkCommandDefinition.GET_SYSID);
        log.debug("Sending Hobotalk message to get systemId");
        writeRequestForFuture(ctx, session, cmd);
    }

    @Transition(on="messageReceived", in=WAIT_FOR_GET_SYSID, next=OPEN)
    public void handleGetSystemIdReply(ProtocolContext ctx, IoSession session, HoboDatagram reply) {
        HoboTalkCommand cmd = ctx.getCommand(); 
        if (validateResponse(cmd, reply, 0)) {
            log.debug("Hobotalk get systemId successful");
        } else {
            log.warn("Hobotalk get systemId failed");
        }
    }

    /**
     * Close is taken only from OPEN; handleCloseReply moves to CLOSED even when the reply does not
     * validate.
     */
    @Transition(on="close", in=OPEN, next=WAIT_FOR_CLOSE)
    public void closeSystem(ProtocolContext ctx, IoSession session) {
        HoboTalkCommand cmd = new HoboTalkCommand(HoboTalkCommandDefinition.CLOSE_HT_SYS);
        log.info("Sending HOBOtalk message to close session");
        writeRequestForFuture(ctx, session, cmd);
    }


    @Transition(on="messageReceived", in=WAIT_FOR_CLOSE, next=CLOSED)
    public void handleCloseReply(ProtocolContext ctx, IoSession session, HoboDatagram reply) {
        HoboTalkCommand cmd = ctx.getCommand(); 
        if (validateResponse(cmd, reply, 0)) {
            log.debug("Hobotalk session close successful");
        } else {
            log.warn("Hobotalk session close failed, but closing protocol anyway");
        }
        
        // Overwrites the stored id with -1 once the system is closed, so the attribute no longer
        // holds the old session id.
        session.setAttribute("DEVICE_SESSION_ID", (byte)-1);
    }
    
    /**
     * Puts the protocol into the open state with a known session id. Sets
     * the Hobotalk session id as an IoSession attribute.
     * 
     * @param ctx ProtocolContext provided by MINA
     * @param session IoSession attached to MessageProtocol
     * @param sessionId  actual session id from device
     * 
     */
    @Transition(on="resetOpen", in=ROOT, next=OPEN)
    public void resetOpen(ProtocolContext ctx, IoSession session, byte sessionId) {
        // Sets the id directly, with no command sent to the device; because the transition is
        // declared on ROOT it applies from every state of this handler.
        session.setAttribute("DEVICE_SESSION_ID", sessionId);
        log.info("Hobotalk system reset to open state; Hobotalk session ID: 0x" + Integer.toHexString(sessionId & 0xFF));
    }

}
