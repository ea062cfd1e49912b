/*
 * Runs a phone call's audio. It switches the AudioManager mode, speakerphone, microphone mute and
 * Bluetooth SCO, plays 8 kHz PCM call tones from app assets on the voice call stream, and runs a
 * two-way session over an IAudioStream. initial must run first, because it creates the
 * AudioManager handle and the RingBuffer and sets up the stream callback and echo cancellation.
 * During a session, captured frames go straight to Callbacks.onAudioRecorded, or low-level noise
 * does when muted. Audio given to playbackEnqueue is cut into fixed-size frames and held until the
 * jitter threshold is reached, then sent one frame at a time, each next frame pulled when the
 * stream reports onPlaybackFinished. The current* fields remember what this class last applied, so
 * the query methods can re-apply it if the system state drifted.
 */
package com.norvevia.app.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.norvevia.media.AudioStreamException;
import com.norvevia.media.IAudioStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>
 *     class for manage audio session
 * </p>
 *
 */
public class PhoneAudio {

    /**
     * trace writes to the log only while this is true, so with false every trace call does nothing
     * beyond building its string.
     */
    private static final boolean DEBUG = false;

    private void trace(String text){
        if(DEBUG)
            Log.d(TAG,text);
    }

    /**
     * Sample rate in Hz; it is multiplied by 1000 before it goes to the stream, e.g. 8000 becomes
     * 8,000,000.
     */
    private int SampleRate = DEFAULT_SAMPLE_RATE;
    /**
     * Frames that must be buffered before playback starts or restarts; the default of 5 frames of
     * 20 ms gives a 100 ms cushion.
     */
    private int mJitterSizeInFrames = DEFAULT_JITTER_SIZE_IN_FRAMES;
    /**
     * Bytes per 16-bit mono frame; it is halved wherever samples per frame are needed.
     */
    private int mFrameSizeInBytes = DEFAULT_FRAME_SIZE_IN_BYTES;
    /**
     * Slot count of the playback RingBuffer, which holds one frame fewer than this.
     */
    private int mPlaybackBufferFrames = DEFAULT_BUFFER_SIZE_FRAMES;

    private static final String TAG = "PhoneAudio";

    // for playing dial waiting, ringback, remotebusy ,remoteoffline
    private AudioTrack AudioTrackTone;
    private AudioManager mAudioManager;
    private Context mContext;
    /**
     * The old* fields are always reset to MODE_NORMAL and false before use, so recovery always
     * returns to normal mode, speaker off and microphone unmuted.
     */
    private int oldMode;
    private boolean oldSpeakerphoneOn;
    private boolean oldMicrophoneMute;
    /**
     * The current* fields record what this class last applied; correctAudioSettings re-applies
     * them and the capture callback reads currentMicrophoneMute.
     */
    private int currentMode;
    private boolean currentSpeakerphoneOn;
    private boolean currentMicrophoneMute;
    private IAudioStream mAudioStream;

    /**
     * Only stores the stream and the callbacks; initial must be called before any other method,
     * because the AudioManager and the playback buffer are created there.
     */
    public PhoneAudio(IAudioStream audioStream, Callbacks callbacks) {
        mCallback = callbacks;
        mAudioStream = audioStream;
    }

    /**
     * Used by the stream-mode tone players: sets the given mode and forces speaker off and
     * microphone unmuted. Because setSpeakerphoneOn gets isRecover false here, turning the speaker
     * off may start Bluetooth SCO when SCO is not already on.
     */
    private void AudioSettingsChange(int mode){
        //init
        oldMode = AudioManager.MODE_NORMAL;
        oldSpeakerphoneOn = false;
        oldMicrophoneMute = false;
        //change
        currentMode = mode;
        mAudioManager.setMode(mode);
        currentSpeakerphoneOn = false;
        currentMicrophoneMute = false;
        setSpeakerphoneOn(currentSpeakerphoneOn, false);
        setMicrophoneMute(currentMicrophoneMute);
        // setMicrophoneMute already applied this value; the same mute is set again directly on
        // AudioManager.
        mAudioManager.setMicrophoneMute(currentMicrophoneMute);
    }

    /**
     * Changes only the mode and leaves speaker and mute as they were last set; used by
     * startRingBackTone and startSession.
     */
    private void AudioSettingsChangeAndCheckSpeaker(int mode){
        //init
        oldMode = AudioManager.MODE_NORMAL;
        oldSpeakerphoneOn = false;
        oldMicrophoneMute = false;
        //change
        currentMode = mode;
        mAudioManager.setMode(currentMode);
    }

