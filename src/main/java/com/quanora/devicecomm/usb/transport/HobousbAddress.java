package com.quanora.devicecomm.usb.transport;

import java.net.SocketAddress;

/**
 * This class represents an address for a *Hobo Logger USB Device* hardware
 * environment. It contains all the information to identify and communicate with
 * a device.
 *
 */
public class HobousbAddress
        extends SocketAddress
{
    /**
     * The handle of the device to communicate with.
     */
    private final int handle;

    /**
     * Create an <code>HobousbAddress</code> representing the device identified
     * by the <code>int</code> handle passed in.
     *
     * @param handle the device handle.
     */
    public HobousbAddress(int handle) {
        this.handle = handle;
    }

    /**
     * @return the device handle.
     */
    public int getHandle() {
        return handle;
    }

    @Override
    public String toString() {
        // The string form is just the decimal handle, so handle 7 prints as "7".
        return Integer.toString(handle);
    }

}
