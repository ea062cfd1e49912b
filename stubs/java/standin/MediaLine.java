package standin;

/**
 * Stand-in part: the camera's end of an open call line in the P2P SDK stand-in. A camera's media
 * source hands each frame here; the SDK delivers it to the app's media callback on the camera's
 * own thread, one fresh array per frame.
 */
public interface MediaLine {

    int lineId();

    boolean isOpen();

    void video(byte[] data, int payloadType, int timestamp, int frameRate, int frameType, int frameSeq);

    void audio(byte[] data, int payloadType, int timestamp, int frameSeq);
}
