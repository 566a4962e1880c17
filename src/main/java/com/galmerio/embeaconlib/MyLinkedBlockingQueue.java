/*
 * A capacity-bounded LinkedBlockingQueue whose overrides only delegate to the parent, except
 * toString, which prefixes the parent's text with the instance's hash code in hex.
 */
package com.galmerio.embeaconlib;

import java.util.concurrent.LinkedBlockingQueue;

public class MyLinkedBlockingQueue<E> extends LinkedBlockingQueue<E> {

    private static final String TAG = "MyLinkedBlockingQueue";

    /**
     * put blocks while the queue holds capacity elements; poll and peek return null when the queue
     * is empty.
     */
    public MyLinkedBlockingQueue(int capacity) {
        super(capacity);
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public void put(E o) throws InterruptedException {
        super.put(o);
    }

    @Override
    public E poll() {
        E ret = super.poll();
        return ret;
    }

    @Override
    public E peek() {
        return super.peek();
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public String toString() {
        return Integer.toHexString(this.hashCode())+super.toString();
    }
}
