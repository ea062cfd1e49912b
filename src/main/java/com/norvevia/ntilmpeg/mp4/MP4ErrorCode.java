package com.norvevia.ntilmpeg.mp4;

/**
 * 
 * ##Important notices##
 * 1. Make sure that you always used valid pointer when invoke native methods,
 * 	  invalid pointer will lead to <i>segmentation fault</i>
 * 
 */
public interface MP4ErrorCode {

	/** Called with successful operation */
	public static final int NO_ERROR							    = 	( 0);
	/** Invalid input parameter */
    public static final int INVALID_INPUT_PRAM                      =   (-1);
	/** MP4 structure isn't valid */
    public static final int INVALID_TOTAL_TIME                      =   (-2);
	/** Invalid H264 videoInfo, can not find RTP start code*/
    public static final int H264_NO_START_CODE                      =   (-3);
	/** Invalid H264 videoInfo, codec id is not H264*/
    public static final int H264_WRONG_CODEC                        =   (-4);
	/** Invalid PAU videoInfo, codec id is not PAU */
    public static final int PAU_WRONG_CODEC                         =   (-5);
	/** Invalid PAU videoInfo, frameNum of videoInfo do not match the file */
    public static final int PAU_WRONG_NOSIZE                        =   (-6);
	/** Invalid JPEG videoInfo, codec id is not JPEG */
    public static final int JPEG_WRONG_CODEC                        =   (-7);
    /** Invalid MPEG-4 videoInfo, codec id is not MPEG-4 */
    public static final int MPEG4_WRONG_CODEC                       =   (-8);
    /** VOL header > 30 bytes, it should be smaller than 30 bytes */
    public static final int MPEG4_VOL_TOO_LARGE                     =   (-9);
    
    /**
     * Every code except NO_ERROR is negative, so a negative return from an MP4Context method is
     * enough to detect any listed error.
     */
    public static final int AAC_WRONG_CODEC                         =   (-10);
    /** if pHTAudioInfo's sampleCount < MIN_AUDIO_PCM_SIZE
	 *	and pHTAudioInfo's sampleRate is not valid
	*/
    public static final int AAC_WRONG_ADTS                          =   (-11);
    /**
	 * Only valid for H264
	 * Do not write AVCC twice
   */
    public static final int AVCC_ALREADY_WRITE                      =   (-12);
    /**
     * Counterpart of AVCC_ALREADY_WRITE (-12).
     */
    public static final int AVCC_NOT_WRITE_YET                      =   (-13);
    /** SPS of H264 starts with 0x67 */
    public static final int NOT_SPS_TYPE_NALU                       =   (-14);
    /** PPS of H264 starts with 0x68 */
    public static final int NOT_PPS_TYPE_NALU                       =   (-15);
    /** sps_index is valid only if sps_index is (1~31) except 0x80 */
    public static final int WRONG_SPS_INDEX                         =   (-16);
    /** pps_index is valid only if pps_index is (0~255) */
    public static final int WRONG_PPS_INDEX                         =   (-17);

	/** There is no video track in current file,
	 * just use audio method to read/write, otherwise an error occurred
	 */
	public static final int NO_VIDEO_TRACK							=	(-18);
	/** There is no audio track in current file,
	  * just use video method to read/write, otherwise an error occurred
	*/
    public static final int NO_AUDIO_TRACK                          =   (-19);
    /**
	 * mvhd is box head
	 * MVHD box is required, if the file be damaged or incomplete,
	 * you should repair the target file before writing data
   */
    public static final int MVHD_NOT_FOUND                          =   (-20);
    /**
	 * trak is box head
	 * TRAK box is required, if the file be damaged or incomplete,
	 * you should repair the target file before writing data
   */
    public static final int TRAK_NOT_FOUND                          =   (-21);
    /**
	 * stbl is box head
	 * stco, stsz, stts, stsc are required, if the file be damaged or incomplete,
	 * you should repair the target file before writing data
   */
    public static final int INFO_NOT_FOUND                          =   (-22);
    /**
	 * Dynamic buffer is used to read data from MP4 file,
	 * if error is occured, there is some thing wrong
   */
    public static final int DYNAMIC_FAIL                            =   (-23);
    /**
     * Values -24 and -25 are adjacent; keep the numbering unchanged, since callers compare against
     * these exact values.
     */
    public static final int CHUNK_INDEX_ERR                         =   (-24);
    public static final int SAMPLE_INDEX_ERR                        =   (-25);
	/**
	 * fopen() failed, maybe the fp is invalid
	 */
	public static final int FOPEN_ERR								=	(-26);
	/** slice size is too large */
    public static final int H264_SLICES_TOO_MANY                    =   (-27);

	/** No more memory */
    public static final int NOMEM                                   =   (-28);
    /** JNI: java array length <= 0 or C array size <= 0 */
    public static final int NULL_OBJECT                             =   (-101);
    /** Java array size < Operated array size */
    public static final int INDEX_OUT_OF_BOUNDS                     =   (-102);
    /**
     * Codes from -101 onward belong to the JNI layer, as NULL_OBJECT describes; values -29 to -100
     * are unassigned.
     */
    public static final int PARSE_JSTRING_FAIL                      =   (-103);
    /**
     * Named after the MP4VideoInfo parameter taken by MP4Context methods.
     */
    public static final int PARSE_VIDEO_INFO_FAIL                   =   (-104);
    /**
     * Named after the MP4AudioInfo parameter taken by MP4Context methods.
     */
    public static final int PARSE_AUDIO_INFO_FAIL                   =   (-105);

}
