/*
 * Builds a ProtocolPackage for one of three fixed protocol setups; each Ids constant pairs a state
 * handler with its initial state, its proxy interface and its context class.
 */
package com.quanora.devicecomm.protocol;

/**
 * Factory to create packages of a ProtocolHandler with a StateContextFactory and StateMachine
 * 
 */
public class ProtocolFactory {

    /**
     * Each constant's handler is created once when the enum loads, so every package built from the
     * same Id shares that handler instance. protocolName becomes the IoSession attribute key for
     * the state context, which keeps each protocol's context apart on one session.
     */
    public enum Ids {
        HTSYS_CONFIG(HobotalkSystemHandler.CLOSED, new HobotalkSystemHandler(),
                "HobotalkSystemProtocol", HobotalkSystemProtocol.class,
                ProtocolContext.class),

        XPICO_CONFIG(XpicoConfigHandler.PRECONFIG, new XpicoConfigHandler(),
                "XpicoConfigProtocol", XpicoConfigProtocol.class,
                ProtocolContext.class),
        
        RESOURCE_CONFIG(ResourceManagementHandler.PRECONFIG, new ResourceManagementHandler(),
                "ResourceManagementProtocol", ResourceManagementProtocol.class,
                ProtocolContext.class)
                
        ;
        
        public final String initialState;
        public final Object handler;
        public final String protocolName;
        public final Class<? extends MessageProtocol> protocolClass;
        public final Class<? extends ProtocolContext> contextClass;
    
        Ids(String initialState, 
                Object handler, 
                String protocolName,
                Class<? extends MessageProtocol> protocolClass,
                Class<? extends ProtocolContext> contextClass) {
            this.initialState = initialState;
            this.handler = handler;
            this.protocolName = protocolName;
            this.protocolClass = protocolClass;
            this.contextClass = contextClass;
        }
    }
    
    /**
     * Generates a ProtocolPackage, which creates a StateMachine and
     * StateContextFactory using the Id.
     */
    
    public static ProtocolPackage createPackage(Ids protocolId) {
        // Each call builds a fresh state machine, context lookup and proxy from the Id's fields.
        return new ProtocolPackage(protocolId);
    }
    
    
    
}
