// Stand-in for the maker's OBus smart-sensor header parser (not available here): reads the
// measurement type and the linear conversion of raw counts from a sensor header.
//
// Header layout (big-endian), starting at the given offset:
//   byte 0          version, must be 1
//   byte 1          N = length of the measurement type name
//   bytes 2..N+1    measurement type long name, US-ASCII (e.g. "Temperature")
//   bytes N+2..N+5  scale, IEEE-754 float
//   bytes N+6..N+9  offset, IEEE-754 float
// A raw count converts to scale * raw + offset (computed in double). Bytes after these are ignored.
package com.quanora.logger.util;

import com.quanora.xfer.xferFunction.smartSensor.XferDataSmartSensor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class ObusSensorHeaderParser {

    public static XferDataSmartSensor parse(byte[] bytes, int offset, Logger log) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.position(offset);
        int version = buf.get() & 0xFF;
        if (version != 1) {
            throw new IllegalArgumentException("Unsupported OBus sensor header version " + version);
        }
        byte[] name = new byte[buf.get() & 0xFF];
        buf.get(name);
        XferDataSmartSensor data = new XferDataSmartSensor(new String(name, StandardCharsets.US_ASCII),
                buf.getFloat(), buf.getFloat());
        log.debug("OBus sensor header: " + data);
        return data;
    }
}
