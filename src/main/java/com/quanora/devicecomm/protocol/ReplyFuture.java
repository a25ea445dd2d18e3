package com.quanora.devicecomm.protocol;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.protocol.message.HoboDatagram;

import org.apache.log4j.Logger;
import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.session.IoSession;

public class ReplyFuture {

    private static Logger log = Logger.getLogger(ReplyFuture.class);
    
    private ReadFuture reply;
    private MessageProtocol protocol;
    private IoSession session;
    private Object message;
    private int timeout;

    public ReplyFuture(ReadFuture future, MessageProtocol protocol, IoSession session, int timeout) {
        this.reply = future;
        this.protocol = protocol;
        this.session = session;
        this.timeout = timeout;
    }
    
    /**
     * Blocks the caller until one reply has been decoded and passed to the protocol. The state
     * transition runs on this thread, inside this call.
     */
    public void handleReply() {
        DeviceContext deviceCtx = SessionManager.getContext(session);
        while (true) {
            if (deviceCtx.isCommCrashed()) {   // deal with async state change
                log.warn("Comm crashed before waiting for reply completion.");
                throw new CommException(deviceCtx.getCommCrashReason());
            }  
            // Block current thread until reply received from stack and decoded.
            log.info("ReplyFuture waiting for reply");
            // Each wait, including every retry after a failed read, gets the full timeout in
            // milliseconds. A timeout marks the device crashed.
            if (!reply.awaitUninterruptibly(timeout)) {
                deviceCtx.setCommCrashed(CommException.Reason.TIMEOUT);
                log.error("Comm crash from reply read timeout.");
                throw new CommException(CommException.Reason.TIMEOUT);
            }
            if (deviceCtx.isCommCrashed()) {  // deal with asynchronous state change
                log.warn("Comm crashed while waiting for reply completion.");
                throw new CommException(deviceCtx.getCommCrashReason());
            }
            // At this point we either have a reply or an exception.
            boolean isException = false;
            try {
                // Kept before dispatch so that getReplyMessage returns it. Transition handlers may
                // replace it with setReplyMessage.
                message = reply.getMessage();
                log.debug("ReplyFuture got reply: " + message);
            } catch (RuntimeIoException ioex) {
                // Skip the failed read and wait for the next reply.
                isException = true;
                log.warn("Skipping already handled RuntimeIoException: " + ioex);
                log.warn("Wait for next reply");
                // A failed read is skipped and a fresh read future replaces the old one.
                // getReadFuture and isDone then refer to the new future.
                reply = session.read();
            }
            if (!isException) {
                // Pass the reply message to the protocol to drive the state machine.
                protocol.messageReceived(session, (HoboDatagram) message);
                break;
            }
        }
    }

    public boolean isDone() {
        return reply.isDone();
    }
    
    public ReadFuture getReadFuture() {
        return reply;
    }
    
    /**
     * @return MessageProtocol used to send requests with this reply future
     */
    public MessageProtocol getProtocol() {
        return protocol;
    }
    
    public Object getReplyMessage() {
        return this.message;
    }
    
    /**
     * Replaces the stored reply message.
     * @param msg the message to store
     */
    public void setReplyMessage(Object msg) {
        this.message = msg;
    }
    
    public IoSession getSession() {
        return session;
    }

}
