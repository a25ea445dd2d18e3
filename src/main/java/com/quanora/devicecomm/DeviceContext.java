package com.quanora.devicecomm;

import com.quanora.devicecomm.entity.DeviceEntityManager;
import com.quanora.devicecomm.protocol.CommException;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.task.SystemProtocolHelper;

import org.apache.log4j.Logger;

/**
 * The DeviceContext is created for a single connected device. It holds the
 * device's serial number, entity manager and system protocol helper.
 */
public class DeviceContext {

	private static Logger log = Logger.getLogger(DeviceContext.class);
	
	private SessionManager sessionManager;
	private String serialNumber;
	private DeviceEntityManager entityManager;

	private SystemProtocolHelper htsysHelper;
	private ProtocolContext protocolContext;
	
	/**
	 * Each context gets its own entity manager. The system protocol helper is attached later
	 * through setSystemProtocolHelper.
	 */
	public DeviceContext(SessionManager sm, String sn) {
		this.sessionManager = sm;
		this.serialNumber = sn;
		entityManager = new DeviceEntityManager();
	}
	
	/**
	 * Package-private, so only classes in this package attach the helper. DeviceComm attaches it
	 * right after the session is created.
	 */
	void setSystemProtocolHelper(SystemProtocolHelper helper) {
		htsysHelper = helper;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}
	
	/**
	 * Returns the SystemProtocolHelper instance associated with this protocol
	 * context. This is used to open the system protocol and communicate with
	 * devices.
	 */
	public SystemProtocolHelper getSystemProtocolHelper() {
		return htsysHelper;
	}

	/**
	 * Predicate that determines if the system protocol is in the open state.
	 */
	public boolean isSystemProtocolOpen() {
		// This method and the crash methods below delegate to the helper, so
		// setSystemProtocolHelper must have been called first.
		return htsysHelper.isOpen();
	}
	
	/**
	 * Predicate that determines if the communication with the device has been
	 * lost during an SP task. As long as this method returns {@code true},
	 * communication with the device is assumed to be broken and can be
	 * restored after the device is reconnected.
	 * @return {@code true} if communication with the device has failed.
	 */
	public boolean isCommCrashed() {
		return htsysHelper.isCrashed();
	}
	
	/**
	 * @return The reason why communication crashed, or {@code Reason.OK} if a
	 * crash has not happened.
	 */
	public CommException.Reason getCommCrashReason() {
		return htsysHelper.getCrashReason();
	}
	
	/**
	 * One of case the following cases causes the device to be in the crashed
	 * state: (1) the transmission of a message failed, but it was expected that
	 * the device would have received the message and the protocol context should
	 * now be entering a completed state (e.g. CONFIG had just been set); (2) an
	 * error occurred during the receipt of a message after successfully
	 * sending a message; (3) an unknown message was received. After a crash has
	 * occurred, the protocol context should be destroyed and restarted.
	 */
	public void setCommCrashed(CommException.Reason reason) {
		htsysHelper.setCrashed(reason);
	}
	
	public void clearCommCrashed() {
		htsysHelper.clearCrashed();
	}

	public DeviceEntityManager getEntityManager() {
		return entityManager;
	}
}
