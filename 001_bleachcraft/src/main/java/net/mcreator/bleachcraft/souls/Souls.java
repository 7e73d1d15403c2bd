package net.mcreator.bleachcraft.souls;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.LevelingSystem;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The souls wallet: read, grant, spend, set. The balance is stored in (and
 * synced with) the player's {@code PlayerVariables.CarriedSouls}.
 */
public final class Souls {
    /** Last balance the client HUD was told about. */
    private static final Map<UUID, Long> SENT = new ConcurrentHashMap<>();

    private Souls() {
    }

    /**
     * Never negative: a missing variables object reads as 0 and a negative stored balance is
     * clamped to 0.
     */
    public static long get(ServerPlayer player) {
        var vars = vars(player);
        return vars == null ? 0L : Math.max(0L, vars.CarriedSouls);
    }

    /**
     * Zero, negative and player-less grants are ignored; the addition goes through
     * SoulsRules.addSouls rather than a bare plus.
     */
    public static void add(ServerPlayer player, long amount) {
        var vars = vars(player);
        if (vars == null || amount <= 0L) {
            return;
        }
        vars.CarriedSouls = SoulsRules.addSouls(vars.CarriedSouls, amount);
        vars.syncPlayerVariables(player);
        // The grant amount goes out as the gain so the HUD can show it; spend and set send 0
        // instead.
        send(player, amount);
    }

    /** Spends the exact amount; false (and nothing changes) when broke. */
    public static boolean spend(ServerPlayer player, long cost) {
        var vars = vars(player);
        // A negative cost is refused so spending can never raise the balance; a cost equal to the
        // balance is allowed and leaves exactly 0.
        if (vars == null || cost < 0L || vars.CarriedSouls < cost) {
            return false;
        }
        vars.CarriedSouls -= cost;
        vars.syncPlayerVariables(player);
        send(player, 0L);
        return true;
    }

    /** Sets the wallet, no gain popup. */
    public static void set(ServerPlayer player, long amount) {
        var vars = vars(player);
        if (vars == null) {
            return;
        }
        // Negative amounts are stored as 0.
        vars.CarriedSouls = Math.max(0L, amount);
        vars.syncPlayerVariables(player);
        send(player, 0L);
    }

    /** Cost of the level-up FROM this level (uncapped curve in SoulsCurve). */
    public static long levelCost(int level) {
        return SoulsCurve.levelCost(level);
    }

    /**
     * Drops a kill payout as a collectible at the victim's torso center;
     * null when there is no victim or its level isn't a server level.
     */
    @Nullable
    public static SoulsPickupEntity dropKill(Entity victim, ServerPlayer killer, long amount) {
        // The pickup has to be spawned into a ServerLevel, so a client-side victim yields null.
        if (victim == null || !(victim.level() instanceof ServerLevel level)) {
            return null;
        }
        // Half the bounding-box height lifts the drop from the feet to mid-body, e.g. a 1.8-tall
        // victim drops 0.9 above its position.
        var at = victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
        return SoulsPickupEntity.spawn(level, at, killer, amount, SoulsPickupEntity.Kind.KILL, null);
    }

    /** Pushes the absolute wallet to the client HUD. */
    public static void send(ServerPlayer player, long gained) {
        // Players without a connection get no packet, but this happens before SENT is updated, so
        // tick retries once a connection exists.
        if (player == null || player.connection == null) {
            return;
        }
        long total = get(player);
        // Recorded before sending so tick sees this total as delivered and does not resend it.
        SENT.put(player.getUUID(), total);
        PacketDistributor.sendToPlayer(player,
                new SoulsHudPayload(total, Math.max(0L, gained)));
    }

    /**
     * Per-player-tick hook: runs the one-time migrations, then keeps the HUD
     * in sync without spamming. Idempotent and cheap.
     */
    public static void tick(ServerPlayer player) {
        var vars = vars(player);
        if (vars == null) {
            return;
        }
        // The migrations run in version order: v1 rank XP, then v2 points, then v3 stat units.
        if (vars.SoulsVersion < 1) {
            migrate(player, vars);
        }
        // This also runs again whenever SoulPoints is positive after v2, so points granted later
        // still convert; migratePoints zeroes them, so the next tick skips it.
        if (vars.SoulsVersion < 2 || vars.SoulPoints > 0.0) {
            migratePoints(player, vars);
        }
        if (vars.SoulsVersion < 3) {
            migrateStatUnits(player, vars);
        }
        // A resend happens only when the stored balance differs from the last one sent, or when
        // nothing has been sent since login or forget.
        Long sent = SENT.get(player.getUUID());
        if (sent == null || sent.longValue() != Math.max(0L, vars.CarriedSouls)) {
            send(player, 0L);
        }
    }

