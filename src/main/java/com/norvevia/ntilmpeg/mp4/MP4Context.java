package com.norvevia.ntilmpeg.mp4;

/**
 * MP4 file read/write interface
 * 
 */
public final class MP4Context {
    static {
        // Runs once when the class is first used; if the native library cannot be loaded, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("ntilmpeg-android-mp4c");
    }
	
	/**
     * ntilmpeg build version
     */
	public static final int BUILD = 1210002;
	/**
     * ntilmpeg version
     */
	public static final String VERSION = "1.2.1";
	/**
     * mp4 context version
     */
    public static final int CORE_VERSION = 12;
	
    /**
     * The only Java field; every file is identified by the mMp4Pointer argument passed to each
     * native call.
     */
    private static MP4Context mMP4Context = null;
    
    private MP4Context() { }
    
    /**
     * get MP4Context object
     * @return MP4Context object
     */
    public static MP4Context getInstance() {
    	// Created lazily on the first call; later calls return the same object.
    	if (mMP4Context == null) {
    		mMP4Context = new MP4Context();
    	}
    	return mMP4Context;
    }
    
    /**
     * create an blank MP4 file before recording
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param filePath      file path
     * @param mVideoInfo    video info
     * @param mAudioInfo    audio info
     * @return ErrorCode
     */
    public native int createFile(int mMp4Pointer, String filePath, MP4VideoInfo mVideoInfo, MP4AudioInfo mAudioInfo);
    /**
     * set video param
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param mVideoinfo    video info
     * @return ErrorCode
     */
    public native int setVideoParam(int mMp4Pointer, MP4VideoInfo mVideoinfo);
    /**
     * set audio param
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param mAudioInfo    audio info
     * @return ErrorCode
     */
    public native int setAudioParam(int mMp4Pointer, MP4AudioInfo mAudioInfo);
    /**
     * Write video private data when creating a new file
     * for H264. This method must call after video param set.
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param sps           Sequence Parameter Set 	(Abbr. SPS)
     * @param spsLength     length of SPS, this parameter must provided to calculate valid data
     * @param pps           Picture Parameter Set (Abbr. PPS)
     * @param ppsLength     length of PPS, this parameter must provided to calculate valid data
     * @return ErrorCode
     */
    public native int writeAvcC(int mMp4Pointer, byte[] sps, short spsLength, byte[] pps, short ppsLength);
    /**
     * Write video private data when creating a new file
     * for MPEG-4. This method must call after video param set.
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param header        VOL data for MPEG-4
     * @param length        length of header, this parameter must provided to calculate valid data
     * @return ErrorCode
     */
    public native int writeVOL(int mMp4Pointer, byte[] header, int length);
    /**
     * Write video private data when creating a new file
     * for JPEG. This method must call after video param set.
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param jpegConfig    private data for JPEG
     * @param confLen       length of jpegConfig, this parameter must provided to calculate valid data
     * @return ErrorCode
     */
    public native int writeJpegConfig(int mMp4Pointer, byte[] jpegConfig, int confLen);
    /**
     * Write a H264 frame.
     * 
     * @param mMp4Pointer       pointer of MP4 file (init when open/create)
     * @param nalu              H264 frame (Long format of NALU)
     * @param naluLength        length of H264 frame, the parameter must provided to calculate
     *                          exactly the size of NALU needs to be write this round.
     * @param timeStamp         unique stamp during the whole recording lifetime.
     *                          if the value is 0 means get system time
     * @param keyFrame          whether the frame is a key frame
     * @return ErrorCode
     */
    public native int writeH264(int mMp4Pointer, byte[] nalu, int naluLength, int timeStamp, boolean keyFrame);
    /**
     * Write a frame.
     * 
     * @param mMp4Pointer       pointer of MP4 file (init when open/create)
     * @param data              data
     * @param dataLength        length of data, the parameter must provided to calculate exactly the size
     * @param timeStamp         unique stamp during the whole recording lifetime.
     *                          if the value is 0 means get system time
     * @param keyFrame          whether the frame is a key frame
     * @return ErrorCode
     */
    public native int writeFrame(int mMp4Pointer, byte[] data, int dataLength, int timeStamp, boolean keyFrame);
    /**
     * Write a PCU audio frame
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param data          audio data
     * @param dataLength    length of audio frame, the parameter must provided to calculate exactly the size
     * @param timeStamp     unique stamp during the whole recording lifetime.
     *                      if the value is 0 means get system time
     * @return ErrorCode
     */
    public native int writeAudio(int mMp4Pointer, byte[] data, int dataLength, int timeStamp);
    /**
     * write an adts-header
     * 
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param adts          accurate stamp during the recording lifetime.
     * @param adtsLen       length of adtsLen, this parameter must provided to calculate
     *                      exactly the size of data needs to be write
     * @return ErrorCode
     */
    public native int writeAdtsAAC(int mMp4Pointer, byte[] adts, int adtsLen, int timeStamp);
    /**
     * write file
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @return ErrorCode
     */
    public native int writeDone(int mMp4Pointer);
    
