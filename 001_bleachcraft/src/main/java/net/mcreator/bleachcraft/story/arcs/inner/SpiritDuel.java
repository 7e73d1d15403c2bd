/*
 * Runs one scripted duel per player against a spirit inside an inner world, acting as the visit
 * callback for InnerWorldVisits. arrived places the spirit and opens the opening dialogue, whose
 * end calls begin; begin starts the fight and a watch loop that polls every WATCH_TICKS until the
 * spirit is defeated, then kneel waits KNEEL_TICKS and opens the kneel dialogue, whose end calls
 * finishWin. lost respawns the player and re-stages the spirit, and ended unregisters and discards
 * it. A generation counter, captured by every delayed callback and bumped at each transition,
 * makes stale callbacks return without acting.
 */
package net.mcreator.bleachcraft.story.arcs.inner;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/** Generic supervisor for an authored final inner-duel spirit. */
public final class SpiritDuel implements InnerWorldVisits.Visit {

    /** Opened after the player loses to the spirit. */
    public static final String LOSS_DIALOGUE = "inner_spirit_loss";

    /**
     * The spirit entity is tagged with TAG and stores its owner's UUID as a string under OWNER_KEY
     * in its persistent data.
     */
    public static final String TAG = "bc_inner_spirit";
    public static final String OWNER_KEY = "bc_inner_spirit_owner";

    /**
     * At the standard 20 ticks per second, the watch loop checks every half second and the kneel
     * pause lasts two seconds.
     */
    static final int WATCH_TICKS = 10;
    static final int KNEEL_TICKS = 40;

    /** Callbacks for how the duel ends. */
    public interface Outcome {
        void won(ServerPlayer player);

        /**
         * Quitting does nothing extra unless the outcome overrides this.
         */
        default void quit(ServerPlayer player) {
        }
    }

    /**
     * healthShare scales the player's max health into the spirit's max health; placeSpirit applies
     * a floor of 20.
     */
    public record Spec(String key, String hiddenName, String revealedName,
                       double healthShare, String openingDialogue,
                       String kneelDialogue, Outcome outcome) {
    }

    /**
     * At most one duel per player UUID; a later start replaces the entry.
     */
    private static final Map<UUID, SpiritDuel> DUELS = new ConcurrentHashMap<>();
    /**
     * Read and written only inside the synchronized registerActions, so the two dialogue actions
     * are registered once.
     */
    private static boolean actionsRegistered;

    private final Spec spec;
    private final UUID owner;
    private @Nullable YumeEntity spirit;
    private boolean won;
    /**
     * Callbacks capture this value and return without acting once it has changed.
     */
    private int generation;

    private SpiritDuel(Spec spec, UUID owner) {
        this.spec = spec;
        this.owner = owner;
    }

    /** Enter the theme's inner world and register the duel for the player. */
    public static boolean start(ServerPlayer player, String themeId, Spec spec) {
        // The retry and quit dialogue actions are registered before any duel can open a dialogue.
        registerActions();
        SpiritDuel duel = new SpiritDuel(spec, player.getUUID());
        // If entering the inner world fails, the duel is never put in DUELS and false is returned.
        if (!InnerWorldVisits.enter(player, themeId, duel)) return false;
        DUELS.put(player.getUUID(), duel);
        return true;
    }

    public static @Nullable SpiritDuel of(ServerPlayer player) {
        return player == null ? null : DUELS.get(player.getUUID());
    }

    /** Current spirit, if one is placed. */
    public @Nullable YumeEntity spirit() {
        return spirit;
    }

    /** Short state summary for diagnostics. */
    public String describe() {
        YumeEntity s = spirit;
        // Produces text such as "key FIGHTING 40/40", or "key none" when no spirit exists; health
        // is rounded to whole numbers.
        return spec.key() + " " + (s == null ? "none" : s.isRemoved()
                ? "removed" : s.phase().name())
                + (s == null ? "" : String.format(Locale.ROOT, " %.0f/%.0f",
                s.getHealth(), s.getMaxHealth()));
    }

    @Override
    public String key() {
        return spec.key();
    }

    @Override
    public void arrived(ServerPlayer player, PlacedArena arena) {
        placeSpirit(player, arena);
        YumeEntity s = spirit;
        if (s == null) return;
        s.pointAtOwner();
        // Captured so that if lost or ended bumps the generation before the opening dialogue
        // closes, its end does not start the fight.
        int gen = generation;
        Dialogues.open(player, spec.openingDialogue(), s,
                Dialogues.Options.DEFAULT.leash(0).var("spirit", spec.hiddenName())
                        .host(new Dialogues.Host() {
                            @Override
                            public void ended(ServerPlayer p, String id,
                                              Dialogues.EndReason reason) {
                                if (gen == generation) begin(p);
                            }
                        }));
    }

