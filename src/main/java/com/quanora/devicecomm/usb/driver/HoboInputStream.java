package com.quanora.devicecomm.usb.driver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * Class that provides an input stream for data returned from our in-house supported devices
 *
 */
public class HoboInputStream extends InputStream {

    //
    // Static
    //

    /** Access to Log4J */
    private static final Logger log = Logger.getLogger(HoboInputStream.class);

    //
    // Instance variables
    //

    /** Parent port */
    private HoboPort port;

    /** Queue of data blocks from the port */
    private Queue<DataBlock> blockQueue;

    /** Current buffer we're reading from */
    private byte[] dataBuffer;

    /** Current position reading from buffer */
    private int bufferPos;

    /** Bytes available for reading */
    private int availableSize;

    /** Monitor object guarding the buffer state */
    private final Object dataMonitor = new Object();


    //
    // Inner Classes
    //

    /** Class to associate a buffer and its length */
    private static class DataBlock {
        public byte[] buffer;

        /**
         * Constructor.
         * @param buf  - buffer to read data from
         * @param datalen - length in buf of data packet
         */
        DataBlock(final byte[] buf, final int datalen) {
            // Copies the first datalen bytes so the caller can refill buf after this returns
            // without changing queued data. A negative datalen throws.
            buffer = Arrays.copyOf(buf, datalen);
        }
    }


    //
    // Constructors
    //

    /**
     * Constructor.
     * @param port  - Parent port for this data
     */
    public HoboInputStream(final HoboPort port) {
        this.port = port;
        this.blockQueue = new LinkedList<DataBlock>();
    }

    //
    // InputStream implementation
    //

    /**
     * Returns the number of bytes that can be read (or skipped over) from this input stream without
     * blocking by the next caller of a method for this input stream.
     *
     * @return - available bytes to be read
     */
    public int available() throws IOException {
        int availableSize;
        // Read under the monitor so the count is consistent with a concurrent portEvent or read.
        synchronized (dataMonitor) { availableSize = this.availableSize; }
        return availableSize;
    }

    /**
     * Single byte reads are not supported.
     *
     * @return - always 0
     * @exception  IOException  if an I/O error occurs.
     */
    public int read() throws IOException {
        // doesn't use this, so punt
        log.debug("Don't know how to read a single byte");
        // Returns 0 without consuming anything, not -1, so callers cannot take this as end of
        // stream.
        return 0;
    }

    /**
     * Reads some number of bytes from the input stream and stores them into the buffer array b.
     *
     * Bytes that do not fit into b remain in the stream for the next read.
     *
     * @param b  - the buffer into which the data is read.
     * @return  - the total number of bytes read into the buffer; 0 if no data is available.
     * @exception  IOException  if an I/O error occurs.
     */
    public int read(final byte[] b) throws IOException {
        int totalCopied = 0;

        synchronized(dataMonitor) {
            int bPos = 0;

            // Stops when b is full or no data is left. Bytes that do not fit stay at bufferPos. An
            // empty b or an empty stream returns 0.
            while (availableSize > 0 && bPos < b.length) {
                // Example: a 20-byte dataBuffer at bufferPos 15 and an 8-byte b copy 5 bytes here,
                // then 3 from the next block.
                int copylen = Math.min(dataBuffer.length - bufferPos, b.length - bPos);
                System.arraycopy(dataBuffer, bufferPos, b, bPos, copylen);
                log.debug("Copied " + copylen + " bytes out of ReadStream");
                bPos += copylen;
                bufferPos += copylen;
                availableSize -= copylen;
                totalCopied += copylen;
                log.info("HoboInputStream availableSize after stream read: "+availableSize);

                // The next block is taken only once the current one is used up. If the queue is
                // empty, availableSize is 0 and the loop ends.
                if (bufferPos == dataBuffer.length) {
                    // Out of data in current buffer
                    final DataBlock block = blockQueue.poll();

                    if (block != null) {
                        dataBuffer = block.buffer;
                        bufferPos = 0;
                        log.debug("Have read in next buffer from queue");
                    }
                }
            }
        }

        return totalCopied;
    }

    /** Generates data event by USB through the Port.
     * @param inBuf - buffer containing received data
     * @param actualLen - number of bytes received from the device
     * @param triggersRead - whether a data-available event should be triggered
     */
    void portEvent(final byte[] inBuf,
                   final int actualLen,
                   final boolean triggersRead) {

        synchronized(dataMonitor) {
            // availableSize counts the unread bytes of dataBuffer plus all queued blocks. At zero
            // the queue is empty, so the new data becomes the current buffer directly.
            if (availableSize == 0) {
                // Buffer empty, so use this as the read buffer
                assert blockQueue.isEmpty();
                dataBuffer = Arrays.copyOf(inBuf, actualLen);
                bufferPos = 0;
                availableSize = actualLen;
                log.debug("Stream empty; accepted buffer of length " + actualLen);
            } else {
                final DataBlock block = new DataBlock(inBuf, actualLen);
                blockQueue.offer(block);
                availableSize += actualLen;
                log.debug("Stream not empty; queueing buffer of length " + actualLen);
            }
            log.info("HoboInputStream availableSize after portEvent: "+availableSize);
        }

        // Fired after the monitor is released and the bytes are counted, so a listener that reads
        // sees this data.
        if (triggersRead) {
            port.triggerEvent(new HoboPortEvent(port, HoboPortEvent.DATA_AVAILABLE));
        }
    }

}
