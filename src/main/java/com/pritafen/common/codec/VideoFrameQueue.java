/*
 * Bounded blocking FIFO of encoded video frames: add packs the seven frame fields into a
 * SparseArray under keys 0 to 6, and take blocks for the oldest entry, unpacks it in the same key
 * order and returns the result of the subclass's onTake for it.
 */
package com.pritafen.common.codec;

import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;

abstract class VideoFrameQueue {

    private ArrayBlockingQueue<SparseArray<Object>> mQueue;

    public VideoFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<SparseArray<Object>>(capacity);
    }

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }

    /**
     * Blocks until a frame is available; an interrupt while waiting throws InterruptedException,
     * which is how the consumer thread is stopped.
     */
    public boolean take() throws InterruptedException {
        SparseArray<Object> vFrame = mQueue.take();
        byte[] data         = (byte[]) vFrame.get(0);
        int dataLen         = (Integer) vFrame.get(1);
        int payloadType     = (Integer) vFrame.get(2);
        int timestamp       = (Integer) vFrame.get(3);
        int frameRate       = (Integer) vFrame.get(4);
        int frameType       = (Integer) vFrame.get(5);
        int frameSeq        = (Integer) vFrame.get(6);
        return onTake(data, dataLen, payloadType, timestamp, frameRate, frameType, frameSeq);
    }

    /**
     * ArrayBlockingQueue.add throws IllegalStateException instead of waiting when all slots are
     * taken, and the caller turns that into a negative length; the byte array is stored as a
     * reference, not a copy.
     */
    public boolean add(byte[] data, int dataLen, int payloadType, int timestamp, int frameRate, int frameType, int frameSeq) {
        SparseArray<Object> vFrame = new SparseArray<Object>();
        vFrame.put(0, data);
        vFrame.put(1, dataLen);
        vFrame.put(2, payloadType);
        vFrame.put(3, timestamp);
        vFrame.put(4, frameRate);
        vFrame.put(5, frameType);
        vFrame.put(6, frameSeq);
        return mQueue.add(vFrame);
    }

    protected abstract boolean onTake(byte[] data, int dataLen, int payloadType, int timestamp, int frameRate, int frameType, int frameSeq);
}
