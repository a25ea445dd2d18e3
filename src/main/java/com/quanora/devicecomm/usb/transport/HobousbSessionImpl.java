package com.quanora.devicecomm.usb.transport;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.protocol.CommException;
import com.quanora.devicecomm.usb.driver.HoboPort;
import com.quanora.devicecomm.usb.driver.HoboPortEvent;
import com.quanora.devicecomm.usb.driver.HoboPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChain;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.service.IoServiceListenerSupport;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.core.session.AbstractIoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestQueue;
import org.apache.mina.util.ExceptionMonitor;

/**
 * An {@link IoSession} for USB communication via {@link HobousbConnector}.
 * 
 */
class HobousbSessionImpl extends AbstractIoSession implements HobousbSession,
        HoboPortEventListener
{

	/** The Logger instance for this class */
	private static final Logger log = Logger.getLogger(HobousbSessionImpl.class);


	/**
	 * Instance of TransportMetadata used for the *Hobo Logger USB Device*
	 * hardware environment. See {@link IoSession#getTransportMetadata()}
	 * method.
	 */
	static final TransportMetadata METADATA = new DefaultTransportMetadata(
			"hobo", "hobousb", false, false, HobousbAddress.class,
			HobousbSessionConfig.class, new Class[] { IoBuffer.class });


	/** The real {@link IoProcessor} instance */
	private final IoProcessor<HobousbSessionImpl> processor;

	/** The {@link IoFilterChain} instance for this session */
	private final IoFilterChain filterChain;

	/** The {@link IoServiceListenerSupport} associated with this session */
	private final IoServiceListenerSupport serviceListeners;

	/** Address to which this session must be associated with */
	private final HobousbAddress address;

	/** Port to which this session belongs to */
	private final HoboPort port;

	/** The port input stream */
	private InputStream inputStream;

	/** The port output stream */
	private OutputStream outputStream;


	/**
	 * Creates a new session instance. Normally, you don't need to invoke
	 * this constructor. {@link IoService} will create a session by itself.
	 * 
	 * @param service the associated {@link IoService}
	 * @param serviceListeners
	 * @param address
	 * @param port
	 */
	HobousbSessionImpl(HobousbConnector service,
			                       IoServiceListenerSupport serviceListeners,
			                       HobousbAddress address, HoboPort port) {

		super(service);

		// Each session owns its own processor, which also carries the close logic.
		this.processor = new HobousbIoProcessor();
		// Each session gets a fresh config rather than sharing the connector's.
		this.config = new DefaultHobousbSessionConfig();
		this.serviceListeners = serviceListeners;
		this.filterChain = new DefaultIoFilterChain(this);
		this.port = port;
		this.address = address;
	}


	@Override
	public HobousbSessionConfig getConfig() {
		return (HobousbSessionConfig) config;
	}


	@Override
	public IoFilterChain getFilterChain() {
		return filterChain;
	}


	@Override
	public TransportMetadata getTransportMetadata() {
		return METADATA;
	}


	@Override
	public HobousbAddress getLocalAddress() {
		// There is no local address. The session is identified only by the remote handle.
		return null;
	}


	@Override
	public HobousbAddress getRemoteAddress() {
		return address;
	}


	@Override
	public HobousbAddress getServiceAddress() {
		return (HobousbAddress) super.getServiceAddress();
	}


	/**
	 * Starts session: creates streams, starts the {@link ReadWorker} thread,
	 * registers for port events and builds the filter chain.
	 * 
	 * @throws IOException
	 * @throws TooManyListenersException
	 */
	void start() throws IOException, TooManyListenersException {

		log.debug("Starting session");
		// Both streams must be assigned before ReadWorker starts, because the worker reads
		// inputStream straight away.
		inputStream = port.getInputStream();
		outputStream = port.getOutputStream();
		ReadWorker readWorker = new ReadWorker("ReadWorker");
		readWorker.start();

		// A TooManyListenersException here propagates to connect0, which turns it into a failed
		// future.
		this.port.addEventListener(this);

		((HobousbConnector) getService()).getIdleStatusChecker0().addSession(this);

		try {
			getService().getFilterChainBuilder().buildFilterChain(getFilterChain());
			serviceListeners.fireSessionCreated(this);
		}
		catch (Throwable e) {
			// If the filter chain cannot be built, the failure is reported on the chain. remove()
			// then closes the streams and the port and fires sessionDestroyed.
			getFilterChain().fireExceptionCaught(e);
			processor.remove(this);
		}
	}

	/** {@link IoProcessor} for USB communication */
	private class HobousbIoProcessor implements IoProcessor<HobousbSessionImpl> 
	{
		/** {@inheritDoc} */
		public void add(HobousbSessionImpl session) {
			// Nothing to do
		}

		/** {@inheritDoc} */
		public void write(HobousbSessionImpl session, WriteRequest writeRequest)
		{
			WriteRequestQueue writeRequestQueue = session
					.getWriteRequestQueue();
			writeRequestQueue.offer(session, writeRequest);
			log.debug("Processor about to flush session if not suspended");
			// While writes are suspended, the request stays queued until a later flush.
			if (!session.isWriteSuspended()) {
				session.getProcessor().flush(session);
			}
		}

		/** {@inheritDoc} */
		public void flush(HobousbSessionImpl session) {

			// Create the WriteWorker if needed
			if (writeWorker == null) {
				// The worker is created lazily. On its first pass it drains the queue without
				// waiting for a notify.
				log.debug("Initializing write worker");
				writeWorker = new WriteWorker("WriteWorker");
				writeWorker.start();
			}
			else {
				// it may be possible for processor.flush calls to get here
				// before the Idle Status checker can lock the writeMonitor
				// so the write queue may be empty when flush is called
				synchronized (writeMonitor) {
					// This blocks while the worker is inside flushWrites, because it holds
					// writeMonitor there. The notify only lands once the worker waits, so a
					// request queued mid-flush is still picked up.
					log.debug("Notifying writeMonitor on session flush");
					writeMonitor.notifyAll();
				}
			}
		}

		/** {@inheritDoc} */
		public void remove(HobousbSessionImpl session) {

			try {
				inputStream.close();
			}
			catch (IOException e) {
				ExceptionMonitor.getInstance().exceptionCaught(e);
			}

			try {
				outputStream.close();
			}
			catch (IOException e) {
				ExceptionMonitor.getInstance().exceptionCaught(e);
			}

			// The streams are closed before the port they came from.
			port.close();

			// We have to close the WriteWorker too ...
			flush(session);

			// Wakes a waiting ReadWorker so it re-checks the connection state and can leave its
			// loop.
			synchronized (readReadyMonitor) {
				log.debug("Notifying readReadyMonitor");
				readReadyMonitor.notifyAll();
			}


			// Closing the write worker
			Thread worker = writeWorker;
			if (worker != null) {
				// The field is cleared before the interrupt, so a later flush would start a new
				// worker.
				writeWorker = null;
				log.info("Closing session; interrupting write worker");
				worker.interrupt();
			}

			// Firing that the session has been closed
			serviceListeners.fireSessionDestroyed(HobousbSessionImpl.this);
		}

		/**
		 * MINA routes read/write suspend and resume calls here, so those calls throw for this
		 * session.
		 */
		public void updateTrafficControl(HobousbSessionImpl session) {
			throw new UnsupportedOperationException();
		}

        /**
         * The processor lives and dies with its session and keeps no disposal state of its own.
         */
        public boolean isDisposed() {return false;}
        public boolean isDisposing() {return false;}
        public void dispose() {}
	}

	/** The worker for processing output data */
	private WriteWorker writeWorker;
	private final Object writeMonitor = new Object();

	/** Worker which is used to asynchronously send bytes to the port */
	private class WriteWorker extends Thread
	{

		/**
		 * @param name The name of the service using this writer
		 */
		public WriteWorker(String name) {
			// Gives names such as "WriteWorker:Thread-3", combining the label with the default
			// thread name.
			setName(name + ":" + getName());
		}


		@Override
		public void run() {

			log.debug("Starting WriteWorker");

			try {
				// The monitor is held for the whole loop and released only inside wait().
				synchronized (writeMonitor) {

					// The state is re-checked after every wake-up. A closing or disconnected
					// session ends the worker.
					while (isConnected() && !isClosing()) {
						flushWrites();

						// Check what to do now
						try {
							log.debug("WriteWorker begin wait");
							writeMonitor.wait();
							log.debug("WriteWorker end wait");
						}
						catch (InterruptedException e) {
							// The interrupt from remove() ends the worker here.
							log.warn("Interrupt request on WriteWorker; exiting run loop");
							break;
						}
					}
				}
			}
			catch (Exception e) {
				log.error("Exception in WriteWorker run loop", e);
			}

			log.debug("Closing WriteWorker");
		}
	}

	private void flushWrites() {

		while (true) {
			// Get Current Write Request
			log.debug("Begin flushWrites loop");
			WriteRequest req = getCurrentWriteRequest();

			// No Current Write Request
			if (req == null) {
				log.debug("No current write request; about to poll");
				req = getWriteRequestQueue().poll(this);
				if (req == null) {
					// Exit Loop if No More Write Request
					log.debug("Poll did not find a write request");
					break;
				}
				log.debug("Found WriteRequest: " + req);
			}

			IoBuffer buf = (IoBuffer) req.getMessage();
			// Zero-length messages still fire messageSent, so their write futures complete without
			// touching the port.
			if (buf.remaining() == 0) {
				// Discard empty buffers which cause other thread dependencies
				log.debug("No data left to write; firing filter chain messageSent: " + req);
				setCurrentWriteRequest(null);
				// Moves the position back to the buffer's mark so messageSent handlers see the
				// data that was written.
				buf.reset(); // TODO test
				getFilterChain().fireMessageSent(req);
			}
			else {
				int writtenBytes = buf.remaining();
				try {
					// Write bytes to the port
					log.debug("Writing bytes; count: " + writtenBytes);
					// Needs a heap-backed buffer. For example, position 4 with 10 bytes remaining
					// sends array indices 4 through 13.
					outputStream.write(buf.array(), buf.position(), writtenBytes);
					// Marks the buffer as fully consumed before the reset that follows.
					buf.position( buf.position() + writtenBytes );

					increaseWrittenBytes( writtenBytes, System.currentTimeMillis() );

					// And notify
					setCurrentWriteRequest(null);
					buf.reset(); //TODO test
					log.debug("Firing filter chain messageSent: " + req);
					getFilterChain().fireMessageSent(req);
				}
				catch (Exception e)
				{
					log.error("Caught exception writing bytes", e);
					// Something went wrong while writing bytes.
					// If a device context exists, mark communication as crashed
					// with the reason carried by the exception, or an
					// unspecified reason; otherwise propagate the exception.

					DeviceContext ctx = SessionManager.getContext(this);
					// When a device context exists, the failure is recorded there and not fired on
					// the filter chain. The request is not re-queued, and the loop moves on to the
					// next one.
					if (ctx != null) {
						if (e instanceof CommException) {
							ctx.setCommCrashed(((CommException) e).getReason());
						}
						else if (e.getCause() != null && e.getCause() instanceof CommException) {
							CommException ce = (CommException) e.getCause();
							ctx.setCommCrashed(ce.getReason());
						}
						else {
							ctx.setCommCrashed(CommException.Reason.UNSPECIFIED);
						}
					}
					else
						getFilterChain().fireExceptionCaught(e);
				}

			}

		}

	}

	/** Monitor signalled when input data is available or the session closes */
	private final Object readReadyMonitor = new Object();

	/** Worker which is used to asynchronously read bytes from the port */
	private class ReadWorker extends Thread
	{

		/**
		 * @param name The name of the service using this reader
		 */
		public ReadWorker(String name) {
			setName(name + ":" + getName());
		}


		@Override
		public void run() {

			log.debug("Starting ReadWorker");

			try {
				while (true) {
					// Waiting for data to read
					synchronized (readReadyMonitor) {
						// Records whether the wait was skipped; it is used only for logging.
						boolean hasData = true;
						// Checking available() before waiting means data that arrived before the
						// port listener was registered is not missed. usbEvent notifies under the
						// same monitor, so no wake-up is lost between the check and the wait.
						while (isConnected() && !isClosing()
								&& inputStream.available() == 0) {
							hasData = false;
							log.debug("ReadWorker begin wait");
							readReadyMonitor.wait();
							log.debug("ReadWorker end wait");
						}

						// Leaves even if unread data remains once the session is closing or
						// disconnected.
						if (!isConnected() || isClosing()) {
							break;
						}

						if (hasData) {
							log.debug("ReadWorker skip wait; has data already");
						}

						// Reading bytes from the port and propagate them
						try {
							int dataSize = inputStream.available();
							byte[] data = new byte[dataSize];

							// read() may return fewer bytes than available() reported. Only
							// readBytes are passed on.
							int readBytes = inputStream.read(data);
							if (readBytes > 0) {
								log.debug("ReadWorker reading inputStream data");
								// wrap gives position 0 and limit readBytes. put copies the bytes
								// onto themselves and moves the position to readBytes. flip sets
								// position 0 and limit readBytes again. For 5 bytes the result is
								// position 0, limit 5.
								IoBuffer buf = IoBuffer.wrap(data, 0, readBytes);
								buf.put(data, 0, readBytes);
								buf.flip();
								// Handlers run on this thread while readReadyMonitor is held, so
								// usbEvent notifications block until they return.
								getFilterChain().fireMessageReceived(buf);
							}
							else {
								log.debug("ReadWorker: no inputStream data");
							}
						}
						catch (IOException e) {
							// propagate the exception or indicate commCrashed
							// depending on context
							DeviceContext ctx = SessionManager.getContext(HobousbSessionImpl.this);
							// The crash is recorded and the loop keeps running. The next pass may
							// hit the same error again.
							if (ctx != null) {
								if (e.getCause() != null && e.getCause() instanceof CommException) {
									CommException ce = (CommException) 
											e.getCause();
									ctx.setCommCrashed(ce.getReason());
								}
								else {
									ctx.setCommCrashed(CommException.Reason.UNSPECIFIED);
								}
								// not rethrowing this exception on purpose
							}
							else {
								getFilterChain().fireExceptionCaught(e);
							}
						}
					}
				}
			}
			catch (Exception e) {
				// Any other exception, including an interrupt during wait(), ends the worker.
				log.error("Exception in ReadWorker; exiting run loop", e);
			}

			log.debug("Closing ReadWorker");
		}
	}


	@Override
	public void usbEvent(HoboPortEvent evt)
	{
		// Every event type except DATA_AVAILABLE is ignored.
		switch (evt.getEventType())
		{
			// data available
			case HoboPortEvent.DATA_AVAILABLE:
			{
				// Extra or early notifications do no harm, because the ReadWorker re-checks
				// available() after waking.
				synchronized (readReadyMonitor) {
					log.debug("Notifying readReadyMonitor on USB DATA_AVAILABLE");
					readReadyMonitor.notifyAll();
				}
			}
		}
	}

    @Override
    public IoProcessor<HobousbSessionImpl> getProcessor() {
        return processor;
    }

}