    /** Forget per-player state on logout. */
    public static void forget(ServerPlayer player) {
        if (player != null) {
            SENT.remove(player.getUUID());
        }
    }

    /**
     * Converts banked Soul Points into souls: every five points are worth
     * the current level's price, the remainder a matching fraction of it.
     * SoulPoints is zeroed and the migration version bumped in the same
     * step, so the points convert exactly once.
     */
    static void migratePoints(ServerPlayer player, net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars) {
        // Fractional points are floored away, e.g. 12.7 points count as 12.
        int points = (int) Math.floor(Math.max(0.0, vars.SoulPoints));
        long levelCost = SoulsCurve.levelCost(SoulsRules.levelOf(vars.Level));
        // Example at a level cost of 1000: 12 points give 2 whole (2000) plus 2/5 of 1000 (400),
        // so 2400 souls.
        long whole = points / 5;
        // Saturate so a huge banked balance can't overflow the multiply.
        long base = whole > 0 && levelCost > Long.MAX_VALUE / whole
                ? Long.MAX_VALUE : whole * levelCost;
        long gained = SoulsRules.addSouls(base,
                Math.round(points % 5 / 5.0 * levelCost));
        vars.CarriedSouls = SoulsRules.addSouls(vars.CarriedSouls, gained);
        // Zeroing here is what stops tick from converting the same points on the next tick.
        vars.SoulPoints = 0.0;
        // Math.max keeps a later version (3) from being lowered back to 2.
        vars.SoulsVersion = Math.max(vars.SoulsVersion, 2);
        vars.syncPlayerVariables(player);
        if (gained > 0L) {
            BleachcraftMod.LOGGER.info("Souls: converted {}'s {} banked Soul Points to {} souls",
                    player.getName().getString(), points, gained);
        }
    }

    /**
     * One-time v3 step: rescales the stats into the uncapped units (logic in
     * {@link SoulsRules#migrateStatUnits}). Runs after {@link #migrate};
     * the version bump makes repeated ticks no-ops.
     */
    static void migrateStatUnits(ServerPlayer player, net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars) {
        // Only captured for the log line below.
        double beforeZ = vars.Zanjutsu;
        double beforeK = vars.Kido;
        SoulsRules.migrateStatUnits(vars);
        // The version is set before normalize and sync, so the new value is saved and the rescale
        // is not repeated.
        vars.SoulsVersion = 3;
        // Normalize the rescaled stats, then sync.
        BleachStatService.normalize(player);
        vars.syncPlayerVariables(player);
        BleachcraftMod.LOGGER.info(
                "Souls: rescaled {}'s stats to the uncapped units (Zanjutsu {} -> {}, Kido {} -> {})",
                player.getName().getString(), beforeZ, vars.Zanjutsu, beforeK, vars.Kido);
    }

    /**
     * One-time v1 step: converts banked rank-up XP into souls (logic in
     * {@link SoulsRules#migratedSouls}), then zeroes the rank XP and marks
     * the migration done.
     */
    static void migrate(ServerPlayer player, net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars) {
        long gained = SoulsRules.migratedSouls(vars.CurrentRankEXP,
                SoulsRules.levelOf(vars.Level));
        vars.CarriedSouls = SoulsRules.addSouls(vars.CarriedSouls, gained);
        // Zeroing the rank XP before the sync means a second run would convert nothing.
        vars.CurrentRankEXP = 0.0;
        vars.SoulsVersion = 1;
        vars.syncPlayerVariables(player);
        if (gained > 0L) {
            BleachcraftMod.LOGGER.info("Souls: migrated {}'s banked rank XP to {} souls",
                    player.getName().getString(), gained);
        }
    }

