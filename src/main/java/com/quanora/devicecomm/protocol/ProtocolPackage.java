package com.quanora.devicecomm.protocol;

import org.apache.mina.statemachine.State;
import org.apache.mina.statemachine.StateMachine;
import org.apache.mina.statemachine.StateMachineFactory;
import org.apache.mina.statemachine.annotation.Transition;
import org.apache.mina.statemachine.context.IoSessionStateContextLookup;
import org.apache.mina.statemachine.context.StateContext;
import org.apache.mina.statemachine.context.StateContextFactory;

public class ProtocolPackage {

    private MessageProtocol protocol;
    private StateMachine stateMachine;
    private State initialState;
    private IoSessionStateContextLookup contextLookup;
    
    protected ProtocolPackage(final ProtocolFactory.Ids protocolId) {
        // Transitions are collected from @Transition-annotated handler methods.
        StateMachineFactory smFactory = StateMachineFactory.getInstance(Transition.class);
        stateMachine = smFactory.create(protocolId.initialState, protocolId.handler);
        initialState = stateMachine.getState(protocolId.initialState);
        /*
         * creating an anonymous class since we can't pass the .class to the contextLookup constructor
         * factory.create() returns an instance of the StateContext class
         */
        StateContextFactory scFactory = new StateContextFactory() {
            // contextClass needs a public no-arg constructor. A failure here surfaces as
            // IllegalArgumentException when a session first needs its context, not at
            // construction.
            public StateContext create() {
                try {
                    return protocolId.contextClass.getConstructor().newInstance();
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                            "Can't create protocol context: " + protocolId, 
                            e);
                }
            }
        };
            
        // Each IoSession keeps one context per protocolName attribute. Several packages can
        // therefore share a session as long as their names differ.
        contextLookup = new IoSessionStateContextLookup(scFactory, protocolId.protocolName);
        ProtocolStateMachineProxyBuilder builder = new ProtocolStateMachineProxyBuilder();
        builder.setStateContextLookup(contextLookup);
        // The returned proxy turns each interface method call into an event named after that
        // method.
        protocol = builder.create(
                protocolId.protocolClass, 
                stateMachine);
    }

    /**
     * @return interface used to send messages
     */
    public MessageProtocol getProtocol() {
        return protocol;
    }

    /**
     * @return State instance representing the initial state
     */
    public State getInitialState() {
        return initialState;
    } 

    /**
     * @return IoSessionStateContextLookup used to retrieve the state context for an IoSession 
     */
    public IoSessionStateContextLookup getContextLookup() {
        return contextLookup;
    }
    
    /**
     * @param stateName
     * @return State instance of the stateName state
     */
    public State getStateObj(String stateName) {
        return stateMachine.getState(stateName);
    }

}
