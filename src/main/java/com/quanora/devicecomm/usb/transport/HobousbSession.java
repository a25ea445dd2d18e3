/*
 * Narrows the session's getConfig return type to the USB session config type, so callers need no
 * cast.
 */
package com.quanora.devicecomm.usb.transport;

import org.apache.mina.core.session.IoSession;

/**
 * <code>IoSession</code> for USB communication.
 *
 */
public interface HobousbSession extends IoSession
{
    @Override
    HobousbSessionConfig getConfig();
}
