package com.quanora.devicecomm.usb.driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

/**
 * This class represents a USB port for a HOBO device.
 *
 */
public class HoboPort  {

    /** Access to Log4J */
    private static final Logger log = Logger.getLogger(HoboPort.class);

    //
    // Static constants
    //

    /**  size of response buffer for queries */
    public static final int RESPONSE_BUFFER_SIZE = 768;

    //
    // Private data
    //

    /** MAC USB driver layer */
    private MacUSBDriverXface driver;

    /** InputStream for Port */
    private HoboInputStream inStream;

    /** OutputStream for Port */
    private HoboOutputStream outStream;

    /** Port listener for HoboPortEvents */
    private HoboPortEventListener eventListener;

    private byte[] responseBuf;

    /** Time out for USB message requests */
    private int messageTimeout;

    //
    // Constructors
    //

    /**
     * Constructor; sets driver and prepares responseBuf
     * @param driver - USB driver layer
     * @param messageTimeout - time out for USB message requests in milliseconds
     */
    public HoboPort(final MacUSBDriverXface driver, final int messageTimeout) {
        this.driver = driver;
        this.messageTimeout = messageTimeout;
        // Sized at 8 bytes, independent of RESPONSE_BUFFER_SIZE.
        this.responseBuf = new byte[8];
        log.info("HoboPort initialized with message timeout: " + messageTimeout + " msec");
    }

    //
    // Public methods
    //

    /** Attempts to open this port.
     *
     * @param handle - handle to be associated with the openned port
     * @throws IOException if the driver cannot open the handle
     */
    public void open(final int handle) throws IOException {

        short rv = driver.open(handle);

        // Only zero counts as success, as the driver interface defines; any other result leaves
        // the streams uncreated and is thrown.
        if (rv != 0) {
            // unable to open HoboPort
            log.error("Unable to open HoboPort for handle " + handle + "; error " + rv);
            throw new IOException("Unable to open HoboPort for handle " + handle + "; error " + rv);

        } else {
            // Both streams are created together, so inStream is set whenever an output stream can
            // call outStreamEvent. Before a successful open, both getters return null.
            this.outStream = new HoboOutputStream(this, driver, handle);
            this.inStream = new HoboInputStream(this);
            log.info("Opened output stream for handle " + handle);
        }
    }


    /** Called to close Port. Closes the USB session of the output stream if it has a
     * non-zero handle.
     */
    public void close() {
        // Handle 0 is treated as no session. The streams are not cleared, so a second close calls
        // the driver again.
        if (outStream != null && outStream.getHandle() != 0) {
            int handle = outStream.getHandle();
            short rv = driver.close(handle);
            if (rv == 0) {
                log.info("Closed HoboPort for handle " + handle);

            } else {
                log.warn("Unable to close HoboPort for handle " + handle + "; return code " + rv);
            }
        }
    }

    /** Attaches the specified object as this port's EventListener.
     *
     * @param lsnr - EventListener to add to this port
     */
    public void addEventListener(final HoboPortEventListener lsnr)
    throws java.util.TooManyListenersException {
        // Only one listener is allowed. A second add throws even if it passes the same listener.
        if (eventListener != null) {
            throw new TooManyListenersException();

        } else {
            eventListener = lsnr;
            log.debug("Added event listener " + lsnr);
        }
    }

    /** Returns this port's InputStream.
     *
     * @return InputStream
     */
    public InputStream getInputStream() {
        return inStream;
    }

    /** Returns this port's OutputStream.
     *
     * @return OutputStream
     */
    public OutputStream getOutputStream() {
        return outStream;
    }

    /** Returns the time out for Message requests
     * @return time out in milliseconds
     */
    public int getMessageTimeout() {
        return messageTimeout;
    }

    //
    // Internal APIs
    //

    /** Generates data event by USB through the Port.
     */
    void outStreamEvent(final byte[] replyBuf, final int actualLen, final boolean triggersRead) {
        // Called once per reply. The input stream copies actualLen bytes from replyBuf.
        inStream.portEvent(replyBuf, actualLen, triggersRead);
    }

    /** Fire a port event indicating there is data available.
     * @param ev - HoboPortEvent to pass to the listener
     */
    void triggerEvent(final HoboPortEvent ev) {
        // With no listener the event is dropped, but the data stays readable in the input stream.
        if (eventListener != null) {
            eventListener.usbEvent(ev);
        }
    }

}
