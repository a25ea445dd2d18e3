package com.quanora.devicecomm.codec;

import com.quanora.dil.communication.Protocol;
import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.command.HoboTalkCommand;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Hands out the codec for HoboTalk sessions: the DevicecommMessageDecoder for replies, and an
 * encoder that writes each HoboTalkCommand as one HoboTalk frame.
 */
public class DevicecommProtocolCodecFactory implements ProtocolCodecFactory {

	private static Logger log = Logger.getLogger(DevicecommProtocolCodecFactory.class);

	/**
	 * Session attribute holding the device session id, set by HobotalkSystemHandler.
	 */
	private static final String DEVICE_SESSION_ID = "DEVICE_SESSION_ID";

	private final ProtocolDecoder decoder;
	private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
		/**
		 * The frame's source address is the device session id, or 0 until one is set.
		 */
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
			HoboTalkCommand cmd = (HoboTalkCommand) message;
			Byte sessionId = (Byte) session.getAttribute(DEVICE_SESSION_ID);
			HoboTalkMessage frame = new HoboTalkMessage(sessionId == null ? 0 : sessionId,
					cmd.getDestinationId(), cmd.getCommandId(), cmd.getCommandPayload());
			log.debug("Encoding " + cmd + " as " + frame);
			out.write(IoBuffer.wrap(frame.toBytes()));
		}
	};

	public DevicecommProtocolCodecFactory(Protocol protocol) {
		decoder = new DevicecommMessageDecoder(protocol);
	}

	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
