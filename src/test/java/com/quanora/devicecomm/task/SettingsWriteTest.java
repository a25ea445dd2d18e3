/*
 * Checks that edits to the Wi-Fi, cellular and host entities, saved through their facades, reach
 * the simulated device's config records and come back from a fresh load. It also checks that
 * failed saves throw and leave both the cached entities and the device records as they were. Each
 * test first loads through the base class with load(false), takes the entity from a facade's find,
 * edits it and calls save. It then either reads the device record directly through moduleSettings
 * or getConfigRecord, or calls reload and reads through a new facade. Each save path shown, good
 * or failed, is expected to leave the keepalive scheduler enabled.
 */
package com.quanora.devicecomm.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.devicecomm.SimulatedDeviceTestBase;
import com.quanora.devicecomm.device.CellularConfig;
import com.quanora.devicecomm.device.HostConfig;
import com.quanora.devicecomm.device.NetXfaceConfig;
import com.quanora.devicecomm.device.WifiConfig;
import com.quanora.devicecomm.entity.CellularConfigFacade;
import com.quanora.devicecomm.entity.DeviceEntityManager.Entities;
import com.quanora.devicecomm.entity.DeviceFacade;
import com.quanora.devicecomm.entity.DeviceHostFacade;
import com.quanora.devicecomm.entity.WifiXfaceFacade;
import com.quanora.devicecomm.task.entityloader.EntityLoaderTask;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.payload.proto.CellModemPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.WifiPb;

import java.util.Arrays;

import org.junit.Test;

/** Saves through the config facades to the simulated RX3000, read back by a new loadAll. */
public class SettingsWriteTest extends SimulatedDeviceTestBase {

    /** The host's reload: a new loadAll while the system protocol is still open. */
    private void reload() throws Exception {
        // A new EntityLoaderTask rebuilds the cached entities from what the device now holds, so
        // read-backs after it show what was written rather than what was edited in memory. Any
        // result other than LOAD_SUCCESS stops the test here instead of showing up later as a
        // value mismatch.
        assertEquals(EntityLoaderTask.LoadResult.LOAD_SUCCESS, new EntityLoaderTask(ctx).loadAll());
    }

    /**
     * Reads the module record straight from the simulated device, bypassing the entity cache, so
     * assertions see what a save actually sent. UID 1 is the Wi-Fi module and UID 3 the cellular
     * one, as EntityLoaderTaskTest asserts.
     */
    private ConfigPb.ModuleSettings moduleSettings(int uid) {
        return device.getConfigRecord(uid).getSettings().getExtension(ConfigPb.ModuleSettings.module);
    }

    @Test
    public void wifiSaveSendsPassphraseOnlyWhenChangedAndReloads() throws Exception {
        load(false);
        WifiXfaceFacade facade = new WifiXfaceFacade(ctx);
        WifiConfig wifi = facade.find();
        wifi.setSsid("field-net");
        wifi.setSecuritySuite(WifiConfig.SecuritySuite.WEP);
        wifi.setSecurityKeyEncoding(WifiConfig.SecurityKeyEncoding.INTEGER);
        wifi.setWepKeyClass(WifiConfig.WepKeyClass.WEP64);
        wifi.setSecurityKey("0123456789");
        wifi.setAddressSource(NetXfaceConfig.AddressSource.STATIC);
        wifi.setIpAddress(new int[] {192, 0, 2, 60});
        wifi.setNetmask(new int[] {255, 255, 255, 0});
        wifi.setGatewayAddress(new int[] {192, 0, 2, 1});
        wifi.setPrimaryDnsAddress(new int[] {192, 0, 2, 53});
        wifi.setSecondaryDnsAddress(new int[] {192, 0, 2, 54});
        // This first save has the Wi-Fi change flag unset, and the check below expects the stored
        // passphrase to still be the one from the loaded data; the other edits are only verified
        // after the reload.
        facade.save(wifi);
        // The saved object itself becomes the cached Wi-Fi entity, whereas find, per
        // EntityLoaderTaskTest, hands out an object distinct from the cache.
        assertSame(wifi, ctx.getEntityManager().getEntity(Entities.WIFI_XFACE));
        assertTrue(ctx.getSystemProtocolHelper().isKeepaliveSchedulerEnabled());
        // not marked changed: the device keeps its passphrase
        assertEquals("sim-passphrase", moduleSettings(1).getExtension(WifiPb.WifiModuleSettings.wifi).getPassphrase());

        // Setting the flag is what lets the second save carry the new WEP key, which the reload
        // then returns as the security key along with the other edits.
        wifi.setWifiChanged(true);
        facade.save(wifi);
        reload();
        WifiConfig back = new WifiXfaceFacade(ctx).find();
        assertEquals("field-net", back.getSsid());
        assertEquals(WifiConfig.SecuritySuite.WEP, back.getSecuritySuite());
        assertEquals(WifiConfig.SecurityKeyEncoding.INTEGER, back.getSecurityKeyEncoding());
        assertEquals(WifiConfig.WepKeyClass.WEP64, back.getWepKeyClass());
        assertEquals("0123456789", back.getSecurityKey());
        assertEquals(NetXfaceConfig.AddressSource.STATIC, back.getAddressSource());
        // Addresses are four-element int arrays, one element per octet, so assertArrayEquals
        // compares them element by element.
        assertArrayEquals(new int[] {192, 0, 2, 60}, back.getIpAddress());
        assertArrayEquals(new int[] {255, 255, 255, 0}, back.getNetmask());
        assertArrayEquals(new int[] {192, 0, 2, 1}, back.getGatewayAddress());
        assertArrayEquals(new int[] {192, 0, 2, 53}, back.getPrimaryDnsAddress());
        assertArrayEquals(new int[] {192, 0, 2, 54}, back.getSecondaryDnsAddress());
    }

