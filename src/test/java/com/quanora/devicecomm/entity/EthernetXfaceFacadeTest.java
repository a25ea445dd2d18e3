/*
 * Tests EthernetXfaceFacade and XpicoSetupTask against the simulated RX3000 after loadAll. Saved
 * settings are checked through a second facade whose DEVICE_ONLY cache policy makes find read the
 * device again, so a value that reached only the cache would fail. The device's silent mode shows
 * when an answer came from the cache.
 */
package com.quanora.devicecomm.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.SimulatedDeviceTestBase;
import com.quanora.devicecomm.device.EthernetConfig;
import com.quanora.devicecomm.device.NetXfaceConfig.AddressSource;
import com.quanora.devicecomm.entity.DeviceEntityManager.CachePolicy;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.task.xpicosetup.XpicoSetupTask;

import java.util.Arrays;

import org.junit.Test;

public class EthernetXfaceFacadeTest extends SimulatedDeviceTestBase {

    /** A facade that reads the device on every find, as a later host session would. */
    private EthernetXfaceFacade fromDevice() {
        EthernetXfaceFacade facade = new EthernetXfaceFacade(ctx);
        // DEVICE_ONLY bypasses the entity cache, so each find goes to the device.
        facade.setCachePolicy(CachePolicy.DEVICE_ONLY);
        return facade;
    }

    @Test
    public void findReadsSetupRecords0And3() throws Exception {
        load(false);
        EthernetXfaceFacade facade = new EthernetXfaceFacade(ctx);
        EthernetConfig eth = facade.find();
        assertEquals(AddressSource.STATIC, eth.getAddressSource());
        assertArrayEquals(new int[] {192, 0, 2, 50}, eth.getIpAddress());
        assertArrayEquals(new int[] {255, 255, 255, 0}, eth.getNetmask());
        assertArrayEquals(new int[] {192, 0, 2, 1}, eth.getGatewayAddress());
        assertArrayEquals(new int[] {192, 0, 2, 53}, eth.getPrimaryDnsAddress());
        // a second find is answered from the cache
        device.setSilent(true);
        // The silent device answers nothing, so this value can only come from the cache filled by
        // the first find.
        assertArrayEquals(new int[] {192, 0, 2, 50}, facade.find().getIpAddress());
    }

    @Test
    public void saveStaticThenFindReadsItBack() throws Exception {
        load(false);
        EthernetXfaceFacade facade = new EthernetXfaceFacade(ctx);
        EthernetConfig eth = facade.find();
        eth.setIpAddress(new int[] {198, 51, 100, 7});
        eth.setNetmask(new int[] {255, 255, 240, 0});
        eth.setGatewayAddress(new int[] {198, 51, 100, 1});
        eth.setPrimaryDnsAddress(new int[] {198, 51, 100, 53});
        // save writes the static address, netmask, gateway and primary DNS to the device.
        facade.save(eth);

        EthernetConfig read = fromDevice().find();
        assertEquals(AddressSource.STATIC, read.getAddressSource());
        assertArrayEquals(new int[] {198, 51, 100, 7}, read.getIpAddress());
        assertArrayEquals(new int[] {255, 255, 240, 0}, read.getNetmask());
        assertArrayEquals(new int[] {198, 51, 100, 1}, read.getGatewayAddress());
        assertArrayEquals(new int[] {198, 51, 100, 53}, read.getPrimaryDnsAddress());
    }

    @Test
    public void saveDhcpWritesMarkerAddressAndReadsBackDhcp() throws Exception {
        load(false);
        EthernetXfaceFacade facade = new EthernetXfaceFacade(ctx);
        EthernetConfig eth = facade.find();
        eth.setAddressSource(AddressSource.DHCP);
        // Switching to DHCP writes a marker address into setup record 0 rather than a separate
        // flag. Its first four bytes show the marker, and a fresh read from the device turns it
        // back into DHCP.
        facade.save(eth);

        assertArrayEquals(new byte[] {0, 0, 5, 0}, Arrays.copyOf(device.getXpicoSetupRecord(0), 4));
        assertEquals(AddressSource.DHCP, fromDevice().find().getAddressSource());
    }

    /** The writes' replies lack the prompt (bad records), so the task sends a blank line to get it back. */
    @Test
    public void writeAnsweredWithoutPromptRestoresPrompt() throws Exception {
        load(false);
        XpicoSetupTask task = new XpicoSetupTask(ctx);
        EthernetConfig eth = new EthernetConfig();
        // startSetup must succeed before any read or write, and endSetup ends the setup
        // afterwards.
        assertTrue(task.startSetup());
        task.readEthernetConfig(eth);
        // Line noise makes the write replies arrive without the prompt. The XPICO_CONFIG context
        // still ends in AtPrompt after the task sends its blank line.
        device.setXpicoLineNoise(true);
        task.writeEthernetConfig(eth);
        SessionManager mgr = ctx.getSessionManager();
        assertEquals("AtPrompt", mgr.getProtocolContext(ProtocolFactory.Ids.XPICO_CONFIG,
                mgr.getSession(sn)).getStateId());
        task.endSetup();
    }
}
