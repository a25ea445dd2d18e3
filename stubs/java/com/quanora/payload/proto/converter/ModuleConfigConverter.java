// Stand-in for the maker's protobuf-to-entity converters (not available here): turns the config record of an OBUS or
// analog sensor module into a device module of the deployment's device.
package com.quanora.payload.proto.converter;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceModules;
import com.quanora.aurora.entity.Modules;
import com.quanora.aurora.entity.OnsetEntityEnums;
import com.quanora.aurora.entity.manager.ModuleTypesFacade;
import com.quanora.payload.proto.ConfigPb;

import org.apache.log4j.Logger;

public class ModuleConfigConverter {
    private Logger log;

    public ModuleConfigConverter(Logger log) {
        this.log = log;
    }

    /**
     * Builds the device module (UID, serial number, module, logging interval, excitation) and adds
     * it to the deployment's device, replacing a module with the same UID. A record without a
     * status counts as present; only a present module is active. The two flags are the maker's
     * persistence options; every caller passes false and, with no database here, they change
     * nothing.
     */
    public DeviceModules moduleConfigProto2Pojo(ConfigPb.ConfigRecord configRecord,
            ConfigPb.ModuleInfo info, ConfigPb.ModuleSettings settings, Deployments deployment,
            boolean persist, boolean merge) {
        OnsetEntityEnums.SENSOR_MODULE kind = info.getType() == ConfigPb.ModuleType.OBUS
                ? OnsetEntityEnums.SENSOR_MODULE.OBUS : OnsetEntityEnums.SENSOR_MODULE.ANALOG;
        Modules module = new Modules();
        module.setId(kind.getId());
        module.setModuleTypes(new ModuleTypesFacade().findById(
                OnsetEntityEnums.ModuleType.Sensors.getId()));
        module.setModuleCode(kind.toString());

        DeviceModules dm = new DeviceModules();
        dm.setModuleId(module);
        dm.setUid(configRecord.getUid());
        dm.setSerialNumber(configRecord.getInfo().getSerialNumber());
        dm.setIsActive(!configRecord.hasStatus()
                || configRecord.getStatus() == ConfigPb.ComponentStatus.PRESENT);
        if (settings.hasLoggingInterval()) {
            dm.setLoggingInterval(settings.getLoggingInterval());
        }
        dm.setUseExcitation((short) (settings.getUseExcitation() ? 1 : 0));
        dm.setExcitationMillis(settings.getExcitationMillis());

        deployment.getDeviceId().setDeviceModule(dm);
        log.debug("Converted " + kind + " module UID " + dm.getUid() + ", logging interval "
                + dm.getLoggingInterval() + " s, excitation " + dm.getUseExcitation() + " for "
                + dm.getExcitationMillis() + " ms");
        return dm;
    }
}
