package com.quanora.devicecomm;

import com.quanora.devicecomm.codec.DevicecommProtocolCodecFactory;
import com.quanora.devicecomm.protocol.CommException;
import com.quanora.devicecomm.protocol.MessageProtocol;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.protocol.ProtocolPackage;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.devicecomm.task.SystemProtocolHelper;
import com.quanora.devicecomm.usb.driver.MacUSBDriverXface;
import com.quanora.devicecomm.usb.transport.HobousbAddress;
import com.quanora.devicecomm.usb.transport.HobousbConnector;
import com.quanora.dil.communication.Protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.log4j.Logger;
import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.statemachine.State;
import org.apache.mina.statemachine.context.StateContextLookup;

/**
 * Manages sessions for all connected devices.
 */
public class SessionManager extends IoHandlerAdapter {
	
	private static final Logger log = Logger.getLogger(SessionManager.class);
	/**
	 * 30000 ms, which is 30 s. It serves both as the connector's connect timeout and as the wait
	 * on the connect future.
	 */
	private static final long CONNECT_TIMEOUT = 30000L;  // ms.
	public static final String DEVICE_CONTEXT_KEY = "DEVICE_CONTEXT";
	
	private HobousbConnector usbConnector;
	/**
	 * Keyed by serial number, one session per serial. A second createUsbSession for the same
	 * serial replaces the entry. Entries are removed only in sessionClosed.
	 */
	private Map<String,IoSession> sessionTable = new HashMap<String,IoSession>();
	private Map<ProtocolFactory.Ids,ProtocolPackage> protocolPackageTable = new HashMap<ProtocolFactory.Ids,ProtocolPackage>();
	/**
	 * Cancelled and cleared in close(). After that, addTimerTask schedules nothing.
	 */
	private java.util.Timer timer = new Timer("SessionManager Timer");
	
	SessionManager() {
	}
	
	public IoSession createUsbSession(String sn, int deviceHandle) {
		IoSession session = null;
		try {
			ConnectFuture future = usbConnector.connect(new HobousbAddress(deviceHandle));
			// A failed or timed-out connect surfaces here as RuntimeIoException. It is caught
			// below, and the method then returns null.
			if (!future.awaitUninterruptibly(CONNECT_TIMEOUT)) {
				throw new RuntimeIoException("USB connect timed out");
			}
			session = future.getSession();
			DeviceContext ctx = new DeviceContext(this, sn);
			// The context is attached before the session is put in the table, so a session found
			// by serial number has a context.
			session.setAttribute(DEVICE_CONTEXT_KEY, ctx);
			// Lets callers pull replies with session.read() instead of receiving them only through
			// messageReceived.
			session.getConfig().setUseReadOperation(true);
			sessionTable.put(sn, session);
		} catch (RuntimeIoException e) {
			log.error("Failed to connect for S/N " + sn);
			e.printStackTrace();
		}
		return session;
	}

	public void initUsbConnector(MacUSBDriverXface usbDriver) {
		// Must be called exactly once, before any createUsbSession.
		assert usbConnector == null;
		log.debug("Creating USB IoConnector");
		usbConnector = new HobousbConnector(usbDriver);
		usbConnector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
		usbConnector.setMessageTimeout(6000);
		DefaultIoFilterChainBuilder builder = new DefaultIoFilterChainBuilder();
		// Codec sits before the logger, so the logging filter sees decoded message objects in both
		// directions.
		builder.addLast(
				"codec", 
				new ProtocolCodecFilter(new DevicecommProtocolCodecFactory(Protocol.TCP))
		);
		builder.addLast("logger", new LoggingFilter());
		usbConnector.setFilterChainBuilder(builder);
		log.debug("Set USB connector's filter chain builder");
		// This manager receives the session events. exceptionCaught marks the device's
		// communication as crashed.
		usbConnector.setHandler(this);
	}

