/*
 * Bounded blocking FIFO of encoded audio frames: add packs the five frame fields into a
 * SparseArray under keys 0 to 4, and take blocks for the oldest entry, unpacks it in that key
 * order and returns whatever the subclass's onTake returns for it.
 */
package com.pritafen.common.codec;

import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;

abstract class AudioFrameQueue {

    private ArrayBlockingQueue<SparseArray<Object>> mQueue;

    public AudioFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<SparseArray<Object>>(capacity);
    }

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }

    /**
     * Blocks the calling thread until a frame is queued; an interrupt while waiting surfaces as
     * InterruptedException, which the consumer thread uses to stop.
     */
    public boolean take() throws InterruptedException {
        SparseArray<Object> aFrame = mQueue.take();
        byte[] data         = (byte[]) aFrame.get(0);
        int dataLen         = (Integer) aFrame.get(1);
        int payloadType     = (Integer) aFrame.get(2);
        int timestamp       = (Integer) aFrame.get(3);
        int frameSeq        = (Integer) aFrame.get(4);
        return onTake(data, dataLen, payloadType, timestamp, frameSeq);
    }

    /**
     * Uses ArrayBlockingQueue.add, so a full queue throws IllegalStateException rather than
     * returning false; the byte array is queued as a reference, not a copy.
     */
    public boolean add(byte[] data, int dataLen, int payloadType, int timestamp, int frameSeq) {
        SparseArray<Object> aFrame = new SparseArray<Object>();
        aFrame.put(0, data);
        aFrame.put(1, dataLen);
        aFrame.put(2, payloadType);
        aFrame.put(3, timestamp);
        aFrame.put(4, frameSeq);
        return mQueue.add(aFrame);
    }

    protected abstract boolean onTake(byte[] data, int dataLen, int payloadType, int timestamp, int frameSeq);
}
