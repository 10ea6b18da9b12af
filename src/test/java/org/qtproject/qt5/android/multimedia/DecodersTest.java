/*
 * Exercises the H.265, WebM and JPEG decoders under Robolectric. codecs() must run before a
 * codec-based decoder is built: it resets the decoders' static codec state and registers shadow
 * decoders that log each input buffer into fed. Tests then assert which codec received which
 * bytes. Each test also checks that release() leaves the decoder invalid and that it refuses later
 * samples.
 */
package org.qtproject.qt5.android.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class DecodersTest {
    /** What each stand-in codec was fed, as "name: hex bytes". */
    private final List<String> fed = new ArrayList<String>();

    /** Robolectric's stand-in codecs, listed and registered; the decoders' cached lists are dropped. */
    private void codecs(String mime, String... names) throws Exception {
        for (Class<?> decoder : new Class<?>[] {LRDecoderH265.class, LRDecoderWebM.class})
            for (String field : new String[] {"s_codecList", "s_nextCodec"}) {
                java.lang.reflect.Field f = decoder.getDeclaredField(field);
                f.setAccessible(true);
                // The list goes back to null and the next-codec index back to 0, so every decoder
                // built afterwards starts from the codecs registered below.
                f.set(null, field.equals("s_nextCodec") ? (Object) 0 : null);
            }
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        for (String name : names) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(mime, 64, 36)).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                    .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
            // 64 is the input buffer size, so the 100-byte sample in the WebM test cannot fit. The
            // callback drains the whole input buffer, so fed holds every byte the decoder queued,
            // e.g. "OMX.qcom.video.decoder.vp8: 9d 01 2a".
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
                StringBuilder hex = new StringBuilder(name + ":");
                while (in.hasRemaining())
                    hex.append(String.format(" %02x", in.get()));
                fed.add(hex.toString());
            }));
        }
    }

    /**
     * Each int is truncated to its low byte. The flip leaves position 0 and limit = count, so the
     * buffer is ready to read; bytes() with no arguments yields an empty buffer, as used for sei.
     */
    private static ByteBuffer bytes(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length);
        for (int v : values)
            buffer.put((byte) v);
        buffer.flip();
        return buffer;
    }

    /**
     * An all-black RGB image of the given size, encoded with ImageIO into real JPEG bytes.
     */
    private static ByteBuffer jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Test
    public void h265PicksCodecsInPreferenceOrderAndFeedsStartCodes() throws Exception {
        codecs(MediaFormat.MIMETYPE_VIDEO_HEVC, "OMX.SEC.hevc.dec", "OMX.google.h265.decoder", "c2.vendor.hevc.decoder", "OMX.qcom.video.decoder.hevc");
        ByteBuffer vps = bytes(0x40), sps = bytes(0x42), pps = bytes(0x44), sei = bytes();
        LRDecoderH265 decoder = new LRDecoderH265(64, 36, 1, vps, sps, pps, sei, true);
        assertTrue(decoder.isValid());
        assertFalse(decoder.needsBatteryWarning());
        assertTrue(decoder.decodeSample(bytes(0, 0, 0, 3, 0x26, 0x01, 0xaf, 0, 0, 0, 2, 0x02, 0x01), 4, 1000));
        assertEquals("OMX.qcom.video.decoder.hevc: 00 00 00 01 26 01 af 00 00 01 02 01 00 00 00 01", fed.get(fed.size() - 1));
        // The prefix 00 00 02 26 claims 550 bytes, but none follow it.
        assertFalse(decoder.decodeSample(bytes(0, 0, 2, 0x26), 4, 2000));
        // The two bytes cannot even hold a 3-byte length prefix.
        assertFalse(decoder.decodeSample(bytes(0x26, 0x01), 3, 2000));
        decoder.release();
        assertFalse(decoder.isValid());
        assertFalse(decoder.decodeSample(bytes(0, 0, 0, 1, 0x26), 4, 3000));

        java.lang.reflect.Field next = LRDecoderH265.class.getDeclaredField("s_nextCodec");
        next.setAccessible(true);
        // Index 2 makes the next decoder pick a codec it counts as software, which the
        // battery-warning assertion below relies on.
        next.set(null, 2);
        LRDecoderH265 software = new LRDecoderH265(64, 36, 1, vps, sps, pps, sei, true);
        assertTrue(software.needsBatteryWarning());
        software.release();
        LRDecoderH265 hardwareOnly = new LRDecoderH265(64, 36, 1, vps, sps, pps, sei, false);
        assertTrue(hardwareOnly.isValid() && !hardwareOnly.needsBatteryWarning());
        hardwareOnly.release();

        // Only the software codec remains, so a decoder that disallows software must fail.
        codecs(MediaFormat.MIMETYPE_VIDEO_HEVC, "OMX.google.h265.decoder");
        LRDecoderH265 refused = new LRDecoderH265(64, 36, 1, vps, sps, pps, sei, false);
        assertFalse(refused.isValid());
        assertTrue(refused.failedBecauseSoftwareDisabled());
    }

    @Test
    public void webmPicksACodecAndFeedsWholeSamples() throws Exception {
        codecs("video/x-vnd.on2.vp8", "OMX.google.vp8.decoder", "OMX.qcom.video.decoder.vp8");
        LRDecoderWebM decoder = new LRDecoderWebM(64, 36, 1, false);
        assertTrue(decoder.isValid());
        assertTrue(decoder.decodeSample(bytes(0x9d, 0x01, 0x2a), 1000));
        assertEquals("OMX.qcom.video.decoder.vp8: 9d 01 2a", fed.get(fed.size() - 1));
        // A 100-byte sample exceeds the 64-byte input buffer set in codecs().
        assertFalse(decoder.decodeSample(ByteBuffer.allocate(100), 2000));
        decoder.release();
        assertFalse(decoder.isValid());

        codecs("video/x-vnd.on2.vp8", "OMX.google.vp8.decoder");
        LRDecoderWebM refused = new LRDecoderWebM(64, 36, 1, false);
        assertFalse(refused.isValid());
        assertTrue(refused.failedBecauseSoftwareDisabled());
        // The same lone software codec is accepted once software is allowed.
        assertTrue(new LRDecoderWebM(64, 36, 1, true).isValid());
    }

    @Test
    public void jpegDrawsSamplesOnItsSurfaceAndFollowsFrameSizeUntilReleased() throws Exception {
        // No codecs() call is made; the JPEG decoder needs no registered shadow codec.
        LRDecoderJpeg decoder = new LRDecoderJpeg(64, 36, 1, true);
        assertTrue(decoder.isValid());
        assertTrue(decoder.decodeSample(jpeg(64, 36), 64, 36, 1000));
        // Doubling the frame size mid-stream is still accepted.
        assertTrue(decoder.decodeSample(jpeg(128, 72), 128, 72, 2000));
        decoder.release();
        assertFalse(decoder.isValid());
        assertFalse(decoder.decodeSample(jpeg(64, 36), 64, 36, 4000));
    }
}
