/*
 * Ethernet form of the shared interface configuration. Every addressing field lives in
 * NetXfaceConfig, and this class only fixes the interface type to ETHERNET and builds a summary
 * string.
 */
package com.quanora.devicecomm.device;

import com.quanora.util.net.NetUtilities;

public class EthernetConfig extends NetXfaceConfig
{
    public EthernetConfig()
    {
        super();
    }

    /**
     * Delegates fully to the base copy constructor, which copies each address array instead of
     * sharing it.
     */
    public EthernetConfig(EthernetConfig source)
    {
        super(source);
    }

    @Override
    public Type getInterfaceType()
    {
        return Type.ETHERNET;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("EthernetConfig {");
        sb.append(" uid: ");
        sb.append(getUid());
        sb.append(", I/F type: ");
        sb.append(getInterfaceType());
        sb.append(" addressSource: ");
        sb.append(getAddressSource());
        sb.append(", ipAddress: ");
        // Only the IP address is printed; netmask, gateway and DNS addresses are left out of the
        // summary.
        sb.append(NetUtilities.asIpv4String(getIpAddress()));
        sb.append("\n}");
        return sb.toString();
    }
}
