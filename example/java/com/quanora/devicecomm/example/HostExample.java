/*
 * Plays the host program against the simulated RX3000. It fills the HobowareBridge singleton with
 * the USB driver, the session parameters and the app properties before creating DeviceComm, which
 * reads what the bridge holds when it is constructed. The DeviceContext for the device's serial
 * number then drives the work in the host's order: initUser, then loadAll, then the facades' find
 * calls, DataCollectionTask and DataOffloadTask. It ends with closeSession, then close.
 */
package com.quanora.devicecomm.example;

import com.quanora.aurora.entity.DeviceSensors;
import com.quanora.devicecomm.DeviceComm;
import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.entity.CellularConfigFacade;
import com.quanora.devicecomm.entity.DeviceFacade;
import com.quanora.devicecomm.entity.DeviceHostFacade;
import com.quanora.devicecomm.entity.EthernetXfaceFacade;
import com.quanora.devicecomm.entity.WifiXfaceFacade;
import com.quanora.devicecomm.task.DataCollectionTask;
import com.quanora.devicecomm.task.DataOffloadTask;
import com.quanora.devicecomm.task.entityloader.EntityLoaderTask;
import com.quanora.devicecomm.usb.driver.HobowareBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import sim.SimulatedRx3000;

/**
 * Does the host program's part (what HOBOware does): hands the USB driver, the session parameters
 * and the app properties to the bridge, creates DeviceComm and runs the tasks on the device. The
 * driver here is the simulated RX3000 from stubs/, in place of the native USB driver.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        // WARN on the root logger keeps the debug lines of the codec and the proxy builder out of
        // the console, so only the printed results show.
        Logger.getRootLogger().setLevel(Level.WARN);

        SimulatedRx3000 device = new SimulatedRx3000();
        String sn = device.getConfigRecord(0).getInfo().getSerialNumber();
        HobowareBridge bridge = HobowareBridge.getInstance();
        bridge.setUsbDriver(device);
        HobowareBridge.UsbSessionParams params = new HobowareBridge.UsbSessionParams();
        params.serialNumber = sn;
        params.deviceHandle = 1;
        // A session id of -1 means the host gives none, so the context starts with its system
        // protocol closed; a host-given id starts it open.
        params.sessionId = -1;
        bridge.setDeviceSessionParams(params);
        Properties props = new Properties();
        // Set to true, this makes the entity manager mark DEVICE_HOST as available; with empty
        // properties it is marked unavailable.
        props.setProperty("hoboware.enable.sethostip", "true");
        props.setProperty("hoboware.enable.debug.actions", "true");
        bridge.setAppProperties(props);

        DeviceComm comm = new DeviceComm();
        DeviceContext ctx = comm.getDeviceContext(sn);
        EntityLoaderTask loader = new EntityLoaderTask(ctx);
        // initUser must come before loadAll. The unit choice feeds the host-side transfer
        // functions, for example degF rather than degC for an analog temperature sensor.
        loader.initUser(comm.prefersUsUnits());
        System.out.println("Load: " + loader.loadAll());
        System.out.println("Device " + new DeviceFacade(ctx).find().getSerialNumber()
                + ", state " + new DeviceFacade(ctx).findAccessory());
        System.out.println("HOBOlink host: " + new DeviceHostFacade(ctx).find());
        System.out.println("Wi-Fi: " + new WifiXfaceFacade(ctx).find());
        System.out.println("Cellular: " + new CellularConfigFacade(ctx).find());
        System.out.println("Ethernet: " + new EthernetXfaceFacade(ctx).find());

        // Each sensor's latest reading is stored as its last data point, which the loop below
        // prints.
        new DataCollectionTask(ctx).updateSensorData();
        for (DeviceSensors ds : new DeviceFacade(ctx).find().getDeviceSensorsCollection()) {
            System.out.println("Sensor " + ds.getUid() + ": " + ds.getSensorId().getLastDataPoint());
        }

        Path offload = new DataOffloadTask(ctx).offloadAll();
        System.out.println("Offloaded to " + offload + " (" + Files.size(offload) + " bytes)");

        comm.closeSession(sn);
        comm.close();
    }
}
