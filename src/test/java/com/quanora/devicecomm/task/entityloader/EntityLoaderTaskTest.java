/*
 * Checks what EntityLoaderTask builds from the simulated device. initUser sets up the local user,
 * and loadAll fills the cache with the deployment, device, device state, host, module, Wi-Fi,
 * cellular and sensor entities that the facades then return. Loading goes through load(boolean)
 * from the base class: the initUser test passes true and gets US units, while the others pass
 * false. Sensors keyed by UID and a shared measurement types facade back the sensor checks. The
 * last test drives the simulated device into one failure after another and expects a distinct
 * LoadResult for each.
 */
package com.quanora.devicecomm.task.entityloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceModules;
import com.quanora.aurora.entity.DeviceSensors;
import com.quanora.aurora.entity.Devices;
import com.quanora.aurora.entity.Users;
import com.quanora.aurora.entity.manager.MeasurementTypesFacade;
import com.quanora.aurora.util.user.UserUtilities;
import com.quanora.devicecomm.SimulatedDeviceTestBase;
import com.quanora.devicecomm.device.CellularConfig;
import com.quanora.devicecomm.device.DeviceState;
import com.quanora.devicecomm.device.HostConfig;
import com.quanora.devicecomm.device.MemoryModel;
import com.quanora.devicecomm.device.NetXfaceConfig;
import com.quanora.devicecomm.device.WifiConfig;
import com.quanora.devicecomm.entity.CellularConfigFacade;
import com.quanora.devicecomm.entity.DeploymentsFacade;
import com.quanora.devicecomm.entity.DeviceEntityManager.Entities;
import com.quanora.devicecomm.entity.DeviceFacade;
import com.quanora.devicecomm.entity.DeviceHostFacade;
import com.quanora.devicecomm.entity.UsersFacade;
import com.quanora.devicecomm.entity.WifiXfaceFacade;
import com.quanora.devicecomm.protocol.ProtocolHandler;
import com.quanora.devicecomm.task.entityloader.EntityLoaderTask.LoadResult;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.logger.OLoggerV3;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * initUser and loadAll against the simulated RX3000 (data file sim/rx3000.txtpb), read back
 * through the facades.
 */
public class EntityLoaderTaskTest extends SimulatedDeviceTestBase {

    /**
     * The sensor checks use assertSame against this facade's findById, so the loader is expected
     * to attach the very instances the facade returns, not equal copies.
     */
    private final MeasurementTypesFacade types = new MeasurementTypesFacade();

    /**
     * Keys the device's whole sensor collection, not only the active sensors, by UID in a TreeMap.
     * Values therefore come out in ascending UID order, which the parallel arrays in the first
     * test rely on.
     */
    private Map<Integer, DeviceSensors> sensors() {
        Map<Integer, DeviceSensors> sensors = new TreeMap<Integer, DeviceSensors>();
        for (DeviceSensors ds : new DeviceFacade(ctx).find().getDeviceSensorsCollection()) {
            sensors.put(ds.getUid(), ds);
        }
        return sensors;
    }

