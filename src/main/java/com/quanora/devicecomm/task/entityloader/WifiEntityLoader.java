/*
 * Builds an in-memory Wi-Fi device module entity from a protobuf config record and attaches it to
 * the deployment's device. It then converts the record's Wi-Fi settings into a WifiConfig
 * interface object and returns it. The record's uid goes to both objects, so the entity and the
 * interface config can be matched. No facade or database lookup is used; all entities are built by
 * hand.
 */
package com.quanora.devicecomm.task.entityloader;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceModules;
import com.quanora.aurora.entity.ModuleTypes;
import com.quanora.aurora.entity.Modules;
import com.quanora.aurora.entity.OnsetEntityEnums;
import com.quanora.devicecomm.device.NetXfaceConfig;
import com.quanora.devicecomm.device.WifiConfig;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.WifiPb;
import com.quanora.util.net.NetUtilities;

import org.apache.log4j.Logger;

/**
 * Class to load Wi-Fi-specific entities for a given device.
 */
public class WifiEntityLoader {
    private static Logger log = Logger.getLogger(WifiEntityLoader.class );


    /**
     * Creates the device module for Wi-Fi, and creates a Wifi device interface from config record.
     * @param deployment The deployment to connect the module to
     * @param configRecord The config record of the Wifi device module
     * @return The associated device interface config (as opporsed to entity object)
     * @throws Exception
     */
    public static WifiConfig readModuleConfig(Deployments deployment, ConfigPb.ConfigRecord configRecord) throws Exception {
        // create Wi-Fi device module
        ModuleTypes moduleType = new ModuleTypes();                                     // bare package entity
        // Id and name both come from the same Communications enum constant, so they stay
        // consistent.
        moduleType.setId(OnsetEntityEnums.ModuleType.Communications.getId());
        moduleType.setModuleType(OnsetEntityEnums.ModuleType.Communications.toString());
        // ---
        Modules module = new Modules();                         // bare package entity
        // Module id and code are taken from the WIFI enum constant, mirroring the module type
        // setup above.
        module.setId(OnsetEntityEnums.COMM_MODULE.WIFI.getId());
        module.setModuleTypes(moduleType);
        module.setModuleCode(OnsetEntityEnums.COMM_MODULE.WIFI.toString());
        // ---
        DeviceModules dm = new DeviceModules();             // bare package entity
        dm.setId(3);
        dm.setModuleId(module);
        // The same uid is given to the WifiConfig later, which ties the two objects together.
        dm.setUid(configRecord.getUid());

        // The serial number is copied only when the record carries component info; otherwise it
        // stays unset.
        if (configRecord.hasInfo()) {
            ConfigPb.ComponentInfo info = configRecord.getInfo();
            dm.setSerialNumber(info.getSerialNumber());
        }

        // set inactive if Wi-Fi module appears to have been removed or deleted
        boolean isActive = false;
        // With no status the module stays inactive; any status other than MISSING or DELETED makes
        // it active, e.g. MISSING gives false.
        if (configRecord.hasStatus()) {
            ConfigPb.ComponentStatus status = configRecord.getStatus();
            isActive = status != ConfigPb.ComponentStatus.MISSING && status != ConfigPb.ComponentStatus.DELETED; 
        }
        dm.setIsActive(isActive);
        // This changes the caller's deployment: its device now holds this Wi-Fi module.
        deployment.getDeviceId().setDeviceModule(dm);
        log.debug("Added device module for Wi-Fi");

        ConfigPb.ComponentSettings compSettings = null;
        if (configRecord.hasSettings()) {
            compSettings = configRecord.getSettings();
        }

        // Settings are nested extensions: component settings hold module settings, which hold the
        // Wi-Fi settings.
        ConfigPb.ModuleSettings moduleSettings = compSettings.getExtension(ConfigPb.ModuleSettings.module);
        WifiPb.WifiModuleSettings wifiSettings = moduleSettings.getExtension(WifiPb.WifiModuleSettings.wifi);

        WifiConfig xface = new WifiConfig();
        xface.setUid(configRecord.getUid());
        // Secondary DNS is marked as supported whatever the record says.
        xface.setSecondaryDnsSupported(true);
        xface.setSsid(wifiSettings.getSSID());
        // Each listed protobuf suite maps one-to-one; a value not listed here leaves the suite
        // unset.
        switch (wifiSettings.getSecuritySuite()) {
        case WIFI_WPA2:
            xface.setSecuritySuite(WifiConfig.SecuritySuite.WPA2);
            break;
        case WIFI_WPA:
            xface.setSecuritySuite(WifiConfig.SecuritySuite.WPA);
            break;
        case WIFI_WEP:
            xface.setSecuritySuite(WifiConfig.SecuritySuite.WEP);
            break;
        case WIFI_NO_SECURITY:
            xface.setSecuritySuite(WifiConfig.SecuritySuite.NONE);
            break;
        }
        // The passphrase is copied only when present, so the key can stay unset.
        if (wifiSettings.hasPassphrase()) {
            xface.setSecurityKey(wifiSettings.getPassphrase());
        }
        // As with the suite, an unlisted key type leaves the encoding unset.
        switch (wifiSettings.getKeyType()) {
        case WIFI_INTEGER_KEY:
            xface.setSecurityKeyEncoding(WifiConfig.SecurityKeyEncoding.INTEGER);
            break;
        case WIFI_PASSPHRASE_KEY:
            xface.setSecurityKeyEncoding(WifiConfig.SecurityKeyEncoding.PASSPHRASE);
            break;
        }
        // set WEP key class if key length matches one of the classes
        int keyLength = wifiSettings.getSecurityKeyLength();
        // The WEP class is picked by exact match against each class's keyLength; a length matching
        // neither leaves the class unset.
        if (keyLength == WifiConfig.WepKeyClass.WEP64.keyLength) {
            xface.setWepKeyClass(WifiConfig.WepKeyClass.WEP64);
        } else if (keyLength == WifiConfig.WepKeyClass.WEP128.keyLength) {
            xface.setWepKeyClass(WifiConfig.WepKeyClass.WEP128);
        }

        ConfigPb.NetworkingSettings netSettings = wifiSettings.getNetworkSettings();
        // In DHCP mode no address fields are copied; every other mode is treated as static.
        if (netSettings.getMode() == ConfigPb.NetworkMode.DHCP_IP) {
            xface.setAddressSource(NetXfaceConfig.AddressSource.DHCP);
        } else {
            xface.setAddressSource(NetXfaceConfig.AddressSource.STATIC);
            // Each address string is converted only when non-empty, so blank fields stay unset
            // rather than becoming a zero address.
            if (netSettings.getIP() != null && ! netSettings.getIP().isEmpty()) {
                xface.setIpAddress(NetUtilities.asIpv4Array(netSettings.getIP()));
            }
            if (netSettings.getNetmask() != null && ! netSettings.getNetmask().isEmpty()) {
                xface.setNetmask(NetUtilities.asIpv4Array(netSettings.getNetmask()));
            }
            if (netSettings.getGateway() != null && ! netSettings.getGateway().isEmpty()) {
                xface.setGatewayAddress(NetUtilities.asIpv4Array(netSettings.getGateway()));
            }
            if (netSettings.getPrimaryDNS() != null && ! netSettings.getPrimaryDNS().isEmpty()) {
                xface.setPrimaryDnsAddress(NetUtilities.asIpv4Array(netSettings.getPrimaryDNS()));
            }
            if (netSettings.getSecondaryDNS() != null && ! netSettings.getSecondaryDNS().isEmpty()) {
                xface.setSecondaryDnsAddress(NetUtilities.asIpv4Array(netSettings.getSecondaryDNS()));
            }
        }
        
        // The returned object holds the interface settings; the entity side was already stored on
        // the deployment.
        return xface;
    }

}
