/*
 * Writes MP4 files slot by slot. encoderInit sizes the slot array, and createFile opens a file and
 * muxer in a free slot with one video and one audio track. The write calls add packets to that
 * slot's tracks, and writeDone writes the index, closes the file and frees the slot for reuse.
 * Each slot keeps its own video and audio frame counters, which set the packet times, so in a 10
 * fps file frame 25 lands at 2.5 s. The natives that touch slots are synchronized on the shadow,
 * since all slots share one array. After encoderRelease, every slot call fails until encoderInit
 * runs again.
 */
package standin;

import com.norvevia.ntilmpeg.mp4.MP4AudioInfo;
import com.norvevia.ntilmpeg.mp4.MP4Context;
import com.norvevia.ntilmpeg.mp4.MP4ErrorCode;
import com.norvevia.ntilmpeg.mp4.MP4Param;
import com.norvevia.ntilmpeg.mp4.MP4VideoInfo;

import org.jcodec.codecs.mpeg4.mp4.EsdsBox;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.muxer.AbstractMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the native library ntilmpeg-android-mp4c behind MP4Context: a Robolectric shadow
 * whose natives (those the app calls) write a real MP4 file with JCodec's muxer. The "pointer"
 * argument is a slot index below the count given to encoderInit. Video frames are timed by the
 * file's frame rate and audio by its sample count; timestamps are not used. H.264 takes its
 * SPS/PPS from the in-band key frames, MPEG-4 part 2 its VOL from the first key frame, AAC its
 * configuration from the ADTS header; PCM goes into a 'sowt' track.
 */
@Implements(MP4Context.class)
public class ShadowMP4Context {

    private Slot[] mSlots;

    private static class Slot {
        FileChannelWrapper file;
        MP4Muxer muxer;
        CodecMP4MuxerTrack video;
        AbstractMP4MuxerTrack audio;
        Size size;
        int fps;
        int sampleRate;
        long frames;
        long audioFrames;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected synchronized int encoderInit(int slots) {
        if (slots <= 0) {
            return MP4ErrorCode.INVALID_INPUT_PRAM;
        }
        mSlots = new Slot[slots];
        return MP4ErrorCode.NO_ERROR;
    }

    @Implementation
    protected synchronized void encoderRelease() {
        mSlots = null;
    }

    @Implementation
    protected synchronized int createFile(int slot, String path, MP4VideoInfo video, MP4AudioInfo audio) {
        if (mSlots == null || slot < 0 || slot >= mSlots.length || mSlots[slot] != null) {
            return MP4ErrorCode.INDEX_OUT_OF_BOUNDS;
        }
        int vcodec = video.getCodecId();
        int acodec = audio.getCodecId();
        if (vcodec != MP4Param.VCODEC_H264 && vcodec != MP4Param.VCODEC_MPEG4
                || acodec != MP4Param.ACODEC_AAC && acodec != MP4Param.ACODEC_PCM) {
            return MP4ErrorCode.INVALID_INPUT_PRAM;
        }
        Slot s = new Slot();
        try {
            s.file = NIOUtils.writableChannel(new File(path));
            s.muxer = MP4Muxer.createMP4MuxerToChannel(s.file);
        } catch (IOException e) {
            return MP4ErrorCode.FOPEN_ERR;
        }
        s.size = new Size(video.getWidth(), video.getHeight());
        s.fps = video.getFps();
        s.sampleRate = audio.getSampleRate();
        s.video = s.muxer.addTrack(new CodecMP4MuxerTrack(s.muxer.getNextTrackId(), MP4TrackType.VIDEO,
                vcodec == MP4Param.VCODEC_H264 ? Codec.H264 : Codec.MPEG4));
        AudioFormat format = new AudioFormat(s.sampleRate, 8 * audio.getSampleSize(), audio.getChannelCount(), true, false);
        s.audio = acodec == MP4Param.ACODEC_PCM ? s.muxer.addPCMAudioTrack(format)
                : s.muxer.addCompressedAudioTrack(Codec.AAC, format);
        mSlots[slot] = s;
        return MP4ErrorCode.NO_ERROR;
    }

    private Slot slot(int slot) {
        return mSlots == null || slot < 0 || slot >= mSlots.length ? null : mSlots[slot];
    }

    private static ByteBuffer copy(byte[] data, int length) {
        return ByteBuffer.wrap(Arrays.copyOf(data, length));
    }