    /**
     * The speaker is turned off with isRecover true, so closing does not start Bluetooth SCO again.
     */
    private void AudioSettingsRecover(){
        //init
        oldMode = AudioManager.MODE_NORMAL;
        //recover speaker
        mAudioManager.setMode(oldMode);
        oldSpeakerphoneOn = false;
        oldMicrophoneMute = false;

        //recover
        currentSpeakerphoneOn = oldSpeakerphoneOn;
        // Copying the restored values into current* keeps correctAudioSettings from pushing the
        // call settings back after recovery.
        currentMicrophoneMute = oldMicrophoneMute;
        currentMode = oldMode;
        //use the old speaker setting to close session.
        setSpeakerphoneOn(oldSpeakerphoneOn, true);
        setMicrophoneMute(oldMicrophoneMute);
    }

    /**
     * Sets up everything the rest of the class reads: the AudioManager handle, the frame geometry,
     * a RingBuffer of playbackBufferFrame slots of frameSizeInBytes/2 samples (30 slots of 160 at
     * defaults), and the stream's callback and echo cancellation. Calling it again replaces the
     * buffer, so any queued frames are dropped.
     */
    public void initial( Context baseContext, int sampleRate, int frameSizeInBytes, int playbackBufferFrame ){
        mContext = baseContext;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        SampleRate = sampleRate;
        mFrameSizeInBytes = frameSizeInBytes;
        mPlaybackBufferFrames = playbackBufferFrame;
        mPlayerBuffer = new RingBuffer(frameSizeInSamples(), mPlaybackBufferFrames);

        // Converted to millihertz for the echo canceller, e.g. 8000 Hz becomes 8,000,000.
        int sampleRateInMilliHz = sampleRate * 1000;

        mAudioStream.setCallback(mOnAudioStreamCallbackForRecordAndPlayback);
        mAudioStream.configureEchoCancellation(sampleRateInMilliHz, frameSizeInSamples(), FILTER_SIZE_IN_SAMPLES, ECHO_BUFFER_NUMBER);
        mAudioStream.setEchoCancellationOn(true);
    }

    /**
     * Uses the defaults: 8000 Hz, 320-byte (160-sample, 20 ms) frames and a 30-slot playback
     * buffer.
     */
    public void initial(Context baseContext) {
        initial(baseContext, DEFAULT_SAMPLE_RATE, DEFAULT_FRAME_SIZE_IN_BYTES, DEFAULT_BUFFER_SIZE_FRAMES);
    }

