package com.quanora.devicecomm;

import com.quanora.devicecomm.entity.DeviceEntityManager;
import com.quanora.devicecomm.protocol.HobotalkSystemProtocol;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.task.SystemProtocolHelper;
import com.quanora.devicecomm.usb.driver.HobowareBridge;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * Supports communication with supported data loggers.
 * 
 */
public class DeviceComm {

	private static Logger log = Logger.getLogger(DeviceComm.class);
	
	private SessionManager sessionManager;

	/**
	 * Opens the single USB session described by the bridge and sets three accessory flags from the
	 * app properties. Throws IllegalStateException when the bridge has no USB driver or the USB
	 * session cannot be created, after releasing the session manager.
	 */
	public DeviceComm() {
		log.info("Creating DeviceComm");

		sessionManager = new SessionManager();

		HobowareBridge bridge = HobowareBridge.getInstance();
		if (bridge.getUsbDriver() == null) {
			sessionManager.close();
			throw new IllegalStateException("Bridge does not include USB driver");
		}
		log.debug("Initializing USB driver");
		// The connector must exist before initHobotalkUsbSession runs, because createUsbSession
		// connects through it.
		sessionManager.initUsbConnector(bridge.getUsbDriver());
		HobowareBridge.UsbSessionParams params = bridge.getDeviceSessionParams();
		log.info("Creating USB device session for " + params.serialNumber);
		DeviceContext ctx = initHobotalkUsbSession(params.serialNumber, params.deviceHandle, params.sessionId);

		// enable device host configuration only if requested via hoboware properties.
		{
			String hostConfigurable = bridge.getAppProperties()
					.getProperty("hoboware.enable.sethostip", "false");
			// Only the exact string "true" enables the flag. "TRUE", "yes" or a missing property
			// leave it disabled.
			ctx.getEntityManager().setAccessory(
					DeviceEntityManager.Entities.DEVICE_HOST,
					new Boolean(hostConfigurable.equals("true")));
		}
		// enable configuration of cell data transfer only if requested via hoboware properties.
		{
			String apnConfigurable = bridge.getAppProperties()
					.getProperty("hoboware.enable.setapn", "false");
			// for now, enable configuration of cell data transfer only if the dealer key is also set
			// TODO: use another method to identify cellular support.
			String dealerEnabled = bridge.getAppProperties()
					.getProperty("hoboware.enable.dealer", "false");
			// Both properties must be exactly "true". Either one missing or set to any other value
			// disables the flag.
			ctx.getEntityManager().setAccessory(
					DeviceEntityManager.Entities.CELL_XFACE,
					new Boolean(apnConfigurable.equals("true")
						&& dealerEnabled.equals("true")));
		}
		// enable local data offloading only if requested via hoboware properties.
		{
			String offloadEnabled = bridge.getAppProperties()
					.getProperty("hoboware.enable.debug.actions", "false");
			ctx.getEntityManager().setAccessory(
					DeviceEntityManager.Entities.LOCAL_OFFLOAD,
					new Boolean(offloadEnabled.equals("true")));
		}
	}
	
	/**
	 * Releases all resources used by the driver. After this method is called,
	 * the driver cannot be used.
	 */
	public void close() {
		log.info("Closing DeviceComm");
		sessionManager.close();
	}
	
	/**
	 * Closes the session for the specified device. Once closed, the driver will
	 * return to a state the same as if no device had been opened. The
	 * DeviceContext for the specified device is also no longer valid.
	 */
	public void closeSession(String sn) {
		// Always asks for the system protocol to be closed. The entry leaves the session table
		// only when sessionClosed fires.
		sessionManager.closeSession(sn, true);
	}
	
	/**
	 * Predicate to determine if a session has been opened for the specified
	 * serial number.
	 */
	public boolean hasSession(String sn) {
		assert sn != null;
		return sessionManager.getSession(sn) != null;
	}

	/**
	 * Returns a DeviceContext for the device with the specified serial number.
	 * A DeviceContext is provided per session, regardless of whether the device
	 * has been opened.
	 * @param sn A serial number, such as {@code "10102938"} (not the model
	 * {@code "HOBO U16-001"}.
	 * @return A DeviceContext for the specified device, or {@code null} if the
	 * specified device is not present or not fully supported.
	 */
	public DeviceContext getDeviceContext(String sn) {
		return sessionManager.getContext(sn);
	}
	
	public boolean prefersUsUnits() {
		HobowareBridge bridge = HobowareBridge.getInstance();
		String usText = bridge.getAppProperties().getProperty("us.units", "false");
		// Boolean.valueOf ignores case, so "TRUE" counts here, unlike the exact equals checks in
		// the constructor.
		return (Boolean.valueOf(usText));
	}
	
	/**
	 * A sessionId of -1 leaves the HTSYS config protocol untouched. Any other value is passed to
	 * resetOpen on that session.
	 */
	private DeviceContext initHobotalkUsbSession(String sn, int deviceHandle, byte sessionId) {
		IoSession session = sessionManager.createUsbSession(sn, deviceHandle);
		if (session == null) {
			sessionManager.close();
			throw new IllegalStateException("Unable to create USB session for S/N " + sn);
		}
		
		if (sessionId != -1) {
			ProtocolContext ctx = sessionManager.getProtocolContext(ProtocolFactory.Ids.HTSYS_CONFIG, session);
			HobotalkSystemProtocol protocol = (HobotalkSystemProtocol)ctx.getProtocol();
			protocol.resetOpen(session, sessionId);
		}

		DeviceContext ctx = SessionManager.getContext(session);
		// The helper is attached only after any reset, so getSystemProtocolHelper returns null
		// until this line runs.
		ctx.setSystemProtocolHelper(new SystemProtocolHelper(ctx));
		
		return ctx;
	}
}