    private int writeVideo(int slot, byte[] data, int length, boolean keyFrame) {
        Slot s = slot(slot);
        if (s == null || data == null) {
            return MP4ErrorCode.NULL_OBJECT;
        }
        try {
            s.video.addFrame(Packet.createPacket(copy(data, length), s.frames, s.fps, 1, s.frames,
                    keyFrame ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        } catch (IOException e) {
            return MP4ErrorCode.FOPEN_ERR;
        }
        s.frames++;
        return MP4ErrorCode.NO_ERROR;
    }

    @Implementation
    protected synchronized int writeH264(int slot, byte[] nalu, int length, int timeStamp, boolean keyFrame) {
        Slot s = slot(slot);
        if (s == null || nalu == null) {
            return MP4ErrorCode.NULL_OBJECT;
        }
        if (length < 4 || nalu[0] != 0 || nalu[1] != 0 || nalu[2] != 1 && (nalu[2] != 0 || nalu[3] != 1)) {
            return MP4ErrorCode.H264_NO_START_CODE;
        }
        // the file starts at a key frame, whose SPS and PPS make the track's avcC
        if (s.frames == 0 && !keyFrame) {
            return MP4ErrorCode.AVCC_NOT_WRITE_YET;
        }
        return writeVideo(slot, nalu, length, keyFrame);
    }

    /** Takes the VOL header from the start of the frame, up to its first VOP. */
    @Implementation
    protected synchronized int writeVOL(int slot, byte[] header, int length) {
        Slot s = slot(slot);
        if (s == null || header == null) {
            return MP4ErrorCode.NULL_OBJECT;
        }
        int end = 0;
        while (end + 3 < length && !(header[end] == 0 && header[end + 1] == 0 && header[end + 2] == 1 && header[end + 3] == (byte) 0xb6)) {
            end++;
        }
        SampleEntry entry = VideoSampleEntry.videoSampleEntry("mp4v", s.size, "JCodec");
        entry.add(EsdsBox.createEsdsBox(copy(header, end + 3 < length ? end : length), 0x20, 0, 0, 0, s.video.getTrackId()));
        s.video.addSampleEntry(entry);
        return MP4ErrorCode.NO_ERROR;
    }

    @Implementation
    protected synchronized int writeFrame(int slot, byte[] data, int length, int timeStamp, boolean keyFrame) {
        return writeVideo(slot, data, length, keyFrame);
    }

    @Implementation
    protected synchronized int writeAdtsAAC(int slot, byte[] adts, int length, int timeStamp) {
        Slot s = slot(slot);
        if (s == null || adts == null) {
            return MP4ErrorCode.NULL_OBJECT;
        }
        if (length < 7 || adts[0] != (byte) 0xff || (adts[1] & 0xf0) != 0xf0) {
            return MP4ErrorCode.AAC_WRONG_ADTS;
        }
        try {
            s.audio.addFrame(Packet.createPacket(copy(adts, length), s.audioFrames * 1024, s.sampleRate, 1024,
                    s.audioFrames, Packet.FrameType.KEY, null));
        } catch (IOException e) {
            return MP4ErrorCode.FOPEN_ERR;
        }
        s.audioFrames++;
        return MP4ErrorCode.NO_ERROR;
    }

    @Implementation
    protected synchronized int writeAudio(int slot, byte[] data, int length, int timeStamp) {
        Slot s = slot(slot);
        if (s == null || data == null) {
            return MP4ErrorCode.NULL_OBJECT;
        }
        if (!(s.audio instanceof PCMMP4MuxerTrack)) {
            return MP4ErrorCode.PAU_WRONG_CODEC;
        }
        try {
            ((PCMMP4MuxerTrack) s.audio).addSamples(copy(data, length));
        } catch (IOException e) {
            return MP4ErrorCode.FOPEN_ERR;
        }
        return MP4ErrorCode.NO_ERROR;
    }

    /** Writes the index (moov) and closes the file; the slot is free again. */
    @Implementation
    protected synchronized int writeDone(int slot) {
        Slot s = slot(slot);
        if (s == null) {
            return MP4ErrorCode.INDEX_OUT_OF_BOUNDS;
        }
        mSlots[slot] = null;
        try {
            s.muxer.finish();
            return MP4ErrorCode.NO_ERROR;
        } catch (IOException | RuntimeException e) {
            return MP4ErrorCode.DYNAMIC_FAIL;
        } finally {
            NIOUtils.closeQuietly(s.file);
        }
    }
}