    /**
     * Open MP4 file for reading
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param filePath      file path
     * @return ErrorCode
     */
    public native int openFile(int mMp4Pointer, String filePath);
    
    /**
     * close file
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @return ErrorCode
     */
    public native int closeFile(int mMp4Pointer);
    /**
     * start video decoding
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @return ErrorCode
     */
    public native int decoderInit(int mMp4Pointer);
    /**
     * stop video decoding
     */
    public native void decoderRelease();
    
    /**
     * start video encoding
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @return ErrorCode
     */
    public native int encoderInit(int mMp4Pointer);
    /**
     * stop video encoding
     */
    public native void encoderRelease();
    
    /**
     * get MP4 file Timescale
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @return MvhdTimescale
     */
    public native int getMvhdTimescale(int mMp4Pointer);
    /**
     * get MP4 file Duration
     * @param mMp4Pointer pointer of MP4 file (init when open/create)
     * @return MvhdDuration
     */
    public native int getMvhdDuration(int mMp4Pointer);
    
    /**
     * get MP4 audio info such as codeId, sampleRate, sampleSize, channelCount
     * @param mMp4Pointer pointer of MP4 file (init when open/create)
     * @param mAudioInfo audio info
     * @return ErrorCode
     */
    public native int getAudioBasicInfo(int mMp4Pointer, MP4AudioInfo mAudioInfo);
    /**
     * Get MP4 Video basic information. Including codecType, width,
     * height, chunkNum, sampleCount, frameRate.
     *
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param mVideoInfo    video info
     * @return ErrorCode
     */
    public native int getVideoBasicInfo(int mMp4Pointer, MP4VideoInfo mVideoInfo);
    /**
     * get video/audio time
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param frameNum      frame number
     * @return timestamp
     */
    public native int readVideoTimeDist(int mMp4Pointer, int frameNum);
    /**
     * Audio counterpart of readVideoTimeDist(); frameNum indexes the audio track.
     */
    public native int readAudioTimeDist(int mMp4Pointer, int frameNum);
    
    /**
     * read video/audio frame
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param frameNum      frame number
     * @param outStr        output buffer
     * @return ErrorCode
     */
    public native int readRawAudio(int mMp4Pointer, int frameNum, byte[] outStr);
    /**
     * Video counterpart of readRawAudio(); outStr receives the frame data.
     */
    public native int readRawVideo(int mMp4Pointer, int frameNum, byte[] outStr);
    /**
     * Returns a boolean rather than an MP4ErrorCode value.
     */
    public native boolean readIsKeyFrame(int mMp4Pointer, int frameNum);
    
    /**
     * read chunk data
     * @param mMp4Pointer   pointer of MP4 file (init when open/create)
     * @param chunkNum      chunk number
     * @param jsonObject    output buffer
     * @return ErrorCode
     */
    public native int readChunkPau(int mMp4Pointer, int chunkNum, byte[] jsonObject);
    
    /**
     * MPEG-4 specific
     */
    public native int getVOLHeader(int mMp4Pointer, byte[] header, boolean force);
    
    /**
     * H264 specific
     */
    public native int readH264Frame(int mMp4Pointer, int frameNum, byte[] outStr);
    /**
     * ppsNum follows the range described at MP4ErrorCode.WRONG_PPS_INDEX.
     */
    public native int readH264PPS(int mMp4Pointer, int ppsNum, byte[] outStr);
    /**
     * spsNum follows the range described at MP4ErrorCode.WRONG_SPS_INDEX.
     */
    public native int readH264SPS(int mMp4Pointer, int spsNum, byte[] outStr);
    
    /**
     * AAC specific, Use this method to parse data into ADTS+AAC.
     */
    public native int readAdtsAAC(int mMp4Pointer, int frameNum, byte[] outStr);
}
