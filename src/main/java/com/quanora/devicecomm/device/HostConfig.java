/*
 * Describes a remote host as either a domain name or an IPv4 address, together with a TCP port and
 * a UDP port. The domainNameBased flag chooses which of the two forms counts, yet both fields can
 * hold values at once. The copy constructor duplicates the string and the address array, so a copy
 * never shares its array with the source. The plain getters and setters store and return the array
 * reference as given.
 */
package com.quanora.devicecomm.device;

import com.quanora.util.net.NetUtilities;

import java.util.Arrays;

public class HostConfig
{
    private boolean domainNameBased;
    private String  domainName;
    private int[]   ipAddress;
    private int     tcpPort;
    private int     udpPort;

    public HostConfig()
    {}

    public HostConfig(HostConfig source)
    {
        // The assert only runs when assertions are enabled; otherwise a null source fails with
        // NullPointerException at the first getter call.
        assert (null != source);

        domainNameBased = source.isDomainNameBased();
        domainName = (null == source.getDomainName() ? null : new String(source.getDomainName()));
        // Copies using the source array's own length, so an address of any length is duplicated
        // whole.
        ipAddress = (null == source.getIpAddress() ? null : Arrays.copyOf(source.getIpAddress(),
                source.getIpAddress().length));
        tcpPort = source.getTcpPort();
        udpPort = source.getUdpPort();
    }

    public boolean isDomainNameBased()
    {
        return domainNameBased;
    }

    public void setDomainNameBased(boolean domainNameBased)
    {
        this.domainNameBased = domainNameBased;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    public int[] getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(int[] ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public int getTcpPort()
    {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort)
    {
        this.tcpPort = tcpPort;
    }

    public int getUdpPort()
    {
        return udpPort;
    }

    public void setUdpPort(int udpPort)
    {
        this.udpPort = udpPort;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("HostConfig {");
        sb.append(" domainNameBased? ");
        sb.append(isDomainNameBased());
        // Only the form chosen by the flag is printed; with the flag true, an IP address that is
        // also set does not appear.
        if (isDomainNameBased())
        {
            sb.append(", domainName: ");
            sb.append(getDomainName());
        }
        else
        {
            sb.append(", ipAddress: ");
            sb.append(NetUtilities.asIpv4String(getIpAddress()));
        }
        sb.append(", tcpPort: ");
        sb.append(getTcpPort());
        sb.append(", udpPort: ");
        sb.append(getUdpPort());
        sb.append("\n}");
        return sb.toString();
    }
}
