package net.mcreator.bleachcraft.ability.arrancar.giralda;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

public final class GiraldaMoves {
    public static final String RESOURCE = "/assets/bleachcraft/giralda_moves.json";
    public static final String ELEMENT_ID = "giralda";
    public static final String DOMAIN = "arrancar_giralda";
    public static final String CLIP_PREFIX = "giralda_";
    public static final String OUTFIT = "res_dordoni";
    public static final int DEFAULT_ACCENT = 16724534;
    public static final int WIND_ACCENT = 10275058;
    public static final float[] WIND_TINT = new float[]{0.12f, 0.5f, 1.0f};
    public static final double HOVER = 0.3515625;
    public static final double BEAK_SCALE = 0.62;
    public static final double STEP_SHORT = 0.95;
    public static final double JUGGLE_G = 20.0;

    public static final List<String> M1 = List.of("giralda_m1_1", "giralda_m1_2", "giralda_m1_3", "giralda_m1_4",
            "giralda_m1_5");
    public static final String IDLE = "giralda_idle";
    private static volatile Map<String, Clip> CLIPS;
    private static volatile Map<String, List<String>> ROUTES;
    public static final String ANIMATION = "/assets/bleachcraft/geckolib/animations/player_giralda.animation.json";
    public static final double BLEND = 0.06;
    private static volatile Map<String, SpinKeys> SPINS;

    private GiraldaMoves() {
    }

    public static int tick(double seconds) {
        return (int)Math.round(seconds * 20.0);
    }

    public static Map<String, Clip> clips() {
        Map<String, Clip> c = CLIPS;
        if (c != null) {
            return c;
        }
        GiraldaMoves.load();
        return CLIPS;
    }

    public static Map<String, List<String>> routes() {
        Map<String, List<String>> r = ROUTES;
        if (r != null) {
            return r;
        }
        GiraldaMoves.load();
        return ROUTES;
    }

    private static synchronized void load() {
        if (CLIPS != null && ROUTES != null) {
            return;
        }
        Map<String, Clip> clips = Map.of();
        Map<String, List<String>> routes = Map.of();
        try (InputStream in = GiraldaMoves.class.getResourceAsStream(RESOURCE);){
            JsonElement root;
            if (in != null) {
                root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                clips = GiraldaMoves.parse(root);
                routes = GiraldaMoves.parseRoutes(root);
            } else {
                BleachcraftMod.LOGGER.warn("Giralda move facts missing ({}): run tools/animation/giralda/lab/bake.mjs", (Object)RESOURCE);
            }
        }
        catch (Exception failure) {
            BleachcraftMod.LOGGER.warn("Giralda move facts unreadable ({})", (Object)failure.toString());
        }
        CLIPS = clips;
        ROUTES = routes;
    }

    public static Clip clip(String name) {
        return name == null ? null : GiraldaMoves.clips().get(name);
    }

    public static boolean isGiraldaClip(String name) {
        return name != null && name.startsWith(CLIP_PREFIX);
    }

    public static Map<String, Clip> parse(Reader reader) {
        return GiraldaMoves.parse(JsonParser.parseReader(reader));
    }

    static Map<String, Clip> parse(JsonElement root) {
        LinkedHashMap<String, Clip> out = new LinkedHashMap<String, Clip>();
        if (root == null || !root.isJsonObject()) {
            return out;
        }
        JsonObject obj = root.getAsJsonObject();
        JsonObject clips = obj.has("clips") && obj.get("clips").isJsonObject() ? obj.getAsJsonObject("clips") : obj;
        for (Map.Entry<String, JsonElement> e : clips.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            out.put(e.getKey(), GiraldaMoves.parseClip(e.getKey(), e.getValue().getAsJsonObject()));
        }
        return Collections.unmodifiableMap(out);
    }

