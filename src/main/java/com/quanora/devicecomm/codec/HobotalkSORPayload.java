package com.quanora.devicecomm.codec;

import com.quanora.dil.communication.payload.message.SORPayload;
import com.quanora.payload.proto.HOBOPb;

import org.apache.log4j.Logger;

/**
 * The Class HobotalkSORPayload is a session open response payload that also carries a destination address.
 */
public class HobotalkSORPayload extends SORPayload {
	private static Logger logWriter = Logger.getLogger(HobotalkSORPayload.class);
	private HOBOPb.MessageBlock messageBlock;
	/**
	 * Stays 0 until setDestinationAddress is called. The constructor does not set it.
	 */
	private byte destinationAddress;
	
	/**
	 * Instantiates a new hobotalk response payload.
	 *
	 * @param sourceId the source ID address byte
	 * @param responseId the reponse ID byte
	 * @param payloadBytes the payload bytes
	 */
	public HobotalkSORPayload(byte sourceId, byte responseId, byte[] payloadBytes) {
		super(sourceId, responseId, payloadBytes);
	}

	public byte getDestinationAddress() {
		return destinationAddress;
	}

	public void setDestinationAddress(byte address) {
		this.destinationAddress = address;
	}
}
