/*
 * Runs Hozukimaru's moves on the server for players and NPCs. A cast from tryUse, useNpc,
 * npcCounter or startRelease becomes a Run in the shared RUNS list and sends a cast cue to
 * tracking clients. onServerTick then replays each run tick by tick: its sounds, its scripted body
 * motion, its form beat, and the per-move step that lands hits through strike. Lunge, chain bind
 * and windmill open recast windows; a player's second key press continues them through recastOf
 * and recast, while NPCs continue them on their own through followUp after a fixed delay. The
 * damage hooks add the windmill projectile shield and the chain catch, grow the Bankai crest and
 * trigger the Shikai ointment, whose healing is tracked in the HEALS and HEAL_RATE maps. Runs end
 * through finish, endQuietly or abort, and only abort sends an end cue, stops an unfinished clip
 * and frees NPC binds and telegraphs.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.arrancar.BleedingPreyHelper;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState.Snapshot;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBloodLossHelper;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.control.AirHoldService;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.scaling.ReleaseDamage;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.HozukiMovePayload;
import net.mcreator.bleachcraft.network.HozukiStatePayload;
import net.mcreator.bleachcraft.story.boss.BossAirWalk;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the Hozukimaru moves: the three kits (Spear, Split, Bankai), their casts and
 * recasts, NPC casting, the Bankai crest and the Shikai ointment.
 */
public final class HozukimaruMovesServer {

    // ---------- service domains + cooldowns ----------

    public static final String DOMAIN_SPEAR = "shinigami_hozukimaru";
    /**
     * Each kit keeps its hotbar cooldowns under its own domain, so switching between Spear, Split
     * and Bankai shows that kit's remaining timers rather than sharing one set.
     */
    public static final String DOMAIN_SPLIT = "shinigami_hozukimaru_split";
    public static final String DOMAIN_BANKAI = "shinigami_hozukimaru_bankai";
    /**
     * Tag used both as the hitstun source and as the source name for release damage scaling in
     * strike.
     */
    private static final String SOURCE = "hozukimaru";

    /**
     * Cooldowns are in server ticks; at twenty ticks a second, as the t / 20.0 conversions
     * elsewhere assume, 200 ticks is ten seconds. cooldownTicks maps each keyed move to one of
     * these.
     */
    public static final int CD_LUNGE = 200;
    public static final int CD_SAKERO = 240;
    public static final int CD_GROUND_RIP = 240;
    public static final int CD_HUNDRED = 360;
    public static final int CD_VAULT = 320;
    public static final int CD_REJOIN = 120;
    public static final int CD_TASSEL_LEAP = 200;
    public static final int CD_CHAIN_BIND = 320;
    public static final int CD_WINDMILL = 360;
    public static final int CD_CHAIN_CATCH = 360;
    public static final int CD_RISING = 240;
    public static final int CD_SPADE_DROP = 300;
    public static final int CD_WHEEL = 400;
    public static final int CD_ONSLAUGHT = 360;
    public static final int CD_FINALE = 600;

    /**
     * Base damage per hit, before strike multiplies in the crest factor for Bankai moves and then
     * either the NPC share or the release scaling.
     */
    private static final float LUNGE_DAMAGE = 14f;
    /** Rebound hits 1–3. */
    private static final float[] REBOUND_DAMAGE = {4f, 4f, 7f};
    /**
     * Sakero hits use their own damage type and cannot be parried, see strike and sakeroSource.
     */
    private static final float SAKERO_DAMAGE = 12f;
    /**
     * Added one at a time per target that Sakero hits, so each hit gives two blood-loss stacks.
     */
    private static final int SAKERO_BLEED_STACKS = 2;
    private static final float GROUND_RIP_DAMAGE = 15f;
    /** Each lane thrust of Hundred Thrusts. */
    private static final float THRUST_DAMAGE = 2.5f;
    /** Hundred Thrusts: the second-to-last burst. */
    private static final float THRUST_SMASH = 5f;
    /** Hundred Thrusts: the final sweep. */
    private static final float THRUST_SWEEP = 8f;
    /**
     * Damage inside the vault impact sphere; entities hit there are kept out of the ring pass,
     * which uses VAULT_RING instead.
     */
    private static final float VAULT_CRASH = 18f;
    /** Vault crash: knockback ring around the impact. */
    private static final float VAULT_RING = 8f;
    private static final float REJOIN_DAMAGE = 8f;
    /**
     * Index 0 is the landing hit around the landing spot, index 1 the forward thrust that follows.
     */
    private static final float[] LEAP_DAMAGE = {10f, 8f};
    /**
     * Applied once when the bind lands; npcCastDamage counts it three times when estimating a
     * cast's total.
     */
    private static final float BIND_DAMAGE = 6f;
    private static final float REEL_DAMAGE = 12f;

    /** Windmill spin passes. */
    private static final float WINDMILL_PASS = 2.5f;
    /** Windmill final lash. */
    private static final float WINDMILL_LASH = 12f;
    /** Chain catch on the caught attacker. */
    private static final float CATCH_SLAM = 14f;
    /** Chain catch when nothing was caught. */
    private static final float CATCH_WHIFF = 7f;

    /**
     * Bankai damage values below are further multiplied by the crest factor in strike.
     */
    private static final float RISING_DAMAGE = 22f;
    private static final float SPADE_DAMAGE = 24f;
    /** Wheel spin passes. */
    private static final float WHEEL_PASS_DAMAGE = 6f;
    private static final float WHEEL_SLAM = 22f;
    /** Ring that erupts around the wheel's slam. */
    private static final float WHEEL_ERUPTION = 8f;

    /** Onslaught cleaves. */
    private static final float ONSLAUGHT_CLEAVE = 7f;
    /** Onslaught's final crossed thrust. */
    private static final float ONSLAUGHT_X = 16f;
    /** Finale's main impact. */
    private static final float FINALE_CRESCENT = 40f;
    /** Finale's side strikes. */
    private static final float FINALE_SIDES = 15f;
    /** Finale's ground waves. */
    private static final float FINALE_WAVE = 12f;

    /** How long a chain bind holds its target. */
    public static final int BIND_TICKS = 30;
    /** Lunge recast window after its first hit. */
    public static final int REBOUND_WINDOW = 30;
    /** Chain-catch window, in ticks since the cast. */
    private static final int CATCH_FROM = 2;
    /**
     * Chain catch accepts a blow from tick 2 through tick 10 of the cast, both ends inclusive, as
     * checked in onIncomingDamage.
     */
    private static final int CATCH_TO = 10;
    /**
     * Ticks for which the caught attacker cannot use abilities; also sent to clients in the catch
     * cue.
     */
    private static final int CATCH_LOCK = 30;
    /** Windmill projectile shield window and radius. */
    private static final int SPIN_FROM = 4;
    /**
     * The windmill shield is live from tick 4 through tick 29 inclusive, both in windmill and in
     * onIncomingDamage; projectiles within 3.2 blocks of the chest are destroyed.
     */
    private static final int SPIN_TO = 29;
    private static final double SPIN_SHIELD = 3.2;

    /** Wheel spin window; the crest grows every tick of it. */
    private static final int WHEEL_SPIN_FROM = 6;
    /**
     * Inclusive bounds; each tick in this range adds HozukimaruCrest.spinTick() to the crest.
     */
    private static final int WHEEL_SPIN_TO = 30;

    /** NPCs run their follow-ups on a delay after the opening hit. */
    private static final boolean NPC_FOLLOW_UPS = true;
    /**
     * An NPC's rebound starts 6 ticks after its lunge first connects, and its reel 8 ticks after
     * the bind lands, both through followAt.
     */
    private static final int NPC_REBOUND_AFTER = 6;
    private static final int NPC_REEL_AFTER = 8;

    /** Ticks before the NPC wheel slam its ground telegraph appears. */
    private static final int WHEEL_SLAM_TELL = 12;

