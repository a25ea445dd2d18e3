package com.quanora.devicecomm.task;

import com.quanora.devicecomm.protocol.message.DatagramBlock;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.payload.proto.HOBOPb;

/**
 * A simple value class to model the return segments from the ResourceBlockReader class's
 * collectSegments() method call.  It pairs the actual segment object (i.e., MessageBlock or
 * MessagePayload) with its DatagramBlock, if any.
 *
 */
public class ResourceSegment 
{
    private Object contents;
    private DatagramBlock datagramBlock;
    
    
    public ResourceSegment(Object contents) 
    {
        this(contents, null);
    }
    
    
    /**
     * block may be null.
     */
    public ResourceSegment(Object contents, DatagramBlock block) 
    {
        this.contents = contents;
        datagramBlock = block;
    }
    
    
    public Object getContents() { return contents; }
    public boolean isMessageBlock() { return contents instanceof HOBOPb.MessageBlock; }
    /**
     * Both type checks return false for contents of any other type.
     */
    public boolean isPayload() { return contents instanceof MessagePayload; }
    public DatagramBlock getDatagramBlock() { return datagramBlock; }
    
}