    static Map<String, List<String>> parseRoutes(JsonElement root) {
        LinkedHashMap<String, List<String>> out = new LinkedHashMap<String, List<String>>();
        if (root == null || !root.isJsonObject() || !root.getAsJsonObject().has("routes")) {
            return out;
        }
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().getAsJsonObject("routes").entrySet()) {
            ArrayList<String> steps = new ArrayList<String>();
            for (JsonElement s : GiraldaMoves.arr(e.getValue().getAsJsonObject(), "steps")) {
                steps.add(s.getAsString());
            }
            out.put(e.getKey(), List.copyOf(steps));
        }
        return Collections.unmodifiableMap(out);
    }

    static Clip parseClip(String name, JsonObject c) {
        ArrayList<Travel> travel = new ArrayList<Travel>();
        for (JsonElement el : GiraldaMoves.arr(c, "travel")) {
            JsonObject t = el.getAsJsonObject();
            travel.add(new Travel(GiraldaMoves.num(t, "from", 0.0), GiraldaMoves.num(t, "to", 0.0), GiraldaMoves.num(t, "blocks", 0.0), "linear".equals(GiraldaMoves.str(t, "ease", ""))));
        }
        ArrayList<Blink> blink = new ArrayList<Blink>();
        for (JsonElement el : GiraldaMoves.arr(c, "blink")) {
            JsonObject b = el.getAsJsonObject();
            blink.add(new Blink(GiraldaMoves.num(b, "t", 0.0), GiraldaMoves.num(b, "dur", 0.05), GiraldaMoves.str(b, "to", ""), GiraldaMoves.num(b, "blocks", Double.NaN), GiraldaMoves.num(b, "turn", 0.0) != 0.0));
        }
        ArrayList<React> react = new ArrayList<React>();
        for (JsonElement el : GiraldaMoves.arr(c, "react")) {
            double a = Double.NaN;
            double b = Double.NaN;
            char side = '\u0000';
            int[] beaks = null;
            JsonArray r = el.getAsJsonArray();
            String type = r.size() > 1 ? r.get(1).getAsString() : "";
            if (r.size() > 2) {
                JsonElement a1 = r.get(2);
                if (a1.isJsonArray()) {
                    beaks = GiraldaMoves.ints(a1);
                } else if (a1.getAsJsonPrimitive().isNumber()) {
                    a = a1.getAsDouble();
                } else {
                    side = a1.getAsString().isEmpty() ? '\u0000' : a1.getAsString().charAt(0);
                }
            }
            if (r.size() > 3 && r.get(3).isJsonPrimitive() && r.get(3).getAsJsonPrimitive().isNumber()) {
                b = r.get(3).getAsDouble();
            }
            react.add(new React(r.get(0).getAsDouble(), type, a, b, side, beaks));
        }
        ArrayList<BeakDrive> beaks = new ArrayList<BeakDrive>();
        for (JsonElement el : GiraldaMoves.arr(c, "beaks")) {
            JsonArray r;
            JsonObject d = el.getAsJsonObject();
            JsonElement at = d.get("at");
            boolean atTarget = at == null || at.isJsonPrimitive() && "dummy".equals(at.getAsString());
            double[] reel = null;
            double[] reelTo = null;
            if (d.has("reel") && d.get("reel").isJsonArray()) {
                r = d.getAsJsonArray("reel");
                reel = new double[]{r.get(0).getAsDouble(), r.get(1).getAsDouble()};
                reelTo = GiraldaMoves.flat(r.get(2));
            }
            double[] pathT = null;
            double[][] path = null;
            if (d.has("path") && d.get("path").isJsonArray()) {
                JsonArray p = d.getAsJsonArray("path");
                pathT = new double[p.size()];
                path = new double[p.size()][];
                for (int i = 0; i < p.size(); ++i) {
                    JsonArray key = p.get(i).getAsJsonArray();
                    pathT[i] = key.get(0).getAsDouble();
                    path[i] = GiraldaMoves.flat(key.get(1));
                }
            }
            String b = GiraldaMoves.str(d, "b", "L");
            beaks.add(new BeakDrive(b.isEmpty() ? 'L' : b.charAt(0), GiraldaMoves.str(d, "kind", "peck"), GiraldaMoves.num(d, "from", 0.0), GiraldaMoves.num(d, "hit", Double.NaN), d.has("via") ? GiraldaMoves.flat(d.get("via")) : null, atTarget, atTarget ? null : GiraldaMoves.flat(at), d.has("mouth") ? GiraldaMoves.flat(d.get("mouth")) : null, d.has("down") && d.get("down").getAsBoolean(), reel, reelTo, GiraldaMoves.num(d, "release", Double.NaN), GiraldaMoves.num(d, "back", Double.NaN), GiraldaMoves.num(d, "until", Double.NaN), pathT, path));
        }
        Ave ave = null;
        if (c.has("ave") && c.get("ave").isJsonObject()) {
            JsonObject a = c.getAsJsonObject("ave");
            double[] erupt = GiraldaMoves.flat(a.get("erupt"));
            double[] fade = GiraldaMoves.flat(a.get("fade"));
            double[] regrow = GiraldaMoves.flat(a.get("regrow"));
            ArrayList<Dive> dives = new ArrayList<Dive>();
            for (JsonElement el : GiraldaMoves.arr(a, "dives")) {
                double[] d = GiraldaMoves.flat(el);
                dives.add(new Dive(d[0], d[1], (int)d[2]));
            }
            JsonObject s = a.has("seize") && a.get("seize").isJsonObject() ? a.getAsJsonObject("seize") : null;
            ave = new Ave(erupt[0], erupt[1], List.copyOf(dives), s == null ? Double.NaN : GiraldaMoves.num(s, "t", Double.NaN), s == null ? null : GiraldaMoves.ints(s.get("beaks")), s == null ? Double.NaN : GiraldaMoves.num(s, "from", Double.NaN), s != null && s.has("lift") ? GiraldaMoves.flat(s.get("lift")) : null, s == null ? Double.NaN : GiraldaMoves.num(s, "release", Double.NaN), fade[0], fade[1], regrow[0], regrow[1]);
        }
        Tornado tornado = null;
        if (c.has("tornado") && c.get("tornado").isJsonObject()) {
            JsonObject t = c.getAsJsonObject("tornado");
            double[] rise = GiraldaMoves.flat(t.get("rise"));
            double[] hold = GiraldaMoves.flat(t.get("hold"));
            tornado = new Tornado(rise[0], rise[1], hold[0], hold[1], GiraldaMoves.num(t, "burst", Double.NaN));
        }
        Cero cero = null;
        if (c.has("cero") && c.get("cero").isJsonObject()) {
            JsonObject z = c.getAsJsonObject("cero");
            double[] charge = GiraldaMoves.flat(z.get("charge"));
            cero = new Cero(charge[0], charge[1], GiraldaMoves.num(z, "fire", Double.NaN), GiraldaMoves.num(z, "end", Double.NaN), GiraldaMoves.num(z, "reach", 20.0));
        }
        String[] by = null;
        if (c.has("by") && c.get("by").isJsonArray()) {
            JsonArray a = c.getAsJsonArray("by");
            by = new String[a.size()];
            for (int i = 0; i < a.size(); ++i) {
                by[i] = a.get(i).getAsString();
            }
        }
        return new Clip(name, GiraldaMoves.num(c, "length", 1.0), c.has("loop") && c.get("loop").getAsBoolean(), GiraldaMoves.str(c, "key", ""), GiraldaMoves.flat(c.get("hits")), by, GiraldaMoves.flat(c.get("dmg")), GiraldaMoves.num(c, "chain", Double.NaN), GiraldaMoves.num(c, "cancel", Double.NaN), c.has("recast") ? GiraldaMoves.flat(c.get("recast")) : null, c.has("counter") ? GiraldaMoves.flat(c.get("counter")) : null, GiraldaMoves.num(c, "cd", Double.NaN), GiraldaMoves.num(c, "target", Double.NaN), List.copyOf(travel), List.copyOf(blink), c.has("lift") ? GiraldaMoves.rows(c.get("lift")) : null, c.has("land") ? GiraldaMoves.flat(c.get("land")) : null, List.copyOf(react), List.copyOf(beaks), ave, GiraldaMoves.num(c, "swap", Double.NaN), tornado, c.has("formBeaks") ? GiraldaMoves.flat(c.get("formBeaks")) : null, cero, GiraldaMoves.num(c, "kick", Double.NaN), c.has("air") && c.get("air").getAsBoolean(), GiraldaMoves.num(c, "wall", Double.NaN), c);
    }

    public static double clamp01(double u) {
        return u < 0.0 ? 0.0 : (u > 1.0 ? 1.0 : u);
    }

    public static double ease(double u) {
        double x = GiraldaMoves.clamp01(u);
        return x * x * (3.0 - 2.0 * x);
    }

    public static double easeOut(double u) {
        double v = 1.0 - GiraldaMoves.clamp01(u);
        return 1.0 - v * v * v;
    }

    public static double smooth(double a, double b, double x) {
        return GiraldaMoves.ease((x - a) / (b - a));
    }

    public static double travelAt(Clip clip, double t) {
        double d = 0.0;
        if (clip == null) {
            return 0.0;
        }
        for (Travel s : clip.travel()) {
            double u = GiraldaMoves.clamp01((t - s.from()) / (s.to() - s.from()));
            d += s.blocks() * (s.linear() ? u : GiraldaMoves.ease(u));
        }
        return d;
    }

    public static double keysAt(double[][] keys, double t) {
        if (keys == null || keys.length == 0) {
            return 0.0;
        }
        if (t <= keys[0][0]) {
            return keys[0][1];
        }
        for (int i = 1; i < keys.length; ++i) {
            if (!(t <= keys[i][0])) continue;
            return keys[i - 1][1] + (keys[i][1] - keys[i - 1][1]) * GiraldaMoves.ease((t - keys[i - 1][0]) / (keys[i][0] - keys[i - 1][0]));
        }
        return keys[keys.length - 1][1];
    }

    public static double liftAt(Clip clip, double t) {
        if (clip == null || clip.lift() == null) {
            return 0.0;
        }
        double k = GiraldaMoves.keysAt(clip.lift(), t);
        if (clip.land() != null) {
            k *= 1.0 - GiraldaMoves.ease((t - clip.land()[0]) / (clip.land()[1] - clip.land()[0]));
        }
        return k;
    }

    public static double sideBeaksAt(Clip clip, double t) {
        if (clip == null) {
            return 1.0;
        }
        double grown = 1.0;
        if (Double.isFinite(clip.swap())) {
            grown = t < clip.swap() ? 0.0 : (clip.formBeaks() != null ? GiraldaMoves.ease((t - clip.formBeaks()[0]) / (clip.formBeaks()[1] - clip.formBeaks()[0])) : 1.0);
        }
        double aveOn = 1.0;
        Ave ave = clip.ave();
        if (ave != null) {
            aveOn = 1.0 - GiraldaMoves.ease((t - ave.erupt0()) / 0.25) + GiraldaMoves.ease((t - ave.regrow0()) / (ave.regrow1() - ave.regrow0()));
        }
        return grown * Math.min(1.0, aveOn);
    }

    record SpinKeys(double[] t, double[] pre, double[] post, String[] lerp) {
        static final SpinKeys NONE = new SpinKeys(new double[0], new double[0], new double[0], new String[0]);
    }

    public static double spinDeg(String clip, double t) {
        SpinKeys k = GiraldaMoves.spins().get(clip);
        return k == null ? 0.0 : GiraldaMoves.sample(k, t);
    }

    public static double spinDeg(String clip, double c, String prev, double prevAt) {
        Clip facts = GiraldaMoves.clip(clip);
        double len = facts != null ? facts.length() : Double.POSITIVE_INFINITY;
        double now = c < len ? GiraldaMoves.spinDeg(clip, c) : 0.0;
        // Blend out of the previous clip's spin along the shortest arc during the first 0.06 s.
        if (prev != null && c < 0.06) {
            Clip pf = GiraldaMoves.clip(prev);
            double was = GiraldaMoves.spinDeg(prev, pf != null ? Math.min(pf.length(), prevAt) : prevAt);
            double gap = ((was - now) % 360.0 + 540.0) % 360.0 - 180.0;
            return now + gap * (1.0 - c / 0.06);
        }
        return now;
    }

    static Map<String, SpinKeys> spins() {
        Map<String, SpinKeys> s = SPINS;
        if (s != null) {
            return s;
        }
        synchronized (GiraldaMoves.class) {
            if (SPINS != null) {
                return SPINS;
            }
            LinkedHashMap<String, SpinKeys> out = new LinkedHashMap<String, SpinKeys>();
            try (InputStream in = GiraldaMoves.class.getResourceAsStream(ANIMATION);){
                if (in != null) {
                    JsonObject anims = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("animations");
                    for (Map.Entry<String, JsonElement> e : anims.entrySet()) {
                        JsonObject bones = e.getValue().getAsJsonObject().getAsJsonObject("bones");
                        JsonObject biped = bones != null && bones.has("biped") ? bones.getAsJsonObject("biped") : null;
                        SpinKeys keys = biped != null && biped.has("rotation") ? GiraldaMoves.spinKeys(biped.get("rotation")) : null;
                        if (keys == null || keys.t().length <= 0) continue;
                        out.put(e.getKey(), keys);
                    }
                } else {
                    BleachcraftMod.LOGGER.warn("Giralda clips missing ({}): no body spin for the lash paths", (Object)ANIMATION);
                }
            }
            catch (Exception failure) {
                BleachcraftMod.LOGGER.warn("Giralda clips unreadable ({})", (Object)failure.toString());
            }
            SPINS = Collections.unmodifiableMap(out);
            return SPINS;
        }
    }

    static SpinKeys spinKeys(JsonElement ch) {
        double y;
        if (ch == null) {
            return null;
        }
        if (ch.isJsonArray() || ch.isJsonPrimitive()) {
            y = GiraldaMoves.component(ch, 1);
            return new SpinKeys(new double[]{0.0}, new double[]{y}, new double[]{y}, new String[]{"linear"});
        }
        JsonObject o = ch.getAsJsonObject();
        if (o.has("vector")) {
            y = GiraldaMoves.component(o.get("vector"), 1);
            return new SpinKeys(new double[]{0.0}, new double[]{y}, new double[]{y}, new String[]{"linear"});
        }
        ArrayList<double[]> rows = new ArrayList<double[]>();
        ArrayList<String> modes = new ArrayList<String>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            double t;
            try {
                t = Double.parseDouble(e.getKey());
            }
            catch (NumberFormatException notTime) {
                continue;
            }
            JsonElement v = e.getValue();
            double pre;
            double post;
            String lerp = "linear";
            if (v.isJsonObject() && !v.getAsJsonObject().has("vector")) {
                JsonObject k = v.getAsJsonObject();
                JsonElement p0 = k.has("pre") ? k.get("pre") : k.get("post");
                JsonElement p1 = k.has("post") ? k.get("post") : k.get("pre");
                if (p0 == null || p1 == null) continue;
                pre = GiraldaMoves.component(p0, 1);
                post = GiraldaMoves.component(p1, 1);
                if (k.has("lerp_mode")) {
                    lerp = k.get("lerp_mode").getAsString();
                }
            } else {
                pre = post = GiraldaMoves.component(v, 1);
                if (v.isJsonObject() && v.getAsJsonObject().has("lerp_mode")) {
                    lerp = v.getAsJsonObject().get("lerp_mode").getAsString();
                }
            }
            rows.add(new double[]{t, pre, post, modes.size()});
            modes.add(lerp);
        }
        rows.sort((a, b) -> Double.compare(a[0], b[0]));
        int n = rows.size();
        double[] t = new double[n];
        double[] pre = new double[n];
        double[] post = new double[n];
        String[] lerp = new String[n];
        for (int i = 0; i < n; ++i) {
            double[] r = rows.get(i);
            t[i] = r[0];
            pre[i] = r[1];
            post[i] = r[2];
            lerp[i] = modes.get((int)r[3]);
        }
        return new SpinKeys(t, pre, post, lerp);
    }

    private static double component(JsonElement v, int i) {
        if (v == null) {
            return 0.0;
        }
        if (v.isJsonObject() && v.getAsJsonObject().has("vector")) {
            return GiraldaMoves.component(v.getAsJsonObject().get("vector"), i);
        }
        if (v.isJsonPrimitive()) {
            return v.getAsJsonPrimitive().isNumber() ? v.getAsDouble() : GiraldaMoves.parseOr0(v.getAsString());
        }
        if (!v.isJsonArray()) {
            return 0.0;
        }
        JsonArray a = v.getAsJsonArray();
        JsonElement e = a.size() == 1 ? a.get(0) : (a.size() > i ? a.get(i) : null);
        if (e != null && e.isJsonPrimitive()) {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : GiraldaMoves.parseOr0(e.getAsString());
        }
        return 0.0;
    }

    private static double parseOr0(String s) {
        try {
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException molang) {
            return 0.0;
        }
    }

    static double sample(SpinKeys k, double time) {
        double alpha;
        int i;
        int n = k.t().length;
        if (n == 0) {
            return 0.0;
        }
        if (time <= k.t()[0] || n == 1) {
            return k.pre()[0];
        }
        if (time >= k.t()[n - 1]) {
            return k.post()[n - 1];
        }
        for (i = 0; i < n - 1 && k.t()[i + 1] <= time; ++i) {
        }
        alpha = (time - k.t()[i]) / Math.max(1.0E-6, k.t()[i + 1] - k.t()[i]);
        double a = k.post()[i];
        double b = k.pre()[i + 1];
        if ("step".equals(k.lerp()[i])) {
            return a;
        }
        if ("catmullrom".equals(k.lerp()[i]) || "catmullrom".equals(k.lerp()[i + 1])) {
            double p0 = i > 0 ? k.post()[i - 1] : a;
            double p3 = i + 2 < n ? k.pre()[i + 2] : b;
            double v0 = (b - p0) * 0.5;
            double v1 = (p3 - a) * 0.5;
            double t2 = alpha * alpha;
            double t3 = t2 * alpha;
            return (2.0 * a - 2.0 * b + v0 + v1) * t3 + (-3.0 * a + 3.0 * b - 2.0 * v0 - v1) * t2 + v0 * alpha + a;
        }
        return a + (b - a) * alpha;
    }

    private static Iterable<JsonElement> arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : List.of();
    }

    private static double num(JsonObject o, String key, double otherwise) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : otherwise;
    }

    private static String str(JsonObject o, String key, String otherwise) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : otherwise;
    }

    static double[] flat(JsonElement e) {
        if (e == null || !e.isJsonArray()) {
            return new double[0];
        }
        JsonArray a = e.getAsJsonArray();
        double[] out = new double[a.size()];
        for (int i = 0; i < a.size(); ++i) {
            out[i] = a.get(i).getAsDouble();
        }
        return out;
    }

    static int[] ints(JsonElement e) {
        double[] d = GiraldaMoves.flat(e);
        int[] out = new int[d.length];
        for (int i = 0; i < d.length; ++i) {
            out[i] = (int)d[i];
        }
        return out;
    }

    static double[][] rows(JsonElement e) {
        if (e == null || !e.isJsonArray()) {
            return new double[0][];
        }
        JsonArray a = e.getAsJsonArray();
        double[][] out = new double[a.size()][];
        for (int i = 0; i < a.size(); ++i) {
            out[i] = GiraldaMoves.flat(a.get(i));
        }
        return out;
    }

    public static enum Move {
        RELEASE("release", "giralda_release", ' '),
        PICOTEAR("picotear", "giralda_picotear", 'c'),
        PICOTEAR_DOBLE("picotear_doble", "giralda_picotear_doble", 'c'),
        PASO("paso", "giralda_paso", 'x'),
        PASO_AIR("paso_air", "giralda_paso_air", 'x'),
        CUELLO("cuello", "giralda_cuello", 'x'),
        BARON("baron", "giralda_baron", 'z'),
        CERO("cero", "giralda_cero", 'g'),
        AVE_MELLIZOS("ave_mellizos", "giralda_ave_mellizos", 'r'),
        M1_1("m1_1", "giralda_m1_1", 'm'),
        M1_2("m1_2", "giralda_m1_2", 'm'),
        M1_3("m1_3", "giralda_m1_3", 'm'),
        M1_4("m1_4", "giralda_m1_4", 'm'),
        M1_5("m1_5", "giralda_m1_5", 'm');

        public final String id;
        public final String clip;
        public final char key;

        private Move(String id, String clip, char key) {
            this.id = id;
            this.clip = clip;
            this.key = key;
        }

        public static Move byOrdinal(int ordinal) {
            Move[] moves = Move.values();
            return ordinal >= 0 && ordinal < moves.length ? moves[ordinal] : null;
        }

        public static Move forKey(char key) {
            return switch (key) {
                case 'c' -> PICOTEAR;
                case 'g' -> CERO;
                case 'r' -> AVE_MELLIZOS;
                case 'x' -> PASO;
                case 'z' -> BARON;
                default -> null;
            };
        }

        public static Move byClip(String clip) {
            for (Move m : Move.values()) {
                if (!m.clip.equals(clip)) continue;
                return m;
            }
            return null;
        }

        public String moveId() {
            return this.key == ' ' || this.key == 'm' ? "giralda_" + this.id : "giralda_" + this.key;
        }

        public boolean m1() {
            return this.key == 'm';
        }

        public boolean recast() {
            return this == PICOTEAR_DOBLE || this == CUELLO;
        }

        public Clip facts() {
            return GiraldaMoves.clip(this.clip);
        }
    }

    public record Travel(double from, double to, double blocks, boolean linear) {
    }

    public record Blink(double t, double dur, String to, double blocks, boolean turn) {
        public double reach() {
            if (Double.isFinite(this.blocks)) {
                return this.blocks;
            }
            return switch (this.to) {
                case "past" -> 1.3;
                case "behind" -> 1.15;
                case "front" -> 1.25;
                case "air" -> 1.05;
                default -> 6.0;
            };
        }
    }

    public record React(double t, String type, double a, double b, char side, int[] beaks) {
    }

    public record BeakDrive(char b, String kind, double from, double hit, double[] via, boolean atTarget, double[] at, double[] mouth, boolean down, double[] reel, double[] reelTo, double release, double back, double until, double[] pathT, double[][] path) {
        public boolean lash() {
            return "lash".equals(this.kind) && this.path != null && this.path.length > 0;
        }

        public double reach0() {
            if (!this.lash()) {
                return Double.NaN;
            }
            double r = 0.0;
            for (double[] p : this.path) {
                r = Math.max(r, Math.hypot(p[0], p[2]));
            }
            return r;
        }
    }

    public record Dive(double t, double hit, int beak) {
    }

    public record Ave(double erupt0, double erupt1, List<Dive> dives, double seizeT, int[] seizeBeaks, double seizeFrom, double[] lift, double seizeRelease, double fade0, double fade1, double regrow0, double regrow1) {
        public Dive dive(int beak) {
            for (Dive d : this.dives) {
                if (d.beak() != beak) continue;
                return d;
            }
            return null;
        }

        public boolean seizes(int beak) {
            if (this.seizeBeaks == null) {
                return false;
            }
            for (int b : this.seizeBeaks) {
                if (b != beak) continue;
                return true;
            }
            return false;
        }
    }

    public record Tornado(double rise0, double rise1, double hold0, double hold1, double burst) {
    }

    public record Cero(double charge0, double charge1, double fire, double end, double reach) {
    }

    public record Clip(String name, double length, boolean loop, String key, double[] hits, String[] by, double[] dmg, double chain, double cancel, double[] recast, double[] counter, double cd, double target, List<Travel> travel, List<Blink> blink, double[][] lift, double[] land, List<React> react, List<BeakDrive> beaks, Ave ave, double swap, Tornado tornado, double[] formBeaks, Cero cero, double kick, boolean air, double wall, JsonObject raw) {
        public Move move() {
            return Move.byClip(this.name);
        }

        public int lengthTicks() {
            return GiraldaMoves.tick(this.length);
        }

        public boolean hasRecast() {
            return this.recast != null && this.recast.length == 2;
        }

        public boolean hasCounter() {
            return this.counter != null && this.counter.length == 2;
        }

        public int hitBy(String part, int from) {
            if (this.by == null) {
                return -1;
            }
            for (int i = Math.max(0, from); i < this.by.length; ++i) {
                if (!part.equals(this.by[i])) continue;
                return i;
            }
            return -1;
        }

        public List<React> reactsAt(double t) {
            ArrayList<React> out = new ArrayList<React>(2);
            for (React r : this.react) {
                if (!(Math.abs(r.t() - t) < 0.001)) continue;
                out.add(r);
            }
            return out;
        }
    }
}
