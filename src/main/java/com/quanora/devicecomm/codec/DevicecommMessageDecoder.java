package com.quanora.devicecomm.codec;

import com.google.protobuf.InvalidProtocolBufferException;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.Protocol;
import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.codec.parser.HoboTalkMessageParser;
import com.quanora.dil.communication.codec.parser.KnockKnockParser;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.codec.parser.exception.HoboTalkMessageParseException;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.payload.message.KnockKnock;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.ProtoPayload;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * The Class DevicecommMessageDecoder takes the bytes received from the byte stream and collects them into
 * HoboTalkMessage objects.  These messages are then passed to the appropriate MessageHandler
 * object where the message is coordinated with other relevant messages.  In other words, this
 * decoder doesn't remember or associate messages in any way; rather it decodes a
 * HoboTalkMessage out of the byte buffer when the buffer contains enough bytes for a full
 * message and forwards it on.  Since the bytes in the buffer can contain any number of full
 * or partial HoboTalkMessages, the decoder will re-enter doDecode as long as it return true
 * and there are more than 0 bytes remaining in the buffer.
 */
public class DevicecommMessageDecoder extends CumulativeProtocolDecoder {
	private Logger log = Logger.getLogger(DevicecommMessageDecoder.class);
	private Protocol protocol;
	
	public DevicecommMessageDecoder(Protocol protocol) {
		this.protocol = protocol;
	}
	
	/**
	 * Executes decode logic for message.  All raw bytes for a session are added to a buffer.  This
	 * method is invoked to any number of complete or partial HoboTalkMessages.  A HoboTalkMessage
	 * object will be constructed and written to the ProtocolDecoderOutput stream if all HoboTalkMessage
	 * elements can be processed from the current buffer.  If the bytes currently available in the
	 * buffer do not form a complete HoboTalkMessage, nothing is written and false is returned so that
	 * MINA waits for more data.
	 * 
	 * @param session
	 *            the currently active IoSession
	 * @param in
	 *            the bytes in the current buffer
	 * @param out
	 *            the decoder stream
	 * @return the boolean value which if true will indicate that this method should be invoked again
	 * 		by MINA immediately in order to process any more remaining bytes in the session buffer
	 * @throws Exception
	 *             All errors resulting from trying to decode this message are logged and rethrown
	 */
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// Any exception is logged with the session prefix and rethrown unchanged, so MINA's own
		// exception handling still sees it.
		try {
			logBufferInfo(in);
			if (in.position() == 0) {
				// Position 0 means a freshly filled buffer, so the dump happens once per batch
				// rather than once per message. The dump covers the backing array from index 0,
				// not only the remaining bytes.
				log.debug("Decoding message, buffer HEX_DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(in.array(), 20));
			}
			boolean messageProcessingFinished = processTCPMessage(in, session, out);
			log.debug("decoding finished, message was complete = " + messageProcessingFinished);
			
			return messageProcessingFinished;
		} catch (Exception e) {
			String errm = getLogMessagePrefix(session) + "Error decoding message: " + e.getMessage();
			log.error(errm, e);
			throw e;
		}
	}
	
	/**
	 * Gets a string prefix to add to log messages to help debugging.  This info is pulled from the MINA session.
	 * 
	 * @param session the session
	 * @return the string containing the protocol and ID info from the MINA session
	 */
	private String getLogMessagePrefix(IoSession session) {
		String msg = "Protocol: " + this.protocol + " Session ID: " + session.getId();
		// The serial number is shown only once a session attribute named DEVICE_SERIAL_NUMBER has
		// been set on the session.
		if (session.containsAttribute("DEVICE_SERIAL_NUMBER")) {
			msg = msg + " SN: " + session.getAttribute("DEVICE_SERIAL_NUMBER");
		} else {
			msg = msg + " SN: Unknown";
		}
		return msg + " - ";
	}
	
