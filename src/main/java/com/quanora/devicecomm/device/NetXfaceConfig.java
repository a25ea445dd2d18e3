package com.quanora.devicecomm.device;

import java.util.Arrays;

/**
 * All IP addresses are fields of 4 integers, expressed as a big-endian vector. 
 * Netmasks are vectored like IP addresses, but must contain a unique 
 * and contiguous run of binary '1's starting in the high order bit of the high-order byte.
 */
public abstract class NetXfaceConfig
{
    public enum AddressSource
    {
        STATIC, DHCP
    }

    public enum Type
    {
        ETHERNET, WIFI, CELLULAR
    }

    private AddressSource addressSource;
    private boolean       secondaryDnsSupported;
    private int[]         ipAddress;
    private int[]         gatewayAddress;
    private int[]         netmask;
    private int[]         primaryDnsAddress;
    private int[]         secondaryDnsAddress;
    private int           uid;

    public NetXfaceConfig()
    {}

    /**
     * Deep copy: every address array is duplicated, so the copy and its source never share arrays.
     */
    public NetXfaceConfig(NetXfaceConfig source)
    {
        assert (null != source);

        uid = source.getUid();
        addressSource = source.getAddressSource();
        secondaryDnsSupported = source.isSecondaryDnsSupported();
        ipAddress = (null == source.getIpAddress() ? null : Arrays.copyOf(source.getIpAddress(), source.getIpAddress().length));
        gatewayAddress = (null == source.getGatewayAddress() ? null : Arrays.copyOf(source.getGatewayAddress(), source.getGatewayAddress().length));
        netmask = (null == source.getNetmask() ? null : Arrays.copyOf(source.getNetmask(), source.getNetmask().length));
        primaryDnsAddress = (null == source.getPrimaryDnsAddress() ? null : Arrays.copyOf(source.getPrimaryDnsAddress(), source.getPrimaryDnsAddress().length));
        secondaryDnsAddress = (null == source.getSecondaryDnsAddress() ? null : Arrays.copyOf(source.getSecondaryDnsAddress(), source.getSecondaryDnsAddress().length));
    }

    /**
     * Validate the given netmask for being acceptable, which means a contiguous run of set bits starting with
     * the MSB.  Avoid wasting time with byte order swapping, we just start with the byte that is our leftmost
     * map (given big-endian ordering assumption) then we process the target vector from array[0] through
     * array[3], going down from bit 7 to bit 0 and make sure we never see a 1 bit again after we already saw
     * a 0 bit.
     * 
     * @param mask the multi-integer array to check
     * @return true iff it was valid, false otherwise
     * @throws IllegalArgumentException if the given array isn't exactly 4 elements big
     */
    public static boolean validateNetmask(int[] mask)
    {
        // A null mask throws NullPointerException here before any check.
        if (mask.length != 4)
        {
            throw new IllegalArgumentException("Address must have exactly 4 elements");
        }
        boolean isZero = false;
        for (int i = 0; i < 4; i++)
        {
            for (int j=7; j >= 0; j--)
            {
                int maskbit = (1 << j);
                if ((mask[i] & maskbit) == maskbit)
                {
                    if (isZero)
                    {
                        return false;
                    }
                }
                else
                {
                    isZero = true;
                }
            }
        }
        return true;
    }

    /**
     * Override this check to discriminate between 'base' and derived config object classes.
     * 
     * @return true if this is a WifiConfig object, false otherwise
     */
    public boolean isWifi()
    {
        return false;
    }

    public abstract Type getInterfaceType();

    public AddressSource getAddressSource()
    {
        return addressSource;
    }

    public void setAddressSource(final AddressSource addressSource)
    {
        this.addressSource = addressSource;
    }

    /**
     * The type is fixed by each subclass's getInterfaceType(), so this always throws.
     */
    public void setInterfaceType(Type type) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isSecondaryDnsSupported()
    {
        return secondaryDnsSupported;
    }

    public void setSecondaryDnsSupported(boolean secondaryDnsSupported)
    {
        this.secondaryDnsSupported = secondaryDnsSupported;
    }

    public boolean isStaticAddress()
    {
        // False both for DHCP and for an addressSource that was never set (null).
        return (addressSource == AddressSource.STATIC);
    }

    public int[] getIpAddress()
    {
        return ipAddress;
    }

    /**
     * This and the other address setters, except setNetmask, store the caller's array without
     * copying or checks.
     */
    public void setIpAddress(int[] ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public int[] getGatewayAddress()
    {
        return gatewayAddress;
    }

    public void setGatewayAddress(int[] gatewayAddress)
    {
        this.gatewayAddress = gatewayAddress;
    }

    public int[] getNetmask()
    {
        return netmask;
    }

    /**
     * @see #validateNetmask(int[])
     * @param netMask the netmask to set
     * @throws IllegalArgumentException if the given netmask is bogus
     */
    public void setNetmask(int[] netMask)
    {
        // Checked before assigning, so a rejected mask leaves the previous netmask in place.
        if (!validateNetmask(netMask))
        {
            throw new IllegalArgumentException("Invalid netmask");
        }
        this.netmask = netMask;
    }

    public int[] getPrimaryDnsAddress()
    {
        return primaryDnsAddress;
    }

    public void setPrimaryDnsAddress(int[] primaryDnsAddress)
    {
        this.primaryDnsAddress = primaryDnsAddress;
    }

    public int[] getSecondaryDnsAddress()
    {
        return secondaryDnsAddress;
    }

    public void setSecondaryDnsAddress(int[] secondaryDnsAddress)
    {
        this.secondaryDnsAddress = secondaryDnsAddress;
    }

    public int getUid()
    {
        return uid;
    }

    public void setUid(int uid)
    {
        this.uid = uid;
    }
}
