package com.norvevia.ntilmpeg.mp4;

import java.io.Serializable;

/**
 * MP4 file read/write Video information
 * frame height, width
 */
public class MP4VideoInfo implements Serializable {
	
	/**
	 * the serial version UID
	 */
	private static final long serialVersionUID = 6151399903264106091L;
	
	/**
	 * Max width size
	 */
	public static final int MAX_WIDTH_SIZE 			= 7680; // 8K UHDTV
	/**
	 * Max height size
	 */
	public static final int MAX_HEIGHT_SIZE 		= 4320; // 8K UHDTV Height Size
	/**
	 * Max FPS
	 */
	public static final int MAX_FPS 				= Short.MAX_VALUE;
	
	/**
	 * codec ID
	 */
    int codecId;
    /**
	 * width
	 */
    int width;
    /**
	 * height
	 */
    int height;
    /**
	 * frame number
	 */
    int frames; 
    /**
	 * bit-rate
	 */
    int bitRate;
    /**
	 * frame per second
	 */
    int fps;
    
    /**
     * default constructor
     */
    public MP4VideoInfo() {
    	// empty
    }
    /**
     * constructor
     * @param codecId codec id
     * @param width frame width
     * @param height frame height
     * @param fps frame per second
     */
    public MP4VideoInfo(int codecId, int width, int height, int fps) {
        // Validates through the setters, so a bad argument throws IllegalArgumentException; frames
        // and bitRate stay 0. The default constructor skips the checks and leaves width, height
        // and fps at 0.
        setCodecId(codecId);
        setWidth(width);
        setHeight(height);
        setFps(fps);
    }
    
    /**
     * get codecId
     * @return codecId
     */
	public int getCodecId() {
		return codecId;
	}
	/**
     * set codecId
     * @param codecId
     */
	public void setCodecId(int codecId) throws IllegalArgumentException {
		// Accepts 0 to 7, VCODEC_H263 through VCODEC_MJPEG200; XCODEC_UKNOW (255) and the audio
		// IDs are rejected.
		if ((codecId > MP4Param.VCODEC_MJPEG200) || (codecId < MP4Param.VCODEC_H263)) throw new IllegalArgumentException("'Codec ID' is not accepted : " + codecId);
		this.codecId = codecId;
	}
	/**
	 * get width
	 * @return width
	 */
	public int getWidth() {
		return width;
	}
	/**
     * set width 
     * @param width
     */
	public void setWidth(int width) throws IllegalArgumentException {
		if (width <= 0) throw new IllegalArgumentException("'Width' must be greater than zero");
        // MAX_WIDTH_SIZE itself passes: 7680 is accepted and 7681 throws.
        if (width > MAX_WIDTH_SIZE) throw new IllegalArgumentException("'Width' must be less than " + MAX_WIDTH_SIZE);
        // The short cast cannot wrap, because 1 to 7680 fits in a short.
        this.width = (short) width;
	}
	/**
	 * get height
	 * @return height
	 */
	public int getHeight() {
		return height;
	}
	/**
     * set height
     * @param height
     */
	public void setHeight(int height) throws IllegalArgumentException {
		if (height <= 0) throw new IllegalArgumentException("'Height' must be greater than zero");
        // MAX_HEIGHT_SIZE itself passes: 4320 is accepted and 4321 throws.
        if (height > MAX_HEIGHT_SIZE) throw new IllegalArgumentException("'Height' must be less than " + MAX_HEIGHT_SIZE);
        this.height = (short) height;
	}
	/**
	 * get frames
	 * @return frames
	 */
	public int getFrames() {
		return frames;
	}
	/**
     * set frames
     * @param frames
     */
	public void setFrames(int frames) throws IllegalArgumentException {
		// Zero is allowed; only negative values throw.
		if (frames < 0) throw new IllegalArgumentException("'BitRate' must not be negative");
		this.frames = frames;
	}
	/**
	 * get bitRate
	 * @return bitRate
	 */
	public int getBitRate() {
		return bitRate;
	}
	/**
     * set bitRate
     * @param bitRate
     */
	public void setBitRate(int bitRate) throws IllegalArgumentException {
		if (bitRate < 0) throw new IllegalArgumentException("'BitRate' must not be negative");
		this.bitRate = bitRate;
	}
	/**
	 * get fps
	 * @return fps
	 */
	public int getFps() {
		return fps;
	}
	/**
     * set fps (frame per second)
     * @param fps 
     */
	public void setFps(int fps) throws IllegalArgumentException {
		if (fps < 0) throw new IllegalArgumentException("'FPS' must not be negative");
		// MAX_FPS equals Short.MAX_VALUE, so the short cast below never wraps; raising the
		// limit would break that.
		if (fps > MAX_FPS) throw new IllegalArgumentException("'FPS' must be less than " + MAX_FPS);
        this.fps = (short) fps;
	}
}