    /**
     * Returns null until initial has run.
     */
    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * <p>
     *     play PCM stream once on the voice call stream.<br>
     *     {@link #stopRingBackTone()} can close the status.
     * </p>
     *
     * @param mode audio mode passed to {@link AudioManager#setMode(int)}
     */
    private Thread RingBackToneThread = null;
    /**
     * Shared by all four tone players. The busy and offline writer threads loop on it, so it is
     * volatile and the false set by stopRingBackTone reaches them. startRingBackTone guards on
     * this flag; the other three guard on RingBackToneThread being null.
     */
    private volatile boolean RingBackTonePlaying = false;
    /**
     * Plays the dial-waiting asset once. While a tone thread reference is held, the call does
     * nothing; stopRingBackTone clears that reference. The flag is set before loading, so a failed
     * load still leaves RingBackTonePlaying true until stopRingBackTone runs.
     */
    public void startDialWaitingTips( int mode ) {
        if (RingBackToneThread == null) {//new RingBackToneThread
            byte audioData[] = null;
            RingBackTonePlaying = true;
            try {
                InputStream inputStream = mContext.getAssets().open("dial_waiting_8000Hz.pcm");
                // The array is sized from available() and filled by a single read call.
                int audioSize = inputStream.available();
                audioData = new byte[audioSize];
                inputStream.read(audioData);
                inputStream.close();
            }catch (IOException e){
            }
            // audioData is null only when open or available threw; an IOException in read still
            // leaves the allocated array in place.
            if (audioData == null) {
                Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            }else{
                final byte[] toneData = audioData;
                //PHONE AUDIO SETTINGS.
                AudioSettingsChange(mode);
                //Play PCM FILE
                int PLAY_FREQ = 8000, PLAY_CHAN_FORMAT = AudioFormat.CHANNEL_OUT_MONO,
                        PLAY_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
                int PLAY_BUFLEN = AudioTrack.getMinBufferSize(PLAY_FREQ, PLAY_CHAN_FORMAT, PLAY_ENCODING);
                // The buffer is the minimum for 8 kHz mono 16-bit.
                AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, PLAY_FREQ, PLAY_CHAN_FORMAT, PLAY_ENCODING, PLAY_BUFLEN, AudioTrack.MODE_STREAM /*1 for MODE_STREAM*/ ); // stream mode.
                //open bluetooth
                enableBluetooth(true);
                // Held in a final local so the thread keeps its own track after stopRingBackTone
                // sets AudioTrackTone to null.
                final AudioTrack track = AudioTrackTone;
                // One blocking write plays the clip once; the thread then releases its track and
                // turns SCO off by itself.
                RingBackToneThread = new Thread(new Runnable() {
                    public void run() {
                        track.play();
                        track.write(toneData, 0, toneData.length);
                        track.release();
                        enableBluetooth(false);
                    }
                });
                RingBackToneThread.start();
            }
        }

    }

    /**
     * Reads a whole asset into memory. Unlike the inline loaders, it turns an IOException into a
     * RuntimeException, and it closes the stream in finally even on failure.
     */
    private byte[] loadAssetsFile(String fileName){
        InputStream inputStream = null;
        try {
            AssetManager assetManager = mContext.getAssets();
            inputStream = assetManager.open(fileName);
            int audioSize = inputStream.available();
            byte[] audioData = new byte[audioSize];
            inputStream.read(audioData);
            return audioData;
        }catch (IOException e){
            throw new RuntimeException("ringbacktone isn't availible. it cannot be played.", e);
        }finally {
            if(inputStream!=null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * <p>
     *     play PCM data in an endless loop on the voice call stream.<br>
     *     {@link #stopRingBackTone()} can close the status.
     * </p>
     *
     * @param mode audio mode passed to {@link AudioManager#setMode(int)}
     */
    public void startRingBackTone( int mode ) {
        // Guards on the playing flag, so a second call while any tone is active does nothing.
        if(!RingBackTonePlaying) {
            // Loaded before the flag is set, so a missing asset throws while the flag is still
            // false.
            final byte[] audioData = loadAssetsFile("phoneAudio_ringbacktone_8000Hz.pcm");
            RingBackTonePlaying = true;
            //PHONE AUDIO SETTINGS.
            AudioSettingsChangeAndCheckSpeaker(mode);
            //open bluetooth
            enableBluetooth(true);
            //Play PCM FILE
            int PLAY_FREQ = 8000, PLAY_CHAN_FORMAT = AudioFormat.CHANNEL_OUT_MONO,
                    PLAY_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
            // Static mode needs the buffer to hold the whole clip, so the buffer size is the asset
            // length.
            int PLAY_BUFLEN = audioData.length;
            int PLAY_MODE = AudioTrack.MODE_STATIC;
            AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, PLAY_FREQ, PLAY_CHAN_FORMAT, PLAY_ENCODING, PLAY_BUFLEN, PLAY_MODE /*0 for MODE_STATIC*/); // static mode.
            AudioTrackTone.reloadStaticData();
            AudioTrackTone.write(audioData, 0, audioData.length);
            int LoopStart_InFrameNumber = 0;
            // For mono 16-bit audio one frame is 2 bytes, so a 16000-byte asset loops frames 0 to
            // 8000, which is one second at 8 kHz.
            int LoopEnd_InFrameNumber = audioData.length / 2; // the number of sample_16bit = 2*byte
            // The clip repeats until stopRingBackTone releases the track; no thread is involved in
            // this tone.
            AudioTrackTone.setLoopPoints(LoopStart_InFrameNumber, LoopEnd_InFrameNumber, -1/* -1 for infinite loop*/);
            AudioTrackTone.play();
        }
    }

    /**
     * Acts only when the playing flag is set. Clearing the flag first ends the busy and offline
     * writer loops. The track is then released and both references cleared, so any start method
     * can run again. With closeAudioSession true it also restores normal mode, speaker off and
     * microphone unmuted.
     */
    private void stopRingBackTone(boolean closeAudioSession){
        if(RingBackTonePlaying){//if RingBackTone works;
            RingBackTonePlaying = false;
            AudioTrackTone.release();
            AudioTrackTone = null;
            RingBackToneThread = null;
            //close bluetooth
            enableBluetooth(false);
            if(closeAudioSession){
                AudioSettingsRecover();
            }
        }
    }

    /**
     *
     * <p>
     *     Plays remote_busy_8000Hz.pcm repeatedly on the voice call stream
     *     until {@link #stopRingBackTone()} is called.
     * </p>
     */
    public void startRemoteBusyTips( int mode ) {
        // Loads and guards the same way as startDialWaitingTips, but its writer thread repeats the
        // whole clip for as long as RingBackTonePlaying stays true.
        if (RingBackToneThread == null) {//new RingBackToneThread
            byte audioData[] = null;
            RingBackTonePlaying = true;
            try {
                InputStream inputStream = mContext.getAssets().open("remote_busy_8000Hz.pcm");
                int audioSize = inputStream.available();
                audioData = new byte[audioSize];
                inputStream.read(audioData);
                inputStream.close();
            }catch (IOException e){
            }
            if(audioData == null){
                Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            }else {
                final byte[] toneData = audioData;
                //PHONE AUDIO SETTINGS.
                AudioSettingsChange(mode);
                //Play PCM FILE
                int PLAY_FREQ = 8000, PLAY_CHAN_FORMAT = AudioFormat.CHANNEL_OUT_MONO,
                        PLAY_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
                int PLAY_BUFLEN = AudioTrack.getMinBufferSize(PLAY_FREQ, PLAY_CHAN_FORMAT, PLAY_ENCODING);
                AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, PLAY_FREQ, PLAY_CHAN_FORMAT, PLAY_ENCODING, PLAY_BUFLEN, AudioTrack.MODE_STREAM); // stream mode.
                //open bluetooth
                enableBluetooth(true);
                final AudioTrack track = AudioTrackTone;
                RingBackToneThread = new Thread(new Runnable() {
                    public void run() {
                        track.play();
                        // Each pass re-reads the volatile flag, so after stopRingBackTone the loop
                        // ends once the write in progress returns.
                        while (RingBackTonePlaying) {
                            track.write(toneData, 0, toneData.length);
                        }
                        track.release();
                        //close bluetooth
                        enableBluetooth(false);
                    }
                });
                RingBackToneThread.start();
            }
        }
    }

    /**
     *
     * <p>
     *     Plays remote_offline_8000Hz.pcm repeatedly on the voice call stream
     *     until {@link #stopRingBackTone()} is called.
     * </p>
     */
    public void startRemoteOfflineTips( int mode ) {
        // Works the same as startRemoteBusyTips, except for the asset it repeats.
        if (RingBackToneThread == null) {//new RingBackToneThread
            byte audioData[] = null;
            RingBackTonePlaying = true;
            try {
                InputStream inputStream = mContext.getAssets().open("remote_offline_8000Hz.pcm");
                int audioSize = inputStream.available();
                audioData = new byte[audioSize];
                inputStream.read(audioData);
                inputStream.close();
            }catch (IOException e){
            }
            if(audioData == null){
                Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            }else {
                final byte[] toneData = audioData;
                //PHONE AUDIO SETTINGS.
                AudioSettingsChange(mode);
                //Play PCM FILE
                int PLAY_FREQ = 8000, PLAY_CHAN_FORMAT = AudioFormat.CHANNEL_OUT_MONO,
                        PLAY_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
                int PLAY_BUFLEN = AudioTrack.getMinBufferSize(PLAY_FREQ, PLAY_CHAN_FORMAT, PLAY_ENCODING);
                AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, PLAY_FREQ, PLAY_CHAN_FORMAT, PLAY_ENCODING, PLAY_BUFLEN, AudioTrack.MODE_STREAM); // stream mode.
                //open bluetooth
                enableBluetooth(true);
                final AudioTrack track = AudioTrackTone;
                RingBackToneThread = new Thread(new Runnable() {
                    public void run() {
                        track.play();
                        while (RingBackTonePlaying) {
                            track.write(toneData, 0, toneData.length);
                        }
                        track.release();
                        //close bluetooth
                        enableBluetooth(false);
                    }
                });
                RingBackToneThread.start();
            }
        }
    }

    /**
     *  Uses AudioManager.MODE_IN_CALL.
     */
    public void startDialWaitingTips(){
        startDialWaitingTips(AudioManager.MODE_IN_CALL);
    }

    /**
     *  Uses AudioManager.MODE_NORMAL.
     */
    public void startRingBackTone(){
        startRingBackTone(AudioManager.MODE_NORMAL);
    }

    /**
     *  Load remote_busy_8000Hz.pcm file.<br>
     *  Uses AudioManager.MODE_IN_CALL.<br>
     */
    public void startRemoteBusyTips(){
        startRemoteBusyTips(AudioManager.MODE_IN_CALL);
    }

    /**
     *  Load remote_offline_8000Hz.pcm file.<br>
     *  Uses AudioManager.MODE_IN_CALL.<br>
     */
    public void startRemoteOfflineTips(){
        startRemoteOfflineTips(AudioManager.MODE_IN_CALL);
    }

    /**
     *
     * <p>
     *     Stops the playing tone and recovers the audio settings.<br>
     * </p>
     */
    public void stopRingBackTone() {
        // Always recovers the settings; the private overload with false stops the tone but keeps
        // the current mode, speaker and mute.
        stopRingBackTone(true);
    }

    private void AudioSettingRecover(){
        AudioSettingsRecover();
    }



    /**
     * Frames waiting to play; playbackEnqueue fills it and playbackNextFrame drains it.
     */
    private RingBuffer mPlayerBuffer;
    /**
     * Holds the tail of an enqueue call that is shorter than one frame; that tail is put in front
     * of the next call's data. startSession sizes it to one frame.
     */
    private short[] mRemainingPlaybackData;
    private int mRemainingPlaybackDataLength;
    /**
     * Set only after startStreaming succeeds and cleared by stopSession; playbackEnqueue ignores
     * data while it is false.
     */
    private boolean mIsAudioStreaming;
    /**
     * True when nothing is being played and the buffer must refill to the jitter size before the
     * next frame is sent.
     */
    private boolean mIsWaitingForPlayback;
    /**
     * Serializes buffer writes in playbackEnqueue with teardown in stopSession.
     */
    private Object mCloseSessionLock = new Object();

    /**
     * 2400 samples is 300 ms at the default 8000 Hz.
     */
    private static final int FILTER_SIZE_IN_SAMPLES = 2400;
    private static final int ECHO_BUFFER_NUMBER = 500;

    /**
     * <p>
     *     start play record audio and play audio to speaker
     * </p>
     */
    public void startSession(int mode) {
        trace("startSession start");
        // Any running session is torn down first, so a second startSession restarts streaming
        // instead of stacking a second one on top.
        stopSession();
        AudioSettingsChangeAndCheckSpeaker(mode);
        enableBluetooth(true);

        try {
            // reset player buffer state.
            mPlayerBuffer.reset();
            // Playback waits for the jitter threshold again, and any partial frame left from the
            // previous session is discarded.
            mIsWaitingForPlayback = true;
            mRemainingPlaybackData = new short[frameSizeInSamples()];
            mRemainingPlaybackDataLength = 0;
            // The frame length is passed in samples (160 at defaults). If this throws,
            // mIsAudioStreaming stays false.
            mAudioStream.startStreaming(SampleRate *1000, frameSizeInSamples());
            mIsAudioStreaming = true;

        } catch (AudioStreamException e) {
            throw new RuntimeException("unhandled exception", e);
        }
        trace("startSession end");
    }

    public void startSession() {
        // Chooses the mode from the device model through mode().
        startSession(mode());
    }

    // these models use MODE_IN_CALL, all others MODE_IN_COMMUNICATION
    private int mode() {
        // Build.MODEL is compared exactly, so any other model string, including one with different
        // case, gets MODE_IN_COMMUNICATION.
        String model = android.os.Build.MODEL;
        return model.equals("D6503") || model.equals("ASUS_Z00ED") ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * <p>
     *     stop record audio and play audio to speaker
     * </p>
     */
    public void stopSession() {
        trace("stopSession start");
        // Does nothing when no session is streaming, so startSession can call it unconditionally.
        if (mIsAudioStreaming) {
            // Cleared before taking the lock, so a playbackEnqueue already waiting on the lock
            // sees false in its inner check and writes nothing.
            mIsAudioStreaming = false;
            synchronized (mCloseSessionLock) {
                try {
                    mAudioStream.stopStreaming();
                } catch (AudioStreamException e) {
                    throw new RuntimeException("unhandled exception.", e);
                }
                trace("stop >> recover the audio settings.");
                AudioSettingsRecover();
                trace("stop >> end");
                enableBluetooth(false);
            }
            trace("stopSession end");
        }
    }

    public interface Callbacks {
        /**
         *
         * <p>called when audio is captured from MIC.</p>
         *
         * @param audioIn audio data input from MIC
         */
        public void onAudioRecorded(short[] audioIn);
        /**
         *
         * <p>
         *     This audio come from playbackEnqueue. and play on the speaker.
         * </p>
         *
         * @param audioOut audio data output
         */
        void onAudioPlayed(short[] audioOut);
    }

    private Callbacks mCallback;
    /**
     * The stream's callback, installed in initial. Capture frames go to Callbacks unchanged unless
     * muted. Each playback completion pulls the next buffered frame, which keeps exactly one frame
     * in flight.
     */
    private IAudioStream.AudioStreamCallback mOnAudioStreamCallbackForRecordAndPlayback = new IAudioStream.AudioStreamCallback() {
        @Override
        public void onCapureFrame(short[] frame) {
            // While muted, a frame of quiet random noise replaces the captured audio, so the
            // receiver still gets one frame per capture.
            if(currentMicrophoneMute) {
                mCallback.onAudioRecorded(whiteNoise());
            }else {
                mCallback.onAudioRecorded(frame);
            }
        }

        @Override
        public void onPlaybackFinished() {
            trace("onPlaybackFinished start");
            // When the buffer has run dry, playback pauses and resumes only after playbackEnqueue
            // has refilled it to the jitter size.
            if (!mPlayerBuffer.isEmpty()) {
                trace("onPlaybackFinished >> playbackNextFrame");
                playbackNextFrame();
            } else {
                trace("onPlaybackFinished >> buffer is empty.");
                mIsWaitingForPlayback = true;
            }
            trace("onPlaybackFinished end");
        }
    };
    /**
     *
     * <p>
     *     This method provides a audio thread to play audio to speaker.<br>
     *     Attention: you must call {@link #startSession} at the very beginning.
     *                and when you need to change the Callbacks,
     *                you must stopSession and create Callbacks again.
     * </p>
     *
     * @param audioOut
     */
    public void playbackEnqueue(short[] audioOut, int pos, int audioSize) {
        // The flag is checked once without the lock to skip locking when idle, and again inside
        // because stopSession may have cleared it in the meantime.
        if(mIsAudioStreaming) {
            synchronized (mCloseSessionLock) {
                trace("sendAudioOut start");
                if (mIsAudioStreaming) {
                    writePlayerRingBuffer(audioOut, pos, audioSize);
                    // Playback is started here only from the waiting state; after that,
                    // onPlaybackFinished keeps it going. With the default jitter of 5, the fifth
                    // complete buffered frame starts it.
                    if (mIsWaitingForPlayback && mPlayerBuffer.getFrameCount() >= mJitterSizeInFrames) { // user control this.
                        trace("start playback audio ");
                        mIsWaitingForPlayback = false;
                        playbackNextFrame();
                    }
                    trace("sendAudioOut end");
                }
            }
        }
    }

    /**
     *
     * <p>
     *     This method provides a audio thread to play audio to speaker.<br>
     *     Attention: Do not call this method too often and too fast,<br>
     *                or Throw RuntimeException: Buffer is full
     * </p>
     *
     * @param audioOut
     */
    public void playbackEnqueue(byte[] audioOut, int pos, int len) {
        // Bytes are read as little-endian 16-bit samples, so len bytes become len/2 samples.
        playbackEnqueue(toShortArray(audioOut, pos, len));
    }
    /**
     * Copies the slice, then reads it as shorts; an odd len drops the last byte, e.g. 321 bytes
     * give 160 samples.
     */
    private short[] toShortArray(byte[] audio, int pos, int len){
        byte[] frame = new byte[len];
        System.arraycopy(audio, pos, frame, 0, len);
        ByteBuffer byteBuffer = ByteBuffer.wrap(frame);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        short[] shortAudio = new short[frame.length/2];
        byteBuffer.asShortBuffer().get(shortAudio);
        return shortAudio;
    }


    /**
     * Cuts incoming samples into whole frames for the ring buffer and carries any partial tail to
     * the next call. With 160-sample frames, 400 samples give 2 frames and an 80-sample tail. A
     * following 160-sample call is joined to make 240 samples, giving 1 frame and a new 80-sample
     * tail.
     */
    private void writePlayerRingBuffer(short[] audioOut, int pos, int len){
        // Input that arrives while the buffer is full is discarded whole; RingBuffer.write would
        // throw on a full buffer.
        if(mPlayerBuffer.isFull()){
            return;
        }
        // Fast path: exactly one frame with no pending tail is written without an extra copy.
        if(mRemainingPlaybackDataLength==0 && len==frameSizeInSamples()){
            mPlayerBuffer.write(audioOut, pos, len);
            return;
        }

        short[] shortAudioFrame;
        if(mRemainingPlaybackDataLength>0) {
            shortAudioFrame = new short[mRemainingPlaybackDataLength + len];
            System.arraycopy(mRemainingPlaybackData, 0, shortAudioFrame, 0, mRemainingPlaybackDataLength);
            System.arraycopy(audioOut, pos, shortAudioFrame, mRemainingPlaybackDataLength, len);
            mRemainingPlaybackDataLength = 0;
        }else{
            shortAudioFrame = new short[len];
            System.arraycopy(audioOut, pos, shortAudioFrame, 0, len);
        }
        int frameNum = shortAudioFrame.length / frameSizeInSamples();
        int remainingDataLen = shortAudioFrame.length % frameSizeInSamples();
        for(int i=0; i<frameNum; i++) {
            mPlayerBuffer.write(shortAudioFrame, i * frameSizeInSamples(), frameSizeInSamples());
            // Once the buffer fills, the remaining frames and the tail of this call are discarded.
            if(mPlayerBuffer.isFull()){
                return;
            }
        }
        if(remainingDataLen>0) {
            // The tail is shorter than one frame, so it always fits in mRemainingPlaybackData.
            System.arraycopy(shortAudioFrame, frameSizeInSamples() * frameNum, mRemainingPlaybackData, 0, remainingDataLen);
            mRemainingPlaybackDataLength = remainingDataLen;
        }
    }

    /**
     * Sends one frame to the stream. RingBuffer.read throws when the buffer is empty, so
     * onPlaybackFinished checks isEmpty and playbackEnqueue checks the jitter count before calling
     * this.
     */
    private void playbackNextFrame() {
        trace("playbackNextFrame start");
        short[] audioData = mPlayerBuffer.read();
        if(audioData.length != frameSizeInSamples()){
            throw new RuntimeException("wrong frame size. frameSamples="+frameSizeInSamples()+" but audioData.length="+audioData.length);
        }

        try {
            trace("playbackNextFrame 2");
            // The optional listener sees each frame before the stream receives it.
            if(mOnPlaybackListener != null) {
                mOnPlaybackListener.onPlaybackFrame(audioData);
            }
            trace("playbackNextFrame 3");
            mAudioStream.write(audioData, 0, audioData.length);
            trace("playbackNextFrame 4");
        } catch (AudioStreamException e) {
            throw new RuntimeException("unhandled exception.", e);
        }
        trace("playbackNextFrame start end");
    }

    /**
     * Samples are 16-bit, so 320 bytes give 160 samples.
     */
    private int frameSizeInSamples(){
        return mFrameSizeInBytes/ 2;
    }

    private void volumeRaise(){
        throw new RuntimeException("unimplemented");
    }

    private void volumeLower(){
        throw new RuntimeException("unimplemented");
    }

    public void playbackEnqueue(short[] audioOut) {
        playbackEnqueue(audioOut, 0, audioOut.length);
    }

    /**
     * The public form never suppresses the SCO start: turning the speaker off while no SCO is
     * active starts Bluetooth SCO when an enabled adapter exists.
     */
    public void setSpeakerphoneOn(boolean isOn){
        setSpeakerphoneOn(isOn, false);
    }
    /*
     *      Private setSpeakerphoneOn
     */
    private void setSpeakerphoneOn(boolean isOn, boolean isRecover){
        trace("setSpeakerphoneOn = " + isOn);
        trace("getMode = " + currentMode);
        // Speaker and Bluetooth headset are kept exclusive: speaker on stops SCO, and speaker off
        // starts it unless settings are being restored on close.
        if(isOn && mAudioManager.isBluetoothScoOn()){
            enableBluetooth(false);
        }else if(!isOn && !mAudioManager.isBluetoothScoOn() && !isRecover) {
            enableBluetooth(true);
        }
        // Recorded so correctAudioSettings can re-apply it.
        currentSpeakerphoneOn = isOn;
        mAudioManager.setSpeakerphoneOn(isOn);
    }
    /**
     * correctAudioSettings runs first, so the result normally matches the last setting made
     * through this class, even if the system had changed it.
     */
    public boolean isSpeakerphoneOn(){
        trace("isSpeakerphoneOn currentSpeakerphoneOn = " + currentSpeakerphoneOn);
        correctAudioSettings();
        trace("isSpeakerphoneOn mAudioManager.isSpeakerphoneOn() = " + mAudioManager.isSpeakerphoneOn());
        return mAudioManager.isSpeakerphoneOn();
    }
    public void setMicrophoneMute(boolean isOn){
        trace("setMicrophoneMute = " + isOn);
        // This also makes the capture callback send noise frames in place of microphone audio.
        currentMicrophoneMute = isOn;
        mAudioManager.setMicrophoneMute(isOn);
    }
    public boolean isMicrophoneMute(){
        trace("isMicrophoneMute = " + currentMicrophoneMute);
        correctAudioSettings();
        trace("isMicrophoneMute = " + mAudioManager.isMicrophoneMute());
        return mAudioManager.isMicrophoneMute();
    }

    /**
     * Re-applies the recorded mode, mute and speaker state, touching only the settings whose
     * system value differs.
     */
    private void correctAudioSettings(){
        //micro mute setting
        if(currentMicrophoneMute != mAudioManager.isMicrophoneMute()){
            mAudioManager.setMicrophoneMute(currentMicrophoneMute);
        }
        //mode setting
        if(currentMode != mAudioManager.getMode()){
            mAudioManager.setMode(currentMode);
        }
        //speaker on/off setting
        if(currentSpeakerphoneOn !=  mAudioManager.isSpeakerphoneOn()){
            mAudioManager.setSpeakerphoneOn(currentSpeakerphoneOn);
        }
    }

    /*
     *      Private enableBluetooth
     */
    private void enableBluetooth( boolean isOn ){
        // Nothing happens without an enabled default adapter. Exceptions from the SCO calls are
        // swallowed, so a failure leaves the audio route as it was.
        if( checkBluetooth() ) {
            if( isOn ) {
                try {
                    mAudioManager.setBluetoothScoOn(true);
                    mAudioManager.startBluetoothSco();
                } catch (Exception e) {
                }
            } else {
                try {
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.stopBluetoothSco();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * True only when a default adapter exists and is enabled.
     */
    private boolean checkBluetooth(){
        BluetoothAdapter mBluetoothAdapter = getDefaultBluetoothAdapter();
        if( mBluetoothAdapter != null ) {
            if (mBluetoothAdapter.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static, so the Looper is prepared at most once per process across all instances, on
     * whichever thread first checks Bluetooth.
     */
    private static boolean m_calledLooperAlready = false;
    private BluetoothAdapter getDefaultBluetoothAdapter(){
        // prepare a looper only on the first call
        if(!m_calledLooperAlready) {
            try {
                // Looper.prepare throws a RuntimeException when the thread already has a Looper;
                // that exception is printed and the flag is still set.
                Looper.prepare();
            }catch (RuntimeException e){
                e.printStackTrace();
            }
            m_calledLooperAlready = true;
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Each sample comes from Math.random()*10-5, which lies in [-5, 5); the cast truncates toward
     * zero, giving values from -4 to 4, near-silent noise one frame long.
     */
    private short[] whiteNoise(){
        short[] audio = new short[mFrameSizeInBytes/2];
        for(int i=0; i< audio.length; i++){
            audio[i] = (short) (Math.random()*10-5);
        }
        return audio;
    }

    public int getJitterSize() {
        return mJitterSizeInFrames;
    }

    /**
     * Read on every enqueue, so a change applies at the next check. The default 30-slot buffer
     * holds at most 29 frames, so a value above 29 means playback never starts.
     */
    public void setJitterSize(int jitterSizeInFrame) {
        mJitterSizeInFrames = jitterSizeInFrame;
    }

    public int getFrameSizeInBytes() {
        return mFrameSizeInBytes;
    }
    public int getFrameSizeInSamples() {
        return frameSizeInSamples();
    }

    public static final int DEFAULT_SAMPLE_RATE = 8000;
    public static final int DEFAULT_JITTER_SIZE_IN_FRAMES = 5;
    public static final int DEFAULT_FRAME_SIZE_IN_BYTES = 320; // 20 ms = 8000 samples/sec * 0.02 sec = 160 samples = 320 bytes = 160 * 2 bytes/samples
    /**
     * RingBuffer keeps one slot empty, so 30 slots hold 29 frames, which is 580 ms of 20 ms
     * frames.
     */
    public static final int DEFAULT_BUFFER_SIZE_FRAMES = 30;

    /**
     * Package-private hook that receives each frame just before it is written to the stream.
     */
    interface OnPlaybackListener {
        void onPlaybackFrame(short[] audioData);
    }
    private OnPlaybackListener mOnPlaybackListener;
    void setOnPlaybackListener(OnPlaybackListener onPlaybackListener){
        mOnPlaybackListener = onPlaybackListener;
    }
}
