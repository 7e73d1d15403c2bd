/*
 * Streams a baked arena from a gzip-compressed classpath resource named after labId(). header()
 * parses only the JSON meta block once and caches it, using double-checked locking on a volatile
 * field, so outline() and edge() come from that cache. generate() reopens the stream and reads it
 * in file order: meta, palette, piece names, then column runs, feeding each voxel to the
 * ArenaContext. open() checks the magic and version, so every caller receives a stream positioned
 * at the meta string.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * An arena shipped as baked data, streamed from a gzip-compressed resource: a "BCAR" magic,
 * version 1, a JSON header, the palette, the set pieces and then one record per (column, y-run).
 */
public abstract class ExportedArena implements InnerWorldArena {
    /** Run flag: the run's world blocks are breakable. */
    private static final int FLAG_BREAKABLE = 0x2;

    /**
     * Volatile so that the lazy initialisation in header() publishes a fully built Header to other
     * threads; it stays null until the first successful read.
     */
    private volatile Header header;

    public record Header(JsonObject meta, ArenaOutline outline, int edge,
                         int worldBlocks, int breakable, int pieces) {
    }

    public String resourcePath() {
        return "/data/bleachcraft/inner_world/arenas/" + labId() + ".bin";
    }

    public Header header() {
        Header h = header;
        if (h == null) {
            synchronized (this) {
                if ((h = header) == null) {
                    // If reading fails, header stays null and the next call tries the resource
                    // again.
                    try (DataInputStream in = open()) {
                        header = h = parseHeader(readMeta(in));
                    } catch (IOException e) {
                        throw new UncheckedIOException("Inner world " + labId() + ": cannot read " + resourcePath(), e);
                    }
                }
            }
        }
        return h;
    }

    @Override
    public ArenaOutline outline() {
        return header().outline();
    }

    @Override
    public int edge() {
        return header().edge();
    }

    @Override
    public void generate(ArenaContext ctx) {
        // The meta is read again here, because the stream must be advanced past it before the
        // palette can be read.
        try (DataInputStream in = open()) {
            JsonObject meta = readMeta(in);
            JsonObject spawns = meta.getAsJsonObject("spawns");
            if (spawns != null) {
                if (spawns.has("player")) {
                    ctx.spawns.player = doubles(spawns.getAsJsonArray("player"));
                }
                if (spawns.has("spirit")) {
                    ctx.spawns.spirit = doubles(spawns.getAsJsonArray("spirit"));
                }
            }

            int palette = varint(in);
            String[] names = new String[palette];
            String[] states = new String[palette];
            for (int i = 0; i < palette; i++) {
                names[i] = string(in);
                String state = string(in);
                // An empty state string becomes null, which ArenaPlan.resolve treats as "default
                // state, no properties".
                states[i] = state.isEmpty() ? null : state;
            }

            int pieces = varint(in);
            int[] pieceIndex = new int[pieces];
            for (int i = 0; i < pieces; i++) {
                // Each piece record is two strings, passed to ctx.piece in left-to-right order;
                // pieceIndex keeps whatever ctx.piece returned, so that runs can refer to it
                // later.
                pieceIndex[i] = ctx.piece(string(in), string(in));
            }

            int columns = varint(in);
            for (int c = 0; c < columns; c++) {
                int x = zigzag(in);
                int z = zigzag(in);
                int runs = varint(in);
                for (int r = 0; r < runs; r++) {
                    int y = zigzag(in);
                    int len = varint(in);
                    int pal = varint(in);
                    int flags = in.readUnsignedByte();
                    int pieceRef = varint(in);
                    // A reference of 0 marks a world block (propId -1); otherwise it is 1-based,
                    // so pieceRef 3 selects pieceIndex[2].
                    int propId = pieceRef == 0 ? -1 : pieceIndex[pieceRef - 1];
                    // A run expands upward from y, one voxel per step: y -2 with len 3 fills -2,
                    // -1 and 0.
                    for (int k = 0; k < len; k++) {
                        ctx.put(x, y + k, z, names[pal], states[pal], propId);
                        // Only world voxels are marked breakable; set piece voxels ignore the
                        // flag.
                        if (propId < 0 && (flags & FLAG_BREAKABLE) != 0) {
                            ctx.markBreakable(x, y + k, z);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Inner world " + labId() + ": cannot read " + resourcePath(), e);
        }
    }

    private DataInputStream open() throws IOException {
        InputStream raw = ExportedArena.class.getResourceAsStream(resourcePath());
        if (raw == null) {
            throw new IOException("missing resource " + resourcePath());
        }
        // Both the gzip inflater and the buffer use 64 KiB.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw, 1 << 16), 1 << 16));
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (!"BCAR".equals(new String(magic, StandardCharsets.US_ASCII))) {
            // The stream is closed before throwing, because the caller's try-with-resources never
            // receives it.
            in.close();
            throw new IOException("not an exported arena: " + resourcePath());
        }
        // The version is a big-endian four-byte int, as DataInputStream.readInt reads it.
        int version = in.readInt();
        if (version != 1) {
            in.close();
            throw new IOException("unknown export version " + version + ": " + resourcePath());
        }
        return in;
    }

    private static JsonObject readMeta(DataInputStream in) throws IOException {
        return JsonParser.parseString(string(in)).getAsJsonObject();
    }

    private static Header parseHeader(JsonObject meta) {
        ArenaOutline outline = null;
        // Without an array-valued "outline", outline stays null, and ArenaPlans.writeColumn then
        // falls back to the flat rectangular boundary.
        if (meta.has("outline") && meta.get("outline").isJsonArray()) {
            List<double[][]> loops = new ArrayList<>();
            for (JsonElement loop : meta.getAsJsonArray("outline")) {
                JsonArray pts = loop.getAsJsonArray();
                double[][] out = new double[pts.size()][];
                for (int i = 0; i < out.length; i++) {
                    out[i] = doubles(pts.get(i).getAsJsonArray());
                }
                loops.add(out);
            }
            outline = new ArenaOutline(loops);
        }
        // Edge: one past the largest |x| or |z| bound.
        JsonArray b = meta.getAsJsonArray("bounds");
        int edge = 0;
        // Bound values of -30 and 25 give an edge of 31; the starting value of 0 makes the edge at
        // least 1.
        for (int i : new int[]{0, 1, 4, 5}) {
            edge = Math.max(edge, Math.abs(b.get(i).getAsInt()) + 1);
        }
        JsonObject counts = meta.getAsJsonObject("counts");
        return new Header(meta, outline, edge,
                counts.get("world").getAsInt(), counts.get("breakable").getAsInt(), counts.get("pieces").getAsInt());
    }

    private static double[] doubles(JsonArray a) {
        double[] out = new double[a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.get(i).getAsDouble();
        }
        return out;
    }

    /**
     * Reads a little-endian base-128 varint, taking the low seven bits first while the high bit is
     * set: the bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
     */
    private static int varint(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /**
     * Decodes zigzag encoding, where even values map to v/2 and odd values to -(v+1)/2: 4 gives 2
     * and 5 gives -3.
     */
    private static int zigzag(DataInputStream in) throws IOException {
        int v = varint(in);
        return (v & 1) == 0 ? v >>> 1 : -((v + 1) >>> 1);
    }

    /**
     * A string is its byte length as a varint, followed by that many UTF-8 bytes.
     */
    private static String string(DataInputStream in) throws IOException {
        byte[] b = new byte[varint(in)];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