	public boolean hasUsbConnector() {
		return (usbConnector != null);
	}
	
	public void close() {
		log.debug("Closing session manager");
		timer.cancel();
		timer = null;
		if (usbConnector != null) {
			for (String sn : sessionTable.keySet()) {
				try {
					closeSession(sn, true);
				} catch (Exception e) {
					log.error("Unable to close session for S/N " + sn + " ex: " + e);
				}
			}
			log.debug("Disposing of connector");
			// true waits for the connector's threads to finish before returning.
			usbConnector.dispose(true);
		}
	}
	
	/**
	 * Returns the DeviceContext associated with the specified device.
	 * @param sn A serial number, such as {@code "10102938"} (not the model
	 * {@code "HOBO U16-001"}.
	 * @return A DeviceContext for the specified device, or {@code null} if the
	 * specified device is not present or not fully supported.
	 */
	public DeviceContext getContext(String sn)
	{
		assert sn != null;
		IoSession session = getSession(sn);
		return (session == null) ? null : getContext(session);
	}
	
	public static DeviceContext getContext(IoSession session) {
		// Returns null when the session has no device context attribute.
		return (DeviceContext) session.getAttribute(DEVICE_CONTEXT_KEY);
	}
	
	public IoSession getSession(String sn) {
		assert sn != null;
		return sessionTable.get(sn);
	}
	
	/**
	 * The helper may be absent if the session was created but the helper was never attached.
	 * close(false) lets pending writes flush before closing. An interrupt ends the wait early and
	 * is only logged.
	 */
	public void closeSession(String sn, boolean mustCloseSysProtocol) {
		IoSession session = getSession(sn);
		if (session != null) {
			
			// close HTSYS protocol
			DeviceContext deviceCtx = getContext(session);
			
			SystemProtocolHelper sysHelper = deviceCtx.getSystemProtocolHelper();
			if (sysHelper != null) {
				sysHelper.close(mustCloseSysProtocol);
			}
			
			try {
				CloseFuture future = session.close(false);
				log.debug("Waiting for IoSession to close");
				future.await();
			} catch (InterruptedException e) {
				log.debug("Interrupted while waiting for session to close");
			}
		}
	}
	
	/**
	 * Returns a ProtocolContext for the specified protocol and session. The
	 * ProtocolContext is looked up in the protocol package; if it has no current
	 * state yet, its current state is set to the package's initial state and
	 * its protocol is set to the protocol associated with the specified
	 * protocol ID. Later calls for the same protocol and session return the
	 * previously created ProtocolContext.
	 * @param protocolId One of the protocolPackageTable enumeration values.
	 */
	public ProtocolContext getProtocolContext(ProtocolFactory.Ids protocolId, IoSession session) {
		ProtocolPackage pkg = getProtocolPackage(protocolId);
		StateContextLookup lookup = pkg.getContextLookup();
		
		// Contexts are looked up per session, so each device has its own state within a protocol
		// package shared by all sessions.
		ProtocolContext protocolCtx = (ProtocolContext)lookup.lookup(new Object[] { session });
		// Initialised only on first use. Later calls keep whatever state the machine has reached.
		if (protocolCtx.getCurrentState() == null) {
			protocolCtx.setCurrentState(pkg.getInitialState());
			protocolCtx.setProtocol(getProtocol(protocolId));
		}
		
		return protocolCtx;
	}

	public State getProtocolState(ProtocolFactory.Ids protocolId, String stateName) {
		ProtocolPackage pkg = getProtocolPackage(protocolId);
		return pkg.getStateObj(stateName);
	}
	
