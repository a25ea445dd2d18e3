package com.quanora.devicecomm;

import static org.junit.Assert.assertEquals;

import com.quanora.devicecomm.protocol.ProtocolHandler;
import com.quanora.devicecomm.task.entityloader.EntityLoaderTask;
import com.quanora.devicecomm.usb.driver.HobowareBridge;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;

import sim.SimulatedRx3000;

/**
 * Does the host's part for each test: the simulated RX3000 as USB driver, the session
 * parameters and the app properties in the bridge, then a new DeviceComm.
 */
public abstract class SimulatedDeviceTestBase {

    protected SimulatedRx3000 device;
    protected Properties props = new Properties();
    protected String sn;
    protected DeviceComm comm;
    protected DeviceContext ctx;

    @Before
    public void connect() {
        device = new SimulatedRx3000();
        sn = device.getConfigRecord(0).getInfo().getSerialNumber();
        HobowareBridge.reset();
        HobowareBridge bridge = HobowareBridge.getInstance();
        bridge.setUsbDriver(device);
        HobowareBridge.UsbSessionParams params = new HobowareBridge.UsbSessionParams();
        params.serialNumber = sn;
        params.deviceHandle = 1;
        params.sessionId = -1;
        bridge.setDeviceSessionParams(params);
        bridge.setAppProperties(props);
        comm = new DeviceComm();
        ctx = comm.getDeviceContext(sn);
    }

    @After
    public void disconnect() {
        if (comm != null) {
            comm.close();
        }
        HobowareBridge.reset();
        // loadAll sets it from the longest analog excitation; it is process-wide
        ProtocolHandler.setMeasurementTimeout(ProtocolHandler.DEFAULT_MEASUREMENT_TIMEOUT);
    }

    /** The host's order: initUser, then loadAll. */
    protected EntityLoaderTask load(boolean prefersUsUnits) throws Exception {
        EntityLoaderTask loader = new EntityLoaderTask(ctx);
        loader.initUser(prefersUsUnits);
        assertEquals(EntityLoaderTask.LoadResult.LOAD_SUCCESS, loader.loadAll());
        return loader;
    }
}
