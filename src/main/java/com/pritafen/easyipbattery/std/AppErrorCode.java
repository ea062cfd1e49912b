/*
 * Declares negative int error codes from -7000 to -7015 for failures in parameters, the task
 * queue, media encoding, files and storage.
 */
package com.pritafen.easyipbattery.std;

/**
 * The constants are implicitly public static final. FILE_CREATE_FAIL takes -7009, the gap between
 * the video and audio codes, so each value from -7000 to -7015 is used exactly once.
 */
public interface AppErrorCode {

    /**
     * 传入的参数为空
     */
    int PARAMS_NULL = -7000;
    /**
     * 任务已满
     */
    int TASK_FULL = -7001;

    /**
     * 任务不存在
     */
    int TASK_NOT_FOUND=-7002;

    /**
     * 添加任务失败
     */
    int ADD_TASK_QUEUE_FAIL = -7003;
    /**
     * MP4编码器初始化失败
     */
    int MP4_ENCODER_INIT_FAIL = -7004;
    /**
     * 选中的类型不支持编码
     */
    int VIDOE_CODEC_FAIL = -7005;

    /**
     * Width超过限制
     */
    int VIDEO_WIDTH_FAIL = -7006;

    /**
     * Height超过限制
     */
    int VIDEO_HEIGHT_FAIL = -7007;

    /**
     * 不支持在现有宽高下设置fps
     */
    int VIDEO_FPS_FAIL = -7008;

    /**
     * 编码格式不支持
     */
    int AUDIO_CODEC_FAIL = -7010;

    /**
     * 采样率不支持
     */
    int AUDIO_SR_FAIL = -7011;

    /**
     * 通道数不支持
     */
    int AUDIO_CHANNEL_FAIL = -7012;

    /**
     * PATH为空
     */
    int PATH_EMPTY = -7013;
    /**
     * 文件关闭失败
     */
    int FILE_CLOSE_FAIL = -7014;
    /**
     * 文件创建失败
     */
    int FILE_CREATE_FAIL = -7009;

    /**
     * 可用存储空间不足
     */
    int STORAGE_NOT_ENOUGH = -7015;

}
