package com.quanora.devicecomm.protocol.message;

import java.util.HashMap;
import java.util.Map;

/**
 * The block option header of a reply that may span several HoboTalk messages: the block number,
 * whether more blocks follow, and named attributes such as the "address" of a data fragment.
 */
public class DatagramBlock
{
    private int blockNumber;
    private boolean moreBlocks;
    private Map<String,Object> attributes = new HashMap<String,Object>();

    public DatagramBlock(int blockNumber, boolean moreBlocks)
    {
        this.blockNumber = blockNumber;
        this.moreBlocks = moreBlocks;
    }

    public boolean hasMoreBlocks()
    {
        return moreBlocks;
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    /**
     * Returns null for an attribute that was never set.
     */
    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    @Override
    public String toString()
    {
        return "DatagramBlock[block " + blockNumber + ", more blocks " + moreBlocks + "]";
    }
}
