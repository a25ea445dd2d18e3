/*
 * Declares the get and set resource operations callers invoke on a session, each answered through
 * a ReplyFuture.
 */
package com.quanora.devicecomm.protocol;

import com.quanora.dil.communication.command.HoboTalkCommand;

import org.apache.mina.core.session.IoSession;

public interface ResourceManagementProtocol extends MessageProtocol
{
    ReplyFuture getResource(IoSession session, HoboTalkCommand cmd);

    ReplyFuture setResource(IoSession session, HoboTalkCommand cmd);
}
