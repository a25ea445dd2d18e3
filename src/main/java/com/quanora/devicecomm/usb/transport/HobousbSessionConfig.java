package com.quanora.devicecomm.usb.transport;

import org.apache.mina.core.session.IoSessionConfig;

/**
 * {@link IoSessionConfig} for USB communication. See
 * {@link DefaultHobousbSessionConfig} for the default implementation.
 *
 */
public interface HobousbSessionConfig extends IoSessionConfig
{
}
