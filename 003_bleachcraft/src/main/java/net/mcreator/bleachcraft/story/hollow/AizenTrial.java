package net.mcreator.bleachcraft.story.hollow;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.arcs.seat.TournamentBoutPayload;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.mcreator.bleachcraft.story.boss.ArrancarBosses;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.LabBossBrain;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.InnerWorldPayloads;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The Aizen trial of the Vasto evolve mission: once the capstone steps are
 * done, Aizen waits at a marker in Hueco Mundo, talks, then fights inside a
 * square bout ({@link TournamentBoutPayload}). A lethal blow never kills the
 * player: the round is lost, the wins so far stay, and both sides reset.
 * Each win shatters Aizen and he reforms behind the player; the third win
 * ends the fight and opens the final talk, after which he is handed to
 * {@link ArrancarArc} and the quest is credited.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class AizenTrial {
    private AizenTrial() {
    }

    /** How often (ticks) due players are checked. */
    static final int CHECK_TICKS = 20;
    /** Aizen appears once you are within this of his marker. */
    static final double APPEAR_RANGE = 48.0;
    /** Close enough to talk. */
    static final double TALK_RANGE = 7.0;
    /** His marker is placed this far ahead of you on first meeting. */
    static final double AHEAD = 16.0;

    /** Square half-size and wall height, sent with the bout payload. */
    static final int BARRIER_RADIUS = 24;
    static final int BARRIER_HEIGHT = 24;
    /** The wall's tint. */
    static final int TINT = 0xB89CFF;
    /** His health: this share of yours, never below the minimum. */
    static final float HEALTH_SHARE = 1.6f;
    static final float MIN_HEALTH = 320.0f;
    /** His blows on you are scaled by this (and by your maximum health above 100). */
    static final float HIT_SCALE = 1.4f;
    /** Ticks after a shatter before he reforms. */
    static final int REFORM_TICKS = 30;
    /** Ticks between a lost round and the next one. */
    static final int RETRY_TICKS = 40;

    static final String TAG = "bc_aizen_trial";
    /** Wins so far - a story counter, so it survives a relog. */
    static final String WINS = "hollow_vasto.aizen_wins";
    static final String HOGYOKU = "aizen_hogyoku";
    static final String TEAR = "aizen_tear";

    /** One player's fight: where the square sits and its floor. */
    record Fight(UUID player, Vec3 centre, int floorY) {
    }

    private static final Map<UUID, Fight> FIGHTS = new ConcurrentHashMap<>();
    /** Player uuid -> the spawned Aizen (entity uuid). */
    private static final Map<UUID, UUID> AIZEN = new ConcurrentHashMap<>();
    /** Aizen uuid -> the player who owns him. */
    private static final Map<UUID, UUID> OWNER = new ConcurrentHashMap<>();
    /** Players in a talk with him. */
    private static final Map<UUID, Boolean> TALKING = new ConcurrentHashMap<>();
    /** Players in a reset window (round lost or Aizen reforming) -> the game
     *  time it began. */
    private static final Map<UUID, Long> RESTARTING = new ConcurrentHashMap<>();

    public static boolean inFight(ServerPlayer player) {
        return player != null && FIGHTS.containsKey(player.getUUID());
    }

    @Nullable
    static Vec3 centre(ServerPlayer player) {
        Fight fight = player == null ? null : FIGHTS.get(player.getUUID());
        return fight == null ? null : fight.centre();
    }

    /** The player's active VASTO evolve mission at phase 0, or null. */
    @Nullable
    static HollowMissionData.Mission evolveMission(ServerPlayer player) {
        for (String id : QuestService.log(player).active()) {
            HollowMissionData.Mission mission = HollowMissionData.mission(id);
            if (mission != null && mission.stage() == HollowMissionData.Stage.VASTO
                    && mission.phase() == 0) {
                return mission;
            }
        }
        return null;
    }

    /** Every capstone step has reached its count - the quest is only waiting
     *  on him now. */
    static boolean due(ServerPlayer player, HollowMissionData.Mission mission) {
        for (HollowMissionData.Step step : mission.steps()) {
            int have = HollowMissions.count(player, mission, step);
            if (step.source() == HollowMissionData.Source.CAPSTONE && have < step.count()) {
                return false;
            }
        }
        return true;
    }

    // =====================================================================
    // Driver: watch the due players, place Aizen, start the fight.
    // =====================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Keep fighters inside their squares every tick.
        if (!FIGHTS.isEmpty()) {
            guardFights(server);
        }
        if ((server.overworld().getGameTime() % CHECK_TICKS) != 0L) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (FIGHTS.containsKey(player.getUUID())
                    || !player.isAlive() || player.isSpectator()) {
                continue;
            }
            HollowMissionData.Mission mission = evolveMission(player);
            if (mission != null && due(player, mission)) {
                approach(player, mission);
            }
        }
    }

    static void approach(ServerPlayer player, HollowMissionData.Mission mission) {
        // Already beaten three times: credit the quest instead of another
        // fight, unless a talk is still running.
        if (StoryState.of(player).counter(WINS) >= 3 && !TALKING.containsKey(player.getUUID())) {
            credit(player);
            return;
        }
        // Checked after the wins test so a finished trial is credited in any dimension.
        if (!(player.level() instanceof ServerLevel level)
                || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())) {
            return;
        }
        StoryState state = StoryState.of(player);
        QuestMarkers.Marker marker = QuestMarkers.get(state, "hollow_aizen");
        if (marker == null) {
            // First sight: mark a spot ahead of the player.
            Vec3 look = Vec3.directionFromRotation(0.0f, player.getYRot())
                    .multiply(1.0, 0.0, 1.0);
            // Falls back to +Z if the flattened look is near zero length, so normalize() never
            // divides by nearly nothing.
            look = look.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
            Vec3 at = ground(level,
                    player.getX() + look.x * AHEAD, player.getZ() + look.z * AHEAD);
            QuestMarkers.set(state, "hollow_aizen",
                    "bleachcraft:hueco_mundo",
                    (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
            QuestWaypoints.refresh(player);
            return;
        }
        Vec3 spot = new Vec3(marker.x() + 0.5, marker.y(), marker.z() + 0.5);
        if (player.position().distanceTo(spot) > APPEAR_RANGE) {
            return;
        }
        HumanNpcEntity aizen = aizen(player);
        if (aizen == null) {
            // Before respawning, leftover tagged copies with no owner in this level are removed so
            // two of him never stand at the marker.
            clearStray(level, player.getUUID());
            aizen = spawn(level, player, ground(level, spot.x, spot.z), false);
            if (aizen == null) {
                return;
            }
        }
        // He waits frozen until the player comes within talk range; an open talk blocks a second
        // one from starting.
        if (player.distanceTo(aizen) > TALK_RANGE || TALKING.containsKey(player.getUUID())) {
            return;
        }
        // Once the meet step is done a returning player goes straight to the fight without the
        // opening talk.
        if (QuestService.progress(player, mission.id(), meetStep(mission).id()) >= 1) {
            startFight(player, aizen);
            return;
        }
        TALKING.put(player.getUUID(), true);
        aizen.getLookControl().setLookAt(player);
        Dialogues.open(player, HOGYOKU, aizen,
                Dialogues.Options.DEFAULT.leash(13.0).host(TALK_HOST));
    }

    static HollowMissionData.Step meetStep(HollowMissionData.Mission mission) {
        for (HollowMissionData.Step step : mission.steps()) {
            if ("vasto.aizen_meet".equals(step.key())) {
                return step;
            }
        }
        // Falls back to the last step when no step has the meet key, so the lookup never returns
        // null.
        return mission.steps().getLast();
    }

    static final Dialogues.Host TALK_HOST = new Dialogues.Host() {
        @Override
        public void ended(ServerPlayer player, String dialogueId, Dialogues.EndReason reason) {
            TALKING.remove(player.getUUID());
            HumanNpcEntity aizen = aizen(player);
            // The final talk closes the trial however it ended, even if the player walked off.
            if (TEAR.equals(dialogueId)) {
                // The final talk ended: he is no longer the trial's, and the
                // quest is credited.
                if (aizen != null) {
                    aizen.removeTag(TAG);
                    aizen.getPersistentData().remove(TAG);
                    // Keep him alive for the Arrancar arc.
                    ArrancarArc.holdAizen(player, aizen);
                }
                forget(player.getUUID());
                credit(player);
                return;
            }
            // The opening talk only leads to a fight if it was finished, not left or cut short by
            // his removal.
            if (reason == Dialogues.EndReason.LEFT || reason == Dialogues.EndReason.GONE
                    || aizen == null) {
                // Walked off or he is gone: no fight.
                return;
            }
            QuestService.onEvolution(player, "vasto.aizen_meet", 1);
            startFight(player, aizen);
        }
    };

    // =====================================================================
    // The fight: bout payload, boss adoption, health scaling, outcomes.
    // =====================================================================

    /** Open the player's bout around Aizen and wake him. */
    static void startFight(ServerPlayer player, HumanNpcEntity aizen) {
        ServerLevel level = player.level();
        Vec3 centre = aizen.position();
        // The floor is the lower of his and the player's feet, so the wall reaches down to
        // whichever stands lower.
        int floorY = (int) Math.floor(Math.min(centre.y, player.getY()));
        Fight fight = new Fight(player.getUUID(), centre, floorY);
        FIGHTS.put(player.getUUID(), fight);
        // A new fight starts with no reset window, so damage counts from the first tick.
        RESTARTING.remove(player.getUUID());

        wake(aizen, player);

        // Every fight opens at full health.
        player.setHealth(player.getMaxHealth());

        // Open the bout on the client.
        send(player, fight, TournamentBoutPayload.Phase.START, level.getGameTime());
        BleachcraftMod.LOGGER.info("Aizen fight for {} (wins {})",
                player.getGameProfile().name(),
                StoryState.of(player).counter(WINS));
    }

    /** Put Aizen at {@code at}, facing the player and sized to their health.
     *  With {@code awake} he fights at once; otherwise he stands frozen and
     *  invulnerable until {@link #wake}. Returns null if he could not be
     *  placed. */
    @Nullable
    static HumanNpcEntity spawn(ServerLevel level, ServerPlayer player,
                                Vec3 at, boolean awake) {
        // Yaw turns him to face the player: atan2 gives the angle from +X, converted to degrees,
        // and -90 turns it into the game's yaw where 0 faces +Z.
        float yaw = (float) (Math.atan2(player.getZ() - at.z, player.getX() - at.x)
                * 180.0 / Math.PI) - 90.0f;
        HumanNpcEntity aizen = RaceNpcs.spawnEnemy(level, ShinigamiKits.AIZEN_BOSS, at, yaw,
                player.getUUID().getLeastSignificantBits());
        if (aizen == null) {
            BleachcraftMod.LOGGER.warn("Aizen could not be placed for {} at {}",
                    player.getGameProfile().name(), BlockPos.containing(at));
            return null;
        }
        aizen.addTag(TAG);
        aizen.getPersistentData().putString(TAG, player.getUUID().toString());
        aizen.setHome(at);
        // Health scales with the player's own, never below the minimum.
        float health = Math.max(MIN_HEALTH, player.getMaxHealth() * HEALTH_SHARE);
        AttributeInstance max = aizen.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            max.setBaseValue(health);
        }
        aizen.setHealth(aizen.getMaxHealth());
        if (awake) {
            wake(aizen, player);
        } else {
            // Without AI and invulnerable he cannot be harmed or wander while he waits; wake()
            // undoes both.
            aizen.setNoAi(true);
            aizen.setInvulnerable(true);
        }
        // Both directions are stored so damage events can find the owner by entity uuid and the
        // player can find his Aizen.
        AIZEN.put(player.getUUID(), aizen.getUUID());
        OWNER.put(aizen.getUUID(), player.getUUID());
        return aizen;
    }

    /** Complete the Aizen steps, clear the marker and send off every Aizen
     *  tagged for this player. */
    static void credit(ServerPlayer player) {
        QuestService.onEvolution(player, "vasto.aizen_meet", 1);
        QuestService.onEvolution(player, "vasto.aizen_defeat", 3);
        QuestMarkers.clear(StoryState.of(player), "hollow_aizen");
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                clearMine(level, player.getUUID());
            }
        }
        forget(player.getUUID());
    }

    /** Send off every Aizen tagged for {@code player} in this level. */
    static void clearMine(ServerLevel level, UUID player) {
        for (net.minecraft.world.entity.Entity entity : level.getEntities(
                EntityTypeTest.forClass(HumanNpcEntity.class),
                (HumanNpcEntity e) -> e.entityTags().contains(TAG)
                        && player.toString().equals(
                        e.getPersistentData().getStringOr(TAG, "")))) {
            // Entities already sent on are skipped so leave() is not run twice.
            if (entity instanceof HumanNpcEntity puppet && !puppet.sentOn()) {
                StoryNpcPlacement.leave(puppet);
            }
        }
    }

    /** Release Aizen into the fight and, if he is not a boss yet, adopt him
     *  as one, its phase set by the wins so far. */
    static void wake(HumanNpcEntity aizen, ServerPlayer player) {
        aizen.setNoAi(false);
        aizen.setInvulnerable(false);
        aizen.duel(player);
        // A boss already adopted keeps its current state; only a fresh Aizen is adopted and given
        // a phase.
        if (ArrancarBosses.of(aizen) == null) {
            ArrancarBosses.Fight fight = ArrancarBosses.adopt(aizen, "aizen", player,
                    new ArrancarBosses.Hooks() {});
            if (fight != null) {
                // Each win unlocks a later phase.
                int wins = Math.min(2, StoryState.of(player).counter(WINS));
                fight.runner().lockPhase(wins * 2);
                if (wins > 0) {
                    // After the first win he opens with the reform move.
                    fight.runner().force("reform");
                }
            }
        }
    }

    /** A win: count it, tick the quest and break him off. The third win ends
     *  the fight and opens the final talk; otherwise he leaves and reforms
     *  behind the player. */
    static void shatter(ServerPlayer player, Fight fight, HumanNpcEntity aizen) {
        ServerLevel level = (ServerLevel) aizen.level();
        StoryState state = StoryState.of(player);
        // Wins are capped at 3, so a stray extra shatter cannot push the counter past the end of
        // the trial.
        int wins = Math.min(3, state.counter(WINS) + 1);
        state.set(WINS, wins);
        if (wins < 3) {
            // The third win is credited after the final talk.
            QuestService.onEvolution(player, "vasto.aizen_defeat", 1);
        }
        level.playSound(null, aizen.getX(), aizen.getY() + 1.0, aizen.getZ(),
                BleachSounds.VIZARD_MASK_SHATTER.get(), SoundSource.HOSTILE, 1.0f, 1.15f);
        aizen.duel(null);
        if (wins >= 3) {
            // end() runs before the freeze so the bout closes and the guard and damage rules stop
            // applying while the final talk plays.
            end(player, fight);
            // Third win: freeze him, heal the player and open the final talk.
            aizen.setNoAi(true);
            aizen.setInvulnerable(true);
            player.setHealth(player.getMaxHealth());
            // Marked as talking at once so approach() cannot credit or restart during the 20-tick
            // delay before the talk opens.
            TALKING.put(player.getUUID(), true);
            HollowMissions.later(player, 20, p -> {
                HumanNpcEntity now = aizen(p);
                // If he vanished during the delay the talk mark is dropped, letting approach() run
                // again on a later check.
                if (now == null) {
                    TALKING.remove(p.getUUID());
                    return;
                }
                Dialogues.open(p, TEAR, now,
                        Dialogues.Options.DEFAULT.leash(0.0).host(TALK_HOST));
            });
            return;
        }
        // Leave through the boss's shatter finale if it has one, else dissolve.
        ArrancarBosses.Fight fightNow = ArrancarBosses.of(aizen);
        if (fightNow != null && fightNow.runner().finale("shatter") > 0) {
            LabBossBrain.vanish(aizen, 15);
            fightNow.dismissQuietly();
        } else {
            aizen.leave(22);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(aizen,
                    new DeathDissolvePayload(aizen.getId(), 2,
                            (float) aizen.getX(), (float) (aizen.getY() + aizen.getBbHeight() * 0.6),
                            (float) aizen.getZ(), 0.0f, 0.0f, 0.0f, player.getId(), 0,
                            aizen.getRandom().nextFloat(), level.getGameTime()));
        }
        OWNER.remove(aizen.getUUID());
        AIZEN.remove(player.getUUID());

        // Reform window: the guards yield, then he steps out behind the
        // player, inside the square.
        RESTARTING.put(player.getUUID(), level.getGameTime());
        HollowMissions.later(player, REFORM_TICKS, p -> {
            // The window is cleared before the checks so an early return never leaves the player
            // marked as resetting.
            RESTARTING.remove(p.getUUID());
            // Same identity test as the retry: only the fight that was running when he shattered
            // may get him back.
            if (FIGHTS.get(p.getUUID()) != fight) {
                return;
            }
            if (!(p.level() instanceof ServerLevel here)) {
                return;
            }
            Vec3 back = Vec3.directionFromRotation(0.0f, p.getYRot())
                    .multiply(-1.0, 0.0, -1.0).normalize().scale(6.0);
            Vec3 at = inside(fight, p.position().add(back));
            HumanNpcEntity next = spawn(here, p, ground(here, at.x, at.z), true);
            if (next == null) {
                // If he cannot be placed the fight is torn down rather than left running with no
                // opponent.
                callOff(p);
            }
        });
    }

    /** A round lost: no death, the wins stay, and after a pause both sides
     *  are reset for another round. Only one loss per reset window. */
    static void lose(ServerPlayer player, Fight fight) {
        // A loss already in progress keeps its window; without this guard the damage and death
        // handlers could both call in and queue two resets.
        if (RESTARTING.containsKey(player.getUUID())) {
            return;
        }
        ServerLevel level = player.level();
        RESTARTING.put(player.getUUID(), level.getGameTime());

        HumanNpcEntity aizen = aizen(player);
        if (aizen != null) {
            aizen.duel(null);
        }
        // Health is raised to at least 1 because this is reached from a cancelled lethal blow or a
        // cancelled death, and the player must not sit at zero during the pause.
        player.setHealth(Math.max(1.0f, player.getHealth()));
        send(player, fight, TournamentBoutPayload.Phase.RETRY, level.getGameTime());

        // Then both are reset in the square for the next round.
        HollowMissions.later(player, RETRY_TICKS, p -> {
            RESTARTING.remove(p.getUUID());
            // The fight is compared by identity, so a callback queued for an earlier fight does
            // nothing if that fight ended or a new one started before it fires.
            if (FIGHTS.get(p.getUUID()) != fight) {
                return; // the fight ended meanwhile
            }
            HumanNpcEntity now = aizen(p);
            if (now == null) {
                callOff(p);
                return;
            }
            // The player restarts ten blocks toward -Z from the centre and he returns to the
            // centre facing yaw 180, toward -Z, so they begin apart and face to face.
            Vec3 start = ground(p.level(), fight.centre().x, fight.centre().z - 10.0);
            p.teleportTo(p.level(), start.x, start.y, start.z, Set.of(), 0.0f, 0.0f, false);
            p.setHealth(p.getMaxHealth());
            p.clearFire();
            now.snapTo(fight.centre().x, fight.centre().y, fight.centre().z, 180.0f, 0.0f);
            now.setHealth(now.getMaxHealth());
            now.duel(p);
            send(p, fight, TournamentBoutPayload.Phase.START, p.level().getGameTime());
        });
    }

    /** Close the fight and its screen. */
    static void end(@Nullable ServerPlayer player, Fight fight) {
        FIGHTS.remove(fight.player());
        RESTARTING.remove(fight.player());
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new TournamentBoutPayload(
                    TournamentBoutPayload.Phase.END, 0, "",
                    (int) Math.floor(fight.centre().x), (int) Math.floor(fight.centre().z),
                    0, 0, 0, 0, player.level().getGameTime()));
        }
    }

    /** Call the fight off: close it, tell the player, send Aizen away and
     *  forget him. */
    public static void callOff(@Nullable ServerPlayer player) {
        if (player == null) {
            return;
        }
        Fight fight = FIGHTS.get(player.getUUID());
        if (fight != null) {
            end(player, fight);
            player.sendSystemMessage(Component.translatableWithFallback(
                    "bleachcraft.aizen.called_off",
                    "Fight called off. Return to Hueco Mundo to face Aizen again."),
                    true);
        }
        HumanNpcEntity aizen = aizen(player);
        if (aizen != null) {
            StoryNpcPlacement.leave(aizen);
        }
        forget(player.getUUID());
    }

    /** Drop the player's Aizen mapping and talk state. */
    static void forget(UUID player) {
        UUID npc = AIZEN.remove(player);
        if (npc != null) {
            OWNER.remove(npc);
        }
        TALKING.remove(player);
    }

    /** Send the bout frame for {@code phase} to the player. */
    static void send(ServerPlayer player, Fight fight, TournamentBoutPayload.Phase phase, long now) {
        String title = phase == TournamentBoutPayload.Phase.RETRY
                ? "Round lost - wins kept"
                : "Aizen";
        PacketDistributor.sendToPlayer(player, new TournamentBoutPayload(phase, 0, title,
                (int) Math.floor(fight.centre().x), (int) Math.floor(fight.centre().z),
                fight.floorY(), BARRIER_RADIUS, BARRIER_HEIGHT, TINT, now));
    }

    @Nullable
    static HumanNpcEntity aizen(ServerPlayer player) {
        UUID id = AIZEN.get(player.getUUID());
        if (id == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        // Returns null for an entity not in the player's current level, dead, or already sent on,
        // so callers treat all of those as no Aizen.
        return level.getEntity(id) instanceof HumanNpcEntity npc
                && npc.isAlive() && !npc.sentOn() ? npc : null;
    }

    /** Surface at (x, z). */
    static Vec3 ground(ServerLevel level, double x, double z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
        return new Vec3(x, y, z);
    }

    /** {@code at} clamped inside the square; y is kept. */
    static Vec3 inside(Fight fight, Vec3 at) {
        // The limit stays three blocks inside the wall, so a reformed Aizen is not pushed straight
        // into the wall by guard().
        double limit = BARRIER_RADIUS - 3.0;
        return new Vec3(
                fight.centre().x + Math.clamp(at.x - fight.centre().x, -limit, limit),
                at.y,
                fight.centre().z + Math.clamp(at.z - fight.centre().z, -limit, limit));
    }

    /** Discard tagged Aizens nobody owns, unless they belong to another
     *  player. */
    static void clearStray(ServerLevel level, UUID player) {
        for (net.minecraft.world.entity.Entity entity : level.getEntities(
                EntityTypeTest.forClass(HumanNpcEntity.class),
                (HumanNpcEntity e) -> e.entityTags().contains(TAG) && !OWNER.containsKey(e.getUUID()))) {
            String owner = entity.getPersistentData().getStringOr(TAG, "");
            // A tagged copy owned by another player is left alone; those untagged for an owner or
            // owned by this player are removed.
            if (!owner.isEmpty() && !owner.equals(player.toString())) {
                continue;
            }
            entity.discard();
        }
    }

    // =====================================================================
    // Damage rules.
    // =====================================================================

    /** Only the owning player may hurt his Aizen, and a blow that would take
     *  him to half health shatters him instead. His blows on the player are
     *  scaled, and a blow that would kill the player loses the round
     *  instead. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (OWNER.isEmpty()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        UUID owner = OWNER.get(victim.getUUID());
        if (owner != null && victim instanceof HumanNpcEntity aizen) {
            Fight fight = FIGHTS.get(owner);
            Entity attacker = event.getSource().getEntity();
            // Damage is refused outside a running fight, from anyone but the owner, from
            // non-players such as projectiles with no player source, and during a reset window, so
            // he can only be worn down in a live round.
            if (fight == null || !(attacker instanceof ServerPlayer player)
                    || !player.getUUID().equals(owner)
                    || RESTARTING.containsKey(owner)) {
                // No fight, not his owner, or during a reset: no damage.
                event.setCanceled(true);
                return;
            }
            // Shatter fires once this blow would bring him to half his maximum or lower, and the
            // blow itself is cancelled. With 320 maximum and 200 left, a 40 blow lands (160 stays
            // above 160 is false, 200-40=160 is not above 160) and so shatters him; a 39 blow does
            // not.
            if (aizen.getHealth() - event.getAmount() <= aizen.getMaxHealth() * 0.5f) {
                event.setCanceled(true);
                shatter(player, fight, aizen);
            }
            return;
        }
        if (victim instanceof ServerPlayer player) {
            Fight fight = FIGHTS.get(player.getUUID());
            if (fight == null) {
                return;
            }
            if (RESTARTING.containsKey(player.getUUID())) {
                // While a reset window runs the player takes no damage at all, so a second blow
                // cannot start a second loss before the first reset has played out.
                event.setCanceled(true); // one loss per round
                return;
            }
            float amount = event.getAmount();
            Entity source = event.getSource().getEntity();
            if (source != null && OWNER.containsKey(source.getUUID())) {
                // The boost grows with the player's maximum health above 100 and never shrinks
                // below 1. Against a 200-health player a 10 blow becomes 10 * 2 * 1.4 = 28;
                // against 60 health it becomes 10 * 1 * 1.4 = 14.
                amount *= Math.max(1.0f, player.getMaxHealth() / 100.0f) * HIT_SCALE;
                event.setAmount(amount);
            }
            // Anything that would leave 0.5 or less counts as a knockout, so the round ends while
            // the player still has health; the scaled amount is what is tested.
            if (player.getHealth() - amount <= 0.5f) {
                // A KO is a round lost, never a death.
                event.setCanceled(true);
                lose(player, fight);
            }
        }
    }

    /** A death during the fight that slipped past the damage rules becomes
     *  a lost round instead. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (!FIGHTS.isEmpty() && event.getEntity() instanceof ServerPlayer player) {
            Fight fight = FIGHTS.get(player.getUUID());
            if (fight == null) {
                return;
            }
            // Runs at high priority so the death is cancelled before lower handlers act on it.
            event.setCanceled(true);
            player.setHealth(1.0f);
            lose(player, fight);
            return;
        }
    }

    // =====================================================================
    // The wall.
    // =====================================================================

    /** Per tick: keep each fight's fighters in the square, and call off
     *  fights whose player left Hueco Mundo or whose Aizen is gone outside a
     *  reset window. */
    static void guardFights(MinecraftServer server) {
        // Iterates a copy because callOff and remove change the fight map during the loop.
        for (Fight fight : List.copyOf(FIGHTS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(fight.player());
            // An offline player's fight is only dropped from the map; an online player who left
            // Hueco Mundo gets a full call-off that closes his screen.
            if (player == null || !BleachDimensions.HUECO_MUNDO.equals(player.level().dimension())) {
                if (player != null) {
                    callOff(player);
                } else {
                    FIGHTS.remove(fight.player());
                }
                continue;
            }
            ServerLevel level = (ServerLevel) player.level();
            guard(level, player, fight);
            HumanNpcEntity aizen = aizen(player);
            if (aizen != null) {
                guard(level, aizen, fight);
            } else if (!RESTARTING.containsKey(player.getUUID())) {
                // No Aizen and no reset running: tear down
                callOff(player);
            }
        }
    }

    /** Put a fighter that left the square or rose above it back inside, and
     *  flash the wall where they hit it. */
    static void guard(ServerLevel level, Entity fighter, Fight fight) {
        // Clamping 0.4 further in than the test limit puts the fighter back clear of the edge, so
        // the next tick does not trip the guard again.
        double limit = BARRIER_RADIUS - 0.6;
        double cx = fight.centre().x;
        double cz = fight.centre().z;
        double dx = fighter.getX() - cx;
        double dz = fighter.getZ() - cz;
        // The ceiling: two blocks below the wall top.
        double top = fight.floorY() + BARRIER_HEIGHT - 2.0;
        boolean out = Math.abs(dx) > limit || Math.abs(dz) > limit;
        if (!out && fighter.getY() <= top) {
            return;
        }
        double x = cx + Math.clamp(dx, -limit + 0.4, limit - 0.4);
        double z = cz + Math.clamp(dz, -limit + 0.4, limit - 0.4);
        // Someone above the ceiling is put half a block under it; lower fighters keep their
        // height.
        double y = Math.min(fighter.getY(), top - 0.5);
        // Where the fighter met the wall, for the strike effect.
        Vec3 wall = new Vec3(cx + Math.clamp(dx, -BARRIER_RADIUS, BARRIER_RADIUS),
                fighter.getY() + 1.0,
                cz + Math.clamp(dz, -BARRIER_RADIUS, BARRIER_RADIUS));
        if (fighter instanceof ServerPlayer player) {
            player.teleportTo(level, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false);
        } else {
            fighter.teleportTo(x, y, z);
        }
        fighter.setDeltaMovement(Vec3.ZERO);
        // Marks the entity so its zeroed motion is sent to clients.
        fighter.hurtMarked = true;
        // The strike flash is sent only every fourth tick while someone presses the wall.
        if (level.getGameTime() % 4L == 0L) {
            InnerWorldPayloads.sendStrike(level, wall, 1.0f);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            callOff(player);
        }
    }
}
