package com.quanora.devicecomm.usb.driver;

import java.util.EventListener;

/** Interface definition for a port event listener.
 * All port event listeners must implement this
 * interface.
 *
 *
 */
public interface HoboPortEventListener extends EventListener {
    /** Method called when a data-available or END_OF_TX event occurs.
     * @param ev - the port event
     */
    void usbEvent(  HoboPortEvent ev);
}