    /**
     * Id of the character the player is currently playing. Null without a
     * player or server, when no slots are saved yet, or when the character
     * slot save can't be read.
     */
    @Nullable
    public static UUID activeCharacterId(ServerPlayer player) {
        if (player == null || player.level().getServer() == null) {
            return null;
        }
        // A failed saved-data read is treated as no character rather than thrown into the caller.
        try {
            var slots = net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData.get(player.level()).get(player.getUUID());
            return slots == null ? null : slots.activeCharacterId();
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * True when the active slot has finished character creation (or no slot is
     * active or occupied); an unreadable save yields false.
     */
    static boolean characterComplete(ServerPlayer player) {
        // A failed read returns false, so buyLevel refuses the purchase instead of guessing.
        try {
            var data = net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData.get(player.level());
            var slots = data.get(player.getUUID());
            if (slots == null || slots.activeSlot() < 0) {
                return true; // no character yet
            }
            var slot = slots.slot(slots.activeSlot());
            // An empty or unoccupied active slot counts as complete; only an occupied slot still
            // in creation blocks.
            return slot == null || !slot.occupied()
                    || slot.creationStage()
                    == net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot.CreationStage.COMPLETE;
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /** UUID of the player's live soul remnant, or "" when none. */
    public static String remnantIdOf(ServerPlayer player) {
        var vars = vars(player);
        // A null marker is reported as "", the same as no remnant.
        return vars == null || vars.SoulRemnantId == null ? "" : vars.SoulRemnantId;
    }

    /** Clears the remnant marker when it still names this remnant. */
    static void clearRemnant(ServerPlayer player, String remnantId) {
        var vars = vars(player);
        // The id must match, so an outdated remnant cannot clear the marker of a newer one.
        if (vars == null || remnantId == null || !remnantId.equals(vars.SoulRemnantId)) {
            return;
        }
        // No sync is done here; the client sees the cleared marker only at the next sync.
        vars.SoulRemnantId = "";
    }

    /**
     * Spends the current level's cost to gain one level and raise the chosen
     * stat. Server-authoritative: {@link SoulsRules#checkPurchase} decides
     * against the player's real wallet, level and stat gain. Refusals are
     * shown on the action bar; a missing or dead player gets
     * {@code NOT_READY}. A confirmed purchase plays the level-up sound and
     * shows the new level and stat gain on the action bar.
     */
    public static SoulsRules.Purchase buyLevel(ServerPlayer player, String statId) {
        var vars = vars(player);
        // Nothing is read or spent for a dead player.
        if (vars == null || !player.isAlive()) {
            return SoulsRules.Purchase.NOT_READY;
        }
        // Only whitelisted stat ids resolve to a stat.
        var trusted = SoulsTuning.isPurchasable(statId)
                ? BleachStatService.Stat.from(statId) : null;
        int level = SoulsRules.levelOf(vars.Level);
        double gain = trusted == null ? 0.0 : BleachStatService.levelGain(player, vars, trusted);
        var result = SoulsRules.checkPurchase(
                MaidenMeeting.mayLevel(player), statId,
                characterComplete(player), level,
                LevelingSystem.isPreTearVastoLocked(vars.Race, vars.Rank, vars.ArrancarStage, level),
                gain, Math.max(0L, vars.CarriedSouls));
        // This refusal shows the message only; the other refusals also resend the HUD.
        if (result == SoulsRules.Purchase.NOT_AT_SOULWEAVER) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
            return result;
        }
        if (result != SoulsRules.Purchase.OK) {
            // Other refusals also resync the HUD.
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
            send(player, 0L);
            return result;
        }
        // This is the same curve value checkPurchase priced at the current level, so the
        // subtraction cannot go below 0 once OK.
        long cost = SoulsCurve.levelCost(level);
        vars.CarriedSouls -= cost;
        // The gain actually applied may differ from the requested gain; the message shows the
        // applied value.
        double raised = BleachStatService.raiseStatBy(player, vars, trusted, gain);
        // The level is raised after the stat, before the level hooks run, so they see the new
        // level.
        vars.Level = level + 1.0;
        BleachStatService.onLevelGained(vars);
        LevelingSystem.afterLevelGained(player);
        // Synced before the HUD send and the story hook so they read the updated variables.
        vars.syncPlayerVariables(player);
        send(player, 0L);
        StoryArcs.onLevel(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1.2f);
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "Level " + (level + 1L) + " (" + trusted.displayName() + " +"
                        + BleachStatService.format(raised)
                        + (trusted == BleachStatService.Stat.DEFENSE ? "%" : "") + ")"),
                true); // actionbar
        return result;
    }

    @Nullable
    private static net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars(ServerPlayer player) {
        return player == null ? null : net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
    }
}
