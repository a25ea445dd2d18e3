/*
 * Runs a text configuration dialogue with the pico over HOBOtalk as a MINA state machine, judging
 * each reply by the ASCII prompt at its end. start reaches AT_PROMPT through WAIT_FOR_PROMPT when
 * the reply opens with three asterisks and ends in 0>, otherwise it falls back to PRECONFIG. Reads
 * start only from AT_PROMPT, writes from AT_PROMPT or NO_PROMPT. A reply lacking a prompt leaves
 * NO_PROMPT, from which restorePrompt sends a bare line feed. end, like start, is declared on
 * ROOT, so it applies from any state.
 */
package com.quanora.devicecomm.protocol;

import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.util.datatype.ByteUtilities;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.statemachine.StateControl;
import org.apache.mina.statemachine.annotation.State;
import org.apache.mina.statemachine.annotation.Transition;

public class XpicoConfigHandler extends ProtocolHandler
{
    @State
    public static final String ROOT = "Root";
    
    // State after communications established
    @State(ROOT)
    public static final String PRECONFIG = "Preconfig";
    
    // Waiting for response to a start-configure command 
    @State( ROOT )
    public static final String WAIT_FOR_PROMPT = "WaitForPrompt";
    
    // The device has shown its prompt
    @State( ROOT )
    public static final String AT_PROMPT = "AtPrompt";
    
    // Waiting for response to a write-record command 
    @State( ROOT )
    public static final String WAIT_FOR_CONFIG_WRITE = "WaitForConfigWrite";
    
    // Waiting for response to a read-record command 
    @State( ROOT )
    public static final String WAIT_FOR_CONFIG_READ = "WaitForConfigRead";
    
    // The last reply did not end with a prompt
    @State( ROOT )
    public static final String NO_PROMPT = "NoPrompt";
    
    // Waiting for response to a restore-prompt command
    @State( ROOT )
    public static final String WAIT_FOR_RESTORE_PROMPT = "WaitForRestorePrompt";
    
    // Waiting for response to an end-configure command
    @State( ROOT )
    public static final String WAIT_FOR_END = "WaitForEnd";
    
	// command offset within the generic command message header.
    final public static int HDR_OFFSET_CMD = 0;
	
    // line-terminator
    public static final String CMD_LF = "\n";
    
    private static Logger log = Logger.getLogger(XpicoConfigHandler.class);
    
    @Transition( on="start", in=ROOT, next=WAIT_FOR_PROMPT )
    public void startConfig(ProtocolContext ctx, IoSession session)
    {
        HoboTalkCommand cmd = new HoboTalkCommand(HoboTalkCommandDefinition.START_PICO_CONFIGURE);
        log.info("Sending HOBOtalk message to start CGM configuration");
        writeRequestForFuture(ctx, session, cmd);
    }
    
    @Transition( on="messageReceived", in=WAIT_FOR_PROMPT, next=AT_PROMPT )
    public void handleStartReply(ProtocolContext ctx, IoSession session, HoboDatagram reply)
    {
    	// Puts the header's response-id byte back at the front of the payload and zeroes the id,
    	// so the decoded text starts from the reply's first byte.
    	reply.moveResponseId();
        byte[] payloadBytes = reply.getPayloadBytes();
        String ascii = ByteUtilities.bytesToAscii(payloadBytes, payloadBytes.length);
        log.debug("XpicoConfig Start reply ASCII:\n" + ascii);
        // matches tests the whole string, so the text must begin with three asterisks and end
        // exactly in 0>; for example "***0>" passes, while "0>" alone or text ending "0> " with a
        // trailing space fails.
        if( ascii.matches("^\\*\\*\\*.*0>$") )
        {
           log.debug("XpicoConfig start successful");
        }
        else
        {
            log.error("XpicoConfig start reply not valid");
            // A bad start reply returns to PRECONFIG, where neither readRecord nor writeRecord is
            // declared, so neither fires until start succeeds.
            StateControl.breakAndGotoNext(PRECONFIG);
        }
    }
    
    /**
     * Reads are declared only on AT_PROMPT, so after the machine reaches NO_PROMPT a restorePrompt
     * must succeed before the next read.
     */
    @Transition( on="readRecord", in=AT_PROMPT, next=WAIT_FOR_CONFIG_READ )
    public void readRecord(ProtocolContext ctx, IoSession session, HoboTalkCommand cmd)
    {
       log.info("Sending HOBOtalk message to read config record");
       writeRequestForFuture(ctx, session, cmd);
    }
    
    @Transition( on="messageReceived", in=WAIT_FOR_CONFIG_READ, next=AT_PROMPT )
    public void handleConfigReadReply(ProtocolContext ctx, IoSession session, HoboDatagram reply)
    {
        reply.moveResponseId();
        byte[] payloadBytes = reply.getPayloadBytes();
        String ascii = ByteUtilities.bytesToAscii(payloadBytes, payloadBytes.length);
        log.debug("XpicoConfig Read reply ASCII\n" + ascii);
        // Only a 0> prompt counts here, whereas the write and restore checks also accept 9>.
        if( ascii.matches("^.*0>$") )
        {
           log.debug("XpicoConfig wait-for-config-read successful");
        }
        else
        {
        	log.error("XpicoConfig wait-for-config-read reply not valid");
            StateControl.breakAndGotoNext(NO_PROMPT);
        }
    }
    
