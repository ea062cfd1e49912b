/*
 * Defines the negative integer failure codes used by the C2C command classes. They fall into
 * ranges: -8001 to -8008 for transport results, -8011 to -8015 for reply header checks, and blocks
 * from -8101 up for each command. GetDIRCommand implements this interface, so it uses the names
 * unqualified. It posts them as Handler message `what` values, and its handler treats negative
 * values as failure and values of zero or more as success. Each code here must therefore stay
 * negative to reach onCommandFail.
 */
package com.pritafen.common.c2c;

/**
 * Fields of an interface are implicitly public static final, so the mismatch codes declared as
 * plain "public int" are constants like the rest. An implementing class can read every name here
 * without a prefix.
 */
public interface ErrorCode {
    ///////////////////////////////////////////////////////////////
    //////                       基础错误                  //////
    ///////////////////////////////////////////////////////////////

    public static final int C2C_COMMAND_ERROR = -8001;
    /**
     * GetDIRCommand sends this when the transport reports TYPE_C2C_UNAUTHORIZED. The codes above
     * it follow the same scheme: TYPE_UNKNOWN_CDM_ERR maps to C2C_COMMAND_ERROR.
     */
    public static final int C2C_UNAUTHORIZED = -8002;
    /**
     * Sent for the transport result TYPE_C2C_FORBIDDEN.
     */
    public static final int C2C_FORBIDDEN = -8003;
    /**
     * Sent for the transport result TYPE_C2C_REMOTE_BUSY.
     */
    public static final int C2C_REMOTE_BUSY = -8004;
    /**
     * Sent for TYPE_C2C_REMOTE_UNREACHED, meaning the request did not reach the peer at all.
     */
    public static final int C2C_REMOTE_UNREACHED = -8005;
    /**
     * Sent for TYPE_C2C_REMOTE_NO_RESP, meaning the peer was reached but sent no reply.
     */
    public static final int C2C_REMOTE_NO_RESP = -8006;
    /**
     * Sent for TYPE_C2C_MSG_TOO_LARGE.
     */
    public static final int C2C_MSG_TOO_LARGE = -8007;
    /**
     * GetDIRCommand's transport switch has no case that produces this value.
     */
    public static final int C2C_TIMEOUT = -8008;

    ///////////////////////////////////////////////////////////////
    //////                      基础不匹配                 //////
    ///////////////////////////////////////////////////////////////

    /**
     * 回应类型不一致
     * 比如：
     * 1. 发送SDCARD请求，却收到远端DEVINFO回应
     */
    public int COMMAND_TYPE_NOT_MATCH = -8011;
    /**
     * 回应的源Peer ID不一致
     * 比如：
     * 1. 应答消息返回的Peer ID与请求Peer ID不一致
     */
    public int PEER_ID_NOT_MATCH = -8012;
    /**
     * 回应的SEQUENCE ID不一致
     * 比如：
     * 1. 应答消息的SEQUENCE ID与请求消息SEQUENCE ID不一致
     */
    public int SEQUENCE_NOT_MATCH = -8013;
    /**
     * 回应的CHANNEL ID不一致
     * 比如：
     * 1. 应答消息的CHANNEL ID与请求消息CHANNEL ID不一致
     */
    public int CHANNEL_NOT_MATCH = -8014;
    /**
     * 应答消息的item size不一致
     */
    public int ITEM_SIZE_NOT_MATCH = -8015;

    ///////////////////////////////////////////////////////////////
    //////                SD卡状态 命令错误定义            //////
    ///////////////////////////////////////////////////////////////

    /**
     * 收到的SD Card命令回应不能识别
     */
    public static final int SDCARD_CMDACK_UNCOGNIZED = -8101;
    /**
     * 请求目的与回应不一致
     */
    public static final int SDCARD_PURPOSE_NOT_MATCH = -8102;
    /**
     * 请求SDCard执行结果与收到的数据不一致
     */
    public static final int SDCARD_RESULT_UNEXPECTED = -8103;
    /**
     * SDCard Mounted状态与信息不一致
     */
    public static final int SDCARD_MOUNTED_UNEXPECTED = -8104;
    /**
     * SDCard Writable状态与信息不一致
     */
    public static final int SDCARD_WRITABLE_UNEXPECTED = -8105;
    /**
     * SDCard Total Space状态与信息不一致
     */
    public static final int SDCARD_TOTAL_SPACE_UNEXPECTED = -8106;
    /**
     * SDCard Free Space状态与信息不一致
     */
    public static final int SDCARD_FREE_SPACE_UNEXPECTED = -8107;

