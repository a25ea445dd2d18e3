package com.quanora.devicecomm.usb.driver;

/** Defines an interface to Mac USB driver services.
 * Native implementation is provided by an external driver.
 * 
 */
public interface MacUSBDriverXface {

    /** Gets control access to a USB device.
     *
     *
     * @param handle - Unique ID to be associated with an instance, e.g. data logger.
     *
     * @return zero on success
     */
    short open(int handle);

    /** Releases control of a USB device.
     *
     * @param handle - ID of device, which must match the ID sent to the open method.
     *
     * @return zero on success
     */
    short close(int handle);

    /** Checks if an existing connection to a USB device is open.
     *
     * @param handle - ID of device, which must match the ID sent to the open method.
     */
    short isOpen(int handle);

    /** Sends a USB command and listens for a response.
     *
     * @param handle - ID of device to send command, which must match the ID to the open method
     * @param command - the USB command to send
     * @param replyBuf - the buffer to be filled with reply data from the device
     * @param timeout - number of milliseconds to block waiting for reply.
     *
     * @returns number of bytes read from receiving USB message.
     */
    int executeCommand(int handle, final byte[] command, byte[] replyBuf, short timeout);

    /** Sends a USB command and listens for a response, with an int timeout.
     *
     * @param handle - ID of device to send command, which must match the ID to the open method
     * @param command - the USB command to send
     * @param replyBuf - the buffer to be filled with reply data from the device
     * @param timeout - number of milliseconds to block waiting for reply.
     *
     * @returns number of bytes read from receiving USB message.
     */
    int executeCommand3(int handle, final byte[] command, byte[] replyBuf, int timeout);

    /** Listens for a USB response, possibly waiting for a reply after sending a message.
     *
     * @param handle - ID of device to send command, which must match the ID to the open method
     * @param replyBuf - the buffer to be filled with reply data from the device
     * @param timeout - number of milliseconds to block waiting for reply.
     *
     * @returns number of bytes read from receiving USB message.
     */
    int receiveMessage(int handle, byte[] replyBuf, int timeout);

    /** Returns the USB Location ID for the specified Hobo device.
     *
     * @param  deviceIndex - 1 for first Hobo discovered, 2 for second, etc
     *
     * @return USB Location ID
     */
    int getLocationID(short deviceIndex);
}
