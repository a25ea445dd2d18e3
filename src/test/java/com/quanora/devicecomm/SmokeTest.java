package com.quanora.devicecomm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmokeTest extends SimulatedDeviceTestBase {
    @Test
    public void loads() throws Exception {
        load(false);
        assertTrue(comm.hasSession(sn));
    }
}