    /** Bounds of the NPC travel stretch toward the told point. */
    private static final double NPC_TRAVEL_MIN = 0.3;
    /**
     * fitTravel clamps the travel stretch to this range, so an NPC strike point can move between
     * 30% and 170% of the clip's own distance.
     */
    private static final double NPC_TRAVEL_MAX = 1.7;
    /**
     * NPC ability ids start with this prefix; npcMove rejects anything without it.
     */
    public static final String NPC_PREFIX = "hozukimaru_";
    /**
     * Reach of the look ray that toldPoint uses when an NPC casts without a valid target.
     */
    private static final double NPC_TOLD_RANGE = 16.0;
    /** How long a told Bankai size stays valid for the following cast. */
    private static final int TOLD_SIZE_TICKS = 80;
    /** Ointment: triggers below 30% health, heals 20% of max health over 60 ticks. */
    private static final float OINTMENT_BELOW = 0.30f;
    /**
     * Heal fraction and duration are split into a per-tick rate: with 20 max health the ointment
     * restores 4 health at 4 / 60 per tick. The cooldown of 2400 ticks is two minutes.
     */
    private static final float OINTMENT_HEAL = 0.20f;
    private static final int OINTMENT_TICKS = 60;
    private static final int OINTMENT_COOLDOWN = 2_400;
    /**
     * Looked up lazily in sakeroSource, which falls back to the caster's normal source when the
     * registry lacks this key.
     */
    private static final ResourceKey<DamageType> SAKERO_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("bleachcraft", "hozukimaru_sakero"));
    /**
     * Starts at 1 and hands out one id per cast, including Shikai release cues, so clients can
     * match later hit, seek and end cues to the right cast.
     */
    private static final AtomicInteger CAST_IDS = new AtomicInteger(1);
    /**
     * All live runs of all casters. Loops that remove runs iterate over a copy; the tick loop also
     * re-checks membership because a run can be removed while others are processed.
     */
    private static final List<Run> RUNS = new ArrayList<>();

    /**
     * Player UUID to a one-element array holding the game tick at which the ointment heal stops.
     */
    private static final Map<UUID, long[]> HEALS = new ConcurrentHashMap<>();
    /**
     * Health restored per tick by the ointment, stored per player next to HEALS; tickHeals drops
     * both entries together.
     */
    private static final Map<UUID, Float> HEAL_RATE = new ConcurrentHashMap<>();
    /**
     * Game tick from which each player's ointment may trigger again; expired entries are purged
     * whenever any ointment triggers.
     */
    private static final Map<UUID, Long> OINTMENT_READY = new ConcurrentHashMap<>();
    /** NPC Bankai size told ahead of a cast: {size, valid until tick}. */
    private static final Map<UUID, double[]> TOLD_SIZE = new HashMap<>();

    /**
     * aimHoming rebroadcasts only when the yaw turned by at least 4 degrees or the predicted
     * landing moved by at least half a block since the last broadcast.
     */
    private static final double AIM_TURN_DEG = 4.0;
    private static final double AIM_SHIFT = 0.5;

    private HozukimaruMovesServer() {}

    // ---------- kit + cooldown API ----------

    public static boolean isImplemented(String abilityId) {
        // Delegates to the skill registry, so any Hozukimaru ability id counts, whatever kit the
        // caster is in.
        return HozukimaruSkills.isHozukimaruAbility(abilityId);
    }

    /** The kit a player is currently casting from — bankai overrides, then split. */
    public static HozukimaruMoves.Kit kit(ServerPlayer player) {
        // A null player falls back to Spear so callers such as cooldownDomain still get a domain.
        if (player == null) return HozukimaruMoves.Kit.SPEAR;
        // Bankai wins over Split: holding the Bankai item or having an active Bankai both select
        // the Bankai kit, even when the split flag is set.
        if (HozukimaruUtils.isHoldingBankai(player) || HozukimaruBankaiServer.isActive(player)) {
            return HozukimaruMoves.Kit.BANKAI;
        }
        return HozukimaruState.split(player) ? HozukimaruMoves.Kit.SPLIT : HozukimaruMoves.Kit.SPEAR;
    }

    public static String cooldownDomain(ServerPlayer player) {
        // Because the domain follows the current kit, a form change alters which cooldowns apply;
        // setForm resyncs the hotbar for that reason.
        return domain(kit(player));
    }

    public static String domain(HozukimaruMoves.Kit kit) {
        return switch (kit) {
            case SPEAR -> DOMAIN_SPEAR;
            case SPLIT -> DOMAIN_SPLIT;
            case BANKAI -> DOMAIN_BANKAI;
        };
    }

    public static int cooldownTicks(HozukimaruMoves.Move move) {
        // A null move costs no cooldown; the switch below gives follow-ups such as REBOUND and
        // REEL zero as well.
        if (move == null) return 0;
        return switch (move) {
            case LUNGE -> CD_LUNGE;
            case SAKERO -> CD_SAKERO;
            case GROUND_RIP -> CD_GROUND_RIP;
            case HUNDRED_THRUSTS -> CD_HUNDRED;
            case VAULT_CRASH -> CD_VAULT;
            case REJOIN -> CD_REJOIN;
            case TASSEL_LEAP -> CD_TASSEL_LEAP;
            case CHAIN_BIND -> CD_CHAIN_BIND;
            case WINDMILL -> CD_WINDMILL;
            case CHAIN_CATCH -> CD_CHAIN_CATCH;
            case RISING -> CD_RISING;
            case SPADE_DROP -> CD_SPADE_DROP;
            case WHEEL -> CD_WHEEL;
            case ONSLAUGHT -> CD_ONSLAUGHT;
            case FINALE -> CD_FINALE;
            default -> 0; // follow-ups have no cooldown of their own
        };
    }

    /** Reiryoku cost of a move. */
    public static double cost(HozukimaruMoves.Move move) {
        // Reiryoku spent in tryUse before the clip starts; follow-ups cost nothing because recasts
        // never reach the spending step.
        if (move == null) return 0.0D;
        return switch (move) {
            case LUNGE -> 16.0D;
            case SAKERO -> 14.0D;
            case GROUND_RIP -> 18.0D;
            case HUNDRED_THRUSTS -> 24.0D;
            case VAULT_CRASH -> 22.0D;
            case REJOIN -> 8.0D;
            case TASSEL_LEAP -> 16.0D;
            case CHAIN_BIND -> 20.0D;
            case WINDMILL -> 22.0D;
            case CHAIN_CATCH -> 16.0D;
            case RISING -> 24.0D;
            case SPADE_DROP -> 26.0D;
            case WHEEL -> 30.0D;
            case ONSLAUGHT -> 30.0D;
            case FINALE -> 40.0D;
            default -> 0.0D; // follow-ups are free
        };
    }

    public static HozukimaruMoves.Move moveFor(ServerPlayer player, String abilityId) {
        // The same hotbar key resolves to a different move in each kit, so the result depends on
        // the player's kit at the moment of the call.
        return HozukimaruMoves.Move.forKey(kit(player), HozukimaruSkills.key(abilityId));
    }

    /** Resends the current kit's cooldowns for every staged hotbar slot. */
    public static void syncCooldowns(ServerPlayer player) {
        // Sends remaining ticks for every staged slot in the current kit's domain, so slots whose
        // move changed with the kit show that kit's timers.
        if (player == null) return;
        String domain = cooldownDomain(player);
        for (int i = 0; i < BattleHotbarSlots.STAGED_KEYS.length; i++) {
            int slot = BattleHotbarSlots.stagedSlot(i);
            BattleHotbarCooldownService.sendCooldownTo(player, slot,
                    BattleHotbarCooldownService.remainingTicks(player, domain, slot));
        }
    }

    /** Clears the cooldowns of all three kits. */
    public static void clearCooldowns(UUID player) {
        // Clears all three domains, not just the current one, since the player may hold cooldowns
        // in a kit they are not in.
        BattleHotbarCooldownService.clear(player, DOMAIN_SPEAR);
        BattleHotbarCooldownService.clear(player, DOMAIN_SPLIT);
        BattleHotbarCooldownService.clear(player, DOMAIN_BANKAI);
    }

    // ---------- casting ----------

    public record CastResult(boolean cast, int cooldownTicks, String message) {
        /**
         * Outcome returned to the hotbar caller: a cast carries its cooldown in ticks, a failure
         * carries a message that may be empty. Recasts succeed with a cooldown of 0.
         */
        public static CastResult success(int cooldown) {
            return new CastResult(true, cooldown, "");
        }

        public static CastResult fail(String message) {
            // A null message is stored as an empty string, so callers can test isEmpty() without a
            // null check.
            return new CastResult(false, 0, message == null ? "" : message);
        }
    }

    /** True when the caster has an open recast window this key would continue. */
    public static boolean isActiveRecast(ServerPlayer player, String abilityId) {
        // Lets callers tell a continuing key press from a new cast before applying cooldown gates.
        return player != null && recastOf(player, HozukimaruSkills.key(abilityId)) != null;
    }

    /** Gate, pick the crosshair target, spend, and start the clip. */
    public static CastResult tryUse(ServerPlayer player, int slot, String abilityId) {
        // A key of ' ' means the ability id has no Hozukimaru key; it fails with an empty message,
        // as do a null player and a client-side level.
        char key = HozukimaruSkills.key(abilityId);
        if (key == ' ' || player == null || !(player.level() instanceof ServerLevel level)) {
            return CastResult.fail("");
        }

        // Open recast windows are checked before canUse, cost and busy, so a recast uses only the
        // lighter canRecast gate, spends no Reiryoku and starts no cooldown.
        Run open = recastOf(player, key);
        if (open != null) return recast(level, player, open);

        if (!canUse(player)) return CastResult.fail("");
        HozukimaruMoves.Kit kit = kit(player);
        HozukimaruMoves.Move move = HozukimaruMoves.Move.forKey(kit, key);
        if (move == null) return CastResult.fail("");
        // A new move starts only when no other move of this caster is running.
        if (busy(player)) {
            return CastResult.fail("Hozukimaru is already answering.");
        }
        // The Finale needs a full crest; the crest is not consumed here, since the Finale's own
        // beat ends the Bankai.
        if (move == HozukimaruMoves.Move.FINALE
                && !HozukimaruCrest.full(HozukimaruState.crest(player))) {
            return CastResult.fail("The dragon crest is not full.");
        }
        float yaw = CasterControl.yaw(player);

        // Targeted moves pick the entity under the crosshair and face it.
        LivingEntity target = switch (move) {
            // Range and pick radius per targeted move: Lunge looks 12 blocks with a 1.5 radius,
            // the leaps and Rising 10 blocks, Chain Bind 7 blocks with a tighter 1.3, Spade Drop
            // 12 blocks with a wide 2.0.
            case LUNGE -> crosshairTarget(player, 12.0, 1.5);
            case VAULT_CRASH, TASSEL_LEAP, RISING -> crosshairTarget(player, 10.0, 1.5);
            case CHAIN_BIND -> crosshairTarget(player, 7.0, 1.3);
            case SPADE_DROP -> crosshairTarget(player, 12.0, 2.0);
            default -> null;
        };
        // Without a target the cast keeps the caster's control yaw; with one, yawTo turns it
        // toward the target's feet, unless both share the same spot.
        if (target != null) {
            yaw = yawTo(player.position(), target.position(), yaw);
        }

        double cost = cost(move);
        // Reiryoku is spent only after every gate passed, so a failed gate never costs anything;
        // if spending fails nothing starts.
        if (!AbilityUtils.spendRei(player, cost)) {
            return CastResult.fail("Hozukimaru needs " + (int) cost + " Reiryoku.");
        }
        start(level, player, move, yaw, target, slot);
        // The cooldown is reported to the caller, not applied here.
        return CastResult.success(cooldownTicks(move));
    }

    private static boolean canUse(ServerPlayer player) {
        // Gates run in order and only the last one, an undrawn blade, tells the player why;
        // earlier failures are silent.
        if (player.level().isClientSide()) return false;
        if (HozukimaruBankaiServer.isMovesBlocked(player)) return false;
        if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) return false;
        if (!HozukimaruUtils.hasHozukimaru(BleachcraftModVariables.get(player))
                || !HozukimaruUtils.isHolding(player)) {
            sendActionBar(player, "Hozukimaru must be drawn.");
            return false;
        }
        return true;
    }

    /** Recast gate: alive, drawn, and not hard-controlled, stunned or staggered. */
    private static boolean canRecast(ServerPlayer player) {
        // Unlike canUse, this does not ask canAct or ownership, only that the player is alive,
        // unblocked, still holding the blade and not under hard control, hitstun or stagger.
        return player.isAlive()
                && !HozukimaruBankaiServer.isMovesBlocked(player)
                && !CombatControlService.isControlled(player, CombatControlType.HARD_CC)
                && !CombatControlService.isControlled(player, CombatControlType.HITSTUN)
                && !CombatControlService.isControlled(player, CombatControlType.STAGGER)
                && HozukimaruUtils.isHolding(player);
    }

    /** The open recast window this key press would continue, if any. */
    private static Run recastOf(ServerPlayer player, char key) {
        // Scans this caster's unended runs; each key continues only its own move. Example: with
        // the windmill's last spin pass at tick 25, 'g' is accepted from tick 6 through tick 22,
        // and only until one seek has been made.
        long now = player.level().getGameTime();
        for (Run r : RUNS) {
            if (!r.caster.equals(player.getUUID()) || r.ended) continue;
            int t = (int) (now - r.startTick);
            // The lunge window is inclusive of recastUntil, while the bind window below ends
            // strictly before boundUntil.
            if (key == 'c' && r.move == HozukimaruMoves.Move.LUNGE
                    && r.recastUntil >= now) return r;
            if (key == 'z' && r.move == HozukimaruMoves.Move.CHAIN_BIND
                    && r.boundId != null && r.boundUntil > now) return r;
            // Windmill: from tick 6 until shortly before the last spin pass, once per cast.
            if (key == 'g' && r.move == HozukimaruMoves.Move.WINDMILL
                    && !r.seeked && t >= 6 && t < lastSpinPass(r) - 2) return r;
        }
        return null;
    }

    /** Continues an open window: lunge → rebound, chain bind → reel, windmill → lash now. */
    private static CastResult recast(ServerLevel level, ServerPlayer player, Run open) {
        // Each branch ends the opener with endQuietly rather than abort, so no end cue or
        // animation stop interrupts the follow-up clip that starts right after.
        if (!canRecast(player)) return CastResult.fail("");
        switch (open.move) {
            case LUNGE -> {
                // The rebound aims at the lunge's first hit if it is still alive, otherwise along
                // the player's current yaw.
                LivingEntity co = living(level, open.firstHitId);
                float yaw = co != null ? yawTo(player.position(), co.position(), CasterControl.yaw(player))
                        : CasterControl.yaw(player);
                endQuietly(player, open);
                start(level, player, HozukimaruMoves.Move.REBOUND, yaw, co, open.slot);
            }
            case CHAIN_BIND -> {
                LivingEntity b = living(level, open.boundId);
                endQuietly(player, open);
                // The bind run is already ended at this point, so a vanished bound entity closes
                // the window and the key press fails.
                if (b == null) return CastResult.fail("");
                start(level, player, HozukimaruMoves.Move.REEL,
                        yawTo(player.position(), b.position(), CasterControl.yaw(player)), b, open.slot);
            }
            // Windmill is not replaced by a new run; lashNow fast-forwards the existing one.
            case WINDMILL -> lashNow(level, player, open);
            default -> { return CastResult.fail(""); }
        }
        return CastResult.success(0);
    }

    // ---------- run state ----------

    private static final class Run {
        /**
         * Per-cast state shared by the tick loop, recast, follow-ups and the damage hooks. Most
         * fields are filled in as beats land; the final ones are fixed at cast time.
         */
        final UUID caster;
        final ResourceKey<Level> dimension;
        /**
         * Copied into every cue for this cast so clients can group them.
         */
        final int castId;
        /**
         * Hotbar slot of the cast; NPC casts and the Bankai release use -1.
         */
        final int slot;
        final HozukimaruMoves.Move move;
        final HozukimaruMoves.Clip clip;
        /**
         * Clip length in ticks, 20 when the move has no clip. It bounds motion, busy checks and
         * the early-abort test.
         */
        final int clipTicks;
        /**
         * Tick at which the run finishes; lunge and chain bind raise it past clipTicks to keep
         * their recast window alive after the clip ends, and the Finale resets it on shatter.
         */
        int runTicks;
        /**
         * Not final: lashNow moves it back to fast-forward the windmill, which shifts every
         * relative tick.
         */
        long startTick;
        /**
         * Where clients replay the clip from; fitTravel and aimHoming move it so the replayed
         * travel ends at the real striking point.
         */
        Vec3 origin;
        /**
         * Facing used for arcs and side offsets; spade-drop homing rewrites it toward the target.
         */
        float yaw;
        /** Target picked at cast time. */
        UUID targetId;
        /**
         * Network id of the target for cues, -1 when none.
         */
        int targetEntityId;
        /**
         * Last relative tick processed; starting at -1 makes the first tick processed tick 0.
         */
        int lastTick = -1;
        boolean ended;
        /**
         * Keys of beats already fired. Hit indices share the set with special keys: -1000 for the
         * form beat, -2000 for the Finale shatter, 100 for the wheel eruption and 5000 plus a beat
         * for that beat's crest gain.
         */
        final Set<Integer> done = new HashSet<>();
        /** Entities already struck, per beat. */
        final Map<Integer, Set<UUID>> struck = new HashMap<>();
        /** Stretches the travel curve so the body arrives at the striking point. */
        double travelScale = 1.0;
        /**
         * Horizontal unit vector from the cast yaw; all forward hit shapes and scripted travel use
         * it, and spade-drop homing rewrites it.
         */
        Vec3 travelDir;
        /** Gravity disabled while the clip lifts the body. */
        boolean gravityHeld;
        /** LUNGE: the first entity hit, and the end of the rebound window. */
        UUID firstHitId;
        /**
         * Game tick up to which the lunge's rebound may still be cast, inclusive; stays at the
         * minimum until the first hit.
         */
        long recastUntil = Long.MIN_VALUE;
        /** CHAIN_BIND / REEL: the bound entity and where the reel started. */
        UUID boundId;
        /**
         * Game tick the bind's hard control ends; chainBind clears boundId once it passes, closing
         * the reel window.
         */
        long boundUntil;
        /**
         * Target position when the reel began, the fixed start of its pull curve.
         */
        Vec3 reelFrom;
        /** CHAIN_CATCH: the caught attacker. */
        UUID caughtId;
        /**
         * Set by lashNow so the windmill can be fast-forwarded only once per cast.
         */
        boolean seeked;
        /** SPADE_DROP: whether the drop is steering toward an airborne target. */
        boolean homing;
        /** Last broadcast aim (yaw + predicted landing) — re-aim only when one moved. */
        Float aimYaw;
        /**
         * The predicted landing sent with the last aim cue; the next one is compared against it.
         */
        Vec3 aimLanding;
        /**
         * Centre of the main impact for the wheel and the Finale; the eruption, side strikes and
         * waves are placed around it.
         */
        Vec3 impact;
        /**
         * Set on the Finale's form beat; holds() then passes and the NPC kendo check is skipped,
         * so the Bankai ending does not abort the run.
         */
        boolean shattered;
        /** NPC casters run follow-ups on a delay; players recast themselves. */
        final boolean npc;
        /**
         * Relative tick at which an NPC runs its follow-up; -1 never matches a tick.
         */
        int followAt = -1;
        /** The point an NPC caster aimed at, if any. */
        Vec3 told;
        /**
         * Whether the NPC wheel slam telegraph has been shown.
         */
        boolean slamTold;
        /**
         * Id of that telegraph so abort can cancel it; 0 means none is live.
         */
        long tellId;
        /** Upper bound for the Bankai size factor of this run. */
        double sizeCap = Double.MAX_VALUE;

        /**
         * A caster that is not a ServerPlayer is treated as an NPC for the whole run: no recasts,
         * NPC damage share, delayed follow-ups and no terrain damage.
         */
        Run(LivingEntity caster, HozukimaruMoves.Move move, float yaw, LivingEntity target, int slot) {
            this.npc = !(caster instanceof ServerPlayer);
            this.caster = caster.getUUID();
            this.dimension = caster.level().dimension();
            this.castId = HozukimaruMovesServer.CAST_IDS.getAndIncrement();
            this.slot = slot;
            this.move = move;
            this.clip = HozukimaruMoves.clip(move);
            this.clipTicks = this.clip == null ? 20 : this.clip.ticks();
            this.runTicks = this.clipTicks;
            this.startTick = caster.level().getGameTime();
            this.origin = caster.position();
            this.yaw = yaw;
            this.travelDir = HozukimaruMovesServer.ahead(yaw);
            this.targetId = target == null ? null : target.getUUID();
            this.targetEntityId = target == null ? -1 : target.getId();
        }

        /**
         * True only on the first call for a beat, so a beat fires once even though several ticks
         * or code paths ask.
         */
        boolean once(int beat) {
            return this.done.add(beat);
        }

        /**
         * True the first time an entity is met on a beat; lunge checks it over its five-tick
         * window so each entity is struck once.
         */
        boolean fresh(int beat, LivingEntity e) {
            return this.struck.computeIfAbsent(beat, k -> new HashSet<>()).add(e.getUUID());
        }

        /** Beat tick by index; far-future when the clip has no such beat. */
        int hit(int beat) {
            // A missing clip has no beats, so every lookup returns Integer.MAX_VALUE and t ==
            // hit(i) never matches.
            int[] h = this.clip == null ? new int[0] : this.clip.hitTicks();
            return beat < h.length ? h[beat] : Integer.MAX_VALUE;
        }

        /**
         * Ticks beyond clipTicks do not count, so a run kept alive only for a recast window does
         * not make the caster busy.
         */
        boolean inClip(long now) {
            return !this.ended && (now - this.startTick) < this.clipTicks;
        }
    }

    /**
     * Starts a run with no told point, used by player casts, recasts, follow-ups and the release.
     */
    private static Run start(ServerLevel level, LivingEntity caster, HozukimaruMoves.Move move,
                             float yaw, LivingEntity target, int slot) {
        return start(level, caster, move, yaw, target, slot, null);
    }

    /**
     * Builds the run and adds it to RUNS first, then faces, locks and animates the caster, then
     * sends the cast cue. fitTravel runs before the cue, so clients receive the shifted origin.
     */
    private static Run start(ServerLevel level, LivingEntity caster, HozukimaruMoves.Move move,
                             float yaw, LivingEntity target, int slot, Vec3 told) {
        Run run = new Run(caster, move, yaw, target, slot);
        run.told = told;
        if (run.npc && told != null) fitTravel(run, told);
        RUNS.add(run);
        int ticks = run.clipTicks;
        // The Bankai release neither turns nor locks the caster; it only plays and cues.
        if (move != HozukimaruMoves.Move.BANKAI_RELEASE) {
            face(caster, yaw);
            KendoCaster.face(caster, yaw, ticks);
            if (caster instanceof ServerPlayer player) {
                // Abilities stay locked for the whole clip; a recast window that outlasts the clip
                // is not locked.
                CombatControlService.lockAbilities(player, ticks);
                AbilityUtils.forceSwing(player);
                // Clips with travel or lift move the body themselves; the rest plant it.
                if (moves(run.clip)) CasterControl.freeze(player, ticks, 0);
                else CasterControl.plant(player, ticks, "hozukimaru_" + move.id);
                // The clip is announced to the player and to everyone tracking them, so all see
                // the same animation length.
                BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                        player, move.clip, ticks, false, 1.0f);
            } else {
                // Stopping navigation keeps pathing from fighting the scripted clip.
                if (caster instanceof Mob mob) mob.getNavigation().stop();
                KendoCaster.playClip(caster, move.clip, ticks);
            }
        }
        // The cue's aim point falls back from the target's feet to the told point to
        // HozukiMovePayload.NONE.
        Vec3 at = target != null ? target.position()
                : (told != null ? told : HozukiMovePayload.NONE);
        // Bankai casts carry the crest value at cast time; other kits send 0.
        cue(caster, HozukiMovePayload.cast(caster.getId(), run.castId, move.ordinal(),
                run.startTick, run.origin, run.yaw, at, run.targetEntityId,
                move.kit == HozukimaruMoves.Kit.BANKAI ? HozukimaruState.crest(caster) : 0.0));
        return run;
    }

    /**
     * Scales an NPC's clip travel so the striking point lands on the told point, and shifts the
     * origin by the extra travel up to the first hit.
     */
    private static void fitTravel(Run run, Vec3 told) {
        // Example: told point 10 blocks away on a vault crash (1.2 ahead) gives want 8.8; with
        // full travel 5.5 the scale is 1.6, inside the 0.3 to 1.7 clamp. The origin then moves
        // forward by the travel up to the first hit times 0.6, so clients replaying from it meet
        // the body.
        HozukimaruMoves.Clip clip = run.clip;
        double ahead = impactAhead(run.move);
        // No fitting for moves without an impact offset, moves that do not travel, or clips with
        // no travel keys; the scale stays 1.0.
        if (Double.isNaN(ahead) || !moves(clip) || clip.travel().isEmpty()) return;
        double full = HozukimaruMoves.travelAt(clip, clip.length());
        // Clips that travel under half a block are left unscaled, so a tiny divisor cannot blow
        // the ratio up before clamping.
        if (full < 0.5) return;
        double want = horizontal(told.subtract(run.origin)).length() - ahead;
        run.travelScale = Math.max(NPC_TRAVEL_MIN, Math.min(NPC_TRAVEL_MAX, want / full));
        // hit(0) is in ticks; dividing by 20 gives seconds on the clip's curve.
        double hitTravel = HozukimaruMoves.travelAt(clip, run.hit(0) / 20.0);
        run.origin = run.origin.add(run.travelDir.scale(hitTravel * (run.travelScale - 1.0)));
    }

    /** Metres from the body to the clip's striking point; NaN = no fitting. */
    static double impactAhead(HozukimaruMoves.Move move) {
        // Only the vault crash, spade drop and Finale have an offset; every other move returns NaN
        // and keeps its clip travel.
        return switch (move) {
            case VAULT_CRASH -> 1.2;
            case SPADE_DROP -> 1.0;
            case FINALE -> 2.0;
            default -> Double.NaN;
        };
    }

    /** An NPC's delayed follow-up to its own opener — see {@link #NPC_FOLLOW_UPS}. */
    private static void followUp(ServerLevel level, LivingEntity caster, Run run) {
        // A hard-controlled, stunned or staggered NPC simply skips its follow-up and lets the
        // window run out.
        if (CombatControlService.isControlled(caster, CombatControlType.HARD_CC)
                || CombatControlService.isControlled(caster, CombatControlType.HITSTUN)
                || CombatControlService.isControlled(caster, CombatControlType.STAGGER)) return;
        switch (run.move) {
            case LUNGE -> {
                // The window may already be past if followAt fell after recastUntil.
                if (run.recastUntil < level.getGameTime()) return;
                LivingEntity co = living(level, run.firstHitId);
                float yaw = co != null ? yawTo(caster.position(), co.position(), run.yaw) : run.yaw;
                endQuietly(caster, run);
                start(level, caster, HozukimaruMoves.Move.REBOUND, yaw, co, run.slot);
            }
            case CHAIN_BIND -> {
                // A bind that expired or whose target is gone gives no reel, and the bind run
                // continues until its runTicks.
                LivingEntity bound = run.boundId == null || run.boundUntil <= level.getGameTime()
                        ? null : living(level, run.boundId);
                if (bound == null) return;
                endQuietly(caster, run);
                start(level, caster, HozukimaruMoves.Move.REEL,
                        yawTo(caster.position(), bound.position(), run.yaw), bound, run.slot);
            }
            default -> { }
        }
    }

    /** Radius of the wheel slam's telegraph. */
    static double wheelSlamRadius(double size) {
        // Example: size 1.0 gives 5.8 blocks, just outside the eruption ring's outer edge of 5.5
        // times the size.
        return 5.5 * size + 0.3;
    }

    // ---------- bankai gate hooks ----------

    /** Plays the Bankai release clip. */
    public static void startRelease(LivingEntity caster) {
        // The release uses the entity's own yaw, no target and slot -1; start skips facing and
        // locking for it.
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return;
        start(level, caster, HozukimaruMoves.Move.BANKAI_RELEASE, caster.getYRot(), null, -1);
    }

    // ---------- bot kit ----------

    public static String npcId(HozukimaruMoves.Move move) {
        // Reverse of npcMove's id lookup for moves resolved by id.
        return NPC_PREFIX + move.id;
    }

    /** The move an NPC ability id maps to, by key in the caster's current kit or by move id. */
    public static HozukimaruMoves.@Nullable Move npcMove(@Nullable LivingEntity caster, @Nullable String abilityId) {
        // Two id shapes are accepted: one from which HozukimaruSkills.key gets a key, resolved in
        // the caster's current kit, or the prefix followed by a move id. With a null caster a
        // keyed id resolves to null, so cooldownTicks(String) gives 0 for it.
        if (abilityId == null || !abilityId.startsWith(NPC_PREFIX)) return null;
        char key = HozukimaruSkills.key(abilityId);
        if (key != ' ') return caster == null ? null : HozukimaruMoves.Move.forKey(npcKit(caster), key);
        String name = abilityId.substring(NPC_PREFIX.length());
        for (HozukimaruMoves.Move move : HozukimaruMoves.Move.values()) {
            // Keyless moves and the REEL and REBOUND follow-ups cannot be started by id, so an NPC
            // reaches them only through followUp.
            if (move.key == ' ' || move == HozukimaruMoves.Move.REEL || move == HozukimaruMoves.Move.REBOUND) continue;
            if (move.id.equals(name)) return move;
        }
        return null;
    }

    public static HozukimaruMoves.Kit npcKit(LivingEntity caster) {
        // Unlike kit(player), an NPC's kit depends only on holding the Bankai, not on an active
        // Bankai state.
        if (HozukimaruUtils.isHoldingBankai(caster)) return HozukimaruMoves.Kit.BANKAI;
        return HozukimaruState.split(caster) ? HozukimaruMoves.Kit.SPLIT : HozukimaruMoves.Kit.SPEAR;
    }

    /** Cooldown of an NPC ability id, resolved without a caster. */
    public static int cooldownTicks(String abilityId) {
        // Resolves without a caster, so only ids that name a move directly get a cooldown here.
        return cooldownTicks(npcMove(null, abilityId));
    }

    public static boolean npcRefuses(LivingEntity caster, String abilityId) {
        // A null caster always counts as refusing.
        return caster == null || refusal(caster, npcMove(caster, abilityId)) != null;
    }

    private static @Nullable String refusal(LivingEntity caster, HozukimaruMoves.@Nullable Move move) {
        // Checks run in order and the first failing one names the refusal; null means the cast may
        // go ahead.
        if (move == null) return "unknown";
        if (!HozukimaruUtils.isHolding(caster)) return "not held";
        if (HozukimaruBankaiServer.npcReleasing(caster)) return "releasing";
        if (move.kit != npcKit(caster)) return "kit";
        if (move == HozukimaruMoves.Move.FINALE
                && !HozukimaruCrest.full(HozukimaruState.crest(caster))) return "crest";
        if (busy(caster)) return "busy";
        return null;
    }

    /** Starts an NPC cast at the target, or at the point the caster is looking at. */
    public static boolean useNpc(LivingEntity caster, String abilityId, @Nullable LivingEntity target) {
        // Only non-player casters on a server level are handled here; players go through tryUse.
        if (caster == null || caster instanceof ServerPlayer || !caster.isAlive()
                || !(caster.level() instanceof ServerLevel level)) return false;
        HozukimaruMoves.Move move = npcMove(caster, abilityId);
        if (refusal(caster, move) != null || !CombatControlService.canAct(caster, CombatAction.ELEMENT_MOVE)) {
            return false;
        }
        // The given target is used only if it is still present, in the same level and a valid hit
        // for this caster; otherwise the NPC casts at whatever toldPoint finds.
        LivingEntity aimed = target != null && !target.isRemoved() && target.level() == level
                && valid(caster, target) ? target : null;
        Vec3 point = aimed != null ? aimed.position() : toldPoint(level, caster, NPC_TOLD_RANGE);
        float yaw = aimed != null ? yawTo(caster.position(), aimed.position(), caster.getYRot())
                : caster.getYRot();
        Run run = start(level, caster, move, yaw, aimed, -1, point);
        // The told size is removed on every cast, but it caps the run only when no target was
        // aimed and its validity tick has not passed. Example: told at tick 1000, valid until
        // 1080, a cast at 1079 uses it.
        double[] told = TOLD_SIZE.remove(caster.getUUID());
        if (aimed == null && told != null && level.getGameTime() <= (long) told[1]) {
            run.sizeCap = told[0];
        }
        return true;
    }

    /** The point an NPC is looking at within range, or null when it looks at open sky. */
    private static @Nullable Vec3 toldPoint(ServerLevel level, LivingEntity caster, double range) {
        // Casts a collider ray from the eyes to range, or to where the look meets the air-walk
        // plane when BossAirWalk finds one; fluids are ignored.
        Vec3 eye = caster.getEyePosition(1.0f);
        Vec3 look = caster.getLookAngle();
        Vec3 onPlane = BossAirWalk.onPlane(caster, eye, look, range);
        Vec3 end = onPlane != null ? onPlane : eye.add(look.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 at = hit.getLocation();
            // The hit's y is floored with a small upward nudge, so a hit reported just under a
            // block top, such as 64.999, still snaps to 65.
            return new Vec3(at.x, Math.floor(at.y + 0.01), at.z);
        }
        if (onPlane != null) return onPlane;
        // Minecraft pitch grows as the view turns down; the ground point is then eye height
        // divided by tan(pitch). Example: eye 1.6 above the feet at 10 degrees gives about 9.1
        // blocks, below the 16-block cap.
        double pitch = Math.toRadians(caster.getXRot());
        if (pitch < Math.toRadians(1.0)) return null; // looking level or up — nothing to tell
        double along = Math.min(range, (eye.y - caster.getY()) / Math.tan(pitch));
        return caster.position().add(ahead(caster.getYRot()).scale(along));
    }

    /** Size factor for an NPC Bankai telegraph; remembered for the following cast. */
    public static double tellScale(LivingEntity caster, String abilityId) {
        // Non-Bankai moves and unknown ids get a neutral 1.0 and store nothing.
        HozukimaruMoves.Move move = npcMove(caster, abilityId);
        if (caster == null || move == null || move.kit != HozukimaruMoves.Kit.BANKAI) return 1.0;
        double f = factor(caster);
        // Stored as {factor, valid-until tick}, so the cast that follows within 80 ticks never
        // grows past what was shown.
        TOLD_SIZE.put(caster.getUUID(), new double[]{f, caster.level().getGameTime() + TOLD_SIZE_TICKS});
        return f;
    }

    /** Damage share an NPC deals with this move. */
    public static float npcShare(HozukimaruMoves.Move move) {
        // Multiplied into every NPC hit in strike, on top of the crest factor and the NPC's own
        // ability scale.
        if (move == null) return 1.0f;
        return switch (move) {
            case LUNGE, REBOUND -> 0.55f;
            case SAKERO -> 0.80f;
            case GROUND_RIP -> 0.75f;
            case HUNDRED_THRUSTS -> 0.40f;
            case VAULT_CRASH -> 0.70f;
            case TASSEL_LEAP -> 0.70f;
            case CHAIN_BIND, REEL -> 0.75f;
            case WINDMILL -> 0.45f;
            case CHAIN_CATCH -> 0.80f;
            case RISING, SPADE_DROP -> 0.75f;
            case WHEEL -> 0.50f;
            case ONSLAUGHT -> 0.60f;
            case FINALE -> 0.60f;
            default -> 1.0f;
        };
    }

    /** Total base damage of one NPC cast, times the NPC share. */
    public static float npcCastDamage(HozukimaruMoves.Move move) {
        // Gives an estimate from base values only, without crest or per-NPC scaling. Example:
        // LUNGE counts 14 plus the three rebound hits (15) for 29, times 0.55 gives 15.95.
        if (move == null) return 0.0f;
        HozukimaruMoves.Clip clip = HozukimaruMoves.clip(move);
        int hits = clip == null ? 0 : clip.hitTicks().length;
        float rebound = REBOUND_DAMAGE[0] + REBOUND_DAMAGE[1] + REBOUND_DAMAGE[2];
        float full = switch (move) {
            case LUNGE -> LUNGE_DAMAGE + rebound;
            case SAKERO -> SAKERO_DAMAGE;
            case GROUND_RIP -> GROUND_RIP_DAMAGE;
            // All beats except the last two are lane thrusts, then one smash and one sweep; with N
            // beats this is 2.5 times (N minus 2), plus 13.
            case HUNDRED_THRUSTS -> THRUST_DAMAGE * Math.max(0, hits - 2) + THRUST_SMASH + THRUST_SWEEP;
            case VAULT_CRASH -> VAULT_CRASH;
            case REJOIN -> REJOIN_DAMAGE;
            case TASSEL_LEAP -> LEAP_DAMAGE[0] + LEAP_DAMAGE[1];
            case CHAIN_BIND -> BIND_DAMAGE * 3.0f;
            // Spin passes are every beat but the last, which is the lash; the wheel and the
            // onslaught are counted the same way.
            case WINDMILL -> WINDMILL_PASS * Math.max(0, hits - 1) + WINDMILL_LASH;
            case CHAIN_CATCH -> CATCH_SLAM;
            case RISING -> RISING_DAMAGE;
            case SPADE_DROP -> SPADE_DAMAGE;
            case WHEEL -> WHEEL_PASS_DAMAGE * Math.max(0, hits - 1) + WHEEL_SLAM + WHEEL_ERUPTION;
            case ONSLAUGHT -> ONSLAUGHT_CLEAVE * Math.max(0, hits - 1) + ONSLAUGHT_X;
            case FINALE -> FINALE_CRESCENT + FINALE_SIDES;
            case REBOUND -> rebound;
            case REEL -> REEL_DAMAGE;
            default -> 0.0f;
        };
        return full * npcShare(move);
    }

    /** How long an NPC holds still for this move. */
    public static int npcHoldTicks(HozukimaruMoves.Move move) {
        // Per-move ticks an NPC stays still; unknown moves get 8 and a null move 0.
        if (move == null) return 0;
        return switch (move) {
            case LUNGE, REBOUND -> 18;
            case RISING, CHAIN_CATCH, GROUND_RIP -> 14;
            case SPADE_DROP -> 12;
            case VAULT_CRASH -> 10;
            case TASSEL_LEAP -> 8;
            case WINDMILL -> 27;
            case HUNDRED_THRUSTS -> 41;
            case ONSLAUGHT, CHAIN_BIND -> 30;
            case WHEEL -> 33;
            case FINALE -> 16;
            default -> 8;
        };
    }

    /** True while a Hozukimaru move is running for this caster. */
    public static boolean moveActive(LivingEntity caster) {
        // Same test as the busy gate: a non-release run inside its clip.
        return caster != null && busy(caster);
    }

    // ---------- cleanup ----------

    /** Aborts the caster's running moves (and held binds), except the Bankai release. */
    public static void interrupt(LivingEntity caster) {
        // Runs past their clip are kept unless they still hold a bind, so an open lunge rebound
        // window survives an interrupt, while a live chain bind is aborted and its target freed.
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        for (Run r : new ArrayList<>(RUNS)) {
            if (r.ended || !r.caster.equals(caster.getUUID())) continue;
            if (r.move == HozukimaruMoves.Move.BANKAI_RELEASE || (!r.inClip(now) && r.boundId == null)) continue;
            RUNS.remove(r);
            abort(level, caster, r);
        }
    }

    /**
     * Removes every run of the NPC, including its Bankai release, then drops its told size, its
     * Bankai state and, if set, its form snapshot.
     */
    public static void clearNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) return;
        // abort accepts a null level and then skips freeing binds and cancelling telegraphs.
        ServerLevel level = caster.level() instanceof ServerLevel l ? l : null;
        for (Run r : new ArrayList<>(RUNS)) {
            if (!r.caster.equals(caster.getUUID())) continue;
            RUNS.remove(r);
            abort(level, caster, r);
        }
        TOLD_SIZE.remove(caster.getUUID());
        HozukimaruBankaiServer.clearNpc(caster);

        Snapshot state = HozukimaruState.get(caster);
        if (!state.equals(Snapshot.NONE)) {
            HozukimaruState.clear(caster.getUUID());
            // A removed entity has no trackers left, so the reset is broadcast only while it is
            // still in the world.
            if (!caster.isRemoved()) PacketDistributor.sendToPlayersTrackingEntity(caster,
                    HozukiStatePayload.of(caster.getId(), Snapshot.NONE));
        }
    }

    /** Aborts every running cast of an NPC except the Bankai release. */
    static void endNpcCasts(LivingEntity caster) {
        // Unlike clearNpc, this keeps the release and the NPC's Hozukimaru state.
        if (caster == null) return;
        ServerLevel level = caster.level() instanceof ServerLevel l ? l : null;
        for (Run r : new ArrayList<>(RUNS)) {
            if (!r.caster.equals(caster.getUUID()) || r.move == HozukimaruMoves.Move.BANKAI_RELEASE) continue;
            RUNS.remove(r);
            abort(level, caster, r);
        }
    }

    // ---------- crest ----------

    /** An NPC's landed melee hit in Bankai grows its crest. */
    public static void onNpcMeleeHit(LivingEntity caster, LivingEntity target) {
        // Same 0.03 gain as a player's melee hit in onMeleeHit.
        if (caster == null || caster instanceof ServerPlayer || target == null) return;
        if (HozukimaruUtils.isHoldingBankai(caster)) addCrest(caster, 0.03f);
    }

    /** NPC counter: answers an attacker within 6 blocks with a chain catch. */
    public static boolean npcCounter(LivingEntity caster, LivingEntity attacker) {
        // The NPC does not wait for the catch window: it starts a chain catch and catches the
        // attacker on the spot at tick 0, provided the attacker is a valid target within 6 blocks.
        if (caster == null || caster instanceof ServerPlayer || attacker == null || !caster.isAlive()
                || !(caster.level() instanceof ServerLevel level)) return false;
        if (refusal(caster, HozukimaruMoves.Move.CHAIN_CATCH) != null) return false;
        if (!CombatControlService.canAct(caster, CombatAction.ELEMENT_MOVE)) return false;
        if (!valid(caster, attacker) || attacker.distanceTo(caster) > 6.0) return false;
        Run run = start(level, caster, HozukimaruMoves.Move.CHAIN_CATCH,
                yawTo(caster.position(), attacker.position(), caster.getYRot()), attacker, -1);
        catchBlow(level, caster, run, attacker, 0);
        return true;
    }

    /** Catches the attacker: locks its abilities and holds it until the catch's strike. */
    private static void catchBlow(ServerLevel level, LivingEntity wielder, Run run,
                                  LivingEntity on, int t) {
        // Setting caughtId closes the window for onIncomingDamage and tells chainCatch to slam
        // this entity. The hold lasts until two ticks after the first beat, at least 2 ticks:
        // first beat 8, caught at tick 3, gives 7 ticks.
        run.caughtId = on.getUUID();
        CombatControlService.lockAbilities(on, CATCH_LOCK);
        CombatControlService.applyHardCc(wielder, on, Math.max(2, run.hit(0) - t + 2), true,
                "hozukimaru_chain_catch");
        cue(wielder, HozukiMovePayload.event(6, wielder.getId(),
                run.castId, run.move.ordinal(), level.getGameTime(), on.position(), on.getId(),
                CATCH_LOCK));
    }

    // ---------- live ----------

    public static void onServerTick(ServerTickEvent.Post event) {
        // Each server tick heals ointment users, ticks NPC Bankai, sweeps stale states every 10
        // ticks, purges expired told sizes every 100 ticks, then advances every run.
        MinecraftServer server = event.getServer();
        tickHeals(server);
        HozukimaruBankaiServer.tickNpcs();

        if (HozukimaruState.anyServer() && server.getTickCount() % 10 == 0) tickStates(server);
        if (!TOLD_SIZE.isEmpty() && server.getTickCount() % 100 == 0) {
            // Told-size validity ticks use each caster's own level time; the overworld's time
            // serves as the purge clock.
            long now = server.overworld().getGameTime();
            TOLD_SIZE.values().removeIf(told -> told[1] < now);
        }

        if (RUNS.isEmpty()) return;
        List<Run> finished = new ArrayList<>();
        // Iterates over a copy; a run removed from RUNS while earlier runs were processed is
        // skipped by the contains check instead of being ticked again.
        for (Run snapshot : new ArrayList<>(RUNS)) {
            if (!RUNS.contains(snapshot)) continue;
            Run run = snapshot;
            // Runs ended by endQuietly are just collected; their cleanup already ran.
            if (run.ended) {
                finished.add(run);
                continue;
            }
            ServerLevel level = server.getLevel(run.dimension);
            // NPCs are looked up by UUID in the run's dimension; players through the player list,
            // so a player in another dimension fails the level test below.
            LivingEntity caster = run.npc
                    ? (level != null && level.getEntity(run.caster) instanceof LivingEntity living
                            && !living.isRemoved() ? living : null)
                    : server.getPlayerList().getPlayer(run.caster);
            // A missing level or caster, death, a dimension change or dropping the needed blade
            // aborts the run.
            if (level == null || caster == null || !caster.isAlive() || caster.level() != level
                    || !holds(caster, run)) {
                abort(level, caster, run);
                finished.add(run);
                continue;
            }
            // An NPC whose kendo machine no longer runs a move abandons the run.
            if (run.npc && run.move != HozukimaruMoves.Move.BANKAI_RELEASE
                    && run.inClip(level.getGameTime())
                    && !run.shattered
                    && caster instanceof KendoCaster.Npc k
                    && !k.kendoMoveLive()) {
                // The NPC gets the full abort, including end cue, freed bind and cancelled
                // telegraph.
                abort(level, caster, run);
                finished.add(run);
                continue;
            }

            // Relative ticks since the (possibly shifted) start; nothing happens until the game
            // clock has moved past lastTick.
            int now = (int) (level.getGameTime() - run.startTick);
            if (now <= run.lastTick) continue;
            try {
                boolean over = false;
                // Replays every unprocessed tick in order, so a gap in ticking never skips a beat;
                // the loop stops once the run is over or a step ended it.
                for (int t = Math.max(0, run.lastTick + 1); t <= now && !over && !run.ended; t++) {
                    run.lastTick = t;
                    sounds(level, caster, run, t);
                    motion(level, caster, run, t);
                    // The form switches once, on the move's form beat (the Finale handles its own).
                    int beat = HozukimaruMoves.formBeat(run.move);
                    // The -1000 key makes the form switch fire once even if the beat is reached
                    // again.
                    if (t == beat && run.once(-1000)
                            && run.move != HozukimaruMoves.Move.FINALE) {
                        setForm(caster, HozukimaruMoves.formAfter(run.move,
                                HozukimaruState.form(caster)));
                    }
                    step(level, caster, run, t);
                    // The follow-up is called before the over test, so an NPC's follow-up can
                    // replace the run on its final tick.
                    if (run.npc && t == run.followAt && !run.ended) followUp(level, caster, run);
                    over = t >= run.runTicks;
                }
                // A run that finishes normally only gets finish, not abort, so no end cue is sent
                // and the clip plays out.
                if (over || run.ended) {
                    finish(caster, run);
                    finished.add(run);
                }
            } catch (RuntimeException exception) {
                // A failing step aborts only its own run and logs the tick; the other runs in this
                // pass continue.
                abort(level, caster, run);
                finished.add(run);
                BleachcraftMod.LOGGER.warn("Hozukimaru move {} failed at tick {}",
                        run.move.id, run.lastTick, exception);
            }
        }
        // Removal happens after the loop so the snapshot iteration stays consistent.
        RUNS.removeAll(finished);
    }

    private static boolean holds(LivingEntity caster, Run run) {
        // The release and a shattered Finale keep going even once the Bankai is gone, because the
        // Finale itself ends the Bankai.
        if (run.move == HozukimaruMoves.Move.BANKAI_RELEASE || run.shattered) return true;
        // Bankai moves need the Bankai held and the others the sealed blade, so swapping blades
        // mid-clip aborts the run.
        return run.move.kit == HozukimaruMoves.Kit.BANKAI
                ? HozukimaruUtils.isHoldingBankai(caster)
                : HozukimaruUtils.isHolding(caster);
    }

    /** One tick of scripted travel + lift, applied as a collision-checked step. */
    private static void motion(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Tick 0 has no previous sample and ticks past the clip have no curve, so neither moves
        // the body.
        HozukimaruMoves.Clip clip = run.clip;
        if (!moves(clip) || t == 0 || t > run.clipTicks) return;
        double s = t / 20.0;
        double s0 = (t - 1) / 20.0;
        // Travel is the difference of the curve between this tick and the last, in seconds,
        // stretched by travelScale. Example: 1.0 at 0.25 s and 1.3 at 0.30 s with scale 1.5 moves
        // 0.45 blocks this tick.
        double along = (HozukimaruMoves.travelAt(clip, s) - HozukimaruMoves.travelAt(clip, s0))
                * run.travelScale;
        double up = HozukimaruMoves.liftAt(clip, s) - HozukimaruMoves.liftAt(clip, s0);
        if (HozukimaruMoves.lifts(clip)) {
            // Gravity is off between the first and last lift keys.
            double[][] k = clip.lift();
            // Gravity is turned off only strictly between the first and last lift key times and
            // restored as soon as the clip leaves that span.
            boolean airborne = s > k[0][0] && s < k[k.length - 1][0];
            if (airborne && !run.gravityHeld) {
                caster.setNoGravity(true);
                run.gravityHeld = true;
            } else if (!airborne && run.gravityHeld) {
                caster.setNoGravity(false);
                run.gravityHeld = false;
            }
        }
        Vec3 step = run.travelDir.scale(along).add(0.0, up, 0.0);
        // Velocity is zeroed before moving so vanilla physics does not add its own drift on top of
        // the scripted step; negligible steps are skipped.
        if (step.lengthSqr() > 1e-10) {
            caster.setDeltaMovement(Vec3.ZERO);
            if (caster instanceof ServerPlayer player) {
                // Players move through RootMotionMover with a 0.6 step-up.
                RootMotionMover.move(player, step, 0.6);
            } else {
                npcMove(caster, step);
            }
        }
        // Fall distance is reset every tick so scripted drops do not turn into fall damage on
        // landing.
        caster.resetFallDistance();
    }

    /** Moves an NPC by the part of the step that fits the world; riders are left alone. */
    private static void npcMove(LivingEntity caster, Vec3 requested) {
        // A riding NPC is left where its vehicle puts it.
        if (caster.isPassenger()) return;
        // Step-up of 0.6 is allowed only on the ground, so an airborne NPC cannot climb ledges
        // mid-air.
        Vec3 safe = RootMotionMover.resolve(caster, caster.getBoundingBox(), requested,
                caster.onGround() ? 0.6 : 0.0);
        if (safe.lengthSqr() > 1e-12) caster.setPos(caster.position().add(safe));
        // Navigation and move control are halted every tick so the mob's AI does not pull it off
        // the scripted path.
        if (caster instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.getMoveControl().setWait();
        }
        // hurtMarked makes the server push the new position and motion to clients right away.
        caster.hurtMarked = true;
    }

    // ---------- lifecycle ----------

    private static boolean moves(HozukimaruMoves.Clip clip) {
        // A clip moves the body if it has any travel keys or lifts.
        return clip != null && (!clip.travel().isEmpty() || HozukimaruMoves.lifts(clip));
    }

    private static void abort(ServerLevel level, LivingEntity caster, Run run) {
        // Marking ended first keeps the run out of recastOf, busy and the damage hooks even when
        // the caster is gone.
        run.ended = true;
        if (caster == null) return;
        long tick = level != null ? level.getGameTime() : caster.level().getGameTime();
        cue(caster, HozukiMovePayload.end(caster.getId(), run.castId, run.move.ordinal(), tick));
        // Only an abort inside the clip stops the animation and frees the body; after the clip
        // there is nothing left to stop.
        if (run.move != HozukimaruMoves.Move.BANKAI_RELEASE && run.lastTick < run.clipTicks) {
            // Leaving the clip early: stop the animation and release the body.
            if (caster instanceof ServerPlayer player) {
                BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0f);
                CasterControl.release(player);
            } else if (caster instanceof KendoCaster.Npc k) k.holdKendoFacing(caster.getYRot(), 0);
        }
        // Only NPC aborts free a held bind and cancel a live telegraph.
        if (run.npc && level != null) releaseHold(level, run);
        if (run.npc && run.tellId != 0L && level != null) {
            GroundTelegraph.cancel(level, caster, run.tellId);
            run.tellId = 0L;
        }
        finish(caster, run);
    }

    /** Frees an entity still held by an aborted bind. */
    private static void releaseHold(ServerLevel level, Run run) {
        // Only a bind still in force is released. Hard control is cleared only when it ends no
        // later than one tick after this bind, so longer control from another source stays.
        if (run.boundId != null && level.getGameTime() < run.boundUntil) {
            LivingEntity bound = living(level, run.boundId);
            run.boundId = null;
            if (bound != null && CombatControlService.getControlUntil(bound, CombatControlType.HARD_CC)
                    <= run.boundUntil + 1L) {
                CombatControlService.clearType(bound, CombatControlType.HARD_CC);
            }
        }
    }

    private static void endQuietly(LivingEntity caster, Run run) {
        // Ends the run without an end cue or animation stop, for handing over to a follow-up clip.
        run.ended = true;
        finish(caster, run);
    }

    private static void finish(LivingEntity caster, Run run) {
        // Restores gravity held by the clip; the run itself stays marked as it is.
        if (caster == null) return;
        if (run.gravityHeld) {
            caster.setNoGravity(false);
            run.gravityHeld = false;
        }
        caster.resetFallDistance();
    }

    // ---------- move logic ----------

    private static void step(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Runs the hit logic for each move; moves not listed, such as the releases, only animate
        // and move.
        switch (run.move) {
            case LUNGE -> lunge(level, caster, run, t);
            case SAKERO -> sakero(level, caster, run, t);
            case GROUND_RIP -> groundRip(level, caster, run, t);
            case HUNDRED_THRUSTS -> hundredThrusts(level, caster, run, t);
            case VAULT_CRASH -> vaultCrash(level, caster, run, t);
            case REJOIN -> rejoin(level, caster, run, t);
            case TASSEL_LEAP -> tasselLeap(level, caster, run, t);
            case CHAIN_BIND -> chainBind(level, caster, run, t);
            case WINDMILL -> windmill(level, caster, run, t);
            case CHAIN_CATCH -> chainCatch(level, caster, run, t);
            case RISING -> rising(level, caster, run, t);
            case SPADE_DROP -> spadeDrop(level, caster, run, t);
            case WHEEL -> wheel(level, caster, run, t);
            case ONSLAUGHT -> onslaught(level, caster, run, t);
            case FINALE -> finale(level, caster, run, t);
            case REBOUND -> rebound(level, caster, run, t);
            case REEL -> reel(level, caster, run, t);
            default -> { }
        }
    }

    /** Lunge: a forward thrust around its hit beat; the first hit opens the rebound window. */
    private static void lunge(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The lunge hits over five ticks, from three before its beat to one after, along a capsule
        // from 1.5 blocks behind the chest to the blade tip. fresh stops repeats across those
        // ticks.
        int hit = run.hit(0);
        if (t < hit - 3 || t > hit + 1) return;
        Vec3 chest = chest(caster);
        Vec3 tip = chest.add(run.travelDir.scale(reach(run, t, 2.8)));
        for (LivingEntity e : capsule(level, caster, chest.subtract(run.travelDir.scale(1.5)), tip, 1.0)) {
            if (!run.fresh(0, e) || !strike(level, caster, run, e, LUNGE_DAMAGE, 0)) continue;
            hitstun(caster, e, 8);
            // Only the first connecting entity opens the window. Example: a hit at tick 10 sets
            // recastUntil to now plus 30 and runTicks to at least 40, keeping the run alive for
            // recastOf after the clip.
            if (run.firstHitId == null) {
                run.firstHitId = e.getUUID();
                run.recastUntil = level.getGameTime() + REBOUND_WINDOW;
                run.runTicks = Math.max(run.clipTicks, t + REBOUND_WINDOW);
                if (run.npc) run.followAt = t + NPC_REBOUND_AFTER;
            }
        }
    }

    /** Rebound: three forward strikes; only the last one knocks back. */
    private static void rebound(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Each of the three beats fires once, hitting a 1.8-radius sphere 2.2 blocks ahead of the
        // chest.
        for (int i = 0; i < REBOUND_DAMAGE.length; i++) {
            if (t != run.hit(i) || !run.once(i)) continue;
            Vec3 at = chest(caster).add(run.travelDir.scale(2.2));
            for (LivingEntity e : sphere(level, caster, at, 1.8)) {
                if (!strike(level, caster, run, e, REBOUND_DAMAGE[i], i)) continue;
                if (i == REBOUND_DAMAGE.length - 1) {
                    knock(e, run.travelDir, 0.85, 0.22);
                    hitstun(caster, e, 12);
                } else {
                    hitstun(caster, e, 8);
                }
            }
        }
    }

    /** Sakero: a forward thrust that adds blood-loss stacks. */
    private static void sakero(ServerLevel level, LivingEntity caster, Run run, int t) {
        // A capsule from 0.4 ahead of the chest to the tip, 1.4 thick; every struck entity also
        // takes the blood-loss stacks.
        if (t != run.hit(0) || !run.once(0)) return;
        Vec3 chest = chest(caster);
        for (LivingEntity e : capsule(level, caster, chest.add(run.travelDir.scale(0.4)),
                chest.add(run.travelDir.scale(reach(run, t, 4.2))), 1.4)) {
            if (!strike(level, caster, run, e, SAKERO_DAMAGE, 0)) continue;
            for (int i = 0; i < SAKERO_BLEED_STACKS; i++) SenbonzakuraBloodLossHelper.addStack(e, caster);
            hitstun(caster, e, 8);
        }
    }

    /** Ground rip: a low lane ahead that launches what it hits and gouges the ground (players only). */
    private static void groundRip(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The lane runs from 1 to 5 blocks ahead at 0.8 above the feet, 1.5 thick. Entities hit
        // are launched by AirHoldService.
        if (t != run.hit(0) || !run.once(0)) return;
        Vec3 feet = caster.position();
        Vec3 from = feet.add(run.travelDir.scale(1.0));
        Vec3 to = feet.add(run.travelDir.scale(5.0));
        for (LivingEntity e : capsule(level, caster,
                from.add(0.0, 0.8, 0.0), to.add(0.0, 0.8, 0.0), 1.5)) {
            if (!strike(level, caster, run, e, GROUND_RIP_DAMAGE, 0)) continue;
            AirHoldService.launch(caster, e, 2.4, 5, 14, "hozukimaru_ground_rip", null);
        }
        // The ground is probed from 1.5 blocks above both lane ends, and the gouge needs both ends
        // found and a player caster.
        Vec3 floor = MoveDestruction.ground(level, from.add(0.0, 1.5, 0.0), 4);
        Vec3 end = MoveDestruction.ground(level, to.add(0.0, 1.5, 0.0), 4);
        if (run.npc || floor == null || end == null) return;
        MoveDestruction.gouge(level, caster, "hozukimaru_ground_rip", run.startTick,
                floor, end, 1.6, 1);
    }

    /** Hundred Thrusts: lane thrusts, then a smash ahead, then a wide sweep. */
    private static void hundredThrusts(ServerLevel level, LivingEntity caster, Run run, int t) {
        // All beats but the last two are lane thrusts; the second-to-last is a smash 3 blocks
        // ahead; the last is a sweep.
        int[] hits = run.clip == null ? new int[0] : run.clip.hitTicks();
        for (int i = 0; i < hits.length; i++) {
            if (t != hits[i] || !run.once(i)) continue;
            Vec3 chest = chest(caster);
            if (i < hits.length - 2) {
                for (LivingEntity e : capsule(level, caster, chest,
                        chest.add(run.travelDir.scale(reach(run, t, 4.5))), 1.0)) {
                    if (!strike(level, caster, run, e, THRUST_DAMAGE, i)) continue;
                    hitstun(caster, e, 6);
                }
            } else if (i == hits.length - 2) {
                for (LivingEntity e : sphere(level, caster, chest.add(run.travelDir.scale(3.0)), 1.8)) {
                    if (!strike(level, caster, run, e, THRUST_SMASH, i)) continue;
                    hitstun(caster, e, 8);
                }
            } else {
                // A half-angle of 100 degrees covers 200 degrees, so the sweep also reaches
                // slightly behind the caster's sides.
                for (LivingEntity e : arc(level, caster, caster.position(), run.yaw, 4.5, 100.0, 3.0)) {
                    if (!strike(level, caster, run, e, THRUST_SWEEP, i)) continue;
                    knock(e, horizontal(e.position().subtract(caster.position())), 0.9, 0.3);
                    hitstun(caster, e, 16);
                }
            }
        }
    }

    /** Vault crash: an impact in front, a knockback ring around it, and a ground slam (players only). */
    private static void vaultCrash(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The impact sphere sits 1.2 blocks ahead, raised 0.6; entities struck there are collected
        // so the ring does not hit them a second time.
        if (t != run.hit(0) || !run.once(0)) return;
        double radius = 2.2;
        Vec3 at = caster.position().add(run.travelDir.scale(1.2));
        Set<UUID> crashed = new HashSet<>();
        for (LivingEntity e : sphere(level, caster, at.add(0.0, 0.6, 0.0), radius)) {
            if (strike(level, caster, run, e, VAULT_CRASH, 0)) {
                crashed.add(e.getUUID());
                hitstun(caster, e, 10);
            }
        }
        // The ring runs from the impact radius of 2.2 out to 5, within 2.5 in height, and knocks
        // outward from the impact.
        for (LivingEntity e : ring(level, caster, at, radius, 5.0, 2.5)) {
            if (!crashed.contains(e.getUUID())
                    && strike(level, caster, run, e, VAULT_RING, 0)) {
                knock(e, horizontal(e.position().subtract(at)), 0.6, 0.25);
            }
        }
        Vec3 floor = MoveDestruction.ground(level, at.add(0.0, 1.5, 0.0), 4);
        // Terrain is slammed only for player casts and only when a floor was found within 4
        // blocks.
        if (run.npc || floor == null) return;
        MoveDestruction.slam(level, caster, "hozukimaru_vault_crash", run.startTick,
                floor, radius, 1, 4, 3.5);
    }

    /** Rejoin: a forward strike that knocks back. */
    private static void rejoin(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Single forward beat; the capsule reaches the blade tip with a fallback of 3.2.
        if (t != run.hit(0) || !run.once(0)) return;
        Vec3 chest = chest(caster);
        for (LivingEntity e : capsule(level, caster, chest, chest.add(run.travelDir.scale(reach(run, t, 3.2))), 1.3)) {
            if (!strike(level, caster, run, e, REJOIN_DAMAGE, 0)) continue;
            knock(e, run.travelDir, 0.9, 0.25);
            hitstun(caster, e, 8);
        }
    }

    /** Tassel leap: a hit around the landing spot, then a forward thrust. */
    private static void tasselLeap(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The first beat hits a sphere 1.8 blocks ahead around the landing, the second a capsule
        // to the tip; both use hitstun instead of knockback.
        if (t == run.hit(0) && run.once(0)) {
            for (LivingEntity e : sphere(level, caster, caster.position()
                    .add(run.travelDir.scale(1.8)).add(0.0, 0.8, 0.0), 2.0)) {
                if (strike(level, caster, run, e, LEAP_DAMAGE[0], 0)) hitstun(caster, e, 8);
            }
        }
        if (t == run.hit(1) && run.once(1)) {
            Vec3 chest = chest(caster);
            for (LivingEntity e : capsule(level, caster, chest, chest.add(run.travelDir.scale(reach(run, t, 5.0))), 1.2)) {
                if (strike(level, caster, run, e, LEAP_DAMAGE[1], 1)) hitstun(caster, e, 6);
            }
        }
    }

    /** Chain bind: binds the picked target (or the nearest in the lane) and opens the reel window. */
    private static void chainBind(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Runs every tick, so an expired bind clears boundId even after the beat, which closes the
        // reel window in recastOf.
        if (run.boundId != null && level.getGameTime() >= run.boundUntil) run.boundId = null;
        if (t != run.hit(0) || !run.once(0)) return;
        Vec3 chest = chest(caster);
        // NPC binds ignore the cast target and always take the nearest entity in the lane.
        LivingEntity target = run.npc ? null : living(level, run.targetId);
        // A player's pick must still be valid, within 7.5 blocks, roughly in front (dot product of
        // at least 0.3, about 72 degrees off the facing), and visible.
        if (target != null && (!valid(caster, target)
                || target.position().distanceTo(caster.position()) > 7.5
                || horizontal(target.position().subtract(caster.position())).normalize().dot(run.travelDir) < 0.3
                || !caster.hasLineOfSight(target))) {
            target = null; // out of range, behind, or hidden
        }
        if (target == null) {
            double best = Double.MAX_VALUE;
            // Fallback: the closest entity by distance in a 6.5-block capsule, 1.0 thick.
            for (LivingEntity e : capsule(level, caster, chest, chest.add(run.travelDir.scale(6.5)), 1.0)) {
                double d = e.distanceToSqr(caster);
                if (d < best) { best = d; target = e; }
            }
        }
        // The bind only takes hold when the damage goes through; a blocked hit opens no window.
        if (target == null || !strike(level, caster, run, target, BIND_DAMAGE, 0)) return;
        CombatControlService.applyHardCc(caster, target, BIND_TICKS, true, "hozukimaru_chain_bind");
        run.boundId = target.getUUID();
        run.boundUntil = level.getGameTime() + BIND_TICKS;
        // The run is kept until the bind ends so recastOf and followUp can still find it.
        run.runTicks = Math.max(run.clipTicks, t + BIND_TICKS);
        if (run.npc) run.followAt = t + NPC_REEL_AFTER;
        cue(caster, HozukiMovePayload.event(7, caster.getId(),
                run.castId, run.move.ordinal(), level.getGameTime(), target.position(), target.getId(), BIND_TICKS));
    }

    /** Reel: pulls the bound target in front of the caster, then strikes and launches it. */
    private static void reel(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The reel's target is the bound entity that recast or followUp passed to start.
        LivingEntity target = living(level, run.targetId);
        if (target == null || !valid(caster, target)) return;
        int from = 2;
        int to = 6;
        // On tick 2 the pull start is recorded and the target is held until two ticks past the
        // strike beat.
        if (t == from) {
            run.reelFrom = target.position();
            CombatControlService.applyHardCc(caster, target, run.hit(0) - from + 2, true, "hozukimaru_reel");
        }
        if (t > from && t <= to && run.reelFrom != null) {
            // The destination is 1.5 blocks in front of the caster, never more than half a block
            // lower than where the target started.
            Vec3 dest = caster.position().add(run.travelDir.scale(1.5));
            dest = new Vec3(dest.x, Math.max(dest.y, run.reelFrom.y - 0.5), dest.z);
            // Ticks 3 to 6 map to 0.25 to 1.0 before easing, so the pull ends exactly at the
            // destination on tick 6.
            double u = HozukimaruMoves.ease((t - from) / (double) (to - from));
            pull(level, target, run.reelFrom.add(dest.subtract(run.reelFrom).scale(u)));
        }
        // The strike lands only if the pull brought the target within 3.8 blocks.
        if (t == run.hit(0) && run.once(0) && target.distanceTo(caster) < 3.8) {
            if (strike(level, caster, run, target, REEL_DAMAGE, 0)) {
                AirHoldService.launch(caster, target, 2.4, 4, 14, "hozukimaru_reel", null);
            }
        }
    }

    /**
     * Windmill: while spinning it destroys projectiles near the caster; the spin passes hit a
     * ring around the body and the last beat is a forward lash.
     */
    private static void windmill(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The same window is used in onIncomingDamage.
        if (t >= SPIN_FROM && t <= SPIN_TO) {
            // Only other entities' projectiles count, and the box query is refined to a true
            // sphere of SPIN_SHIELD around the chest.
            Vec3 chest = chest(caster);
            double guard = SPIN_SHIELD;
            for (Projectile p : level.getEntitiesOfClass(Projectile.class,
                    new AABB(chest, chest).inflate(guard),
                    x -> x.isAlive() && x.getOwner() != caster)) {
                if (p.position().distanceTo(chest) > guard) continue;
                cue(caster, HozukiMovePayload.event(8,
                        caster.getId(), run.castId, run.move.ordinal(), level.getGameTime(),
                        p.position(), -1, 0.0));
                p.discard();
            }
        }
        // Every beat but the last is a spin pass on a ring of 3.6 around the body; the last is the
        // forward lash.
        int[] hits = run.clip == null ? new int[0] : run.clip.hitTicks();
        for (int i = 0; i < hits.length; i++) {
            if (t != hits[i] || !run.once(i)) continue;
            if (i < hits.length - 1) {
                for (LivingEntity e : ring(level, caster, caster.position(), 0.0, 3.6, 3.0)) {
                    if (!strike(level, caster, run, e, WINDMILL_PASS, i)) continue;
                    hitstun(caster, e, 4);
                }
            } else {
                Vec3 chest = chest(caster);
                for (LivingEntity e : capsule(level, caster, chest,
                        chest.add(run.travelDir.scale(reach(run, t, 5.5))), 1.4)) {
                    if (!strike(level, caster, run, e, WINDMILL_LASH, i)) continue;
                    knock(e, run.travelDir, 0.7, 0.2);
                    hitstun(caster, e, 10);
                }
            }
        }
    }

    /**
     * The second-to-last beat is the last spin pass; with fewer than two beats tick 29 is used.
     */
    private static int lastSpinPass(Run run) {
        int[] hits = run.clip == null ? new int[0] : run.clip.hitTicks();
        return hits.length >= 2 ? hits[hits.length - 2] : 29;
    }

    /**
     * Windmill recast: skips the remaining spin passes in 3-tick steps, marks the skipped beats
     * as done and seeks the animation forward to the lash.
     */
    private static void lashNow(ServerLevel level, ServerPlayer caster, Run run) {
        // The skip is a multiple of 3 that stops short of the last pass. Example: at tick 10 with
        // the last pass at 25, (25 - 1 - 10) / 3 = 4 gives a skip of 12.
        int t = (int) (level.getGameTime() - run.startTick);
        int last = lastSpinPass(run);
        int skip = Math.max(0, 3 * ((last - 1 - t) / 3));
        // Too late to skip anything: nothing changes and seeked stays false, yet recast still
        // reports success.
        if (skip <= 0) return;
        int[] hits = run.clip.hitTicks();
        for (int i = 0; i < hits.length; i++) {
            if (hits[i] > t && hits[i] <= t + skip) run.done.add(i); // skipped passes never hit
        }
        // Moving startTick back and lastTick forward by the same amount jumps the relative clock
        // without the tick loop replaying the skipped ticks or their sounds.
        run.startTick -= skip;
        run.lastTick += skip;
        run.seeked = true;
        // Lock and freeze cover only the remainder of the clip, at least one tick.
        int left = Math.max(1, run.clipTicks - (t + skip));
        CombatControlService.lockAbilities(caster, left);
        CasterControl.freeze(caster, left, 0);
        // The animation is resent with the shifted start so clients seek to the same point, and
        // the seek cue does the same for the move's effects.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, run.move.clip,
                run.clipTicks, false, 1.0f, run.startTick);
        cue(caster, HozukiMovePayload.seek(caster.getId(), run.castId,
                run.move.ordinal(), run.startTick));
    }

    /** Chain catch: slams the caught attacker, or strikes ahead when nothing was caught. */
    private static void chainCatch(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The caught entity must still be within 6 blocks when the beat lands; otherwise the catch
        // whiffs into a sphere 2.5 ahead.
        if (t != run.hit(0) || !run.once(0)) return;
        LivingEntity caught = living(level, run.caughtId);
        if (caught != null && caught.distanceTo(caster) < 6.0) {
            if (strike(level, caster, run, caught, CATCH_SLAM, 0)) {
                knock(caught, horizontal(caught.position().subtract(caster.position())), 1.0, 0.35);
                hitstun(caster, caught, 10);
            }
        } else {
            for (LivingEntity e : sphere(level, caster, chest(caster).add(run.travelDir.scale(2.5)), 1.8)) {
                if (strike(level, caster, run, e, CATCH_WHIFF, 0)) {
                    knock(e, run.travelDir, 0.6, 0.2);
                }
            }
        }
    }

    /** Rising: a forward arc that launches what it hits. */
    private static void rising(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Arc of 60 degrees either side, radius scaled by the Bankai size; hits are launched
        // higher and longer than Ground Rip's.
        if (t != run.hit(0) || !run.once(0)) return;
        double f = size(run, caster);
        for (LivingEntity e : arc(level, caster, caster.position(), run.yaw, 4.5 * f, 60.0, 5.0)) {
            if (strike(level, caster, run, e, RISING_DAMAGE, 0)) {
                AirHoldService.launch(caster, e, 3.2, 5, 16, "hozukimaru_rising", null);
            }
        }
    }

    /**
     * Spade drop. For players, an airborne target makes the drop steer toward it between 0.2 s
     * and 0.6 s; a homing drop that ends near the target slams it down. Otherwise it is a
     * ground impact in front with a crater (players only).
     */
    private static void spadeDrop(ServerLevel level, LivingEntity caster, Run run, int t) {
        // From 0.2 s to 0.6 s, ticks 4 to 12, a player's drop starts homing once the target is
        // more than 0.8 above the ground and not on it; once homing it keeps steering even after
        // the target lands.
        LivingEntity tgt = living(level, run.targetId);
        double s = t / 20.0;

        if (!run.npc && tgt != null && valid(caster, tgt) && s >= 0.2 && s <= 0.6) {
            boolean up = !tgt.onGround() && tgt.getY() - groundY(level, tgt.position()) > 0.8;
            if (up || run.homing) {
                run.homing = true;
                // Steer horizontally toward the target's current spot.
                Vec3 to = horizontal(tgt.position().subtract(caster.position()));
                if (to.lengthSqr() > 1e-4) {
                    run.travelDir = to.normalize();
                    run.yaw = yawTo(caster.position(), tgt.position(), run.yaw);
                    // Travel still left on the clip's curve from now to 0.9 s.
                    double left = HozukimaruMoves.travelAt(run.clip, 0.9) - HozukimaruMoves.travelAt(run.clip, s);
                    // The stretch is chosen so the remaining travel covers the distance minus one
                    // block. Example: 4 blocks away with 2.0 travel left gives 1.5; 6 blocks gives
                    // 2.5, the upper clamp.
                    run.travelScale = Math.clamp((to.length() - 1.0) / Math.max(0.1, left), 0.0, 2.5);
                    aimHoming(level, caster, run, tgt, s, left);
                }
            }
        }

        if (t != run.hit(0) || !run.once(0)) return;
        double f = size(run, caster);
        // A homing drop catches the target when it is within 2.5 times the size horizontally and 4
        // blocks vertically.
        if (run.homing && tgt != null && valid(caster, tgt)
                && horizontal(tgt.position().subtract(caster.position())).length() < 2.5 * f
                && Math.abs(tgt.getY() - caster.getY()) < 4.0) {
            if (strike(level, caster, run, tgt, SPADE_DAMAGE, 0)) {
                // Horizontal motion is cut to 20% and vertical set to -1.4, driving the target
                // into the ground.
                tgt.setDeltaMovement(tgt.getDeltaMovement().x * 0.2, -1.4,
                        tgt.getDeltaMovement().z * 0.2);
                tgt.hurtMarked = true; // slammed down
                hitstun(caster, tgt, 12);
            }
            return; // a caught target gets no ground impact
        }
        // The normal impact is 1 block ahead with radius 3 times the size; the crater is for
        // players only.
        Vec3 at = caster.position().add(run.travelDir.scale(1.0));
        for (LivingEntity e : sphere(level, caster, at.add(0.0, 0.6, 0.0), 3.0 * f)) {
            if (!strike(level, caster, run, e, SPADE_DAMAGE, 0)) continue;
            knock(e, horizontal(e.position().subtract(at)), 0.5, 0.3);
            hitstun(caster, e, 10);
        }
        Vec3 floor = MoveDestruction.ground(level, at.add(0.0, 1.5, 0.0), 4);
        if (run.npc || floor == null) return;
        MoveDestruction.crater(level, caster, "hozukimaru_spade_drop", run.startTick, floor, 2.8, 2);
    }

    /**
     * Re-derives the run's origin from the predicted landing and broadcasts the new aim, but only
     * when the yaw or the landing moved noticeably since the last broadcast.
     */
    private static void aimHoming(ServerLevel level, LivingEntity caster, Run run,
                                  LivingEntity target, double s, double left) {
        // The landing is the body plus the rest of the stretched travel. The origin is placed so
        // that replaying the clip's travel up to the hit beat ends there, keeping the run's
        // original height.
        Vec3 landing = caster.position().add(run.travelDir.scale(left * run.travelScale));
        double hitS = run.hit(0) / 20.0;
        Vec3 origin = landing.subtract(run.travelDir.scale(HozukimaruMoves.travelAt(run.clip, hitS)));
        origin = new Vec3(origin.x, run.origin.y, origin.z);
        // The first call always broadcasts; later calls only when the aim moved past AIM_TURN_DEG
        // or AIM_SHIFT.
        boolean track = run.aimYaw == null;
        if (!track && Math.abs(Mth.wrapDegrees(run.yaw - run.aimYaw)) < AIM_TURN_DEG
                && run.aimLanding != null && run.aimLanding.distanceTo(landing) < AIM_SHIFT) return;
        run.aimYaw = run.yaw;
        run.aimLanding = landing;
        run.origin = origin;
        run.targetEntityId = target.getId();
        cue(caster, HozukiMovePayload.aim(caster.getId(), run.castId,
                run.move.ordinal(), level.getGameTime(), origin, run.yaw,
                target.position(), target.getId()));
    }

    /**
     * Wheel: spin passes around the body, a slam in front, then an eruption ring around the slam.
     * NPCs show a ground telegraph shortly before the slam.
     */
    private static void wheel(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The crest grows every spin tick, independent of whether anything is hit.
        if (t >= WHEEL_SPIN_FROM && t <= WHEEL_SPIN_TO) addCrest(caster, HozukimaruCrest.spinTick());
        int[] hits = run.clip == null ? new int[0] : run.clip.hitTicks();
        double f = size(run, caster);
        // The telegraph appears 12 ticks before the slam and lasts until it, at least 1 tick.
        if (run.npc && !run.slamTold && hits.length > 0 && t >= hits[hits.length - 1] - WHEEL_SLAM_TELL) {
            run.slamTold = true;
            // Capping sizeCap at the shown size keeps the slam and eruption from growing with
            // crest gained after the telegraph.
            run.sizeCap = Math.min(run.sizeCap, f); // the slam never outgrows its telegraph
            Vec3 impact = caster.position().add(run.travelDir.scale(3.0));
            run.tellId = GroundTelegraph.show(level, caster, TelegraphShape.circle(impact, wheelSlamRadius(f)),
                    Math.max(1, hits[hits.length - 1] - t), 6);
        }
        for (int i = 0; i < hits.length; i++) {
            if (t != hits[i] || !run.once(i)) continue;
            if (i < hits.length - 1) {
                boolean landed = false;
                for (LivingEntity e : ring(level, caster, caster.position(), 0.0, 4.5 * f, 3.0)) {
                    // Spin passes skip strike's per-beat crest gain; a pass that lands on anything
                    // grants 0.05 once instead.
                    if (!strike(level, caster, run, e, WHEEL_PASS_DAMAGE, i, false)) continue;
                    landed = true;
                    hitstun(caster, e, 5);
                }
                if (landed) addCrest(caster, 0.05f);
            } else {
                // Stored for the eruption three ticks later.
                run.impact = caster.position().add(run.travelDir.scale(3.0));
                for (LivingEntity e : sphere(level, caster, run.impact.add(0.0, 0.6, 0.0), 2.5 * f)) {
                    if (strike(level, caster, run, e, WHEEL_SLAM, i)) hitstun(caster, e, 12);
                }
                Vec3 floor = MoveDestruction.ground(level, run.impact.add(0.0, 1.5, 0.0), 4);
                if (!run.npc && floor != null) {
                    MoveDestruction.slam(level, caster, "hozukimaru_wheel", run.startTick, floor, 3.0, 2, 5, 4.5);
                }
            }
        }
        // Key 100 fires the eruption once, ring from 2.5 to 5.5 times the size around the slam,
        // sent with beat index hits.length so clients see a separate beat.
        if (hits.length > 0 && t == hits[hits.length - 1] + 3 && run.impact != null && run.once(100)) {
            for (LivingEntity e : ring(level, caster, run.impact, 2.5 * f, 5.5 * f, 3.0)) {
                if (strike(level, caster, run, e, WHEEL_ERUPTION, hits.length)) {
                    knock(e, horizontal(e.position().subtract(run.impact)), 0.3, 0.55);
                }
            }
        }
    }

    /** Onslaught: forward cleaves, then a final thrust that knocks back. */
    private static void onslaught(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Cleaves use a 70-degree half-angle arc of 4.5 times the size; the final thrust is a
        // capsule 5 times the size long and 1.8 times thick.
        int[] hits = run.clip == null ? new int[0] : run.clip.hitTicks();
        double f = size(run, caster);
        for (int i = 0; i < hits.length; i++) {
            if (t != hits[i] || !run.once(i)) continue;
            if (i < hits.length - 1) {
                for (LivingEntity e : arc(level, caster, caster.position(), run.yaw, 4.5 * f, 70.0, 4.0)) {
                    if (strike(level, caster, run, e, ONSLAUGHT_CLEAVE, i)) hitstun(caster, e, 8);
                }
            } else {
                Vec3 chest = chest(caster);
                for (LivingEntity e : capsule(level, caster, chest, chest.add(run.travelDir.scale(5.0 * f)),
                        1.8 * f)) {
                    if (!strike(level, caster, run, e, ONSLAUGHT_X, i)) continue;
                    knock(e, run.travelDir, 1.0, 0.3);
                    hitstun(caster, e, 12);
                }
            }
        }
    }

    /**
     * Finale: a main impact in front, two side strikes, two widening ground waves, and on the
     * form beat the Bankai shatters and ends.
     */
    private static void finale(ServerLevel level, LivingEntity caster, Run run, int t) {
        // After the shatter nothing more is done, while the run still plays out its clip.
        if (run.shattered) return;
        double f = size(run, caster);
        // The main impact sits 2 blocks ahead, radius 3 times the size; the terrain slam is for
        // players only.
        if (t == run.hit(0) && run.once(0)) {
            run.impact = caster.position().add(run.travelDir.scale(2.0));
            for (LivingEntity e : sphere(level, caster, run.impact.add(0.0, 0.8, 0.0), 3.0 * f)) {
                if (strike(level, caster, run, e, FINALE_CRESCENT, 0)) hitstun(caster, e, 16);
            }
            Vec3 floor = MoveDestruction.ground(level, run.impact.add(0.0, 1.5, 0.0), 5);
            if (!run.npc && floor != null) {
                MoveDestruction.slam(level, caster, "hozukimaru_finale", run.startTick, floor, 4.0, 2, 8, 6.0);
            }
        }
        // Side strikes and waves are placed around the main impact, so they skip if that beat
        // never ran.
        if (run.impact == null) return;
        if (t == run.hit(1) && run.once(1)) {
            Vec3 side = right(run.yaw).scale(2.5);
            for (Vec3 at : new Vec3[]{run.impact.add(side), run.impact.subtract(side)}) {
                for (LivingEntity e : sphere(level, caster, at.add(0.0, 0.8, 0.0), 2.2 * f)) {
                    // fresh stops an entity standing in both side spheres from being hit twice.
                    if (run.fresh(1, e) && strike(level, caster, run, e, FINALE_SIDES, 1)) hitstun(caster, e, 10);
                }
            }
        }
        if (t == run.hit(2) && run.once(2)) {
            // The two waves are rings widening from 2 to 4.5 and then 4 to 7 times the size,
            // lifting harder the second time.
            for (LivingEntity e : ring(level, caster, run.impact, 2.0 * f, 4.5 * f, 3.5)) {
                if (strike(level, caster, run, e, FINALE_WAVE, 2)) {
                    knock(e, horizontal(e.position().subtract(run.impact)), 0.3, 0.6);
                }
            }
        }
        if (t == run.hit(3) && run.once(3)) {
            for (LivingEntity e : ring(level, caster, run.impact, 4.0 * f, 7.0 * f, 3.5)) {
                if (strike(level, caster, run, e, FINALE_WAVE, 3)) {
                    knock(e, horizontal(e.position().subtract(run.impact)), 0.4, 0.7);
                }
            }
        }
        // The -2000 key shatters once: runTicks drops back to the clip, clients get the shatter
        // cue and the Bankai ends for player or NPC.
        if (t == HozukimaruMoves.formBeat(HozukimaruMoves.Move.FINALE) && run.once(-2000)) {
            run.shattered = true;
            run.runTicks = run.clipTicks;
            cue(caster, HozukiMovePayload.event(9, caster.getId(), run.castId, run.move.ordinal(),
                    level.getGameTime(), caster.position(), -1, 0.0));
            if (caster instanceof ServerPlayer player) {
                HozukimaruBankaiServer.endByFinale(player);
            } else {
                HozukimaruBankaiServer.endNpcByFinale(caster);
            }
        }
    }

    /**
     * Default strike that lets a Bankai beat add crest.
     */
    private static boolean strike(ServerLevel level, LivingEntity caster, Run run, LivingEntity target,
                                  float damage, int beat) {
        return strike(level, caster, run, target, damage, beat, true);
    }

    /**
     * Deals one hit scaled by the crest (Bankai), the NPC share or the release scaling, keeping
     * the target's motion. Returns whether the damage went through.
     */
    private static boolean strike(ServerLevel level, LivingEntity caster, Run run, LivingEntity target,
                                  float damage, int beat, boolean crestBeat) {
        // Example: a Bankai Finale crescent of 40 with crest factor 1.5 and NPC share 0.6 at
        // ability scale 1 deals 36; for players the crest-scaled value goes through ReleaseDamage
        // instead.
        if (target == null || !target.isAlive() || !valid(caster, target)) return false;
        boolean bankai = run.move.kit == HozukimaruMoves.Kit.BANKAI;
        float dealt = damage * (bankai ? HozukimaruCrest.factor(HozukimaruState.crest(caster)) : 1.0f);
        if (run.npc) {
            dealt *= npcShare(run.move) * (caster instanceof KendoCaster.Npc npc ? npc.abilityDamageScale() : 1.0f);
        } else {
            dealt = ReleaseDamage.scale(caster, SOURCE, releaseKey(run.move), dealt);
        }
        float amount = dealt;
        // Clearing invulnerability lets back-to-back beats register even within vanilla's hurt
        // cooldown.
        target.invulnerableTime = 0;
        // The motion is saved and put back after the hurt call, so vanilla knockback from the
        // damage is discarded and callers apply their own through knock.
        Vec3 motion = target.getDeltaMovement();
        boolean hit;
        if (run.move == HozukimaruMoves.Move.SAKERO) {
            DamageSource source = sakeroSource(level, caster);
            // Sakero's hits go through ParryService.unparryable; both paths mute the hurt sound.
            hit = ParryService.unparryable(() -> AbilityHurtSound.muted(() -> target.hurtServer(level, source,
                    amount)));
        } else {
            DamageSource source = KendoCaster.damageSource(caster);
            hit = AbilityHurtSound.muted(() -> target.hurtServer(level, source, amount));
        }
        target.setDeltaMovement(motion);
        target.hurtMarked = true;
        // A hit that did not go through leaves no tag, cue or crest gain.
        if (!hit) return false;
        // The last Hozukimaru move to hit is kept in the target's persistent data.
        target.getPersistentData().putString("bc_last_hozuki_hit", run.move.id);
        cue(caster, HozukiMovePayload.hit(caster.getId(), run.castId, run.move.ordinal(), level.getGameTime(),
                centerOf(target), target.getId(), beat));
        // The 5000 offset keys crest gain per beat, so a beat adds 0.04 once however many entities
        // it hits.
        if (bankai && crestBeat && run.once(5000 + beat)) addCrest(caster, 0.04f);
        return true;
    }

    /** Key a move's damage is scaled under. */
    private static String releaseKey(HozukimaruMoves.Move move) {
        // Follow-ups scale under their opener's key; moves not listed use their own id.
        return switch (move) {
            case LUNGE, REBOUND -> "lunge";
            case SAKERO -> "sakero";
            case GROUND_RIP -> "ground_rip";
            case HUNDRED_THRUSTS -> "hundred_thrusts";
            case VAULT_CRASH -> "vault_crash";
            case REJOIN -> "rejoin";
            case TASSEL_LEAP -> "tassel_leap";
            case CHAIN_BIND, REEL -> "chain_bind";
            case WINDMILL -> "windmill";
            case CHAIN_CATCH -> "chain_catch";
            case RISING -> "rising_guandao";
            case SPADE_DROP -> "spade_drop";
            case WHEEL -> "dragon_wheel";
            case ONSLAUGHT -> "twin_blade_onslaught";
            case FINALE -> "ryumon_finale";
            default -> move.id;
        };
    }

    /** Sakero's own damage type, or the caster's usual source if it is not registered. */
    private static DamageSource sakeroSource(ServerLevel level, LivingEntity caster) {
        // A missing registry entry throws, which is caught and turned into the kendo source.
        try {
            Holder.Reference<DamageType> type = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(SAKERO_TYPE);
            return new DamageSource(type, caster, caster);
        } catch (RuntimeException missing) {
            return KendoCaster.damageSource(caster);
        }
    }

    private static void hitstun(LivingEntity caster, LivingEntity target, int ticks) {
        // Dead targets and non-positive durations are ignored.
        if (target == null || !target.isAlive() || ticks <= 0) return;
        CombatControlService.apply(caster, target, CombatControlRequest.hitstun(ticks).source(SOURCE).build());
    }

    private static void knock(LivingEntity e, Vec3 way, double horizontal, double up) {
        // Adds to current velocity; a zero horizontal direction leaves only the upward part.
        Vec3 flat = horizontal(way);
        flat = flat.lengthSqr() < 1e-06 ? Vec3.ZERO : flat.normalize();
        e.setDeltaMovement(e.getDeltaMovement().add(flat.scale(horizontal)).add(0.0, up, 0.0));
        e.hurtMarked = true;
    }

    /** Moves the target toward a point as far as collision allows. */
    private static void pull(ServerLevel level, LivingEntity target, Vec3 to) {
        // The target moves only as far as collision allows, with 0.6 step-up.
        Vec3 safe = RootMotionMover.resolve(target, target.getBoundingBox(), to.subtract(target.position()), 0.6);
        Vec3 at = target.position().add(safe);
        if (target instanceof ServerPlayer player) {
            // Players are teleported with rotation flagged as relative, keeping their view; others
            // are set in place.
            player.teleportTo(level, at.x, at.y, at.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0f, 0.0f, false);
        } else {
            target.setPos(at.x, at.y, at.z);
        }
        target.setDeltaMovement(Vec3.ZERO);
        target.resetFallDistance();
        target.hurtMarked = true;
    }

    /** Forward reach of the blade tip at this tick, clamped around the fallback. */
    private static double reach(Run run, int t, double fallback) {
        // Without a tip track the fallback reach is used. Example: fallback 2.8 clamps the result
        // to between 1.68 and 4.48.
        double[] tip = HozukimaruTracks.point(run.move.clip, "tip", t / 20.0);
        if (tip == null) return fallback;
        // The tip's forward offset has the body's own stretched travel subtracted, measuring reach
        // from where the body now is.
        double ahead = -tip[2] / 16.0 - HozukimaruMoves.travelAt(run.clip, t / 20.0) * run.travelScale;
        return Math.clamp(ahead + 0.4, fallback * 0.6, fallback * 1.6);
    }

    /** True while the caster has a move (other than the Bankai release) inside its clip. */
    private static boolean busy(LivingEntity caster) {
        // The Bankai release never counts as busy, so moves can be cast during it.
        long now = caster.level().getGameTime();
        for (Run other : RUNS) {
            if (other.caster.equals(caster.getUUID()) && other.move != HozukimaruMoves.Move.BANKAI_RELEASE
                    && other.inClip(now)) return true;
        }
        return false;
    }

    private static double factor(LivingEntity caster) {
        return HozukimaruCrest.factor(HozukimaruState.crest(caster));
    }

    /** The crest size factor, capped by the run's size cap. */
    private static double size(Run run, LivingEntity caster) {
        // Bankai shapes grow with the crest, but never past a told or telegraphed size.
        return Math.min(factor(caster), run.sizeCap);
    }

    // ---------- form + state ----------

    private static void setForm(LivingEntity wielder, HozukimaruState.Form form) {
        Snapshot before = HozukimaruState.get(wielder);
        // Setting the same form does nothing, avoiding a needless broadcast.
        if (before.form() == form) return;
        put(wielder, before.withForm(form));
        // The kit, and so the cooldown domain, can change with the form.
        if (wielder instanceof ServerPlayer player) syncCooldowns(player);
    }

    private static void put(LivingEntity wielder, Snapshot snapshot) {
        // Stores the snapshot and broadcasts it to trackers and the wielder.
        HozukimaruState.put(wielder, snapshot);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(wielder,
                HozukiStatePayload.of(wielder.getId(), snapshot));
    }

    /** Shikai release: resets the state, announces the release clip and plays its sounds. */
    public static void onShikaiRelease(ServerPlayer player, boolean animate) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return;
        // Releasing Shikai resets the form and crest and resyncs cooldowns for the new kit.
        put(player, Snapshot.NONE);
        syncCooldowns(player);
        long now = level.getGameTime();
        // A fresh cast id is used though no Run is created; the last value tells clients whether
        // to animate.
        HozukiMovePayload cast = HozukiMovePayload.cast(player.getId(), CAST_IDS.getAndIncrement(),
                HozukimaruMoves.Move.SHIKAI_RELEASE.ordinal(), now, player.position(),
                player.getYRot(), HozukiMovePayload.NONE, -1, animate ? 1.0 : 0.0);
        cue(player, cast);
        // Play the clip's sound cues when animating, otherwise a single release sound.
        Vec3 at = player.position().add(0.0, 1.0, 0.0);
        List<HozukimaruSfx.Cue> clipCues = animate
                ? HozukimaruSfx.cues().clip(HozukimaruMoves.Move.SHIKAI_RELEASE.clip, null)
                : List.of();
        if (!clipCues.isEmpty()) {
            for (HozukimaruSfx.Cue c : clipCues) {
                // Cues at tick 0 or earlier play at once, later ones through the scheduler.
                if (c.tick() <= 0) HozukimaruSfx.play(level, at, c, false);
                else KendoScheduler.runLater(level, c.tick(),
                        () -> HozukimaruSfx.play(level, at, c, false));
            }
        } else {
            HozukimaruSfx.playOneShot(level, at, "release",
                    (delay, task) -> KendoScheduler.runLater(level, delay, task));
        }
    }

    /** Aborts the player's running casts except the Bankai release. */
    public static void endCasts(ServerPlayer player) {
        // Keeps the Bankai release running while aborting everything else.
        if (player == null) return;
        for (Run run : new ArrayList<>(RUNS)) {
            if (!run.caster.equals(player.getUUID()) || run.move == HozukimaruMoves.Move.BANKAI_RELEASE) continue;
            RUNS.remove(run);
            abort(player.level() instanceof ServerLevel level ? level : null, player, run);
        }
    }

    /** Bankai release starts in Spear form with an empty crest. */
    public static void onBankaiRelease(ServerPlayer player) {
        if (player == null) return;
        // Bankai starts in Spear form with crest 0.
        put(player, new Snapshot(HozukimaruState.Form.SPEAR, 0f));
    }

    public static void onBankaiSwap(ServerPlayer player) {
        // Only cooldowns change on a swap; form and crest stay.
        syncCooldowns(player);
    }

    /** Bankai end returns to the given form (Spear by default) with an empty crest. */
    public static void onBankaiEnd(ServerPlayer player, HozukimaruState.Form form) {
        if (player == null) return;
        // A null form means Spear, and the crest resets to 0.
        put(player, new Snapshot(form == null ? HozukimaruState.Form.SPEAR : form, 0f));
        syncCooldowns(player);
    }

    static void onNpcBankaiRelease(LivingEntity npc) {
        // NPCs start Bankai with a fully reset snapshot, unlike players.
        if (npc != null) put(npc, Snapshot.NONE);
    }

    public static void onNpcBankaiEnd(LivingEntity npc, HozukimaruState.Form form) {
        if (npc != null) put(npc, new Snapshot(form == null ? HozukimaruState.Form.SPEAR : form, 0f));
    }

    /** Drops the state of wielders that are gone or no longer hold the blade. */
    private static void tickStates(MinecraftServer server) {
        // Looks up players first, then any living entity with the id in any level; an id with no
        // living entity is dropped.
        for (UUID id : HozukimaruState.serverIds()) {
            LivingEntity wielder = server.getPlayerList().getPlayer(id);
            if (wielder == null) {
                for (ServerLevel level : server.getAllLevels()) {
                    if (level.getEntity(id) instanceof LivingEntity living
                            && living.isAlive() && !living.isRemoved()) { wielder = living; break; }
                }
                if (wielder == null) { HozukimaruState.clear(id); continue; }
            }
            // Holding the blade or, for players, any Bankai state keeps the snapshot.
            if (HozukimaruUtils.isHolding(wielder)
                    || (wielder instanceof ServerPlayer player
                            && HozukimaruBankaiServer.hasAnyState(player))) continue;
            boolean running = false;
            // A caster with an unended run keeps its state until the run is over.
            for (Run r : RUNS) running |= r.caster.equals(id) && !r.ended;
            if (!running) put(wielder, Snapshot.NONE);
        }
    }

    /** A player's landed melee hit in Bankai grows the crest. */
    public static void onMeleeHit(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null) return;
        // Only a landed melee hit while holding the Bankai adds crest.
        if (HozukimaruUtils.isHoldingBankai(player)) addCrest(player, 0.03f);
    }

    /** Windmill destroys incoming projectiles; chain catch catches a melee attacker. */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null) return;
        // An NPC blow absorbed by the Bankai server ends handling here.
        if (HozukimaruBankaiServer.absorbsNpcBlow(event)) return;
        if (RUNS.isEmpty() || !(event.getEntity() instanceof LivingEntity wielder)
                || !(wielder.level() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        long now = level.getGameTime();
        // Only the first matching run of this wielder acts; each branch breaks after cancelling
        // the damage.
        for (Run run : RUNS) {
            if (run.ended || !run.caster.equals(wielder.getUUID())) continue;
            int t = (int) (now - run.startTick);
            // Same window as windmill's own shield, so a projectile that reaches the body is
            // destroyed and its damage cancelled.
            if (run.move == HozukimaruMoves.Move.WINDMILL && t >= SPIN_FROM && t <= SPIN_TO
                    && direct instanceof Projectile p && p.getOwner() != wielder) {
                event.setCanceled(true);
                cue(wielder, HozukiMovePayload.event(8,
                        wielder.getId(), run.castId, run.move.ordinal(), now,
                        p.position(), -1, 0.0));
                p.discard();
                break;
            }
            // The catch needs an open window, a living attacker hitting directly and not with a
            // projectile, within 6 blocks inclusive, and a valid target; the blow itself is
            // cancelled.
            if (run.move == HozukimaruMoves.Move.CHAIN_CATCH && run.caughtId == null
                    && t >= CATCH_FROM && t <= CATCH_TO
                    && attacker instanceof LivingEntity on && on != wielder
                    && direct == attacker
                    && !source.is(DamageTypeTags.IS_PROJECTILE)
                    && !(on.distanceTo(wielder) > 6.0) && valid(wielder, on)) {
                event.setCanceled(true);
                catchBlow(level, wielder, run, on, t);
                break;
            }
        }
    }

    /** Damage taken grows the crest in Bankai, or may trigger the ointment in Shikai. */
    public static void onDamagePost(LivingDamageEvent.Post event) {
        // Only damage actually inflicted counts, and only while holding the blade.
        if (!(event.getEntity() instanceof LivingEntity wielder)) return;
        if (!(wielder.level() instanceof ServerLevel level)) return;
        float amount = event.getInflictedDamage();
        if (amount <= 0f || !HozukimaruUtils.isHolding(wielder)) return;
        // In Bankai damage taken grows the crest; outside it players may trigger the ointment and
        // NPCs get nothing.
        if (HozukimaruUtils.isHoldingBankai(wielder)) {
            addCrest(wielder, HozukimaruCrest.taken(amount));
        } else if (wielder instanceof ServerPlayer player) {
            ointment(level, player);
        }
    }

    // ---------- ointment ----------

    /** Below the health threshold: clears bleeds and heals over time, on a cooldown. */
    private static void ointment(ServerLevel level, ServerPlayer player) {
        // Triggers at or below 30% of max health, for example 6 of 20.
        if (!player.isAlive() || player.getHealth() > player.getMaxHealth() * OINTMENT_BELOW) return;
        long now = level.getGameTime();
        Long ready = OINTMENT_READY.get(player.getUUID());
        if (ready != null && now < ready) return;
        // Expired cooldown entries of all players are purged whenever one triggers, keeping the
        // map small.
        OINTMENT_READY.values().removeIf(at -> at < now);
        OINTMENT_READY.put(player.getUUID(), now + OINTMENT_COOLDOWN);
        BleedingPreyHelper.clearAll(player);
        SenbonzakuraBloodLossHelper.clearAll(player);
        // A new trigger replaces any heal already running for this player.
        HEALS.put(player.getUUID(), new long[]{now + OINTMENT_TICKS});
        HEAL_RATE.put(player.getUUID(), player.getMaxHealth() * OINTMENT_HEAL / OINTMENT_TICKS);
        cue(player, HozukiMovePayload.event(11, player.getId(),
                0, HozukimaruMoves.Move.SHIKAI_RELEASE.ordinal(), now, player.position(),
                player.getId(), OINTMENT_TICKS));
        HozukimaruSfx.playOneShot(level, player.position().add(0.0, 1.0, 0.0), "ointment",
                (delay, task) -> KendoScheduler.runLater(level, delay, task));
        sendActionBar(player, "Hozukimaru's ointment seals the wounds.");
    }

    /**
     * Heals each tick until the game time reaches the stored end; a player who logs out or dies
     * loses the rest.
     */
    private static void tickHeals(MinecraftServer server) {
        if (HEALS.isEmpty()) return;
        // Keys are copied because entries are removed during the loop.
        for (UUID id : List.copyOf(HEALS.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            long[] until = HEALS.get(id);
            Float rate = HEAL_RATE.get(id);
            if (player == null || !player.isAlive() || until == null || rate == null
                    || player.level().getGameTime() >= until[0]) {
                HEALS.remove(id);
                HEAL_RATE.remove(id);
                continue;
            }
            player.heal(rate);
        }
    }

    // ---------- tracking + lifecycle ----------

    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Sends a new observer the subject's Hozukimaru state and any runs it is still playing, so
        // late arrivals see the current move.
        if (!(event.getEntity() instanceof ServerPlayer observer)) return;
        if (!(event.getTarget() instanceof LivingEntity subject)) return;
        // Non-player subjects are skipped cheaply when no state or run exists anywhere.
        if (!(subject instanceof ServerPlayer) && !HozukimaruState.anyServer() && RUNS.isEmpty()) return;
        Snapshot state = HozukimaruState.get(subject);
        if (!state.equals(Snapshot.NONE)) {
            PacketDistributor.sendToPlayer(observer, HozukiStatePayload.of(subject.getId(), state));
        }
        // New observers receive the subject's running casts.
        long now = subject.level().getGameTime();
        for (Run run : RUNS) {
            if (run.ended || !run.caster.equals(subject.getUUID())) continue;
            // Runs past runTicks are left out; the start tick lets the client catch up mid-clip.
            if (now - run.startTick > run.runTicks) continue;
            PacketDistributor.sendToPlayer(observer, HozukiMovePayload.cast(subject.getId(),
                    run.castId, run.move.ordinal(), run.startTick, run.origin, run.yaw,
                    HozukiMovePayload.NONE, run.targetEntityId,
                    run.move.kit == HozukimaruMoves.Kit.BANKAI
                            ? HozukimaruState.crest(subject)
                            : 0.0));
        }
    }

    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout runs the same cleanup as any runtime reset.
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player);
    }

    /** Aborts the player's casts and clears heals, state, and held gravity. */
    public static void clearRuntimeState(ServerPlayer player) {
        // Aborts every run of the player, including the release, then clears heals and state.
        if (player == null) return;
        for (Run run : new ArrayList<>(RUNS)) {
            if (!run.caster.equals(player.getUUID())) continue;
            RUNS.remove(run);
            abort(player.level() instanceof ServerLevel level ? level : null, player, run);
        }
        HEALS.remove(player.getUUID());
        HEAL_RATE.remove(player.getUUID());
        if (!HozukimaruState.get(player).equals(Snapshot.NONE)) {
            HozukimaruState.clear(player.getUUID());
            if (!player.hasDisconnected()) PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    HozukiStatePayload.of(player.getId(), Snapshot.NONE));
        }
        // Gravity and fall distance are reset unconditionally, even with no held lift.
        player.setNoGravity(false);
        player.resetFallDistance();
    }

    // ---------- cues ----------

    private static void sounds(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Plays cues whose tick equals this relative tick; ticks jumped over by lashNow play no
        // sounds.
        for (HozukimaruSfx.Cue cue : HozukimaruSfx.cues().clip(run.move.clip, run.move.id)) {
            if (cue.tick() != t) continue;
            HozukimaruSfx.play(level, caster.position().add(0.0, 1.0, 0.0), cue, false);
        }
    }

    // ---------- targeting ----------

    /** The nearest valid entity along the look ray within pickRadius, not hidden behind blocks. */
    private static LivingEntity crosshairTarget(ServerPlayer caster, double range, double pickRadius) {
        // Picks the closest valid entity along the look ray, measured forward, inside a per-entity
        // radius and with a clear line to its centre.
        ServerLevel level = caster.level();
        Vec3 start = caster.getEyePosition(1.0f);
        Vec3 look = CasterControl.look(caster);
        // A zero look vector falls back to +Z so the ray still has a direction.
        if (look.lengthSqr() < 1.0e-6) look = new Vec3(0.0, 0.0, 1.0); else look = look.normalize();
        Vec3 end = start.add(look.scale(range));

        LivingEntity best = null;
        double bestForward = Double.MAX_VALUE;
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster,
                new AABB(start, end).inflate(pickRadius), e -> valid(caster, e))) {
            Vec3 center = centerOf(candidate);
            double forward = center.subtract(start).dot(look);
            if (forward < 0.0 || forward > range) continue;
            // The pick radius grows for wide entities: a 4-wide entity uses 2.4 instead of 1.5; a
            // 0.6-wide one keeps 1.5.
            double threshold = Math.max(pickRadius, candidate.getBbWidth() * 0.5 + 0.4);
            if (center.distanceTo(start.add(look.scale(forward))) > threshold) continue;
            BlockHitResult blockHit = level.clip(new ClipContext(start, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (blockHit.getType() != HitResult.Type.MISS) continue;
            if (forward < bestForward) {
                bestForward = forward;
                best = candidate;
            }
        }
        return best;
    }

    /** Valid target: alive, not the caster, not a spectator, marker, teammate or creative player. */
    private static boolean valid(LivingEntity caster, LivingEntity entity) {
        // Rejects the caster itself, the dead and spectators, marker stands, teammates, anything
        // KendoCaster forbids, and creative players.
        if (entity == null || entity == caster || !entity.isAlive() || entity.isSpectator()) return false;
        if (entity instanceof ArmorStand s && s.isMarker()) return false;
        if (caster instanceof ServerPlayer player
                ? ExplodeUtils.isSameTeamOrSelf(player, entity)
                : ExplodeUtils.isSameTeamOrSelf(caster, entity)) return false;
        if (!KendoCaster.mayHit(caster, entity)) return false;
        return !(entity instanceof ServerPlayer other) || !other.isCreative();
    }

    private static LivingEntity living(ServerLevel level, UUID id) {
        // Returns only a living, alive entity, or null.
        if (id == null || level == null) return null;
        Entity entity = level.getEntity(id);
        return entity instanceof LivingEntity l && l.isAlive() ? l : null;
    }

    private static double groundY(ServerLevel level, Vec3 p) {
        // Without a floor within 8 blocks, the ground is assumed 8 below the point, which counts
        // as airborne for spade-drop homing.
        Vec3 floor = MoveDestruction.ground(level, p.add(0.0, 0.5, 0.0), 8);
        return floor == null ? p.y - 8.0 : floor.y;
    }

    static Vec3 ahead(float yawDeg) {
        // Yaw 0 gives +Z and 90 gives -X, matching Minecraft's yaw convention.
        double r = Math.toRadians(yawDeg);
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    static Vec3 right(float yawDeg) {
        // For yaw 0 this is -X, the right-hand side of a body facing +Z.
        double r = Math.toRadians(yawDeg);
        return new Vec3(-Math.cos(r), 0.0, -Math.sin(r));
    }

    private static float yawTo(Vec3 from, Vec3 to, float otherwise) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // Inverse of ahead: a point at -X gives 90 degrees; positions almost on top of each other
        // keep the fallback yaw.
        return dx * dx + dz * dz > 1.0e-6 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : otherwise;
    }

    private static Vec3 horizontal(Vec3 v) {
        // Drops the vertical part for horizontal distances and directions.
        return new Vec3(v.x, 0.0, v.z);
    }

    private static Vec3 chest(LivingEntity e) {
        // Chest height is 62% of the box, the origin of most forward hits.
        return e.position().add(0.0, e.getBbHeight() * 0.62, 0.0);
    }

    private static Vec3 centerOf(LivingEntity e) {
        // Centre at 52% of the box height, used for hit cues and crosshair picking.
        return e.position().add(0.0, e.getBbHeight() * 0.52, 0.0);
    }

    private static void face(LivingEntity caster, float yaw) {
        // Body, head and facing are set together so the next tick does not turn them apart.
        caster.setYRot(yaw);
        caster.setYHeadRot(yaw);
        caster.setYBodyRot(yaw);
    }

    private static void cue(LivingEntity caster, HozukiMovePayload payload) {
        // Cues go to the caster and every player tracking it.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
    }

    private static void sendActionBar(ServerPlayer player, String message) {
        // Shown in the action bar; null or empty messages are dropped.
        if (player == null || message == null || message.isEmpty()) return;
        player.sendSystemMessage(Component.literal(message), true);
    }

    // ---------- shared geometry ----------

    /** Entities within radius of the segment a–b, sampled at nine points. */
    private static List<LivingEntity> capsule(ServerLevel level, LivingEntity caster, Vec3 a, Vec3 b, double radius) {
        // Measures box distance to nine evenly spaced points along the segment; a 4-block segment
        // samples every half block.
        List<LivingEntity> out = new ArrayList<>();
        // The broad query box is padded by one block beyond the radius before the exact test.
        AABB box = new AABB(a, b).inflate(radius + 1.0);
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
            AABB bb = e.getBoundingBox();
            double best = Double.MAX_VALUE;
            for (int k = 0; k <= 8; k++) {
                Vec3 p = a.add(b.subtract(a).scale(k / 8.0));
                best = Math.min(best, closest(bb, p).distanceToSqr(p));
            }
            if (best <= radius * radius) out.add(e);
        }
        return out;
    }

    /** Entities whose bounding box (or parts) touch the sphere. */
    private static List<LivingEntity> sphere(ServerLevel level, LivingEntity caster, Vec3 at, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        AABB box = new AABB(at, at).inflate(radius + 1.0);
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
            // Multipart entities are tested part by part; others by their box's nearest point.
            boolean in = CombatGeometry.multipart(e)
                    ? CombatGeometry.intersectsSphere(e, at, radius)
                    : closest(e.getBoundingBox(), at).distanceToSqr(at) <= radius * radius;
            if (in) out.add(e);
        }
        return out;
    }

    /** Entities in a horizontal ring between inner and outer radius, within height. */
    private static List<LivingEntity> ring(ServerLevel level, LivingEntity caster, Vec3 at,
                                           double inner, double outer, double height) {
        // An entity counts when any part of its width reaches into the annulus within height.
        // Example: inner 2.2, half-width 0.3 at distance 2.0 gives 2.3, so it counts.
        List<LivingEntity> out = new ArrayList<>();
        AABB box = new AABB(at, at).inflate(outer + 1.0, height + 1.0, outer + 1.0);
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
            double d = horizontal(e.position().subtract(at)).length();
            double half = e.getBbWidth() * 0.5;
            if (d + half < inner || d - half > outer
                    || Math.abs(e.getY() - at.y) > height) continue;
            out.add(e);
        }
        return out;
    }

    /** Entities in a horizontal sector of halfDeg either side of yaw; very close ones always count. */
    private static List<LivingEntity> arc(ServerLevel level, LivingEntity caster, Vec3 at, float yaw,
                                          double radius, double halfDeg, double height) {
        // Entities within 0.8 blocks skip the angle test so one standing in the caster is not
        // missed.
        List<LivingEntity> out = new ArrayList<>();
        Vec3 fwd = ahead(yaw);
        double cos = Math.cos(Math.toRadians(halfDeg));
        AABB box = new AABB(at, at).inflate(radius + 1.0, height + 1.0, radius + 1.0);
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
            Vec3 d = horizontal(e.position().subtract(at));
            double len = d.length();
            // The radius test uses the entity's near edge, so wide entities count a little further
            // out.
            if (len - e.getBbWidth() * 0.5 > radius || Math.abs(e.getY() - at.y) > height) continue;
            if (len > 0.8 && d.scale(1.0 / len).dot(fwd) < cos) continue;
            out.add(e);
        }
        return out;
    }

    private static Vec3 closest(AABB box, Vec3 p) {
        // Clamps each axis into the box, giving its closest point to p.
        return new Vec3(Math.clamp(p.x, box.minX, box.maxX), Math.clamp(p.y, box.minY, box.maxY),
                Math.clamp(p.z, box.minZ, box.maxZ));
    }

    /**
     * Adds crest while the Bankai is held; reaching full sends a cue and plays the crest-full
     * sound once.
     */
    public static void addCrest(LivingEntity player, float amount) {
        // Does nothing unless the Bankai is held and the amount is positive.
        if (player == null || amount <= 0.0f || !HozukimaruUtils.isHoldingBankai(player)) return;
        Snapshot before = HozukimaruState.get(player);
        float next = HozukimaruCrest.add(before.crest(), amount);
        // An unchanged value means the crest is already at its limit, so nothing is broadcast.
        if (next == before.crest()) return;
        put(player, before.withCrest(next));
        // The full cue and sound fire only on the call that crosses into full, not on later gains.
        if (!HozukimaruCrest.filled(before.crest(), next)
                || !(player.level() instanceof ServerLevel level)) return;
        cue(player, HozukiMovePayload.event(10, player.getId(),
                0, HozukimaruMoves.Move.FINALE.ordinal(), level.getGameTime(), player.position(),
                -1, 1.0));
        HozukimaruSfx.playOneShot(level, player.position().add(0.0, 1.5, 0.0), "crest_full",
                (delay, task) -> KendoScheduler.runLater(level, delay, task));
    }

    /** Sets the crest fill; raises go through {@link #addCrest} so the full-crest cue still fires. */
    public static void setCrest(LivingEntity player, float fill) {
        // Raises go through addCrest with the gap plus 1e-4, so they apply only while the Bankai
        // is held; lower values are stored directly.
        if (player == null) return;
        Snapshot before = HozukimaruState.get(player);
        float next = HozukimaruCrest.clamp(fill);
        if (next > before.crest()) addCrest(player, next - before.crest() + 1e-4f);
        else if (next < before.crest()) put(player, before.withCrest(next));
    }
}