	/**
	 * Process the given HoboTalkMessage over the TCP session.
	 * 
	 * @param in
	 *            the in
	 * @param session
	 *            the current session
	 * @param out
	 *            the decoding stream for writing decoded bytes to
	 * @return true, if complete HoboTalkMessage is found and handled
	 */
	private boolean processTCPMessage(IoBuffer in, IoSession session, ProtocolDecoderOutput out) {
		// Created before the try so the catch block can still write it out, with its payload
		// cleared.
		HoboDatagram datagram = new HoboDatagram();
		try {
			log.debug("Processing TCP message");
			
			// make sure message starts with Beginning of Frame (BOF1 & BOF2) colocated bytes, if not discard 
			// bytes until start of next message found
			if (!bufferStartsWithBof(in)) {
				log.warn("Bytes received in buffer do not start with BOF1 and BOF2, discarding invalid bytes.");
				discardInvalidBytes(in, out, "Not a valid HOBOTalk message. It does not start with BOF1 and BOF2");
				// Returning true is allowed here because the discard always consumes at least one
				// byte. The first byte failed the BOF check, so the scan cannot stop at the
				// current position.
				return true;
			}
			
			// Don't process any message data unless a complete HoboTalkMessage is found.
			if (messageIsFragmented(in, session)) {
				log.debug("Message is fragmented, need to wait for rest of message");
				// Returning false leaves the position unchanged, so MINA keeps the bytes and calls
				// again when more data arrives.
				return false;
			}
			
			// The header must be read first. It consumes the whole frame from the buffer and sets
			// the header that readPayload reads from.
			readHeader(datagram, in);
			readPayload(datagram);
			
			// write message out for processing
			log.debug("Writing datagram to message handler: " + datagram);
			out.write(datagram);
		} catch (HoboTalkMessageParseException hoboTalkError) {
			// The frame bytes are already consumed, because readHeader copies them out before
			// parsing. Returning true therefore moves on to the next frame. If the header parse
			// itself failed, the written datagram has no header either.
			log.error(getLogMessagePrefix(session) + hoboTalkError.getMessage() + " MESSAGE HEX DUMP:\n"
			        + ParserUtility.getFormattedHexStringForBytes(in.array(), 20));
			
			// bad message, probably not worth saving
			datagram.setPayload(null);
			out.write(datagram);
		}
		
		// tell MINA to keep going, even if we haven't read a message from the byte buffer,
		// we've already consumed those bytes
		return true;
	}
	
	/**
	 * Discard any non-BOF bytes in the beginning of the buffer.
	 * 
	 * @param in the in
	 * @param out the out
	 */
	private void discardInvalidBytes(IoBuffer in, ProtocolDecoderOutput out, String reason) {
		List<Byte> listOfDiscardedBytes = new ArrayList<Byte>();
		
		// Copy bytes to the buffer until we run out of data or we find the start of the next message i.e. BOF bytes
		while (in.remaining() > 0 && !bufferStartsWithBof(in)) {
			listOfDiscardedBytes.add(in.get());
		}
		
		byte[] discardedBytes = new byte[listOfDiscardedBytes.size()];
		int i = 0;
		for (Byte b : listOfDiscardedBytes) {
			discardedBytes[i++] = b;
		}
		
		String message = "Protocol: " + this.protocol + " - Discard message. " + reason + "\nMessage received ("
		        + listOfDiscardedBytes.size() + " bytes): \n" + ParserUtility.getFormattedHexStringForBytes(discardedBytes, 12);
	}
	
	/**
	 * Logs the MINA buffer position, limit, capacity, mark, remaining bytes fields at debug level.
	 * 
	 * @param in the in
	 */
	private void logBufferInfo(IoBuffer in) {
		log.debug("Buffer Info =>   position: " + in.position() + " limit: " + in.limit() + " capacity: "
		        + in.capacity() + " mark: " + in.markValue() + " remaining: " + in.remaining());
	}
	
	/**
	 * Does the MINA buffer start with BOF1 and BOF2 bytes in sequence.
	 * 
	 * @param in the MINA byte buffer
	 * @return true, if the next bytes to be read from the MINA buffer are BOF1 & BOF2, or BOF1 is the last byte
	 */
	private boolean bufferStartsWithBof(IoBuffer in) {
		int initialPosition = in.position();
		// At least one byte must remain, or get throws BufferUnderflowException. MINA only calls
		// doDecode with bytes remaining, and the discard loop checks remaining first.
		byte firstByte = in.get();
		// Java bytes are signed, so both BOF values are compared as negative numbers.
		if (firstByte != -64) {
			in.position(initialPosition);
			return false;
		}

		// a lone BOF1 at the end of the buffer still counts as a possible start of frame
		if (in.hasRemaining() && in.get() != -3) {
			in.position(initialPosition);
			return false;
		}
		
		// return buffer to initial read position
		in.position(initialPosition);
		return true;
	}
	
