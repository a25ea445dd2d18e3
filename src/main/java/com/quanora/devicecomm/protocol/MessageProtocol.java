/*
 * ReplyFuture.handleReply passes each decoded reply to messageReceived, which drives the
 * protocol's state machine.
 */
package com.quanora.devicecomm.protocol;

import org.apache.mina.core.session.IoSession;

public interface MessageProtocol {
    void messageReceived(IoSession session, Object reply);
    String getName();
}