	public void logStatus(IoSession session) {
		StringBuilder sb = new StringBuilder();
		sb.append("\nStatus for session, S/N ");
		
		DeviceContext ctx = (DeviceContext)session.getAttribute(DEVICE_CONTEXT_KEY);
		sb.append((ctx == null) ? "unknown" : ctx.getSerialNumber());
		
		sb.append("\nProtocol States\n===============");
		// we take advantage of the fact that, in this driver, each ProtocolContext
		// is associated with a unique IoSession
		for (Map.Entry<ProtocolFactory.Ids,ProtocolPackage> pkgEntry : protocolPackageTable.entrySet())
		{
			StateContextLookup lookup = pkgEntry.getValue().getContextLookup();
			ProtocolContext protocolCtx = (ProtocolContext) lookup.lookup(new Object[] { session });
			sb.append('\n');
			sb.append(pkgEntry.getKey().protocolName);
			sb.append(": ");
			sb.append(protocolCtx.getStateId());
		}
		log.debug(sb.toString());
	}
	
	public void keepaliveSent(IoSession session) {
		logStatus(session);
	}
	
	public void addTimerTask(java.util.TimerTask task, int delay) {
		if (timer != null) {
			// Delay is in milliseconds. The task is dropped silently once close() has run.
			timer.schedule(task, delay);
		}
	}
	
	//
	// IoHandler implementation
	//
	public void sessionClosed(IoSession session) {
		Object ctxobj = session.getAttribute(DEVICE_CONTEXT_KEY);
		if (ctxobj == null) {
			log.info("Session closed; no device context");
		} else {
			DeviceContext ctx = (DeviceContext)ctxobj;
			// The only place entries leave the session table, including closes started by
			// closeSession.
			sessionTable.remove(ctx.getSerialNumber());
			log.info("Session closed for device S/N: " + ctx.getSerialNumber());
		}
	}
	
	public void sessionOpened(IoSession session) {
		log.info("Session has been opened");
	}
	
	public void messageSent(IoSession session, Object message) {
		log.info("Message has been sent: " + message.getClass().getName());
		// notify device context
		DeviceContext ctx = getContext(session);
		if (ctx != null) {
			// Only sessions carrying a device context forward sent messages to their helper.
			ctx.getSystemProtocolHelper().noticeMessageSent(message);
		}
	}
	
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		if (message instanceof HoboDatagram) {
			log.info("SessionManager received HoboDatagram message");
		}
		else if (message instanceof String) {
			log.info((String)message);
		}
		else {
			log.error("Unknown message type received: " + message.getClass().getName());
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		log.error("Exception caught in IoHandler", cause);
		// set comcrash flag
		DeviceContext deviceCtx = getContext(session);
		if (cause instanceof CommException) {
			// Any cause that is not a CommException is recorded as UNSPECIFIED.
			deviceCtx.setCommCrashed(((CommException)cause).getReason());
		}
		else {
			deviceCtx.setCommCrashed(CommException.Reason.UNSPECIFIED);
		}
	}

	//
	// Private methods
	// 
	
	/**
	 * Returns the protocol package associated with the specified protocol. A
	 * protocol package includes a MessageProtocol, a state machine, and a
	 * ProtocolContext lookup.
	 */
	private ProtocolPackage getProtocolPackage(ProtocolFactory.Ids protocolId) {
		// Created lazily. One package per protocol id is shared by every session.
		ProtocolPackage pkg = protocolPackageTable.get(protocolId);
		if (pkg == null) {
			pkg = ProtocolFactory.createPackage(protocolId);
			protocolPackageTable.put(protocolId, pkg);
			log.debug("Created protocol " + protocolId);
		}
		return pkg;
	}
	
	/**
	 * Returns the MessageProtocol instance associated with the specified
	 * protocol. The MessageProtocol is part of the protocol package
	 * (ProtocolPackage) created by the ProtocolFactory.
	 */
	private MessageProtocol getProtocol(ProtocolFactory.Ids protocolId) {
		ProtocolPackage pkg = getProtocolPackage(protocolId);
		return pkg.getProtocol();
	}
	
	private String getHexFromByte(byte b) {
		return String.format("%02X", b);
	}
}
