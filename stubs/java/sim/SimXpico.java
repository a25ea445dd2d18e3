// Part of the stand-in for the real RX3000 data logger (see SimulatedRx3000): its Lantronix xPico
// Ethernet module (address 7), which talks ASCII text in setup mode. It holds setup records 0 and 3
// and reads them out ("G0\n") or takes them ("S0\n" and records) as Intel-hex records
// ":LLAAAATT<data>CC" separated by CR LF and closed by ":00000001FF". A reply's first character
// travels as the frame's response-id byte. With line noise (setting "xpico.lineNoise") a write's
// first record arrives with one digit changed, so its checksum fails.
package sim;

import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.util.datatype.ByteUtilities;

import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

class SimXpico {

    private static Logger log = Logger.getLogger(SimXpico.class);

    private static final String PROMPT = "0>";
    private static final String CRLF = "\r\n";
    private static final String END_RECORD = ":00000001FF";
    /** data bytes in one Intel-hex record read out */
    private static final int RECORD_DATA = 16;

    /** setup records 0 and 3 (settings "xpico.setup0", "xpico.setup3") */
    private final Map<Integer, byte[]> setups = new HashMap<Integer, byte[]>();
    private boolean lineNoise;

    SimXpico(Map<String, String> settings) {
        for (int id : new int[] {0, 3}) {
            setups.put(id, ByteUtilities.hexToBytes(settings.get("xpico.setup" + id).replaceAll("\\s", "")));
        }
        lineNoise = Boolean.parseBoolean(settings.get("xpico.lineNoise"));
    }

    void setLineNoise(boolean noise) {
        lineNoise = noise;
    }

    byte[] setupRecord(int id) {
        return setups.get(id).clone();
    }

    /** Adds the reply to an xPico command; false for any other command. */
    boolean answer(HoboTalkMessage cmd, Deque<byte[]> replies) {
        if (SimulatedRx3000.is(cmd, HoboTalkCommandDefinition.START_PICO_CONFIGURE)) {
            replies.add(text(cmd, "*** Lantronix xPico setup mode ***" + CRLF + PROMPT));
        } else if (SimulatedRx3000.is(cmd, HoboTalkCommandDefinition.SEND_PICO_CONFIG_MESSAGE)) {
            replies.add(text(cmd, message(new String(cmd.getPayloadBytes(), StandardCharsets.US_ASCII))));
        } else if (SimulatedRx3000.is(cmd, HoboTalkCommandDefinition.END_PICO_CONFIGURE)) {
            replies.add(SimulatedRx3000.reply(cmd, HoboTalkCommandDefinition.END_PICO_CONFIGURE.getResponseId(),
                    new byte[0]));
        } else {
            return false;
        }
        return true;
    }

    /** The answer to a command line (and, for a write, the records after it): echo, output, prompt. */
    private String message(String text) {
        int eol = text.indexOf('\n');
        String line = (eol < 0 ? text : text.substring(0, eol)).trim();
        if (line.isEmpty()) {
            // a blank line brings the prompt back
            return PROMPT;
        }
        byte[] setup = line.length() == 2 ? setups.get(line.charAt(1) - '0') : null;
        if (setup != null && line.charAt(0) == 'G') {
            return line + CRLF + hexRecords(setup) + PROMPT;
        } else if (setup != null && line.charAt(0) == 'S') {
            String records = text.substring(eol + 1);
            if (lineNoise) {
                // the first data digit of the first record ":LLAAAATT" arrives changed
                records = records.substring(0, 9) + (records.charAt(9) == '0' ? '1' : '0') + records.substring(10);
            }
            // a bad record is answered without the prompt
            return line + CRLF + (store(setup, records) ? PROMPT : "Bad record" + CRLF);
        }
        return line + CRLF + "?" + CRLF + PROMPT;
    }

    private static String hexRecords(byte[] setup) {
        StringBuilder sb = new StringBuilder();
        for (int address = 0; address < setup.length; address += RECORD_DATA) {
            int n = Math.min(RECORD_DATA, setup.length - address);
            byte[] record = new byte[n + 5];
            record[0] = (byte) n;
            record[1] = (byte) (address >> 8);
            record[2] = (byte) address;
            System.arraycopy(setup, address, record, 4, n);
            record[n + 4] = checksum(record, n + 4);
            sb.append(':').append(ByteUtilities.bytesToHex(record)).append(CRLF);
        }
        return sb.append(END_RECORD).append(CRLF).toString();
    }

    /** Stores the data records into the setup record if all are good and the end record follows. */
    private static boolean store(byte[] setup, String records) {
        byte[] copy = setup.clone();
        for (String text : records.split("\r?\n")) {
            if (!text.matches(":([0-9A-Fa-f]{2}){5,}")) {
                log.warn("Not an Intel-hex record: " + text);
                return false;
            }
            byte[] record = ByteUtilities.hexToBytes(text.substring(1));
            int n = record[0] & 0xFF;
            int address = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
            if (record.length != n + 5 || record[n + 4] != checksum(record, n + 4) || address + n > copy.length
                    || (record[3] & 0xFF) > 1) {
                log.warn("Bad Intel-hex record: " + text);
                return false;
            }
            if (record[3] == 1) {
                System.arraycopy(copy, 0, setup, 0, copy.length);
                return true;
            }
            System.arraycopy(record, 4, copy, address, n);
        }
        log.warn("No end record");
        return false;
    }

    /** Two's complement of the sum of the record's first len bytes. */
    private static byte checksum(byte[] record, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += record[i] & 0xFF;
        }
        return (byte) -sum;
    }

    /** A reply frame whose response-id byte is the text's first character. */
    private static byte[] text(HoboTalkMessage cmd, String text) {
        log.debug("xPico answers: " + text);
        return SimulatedRx3000.reply(cmd, (byte) text.charAt(0), text.substring(1).getBytes(StandardCharsets.US_ASCII));
    }
}
