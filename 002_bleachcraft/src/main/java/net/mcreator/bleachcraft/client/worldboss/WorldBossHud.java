/*
 * Client-side state behind the world boss HUD, built from a payload that is either staged locally
 * through debugView or read from WorldBossPayload's client view. Countdowns run on game ticks, and
 * a staged payload's counters are run down from the tick it was staged. Banner ages run on
 * wall-clock seconds from System.nanoTime. observe() must be called repeatedly: it spots a new
 * state by comparing state and stateAt, starts the call banner with two tolls, starts the outcome
 * banner, and tracks the full length of the open bar. describe() flattens everything into one line
 * of text.
 */
package net.mcreator.bleachcraft.client.worldboss;

import java.util.Locale;

import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.worldboss.WorldBossPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public final class WorldBossHud {

    /**
     * Seconds the call banner lasts after calledAt; callAge returns -1 outside this window.
     */
    static final double CALL_HOLD = 7.5;
    static final double OUTCOME_HOLD = 7.0;

    /**
     * Seconds between the first and the second toll when a call starts.
     */
    private static final double SECOND_TOLL = 1.5;

    /**
     * When non-null this payload replaces the client view; stagedAt is the game tick it was staged
     * at, which runOn uses to count its fields down.
     */
    private static @Nullable WorldBossPayload staged;
    private static long stagedAt;

    /**
     * Long.MIN_VALUE as the starting stateAt makes the first observed payload count as a change
     * unless its stateAt happens to equal it.
     */
    private static int seenState = 0;
    private static long seenStateAt = Long.MIN_VALUE;
    /**
     * -1000 marks no banner, so the age checks normally come out as -1.
     */
    private static double calledAt = -1000, endedAt = -1000;
    /**
     * Time of the pending second toll; any value not above 0 means none is pending.
     */
    private static double tollAt = -1;
    private static int outcome = 0;
    private static String outcomeBoss = "";

    /**
     * openFull is the largest openTicks seen during bar 2 and is the denominator of openShare;
     * lastBar lets observe spot the step into bar 2.
     */
    private static int openFull = 1;
    private static int lastBar = 0;

    private WorldBossHud() {}

    public static WorldBossPayload view() {
        WorldBossPayload own = staged;
        return own != null ? own : WorldBossPayload.clientView();
    }

    /**
     * Passing null returns to the client view; observe runs at once so a staged state change tolls
     * and banners straight away.
     */
    public static void debugView(@Nullable WorldBossPayload staged) {
        WorldBossHud.staged = staged;
        WorldBossHud.stagedAt = gameTime();
        observe();
    }

    /**
     * Forgets what was observed, so the next observe treats the current state as new; the staged
     * payload, outcome and openFull stay.
     */
    public static void resetForQa() {
        seenState = 0;
        seenStateAt = Long.MIN_VALUE;
        endedAt = -1000;
        calledAt = -1000;
        tollAt = -1;
        lastBar = 0;
    }

    static long gameTime() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /**
     * The origin of nanoTime is arbitrary, so only differences between these values mean anything.
     */
    static double now() {
        return System.nanoTime() / 1_000_000_000.0;
    }

    /**
     * Subtracts the ticks elapsed since staging, never below 0; elapsed time below 0 counts as 0.
     * Example: a countdown of 200 staged at tick 1000 gives 150 at tick 1050 and 0 from tick 1200
     * on.
     */
    private static int runOn(int countdown) {
        return Math.max(0, countdown - (int) Math.max(0L, gameTime() - stagedAt));
    }

    static int ticksToOpen() {
        WorldBossPayload s = staged;
        return s != null ? runOn(s.ticksToOpen()) : WorldBossPayload.clientTicksToOpen(gameTime());
    }

    static int fightTicksLeft() {
        WorldBossPayload s = staged;
        return s != null ? runOn(s.fightTicksLeft()) : WorldBossPayload.clientFightTicksLeft(gameTime());
    }

    static int openTicks() {
        WorldBossPayload s = staged;
        return s != null ? runOn(s.openTicks()) : WorldBossPayload.clientOpenTicks(gameTime());
    }

    /**
     * Share of the open window still left, for example 25 of 100 ticks gives 0.25; max(1, …)
     * guards against division by zero.
     */
    static float openShare() {
        return Math.clamp((float) openTicks() / Math.max(1, openFull), 0f, 1f);
    }

    /**
     * Rounds up to whole seconds: 1 tick gives "0:01", 21 ticks give "0:02", 1300 ticks give
     * "1:05".
     */
    static String clock(int ticks) {
        int s = (ticks + 19) / 20;
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    static String seconds(int ticks) {
        return String.format(Locale.ROOT, "%.1f", ticks / 20f);
    }

    /**
     * An empty name falls back to the "unknown" translation key.
     */
    static String bossName(String enumName) {
        String path = enumName.isEmpty() ? "unknown" : enumName;
        return I18n.get("worldboss.bleachcraft." + path);
    }

    static String dimensionName(WorldBossPayload view) {
        ResourceKey<Level> key = view.dimensionKey();
        return key == null ? "" : BleachDimensions.displayName(key);
    }

    /**
     * here is false when the player is in another dimension; fromWall is the distance to the
     * dome's surface and goes negative inside; dx and dz are the horizontal offset from the player
     * to the centre.
     */
    record Site(boolean here, double fromWall, String compass, double dx, double dz,
                       String dimensionName) {
        /**
         * Horizontal distance rounded to whole blocks, for example dx 3 and dz 4 give 5.
         */
        int blocks() {
            return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        }
    }

    /**
     * Null when there is no player or level or the boss is not active; in another dimension only
     * the dimension name is filled in.
     */
    static @Nullable Site site(WorldBossPayload view) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || !view.active()) return null;

        Identifier arena = Identifier.tryParse(view.dimension());
        String dim = dimensionName(view);
        if (arena == null || !arena.equals(mc.level.dimension().identifier())) {
            return new Site(false, Double.MAX_VALUE, "", 0, 0, dim);
        }

        AABB eye = player.getBoundingBox();
        double cx = (eye.minX + eye.maxX) * 0.5;
        double cz = (eye.minZ + eye.maxZ) * 0.5;
        double cy = (eye.minY + eye.maxY) * 0.5;
        double dx = view.x() - cx;
        double dz = view.z() - cz;
        double dy = view.floorY() - cy;
        // Distance from the bounding-box centre to the point (x, floorY, z) minus the radius: with
        // radius 40, a distance of 50 gives 10.
        double fromWall = Math.sqrt(dx * dx + dy * dy + dz * dz) - view.radius();
        return new Site(true, fromWall, compass(dx, dz), dx, dz, dim);
    }

    /**
     * atan2(dx, -dz) gives 0 for negative z and 90 for positive x, and each 45° sector picks one
     * of eight keys. floorMod wraps negative angles: dx -1, dz 0 gives -90°, sector -2, which
     * becomes 6, "w".
     */
    static String compass(double dx, double dz) {
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        int sector = Math.floorMod((int) Math.round(degrees / 45.0), 8);
        String key = new String[] {
                "n", "ne", "e", "se", "s", "sw", "w", "nw"
        }[sector];
        return I18n.get("order.bleachcraft.compass." + key);
    }

    static String whereLine(Site site) {
        return !site.here()
                ? I18n.get("worldboss.bleachcraft.hud.travel", site.dimensionName())
                : I18n.get("worldboss.bleachcraft.hud.distance", site.blocks(), site.compass());
    }

    static void observe() {
        WorldBossPayload view = view();
        double t = now();

        // A new stateAt with the same state still counts as a transition, so a repeated call
        // restarts the banner.
        if (view.state() != seenState || view.stateAt() != seenStateAt) {
            int was = seenState;
            seenState = view.state();
            seenStateAt = view.stateAt();

            // A call starts the banner and the first toll at once and schedules the second toll
            // SECOND_TOLL seconds later.
            if (view.state() == 1 && view.active()) {
                calledAt = t;
                endedAt = -1000;
                toll(0.62f);
                tollAt = t + SECOND_TOLL;
            } else if (view.state() == 3 && was != 0
                    && view.outcome() != 0) {
                endedAt = t;
                calledAt = -1000;
                outcome = view.outcome();
                outcomeBoss = view.boss();
            } else if (view.state() == 2) {
                calledAt = Math.min(calledAt, t - CALL_HOLD + 0.6);
            }
        }

        // The second toll only sounds if the state is still 1 when it falls due.
        if (tollAt > 0 && t >= tollAt) {
            tollAt = -1;
            if (seenState == 1) toll(0.5f);
        }

        // openFull is taken on entering bar 2 and raised whenever openTicks grows past it, so
        // openShare never goes over 1 for an extended window.
        if (view.bar() == 2
                && (lastBar != 2 || openTicks() > openFull)) {
            openFull = Math.max(1, openTicks());
        }
        lastBar = view.bar();
    }

    private static void toll(float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                .forUI(BleachSounds.DANGAI_PORTAL_NOTIFICATION.get(), pitch, 1.0f));
    }

    static double callAge(double t) {
        double age = t - calledAt;
        return age >= 0 && age < CALL_HOLD ? age : -1;
    }

    /**
     * Seconds since the call banner ended, negative while it is still showing.
     */
    static double sinceCall(double t) {
        return t - calledAt - CALL_HOLD;
    }

    static double outcomeAge(double t) {
        double age = t - endedAt;
        return age >= 0 && age < OUTCOME_HOLD ? age : -1;
    }

    static int outcome() {
        return outcome;
    }

    static String outcomeBoss() {
        return outcomeBoss;
    }

    /**
     * Drops the staged payload as well as the observation memory.
     */
    static void clear() {
        staged = null;
        resetForQa();
    }

    /**
     * Entries are space-separated; trim removes the leading space left when the boss is not
     * active.
     */
    public static String describe() {
        WorldBossPayload view = view();
        double t = now();
        StringBuilder out = new StringBuilder();
        if (view.active()) {
            out.append("state:").append(view.state()).append(view.inside() ? " inside" : " outside");
            Site site = site(view);
            if (site != null) {
                out.append(" where:").append(whereLine(site));
            }
            if (view.state() == 1) {
                out.append(" opens:").append(clock(ticksToOpen()));
            }
            if (view.state() == 2) {
                out.append(" left:").append(clock(fightTicksLeft()))
                        .append(" in:").append(view.participants());
            }
            if (view.inside() && view.bar() != 0) {
                out.append(" bar:").append(view.bar())
                        .append(view.bar() == 2
                                ? " open:" + seconds(openTicks())
                                : " fill:" + view.barFill());
            }
        }
        if (callAge(t) >= 0) out.append(" banner:call");
        if (outcomeAge(t) >= 0) out.append(" banner:outcome ").append(outcome);
        if (WorldBossEnterClient.prompt() != null) out.append(" prompt:").append(WorldBossEnterClient.prompt());
        if (WorldBossHudLayer.pointerShown()) out.append(" pointer");
        return out.toString().trim();
    }
}
