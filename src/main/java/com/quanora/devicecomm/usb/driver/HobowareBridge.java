package com.quanora.devicecomm.usb.driver;

import java.util.Properties;

import org.apache.log4j.Logger;

/** This singleton class holds the USB driver, the USB device session parameters and the
 * application properties used for communication with a USB device.
 */
public class HobowareBridge { 


    /** Access to Log4J */
    private static Logger log = Logger.getLogger(HobowareBridge.class); 

    //
    // Private data
    //

    private static HobowareBridge singleton; 

    /**
     * Null until setUsbDriver is called.
     */
    private MacUSBDriverXface usbDriver; 

    /** Parameters for the USB device session */
    private UsbSessionParams deviceSessionParams; 

    /** Application properties */
    private Properties appProperties; 

    //
    // Inner classes 
    //

    /** UsbSessionParams tell the USB layer which HOBO device to connect to.
     */
    public static class UsbSessionParams { 

        /** Serial number for the HOBO device to connect to */
        public String serialNumber; 

        /** Device handle for the USB session */ 
        public int deviceHandle; 

        /** Session identifier */ 
        public byte sessionId; 
    }


    //
    // Constructors
    //

    private HobowareBridge() { /* Not used, just prevents normal constructor */ }

    /**
     * Return instance
     * @return singleton instance
     */
    public static HobowareBridge getInstance() {

        // Created on the first call and then reused until reset().
        if (singleton == null) {
            log.info("Creating HobowareBridge");
            singleton = new HobowareBridge();
        }

        return singleton;
    }


    /** Reset by nulling out singleton */
    public static void reset() {
        // The next getInstance creates a new instance with null driver, params and properties.
        // Callers holding the old instance keep its values.
        singleton = null;
    }

    //
    //  Public accessor methods 
    //

    /**
     * Getter for the USB driver interface
     * @return USB driver for this  machine
     */
    public MacUSBDriverXface getUsbDriver() {
        return usbDriver;
    }

    /**
     * Set the interface for the low level USB driver interface
     * @param driver interface to low level, platform specific USB layer
     */
    public void setUsbDriver(final MacUSBDriverXface driver) {
        log.debug("Setting USB driver");
        usbDriver = driver;
    }

    /**
     * Parameters for talking with devices over the USB bridge API
     * @return parameters for the usb device session
     */
    public UsbSessionParams getDeviceSessionParams() {
        return deviceSessionParams;
    }

    /**
     * Set the parameters used by the low level interface to get to the device
     * @param params session parameters
     */
    public void setDeviceSessionParams(final UsbSessionParams params) {

        // Stored by reference, so later changes to the fields of params are seen through
        // getDeviceSessionParams. Passing null clears it.
        this.deviceSessionParams = params;

        if (params == null) {
            log.info("Cleared params for USB device session");
        } else {
            // serialNumber may be null and is then logged as "null".
            log.info("Set params for USB device session for " + params.serialNumber);
        }
    }

    /**
     * Used to communicate Properties from the end user to the usb transport layer
     * @return application properties
     */
    public Properties getAppProperties() {
        return appProperties;
    }

    /**
     * Set the user supplied application properties
     * @param props application properties
     */
    public void setAppProperties(final Properties props) {
        // Stored by reference, with null allowed, and read back unchanged by getAppProperties.
        this.appProperties = props;
    }

}
