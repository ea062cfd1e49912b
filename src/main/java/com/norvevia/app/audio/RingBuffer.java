/*
 * Fixed ring of equal-size short frames, used as the playback queue. write copies a frame into the
 * slot at the write index, and read returns a copy of the slot at the read index. One slot always
 * stays empty so that equal indices mean empty, which leaves frameNumber minus one usable slots.
 */
package com.norvevia.app.audio;

public class RingBuffer {

    private int mFrameSize;
    private int mFrameNumber;
    private short[][] mBuffer;
    private int mWriteIndex;
    private int mReadIndex;

    public RingBuffer(int frameSize, int frameNumber) {
        mFrameSize = frameSize;
        mFrameNumber = frameNumber;
        mBuffer = new short[mFrameNumber][mFrameSize];
        mWriteIndex=0;
        mReadIndex=0;
    }

    public void reset(){
        mBuffer = new short[mFrameNumber][mFrameSize];
        mWriteIndex=0;
        mReadIndex=0;
    }

    public void write(short[] frame, int pos, int len){
        // A len above frameSize throws; a shorter len fills only the start of the slot and leaves
        // the rest as it was.
        if(len>mFrameSize){
            throw new RuntimeException("Buffer Overflow for offset = "+pos+" length="+len+" frameSize="+mFrameSize);
        }
        if(isFull()){
            throw new RuntimeException("buffer is Full.");
        }
        System.arraycopy(frame, pos, mBuffer[mWriteIndex], 0, len);
        mWriteIndex = nextIndex(mWriteIndex);
    }

    public short[] read(){
        if(isEmpty()){
            throw new RuntimeException("buffer is Empty.");
        }
        // Returns a fresh copy, so the caller may keep it after the slot is overwritten.
        short[] frame = new short[mFrameSize];
        System.arraycopy(mBuffer[mReadIndex], 0, frame, 0, frame.length);
        mReadIndex = nextIndex(mReadIndex);
        return frame;
    }

    public boolean isFull() {
        // Full means one more write would make the indices equal, e.g. 30 slots with write at 4
        // and read at 5.
        return nextIndex(mWriteIndex) == mReadIndex;
    }

    public boolean isEmpty() {
        return mWriteIndex == mReadIndex;
    }

    int getFrameCount(){
        // Wraps negative differences, e.g. 30 slots with write at 3 and read at 28: 3 - 28 = -25,
        // plus 30 gives 5 frames.
        int count = mWriteIndex - mReadIndex;
        return count < 0 ? count+mFrameNumber : count;
    }

    private int nextIndex(int nowIndex){
        return (nowIndex+1)%mFrameNumber;
    }

}
