package com.quanora.devicecomm.protocol;

import com.quanora.dil.communication.command.HoboTalkCommand;

import org.apache.mina.core.session.IoSession;

/**
 * Each method fires the handler event of the same name. readRecord is declared only at the prompt,
 * writeRecord at the prompt or after a reply without one, and start and end in any state.
 */
public interface XpicoConfigProtocol extends MessageProtocol
{
    /**
     * Start the config process
     */
    ReplyFuture start(IoSession session);

    /**
     * Send the given command that reads from the pico's config table
     */
    ReplyFuture readRecord(IoSession session, HoboTalkCommand cmd);
    
    /**
     * Send the given command to the pico that writes to its config table
     */
    ReplyFuture writeRecord(IoSession session, HoboTalkCommand cmd);
    
    /**
     * Send a blank line (e.g., \n) to try to restore the prompt
     */
    ReplyFuture restorePrompt(IoSession session);
    
    /**
     * End the configuration process
     */
    ReplyFuture end(IoSession session);
}
