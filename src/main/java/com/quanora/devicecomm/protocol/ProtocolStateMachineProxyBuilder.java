package com.quanora.devicecomm.protocol;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;
import org.apache.mina.statemachine.StateMachine;
import org.apache.mina.statemachine.context.StateContext;
import org.apache.mina.statemachine.context.StateContextLookup;
import org.apache.mina.statemachine.event.Event;

/**
 * Builds the proxy through which a protocol interface drives its state machine. Each call raises
 * the event named after the method, with the call's arguments. Unlike MINA's own proxy builder, a
 * non-void call returns the value that the transition left in the ProtocolContext (the reply
 * future). A RuntimeException thrown by a transition reaches the caller as it is.
 */
public class ProtocolStateMachineProxyBuilder {

    private static Logger log = Logger.getLogger(ProtocolStateMachineProxyBuilder.class);

    private StateContextLookup contextLookup;

    public ProtocolStateMachineProxyBuilder setStateContextLookup(StateContextLookup lookup) {
        this.contextLookup = lookup;
        return this;
    }

    public <T> T create(Class<T> iface, final StateMachine sm) {
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return invokeObjectMethod(proxy, method, args);
                }
                Object[] eventArgs = (args == null) ? new Object[0] : args;
                StateContext context = contextLookup.lookup(eventArgs);
                if (context == null) {
                    throw new IllegalStateException("No state context for event " + method.getName());
                }
                log.debug("Raising event " + method.getName());
                if (method.getReturnType() == void.class) {
                    sm.handle(new Event(method.getName(), context, eventArgs));
                    return null;
                }
                ProtocolContext protocolCtx = (ProtocolContext) context;
                // Cleared first, so a transition that leaves no value does not hand back an older one.
                protocolCtx.setReturnValue(null);
                sm.handle(new Event(method.getName(), context, eventArgs));
                return protocolCtx.getReturnValue();
            }
        };
        return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, handler));
    }

    private static Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("equals")) {
            return proxy == args[0];
        } else if (method.getName().equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        return "ProtocolStateMachineProxy@" + Integer.toHexString(System.identityHashCode(proxy));
    }
}
