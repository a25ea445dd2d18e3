package com.quanora.devicecomm.usb.transport;

import com.quanora.devicecomm.usb.driver.HoboPort;
import com.quanora.devicecomm.usb.driver.MacUSBDriverXface;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.TooManyListenersException;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.DefaultConnectFuture;
import org.apache.mina.core.service.AbstractIoConnector;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.core.session.IdleStatusChecker;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.core.session.IoSessionInitializer;

/**
 * Provides connections to *HOBO Logger USB Device*.
 * <p/>
 * The address to which I/O sessions are connected is a
 * {@link HobousbAddress} holding the device handle.
 * <p/>
 * This connector uses <em>threads</em> to process I/O requests.
 * <p/>
 *
 */
public final class HobousbConnector extends AbstractIoConnector {
    /** Logger instance */
    private static final Logger log = Logger.getLogger(HobousbConnector.class);

    /**
     * The session checker, that will check for sessions that reach the idle
     * timeout and close them.
     */
    private IdleStatusChecker idleChecker;

    /**
     * By design, presently HobousbConnector only creates instances of
     * HobousbSessionImpl after obtaining an instance of HoboDriver.
     */
    private MacUSBDriverXface hoboDriver;

    /**
     * Timeout in milliseconds handed to each new HoboPort. It defaults to 30000, which is 30
     * seconds.
     */
    private int messageTimeout;

    /**
     * Constructor for specifying HoboDriver to use, and using the
     * java.util.concurrent.Executors.newCachedThreadPool() method to provide a
     * default Executor.
     * @param hoboDriver
     */
    public HobousbConnector(MacUSBDriverXface hoboDriver) {
        this(hoboDriver, null);
    }

    /**
     * Constructor for specifying HoboDriver and internal
     * <code>Executor</code>.
     *
     * @param hoboDriver
     * @param executor
     */
    public HobousbConnector(MacUSBDriverXface hoboDriver, Executor executor) {
        super(new DefaultHobousbSessionConfig(), executor);
        log.debug("Initializing HoboDriver");
        this.hoboDriver = hoboDriver;
        messageTimeout = 30000;

        idleChecker = new IdleStatusChecker();

        log.debug("Starting idleStatusChecker");
        // The idle checker's notifying task runs on this connector's executor until dispose0
        // cancels it.
        HobousbConnector.this.executeWorker(
                idleChecker.getNotifyingTask(), "idleStatusChecker");
    }


    public int getMessageTimeout() {
        return messageTimeout;
    }


    /**
     * This only affects ports opened after the call, because initializePort reads the value when
     * it builds each HoboPort.
     */
    public void setMessageTimeout( int mto_ms ) {
        messageTimeout = mto_ms;
    }


    /**
     * <b>Note ConnectFuture returned http://mina.apache.org/static-generics-and-the-cast-object-example.html</b>
     * <p/>
     * <ul>
     * <li>In many cases, it is useful to have reference to an object in its
     * exact type.</li>
     * <li>For example, to use session-specific method belonging to
     * SocketSession, user code has to cast ConnectFuture object to SocketFuture
     * like:
     * <P/>
     * <code>ConnectFuture future = ...;
     * ((SocketSession) future.getSession()).getConfig().setTcpNoDelay(true);</code>
     * </ul>
     * </p/>
     * Note the use of synchronized keyword here may be over-reach
     *
     * @see org.apache.mina.core.service.AbstractIoConnector#connect0(java
     *      .net.SocketAddress, java.net.SocketAddress,
     *      org.apache.mina.core.session.IoSessionInitializer)
     */
    @Override
    protected synchronized ConnectFuture connect0(
            SocketAddress remoteAddress,
            SocketAddress localAddress,
            IoSessionInitializer<? extends ConnectFuture> sessionInitializer) {
        HoboPort hoboPort = null;
        try {
            log.debug("Connecting to address: " + remoteAddress);
            // Only a HobousbAddress is accepted. Any other type throws ClassCastException out of
            // this method instead of producing a failed future.
            HobousbAddress portAddress = (HobousbAddress) remoteAddress;
            hoboPort = initializePort("Apache MINA", portAddress);

            ConnectFuture future = new DefaultConnectFuture();
            HobousbSessionImpl session = new HobousbSessionImpl(this,
                    getListeners(), portAddress, hoboPort);

            // initSession attaches the future and the initializer to the session. It has to come
            // before start(), whose creation events complete the future.
            initSession(session, future, sessionInitializer);
            session.start();
            return future;
        }
        catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("IOException : ", e);
            }
            // Open and start failures reach the caller as a failed future rather than as a thrown
            // exception. A port that was opened is closed again.
            if (hoboPort != null) {
                hoboPort.close();
            }
            return DefaultConnectFuture.newFailedFuture(e);
        }
        catch (TooManyListenersException e) {
            if (log.isDebugEnabled()) {
                log.debug("TooManyListenersException : ", e);
            }
            hoboPort.close();
            return DefaultConnectFuture.newFailedFuture(e);
        }
    }


    @Override
    protected void dispose0() throws Exception {
        // Stops the idle checker task that the constructor started.
        idleChecker.getNotifyingTask().cancel();
    }


    /**
     * @return The {@link TransportMetadata} associated with an
     *         {@link HobousbSession}
     */
    public TransportMetadata getTransportMetadata() {
        return HobousbSessionImpl.METADATA;
    }


    private HoboPort initializePort(String user, HobousbAddress portAddress) throws IOException
    {
        HoboPort hoboPort = new HoboPort(hoboDriver, messageTimeout);
        hoboPort.open(portAddress.getHandle());
        return hoboPort;
    }

    /**
     * The IdleStatusChecker for this connector
     */
    IdleStatusChecker getIdleStatusChecker0() {
        return idleChecker;
    }


    @Override
    public IoSessionConfig getSessionConfig() {
        // Returns the DefaultHobousbSessionConfig passed to super. Each session builds its own
        // separate config.
        return sessionConfig;
    }

}
