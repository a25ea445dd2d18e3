package com.quanora.devicecomm.protocol;

import com.quanora.dil.communication.command.HoboTalkCommand;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.statemachine.State;
import org.apache.mina.statemachine.context.AbstractStateContext;

/**
 * 
 * <p>
 * State context of a device protocol state machine. It holds the
 * protocol, the last command written and the reply future for it.
 * </p>
 * <p>
 * A Map of attributes is supported. The "_returnValue" attribute
 * carries the value handed back from the state machine handlers
 * to the caller.
 * </p>
 * 
 *
 */
public class ProtocolContext extends AbstractStateContext {

    private static Logger log = Logger.getLogger(ProtocolContext.class);
    
    private MessageProtocol protocol;
    private ReplyFuture reply;
    private HoboTalkCommand command;
    
    public MessageProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(MessageProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Synchronized along with the return-value accessors. Replaces the stored reply for each
     * request. session.read() requires the session config's read operation to be enabled.
     */
    protected synchronized void returnReplyFuture(int timeout, IoSession session) {
        reply = new ReplyFuture(session.read(), protocol, session, timeout);
        setReturnValue(reply);
    }

    /**
     * Hands back the raw ReadFuture, but still keeps the wrapping ReplyFuture in reply.
     */
    protected synchronized void returnReadFuture(int timeout, IoSession session) {
        reply = new ReplyFuture(session.read(), protocol, session, timeout);
        setReturnValue(reply.getReadFuture());
    }
    
    public ReplyFuture getReply() {
        return reply;
    }
    
    /**
     * Each new request overwrites "_returnValue", so read it right after the call that set it.
     */
    public synchronized Object getReturnValue() {
        return getAttribute("_returnValue");
    }
    
    public synchronized void setReturnValue(Object value) {
        log.debug("Setting ProtocolContext return value: " + value);
        setAttribute("_returnValue", value);
    }

    public HoboTalkCommand getCommand() {
        return command;
    }

    public void setCommand(HoboTalkCommand cmd) {
        command = cmd;
    }
    
    public String getStateId() {
        State currentState = getCurrentState();
        // Null until the state machine has assigned a state to this context.
        return (currentState == null) ? null : currentState.getId();
    }
}