	/**
	 * Does the MINA buffer contain <em>at least</em> byte length of HoboTalkMessage found in header.
	 * 
	 * @param in the MINA byte buffer
	 * @param session the session
	 * @return true, if the MINA buffer does not yet contain all bytes for a full HoboTalkMessage
	 */
	private boolean messageIsFragmented(IoBuffer in, IoSession session) {
		log.debug("Checking for fragmented message");
		
		boolean isFragmented = false;
		
		// need at least 9 bytes in buffer before trying to read length value
		if (in.remaining() < 9) {
			// MINA will reenter when it receives the next batch of data
			log.debug(getLogMessagePrefix(session) + "Fragmented message - Not enough bytes remaining in buffer for complete HoboTalk message");
			return true;
		}
		
		int messageLength = getMessageLength(in);
		
		// For example, a length field of 20 gives a 29 byte frame. With 25 bytes remaining this is
		// still fragmented.
		if (messageLength > in.remaining()) {
			log.debug(getLogMessagePrefix(session) + "Fragmented message - Not enough bytes remaining in buffer for complete HoboTalk message. Bytes remaining in buffer: "
		            + in.remaining() + " HoboTalk message length: " + messageLength);
			isFragmented = true;
		} else {
			log.debug("Message not fragmented. HoboTalk message length: " + messageLength + " bytes remaining in buffer: "
	            + in.remaining());
		}
		return isFragmented;
	}
	
	/**
	 * The length of the full message, as given in header, plus the number of
	 * preambled bytes.
	 * 
	 * @param in the MINA byte buffer
	 * @return the message length
	 */
	private int getMessageLength(IoBuffer in) {
		int initialPosition = in.position();
		
		// skip over the first 4 bytes to get to the length bytes
		in.getInt();
		// read the 2 byte length field and add the 9 bytes not counted in it
		int payloadLength = BufferUtil.getUnsignedShort(in);
		// The field is unsigned, so the total ranges from 9 to 65544 and is never negative. For
		// example, a length field of 0x0014 gives 29.
		int messageLength = payloadLength + 9;
		
		// return buffer to starting position
		in.position(initialPosition);
		
		return messageLength;
	}
	
	/**
	 * Read message header.
	 * 
	 * @param datagram the datagram to add the header data to
	 * @param in the MINA byte buffer
	 */
	private void readHeader(HoboDatagram datagram, IoBuffer in) {
		logBufferInfo(in);
		int messageLength = getMessageLength(in);
		// The array holds the whole frame, header included. in.get fills it and advances the
		// position past the frame, leaving any following frame in the buffer.
		byte[] bytes = new byte[messageLength]; 
		log.debug("HoboTalk message length is: " + messageLength);
		in.get(bytes);

		HoboTalkMessageParser parser = new HoboTalkMessageParser();
		datagram.setHeader(parser.parse(ByteBuffer.wrap(bytes)));
	}

	/**
	 * Parse and load the datagram payload.
	 * <p>
	 * This method mainly varies payload parsing logic by source address.
	 * <ul>
	 * 	<li>Address 0: Knock knock responses are parsed as KnockKnock payloads, session open responses as SORPayloads.</li>
	 *  <li>Addresses 11, 13 and 14: Payload is GPB data, parsed and cached.</li>
	 *  <li>Other addresses: Payload is kept as raw bytes.</li>
	 * </ul>
	 * </p>
	 * @param datagram the datagram
	 */
	private void readPayload(HoboDatagram datagram) {
		HoboTalkMessage message = datagram.getHeader();
		log.debug("Payload bytes:\n" + ParserUtility.getFormattedHexStringForBytes(message.getPayloadBytes(), 20));
		
		// From source 0, response ids other than 66 and 76 leave the datagram payload null.
		if (message.getSourceAddress() == 0) {
			if (message.getResponseId() == 66) {
				log.debug("KNOCK_KNOCK_RESPONSE_ID");
				this.readKnockKnockPayload(datagram);
			} else if (message.getResponseId() == HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA.getResponseId()) {
				log.debug("NEXT_GEN_KNOCK_KNOCK_RESPONSE_ID");
				this.readSessionOpenResponsePayload(datagram);
			}
			
		} else {
			// Sources 11, 13 and 14 are parsed as protobuf. Any other non-zero source keeps its
			// raw bytes.
			if (this.isProtobufMessage(message)) {
				log.debug("Payload contains GPB data");
				this.readProtoPayload(datagram);
			} else {
				log.debug("Payload does not contain GPB data");
				MessagePayload payload = new MessagePayload(message.getSourceAddress(), message.getResponseId(),
				        message.getPayloadBytes());
				datagram.setPayload(payload);
			}
		}
	}

