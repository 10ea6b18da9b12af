/*
 * Decodes VP8 video samples with an Android MediaCodec decoder that renders straight into a
 * SurfaceTexture bound to a caller-supplied GL texture id. The constructor picks a decoder name
 * from a process-wide preference list built once by initCodecList, stepping through it with a
 * shared static index, then configures and starts the codec; a failure there calls release and
 * leaves the object invalid. Callers then feed encoded samples through decodeSample and, on the GL
 * side, call updateTexImage and getTransformMatrix to use the latest frame. setStopping ends a
 * decode loop early, and release frees the codec, surface and texture.
 */
package org.qtproject.qt5.android.multimedia;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LRDecoderWebM implements SurfaceTexture.OnFrameAvailableListener {
    final static String TAG = "LRDecoderWebM";

    /**
     * Guards only the one-time build of s_codecList; s_nextCodec is read and written outside it.
     */
    private static volatile Object s_codecMutex                     = new Object();
    private static volatile List<String> s_codecList                = null;
    /**
     * Shared index into the codec list, always taken modulo the list size, so it may grow past the
     * list length without going out of range.
     */
    private static volatile int s_nextCodec                         = 0;

    private int m_width;
    private int m_height;
    private int m_textureId;
    private MediaCodec m_codec;
    private MediaFormat m_format;
    private SurfaceTexture m_texture;
    private Surface m_surface;

    /**
     * Becomes true only after the codec has started; decodeSample, getTransformMatrix,
     * updateTexImage and onFrameAvailable all check it first.
     */
    private boolean m_valid                       = false;
    /**
     * Volatile so that setStopping called from another thread is seen by the decode loop.
     */
    private volatile boolean m_stopping           = false;
    private boolean m_allowSoftwareDecoders       = true;
    private boolean m_failedBecauseSoftwareDisabled = false;

    public LRDecoderWebM(int w, int h, int texId, boolean allowSoftwareDecoders) {
        m_width                = w;
        m_height               = h;
        m_textureId            = texId;
        m_allowSoftwareDecoders= allowSoftwareDecoders;

        String codecName               = null;
        List<String> codecList         = initCodecList();
        int codecCount                 = codecList.size();

        // An empty list means no VP8 decoder was found; the flag for disabled software decoders
        // stays false in this case.
        if (codecCount <= 0) {
            Log.w(TAG, "Bad codecList length: "+codecCount);
            release();
            return;
        }

        // The "omx.google." prefix marks a software decoder, compared in lower case.
        if (!m_allowSoftwareDecoders) {
            boolean hasHw = false;
            for (int i=0; i<codecList.size(); ++i) {
                if (!codecList.get(i).toLowerCase().startsWith("omx.google.")) {
                    hasHw = true;
                }
            }
            // Returns before anything is allocated, so release is not needed and m_valid stays
            // false.
            if (!hasHw) {
                m_failedBecauseSoftwareDisabled = true;
                return;
            }
        }

        // The hasHw check above guarantees at least one non-software name, so this loop always
        // ends.
        codecName = codecList.get(s_nextCodec % codecCount);
        while (
                !m_allowSoftwareDecoders
            &&  codecName.toLowerCase().startsWith("omx.google.")
        ) {
            // Example: list [HW, OMX.google.vp8.decoder] with s_nextCodec 1 picks the google name,
            // advances to 2, and 2 % 2 selects HW; the advanced index persists for later
            // instances.
            s_nextCodec = s_nextCodec + 1;
            codecName = codecList.get(s_nextCodec % codecCount);
        }

        try {
            m_format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, m_width, m_height);
            m_format.setInteger(MediaFormat.KEY_CAPTURE_RATE, 1);

            // The surface wraps the texture and the codec is configured with that surface, so
            // decoded frames land in the GL texture instead of in output byte buffers.
            m_texture = new SurfaceTexture(m_textureId);
            m_surface = new Surface(m_texture);
            m_texture.setOnFrameAvailableListener(this);
            m_codec = MediaCodec.createByCodecName(codecName);
            m_codec.configure(m_format, m_surface, null, 0);
            m_codec.start();
        } catch (Exception e) {
            Log.w(TAG, "Init tried: "+codecName+", failed");
            // Frees whatever was created before the exception, such as the texture and surface
            // when codec creation fails.
            release();
            return;
        }

        m_valid = true;
    }

    public boolean decodeSample(ByteBuffer sample, long time) {
        if (!m_valid) {
            Log.w(TAG, "decodeSample failed: !m_valid");
            return false;
        }

        try {
            // Rewinds the sample so the whole buffer is copied whatever position the caller left
            // it at.
            sample.position(0);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteBuffer[] inputBuffers  = m_codec.getInputBuffers();
            ByteBuffer[] outputBuffers = m_codec.getOutputBuffers();

            // buffer.put drains the sample, so after one successful queue the loop makes one final
            // output check and then exits.
            while (!m_stopping && sample.hasRemaining()) {
                // Waits up to 100000 microseconds, that is 100 ms, for a free input buffer; on
                // timeout the loop retries.
                int inIndex = m_codec.dequeueInputBuffer(100000);
                if (inIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inIndex];
                    buffer.clear();
                    // With the position at 0 the sample's limit equals its byte count; a 5000-byte
                    // sample and a 4096-byte buffer throw, and the method returns false.
                    if (buffer.limit() >= sample.limit()) {
                        buffer.put(sample);
                        // Presentation time is the sample time divided by 10
                        m_codec.queueInputBuffer(inIndex, 0, buffer.position(), time/10L, 0);
                    } else {
                        Log.w(TAG, "Input buffer not big enough!");
                        throw new Exception();
                    }
                }

                // Polls without waiting while input is still pending, then waits up to 100 ms once
                // the sample is queued.
                int outIndex = m_codec.dequeueOutputBuffer(info, (sample.hasRemaining() ? 0 : 100000));
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // No output available yet
                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Fetch the new set of output buffers
                    outputBuffers = m_codec.getOutputBuffers();
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Subsequent data will conform to new format.
                    Log.i(TAG, "Decoder output format changed: " + m_codec.getOutputFormat());
                } else if (outIndex < 0) {
                    Log.e(TAG, "Decoder unexpected result: " + outIndex);
                    continue;
                } else {
                    ByteBuffer buffer = outputBuffers[outIndex];
                    // Passing true renders the buffer to the surface, which updates the
                    // SurfaceTexture and fires onFrameAvailable.
                    m_codec.releaseOutputBuffer(outIndex, true);
                }
            }

            // True means the sample was queued or the loop was stopped; it does not mean a frame
            // was produced.
            return true;
        } catch (Exception e) {
            Log.w(TAG, "decodeSample failed");
        }
        return false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames are latched only when the owner calls updateTexImage, so this callback takes no
        // further action.
        if (!m_valid) return;
    }

    public void getTransformMatrix(float[] mtx) {
        if (!m_valid) { return; }
        m_texture.getTransformMatrix(mtx);
    }

    public void updateTexImage() {
        if (!m_valid) { return; }
        // Must run on the thread whose GL context owns the texture, as SurfaceTexture requires.
        m_texture.updateTexImage();
    }

    public void setStopping() {
        m_stopping = true;
    }

    public void release() {
        if (m_codec != null) {
            // Each step has its own try so a failing flush or stop does not skip the later
            // release.
            try { m_codec.flush(); } catch(Exception e) { }
            try { m_codec.stop();  } catch(Exception e) { }
            try { m_codec.release(); } catch(Exception e) { }
            m_codec = null;
        }

        if (m_surface != null) {
            m_surface.release();
            m_surface = null;
        }

        if (m_texture != null) {
            m_texture.release();
            m_texture = null;
        }

        if (m_format != null) {
            m_format = null;
        }

        // Fields are nulled above, so a second call only clears m_valid again.
        m_valid = false;
    }

    public boolean isValid() {
        return m_valid;
    }

    /**
     * Builds the decoder list once per process with double-checked locking. Other threads see
     * either null or the finished list, because s_codecList is only set after the build completes
     * under the lock. An empty list is cached too and is never rebuilt.
     */
    private List<String> initCodecList() {
        List<String> ret = s_codecList;
        if (ret == null) {
            synchronized(s_codecMutex) {
                ret = s_codecList;
                if (ret == null) {
                    // The list is filled here and published in s_codecList only when complete,
                    // because the outer fast path reads s_codecList without the lock.
                    ret                  = new ArrayList<String>();
                    List<String> hardware = new ArrayList<String>();
                    List<String> google  = new ArrayList<String>();
                    List<String> common  = new ArrayList<String>();
                    List<String> samsung = new ArrayList<String>();
                    List<String> known   = new ArrayList<String>();

                    /* In order of preference. */
                    hardware.add("OMX.Nvidia.vp8.decode");
                    hardware.add("OMX.Nvidia.vpx.decode");
                    hardware.add("OMX.Intel.VideoDecoder.VP8");
                    hardware.add("OMX.Intel.VideoDecoder.VPX");
                    hardware.add("OMX.MTK.VIDEO.DECODER.VPX");
                    hardware.add("OMX.MTK.VIDEO.DECODER.VP8");
                    hardware.add("OMX.qcom.video.decoder.vpx");
                    hardware.add("OMX.qcom.video.decoder.vp8");
                    hardware.add("OMX.Exynos.vp8.dec");
                    hardware.add("OMX.Exynos.vpx.dec");
                    google.add("OMX.google.vp8.decoder");
                    google.add("OMX.google.vpx.decoder");
                    samsung.add("OMX.SEC.vp8.dec");
                    samsung.add("OMX.SEC.vpx.dec");
                    samsung.add("OMX.SEC.vp8dec");
                    samsung.add("OMX.SEC.vpxdec");
                    samsung.add("OMX.SEC.VP8.Decoder");
                    samsung.add("OMX.SEC.VPX.Decoder");
                    samsung.add("OMX.SEC.vp8.sw.dec");
                    samsung.add("OMX.SEC.vpx.sw.dec");

                    known.addAll(hardware);
                    known.addAll(google);
                    known.addAll(common);
                    known.addAll(samsung);

                    // This pass only logs every VP8 decoder found; the passes below build the
                    // ordered list.
                    int codecCount = MediaCodecList.getCodecCount();
                    for (int i=0; i<codecCount; ++i) {
                        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                        if (info.isEncoder()) continue;
                        String[] types = info.getSupportedTypes();
                        for (int j=0; j<types.length; ++j) {
                            if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_VP8)) {
                                Log.w(TAG, "Decoder for "+MediaFormat.MIMETYPE_VIDEO_VP8+": "+info.getName());
                                break;
                            }
                        }
                    }

                    /* Preference 1: known hardware codecs */
                    for (int i=0; i<codecCount; ++i) {
                        // Each pass stops at a decoder's first VP8 type, so a decoder is added at
                        // most once here.
                        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                        if (info.isEncoder()) continue;
                        String[] types = info.getSupportedTypes();
                        for (int j=0; j<types.length; ++j) {
                            if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_VP8)) {
                                if (hardware.contains(info.getName())) {
                                    ret.add(info.getName());
                                }
                                break;
                            }
                        }
                    }

                    /* Preference 2: codecs not in any of the known lists */
                    for (int i=0; i<codecCount; ++i) {
                        // Names in the known lists are skipped here, so they appear only if a
                        // later pass's list holds them; this pass has no break, so a decoder
                        // reporting VP8 more than once is added once per match.
                        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                        if (info.isEncoder()) continue;
                        String[] types = info.getSupportedTypes();
                        for (int j=0; j<types.length; ++j) {
                            if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_VP8)) {
                                if (!known.contains(info.getName()))
                                    ret.add(info.getName());
                            }
                        }
                    }

                    /* Preference 3: *.google.* codecs */
                    for (int i=0; i<codecCount; ++i) {
                        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                        if (info.isEncoder()) continue;
                        String[] types = info.getSupportedTypes();
                        for (int j=0; j<types.length; ++j) {
                            if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_VP8)) {
                                if (google.contains(info.getName())) {
                                    ret.add(info.getName());
                                }
                                break;
                            }
                        }
                    }

                    /* Last resort: common codecs */
                    for (int i=0; i<codecCount; ++i) {
                        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                        if (info.isEncoder()) continue;
                        String[] types = info.getSupportedTypes();
                        for (int j=0; j<types.length; ++j) {
                            if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_VP8)) {
                                if (common.contains(info.getName())) {
                                    ret.add(info.getName());
                                }
                                break;
                            }
                        }
                    }

                    Log.w(TAG, "Codec preference list for "+MediaFormat.MIMETYPE_VIDEO_VP8+":");
                    for (int i=0; i<ret.size(); ++i) {
                        Log.w(TAG, (i+1)+": "+ret.get(i));
                    }
                    // Published last, after the list is complete, so lock-free readers never see a
                    // partial list.
                    s_codecList          = ret;
                }
            }
        }

        return ret;
    }

    /**
     * True only when software decoders were disallowed and every listed decoder name had the
     * software prefix.
     */
    public boolean failedBecauseSoftwareDisabled() {
        return m_failedBecauseSoftwareDisabled;
    }
}
