package com.quanora.devicecomm.codec;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.quanora.devicecomm.protocol.message.DatagramBlock;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.ProtoPayload;
import com.quanora.payload.proto.HOBOPb;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * The Class ProtoPayloadParser parses raw data stored in a MessagePayload and contructs a ProtoPayload.
 * Data in this payload will be Protobufs.
 *
 */
public class ProtoPayloadParser {
	private ByteBuffer buffer;
	private static Logger log = Logger.getLogger(ProtoPayloadParser.class);
	
	/**
	 * Extract info from the given HoboTalkMessage object and create a ProtoPayload.  The
	 * given HoboTalkMessage is not stored or cached in this object.  All data is extracted from
	 * the message, parsed where necessary, and loaded into a new payload.
	 *
	 * @param datagram the datagram containing the HoboTalkMessage to parse
	 * @return the proto payload
	 * @throws InvalidProtocolBufferException is thrown when the message payload is inconsistent with what is expected for the given
	 * source ID and response ID
	 */
	public ProtoPayload parse(HoboDatagram datagram) throws InvalidProtocolBufferException {
		
		MessagePayload commonPayload = this.parseCommon(datagram);
		
		ProtoPayload payload = new ProtoPayload(commonPayload.getSourceId(), commonPayload
		        .getResponseId(), commonPayload.getPayloadBytes());
		
		// use ExtensionRegistry to facility parsing protobuf extensions in this message block
		ExtensionRegistry registry = MessagePayload.initPbExtensions();
		// The registry lets extension fields be parsed into the message block. Without it they
		// would stay unknown fields. Malformed bytes throw InvalidProtocolBufferException.
		HOBOPb.MessageBlock messageBlock = HOBOPb.MessageBlock.parseFrom(payload.getPayloadBytes(), registry);
		payload.setMessageBlock(messageBlock);
		
		return payload;
	}
	
	/**
	 * Parses the datagram as being either a single or fragment of a block of HoboTalkMessages.  The datagram header may
	 * indicate that the HoboTalkMessage will include BlockOption data containing location info for the payload data
	 * in the associated block of HoboTalkMessages.
	 * 
	 * @param datagram the datagram containing the HoboTalkMessage
	 * @return the message payload
	 */
	public MessagePayload parseFragment(HoboDatagram datagram) {
		return this.parseCommon(datagram);
	}
	
	/**
	 * Reads common data elements from the datagram, stripping any block option header from the payload bytes.
	 *
	 * @param datagram the datagram to read
	 * @return the message payload
	 */
	private MessagePayload parseCommon(HoboDatagram datagram) {
		HoboTalkMessage message = datagram.getHeader();
		
		// Wrapping shares the payload array. readBlockHeader advances only this buffer's position,
		// not the array.
		ByteBuffer payloadBuffer = ByteBuffer.wrap(message.getPayloadBytes());
		
		// At time checks to see if BlockOption is present in the payload bytes, this keeps the header fields out of
		// the resulting protobuf parsing and out of the resulting payload data.
		int bufferLen = payloadBuffer.remaining();
		
		byte[] payloadBytes = message.getPayloadBytes();
		
		if (this.hasBlockOption(message)) {
			datagram.setBlockOption(this.readBlockHeader(message, payloadBuffer));
			
			// subtract any header bytes to isolate payload and avoid Protobuf exceptions
			if (payloadBuffer.remaining() < bufferLen) {
				payloadBytes = new byte[payloadBuffer.remaining()];
				payloadBuffer.get(payloadBytes);
			}
		}
		
		return new MessagePayload(message.getSourceAddress(), message.getResponseId(),
		        payloadBytes);
	}
	
	/**
	 * Does the HoboTalkMessage header indicate that the payload bytes will include BlockOption data.
	 * Checks if the source/response is one known to contain block option data: GET_CONFIGURATION,
	 * GET_LATEST_MEASUREMENTS & DATA_MULTI_READ.
	 * 
	 * @param message the HoboTalkMessage
	 * @return true, if block option is found
	 */
	private boolean hasBlockOption(HoboTalkMessage message) {
		
		HoboTalkCommandDefinition[] defs = new HoboTalkCommandDefinition[] {
				HoboTalkCommandDefinition.GET_CONFIGURATION,
				HoboTalkCommandDefinition.GET_LATEST_MEASUREMENTS,
				HoboTalkCommandDefinition.DATA_MULTI_READ
		};
		
		// A source that matches a definition returns true when the response id also matches. A
		// mismatched response ends the search only for DATA_MULTI_READ's source, where response 3
		// alone decides. Otherwise the loop tries the next definition.
		for (HoboTalkCommandDefinition def : defs) {
			if (message.getSourceAddress() == def.getDestinationId()) {
				if (message.getResponseId() ==  def.getResponseId()) {
					return true;
				} else if (message.getSourceAddress() == HoboTalkCommandDefinition.DATA_MULTI_READ.getDestinationId()) {
					return message.getResponseId() == 3;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Reads the block option data header from the message if appropriate.  When a routed message response 
	 * is comprised of more than one HoboTalkMessage on the wire, this header, if present, is addded to
	 * the payload bytes in order to indicate the location within the block that the current payload fragment should
	 * go in order to properly interpret the collective payload.
	 * 
	 * @param message the HoboTalkMessage containing block option data
	 * @param buffer the buffer containing the message payload bytes
	 * @return the block option data in the header
	 */
	private DatagramBlock readBlockHeader(HoboTalkMessage message, ByteBuffer buffer) {
		
		DatagramBlock block = null;
		
		if (message.getSourceAddress() == HoboTalkCommandDefinition.DATA_MULTI_READ.getDestinationId()) {
			// Response 3 carries a 4 byte address before the protobuf data. That address is stored
			// as the block attribute "address" and stripped from the payload.
			if (message.getResponseId() == 3) {
				block = new DatagramBlock(0, true);
				
				byte[] addressBytes = new byte[4];
				// A payload shorter than 4 bytes makes this throw BufferUnderflowException, which
				// is not caught here.
				buffer.get(addressBytes, 0, 4);
				
				block.setAttribute("address", addressBytes);
				
				log.debug("Consumed address bytes in DATA_MULTI_READ response payload");
			
			} else {
				// No bytes are consumed, so parseCommon keeps the full payload.
				block = new DatagramBlock(0, false);
			}
		} else {
			// Arguments are evaluated left to right. The first byte is the first constructor
			// argument, and the second byte equal to 0x01 sets the flag. Two bytes are always
			// consumed.
			block = new DatagramBlock(buffer.get(), (buffer.get() == 0x01));
		}
		
		log.debug(block);
		
		return block;
	}
}