    @Test
    public void cellularSaveWritesApnTextAndPhoneWhenGivenAndReloads() throws Exception {
        load(false);
        CellularConfigFacade facade = new CellularConfigFacade(ctx);
        CellularConfig cell = facade.find();
        cell.setApn("internet.example");
        cell.setUsername("field");
        cell.setPassword("secret");
        cell.setPhoneNumber("+15555550199");
        // The three text fields are joined into the single APN string of module 3 in the form
        // apn;username=<user>;password=<password>, which the next assertion expects for the values
        // just set.
        facade.save(cell);
        CellModemPb.CellModemModuleSettings stored = moduleSettings(3).getExtension(CellModemPb.CellModemModuleSettings.cell);
        assertEquals("internet.example;username=field;password=secret", stored.getAPN());

        // An empty phone number on this second save is expected not to overwrite the stored one:
        // after the reload the number from the first save is still there, and the joined APN
        // string is split back into APN, user name and password.
        cell.setPhoneNumber("");
        facade.save(cell);
        reload();
        CellularConfig back = new CellularConfigFacade(ctx).find();
        assertEquals(Arrays.asList("internet.example", "field", "secret", "+15555550199"),
                Arrays.asList(back.getApn(), back.getUsername(), back.getPassword(), back.getPhoneNumber()));
    }

    @Test
    public void hostSaveWritesAddressAndPortsToTheDeviceRecordAndReloads() throws Exception {
        load(false);
        DeviceHostFacade facade = new DeviceHostFacade(ctx);
        HostConfig host = facade.find();
        // With domain-name mode off, the save sends the IP address instead of a name; the ports go
        // into the device record and are read back after the reload.
        host.setDomainNameBased(false);
        host.setIpAddress(new int[] {192, 0, 2, 80});
        host.setTcpPort(5000);
        host.setUdpPort(5001);
        facade.save(host);
        reload();
        HostConfig back = new DeviceHostFacade(ctx).find();
        assertFalse(back.isDomainNameBased());
        assertArrayEquals(new int[] {192, 0, 2, 80}, back.getIpAddress());
        assertEquals(Arrays.asList(5000, 5001), Arrays.asList(back.getTcpPort(), back.getUdpPort()));
        // the comm plan, not sent, stays
        assertEquals("007", new DeviceFacade(ctx).find().getCommPlanId().getPlanNum());

        // With domain-name mode on, the name goes into the address field of the device record (UID
        // 0), which is checked directly on the device without a reload.
        host.setDomainNameBased(true);
        host.setDomainName("link.example.org");
        facade.save(host);
        assertEquals("link.example.org", device.getConfigRecord(0).getSettings()
                .getExtension(ConfigPb.DeviceSettings.device).getHobolinkConfig().getHobolinkAddr());
    }

