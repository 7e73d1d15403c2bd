package net.mcreator.bleachcraft.client.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * A boss bar's look, read from its JSON sheet: its size, the slot and plaque rectangles,
 * the title and rank colours, the fill palette, the bar's shape and ribs, and the timeline
 * of fronts it walks through.
 */
record BossFrame(
        String id, int width, int height, float texelPerLine, Rect slot, Rect plaque, Colours title, Colours rank,
        int[] fillLight, int[] fillMid, int[] fillDeep, int[] track, int[] trail, boolean pointed, int ribs,
        double step, int[] timeline, int fronts) {

    /** Which front shows at the given time, one timeline entry per step; 0 with no timeline. */
    int front(double seconds) {
        if (timeline.length == 0) {
            return 0;
        }
        // step must be non-zero; floorMod wraps the timeline and keeps negative times in range.
        int slot = (int) Math.floor(seconds / step);
        return timeline[Math.floorMod(slot, timeline.length)];
    }

    /** The pixel grain: texels per line scaled to 1080 lines, at least 1. */
    int grain() {
        // e.g. texelPerLine of 2/1080 gives grain 2.
        return Math.max(1, Math.round(texelPerLine * 1080.0F));
    }

    record Rect(int x, int y, int w, int h) {
    }

    record Colours(int[] top, int[] bottom, int[] outline) {
    }

    private static Colours colours(JsonObject section) {
        return new Colours(rgb(section.getAsJsonArray("top")),
                rgb(section.getAsJsonArray("bottom")), rgb(section.getAsJsonArray("outline")));
    }

    private static int[] rgb(JsonArray arr) {
        // Only the first three entries are read; more are ignored.
        return new int[]{arr.get(0).getAsInt(), arr.get(1).getAsInt(), arr.get(2).getAsInt()};
    }

    private static Rect rect(JsonObject obj) {
        return new Rect(obj.get("x").getAsInt(), obj.get("y").getAsInt(), obj.get("w").getAsInt(), obj.get("h").getAsInt());
    }

    /** Builds the frame from its sheet; throws if the timeline names a front that does not exist. */
    static BossFrame parse(JsonObject root) {
        JsonArray size = root.getAsJsonArray("size");
        JsonObject slot = root.getAsJsonObject("slot");
        JsonObject plaque = root.getAsJsonObject("plaque");
        JsonObject fill = root.getAsJsonObject("fill");

        JsonArray timelineJson = root.getAsJsonArray("timeline");
        int[] timeline = new int[timelineJson.size()];
        for (int i = 0; i < timeline.length; i++) {
            timeline[i] = timelineJson.get(i).getAsInt();
        }
        int fronts = root.get("fronts").getAsInt();
        for (int front : timeline) {
            // Checked before the record is built, so a bad sheet never yields a frame.
            if (front < 0 || front >= fronts) {
                throw new IllegalArgumentException("timeline names front " + front + " of " + fronts);
            }
        }

        return new BossFrame(
                root.get("id").getAsString(),
                size.get(0).getAsInt(), size.get(1).getAsInt(),
                root.get("texelPerLine").getAsFloat(),
                rect(slot), rect(plaque),
                colours(plaque.getAsJsonObject("title")), colours(root.getAsJsonObject("rank")),
                rgb(fill.getAsJsonArray("light")), rgb(fill.getAsJsonArray("mid")),
                rgb(fill.getAsJsonArray("deep")),
                rgb(root.getAsJsonArray("track")), rgb(root.getAsJsonArray("trail")),
                "pointed".equals(root.get("barShape").getAsString()),
                root.get("barRibs").getAsInt(),
                root.get("step").getAsDouble(), timeline, fronts);
    }
}