    @Test
    public void loadAllBuildsDeploymentDeviceModulesSensorsAndSettings() throws Exception {
        // The loader is kept so its sensor load failures can be read after the load.
        EntityLoaderTask loader = load(false);

        Deployments deployment = new DeploymentsFacade(ctx).find();
        Devices logger = new DeviceFacade(ctx).find();
        // The deployment points at the very device object the device facade finds, and at the user
        // the entity manager caches.
        assertSame(logger, deployment.getDeviceId());
        assertEquals("Simulated station", deployment.getDescription());
        assertTrue(deployment.isWrapEnabled());
        assertEquals("Logging", deployment.getCurrentStatus());
        assertSame(ctx.getEntityManager().getEntity(Entities.USER), deployment.getUserId());
        assertEquals("RX3000", logger.getProductId().getProductCode());
        assertEquals(sn, logger.getSerialNumber());
        assertEquals("1.4.0", logger.getFirmwareVersion());
        assertEquals("007", logger.getCommPlanId().getPlanNum());

        DeviceState state = new DeviceFacade(ctx).findAccessory();
        MemoryModel memory = state.getMemoryModel();
        assertEquals(Arrays.asList(512, 8192, 0x1B10, 0xA40, 1), Arrays.asList(memory.getPageSize(),
                memory.getMemorySize(), memory.getFirstWriteAddress(), memory.getNextWriteAddress(),
                memory.getWrapCount()));
        assertEquals(OLoggerV3.StationState.STARTED, state.getActivationState());
        assertTrue(state.toString().contains("ARM_POWER_UP"));
        // Because it is compared with System.currentTimeMillis() / 1000, the state's current time
        // has to be in seconds since the epoch; the 60 s window allows for the load having run a
        // little earlier.
        assertTrue(Math.abs(state.getCurrentTime() - System.currentTimeMillis() / 1000) < 60);

        HostConfig host = new DeviceHostFacade(ctx).find();
        assertTrue(host.isDomainNameBased());
        assertEquals("hobolink.example.com", host.getDomainName());
        assertEquals(Arrays.asList(4443, 4444), Arrays.asList(host.getTcpPort(), host.getUdpPort()));

        Map<Integer, DeviceModules> modules = new TreeMap<Integer, DeviceModules>();
        for (DeviceModules dm : logger.getActiveDeviceModulesCollection()) {
            modules.put(dm.getUid(), dm);
        }
        // Only active modules are collected here, and a later module with the same UID would
        // replace an earlier one in the map.
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4, 12)), modules.keySet());
        // RSSI 20 on the GSM scale
        assertEquals(-73, modules.get(3).getSignalStrength());
        // Passing an Integer makes both arguments objects, so assertEquals(Object, Object) is
        // chosen and a null interval fails the check instead of throwing.
        assertEquals(Integer.valueOf(300), modules.get(12).getLoggingInterval());
        // the analog module's 500 ms excitation plus the margin
        assertEquals(7500, ProtocolHandler.getMeasurementTimeout());

        WifiConfig wifi = new WifiXfaceFacade(ctx).find();
        // find hands out an object distinct from the cached entity, so edits stay out of the
        // cache; SettingsWriteTest expects a saved object to become the cached one.
        assertNotSame(ctx.getEntityManager().getEntity(Entities.WIFI_XFACE), wifi);
        assertEquals(1, wifi.getUid());
        assertEquals("sim-network", wifi.getSsid());
        assertEquals(WifiConfig.SecuritySuite.WPA2, wifi.getSecuritySuite());
        assertEquals("sim-passphrase", wifi.getSecurityKey());
        assertEquals(WifiConfig.SecurityKeyEncoding.PASSPHRASE, wifi.getSecurityKeyEncoding());
        assertEquals(NetXfaceConfig.AddressSource.DHCP, wifi.getAddressSource());

        CellularConfig cell = new CellularConfigFacade(ctx).find();
        // The cellular fields come back split into APN, user name, password and phone number.
        assertEquals(Arrays.asList("apn.example", "u", "p", "+15555550123"),
                Arrays.asList(cell.getApn(), cell.getUsername(), cell.getPassword(), cell.getPhoneNumber()));
        assertEquals(3, cell.getUid());

        // the smart sensor of unknown model is left out
        Map<Integer, DeviceSensors> sensors = sensors();
        // UID 11 is reported as a load failure rather than added, and no sensor is expected at UID
        // 7.
        assertEquals(new HashSet<Integer>(Arrays.asList(5, 6, 8, 9, 10)), sensors.keySet());
        assertEquals(Collections.singletonList(11), loader.getSensorLoadFailures());
        // The arrays line up with ascending UIDs 5, 6, 8, 9 and 10. Under load(false) the analog
        // temperature sensor at UID 10 gets type 3, while the initUser test expects type 4 with US
        // units.
        String[] products = {"NOSPEC-V-2.5", "NOSPEC-V-10", "S-TMB-M002", "RX3000-BATT", "ANALOG-TEMP"};
        int[] measurementTypes = {1, 1, 3, 5, 3};
        int i = 0;
        for (DeviceSensors ds : sensors.values()) {
            assertEquals(products[i], ds.getSensorId().getProductId().getProductCode());
            assertSame(types.findById(measurementTypes[i++]), ds.getSensorId().getMeasurementTypeId());
        }
        // the smart sensor's type comes from its header
        assertEquals(1, device.getReceivedCount(HoboTalkCommandDefinition.GET_SENSOR_HEADER));
        // linked to its module although the module's UID comes after it
        assertSame(modules.get(12), sensors.get(8).getDeviceModuleId());
        // Sensor 8 carries its notes and one scaled series, while sensor 5 has a null scaled
        // series collection rather than an empty one.
        assertEquals("Air temperature", sensors.get(8).getSensorNotes());
        assertEquals(1, sensors.get(8).getScaledSeriesCollection().size());
        assertNull(sensors.get(5).getScaledSeriesCollection());
    }

    @Test
    public void initUserHoldsOneLocalUserWhoseUsUnitsPickUsMeasures() throws Exception {
        // Loading with true gives the US units preference that is checked below.
        load(true);
        Users user = (Users) ctx.getEntityManager().getEntity(Entities.USER);
        // Both lookups, by the loader's fixed USER_ID and by user name, must return the very user
        // the entity manager caches.
        assertSame(user, new UsersFacade().findById(UserEntityLoader.USER_ID));
        assertSame(user, new UsersFacade().findByUserName("Hobolocal"));
        assertEquals("US (imperial)", UserUtilities.unitsPreference(user).getPreferenceChoiceId().getPreferenceChoice());
        // degF for the analog temperature sensor (degC with SI units)
        assertSame(types.findById(4), sensors().get(10).getSensorId().getMeasurementTypeId());
    }

    @Test
    public void loadAllReportsBusyNoDataAndNoComm() throws Exception {
        // This test builds its own loader and runs initUser(false) before any loadAll, instead of
        // using load from the base class.
        EntityLoaderTask loader = new EntityLoaderTask(ctx);
        loader.initUser(false);
        // With the simulated device failing the open with code 2, loadAll returns LOAD_BUSY rather
        // than throwing.
        device.setOpenFailureCode(2);
        assertEquals(LoadResult.LOAD_BUSY, loader.loadAll());

        device.setOpenFailureCode(0);
        // Once the open succeeds, a device that withholds its config gives LOAD_NODATA.
        device.setConfigWithheld(true);
        assertEquals(LoadResult.LOAD_NODATA, loader.loadAll());

        // The config is still withheld here, yet with the protocol closed and the device silent
        // the expected result is LOAD_NOCOMM, so a failure to communicate is reported ahead of
        // missing data.
        ctx.getSystemProtocolHelper().close(false);
        device.setSilent(true);
        assertEquals(LoadResult.LOAD_NOCOMM, loader.loadAll());
    }
}
