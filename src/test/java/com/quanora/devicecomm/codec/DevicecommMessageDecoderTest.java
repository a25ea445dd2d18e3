/*
 * Feeds hand-built HoboTalk frames, split and joined at chosen byte offsets, through the decoder
 * of a TCP codec factory and reads the datagrams from the output's queue. The session and the
 * output are fields shared by every decode call. A partial frame left by one call is therefore
 * completed by the next, and decoded messages pile up in the same queue. The encoder test runs the
 * encoder's bytes back through the decoder to check the header.
 */
package com.quanora.devicecomm.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.Protocol;
import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;

import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Queue;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.filter.codec.AbstractProtocolEncoderOutput;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.junit.Test;

/**
 * The HoboTalk codec on a byte stream (a transport that fragments), driven with MINA's own
 * DummySession and decoder output.
 */
public class DevicecommMessageDecoderTest {

    private final DevicecommProtocolCodecFactory codec = new DevicecommProtocolCodecFactory(Protocol.TCP);
    private final DummySession session = new DummySession();
    private final AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
        // flush does nothing, because the tests read getMessageQueue directly.
        public void flush(NextFilter nextFilter, IoSession s) {
        }
    };

    public DevicecommMessageDecoderTest() {
        // The metadata marks the session as connection-oriented and fragmenting, which is the byte
        // stream the decoder has to reassemble.
        session.setTransportMetadata(new DefaultTransportMetadata("test", "stream", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
    }

    /** A frame from the xPico (source 7), whose payload the decoder keeps as raw bytes. */
    private static byte[] frame(String text) {
        // toBytes gives the whole frame with its checksum in the last byte, the byte that the
        // checksum test changes.
        return new HoboTalkMessage((byte) 7, (byte) 0x21, (byte) 0x43, text.getBytes()).toBytes();
    }

    private Queue<Object> decode(byte[]... chunks) throws Exception {
        // The factory returns the same decoder for every session, so each call here continues that
        // decoder's work on the shared session.
        ProtocolDecoder decoder = codec.getDecoder(session);
        for (byte[] chunk : chunks) {
            decoder.decode(session, IoBuffer.wrap(chunk), out);
        }
        return out.getMessageQueue();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static HoboDatagram datagram(Object message) {
        return (HoboDatagram) message;
    }

    @Test
    public void skipsBytesBeforeAFrame() throws Exception {
        // The four leading bytes are skipped; only the frame after them yields a datagram.
        Queue<Object> decoded = decode(concat(new byte[] { 1, (byte) 0xC0, 2, (byte) 0xFD }, frame("ok")));
        assertEquals(1, decoded.size());
        assertArrayEquals("ok".getBytes(), datagram(decoded.poll()).getPayloadBytes());
    }

    @Test
    public void waitsForTheRestOfAFragmentedFrame() throws Exception {
        byte[] whole = frame("fragmented");
        // The frame arrives as byte 0, then bytes 1 to 11, then the rest. The first two calls
        // yield nothing and the third yields the single datagram.
        assertTrue(decode(Arrays.copyOfRange(whole, 0, 1)).isEmpty());
        assertTrue(decode(Arrays.copyOfRange(whole, 1, 12)).isEmpty());
        Queue<Object> decoded = decode(Arrays.copyOfRange(whole, 12, whole.length));
        assertEquals(1, decoded.size());
        assertArrayEquals("fragmented".getBytes(), datagram(decoded.poll()).getPayloadBytes());
    }

    /** A wrong checksum gives a datagram without payload, and the next frame is still read. */
    @Test
    public void badChecksumGivesADatagramWithoutPayload() throws Exception {
        byte[] bad = frame("bad");
        // Bumping the last byte breaks the checksum but not the frame length, so the next frame
        // still starts in the right place.
        bad[bad.length - 1]++;
        Queue<Object> decoded = decode(concat(bad, frame("next")));
        assertEquals(2, decoded.size());
        assertNull(datagram(decoded.poll()).getPayload());
        assertArrayEquals("next".getBytes(), datagram(decoded.poll()).getPayloadBytes());
    }

    /** The encoder's frame carries the device session id as source, and decodes back. */
    @Test
    public void encoderWritesOneFrameFromTheSessionId() throws Exception {
        // The id is stored as a Byte, the type the encoder casts the attribute to.
        session.setAttribute("DEVICE_SESSION_ID", (byte) 0x21);
        AbstractProtocolEncoderOutput encoded = new AbstractProtocolEncoderOutput() {
            public WriteFuture flush() {
                return null;
            }
        };
        codec.getEncoder(session).encode(session,
                new HoboTalkCommand(HoboTalkCommandDefinition.END_PICO_CONFIGURE), encoded);
        // The encoder writes the whole frame as one IoBuffer.
        IoBuffer buf = (IoBuffer) encoded.getMessageQueue().poll();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);

        HoboTalkMessage header = datagram(decode(bytes).poll()).getHeader();
        assertEquals(0x21, header.getSourceAddress());
        assertEquals(HoboTalkCommandDefinition.END_PICO_CONFIGURE.getDestinationId(), header.getDestinationAddress());
        assertEquals(HoboTalkCommandDefinition.END_PICO_CONFIGURE.getCommandId(), header.getResponseId());
        // The frame's length equals FRAME_OVERHEAD, so this command's payload adds no bytes.
        assertEquals(HoboTalkMessage.FRAME_OVERHEAD, bytes.length);
    }
}