    @Test
    public void refusedSetConfigThrowsAndKeepsCacheAndDevice() throws Exception {
        load(false);
        CellularConfigFacade facade = new CellularConfigFacade(ctx);
        CellularConfig cell = facade.find();
        cell.setApn("internet.example");
        // cellular settings for the Wi-Fi module
        cell.setUid(1);
        // Captured before the failed save; protobuf messages compare by value, so the later
        // assertEquals shows the record was left unchanged.
        ConfigPb.ConfigRecord wifiRecord = device.getConfigRecord(1);
        try {
            facade.save(cell);
            fail();
        } catch (RuntimeException e) {
            // The facade wraps the failure, so the device's refusal text is on the cause, not on
            // the thrown exception itself.
            assertEquals("SetConfig command failed", e.getCause().getMessage());
        }
        // The cache still holds the APN from the loaded data, because the edit lived only in the
        // object taken from find.
        assertEquals("apn.example", facade.find().getApn());
        assertEquals(wifiRecord, device.getConfigRecord(1));
        assertTrue(ctx.getSystemProtocolHelper().isKeepaliveSchedulerEnabled());
    }

    /** Saves that cannot open the system protocol, or whose exchange fails, throw; keepalives resume. */
    @Test
    public void failedSavesThrowKeepTheCacheAndResumeKeepalives() throws Exception {
        load(false);
        WifiXfaceFacade wifiFacade = new WifiXfaceFacade(ctx);
        CellularConfigFacade cellFacade = new CellularConfigFacade(ctx);
        DeviceHostFacade hostFacade = new DeviceHostFacade(ctx);
        WifiConfig wifi = wifiFacade.find();
        CellularConfig cell = cellFacade.find();
        HostConfig host = hostFacade.find();
        wifi.setSsid("field-net");
        cell.setApn("internet.example");
        host.setTcpPort(5000);
        // Held as Runnables so the same three saves can be run under both failure conditions
        // below; each lambda captures its edited entity.
        Runnable[] saves = { () -> wifiFacade.save(wifi), () -> cellFacade.save(cell), () -> hostFacade.save(host) };

        // The protocol is closed and the simulated device is set to fail its next open, so each
        // save's own attempt to open fails and its cause message starts with the not-open text.
        ctx.getSystemProtocolHelper().close(false);
        device.setOpenFailureCode(3);
        for (Runnable save : saves) {
            try {
                save.run();
                fail("saved without an open system protocol");
            } catch (RuntimeException e) {
                assertTrue(e.getCause().getMessage().startsWith("System protocol not open"));
            }
        }
        // The open failure is cleared and the protocol reopened in PROTOBUF mode, then the device
        // is silenced so the exchange gets no answer. Any RuntimeException passes here, but the
        // keepalive scheduler must be on again after each save.
        device.setOpenFailureCode(0);
        assertTrue(ctx.getSystemProtocolHelper().open(SystemProtocolHelper.OpenMode.PROTOBUF));
        device.setSilent(true);
        for (Runnable save : saves) {
            try {
                save.run();
                fail("saved to a silent logger");
            } catch (RuntimeException e) {
                assertTrue(ctx.getSystemProtocolHelper().isKeepaliveSchedulerEnabled());
            }
        }
        // None of the six failed saves reached the cache: SSID, APN and TCP port are still the
        // loaded values, not the edits.
        assertEquals(Arrays.asList("sim-network", "apn.example", 4443), Arrays.asList(wifiFacade.find().getSsid(),
                cellFacade.find().getApn(), hostFacade.find().getTcpPort()));
    }

    @Test
    public void startOpensTheSystemProtocolClassicOnce() {
        WifiSetupTask task = new WifiSetupTask(ctx);
        task.start();
        assertTrue(ctx.isSystemProtocolOpen());
        // The second start finds the protocol open and sends nothing, so the counts expect exactly
        // one OPEN_HT_SYS and no SESSION_OPEN_WITH_PROTOCOL_DATA.
        task.start();
        assertEquals(1, device.getReceivedCount(HoboTalkCommandDefinition.OPEN_HT_SYS));
        assertEquals(0, device.getReceivedCount(HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA));
    }
}
