/*
 * Supplies the session configuration that the connector and each session construct; it adds no
 * settings beyond the inherited MINA defaults.
 */
package com.quanora.devicecomm.usb.transport;

import org.apache.mina.core.session.AbstractIoSessionConfig;
import org.apache.mina.core.session.IoSessionConfig;

/**
 * Provides the default configuration for an <code>HobousbSession</code>
 *  <p/>
 */
class DefaultHobousbSessionConfig
        extends AbstractIoSessionConfig
        implements HobousbSessionConfig
{
    public DefaultHobousbSessionConfig()
    {
    }

    /**
     * Copying from another config changes nothing, because this class holds no fields of its own.
     */
    @Override
    protected void doSetAll( IoSessionConfig config )
    {
    }
}
