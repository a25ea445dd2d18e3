/*
 * Checks DeviceComm's USB session and the HoboTalk system protocol against the simulated RX3000,
 * whose counters of received commands show what DeviceComm sent. Tests that change the bridge's
 * properties, driver or session parameters build a new DeviceComm through reconnect, because
 * DeviceComm reads them only when it is constructed. The helpers reach the system protocol helper,
 * the USB session and the HTSYS_CONFIG state id through the current ctx, so they follow a
 * reconnect.
 */
package com.quanora.devicecomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.devicecomm.entity.DeviceEntityManager.Entities;
import com.quanora.devicecomm.protocol.CommException;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.task.SystemProtocolHelper;
import com.quanora.devicecomm.task.SystemProtocolHelper.OpenMode;
import com.quanora.devicecomm.usb.driver.HobowareBridge;
import com.quanora.devicecomm.usb.driver.MacUSBDriverXface;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;

import org.apache.mina.core.session.IoSession;
import org.junit.Test;

/**
 * DeviceComm's USB session and the HoboTalk system protocol (open, keepalive, close, crash) against
 * the simulated RX3000.
 */
public class DeviceCommTest extends SimulatedDeviceTestBase {

    private SystemProtocolHelper helper() {
        return ctx.getSystemProtocolHelper();
    }

    private IoSession session() {
        return ctx.getSessionManager().getSession(sn);
    }

    private String state() {
        return ctx.getSessionManager().getProtocolContext(ProtocolFactory.Ids.HTSYS_CONFIG, session()).getStateId();
    }

    private int sent(HoboTalkCommandDefinition def) {
        return device.getReceivedCount(def);
    }

    /** A new DeviceComm with what the bridge now holds. */
    private void reconnect() {
        comm.close();
        comm = new DeviceComm();
        ctx = comm.getDeviceContext(sn);
    }

    @Test
    public void opensProtobufSessionKeepsItAliveAndClosesThroughDeviceComm() throws InterruptedException {
        assertTrue(comm.hasSession(sn));
        // A serial number with no session gives a null context.
        assertNull(comm.getDeviceContext("0"));
        assertFalse(ctx.isSystemProtocolOpen());

        assertTrue(helper().open(OpenMode.PROTOBUF));
        assertTrue(helper().isInProtobufMode());
        // In protobuf mode the session id is the destination address of the open reply's header.
        // It must be non-zero and is stored as the session attribute that the encoder uses as the
        // source address.
        byte id = helper().getOpenReply().getHeader().getDestinationAddress();
        assertTrue(id != 0);
        assertEquals(id, session().getAttribute("DEVICE_SESSION_ID"));

        // One keepalive sends exactly one GET_SYSID.
        helper().sendKeepaliveNow();
        assertEquals(1, sent(HoboTalkCommandDefinition.GET_SYSID));
        assertTrue(ctx.isSystemProtocolOpen());
        assertFalse(ctx.isCommCrashed());

        IoSession usb = session();
        // closeSession sends CLOSE_HT_SYS, sets the id attribute to -1 and disconnects. The usb
        // variable keeps the old session so it can still be checked after the table drops it.
        comm.closeSession(sn);
        assertEquals(1, sent(HoboTalkCommandDefinition.CLOSE_HT_SYS));
        assertEquals((byte) -1, usb.getAttribute("DEVICE_SESSION_ID"));
        assertFalse(usb.isConnected());
        // the table entry goes in sessionClosed, which MINA runs just after it completes the close future
        for (int i = 0; i < 100 && comm.hasSession(sn); i++) {
            Thread.sleep(10);
        }
        assertFalse(comm.hasSession(sn));
    }

    @Test
    public void accessoryFlagsAndUnitsFollowTheAppProperties() {
        assertEquals(Boolean.FALSE, ctx.getEntityManager().getAccessory(Entities.DEVICE_HOST));
        assertFalse(comm.prefersUsUnits());

        props.setProperty("hoboware.enable.sethostip", "true");
        props.setProperty("hoboware.enable.setapn", "true");
        // The dealer flag is given as upper-case TRUE here. CELL_XFACE stays false with this value
        // and turns true only with the lower-case true set below, while us.units accepts TRUE.
        props.setProperty("hoboware.enable.dealer", "TRUE");
        props.setProperty("hoboware.enable.debug.actions", "true");
        props.setProperty("us.units", "TRUE");
        reconnect();
        assertEquals(Boolean.TRUE, ctx.getEntityManager().getAccessory(Entities.DEVICE_HOST));
        assertEquals(Boolean.FALSE, ctx.getEntityManager().getAccessory(Entities.CELL_XFACE));
        assertEquals(Boolean.TRUE, ctx.getEntityManager().getAccessory(Entities.LOCAL_OFFLOAD));
        assertTrue(comm.prefersUsUnits());

        props.setProperty("hoboware.enable.dealer", "true");
        reconnect();
        assertEquals(Boolean.TRUE, ctx.getEntityManager().getAccessory(Entities.CELL_XFACE));
    }

