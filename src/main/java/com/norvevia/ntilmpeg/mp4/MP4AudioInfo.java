package com.norvevia.ntilmpeg.mp4;

import java.io.Serializable;

/**
 * MP4 audio information
 * 
 */
public class MP4AudioInfo implements Serializable {
	
	/**
	 * the serial version UID
	 */
	private static final long serialVersionUID = 2054936522348787699L;
	
	/**
	 * 16 bits
	 */
	public static final int SAMPLE_SIZE_16_BITS = 2;
	/**
	 * 8 bits
	 */
	public static final int SAMPLE_SIZE_8_BITS = 1;
	
	/**
	 * mono mode
	 */
	public static final int CHANNEL_MONO = 1;
	/**
	 * stereo mode
	 */
	public static final int CHANNEL_STEREO = 2;
	
	/**
	 * codec ID
	 */
	int codecId;
	/**
	 * chunk number
	 */
	int chunkNum;
	/**
	 * sample count
	 */
	int sampleCount;
	/**
	 * sample rate
	 */
	int sampleRate;
    /**
     * sample size : 16 bits or 8 bits
     */
    int sampleSize;
    /**
     * channels : 2 or 1
     */
    int channelCount;
    
    /**
     * default constructor
     */
    public MP4AudioInfo() {
    	// empty
    }
    /**
     * constructor
     * @param codecId codec id
     * @param sampleRate sample rate
     * @param sampleSize sample size
     * @param channelCount channels
     */
    public MP4AudioInfo(int codecId, int sampleRate, int sampleSize, int channelCount) {
    	// Validates through the setters, so a bad argument throws IllegalArgumentException;
    	// chunkNum and sampleCount stay 0. The default constructor skips all checks and leaves
    	// codecId, sampleSize and channelCount at 0, which the setters would reject.
    	setCodecId(codecId);
        setSampleRate(sampleRate);
        setSampleSize(sampleSize);
        setChannelCount(channelCount);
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
	public void setCodecId(int codecId) {
		// Accepts 10 to 14 inclusive, ACODEC_AAC through ACODEC_SAMR. The range check depends on
		// the audio codec IDs staying contiguous.
		if ((codecId > MP4Param.ACODEC_SAMR) || (codecId < MP4Param.ACODEC_AAC)) throw new IllegalArgumentException("'Codec ID' is not accepted : " + codecId);
		this.codecId = codecId;
	}
	/**
	 * get chunkNum
	 * @return chunkNum
	 */
	public int getChunkNum() {
		return chunkNum;
	}
	/**
	 * set chunkNum
	 * @param chunkNum
	 */
	public void setChunkNum(int chunkNum) {
		// Zero is allowed; only negative values throw.
		if (chunkNum < 0) throw new IllegalArgumentException("'Chunk Num' must not be negative");
		this.chunkNum = chunkNum;
	}
	/**
	 * get sampleCount
	 * @return sampleCount
	 */
	public int getSampleCount() {
		return sampleCount;
	}
	/**
	 * set sampleCount
	 * @param sampleCount
	 */
	public void setSampleCount(int sampleCount) {
		if (sampleCount < 0) throw new IllegalArgumentException("'Sample Count' must not be negative");
		this.sampleCount = sampleCount;
	}
	/**
	 * get sampleRate
	 * @return sampleRate
	 */
	public int getSampleRate() {
		return sampleRate;
	}
	/**
	 * set sampleRate
	 * @param sampleRate
	 */
	public void setSampleRate(int sampleRate) {
		// Zero is allowed; only negative values throw.
		if (sampleRate < 0) throw new IllegalArgumentException("'Sample Rate' must not be negative");
		this.sampleRate = sampleRate;
	}
	/**
	 * get sampleSize
	 * @return sampleSize
	 */
	public int getSampleSize() {
		return sampleSize;
	}
	/**
	 * set sampleSize
	 * @param sampleSize
	 */
	public void setSampleSize(int sampleSize) {
        // sampleSize counts bytes per sample, not bits: 2 means 16 bits and 1 means 8 bits.
        if ((sampleSize != SAMPLE_SIZE_8_BITS) && (sampleSize != SAMPLE_SIZE_16_BITS)) throw new IllegalArgumentException("'Sample Size' must be 'SAMPLE_SIZE_8_BITS (1)' or 'SAMPLE_SIZE_16_BITS (2)'");
		this.sampleSize = sampleSize;
	}
	/**
	 * get channelCount
	 * @return channelCount
	 */
	public int getChannelCount() {
		return channelCount;
	}
	/**
	 * set channelCount
	 * @param channelCount
	 */
	public void setChannelCount(int channelCount) {
        // Only 1 (mono) or 2 (stereo) is accepted; 0 or more than two channels throws.
        if ((channelCount != CHANNEL_MONO) && (channelCount != CHANNEL_STEREO)) throw new IllegalArgumentException("'Channel Count' must be 'CHANNEL_MONO (1)' or 'CHANNEL_STEREO (2)'");
        this.channelCount = channelCount;
	}
	
}