	/**
	 * Read the KnockKnock message Payload.
	 * 
	 * @param datagram the datagram
	 */
	private void readKnockKnockPayload(HoboDatagram datagram) {
		try {
			HoboTalkMessage message = datagram.getHeader();
			ByteBuffer payloadBuffer = ByteBuffer.wrap(message.getPayloadBytes());
			KnockKnockParser parser = new KnockKnockParser();
			KnockKnock kk = parser.parse(message.getSourceAddress(), message.getResponseId(), payloadBuffer);
			datagram.setPayload(kk);
		} catch (PayloadParseException ppe) {
			String errm = "Protocol: " + this.protocol + " - Error getting payload from HOBOTalk message: " + ppe.getMessage();
			log.error(errm, ppe);
			// Rewrapped so the catch in processTCPMessage handles it like any other parse failure.
			throw new HoboTalkMessageParseException(ppe.getMessage(), ppe);
		}
	}
	
	/**
	 * Read the SORPayload message Payload.  Sets the payload onto the given datagram and parses GPB data in the message
	 * block.
	 * 
	 * @param datagram the datagram
	 */
	private void readSessionOpenResponsePayload(HoboDatagram datagram) {
		HoboTalkMessage message = datagram.getHeader();
		HobotalkSORPayload payload = new HobotalkSORPayload(message.getSourceAddress(), message.getResponseId(),
	        message.getPayloadBytes());
		payload.setDestinationAddress(message.getDestinationAddress());
		datagram.setPayload(payload);
		log.info("Response Protobuf:\n" + payload.getMessageBlock());
	}
	
	/**
	 * Read the PROTO message Payload.  Sets the payload onto the given datagram and parses GPB data in the message
	 * block.
	 * 
	 * @param datagram the datagram
	 */
	private void readProtoPayload(HoboDatagram datagram) {
		HoboTalkMessage message = datagram.getHeader();
		
		// These responses may be one piece of a multi-message block. They are kept as a plain
		// MessagePayload with the block header stripped, and are never given to the protobuf
		// parser.
		if (message.getSourceAddress() == HoboTalkCommandDefinition.DATA_MULTI_READ.getDestinationId() &&
				(message.getResponseId() == 3 || 
				message.getResponseId() == HoboTalkCommandDefinition.DATA_MULTI_READ.getResponseId())) {
				
			ProtoPayloadParser parser = new ProtoPayloadParser();
			MessagePayload payload = parser.parseFragment(datagram);
			datagram.setPayload(payload);

		} else {
			try {
				ProtoPayloadParser parser = new ProtoPayloadParser();
				ProtoPayload payload = parser.parse(datagram);
				datagram.setPayload(payload);
				log.info("Response Protobuf:\n" + payload.getMessageBlock());
			} catch (InvalidProtocolBufferException ipbe) {
				log.error("Error parsing Proto message from byte array: " + ipbe.getMessage());
				// Rewrapped so the frame is still written out with a null payload instead of
				// failing the decode.
				throw new HoboTalkMessageParseException(ipbe.getMessage(), ipbe);
			}
		}
	}

	/**
	 * Does the HoboTalkMessage contain Protobuf data.
	 * 
	 * @param message the HoboTalkMessage
	 * @return true, if checks out as containing GPB data
	 */
	private boolean isProtobufMessage(HoboTalkMessage message) {
		boolean isProtobufMsg = false;
		switch (message.getSourceAddress()) {
		case 0:
			isProtobufMsg = (message.getResponseId() == HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA
			        .getResponseId());
			break;
		case 14:
			isProtobufMsg = true;
			break;
		case 13:
			isProtobufMsg = true;
			break;
		case 11:
			isProtobufMsg = true;
			break;
		default:
			isProtobufMsg = false;
		}

		log.debug("Is Protobuf msg? " + isProtobufMsg);
		// Logged after the decision, so the source address line follows the result line.
		log.debug("Source address: " + message.getSourceAddress());
		return isProtobufMsg;
	}
	
	/**
	 * The protocol this decoder handles.
	 * 
	 * @return the protocol
	 */
	public Protocol getProtocol() {
		return protocol;
	}

	/**
	 * Replaces the logger used by this decoder.
	 *
	 */
	public void setLogWriter(Logger log) {
		this.log = log;
	}
}
