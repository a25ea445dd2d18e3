/*
 * Wi-Fi form of NetXfaceConfig. It adds an SSID, a security suite, a key with its encoding, a WEP
 * key class and a changed flag. isWifi and getInterfaceType always report Wi-Fi, and setWifi
 * always throws, so an object's kind is fixed by its class. The copy constructor fills the base
 * fields through super and then copies the Wi-Fi fields. The length constants are public, but the
 * setters here store values without checking them.
 */
package com.quanora.devicecomm.device;

import com.quanora.util.net.NetUtilities;

/**
 * This represents a logger's configurable Wifi connectivity configuration
 * settings in a DTO type way.
 */
public class WifiConfig extends NetXfaceConfig
{
    /**
     * An SSID is at most 32 octets under IEEE 802.11.
     */
    public static final int SSID_MAX_LEN = 32;
    public static final int WPAX_PASSPHRASE_MIN_LEN = 8; // ASCII passphrase
    public static final int WPAX_PASSPHRASE_MAX_LEN = 63; // ASCII passphrase
    /**
     * 64 hexadecimal characters encode a 256-bit key, as opposed to the 8 to 63 character
     * passphrase form.
     */
    public static final int WPAX_INTEGER_KEY_LEN = 64; // 64-char hex string

    public enum SecuritySuite
    {
        WPA2, WPA, WEP, NONE
    }
    public enum SecurityKeyEncoding
    {
        INTEGER, PASSPHRASE
    }
    
    /**
     * Keys of 10 characters shall be used with a security suite of WEP64.
     * Keys of 26 characters shall be used with a security suite of WEP128.
     */
    public enum WepKeyClass
    {
        /**
         * 10 hex characters make a 40-bit WEP key and 26 make a 104-bit key; keyLength holds that
         * character count.
         */
        WEP64(10), WEP128(26);

        public final int keyLength;

        private WepKeyClass(int keyLength)
        {
            this.keyLength = keyLength;
        }
    }

    private String             ssid;
    private SecuritySuite      securitySuite;
    private String             securityKey;
    private SecurityKeyEncoding securityKeyEncoding;
    private WepKeyClass        wepKeyClass;
    /**
     * The copy constructor does not copy this flag, so a copy always starts with it false.
     */
    private boolean            wifiChangedFlag;

    public WifiConfig()
    {
        super();
    }

    /**
     * super(source) runs first, so a null source reaches the base class's assert, or fails with
     * NullPointerException when assertions are off.
     */
    public WifiConfig(WifiConfig source)
    {
        super(source);

        ssid = (null == source.getSsid() ? null : new String(source.getSsid()));
        securitySuite = source.getSecuritySuite();
        securityKey = (null == source.getSecurityKey() ? null : new String(source.getSecurityKey()));
        securityKeyEncoding = source.getSecurityKeyEncoding();
        wepKeyClass = source.getWepKeyClass();
    }

    @Override
    public boolean isWifi()
    {
        return true;
    }

    @Override
    public Type getInterfaceType()
    {
        return Type.WIFI;
    }

    /**
     * Always throws, like setInterfaceType in the base class: being Wi-Fi is decided by the class,
     * not by a field.
     */
    public void setWifi(boolean flag)
    {
        throw new UnsupportedOperationException();
    }

    public String getSsid()
    {
        return ssid;
    }

    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    public SecuritySuite getSecuritySuite()
    {
        return securitySuite;
    }

    public void setSecuritySuite(SecuritySuite securitySuite)
    {
        this.securitySuite = securitySuite;
    }

    public String getSecurityKey()
    {
        return securityKey;
    }

    /**
     * The value is stored exactly as given; nothing here checks it against the suite, the encoding
     * or the length constants.
     */
    public void setSecurityKey(String encryptionKey)
    {
        this.securityKey = encryptionKey;
    }

    public SecurityKeyEncoding getSecurityKeyEncoding()
    {
        return securityKeyEncoding;
    }

    public void setSecurityKeyEncoding(SecurityKeyEncoding securityKeyEncoding)
    {
        this.securityKeyEncoding = securityKeyEncoding;
    }

    public WepKeyClass getWepKeyClass()
    {
        return wepKeyClass;
    }

    public void setWepKeyClass(WepKeyClass wepKeyClass)
    {
        this.wepKeyClass = wepKeyClass;
    }

    public boolean isWifiChanged()
    {
        return wifiChangedFlag;
    }

    public void setWifiChanged(boolean flag)
    {
        wifiChangedFlag = flag;
    }

    @Override
    public String toString()
    {
        // Starts with a newline, unlike the other summaries. It prints every Wi-Fi field but only
        // the uid, type, address source and IP address from the base class.
        StringBuilder sb = new StringBuilder("\nWifiConfig {");
        sb.append(" uid: ");
        sb.append(getUid());
        sb.append(", I/F type: ");
        sb.append(getInterfaceType());
        sb.append(" addressSource: ");
        sb.append(getAddressSource());
        sb.append(", ipAddress: ");
        sb.append(NetUtilities.asIpv4String(getIpAddress()));
        sb.append(", ssid: ");
        sb.append(ssid);
        sb.append(", securitySuite: ");
        sb.append(securitySuite);
        sb.append(", securityKey: ");
        sb.append(securityKey);
        sb.append(", securityKeyEncoding: ");
        sb.append(securityKeyEncoding);
        sb.append(", wepKeyClass: ");
        sb.append(wepKeyClass);
        sb.append(", isWifiChanged: ");
        sb.append(wifiChangedFlag);
        sb.append("\n}");
        return sb.toString();
    }
}
