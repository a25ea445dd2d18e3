/*
 * Tracks the layout and write position of device memory: its size, page size, first and next write
 * addresses, and a wrap count. Every field starts at -1 to mean unknown. isInitialized turns true
 * only once all five have been set to non-negative values. getNextPageStart rounds an address up
 * to a page boundary and depends on pageSize already being set.
 */
package com.quanora.devicecomm.device;

/**
 *
 * Memory Model
 */
public class MemoryModel
{
    private int memorySize = -1;
    private int pageSize = -1;
    private int firstWriteAddress = -1;
    private int nextWriteAddress = -1;
    private int wrapCount = -1;

    /**
     * One negative field, such as the initial -1, is enough to make this false.
     */
    public boolean isInitialized()
    {
        return (memorySize >= 0) && (pageSize >= 0) && (firstWriteAddress >= 0) &&
               (nextWriteAddress >= 0) && (wrapCount >= 0);
    }

    /**
     * Rounds up to the next multiple of pageSize. Example with pageSize 256: address 300 gives
     * offset 44, so 300 - 44 + 256 = 512, while address 512 gives offset 0 and comes back
     * unchanged. A pageSize of 0 throws ArithmeticException, so set a positive page size first.
     */
    public int getNextPageStart(int address)
    {
        int pageOffset = address % pageSize;
        return (pageOffset == 0 ? address : (address - pageOffset + pageSize));
    }

    public int getMemorySize()
    {
        return memorySize;
    }

    public void setMemorySize(int memorySize)
    {
        this.memorySize = memorySize;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public int getFirstWriteAddress()
    {
        return firstWriteAddress;
    }

    public void setFirstWriteAddress(int firstWriteAddress)
    {
        this.firstWriteAddress = firstWriteAddress;
    }

    public int getNextWriteAddress()
    {
        return nextWriteAddress;
    }

    public void setNextWriteAddress(int nextWriteAddress)
    {
        this.nextWriteAddress = nextWriteAddress;
    }

    public int getWrapCount()
    {
        return wrapCount;
    }

    public void setWrapCount(int wrapCount)
    {
        this.wrapCount = wrapCount;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("MemoryModel {");
        sb.append(" firstWriteAddress: ");
        sb.append(firstWriteAddress);
        sb.append(", nextWriteAddress: ");
        sb.append(nextWriteAddress);
        sb.append(", wrapCount: ");
        sb.append(wrapCount);
        sb.append(", memorySize: ");
        sb.append(memorySize);
        sb.append(", pageSize: ");
        sb.append(pageSize);
        sb.append("\n}");
        return sb.toString();
    }
}