    @Override
    public void lost(ServerPlayer player, PlacedArena arena) {
        // Once the spirit has been defeated, further player losses are ignored.
        if (won) return;
        // Bumping the generation stops the running watch loop and any pending start from the
        // opening dialogue.
        generation++;
        PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(12, 30, 24));
        // After the fade, respawn the player and re-stage the spirit if the duel is still running.
        Meditation.later(player, 14, p -> {
            // Does nothing if the duel has ended or been replaced for this player during the
            // 14-tick wait.
            if (DUELS.get(p.getUUID()) != this) return;
            InnerWorldVisits.respawn(p);
            placeSpirit(p, arena);
            if (spirit != null) spirit.pointAtOwner();
            Dialogues.open(p, LOSS_DIALOGUE, null,
                    Dialogues.Options.DEFAULT.leash(0).var("spirit", spec.hiddenName()));
        });
    }

    @Override
    public void ended(ServerPlayer player, boolean loggedOut) {
        // The two-argument remove deletes the entry only while it still maps to this instance, so
        // a newer duel for the same player is kept.
        DUELS.remove(owner, this);
        generation++;
        discardSpirit();
    }

    private void placeSpirit(ServerPlayer player, PlacedArena arena) {
        // Any previous spirit is removed first, so each duel has at most one live spirit.
        discardSpirit();
        ServerLevel level = player.level();
        YumeEntity s = BleachEntities.YUME.get().create(level, EntitySpawnReason.TRIGGERED);
        // If creation fails, spirit stays null and arrived returns without opening the dialogue.
        if (s == null) return;
        Vec3 at = InnerWorldVisits.spawn(arena, true);
        Vec3 facing = InnerWorldVisits.spawn(arena, false);
        // The spirit stands at one arena spawn point and faces the other.
        float yaw = InnerWorldVisits.yawToward(at, facing);
        s.snapTo(at.x, at.y, at.z, yaw, 0);
        s.setYHeadRot(yaw);
        s.setYBodyRot(yaw);
        s.setCustomName(Component.literal(spec.hiddenName()));
        // Example: a player with 20 max health and a share of 1.5 gives 30, while a share of 0.5
        // gives 10, which is raised to 20.
        double health = Math.max(20, player.getMaxHealth() * spec.healthShare());
        var attribute = s.getAttribute(Attributes.MAX_HEALTH);
        // The max-health attribute is raised before setHealth because setHealth clamps to the
        // current maximum.
        if (attribute != null) attribute.setBaseValue(health);
        s.setHealth((float) health);
        s.addTag(TAG);
        s.getPersistentData().putString(OWNER_KEY, player.getUUID().toString());
        s.bindOwner(player);
        level.addFreshEntity(s);
        spirit = s;
    }

    private void discardSpirit() {
        YumeEntity s = spirit;
        // The field is cleared first, so spirit() returns null even when the entity was already
        // removed.
        spirit = null;
        if (s != null && !s.isRemoved()) {
            s.discardProps();
            s.discard();
        }
    }

    /** Start the fight and watch for the spirit's defeat. */
    void begin(ServerPlayer player) {
        YumeEntity s = spirit;
        // Does nothing once the duel is won or when no live spirit exists.
        if (s == null || s.isRemoved() || won) return;
        s.fight();
        // Pre-incrementing gives the new watch loop its own generation, so a loop from an earlier
        // begin (for example, before a retry) stops.
        int gen = ++generation;
        watch(player.level().getServer(), gen);
    }

    private void watch(MinecraftServer server, int gen) {
        // Scheduled on the overworld whatever dimension the player is in; the player is looked up
        // by UUID on each pass, so a player who has gone offline ends the loop.
        KendoScheduler.runLater(server.overworld(), WATCH_TICKS, () -> {
            if (gen != generation || DUELS.get(owner) != this) return;
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            YumeEntity s = spirit;
            if (player == null || s == null || s.isRemoved()) return;
            // Reschedules itself every WATCH_TICKS until isDefeated reports true.
            if (!s.isDefeated()) {
                watch(server, gen);
                return;
            }
            kneel(player, gen);
        });
    }

    private void kneel(ServerPlayer initialPlayer, int gen) {
        // won is set immediately, so a loss during the kneel pause does not reset the duel.
        won = true;
        Meditation.later(initialPlayer, KNEEL_TICKS, p -> {
            if (gen != generation || DUELS.get(owner) != this) return;
            YumeEntity s = spirit;
            if (s != null) s.setCustomName(Component.literal(spec.revealedName()));
            Dialogues.open(p, spec.kneelDialogue(), s,
                    Dialogues.Options.DEFAULT.leash(0).var("spirit", spec.revealedName())
                            .host(new Dialogues.Host() {
                                @Override
                                public void ended(ServerPlayer q, String id,
                                                  Dialogues.EndReason reason) {
                                    // Finishes the win whatever the end reason.
                                    finishWin(q);
                                }
                            }));
        });
    }

    private void finishWin(ServerPlayer player) {
        // Skips the reward if the duel already ended or was replaced.
        if (DUELS.get(owner) != this) return;
        BleachcraftMod.LOGGER.info("Spirit duel {} won by {}", spec.key(), player.getGameProfile().name());
        spec.outcome().won(player);
        InnerWorldVisits.leave(player);
    }

    public static synchronized void registerActions() {
        if (actionsRegistered) return;
        actionsRegistered = true;
        DialogueActions.register("inner_duel_retry", (p, a, c) -> {
            SpiritDuel duel = of(p);
            // begin returns without acting when the duel is won or the spirit is gone.
            if (duel != null) duel.begin(p);
        });
        DialogueActions.register("inner_duel_quit", (p, a, c) -> {
            SpiritDuel duel = of(p);
            if (duel == null) return;
            // The outcome's quit runs before the player leaves the inner world.
            duel.spec.outcome().quit(p);
            InnerWorldVisits.leave(p);
        });
    }

    /** QA probe: start the fight if needed and deal lethal damage to the spirit. */
    public static boolean qaDefeat(ServerPlayer player) {
        SpiritDuel duel = of(player);
        YumeEntity s = duel == null ? null : duel.spirit;
        if (s == null || s.isRemoved()) return false;
        // Starting the fight first makes a watch loop run, which then detects the defeat and
        // triggers kneel.
        if (s.phase() != YumeEntity.Phase.FIGHTING) duel.begin(player);
        // The damage exceeds the spirit's health plus absorption by 100, so a single hit is enough
        // to defeat it.
        s.hurtServer(player.level(), player.damageSources().playerAttack(player),
                s.getHealth() + s.getAbsorptionAmount() + 100);
        return true;
    }
}
