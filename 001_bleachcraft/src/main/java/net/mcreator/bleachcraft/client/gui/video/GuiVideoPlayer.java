package net.mcreator.bleachcraft.client.gui.video;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Plays a packaged H.264 MP4 as a GUI element, looping.
 *
 * <p>The clip is read and opened on the game's I/O pool. Frames are decoded up to
 * {@link #AHEAD} ahead of the one on screen by a small shared worker pool, and the render
 * thread uploads whichever queued frame the playback clock wants into a dynamic texture.
 */
public final class GuiVideoPlayer implements AutoCloseable {
    /** How many frames may be decoded ahead of the one on screen. */
    private static final int AHEAD = 4;

    /**
     * How a clip settles in a box that is not its own shape. {@code FIT} letterboxes;
     * {@code FILL} covers, cropping the excess centrally; {@code STRETCH} takes the full
     * box, distorting the aspect ratio as needed.
     */
    public enum Fit {
        FIT,
        FILL,
        STRETCH
    }

    private static final AtomicInteger THREADS = new AtomicInteger();
    /**
     * Two shared daemon threads serve every player, so decoding never holds the JVM open at exit.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "BleachCraft GUI video " + THREADS.incrementAndGet());
        thread.setDaemon(true);
        // Below normal priority so decoding yields to the render and server threads.
        thread.setPriority(4);
        return thread;
    });
    private static final AtomicInteger TEXTURES = new AtomicInteger();

    private final Identifier clip;
    private final Identifier textureId;

    /** A decoded frame and its sequence number. */
    private record Frame(long number, int[] abgr) {
    }

    private final Object lock = new Object();
    private final ArrayDeque<Frame> ready = new ArrayDeque<>();
    private final ArrayDeque<int[]> spare = new ArrayDeque<>();

    /** The pending open, if any. */
    private @Nullable CompletableFuture<Optional<GuiVideoDecoder>> opening;
    /** Worker-owned from the moment it opens; the player reads it only for what the header fixes. */
    private volatile @Nullable GuiVideoDecoder decoder;
    /** The decode-ahead task in flight, if any. Render thread only. */
    private @Nullable CompletableFuture<Void> decoding;

    private @Nullable DynamicTexture texture;

    /** Worker-owned counters: frames decoded so far, to recognise end of stream. */
    private volatile long decodedFrames;
    /** The real frame count, learned the first time the file runs out. */
    private volatile int frameCount;

    private long shownFrame = -1;
    private long clockNanos;
    private long lastTick = -1;
    private boolean paused;
    private volatile boolean failed;
    private volatile boolean closed;

    public GuiVideoPlayer(Identifier clip) {
        this.clip = clip;
        // The counter gives each player its own texture id, so two players of the same clip never
        // share a texture.
        this.textureId = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/gui_video/" + TEXTURES.incrementAndGet());
    }

    public Identifier clip() {
        return this.clip;
    }

    /** Whether a frame has been decoded, so the caller can reveal the surface it replaces. */
    public boolean ready() {
        // A failed player reports not ready even if a frame was shown earlier.
        return this.shownFrame >= 0 && !this.failed;
    }

    /** Whether playback gave up. */
    public boolean failed() {
        return this.failed;
    }

    public void play() {
        this.paused = false;
    }

    public void pause() {
        this.paused = true;
    }

    public boolean paused() {
        return this.paused;
    }

    /** The clip length in seconds, meaningful once the decoder is up. */
    public float duration() {
        GuiVideoDecoder d = this.decoder;
        if (d == null) {
            return 0;
        }
        int count = this.frameCount > 0 ? this.frameCount : d.containerFrames();
        // The true count learned at end of stream takes precedence over the container's declared
        // count.
        return count <= 0 ? 0 : (float) (count / d.fps());
    }

    /** The elapsed time within the current play of the clip, in seconds. */
    public float position() {
        GuiVideoDecoder d = this.decoder;
        if (d == null || this.shownFrame < 0) {
            return 0;
        }
        // At least one frame keeps the modulo from dividing by zero when neither count is known.
        int count = this.frameCount > 0 ? this.frameCount : Math.max(1, d.containerFrames());
        return (float) ((this.shownFrame % count) / d.fps());
    }

    public int width() {
        GuiVideoDecoder d = this.decoder;
        return d == null ? 0 : d.width();
    }

    public int height() {
        GuiVideoDecoder d = this.decoder;
        return d == null ? 0 : d.height();
    }

    /**
     * Draws the current frame into {@code (x, y, w, h)} as {@code fit} says. Render thread;
     * this also advances playback and keeps the decoding fed.
     */
    public void draw(GuiGraphicsExtractor graphics, float x, float y, float w, float h, Fit fit) {
        if (this.closed || this.failed || w <= 0 || h <= 0) {
            return;
        }
        try {
            advance();
        } catch (RuntimeException exception) {
            fail(exception);
            return;
        }
        GuiVideoDecoder d = this.decoder;
        if (this.shownFrame < 0 || this.texture == null || d == null) {
            return;
        }

        int vw = d.width();
        int vh = d.height();
        float u0 = 0;
        float v0 = 0;
        float uw = vw;
        float vh2 = vh;
        float dx = x;
        float dy = y;
        float dw = w;
        float dh = h;
        if (fit == Fit.FIT) {
            // Width-over-height ratios decide which axis touches the box; example: 16:9 clip in a
            // 4:3 box is wider, so it fits the width.
            float clip = (float) vw / vh;
            float box = w / h;
            if (clip > box) { // letterbox: fit the width, bars top/bottom
                dh = w / clip;
                dy = y + (h - dh) / 2;
            } else {
                dw = h * clip;
                dx = x + (w - dw) / 2;
            }
        } else if (fit == Fit.FILL) {
            float clip = (float) vw / vh;
            float box = w / h;
            if (clip > box) { // cover: fill the height, crop left/right
                // Cropping the source rather than the box keeps the destination whole; example:
                // 1920x1080 in a square box shows a centred 1080x1080 region.
                float shown = vh * box;
                u0 = (vw - shown) / 2;
                uw = shown;
            } else {
                float shown = vw / box;
                v0 = (vh - shown) / 2;
                vh2 = shown;
            }
        }

        // The blit takes integer pixels, so the pose translates and scales the source
        // region onto the destination rectangle.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(dx, dy);
            // Rounded to whole pixels and at least 1, because the blit takes integers and a zero
            // size would make the scale divide by zero.
            int regionW = Math.max(1, Math.round(uw));
            int regionH = Math.max(1, Math.round(vh2));
            pose.scale(dw / regionW, dh / regionH);
            graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                this.textureId,
                0, 0,
                Math.round(u0), Math.round(v0),
                regionW, regionH,
                regionW, regionH,
                vw, vh, -1
            );
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Presents the frame the playback clock wants, and keeps the decoders fed. Render thread,
     * never blocking on a decode.
     */
    private void advance() {
        long now = System.nanoTime();
        // The clock only accumulates while playing; the first call only records the tick, so no
        // time passes before it.
        if (this.lastTick >= 0 && !this.paused) {
            this.clockNanos += now - this.lastTick;
        }
        this.lastTick = now;

        if (this.decoder == null) {
            if (this.opening == null) {
                open();
            }
            if (this.opening == null || !this.opening.isDone()) {
                return;
            }
            // join does not block here because the future is already done.
            Optional<GuiVideoDecoder> opened = this.opening.join();
            this.opening = null;
            if (opened.isEmpty()) {
                this.failed = true;
                return;
            }
            this.decoder = opened.get();
            // Time spent opening must not count toward playback.
            this.clockNanos = 0;
        }
        GuiVideoDecoder d = this.decoder;

        // Show the newest frame that is already in; the clock restarts when the first
        // frame goes up.
        long wanted = this.shownFrame < 0 ? 0 : (long) Math.floor(this.clockNanos / 1_000_000_000.0 * d.fps());
        Frame show = null;
        synchronized (this.lock) {
            // Frames already due are skipped through to the newest one; the skipped buffers return
            // to the spare pool for reuse.
            while (!this.ready.isEmpty() && this.ready.peekFirst().number() <= wanted) {
                if (show != null) {
                    this.spare.add(show.abgr());
                }
                show = this.ready.pollFirst();
            }
        }
        if (show != null) {
            upload(d, show);
            synchronized (this.lock) {
                this.spare.add(show.abgr());
            }
            // Resetting once the first frame is up keeps decode latency from making playback jump
            // ahead.
            if (this.shownFrame == 0 && wanted == 0) {
                this.clockNanos = 0;
            }
        }

        if (this.decoding == null || this.decoding.isDone()) {
            if (this.decoding != null) {
                CompletableFuture<Void> done = this.decoding;
                this.decoding = null;
                // Joining a finished task just rethrows any exception, which draw turns into a
                // failure.
                done.join();
            }
            boolean room;
            synchronized (this.lock) {
                room = this.ready.size() < AHEAD;
            }
            if (room) {
                // Only one decode task runs per player at a time, since the decoder is not shared
                // between threads.
                this.decoding = CompletableFuture.runAsync(this::decodeAhead, POOL);
            }
        }
    }

    /** Reads the clip and opens its decoder on the game's I/O pool, never the render thread. */
    private void open() {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(this.clip);
        if (resource.isEmpty()) {
            this.failed = true;
            return;
        }
        this.opening = CompletableFuture.supplyAsync(() -> {
            try (InputStream in = resource.get().open()) {
                return Optional.of(new GuiVideoDecoder(in.readAllBytes()));
            } catch (IOException | RuntimeException exception) {
                BleachcraftMod.LOGGER.warn("Could not open the GUI video {}.", this.clip, exception);
                return Optional.<GuiVideoDecoder>empty();
            }
        }, Util.ioPool());
    }

    /**
     * Worker side: keeps the queue {@link #AHEAD} frames deep, rewinding at the end so the
     * clip loops. Never touches the texture.
     */
    private void decodeAhead() {
        GuiVideoDecoder d = this.decoder;
        if (d == null) {
            return;
        }
        try {
            while (!this.closed) {
                int[] pixels;
                synchronized (this.lock) {
                    if (this.ready.size() >= AHEAD) {
                        return;
                    }
                    pixels = this.spare.pollFirst();
                }
                // Reused buffers are replaced if the size does not match the clip.
                if (pixels == null || pixels.length != d.width() * d.height()) {
                    pixels = new int[d.width() * d.height()];
                }
                if (!d.next(pixels)) {
                    // End of stream: learn the real frame count and start over.
                    if (this.decodedFrames == 0) {
                        throw new IOException("No frames decoded");
                    }
                    // Only the first pass sets the count; later loops leave it as learned.
                    if (this.frameCount == 0) {
                        this.frameCount = (int) this.decodedFrames;
                    }
                    d.rewind();
                    if (!d.next(pixels)) {
                        throw new IOException("No frames after rewinding");
                    }
                }
                // Numbers keep increasing across loops, so the clock compares against a single
                // growing sequence and position takes it modulo the frame count.
                Frame frame = new Frame(this.decodedFrames++, pixels);
                synchronized (this.lock) {
                    this.ready.addLast(frame);
                }
            }
        } catch (IOException | RuntimeException exception) {
            fail(exception);
        }
    }

    /** Render thread: creates the texture on first use and copies the frame into it. */
    private void upload(GuiVideoDecoder d, Frame frame) {
        // The ABGR pixels are copied straight into the image's memory in one go.
        if (this.texture == null) {
            NativeImage image = new NativeImage(d.width(), d.height(), false);
            this.texture = new LinearTexture(this.clip.toString(), image);
            Minecraft.getInstance().getTextureManager().register(this.textureId, this.texture);
        }
        NativeImage pixels = this.texture.getPixels();
        // A bulk copy of width * height ints replaces per-pixel writes.
        MemoryUtil.memIntBuffer(pixels.getPointer(), d.width() * d.height()).put(0, frame.abgr());
        this.texture.upload();
        this.shownFrame = frame.number();
    }

    /** Gives up on this clip for good. Logged once; the element simply draws nothing from then on. */
    private void fail(Throwable exception) {
        // Only the first failure is logged; later ones just keep the flag set.
        if (!this.failed) {
            BleachcraftMod.LOGGER.warn("The GUI video {} stopped: {}", this.clip, exception.toString());
        }
        this.failed = true;
    }

    @Override
    public void close() {
        // Closing twice is a no-op.
        if (this.closed) {
            return;
        }
        // Setting closed first makes the worker loop stop at its next check.
        this.closed = true;
        if (this.texture != null) {
            Minecraft.getInstance().getTextureManager().release(this.textureId);
            this.texture = null;
        }
        synchronized (this.lock) {
            this.ready.clear();
            this.spare.clear();
        }
        // A pending open is left to finish on its own.
        this.opening = null;
    }

    /** A dynamic texture sampled with linear filtering and clamped edges. */
    private static final class LinearTexture extends DynamicTexture {
        LinearTexture(String clip, NativeImage pixels) {
            super(() -> "BleachCraft GUI video " + clip, pixels);
            // Clamped edges stop linear filtering from blending in pixels from the opposite border
            // at the frame's edges.
            this.sampler = RenderSystem.getSamplerCache()
                .getSampler(
                    AddressMode.CLAMP_TO_EDGE,
                    AddressMode.CLAMP_TO_EDGE,
                    FilterMode.LINEAR,
                    FilterMode.LINEAR,
                    false
                );
        }
    }
}
