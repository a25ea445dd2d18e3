package com.quanora.devicecomm.device;

/**
 * Represents the Station configuration for Cellular connectivity
 */
public class CellularConfig
{
    private int    uid;
    private String apn;
    private String username;
    private String password;
    private String phoneNumber;

    public CellularConfig()
    {
        return;
    }

    /**
     * Deep copy: each string is duplicated and uid is copied too, so later changes to either
     * object do not affect the other.
     */
    public CellularConfig(CellularConfig source)
    {
        assert(null != source);

        uid         = source.getUid();
        apn         = (null == source.getApn()         ? null : new String(source.getApn()));
        username    = (null == source.getUsername()    ? null : new String(source.getUsername()));
        password    = (null == source.getPassword()    ? null : new String(source.getPassword()));
        phoneNumber = (null == source.getPhoneNumber() ? null : new String(source.getPhoneNumber()));
    }
    
    /**
     * Prepare a representative text string for writing out to the module.
     * The modem's configuration for APN is composed of several fields packed into one.
     * The basic form is "apn;username=foo;password=bar".
     * 
     * @return an APN string like '<apn>;username=<foo>;password=<bar>
     */
    public String writeModuleApnText()
    {
        // apn must be non-null here, because StringBuilder(String) throws on null; username and
        // password may be null.
        StringBuilder sb = new StringBuilder(apn);
        
        // A null and an empty username or password write the same text, since the field is left
        // out entirely. Username must come before password, the order readModuleApnText expects.
        if ((null != username) && !username.isEmpty())
        {
            sb.append(";username=");
            sb.append(username);
        }
        if ((null != password) && !password.isEmpty())
        {
            sb.append(";password=");
            sb.append(password);
        }

        return sb.toString();
    }
    
    /**
     * Read and parse back a module string for this (from the routine above, typically).
     * It will parse out apn, username and password.
     * 
     * Options featuring nulls or empty strings for unspecified/irrelevant values
     * will indeed yield nulls on parsing.
     * 
     * @param text the module input APN text for this
     */
    public void readModuleApnText(String text)
    {
        assert(null != text);
        
        int textlen = text.length();
        int i = 0;
        int iNext = -1;
        
        // Clears the three APN fields first so that any part missing from the text ends up null.
        // phoneNumber and uid are left as they were.
        apn = username = password = null;
        
        // With no ';' the whole text, even an empty one, becomes the apn.
        iNext = text.indexOf(';', i);
        if (-1 == iNext)
        {
            apn = text;
            return;
        } 
        
        apn = text.substring(i, iNext);
        
        i = iNext;
        // The strict '<' needs at least one character after the 10-character tag. For
        // "a;username=" (length 11, i=1) the test is 11 < 11, so username stays null. A username
        // cannot contain ';', since it ends at the next one.
        if ( (i+10 < textlen) &&
             (text.substring(i, i+10).equals(";username=")) )
        {
            i += 10;
            iNext = text.indexOf(';', i);
            if (-1 == iNext)
            {
                username = text.substring(i, textlen);
                return;
            } else {
                username = text.substring(i, iNext);
            }
            i = iNext;
        }
        
        // Also matches right after the apn when there is no username, as in "a;password=p". A
        // segment with any other tag is skipped without error.
        if ( (i+10 < textlen) &&
             (text.substring(i, i+10).equals(";password=")) )
        {
            i += 10;
            // The password takes everything to the end of the text, so it may contain ';'.
            password = text.substring(i, textlen);
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("CellularConfig {");
        sb.append("apn: ");
        sb.append(getApn());
        sb.append(", username: ");
        sb.append(getUsername());
        sb.append(", password: ");
        sb.append(getPassword());
        sb.append(", phoneNumber: ");
        sb.append(getPhoneNumber());
        sb.append(", UID: ");
        sb.append(getUid());
        sb.append("\n}");
        return sb.toString();
    }
    
    /**
     * Return the apn value currently set for this CellularConfig object
     * Normally does NOT include the specially formatted 'username' 
     * and 'password' parameters. 
     * Note that a null or the empty string will be provided in the event
     * those parameters are unspecified.
     * 
     * @return the APN field for this config object
     */
    public String getApn()
    {
        return apn;
    }

    /**
     * Set the apn name for this CellularConfig object.
     * 
     * Note that a null or the empty string will be provided in the event
     * those parameters are unspecified.
     * 
     * @param apn to set for this
     */
    public void setApn(String apn)
    {
        this.apn = apn;
    }

    /**
     * Get the username to go with this CellularConfig object
     * 
     * @return the username for this or null
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Set the username for this CellularConfig object
     * 
     * Note that a null or the empty string will be provided in the event
     * those parameters are unspecified.
     * 
     * @param username to set for this
     */
    public void setUsername(String username)
    {
        this.username = username;
    }
    
    /**
     * Get the password to go with this CellularConfig object
     * 
     * @return the password for this or null
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Set the password for this CellularConfig object.
     * 
     * Note that a null or the empty string will be provided in the event
     * those parameters are unspecified.
     * 
     * @param password to set for this
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Fetch the phone number currently configured for this
     * 
     * @return the phone number for this or null
     */
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    /**
     * The phone number is held as one string.
     * 
     * @param phoneNumber to set for this, or the empty string if not applicable
     */
    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Fetch the unique ID for this
     * 
     * @return the UID of this cellular connectivity configuration
     */
    public int getUid()
    {
        return uid;
    }

    public void setUid(int uid)
    {
        this.uid = uid;
    }
}