    @Transition( on="writeRecord", in=AT_PROMPT, next=WAIT_FOR_CONFIG_WRITE )
    public void writeRecord(ProtocolContext ctx, IoSession session, HoboTalkCommand cmd)
    {
       log.info("Sending HOBOtalk message to write config record");
       writeRequestForFuture(ctx, session, cmd);
    }
    
    /**
     * Same send as writeRecord but declared on NO_PROMPT, which lets writes run back to back even
     * though each write reply without a prompt leaves the machine in NO_PROMPT.
     */
    @Transition( on="writeRecord", in=NO_PROMPT, next=WAIT_FOR_CONFIG_WRITE )
    public void writeRecordWhenNoPrompt(ProtocolContext ctx, IoSession session, HoboTalkCommand cmd)
    {
       log.info("Sending HOBOtalk message to write config record");
       writeRequestForFuture(ctx, session, cmd);
    }

    /**
     * The default next state is NO_PROMPT; only text ending in 9> or 0> redirects to AT_PROMPT.
     */
    @Transition( on="messageReceived", in=WAIT_FOR_CONFIG_WRITE, next=NO_PROMPT )
    public void handleConfigWriteReply(ProtocolContext ctx, IoSession session, HoboDatagram reply)
    {
        reply.moveResponseId();
        byte[] payloadBytes = reply.getPayloadBytes();
        String ascii = ByteUtilities.bytesToAscii(payloadBytes, payloadBytes.length);
        log.debug("XpicoConfig Write reply ASCII\n" + ascii);
        if( ascii.matches("^.*[90]>$") )
        {
           log.debug("XpicoConfig wait-for-config-write reply has prompt");
           StateControl.breakAndGotoNext(AT_PROMPT);
        }
        else
        {
            log.info("XpicoConfig wait-for-config-write reply no prompt");
        }
    }
    
    /**
     * sends a blank line to try and get the pico's prompt (like *0>) back.
     */
    @Transition( on="restorePrompt", in=NO_PROMPT, next=WAIT_FOR_RESTORE_PROMPT )
    public void restorePrompt(ProtocolContext ctx, IoSession session)
    {
        // The header string field at HDR_OFFSET_CMD, offset 0, carries CMD_LF, so the text sent is
        // just a line feed.
        GenericIndexedCommand cmd = new GenericIndexedCommand(HoboTalkCommandDefinition.SEND_PICO_CONFIG_MESSAGE);
        cmd.setHeaderStringField( HDR_OFFSET_CMD, CMD_LF );
        log.info("Sending HOBOtalk message to restore prompt");
        writeRequestForFuture(ctx, session, cmd);
    }
    
    @Transition( on="messageReceived", in=WAIT_FOR_RESTORE_PROMPT, next=AT_PROMPT )
    public void handleRestorePromptReply(ProtocolContext ctx, IoSession session, HoboDatagram reply)
    {
        reply.moveResponseId();
        byte[] payloadBytes = reply.getPayloadBytes();
        String ascii = ByteUtilities.bytesToAscii(payloadBytes, payloadBytes.length);
        log.debug("XpicoConfig Restore Prompt reply ASCII:\n" + ascii);
        if( ascii.matches("^.*[90]>$") )
        {
           log.debug("XpicoConfig Restore Prompt successful");
        }
        else
        {
            log.error("XpicoConfig Restore Prompt -- no prompt");
            // A reply still lacking a prompt returns to NO_PROMPT, so restorePrompt can be sent
            // again.
            StateControl.breakAndGotoNext(NO_PROMPT);
        }
    }
    
    @Transition( on="end", in=ROOT, next=WAIT_FOR_END )
    public void endConfig(ProtocolContext ctx, IoSession session)
    {
        HoboTalkCommand cmd = new HoboTalkCommand(HoboTalkCommandDefinition.END_PICO_CONFIGURE);
        log.info("Sending HOBOtalk message to end CGM configuration");
        writeRequestForFuture(ctx, session, cmd);
    }
    
    @Transition( on="messageReceived", in=WAIT_FOR_END, next=PRECONFIG )
    public void handleEndReply(ProtocolContext ctx, IoSession session, HoboDatagram reply)
    {
        HoboTalkCommand cmd = ctx.getCommand();
        // PRECONFIG is entered whether or not validation passes, since the check only decides the
        // log line. This reply is checked with validateResponse instead of by prompt text, and
        // moveResponseId is not applied.
        if( validateResponse(cmd, reply, 0) )
        {
            log.debug("XpicoConfig end successful");
        }
    }

}