    /** With no driver, or a driver that cannot open the logger, DeviceComm throws. */
    @Test
    public void deviceCommWithoutAnOpenableDriverIsRefused() {
        comm.close();
        // comm is set to null so the base class's teardown skips close for a DeviceComm that was
        // never built.
        comm = null;
        device.setOpenRefused(true);
        // Each pass puts one driver in the bridge singleton; the second pass uses null.
        for (MacUSBDriverXface driver : new MacUSBDriverXface[] { device, null }) {
            HobowareBridge.getInstance().setUsbDriver(driver);
            try {
                new DeviceComm();
                fail("started with driver " + driver);
            } catch (IllegalStateException e) {
                // refused
            }
        }
    }

    @Test
    public void sessionIdFromTheHostStartsOpen() {
        // The parameters are changed in place in the bridge and then read by the new DeviceComm.
        HobowareBridge.getInstance().getDeviceSessionParams().sessionId = 0x35;
        reconnect();
        assertTrue(ctx.isSystemProtocolOpen());
        assertEquals((byte) 0x35, session().getAttribute("DEVICE_SESSION_ID"));
        // Because the session is already open, open sends no SESSION_OPEN_WITH_PROTOCOL_DATA and
        // only the keepalive's GET_SYSID is counted.
        assertTrue(helper().open(OpenMode.PROTOBUF));
        helper().sendKeepaliveNow();
        assertEquals(0, sent(HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA));
        assertEquals(1, sent(HoboTalkCommandDefinition.GET_SYSID));
    }

    @Test
    public void sessionHeldByAnotherClientIsTakenOverOnTheRetry() {
        device.setSessionHeldByOther(true);
        // The first request is refused because another client holds the session; the retry takes
        // it over, so the device counts two requests.
        assertTrue(helper().open(OpenMode.PROTOBUF));
        assertEquals(2, sent(HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA));
    }

    /** Error 2 is retried once; 3 and 4 are not; an unknown code closes and crashes. */
    @Test
    public void otherOpenFailuresEndInTheirFailedStates() {
        // Each case pairs a failure code with the number of open requests expected. Code 2 gives 2
        // requests (the first try and one retry) and ends in OpenFailedDeadcomm; code 9 gives one
        // request and ends in Closed.
        int[][] cases = { { 2, 2 }, { 3, 1 }, { 4, 1 }, { 9, 1 } };
        String[] states = { "OpenFailedDeadcomm", "OpenFailedInitcomm", "OpenFailedBusycomm", "Closed" };
        for (int i = 0; i < cases.length; i++) {
            // The device's counter runs on across the loop, so the difference from before counts
            // only this case's requests.
            int before = sent(HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA);
            device.setOpenFailureCode(cases[i][0]);
            assertFalse(helper().open(OpenMode.PROTOBUF));
            assertEquals(states[i], state());
            assertEquals(cases[i][1], sent(HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA) - before);
        }
        assertEquals(CommException.Reason.UNSPECIFIED, ctx.getCommCrashReason());
    }

    @Test
    public void classicOpenTakesTheSessionIdFromTheKnockKnockReply() {
        device.setSessionHeldByOther(true);
        // In classic mode a session held by another client is not taken over: open fails and the
        // context crashes with UNSPECIFIED.
        assertFalse(helper().open(OpenMode.CLASSIC));
        assertEquals(CommException.Reason.UNSPECIFIED, ctx.getCommCrashReason());

        device.setSessionHeldByOther(false);
        // Without clearing the crash, the next open would fail without reaching the device, as the
        // last test shows.
        ctx.clearCommCrashed();
        assertTrue(helper().open(OpenMode.CLASSIC));
        assertFalse(helper().isInProtobufMode());
        // In classic mode the session id is the second byte of the reply's payload, not a header
        // address.
        byte id = helper().getOpenReply().getPayloadBytes()[1];
        assertTrue(id != 0);
        assertEquals(id, session().getAttribute("DEVICE_SESSION_ID"));
        // This count covers both classic opens together.
        assertEquals(2, sent(HoboTalkCommandDefinition.OPEN_HT_SYS));
    }

    @Test
    public void silentDeviceCrashesTheContextUntilCleared() {
        device.setSilent(true);
        assertFalse(helper().open(OpenMode.PROTOBUF));
        // A device that never answers crashes the context with reason TIMEOUT.
        assertTrue(ctx.isCommCrashed());
        assertEquals(CommException.Reason.TIMEOUT, ctx.getCommCrashReason());

        device.setSilent(false);
        // Although the device answers again, open fails while the context is crashed, and the
        // device has counted no open request.
        assertFalse(helper().open(OpenMode.PROTOBUF));
        assertEquals(0, sent(HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA));
        ctx.clearCommCrashed();
        assertTrue(helper().open(OpenMode.PROTOBUF));
    }
}
