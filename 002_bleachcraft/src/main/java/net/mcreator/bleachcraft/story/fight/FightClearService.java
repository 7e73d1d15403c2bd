package net.mcreator.bleachcraft.story.fight;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.hollow.SummonLoyalty;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.boss.ArrancarBosses;
import net.mcreator.bleachcraft.story.boss.BossBody;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestEvents;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The fight clearing contract as an on/off mechanism. A {@link #begin fight} sweeps in a radius
 * around the player, hiding friendly humans and dissolving hollows; {@link #end} gives back every
 * hiding it loaned. {@link FightClearLedger} keeps one claim per entity, so only the owning
 * fight's {@code end} can hand an entity back.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class FightClearService {

    private FightClearService() {}

    /**
     * Live state of one fight. nextRenew and nextSweep start one interval after startedAt, because
     * begin() has already swept.
     */
    private static final class Run {
        final String id;
        final MinecraftServer server;
        final UUID player;
        /** The player's active character when the fight began, or {@code null}. */
        final @Nullable UUID character;
        final ResourceKey<Level> dimension;
        final long startedAt;
        Vec3 centre;
        double radius;
        /** The fight's own boss, so classification cannot mistake it for a passer-by. */
        @Nullable UUID boss;
        /** Re-checked at every throttle step instead of once. */
        BooleanSupplier fightOn;
        long nextRenew;
        long nextSweep;

        Run(String id, MinecraftServer server, UUID player, @Nullable UUID character, ResourceKey<Level> dimension,
                long startedAt, Vec3 centre, double radius, @Nullable UUID boss, BooleanSupplier fightOn) {
            this.id = id;
            this.server = server;
            this.player = player;
            this.character = character;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.centre = centre;
            this.radius = radius;
            this.boss = boss;
            this.fightOn = fightOn;
            this.nextRenew = startedAt + FightClearRules.RENEW_EVERY;
            this.nextSweep = startedAt + FightClearRules.SWEEP_EVERY;
        }
    }

    /**
     * Keyed by fight id. begin() opens the fight here and in LEDGER; end() removes it from both.
     */
    private static final Map<String, Run> RUNS = new LinkedHashMap<>();
    private static final FightClearLedger LEDGER = new FightClearLedger();
    /** Extra distance beyond the radius within which other players count as watching. */
    private static final double OTHERS_MARGIN = 16.0;

    /**
     * Begin hiding everything this fight's radius reaches. Calling again with the same id
     * extends the fight; a fight begun again in another dimension ends the old one first.
     */
    public static void begin(String fightId, ServerLevel level, UUID player, Vec3 centre,
            double radius, @Nullable Entity boss, BooleanSupplier fightOn) {
        // Missing arguments are ignored and nothing is opened.
        if (fightId == null || level == null || player == null || centre == null || fightOn == null) {
            return;
        }
        try {
            MinecraftServer server = level.getServer();
            // Every tick stamp uses overworld game time, so all dimensions share one clock with
            // the tick handler.
            long now = server.overworld().getGameTime();
            Run run = RUNS.get(fightId);
            // Claims from the old level are handed back before the fight reopens in the new one.
            if (run != null && !run.dimension.equals(level.dimension())) {
                end(fightId);
                run = null;
            }
            // This also withdraws any end pending from endAfter.
            LEDGER.begin(fightId, now);
            if (run == null) {
                ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(player);
                // The character is captured only when the run is created. Re-begins keep it, so a
                // switch mid-fight ends the fight with CHARACTER_CHANGED.
                run = new Run(fightId, server, player,
                        onlinePlayer == null ? null : Souls.activeCharacterId(onlinePlayer), level.dimension(), now,
                        centre, radius, boss == null ? null : boss.getUUID(), fightOn);
                RUNS.put(fightId, run);
            } else {
                run.centre = centre;
                run.radius = radius;
                // A null boss on re-begin keeps the one already known.
                run.boss = boss == null ? run.boss : boss.getUUID();
                run.fightOn = fightOn;
            }
            // Sweeps at once rather than waiting for the first tick step.
            sweep(run, now);
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("Fight clearing {} failed to begin; restoring", fightId, failure);
            // Any failure ends the fight, so the humans it hid are restored.
            end(fightId);
        }
    }

    /** Close the fight and release every human it hid back to the room. */
    public static void end(String fightId) {
        if (fightId == null) {
            return;
        }
        try {
            // The run is removed first, so a failure below still leaves the fight closed.
            Run run = RUNS.remove(fightId);
            List<UUID> held = LEDGER.release(fightId);
            // Nothing held means no entity lookups.
            if (held.isEmpty()) {
                return;
            }
            // With no run there is no server, so find() returns null and nothing is restored.
            MinecraftServer server = run == null ? null : run.server;
            for (UUID uuid : held) {
                // Each entity has its own try, so one failed restore does not stop the rest.
                try {
                    Entity entity = find(server, run, uuid);
                    if (entity instanceof HumanNpcEntity npc) {
                        npc.fightRelease();
                    }
                } catch (RuntimeException failure) {
                    BleachcraftMod.LOGGER.warn("Fight clearing {}: could not restore {}", fightId, uuid, failure);
                }
            }
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("Fight clearing {} failed to end", fightId, failure);
        }
    }

    /**
     * End after a grace period measured from now. Without a grace or a running fight it ends
     * at once.
     */
    public static void endAfter(String fightId, int graceTicks) {
        if (fightId == null) {
            return;
        }
        Run run = RUNS.get(fightId);
        // Example: a grace of 80 at tick 5000 schedules an end at 5080, unless an earlier end is
        // already pending.
        if (graceTicks <= 0 || run == null) {
            end(fightId);
            return;
        }
        LEDGER.scheduleEnd(fightId, run.server.overworld().getGameTime() + graceTicks);
    }

    public static boolean active(String fightId) {
        return fightId != null && RUNS.containsKey(fightId);
    }

    /** Close every fight that player owns. */
    public static void endFor(UUID player) {
        if (player == null || RUNS.isEmpty()) {
            return;
        }
        // A copy, because end() removes from RUNS.
        for (Run run : new ArrayList<>(RUNS.values())) {
            if (run.player.equals(player)) {
                end(run.id);
            }
        }
    }

    /**
     * One classification pass over the mobs in the fight's radius. Any player who is not the
     * fighter but is near enough to the fight and is shown a human makes that human a KEEP.
     */
    private static void sweep(Run run, long now) {
        ServerLevel level = run.server.getLevel(run.dimension);
        ServerPlayer player = run.server.getPlayerList().getPlayer(run.player);
        if (level == null || player == null) {
            return;
        }
        // The box is a coarse pre-filter; inRange trims its corners to the cylinder.
        AABB box = new AABB(run.centre, run.centre).inflate(run.radius, FightClearRules.MAX_DY, run.radius);
        List<ServerPlayer> others = new ArrayList<>();
        // Example: radius 44 gives a reach of 60, compared as squared 3D distance against 3600.
        double reach = run.radius + OTHERS_MARGIN;
        for (ServerPlayer other : level.players()) {
            // The fighter and spectators never count as watchers.
            if (other == player || other.isSpectator()) {
                continue;
            }
            if (other.position().distanceToSqr(run.centre) <= reach * reach) {
                others.add(other);
            }
        }
        int enemies = 0;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box, m -> m.isAlive() && !m.isRemoved())) {
            if (!FightClearRules.inRange(mob.getX() - run.centre.x, mob.getY() - run.centre.y,
                    mob.getZ() - run.centre.z, run.radius)) {
                continue;
            }
            // Mobs the fighter cannot interact with are skipped before classification.
            if (!Instances.canInteract(player, mob)) {
                continue;
            }
            switch (FightClearRules.classify(subject(run, player, others, mob))) {
                case HIDE -> {
                    if (mob instanceof HumanNpcEntity npc
                            && LEDGER.claim(run.id, npc.getUUID(), FightClearRules.MAX_FRIENDS) == FightClearLedger.Claim.NEW) {
                        npc.fightHold(FightClearRules.holdUntil(now), FightClearRules.BURN_TICKS);
                    }
                }
                case DISSOLVE -> {
                    // The cap counts only dissolves started in this sweep. Mobs already dissolving
                    // are skipped and not counted.
                    if (enemies < FightClearRules.MAX_ENEMIES && !LEDGER.dissolving(mob.getUUID())) {
                        enemies++;
                        dissolveAway(mob, now);
                    }
                }
                default -> {
                }
            }
        }
    }

    /** Persistent-data keys that can name a mob's owner, read in order. */
    private static final List<String> OTHER_OWNER_KEYS =
            List.of("bc_capture_owner", "bc_hollow_prey_owner");

    /** True when the mob carries an order key or is owned by someone other than the fighter. */
    private static boolean othersOwned(Mob mob, ServerPlayer fighter) {
        // An order key alone marks the mob as others-owned, even with no owner.
        if (!mob.getPersistentData().getStringOr("bc_order_key", "").isEmpty()) {
            return true; // the mob carries an order key
        }
        // Owner sources are tried in order until one gives a non-empty id.
        String owner = QuestEvents.ownerIdOf(mob);
        if (owner.isEmpty()) {
            owner = SummonLoyalty.ownerOf(mob);
        }
        for (int i = 0; owner.isEmpty() && i < OTHER_OWNER_KEYS.size(); i++) {
            owner = mob.getPersistentData().getStringOr(OTHER_OWNER_KEYS.get(i), "");
        }
        // No owner, or the fighter's own UUID string, means not others-owned.
        return !owner.isEmpty() && !owner.equals(fighter.getUUID().toString());
    }

    private static FightClearRules.Subject subject(Run run, ServerPlayer player, List<ServerPlayer> others, Mob mob) {
        HumanNpcEntity npc = mob instanceof HumanNpcEntity human ? human : null;
        // run.boss may be null; equals(null) is false, so then only the other tests decide.
        boolean boss = mob.getUUID().equals(run.boss)
                || mob instanceof BossBody
                || ArrancarBosses.of(mob) != null
                || (npc != null && npc.isBoss());
        // A bout member, or a mob carrying any participant tag, is exempt from the sweep.
        boolean participant = npc != null && npc.inBout();
        if (!participant) {
            for (String tag : FightClearRules.PARTICIPANT_TAGS) {
                if (mob.entityTags().contains(tag)) {
                    participant = true;
                    break;
                }
            }
        }
        // Human NPCs and story NPCs are never hollows, whatever their faction.
        boolean hollow = npc == null
                && mob instanceof Monster
                && !(mob instanceof StoryNpc)
                && Factions.of(mob).main()
                == FactionIdentity.Faction.HOLLOW;
        boolean seenByOthersNear = false;
        // Only non-enemy human NPCs can be hidden, so only they need the per-player broadcast
        // test.
        if (npc != null && !npc.enemy()) {
            for (ServerPlayer other : others) {
                if (npc.broadcastToPlayer(other)) {
                    seenByOthersNear = true;
                    break;
                }
            }
        }
        return new FightClearRules.Subject(mob.isAlive(), npc != null && npc.sentOn(), boss, participant,
                npc != null, npc != null && npc.enemy(),
                npc != null && npc.broadcastToPlayer(player),
                hollow, mob.isVehicle() || mob.isPassenger(), othersOwned(mob, player), seenByOthersNear);
    }

    /** Start a hollow's dissolve: freeze it, schedule its removal and tell tracking clients. */
    private static void dissolveAway(Mob mob, long now) {
        // The tag is written first so that a saved copy is refused by onJoin.
        mob.addTag(FightClearRules.DISSOLVED_TAG);
        mob.setTarget(null);
        mob.getNavigation().stop();
        // Frozen and made invulnerable for the BURN_TICKS window, until the tick handler discards
        // it.
        mob.setNoAi(true);
        // Invulnerable so nothing kills it before it is discarded.
        mob.setInvulnerable(true);
        // Removal is due at now + 22. A mob already dissolving keeps its first tick.
        LEDGER.startDissolve(mob.getUUID(), now + FightClearRules.BURN_TICKS);
        PacketDistributor.sendToPlayersTrackingEntity(mob, new DeathDissolvePayload(
                mob.getId(), 4, (float) mob.getX(),
                (float) (mob.getY() + mob.getBbHeight() * 0.6), (float) mob.getZ(),
                0.0F, 1.0F, 0.0F, -1, 0, mob.getRandom().nextFloat(), now));
    }

    private static @Nullable Entity find(@Nullable MinecraftServer server, @Nullable Run run, UUID uuid) {
        // The run's own dimension is searched first, then every level.
        if (server == null) {
            return null;
        }
        if (run != null) {
            ServerLevel level = server.getLevel(run.dimension);
            if (level != null) {
                Entity entity = level.getEntity(uuid);
                if (entity != null) {
                    return entity;
                }
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    private static void renew(Run run, long now) {
        ServerLevel level = run.server.getLevel(run.dimension);
        if (level == null) {
            return;
        }
        long until = FightClearRules.holdUntil(now);
        // held() is a copy, so drop() inside the loop is allowed.
        for (UUID uuid : LEDGER.held(run.id)) {
            // Only the run's dimension is searched; an entity not loaded there keeps its claim.
            Entity entity = level.getEntity(uuid);
            // An NPC sent on its way is neither re-held nor dropped, so it keeps its claim until
            // release.
            if (entity instanceof HumanNpcEntity npc && npc.isAlive() && !npc.sentOn()) {
                // Zero fade: a renewal only extends the hold.
                npc.fightHold(until, 0);
            } else if (entity != null && (!entity.isAlive() || entity.isRemoved())) {
                // The entity is dead or removed, so its claim comes out now.
                LEDGER.drop(run.id, uuid);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // No fights and no dissolves means there is nothing to do.
        if (RUNS.isEmpty() && !LEDGER.anyDissolving()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Dissolve deaths finish here even when no fight is active — otherwise a fight ending
        // would strand its hollows inside their window.
        if (LEDGER.anyDissolving()) {
            // Dissolves are settled first and do not depend on any fight still being open.
            for (UUID uuid : LEDGER.dueDissolves(now)) {
                Entity entity = find(server, null, uuid);
                if (entity != null) {
                    entity.discard();
                }
            }
        }
        // Due ends run before the run loop, so an ended fight is not renewed this tick.
        for (String id : LEDGER.dueEnds(now)) {
            end(id);
        }
        // A copy, because end() removes from RUNS inside the loop.
        for (Run run : new ArrayList<>(RUNS.values())) {
            if (now < run.nextRenew) {
                continue;
            }
            try {
                // Sweeps are only considered on renew steps, after the end check and renewal.
                run.nextRenew = now + FightClearRules.RENEW_EVERY;
                // Any reason but NONE closes the fight before renewing, including FIGHT_OVER with
                // no end pending.
                if (check(run, now) != FightClearRules.EndReason.NONE) {
                    end(run.id);
                    continue;
                }
                renew(run, now);
                if (now >= run.nextSweep) {
                    run.nextSweep = now + FightClearRules.SWEEP_EVERY;
                    // Follow the player, not the spot: the sweep is centred on the fighter.
                    ServerPlayer fighter = run.server.getPlayerList().getPlayer(run.player);
                    if (fighter != null) {
                        run.centre = fighter.position();
                    }
                    sweep(run, now);
                }
            } catch (RuntimeException failure) {
                // A fight that fails here is ended so the hiding it holds is given back.
                BleachcraftMod.LOGGER.warn("Fight clearing {} failed; restoring", run.id, failure);
                end(run.id);
            }
        }
    }

    private static FightClearRules.EndReason check(Run run, long now) {
        ServerLevel level = run.server.getLevel(run.dimension);
        ServerPlayer player = run.server.getPlayerList().getPlayer(run.player);
        // A pending end keeps the fight counted as on until the end is due.
        boolean on = run.fightOn.getAsBoolean() || LEDGER.pendingEnd(run.id) >= 0;
        FightClearRules.EndReason reason = FightClearRules.endReason(on,
                level != null, player != null, player != null && player.isAlive(),
                player != null && player.level() == level, run.character,
                player == null ? null : Souls.activeCharacterId(player), now, run.startedAt);
        // Player loss, death, leaving the level, a character change and timeout still end the
        // fight during a grace; only FIGHT_OVER waits.
        return reason == FightClearRules.EndReason.FIGHT_OVER && LEDGER.pendingEnd(run.id) >= 0
                ? FightClearRules.EndReason.NONE : reason;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        endFor(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        endFor(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        endFor(event.getEntity().getUUID());
    }

    /** Death ends every fight of that player. */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // LivingDeathEvent fires for every living entity; only a player's death ends fights.
        if (event.getEntity() instanceof ServerPlayer player) {
            endFor(player.getUUID());
        }
    }

    /** Ends every fight and finishes every dissolve before the server goes down. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // ids() is a copy, so end() can release while this loop runs.
        for (String id : LEDGER.ids()) {
            end(id);
        }
        // Dissolving mobs are discarded now rather than left in the world.
        for (UUID uuid : LEDGER.clearDissolves()) {
            Entity entity = find(event.getServer(), null, uuid);
            if (entity != null) {
                entity.discard();
            }
        }
        // This also drops runs whose ledger record was already gone.
        RUNS.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server within the same process, so both are reset here.
        RUNS.clear();
        LEDGER.clear();
    }

    /**
     * A mob tagged as dissolved that the ledger no longer tracks is refused when it joins a
     * level, so a saved copy does not come back.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Dissolves are tracked only on the server side.
        if (event.getLevel().isClientSide()) {
            return;
        }
        // A mob still inside its dissolve window may join; the tick handler discards it on time.
        if (LEDGER.dissolving(event.getEntity().getUUID())) {
            return;
        }
        if (event.getEntity().entityTags().contains(FightClearRules.DISSOLVED_TAG)) {
            event.setCanceled(true);
        }
    }
}
