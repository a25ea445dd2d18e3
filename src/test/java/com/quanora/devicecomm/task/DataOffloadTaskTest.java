/*
 * Tests DataOffloadTask against the simulated RX3000 after loadAll by comparing each offload
 * file's payload with the simulator's memory. An offload file is JSON in the temp directory
 * carrying the payload in Base64, its digest and the station header. The payload helper decodes
 * the payload, checks the digest and deletes the file, and offloadFiles lists the temp directory
 * so a cancelled offload can be shown to leave no file. Some tests pass a block size of 2048 or 16
 * bytes to the task.
 */
package com.quanora.devicecomm.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.devicecomm.SimulatedDeviceTestBase;
import com.quanora.payload.proto.ConfigPb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * DataOffloadTask after loadAll against the simulated RX3000, whose memory (sim/rx3000.txtpb) has
 * wrapped: its last DFP is 0x1B10 and its current DFP 0x0A40 at session open.
 */
public class DataOffloadTaskTest extends SimulatedDeviceTestBase {

    private static String field(String json, String name) {
        // The pattern captures a value with or without quotes, up to the next quote, comma or
        // closing brace. For example, "scope":"ALL" gives ALL, and "lastDfp":6928 gives 6928.
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        assertTrue(name, m.find());
        return m.group(1);
    }

    /** The offload file's payload bytes, after checking its digest. */
    private static byte[] payload(Path file) throws Exception {
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // The file is deleted once read, so test files do not pile up in the temp directory.
        Files.delete(file);
        byte[] payload = Base64.getDecoder().decode(field(json, "payload"));
        // digestFormat names the algorithm for MessageDigest, and the digest is compared as
        // lower-case hex padded to 32 digits.
        byte[] md5 = MessageDigest.getInstance(field(json, "digestFormat")).digest(payload);
        assertEquals(String.format("%032x", new BigInteger(1, md5)), field(json, "digest"));
        return payload;
    }

    private static Set<Path> offloadFiles() throws IOException {
        Set<Path> files = new HashSet<Path>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(System.getProperty("java.io.tmpdir")),
                "data*.hgpb")) {
            for (Path p : dir) {
                files.add(p);
            }
        }
        return files;
    }

    @Test
    public void offloadAllWritesTheWholeMemoryWithItsDigestAndTheStationHeader() throws Exception {
        load(false);
        DataOffloadTask task = new DataOffloadTask(ctx);
        Path file = task.offloadAll();
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);

        // The memory size comes from the device info extension of config record 0.
        int size = device.getConfigRecord(0).getInfo().getExtension(ConfigPb.DeviceInfo.device)
                .getMemoryConfig().getMemorySize();
        assertArrayEquals(device.readMemory(0, size), payload(file));
        assertEquals(size, task.getRequestedSize());
        assertEquals(size, task.getTalliedSize());
        assertEquals("ALL", field(json, "scope"));
        assertEquals(sn, field(json, "serialNumber"));
        assertEquals("STATION_STARTED", field(json, "stationState"));
        assertEquals("ARM_POWER_UP_RESET", field(json, "powerResetReason"));
        // Both DFPs are written in decimal: 0x1B10 as 6928 and 0x0A40 as 2624.
        assertEquals(String.valueOf(0x1B10), field(json, "lastDfp"));
        assertEquals(String.valueOf(0x0A40), field(json, "currentDfp"));
    }

    @Test
    public void offloadLatestReadsFromTheLastDfpPastTheEndUpToTheDevicesCurrentDfp() throws Exception {
        load(false);
        // The device's current DFP moves on after loadAll, and the offload follows the new value
        // rather than the one read at session open.
        device.setCurrentDfp(0x0C00); // the logger has logged more since the session opened
        Path file = new DataOffloadTask(ctx).offloadLatest();
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The memory wraps. The offload takes the last DFP to the end, 0x2000 - 0x1B10 = 1264
        // bytes, then 0 to 0x0C00, 3072 bytes, for 4336 in all.
        expected.write(device.readMemory(0x1B10, 0x2000));
        expected.write(device.readMemory(0, 0x0C00));
        assertArrayEquals(expected.toByteArray(), payload(file));
        assertEquals("LAST_DFP", field(json, "scope"));
        assertEquals(String.valueOf(0x0C00), field(json, "currentDfp"));
    }

    /** The logger times out after the first USB report of a fragment: the block is read again. */
    @Test
    public void fragmentBrokenOffMidwayIsReadAgain() throws Exception {
        load(false);
        device.setReplyBreaksOff(true);
        // With 2048-byte blocks, the whole 0x2000 bytes must still come back intact.
        assertArrayEquals(device.readMemory(0, 0x2000), payload(new DataOffloadTask(ctx, 2048).offloadAll()));
    }

    @Test
    public void cancelFromAnotherThreadReturnsNullAndLeavesNoFile() throws Exception {
        load(false);
        // 16-byte blocks split the memory into many reads, which gives the canceller time to
        // cancel between them.
        final DataOffloadTask task = new DataOffloadTask(ctx, 16);
        Set<Path> before = offloadFiles();
        Thread canceller = new Thread() {
            public void run() {
                // The canceller waits, for up to 10 s, until a first block is tallied, then
                // cancels from its own thread.
                long deadline = System.currentTimeMillis() + 10000;
                while (task.getTalliedSize() == 0 && System.currentTimeMillis() < deadline) {
                    Thread.yield();
                }
                task.cancelOffload();
            }
        };
        canceller.start();

        // A cancelled offloadAll returns null, and the tally stays between zero and the requested
        // size.
        assertNull(task.offloadAll());
        canceller.join();
        assertTrue(task.getTalliedSize() > 0);
        assertTrue(task.getTalliedSize() < task.getRequestedSize());
        // The temp directory holds the same offload files as before, so no partial file is left.
        assertEquals(before, offloadFiles());
    }

    @Test
    public void blockWithAFailedStatusOrAMissingFragmentFailsTheOffload() throws Exception {
        load(false);
        // The device answers the multi-read with status byte 2, and the offload fails on its first
        // block, at address 0.
        device.setMultiReadFailure(2);
        try {
            new DataOffloadTask(ctx).offloadAll();
            fail("status byte 2 accepted");
        } catch (RuntimeException e) {
            assertEquals("Unable to read memory block at 0", e.getMessage());
        }
        // The status failure is turned off so that only the lost fragment is tested next.
        device.setMultiReadFailure(0);
        device.setMultiReadLosesFragment(true);
        try {
            // 2048-byte blocks come in four fragments, of which the second is lost
            new DataOffloadTask(ctx, 2048).offloadAll();
            fail("missing fragment accepted");
        } catch (RuntimeException e) {
            assertEquals("Unable to read memory block at 0", e.getMessage());
        }
    }
}
