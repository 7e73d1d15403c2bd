package net.mcreator.bleachcraft.client.gui.video;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

/**
 * Decodes an H.264 MP4 clip held in memory with jCodec and converts its planar
 * frames into the packed pixels a dynamic texture takes.
 */
public final class GuiVideoDecoder {
    private final byte[] data;

    private FrameGrab grab;
    private final int width;
    private final int height;
    private final double fps;
    private final int metaFrames;

    public GuiVideoDecoder(byte[] data) throws IOException {
        this.data = data;

        // Read the geometry from the first frame, not the container.
        this.grab = open(data);
        // A missing track meta leaves both declared values at zero, which later selects the 30 fps
        // default and an unknown frame count.
        DemuxerTrackMeta meta = this.grab.getVideoTrack().getMeta();
        int declaredFrames = meta == null ? 0 : meta.getTotalFrames();
        double declaredDuration = meta == null ? 0 : meta.getTotalDuration();

        Picture first = this.grab.getNativeFrame();
        if (first == null) {
            throw new IOException("The clip has no video frames");
        }
        Rect crop = first.getCrop();
        // The crop rectangle, when present, is the visible picture; the coded frame may be padded
        // beyond it to whole macroblocks.
        this.width = crop == null ? first.getWidth() : crop.getWidth();
        this.height = crop == null ? first.getHeight() : crop.getHeight();

        this.metaFrames = declaredFrames;
        // Example: 300 declared frames over 10.0 seconds gives 30.0 fps; either value missing or
        // zero falls back to 30.0.
        this.fps = (declaredFrames > 0 && declaredDuration > 0) ? declaredFrames / declaredDuration : 30.0;
        // Reading the first frame consumed it, so the grab is reopened to let playback start from
        // frame zero.
        this.grab = open(data);
    }

    private static FrameGrab open(byte[] data) throws IOException {
        try {
            // The channel reads the array in memory, which is why the bytes are kept for rewind.
            return FrameGrab.createFrameGrab(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(data)));
        } catch (JCodecException exception) {
            throw new IOException("Not a playable H.264 MP4: " + exception.getMessage(), exception);
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public double fps() {
        return fps;
    }

    /** The frame count the container declares; {@code 0} when unknown. */
    public int containerFrames() {
        return metaFrames;
    }

    /**
     * Decodes the next frame into {@code abgr}, packed as opaque ABGR in reading order.
     *
     * @return {@code false} once the stream is exhausted.
     */
    public boolean next(int[] abgr) throws IOException {
        Picture frame = this.grab.getNativeFrame();
        if (frame == null) {
            return false;
        }
        // The caller's array must hold at least width * height ints, or the write runs past its
        // end.
        toAbgr(frame, abgr, this.width, this.height);
        return true;
    }

    /** Starts the clip over. */
    public void rewind() throws IOException {
        // Reopening from the held bytes restarts decoding at the first frame.
        this.grab = open(this.data);
    }

    /**
     * BT.601 limited-range for an ordinary stream, and full-range for a stream in
     * {@code YUV420J}. The crop offset is applied to the luma plane and, halved, to the
     * chroma planes.
     */
    static void toAbgr(Picture frame, int[] out, int width, int height) {
        ColorSpace color = frame.getColor();
        if (color != ColorSpace.YUV420 && color != ColorSpace.YUV420J) {
            throw new IllegalStateException("Unsupported video colour space " + color);
        }
        boolean fullRange = color == ColorSpace.YUV420J;

        Rect crop = frame.getCrop();
        int ox = crop == null ? 0 : crop.getX();
        int oy = crop == null ? 0 : crop.getY();

        // jCodec stores samples as signed bytes; +128 maps them back to 0..255.
        byte[] yPlane = frame.getPlaneData(0);
        byte[] uPlane = frame.getPlaneData(1);
        byte[] vPlane = frame.getPlaneData(2);
        int yStride = frame.getPlaneWidth(0);
        int cStride = frame.getPlaneWidth(1);

        for (int row = 0; row < height; row++) {
            int y0 = ((row + oy) * yStride);
            // 4:2:0 chroma has one sample per 2x2 luma block, so row and column are both halved.
            int c0 = (((row + oy) >> 1) * cStride);
            int o = row * width;
            for (int col = 0; col < width; col++) {
                int sx = col + ox;
                int y = (yPlane[y0 + sx] + 128);
                // The +128 and -128 cancel, leaving chroma centred on zero in -128..127.
                int u = (uPlane[c0 + (sx >> 1)] + 128) - 128;
                int v = (vPlane[c0 + (sx >> 1)] + 128) - 128;

                // Fixed point, ten bits of fraction.
                int c = fullRange ? (y << 10) : ((y - 16) * 1192);
                int r, g, b;
                if (fullRange) {
                    r = c + 1436 * v;
                    g = c - 352 * u - 731 * v;
                    b = c + 1815 * u;
                } else {
                    r = c + 1634 * v;
                    g = c - 401 * u - 833 * v;
                    b = c + 2066 * u;
                }
                // Arithmetic shift floors negative sums, and the clamp then pins them to 0 and
                // overshoot to 255.
                r = clamp(r >> 10);
                g = clamp(g >> 10);
                b = clamp(b >> 10);

                // Opaque ABGR, which is what the texture format this is headed for takes.
                out[o + col] = 0xFF000000 | (b << 16) | (g << 8) | r;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }
}
