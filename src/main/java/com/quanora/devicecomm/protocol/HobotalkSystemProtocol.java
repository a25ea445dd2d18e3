/*
 * Calls that drive HobotalkSystemHandler; each method name matches a transition event name
 * declared there.
 */
package com.quanora.devicecomm.protocol;

import org.apache.mina.core.session.IoSession;

public interface HobotalkSystemProtocol extends MessageProtocol {

    ReplyFuture open(IoSession session);

    ReplyFuture openProtobuf(IoSession session);

    ReplyFuture getSystemId(IoSession session);

    ReplyFuture close(IoSession session);
    
    void resetOpen(IoSession session, byte sessionId);
}