    ///////////////////////////////////////////////////////////////
    //////                 BCAMINFO命令错误定义              //////
    ///////////////////////////////////////////////////////////////

    /**
     * 收到的BCAMINFO命令回应不能识别
     */
    public static final int BCAM_CMDACK_UNCOGNIZED = -8111;
    /**
     * 请求目的与回应不一致
     */
    public static final int BCAM_PURPOSE_NOT_MATCH = -8112;
    /**
     * 请求PIR Sensitive不匹配
     */
    public static final int BCAM_PIR_SENS_UNEXPECTED = -8113;
    /**
     * 请求Flip（翻转）功能不匹配
     */
    public static final int BCAM_FLIP_UNEXPECTED = -8114;
    /**
     * 请求Record时间模式不匹配
     */
    public static final int BCAM_RECORD_UNEXPECTED = -8115;
    /**
     * 请求Night vision参数不匹配
     */
    public static final int BCAM_NIGHT_VISION_UNEXPECTED = -8116;
    /**
     * 请求Battery Warn Level不匹配
     */
    public static final int BCAM_BATTERY_WARN_LEV_UNEXPECTED = -8118;
    /**
     * 请求Record Duration参数不匹配
     */
    public static final int BCAM_REC_DUR_UNEXPECTED = -8117;
    /**
     * 请求Awake Duration参数不匹配
     */
    public static final int BCAM_AWAKE_DUR_UNEXPECTED = -8119;
    /**
     * 请求Battery Life参数不匹配
     */
    public static final int BCAM_BATTERY_LIFE_UNEXPECTED = -8121;
    /**
     * 请求Time Zone参数不匹配
     */
    public static final int BCAM_TIMEZONE_UNEXPECTED = -8122;
    /**
     * 请求Power Line Frequency参数不匹配
     */
    public static final int BCAM_POWERLINE_UNEXPECTED = -8123;
    /**
     * 请求Notification Duration参数不匹配
     */
    public static final int BCAM_NOTIFYDUR_UNEXPECTED = -8124;
    /**
     * 请求Device Nick Name不匹配
     */
    public static final int BCAM_DEVNICKNAME_UNEXPECTED = -8125;

    ///////////////////////////////////////////////////////////////
    //////              DEVINFO命令错误定义              //////
    ///////////////////////////////////////////////////////////////

    /**
     * 收到的DEVINFO命令回应不能识别
     */
    public static final int DEVINFO_CMDACK_UNCOGNIZED = -8131;
    /**
     * 收到的DEVINFO Capability不能识别
     */
    public static final int DEVINFO_CAPABILITY_UNEXPECTED = -8132;
    /**
     * 收到的DEVINFO Device Type不能识别
     */
    public static final int DEVINFO_DEVTYPE_UNEXPECTED = -8133;

    ///////////////////////////////////////////////////////////////
    //////              GETDIR命令错误定义               //////
    ///////////////////////////////////////////////////////////////

    /**
     * 收到的GETDIR命令回应不能识别
     */
    public static final int GETDIR_CMDACK_UNCOGNIZED = -8141;
    /**
     * 请求PATH与响应的PATH不匹配
     */
    public static final int GETDIR_PATH_NOT_MATCH = -8142;
    /**
     * 请求OFFSET与响应的OFFSET不匹配
     */
    public static final int GETDIR_OFFSET_NOT_MATCH = -8143;
    /**
     * 收到的GETDIR响应中complete不符合规范要求
     */
    public static final int GETDIR_COMPLETE_UNEXPECTED = -8144;
    /**
     * 收到的GETDIR响应中fileNum不符合规范要求
     */
    public static final int GETDIR_FILENUM_UNEXPECTED = -8145;
    /**
     * GETDIR请求报文中存在语法错误
     */
    public static final int GETDIR_ERROR_FORMAT_INVALID = -8146;
    /**
     * 请求的PATH被禁止
     */
    public static final int GETDIR_ERROR_FORBIDDEN = -8147;
    /**
     * 请求的PATH不存在
     */
    public static final int GETDIR_ERROR_PATH_NOT_EXIST = -8148;
    /**
     * 请求的PATH使用的SDCARD不存在
     */
    public static final int GETDIR_ERROR_SDCARD_NOT_EXIST = -8149;
}
