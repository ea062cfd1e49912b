package com.norvevia.ntilmpeg.mp4;

/**
 * MP4 Parameters
 * 
 */
public interface MP4Param {
	
	/**
	 * codecID 0 = h263
	 */
	public static final int VCODEC_H263 	= 0;
	/**
	 * codecID 1 = h264
	 */
	public static final int VCODEC_H264 	= 1;
	/**
	 * codecID 2 = h265
	 */
	public static final int VCODEC_H265 	= 2;
	/**
	 * codecID 3 = mpeg4
	 */
	public static final int VCODEC_MPEG4 	= 3;
	/**
	 * codecID 4 = jpeg
	 */
	public static final int VCODEC_JPEG 	= 4;
	/**
	 * codecID 5 = mjpeg-a
	 */
	public static final int VCODEC_MJPEGA 	= 5;
	/**
	 * codecID 6 = mjpeg-b
	 */
	public static final int VCODEC_MJPEGB 	= 6;
	/**
	 * codecID 7 = mjpeg-200
	 */
	public static final int VCODEC_MJPEG200 = 7;
	/**
	 * codecID 255 = unknow
	 */
	public static final int XCODEC_UKNOW 	= 255;
	
	/**
	 * codecID 10 = AAC
	 */
	public static final int ACODEC_AAC	    = 10;
	/**
	 * codecID 11 = PCM
	 */
    public static final int ACODEC_PCM	    = 11;
    /**
	 * codecID 12 = Alaw
	 */
    public static final int ACODEC_ALAW	    = 12;
    /**
	 * codecID 13 = Ulaw
	 */
    public static final int ACODEC_ULAW	    = 13;
    /**
	 * codecID 14 = sAMR
	 */
    public static final int ACODEC_SAMR	    = 14;
    
}
