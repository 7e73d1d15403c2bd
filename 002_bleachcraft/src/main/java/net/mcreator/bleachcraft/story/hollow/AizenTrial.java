package net.mcreator.bleachcraft.story.hollow;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.arcs.seat.TournamentBoutPayload;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.mcreator.bleachcraft.story.boss.ArrancarBosses;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.lasnoches.LasNochesSpots;
import net.mcreator.bleachcraft.story.lasnoches.LasNochesStage;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.LabBossBrain;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.summon.SummonedArena;
import net.mcreator.bleachcraft.world.bonfire.BonfireIndex;
import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Aizen's trial in Hueco Mundo. Once the Vasto mission is due, Aizen is placed
 * near the player, talks when the player walks up to him, and fights in a
 * summoned arena when the player picks the fight. Each form breaks at half
 * health; three wins end the trial with the tear dialog. A lost round keeps the
 * wins and puts Aizen back to wait for the next try.
 *
 * <p>Server side only; the fight itself is adopted into {@link ArrancarBosses}.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class AizenTrial {

   private AizenTrial() {}

   /** Tag and persistent-data key marking a player's trial Aizen. */
   static final String TAG = "bc_aizen_trial";
   /** Per-player count of wins, capped at 3. */
   static final String WINS = "hollow_vasto.aizen_wins";
   /** The trial dialog. */
   static final String HOGYOKU = "aizen_hogyoku";
   /** The closing dialog after the third win. */
   static final String TEAR = "aizen_tear";

   /** Ticks between approach checks for each player. */
   static final int CHECK_TICKS = 20;
   /** Horizontal distance from the marker within which Aizen is spawned. */
   static final double APPEAR_RANGE = 48.0;
   /** Distance at which walking up to Aizen opens the dialog. */
   static final double TALK_RANGE = 7.0;
   /** How far ahead of the player Aizen appears when no spot in the search is free. */
   static final double AHEAD = 16.0;
   /** The holo-wall box half-extent around the ring - fight logic and holo-walls share this. */
   static final int BARRIER_RADIUS = 24;
   /**
    * Height of the walls above the ring floor; guard keeps fighters below a ceiling set 2 under
    * it.
    */
   static final int BARRIER_HEIGHT = 24;
   /** Arena tint sent with the bout frame. */
   static final int TINT = 0xB89CFF;

   /** Aizen's max health as a multiple of the player's. */
   static final float HEALTH_SHARE = 2.5f;
   /** Health floor. */
   static final float MIN_HEALTH = 650f;
   /** Extra multiplier on Aizen's hits against the player. */
   static final float HIT_SCALE = 1.4f;
   /** Aizen's armor and armor toughness. */
   static final float ARMOR = 16f;
   static final float ARMOR_TOUGHNESS = 8f;
   /** Multiplier on the damage the player deals to Aizen. */
   static final float DAMAGE_TAKEN = 0.8f;

   /** Ticks between a shattered form and the next one. */
   static final int REFORM_TICKS = 30;
   /** Ticks of the retry screen after a lost round. */
   static final int RETRY_TICKS = 40;

   /** One live fight: the player's ring. */
   record Fight(UUID player, Vec3 centre, int floorY) {}

   private static final Map<UUID, Fight> FIGHTS = new ConcurrentHashMap<>();
   /** player -> Aizen this player summoned. */
   private static final Map<UUID, UUID> AIZEN = new ConcurrentHashMap<>();
   /** Aizen -> owning player; decides whose damage counts. */
   private static final Map<UUID, UUID> OWNER = new ConcurrentHashMap<>();
   /** Players mid-conversation with Aizen, so a tick does not open the dialog twice. */
   private static final Map<UUID, Boolean> TALKING = new ConcurrentHashMap<>();
   /** Players between rounds, so the loss handler cannot double-fire. */
   private static final Map<UUID, Long> RESTARTING = new ConcurrentHashMap<>();
   /** Players already prompted; cleared once they walk away from Aizen. */
   private static final Map<UUID, Boolean> PROMPTED = new ConcurrentHashMap<>();
   /** Players who picked the fight in the trial dialog. */
   private static final Map<UUID, Boolean> CHOSE_FIGHT = new ConcurrentHashMap<>();
   /** Dialogue action that records the fight choice. */
   static final String FIGHT_ACTION = "aizen_trial_fight";

   /** The player's live ring, or null. */
   static @Nullable Fight fight(UUID player) {
      return FIGHTS.get(player);
   }

   /** Players whose arena is being raised. */
   private static final Map<UUID, Boolean> ARENA_PENDING = new ConcurrentHashMap<>();
   /** player -> game time the countdown ends; a hit from the player starts the fight early. */
   private static final Map<UUID, Long> COUNTDOWN = new ConcurrentHashMap<>();

   /** Aizen is not placed within this distance of a bonfire. */
   static final double BONFIRE_CLEAR = 44;

   /** True while an Aizen fight owns the player. */
   public static boolean inFight(ServerPlayer player) {
      return player != null && FIGHTS.containsKey(player.getUUID());
   }

   /**
    * True from the moment Aizen is summoned for the player: talking, waiting,
    * fighting or between rounds.
    */
   public static boolean engaged(ServerPlayer player) {
      if (player == null) return false;
      UUID id = player.getUUID();
      // A merely standing summoned Aizen already counts while the player is within appear range of
      // him, so creatures are kept off the player from the first spawn.
      HumanNpcEntity standing = aizen(player);
      return FIGHTS.containsKey(id) || (standing != null
             && player.distanceToSqr(standing) <= APPEAR_RANGE * APPEAR_RANGE)
             || TALKING.containsKey(id) || RESTARTING.containsKey(id);
   }

   private static boolean isAizen(@Nullable Entity e) {
      return e != null && e.entityTags().contains(TAG);
   }

   /** While engaged, nothing but Aizen may target the player. */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onTarget(LivingChangeTargetEvent event) {
      // HIGHEST priority, so the target change is cancelled before other handlers act on it.
      if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) return;
      if (isAizen(event.getEntity())) return;
      if (engaged(player)) event.setCanceled(true);
   }

   /** While engaged, hits from other creatures are cancelled. */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onShelteredDamage(LivingIncomingDamageEvent event) {
      if (!(event.getEntity() instanceof ServerPlayer player) || !engaged(player)) return;
      // The direct entity is the fallback when the source names no owner.
      Entity by = event.getSource().getEntity() != null
            ? event.getSource().getEntity()
            : event.getSource().getDirectEntity();
      // Players and Aizen may still hit; every other creature is kept out.
      if (by instanceof LivingEntity && !(by instanceof Player) && !isAizen(by)) {
         event.setCanceled(true);
      }
   }

   /** Make every other mob within 64 blocks that targets the player let go. */
   static void calm(ServerPlayer player) {
      if (!(player.level() instanceof ServerLevel level)) return;
      for (Mob mob : level.getEntitiesOfClass(Mob.class,
            player.getBoundingBox().inflate(64), m ->
                  m.isAlive() && m.getTarget() == player && !isAizen(m))) {
         // Human NPCs drop their target through duel(null) rather than through setTarget.
         if (mob instanceof HumanNpcEntity npc) {
            npc.duel(null);
         } else {
            mob.setTarget(null);
         }
      }
   }

   /** The ring centre, or null with no fight open. */
   static @Nullable Vec3 centre(ServerPlayer player) {
      Fight fight = player == null ? null : FIGHTS.get(player.getUUID());
      return fight == null ? null : fight.centre();
   }

   /** The player's active Vasto mission at phase 0, or null. */
   static HollowMissionData.@Nullable Mission evolveMission(ServerPlayer player) {
      for (String id : QuestService.activeQuests(player)) {
         HollowMissionData.Mission mission = HollowMissionData.mission(id);
         if (mission != null && mission.stage() == HollowMissionData.Stage.VASTO
               && mission.phase() == 0) {
            return mission;
         }
      }
      return null;
   }

   /** True once every capstone step is done. */
   static boolean due(ServerPlayer player, HollowMissionData.Mission mission) {
      for (HollowMissionData.Step step : mission.steps()) {
         int have = HollowMissions.count(player, mission, step);
         // Only CAPSTONE steps decide this. A mission with no capstone steps is due at once.
         if (step.source() == HollowMissionData.Source.CAPSTONE && have < step.count()) return false;
      }
      return true;
   }

   @SubscribeEvent
   public static void onServerTick(ServerTickEvent.Post event) {
      MinecraftServer server = event.getServer();
      // guardFights is skipped entirely while no fight exists.
      if (!FIGHTS.isEmpty()) {
         guardFights(server);
      }
      long now = server.overworld().getGameTime();
      // Only creatures targeting an engaged player are calmed.
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
         // Adding the entity id spreads players over the 20-tick cycle, so each player is calmed
         // once a second but not all on the same tick. floorMod keeps the result in 0..19 even for
         // a negative sum.
         if (Math.floorMod(now + player.getId(), 20) == 0 && engaged(player)) {
            calm(player);
         }
      }
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
         // Same staggering: each player is checked once every CHECK_TICKS ticks, at their own
         // offset.
         if (Math.floorMod(now + player.getId(), CHECK_TICKS) != 0) continue;
         if (FIGHTS.containsKey(player.getUUID()) || !player.isAlive()
               || player.isSpectator()) continue;
         HollowMissionData.Mission mission = evolveMission(player);
         if (mission != null && due(player, mission)) {
            approach(player, mission);
         }
      }
   }

   /**
    * Places Aizen's marker, spawns him once the player comes within range of
    * it and opens the dialog when the player walks up to him. With three wins
    * already counted the mission is credited instead.
    */
   static void approach(ServerPlayer player, HollowMissionData.Mission mission) {
      // TALKING is set by shatter before the tear dialog opens. Without this check the next pass
      // could credit the mission and clear Aizen before the tear dialog hands him to the arc.
      if (StoryState.of(player).counter(WINS) >= 3 && !TALKING.containsKey(player.getUUID())) {
         credit(player);
         return;
      }
      if (!(player.level() instanceof ServerLevel level)
            || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())) return;
      StoryState state = StoryState.of(player);
      QuestMarkers.Marker marker = QuestMarkers.get(state, "hollow_aizen");
      UUID who = player.getUUID();
      boolean idle = !FIGHTS.containsKey(who) && !ARENA_PENDING.containsKey(who)
            && !TALKING.containsKey(who) && !RESTARTING.containsKey(who);
      boolean throne = throneRoom(level);
      // Two stale markers get cleaned up here: a throne marker outside the
      // throne room (or a field marker inside it), or a field marker with a
      // bonfire by it.
      boolean misplaced = marker != null && idle
            && (throne ? !atThrone(marker)
                : atThrone(marker));
      // The bonfire check applies only to field markers; the throne spot is fixed.
      if (misplaced || (marker != null && idle && !throne
            && bonfireNear(level, new Vec3(marker.x() + .5, marker.y(), marker.z() + .5)))) {
         HumanNpcEntity standing = aizen(player);
         if (standing != null) StoryNpcPlacement.leave(standing);
         forget(who);
         QuestMarkers.clear(state, "hollow_aizen");
         marker = null;
      }
      if (marker == null) {
         // Not placed: the throne room pins the fixed spot; everywhere
         // else takes an open spot ahead of the player.
         Vec3 at = throne ? LasNochesSpots.AIZEN_AT_THRONE.feet()
               : spotAhead(level, player);
         QuestMarkers.set(state, "hollow_aizen", "bleachcraft:hueco_mundo",
               (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
         QuestWaypoints.refresh(player);
         // Spawning waits for a later pass, which also runs the range check against the new
         // marker.
         return; // marker placed - Aizen is spawned on a later pass
      }
      Vec3 spot = new Vec3(marker.x() + .5, marker.y(), marker.z() + .5);
      double dx = player.getX() - spot.x;
      double dz = player.getZ() - spot.z;
      // Compares squared horizontal distance: 48 blocks is 2304, and height is ignored.
      if (dx * dx + dz * dz > APPEAR_RANGE * APPEAR_RANGE) return; // too far - not spawned yet
      HumanNpcEntity aizen = aizen(player);
      if (aizen == null) {
         // Clears leftover trial Aizens that no map entry owns, such as ones restored from disk,
         // so the new spawn is not doubled.
         clearStray(level, player.getUUID());
         // In range and absent: spawn him at the marker.
         aizen = throne
               ? spawn(level, player, LasNochesSpots.AIZEN_AT_THRONE.feet(), false,
                       LasNochesSpots.AIZEN_AT_THRONE.yaw())
               : spawn(level, player, ground(level, spot.x, spot.z), false);
         // When the spawn fails the marker is cleared, so a later pass picks a new spot.
         if (aizen == null) {
            QuestMarkers.clear(state, "hollow_aizen");
            QuestWaypoints.refresh(player);
            return;
         }
      }
      UUID id = player.getUUID();
      // Once the player has walked away the prompt can open again.
      double away = player.distanceTo(aizen);
      // 11 blocks against the 7-block talk range leaves a gap. A player lingering between 7 and 11
      // is not prompted again until they step further out.
      if (away > 11.0) PROMPTED.remove(id);
      if (away > TALK_RANGE || TALKING.containsKey(id) || PROMPTED.containsKey(id)
            || ARENA_PENDING.containsKey(id)) return;
      talk(player, aizen, mission);
   }

   /** Open the trial dialog on Aizen - shared by the proximity prompt and the right-click. */
   static void talk(ServerPlayer player, HumanNpcEntity aizen, HollowMissionData.Mission mission) {
      TALKING.put(player.getUUID(), true);
      PROMPTED.put(player.getUUID(), true);
      aizen.getLookControl().setLookAt(player);
      // A player who already met him starts at the "again" node.
      boolean met = QuestService.progress(player, mission.id(),
                                          meetStep(mission).id()) >= 1;
      // The dialog is held only within 13 blocks of Aizen, which is the talk range plus 6.
      Dialogues.Options options = Dialogues.Options.DEFAULT.leash(TALK_RANGE + 6).host(TALK_HOST);
      Dialogues.open(player, HOGYOKU, aizen, met ? options.startAt("again") : options);
   }

   /**
    * Dialog host: the tear dialog hands Aizen to the arc and credits the
    * mission; the trial dialog counts the meeting and starts a chosen fight.
    */
   static final Dialogues.Host TALK_HOST = new Dialogues.Host() {
      @Override
      public void ended(ServerPlayer player, String dialogueId, Dialogues.EndReason reason) {
         TALKING.remove(player.getUUID());
         HumanNpcEntity aizen = AizenTrial.aizen(player);
         if (TEAR.equals(dialogueId)) {
            // Hand Aizen over to the arc, drop the trial state and credit
            // the mission.
            if (aizen != null) {
               aizen.removeTag(TAG);
               aizen.getPersistentData().remove(TAG);
               ArrancarArc.holdAizen(player, aizen);
            }
            forget(player.getUUID());
            credit(player);
            return;
         }
         // The choice is removed before any early return, so a fight picked in a conversation that
         // ended by leaving never carries into a later one.
         boolean fight = CHOSE_FIGHT.remove(player.getUUID()) != null;
         // A dialog the player walked out of, or one whose speaker is gone, neither counts the
         // meeting nor starts a fight.
         if (reason == Dialogues.EndReason.LEFT
               || reason == Dialogues.EndReason.GONE || aizen == null) return;
         HollowMissionData.Mission mission = evolveMission(player);
         if (mission != null && QuestService.progress(player, mission.id(),
               meetStep(mission).id()) < 1) {
            // The conversation itself is the quest step.
            QuestService.onEvolution(player, "vasto.aizen_meet", 1);
         }
         if (fight) startFight(player, aizen);
      }
   };

   /** Right-click: only the player's own Aizen answers; while busy the click is swallowed. */
   public static boolean interact(ServerPlayer player, HumanNpcEntity npc) {
      if (!isAizen(npc)
            || !player.getUUID().toString().equals(npc.getPersistentData().getStringOr(TAG, ""))) {
         return false;
      }
      UUID id = player.getUUID();
      if (FIGHTS.containsKey(id) || TALKING.containsKey(id) || RESTARTING.containsKey(id)
            || ARENA_PENDING.containsKey(id)) {
         return true; // owned and busy - swallow it, never open over a fight
      }
      if (StoryState.of(player).counter(WINS) >= 3) return true; // already won three times
      HollowMissionData.Mission mission = evolveMission(player);
      // A persisted Aizen that is not the one in the AIZEN map still swallows the click without
      // opening anything.
      if (mission == null || !due(player, mission) || aizen(player) != npc) {
         return true;
      }
      talk(player, npc, mission);
      return true;
   }

   /**
    * The standing spot for a field Aizen: a search outward and around from the
    * player's facing. A candidate is valid when no bonfire is within
    * {@link #BONFIRE_CLEAR} blocks of it and no block entity sits inside the
    * ring box around it.
    */
   static Vec3 spotAhead(ServerLevel level, ServerPlayer player) {
      // Pitch 0 and the zeroed y keep the direction flat. A near-zero length falls back to +z.
      Vec3 look = Vec3.directionFromRotation(0, player.getYRot()).multiply(1, 0, 1);
      look = look.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : look.normalize();
      // Up to 5 distances times 8 turns, or 40 candidates. Nearer rings come first, and within a
      // ring the turns alternate sides moving away from straight ahead.
      for (double distance : new double[] { 16, 32, 48, 64, 80 }) {
         for (int turn : new int[] { 0, 45, -45, 90, -90, 135, -135, 180 }) {
            Vec3 way = look.yRot((float) Math.toRadians(turn));
            Vec3 at = ground(level, player.getX() + way.x * distance,
                  player.getZ() + way.z * distance);
            if (bonfireNear(level, at) || contentsInRing(level, at)) continue;
            return at;
         }
      }
      // When every candidate is refused, he stands 16 blocks ahead without the bonfire or
      // block-entity checks.
      return ground(level, player.getX() + look.x * AHEAD, player.getZ() + look.z * AHEAD);
   }

   /** True when the level's Las Noches stage holds the throne spot. */
   public static boolean throneRoom(ServerLevel level) {
      return LasNochesStage.at(level, LasNochesSpots.AIZEN_AT_THRONE);
   }

   /** True when a mission marker sits on the throne spot. */
   static boolean atThrone(QuestMarkers.Marker marker) {
      LasNochesSpots.Spot spot = LasNochesSpots.AIZEN_AT_THRONE;
      // This needs an exact block match, so a marker placed by spotAhead only matches by landing
      // on the same cell.
      return marker.x() == spot.x() && marker.y() == spot.y() && marker.z() == spot.z();
   }

   /** Bring the player into the ring, unless already inside it. */
   static void stepIn(ServerPlayer player, UUID key) {
      if (!(player.level() instanceof ServerLevel level)) return;
      Vec3 c = SummonedArena.centre(key);
      if (c == null) c = LasNochesSpots.AIZEN_TRIAL.feet();
      // 21 is BARRIER_RADIUS minus 3, the same margin inside uses.
      double limit = 21;
      // Within 21 blocks on x and z and less than 3 blocks of height counts as inside.
      if (Math.abs(player.getX() - c.x) <= limit && Math.abs(player.getZ() - c.z) <= limit
            && Math.abs(player.getY() - c.y) < 3) return; // already inside the room
      // The player is walked in from 12 blocks on the -z side. beginFight puts Aizen 12 blocks on
      // the +z side, so the two start across the ring.
      Vec3 to = standOn(level, c, (int) Math.floor(c.y), c.x, c.z - 12);
      player.teleportTo(level, to.x, to.y, to.z, Set.of(),
            LasNochesSpots.AIZEN_AT_THRONE.yaw(), 0, false);
      player.setDeltaMovement(Vec3.ZERO);
      player.fallDistance = 0;
   }

   /**
    * Walk from (x, z) toward the centre and return the first standable cell on
    * the floor, so nobody is placed inside a wall.
    */
   static Vec3 standOn(ServerLevel level, Vec3 c, int floorY, double x, double z) {
      // There are 11 samples, t running from 0 to 1 in steps of 0.1. From 12 blocks out each step
      // is 1.2 blocks toward the centre.
      for (int i = 0; i <= 10; i++) {
         double t = i / 10.0;
         double px = x + (c.x - x) * t;
         double pz = z + (c.z - z) * t;
         if (LasNochesStage.standable(level, BlockPos.containing(px, floorY, pz))) {
            return new Vec3(px, floorY, pz);
         }
      }
      return new Vec3(c.x, floorY, c.z); // nothing walkable - the centre is still safest
   }

   static boolean bonfireNear(ServerLevel level, Vec3 at) {
      return BonfireIndex.nearestWithin(level, at, BONFIRE_CLEAR) != null;
   }

   /** True when a block entity sits inside the ring box around `at`. */
   static boolean contentsInRing(ServerLevel level, Vec3 at) {
      // Reach is 28, so the checked box is 57 blocks wide. The shift by 4 turns block x and z into
      // chunk coordinates and floors negatives.
      int reach = BARRIER_RADIUS + 4;
      int x0 = (int) Math.floor(at.x) - reach;
      int x1 = (int) Math.floor(at.x) + reach;
      int z0 = (int) Math.floor(at.z) - reach;
      int z1 = (int) Math.floor(at.z) + reach;
      // Only loaded chunks are checked - never force a chunk load for this.
      for (int chx = x0 >> 4; chx <= x1 >> 4; chx++) {
         for (int chz = z0 >> 4; chz <= z1 >> 4; chz++) {
            if (!level.hasChunk(chx, chz)) continue;
            for (BlockPos p : level.getChunk(chx, chz).getBlockEntitiesPos()) {
               if (p.getX() >= x0 && p.getX() <= x1 && p.getZ() >= z0 && p.getZ() <= z1) return true;
            }
         }
      }
      return false;
   }

   /** The "speak with Aizen" step of the mission, or its last step when there is none. */
   static HollowMissionData.Step meetStep(HollowMissionData.Mission mission) {
      for (HollowMissionData.Step step : mission.steps()) {
         if ("vasto.aizen_meet".equals(step.key())) return step;
      }
      // The fallback needs a non-empty step list; getLast on an empty list throws.
      return mission.steps().getLast();
   }

   private static boolean registered;

   @SubscribeEvent
   public static void onCommonSetup(FMLCommonSetupEvent event) {
      register();
   }

   /** Register the trial's fight command with the dialog engine - safe to run more than once. */
   public static synchronized void register() {
      // synchronized with the flag, so a second call from setup or elsewhere registers nothing
      // twice.
      if (registered) return;
      registered = true;
      DialogueActions.register(FIGHT_ACTION, (p, a, c) -> {
         if (p != null) CHOSE_FIGHT.put(p.getUUID(), true);
      });
   }

   /** "Fight me" was chosen: raise the ring and open the trial. */
   static void startFight(ServerPlayer player, HumanNpcEntity aizen) {
      UUID id = player.getUUID();
      // The put doubles as a test-and-set: a second call while the arena is still being raised
      // sees a previous value and returns without raising another ring.
      if (FIGHTS.containsKey(id) || ARENA_PENDING.put(id, true) != null) return;
      Vec3 a = aizen.position();
      Vec3 p = player.position();
      ServerLevel level = player.level();
      // The throne room uses its fixed trial spot; elsewhere the candidates
      // lie around Aizen and the player.
      List<BlockPos> spots = throneRoom(level)
            ? List.of(LasNochesSpots.AIZEN_TRIAL.pos())
            : List.of(BlockPos.containing(a), BlockPos.containing(a.add(p).scale(0.5)),
                      BlockPos.containing(p), BlockPos.containing(a.add(8, 0, 0)),
                      BlockPos.containing(a.add(-8, 0, 0)), BlockPos.containing(a.add(0, 0, 8)),
                      BlockPos.containing(a.add(0, 0, -8)));
      raiseAt(level, id, spots, 0, "");
   }

   /**
    * Try the trial ring at each candidate spot in order, falling through the
    * whole list. When every spot refuses, the fight goes on without an arena.
    */
   static void raiseAt(ServerLevel level, UUID id, List<BlockPos> spots, int index,
                       String lastReason) {
      MinecraftServer server = level.getServer();
      // The list is used up: the fight starts without an arena. lastReason is the last refusal, or
      // empty when the list was empty.
      if (index >= spots.size()) {
         ARENA_PENDING.remove(id);
         ServerPlayer p = server.getPlayerList().getPlayer(id);
         HumanNpcEntity a = p == null ? null : aizen(p);
         if (p != null && a != null) {
            BleachcraftMod.LOGGER.info("No summoned arena for Aizen's trial ({} spots): {}",
                  spots.size(), lastReason);
            p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.aizen.no_arena",
                  "No arena could rise here (%s). The fight goes on without it.",
                  lastReason).withStyle(ChatFormatting.GRAY));
            beginFight(p, a);
         }
         return;
      }
      // Arena up: open the fight if player and Aizen are still together,
      // otherwise release the arena.
      Runnable begin = () -> {
         ARENA_PENDING.remove(id);
         ServerPlayer player = server.getPlayerList().getPlayer(id);
         HumanNpcEntity aizen = player == null ? null : aizen(player);
         if (player == null || aizen == null || !aizen.isAlive()
               || aizen.level() != player.level()) {
            // Player and Aizen split up while the arena rose, so the arena is released and no
            // fight opens.
            SummonedArena.release(id);
            return;
         }
         beginFight(player, aizen);
      };
      // Bring the player into the throne-room ring and let Aizen take his side.
      Runnable side = () -> {
         ServerPlayer player = server.getPlayerList().getPlayer(id);
         HumanNpcEntity aizen = player == null ? null : aizen(player);
         // stepIn only applies in the throne room; elsewhere Aizen still takes his side.
         if (aizen != null && throneRoom(level)) stepIn(player, id);
         if (aizen != null) ArrancarBosses.takeSide(aizen, id);
      };
      // A refused spot falls through to the next candidate.
      Consumer<String> next = reason -> {
         BleachcraftMod.LOGGER.info("Aizen's arena refused at {}: {}",
               spots.get(index).toShortString(), reason);
         ServerPlayer player = server.getPlayerList().getPlayer(id);
         // A callOff while the arena was pending clears ARENA_PENDING, which stops the chain here
         // instead of trying the next spot.
         if (player == null || aizen(player) == null || !ARENA_PENDING.containsKey(id)) {
            ARENA_PENDING.remove(id);
            return;
         }
         raiseAt(level, id, spots, index + 1, reason);
      };
      String refusal = SummonedArena.raise(level, spots.get(index),
            BARRIER_RADIUS, id, 432000, true,
            side, begin, next);
      // A refusal returned straight away takes the same fall-through path as one reported later
      // through the callback.
      if (refusal != null) next.accept(refusal);
   }

   /** The choice was made and the player is inside - open the trial fight. */
   static void beginFight(ServerPlayer player, HumanNpcEntity aizen) {
      ServerLevel level = player.level();
      UUID id = player.getUUID();
      // The arena's centre when one rose; without one the throne room still
      // uses its fixed trial spot.
      Vec3 ringCentre = SummonedArena.centre(id);
      boolean throne = throneRoom(level);
      if (ringCentre == null && throne) {
         Vec3 c = LasNochesSpots.AIZEN_TRIAL.feet();
         stepIn(player, id);
         // Without an arena, the throne room still puts the player on the -z side and Aizen 12
         // blocks on the +z side of the trial spot.
         Vec3 far = standOn(level, c, LasNochesSpots.AIZEN_TRIAL.y(), c.x, c.z + 12);
         aizen.teleportTo(far.x, far.y, far.z);
      }
      Vec3 centre = ringCentre != null ? ringCentre
            : throne ? LasNochesSpots.AIZEN_TRIAL.feet() : aizen.position();
      // The arena's own floor wins when one rose.
      Integer ring = SummonedArena.floor(id);
      int floorY = ring != null ? ring
            : throne ? LasNochesSpots.AIZEN_TRIAL.y()
                  : (int) Math.floor(Math.min(centre.y, player.getY()));
      Fight fight = new Fight(id, centre, floorY);
      FIGHTS.put(id, fight);
      // A fresh bout clears any RESTARTING entry left by a lost round.
      RESTARTING.remove(id);
      Tournament.refill(player);
      long now = level.getGameTime();
      // Three seconds to ready up; the fight starts on the GO, or earlier
      // when the player strikes first.
      COUNTDOWN.put(id, now + 3 * 20L);
      // No AI but not invulnerable, so the player's first hit can reach the damage handler and
      // start the fight early.
      aizen.setNoAi(true); // waiting to be fought: no swings before the GO
      aizen.setInvulnerable(false);
      aizen.getLookControl().setLookAt(player);
      send(player, fight, TournamentBoutPayload.Phase.COUNT, now);
      BleachcraftMod.LOGGER.info("Aizen fight for {} (wins {})",
            player.getGameProfile().name(), StoryState.of(player).counter(WINS));
   }

   /** The countdown ended: Aizen wakes and the trial bout starts. */
   static void go(ServerPlayer player) {
      // Removing the countdown entry makes go run once, even when an early hit and the timer both
      // reach it.
      if (COUNTDOWN.remove(player.getUUID()) == null) return;
      Fight fight = FIGHTS.get(player.getUUID());
      HumanNpcEntity aizen = aizen(player);
      if (fight == null || aizen == null) return;
      wake(aizen, player);
      send(player, fight, TournamentBoutPayload.Phase.START, player.level().getGameTime());
   }

   // ── Aizen ────────────────────────────────────────────────────────────────

   /** Spawn the player's Aizen at a spot, facing the player, awake or asleep. */
   static @Nullable HumanNpcEntity spawn(ServerLevel level, ServerPlayer player, Vec3 at,
                                         boolean awake) {
      // He stands facing the player from the first frame.
      float yaw = (float) (Math.atan2(player.getZ() - at.z, player.getX() - at.x)
            * 180.0 / Math.PI) - 90f;
      return spawn(level, player, at, awake, yaw);
   }

   /** Same, facing a fixed yaw - the throne room always looks the same way. */
   static @Nullable HumanNpcEntity spawn(ServerLevel level, ServerPlayer player, Vec3 at,
                                         boolean awake, float yaw) {
      HumanNpcEntity aizen = RaceNpcs.spawnEnemy(level, ShinigamiKits.AIZEN_BOSS, at, yaw,
                                                 player.getUUID().getLeastSignificantBits());
      if (aizen == null) {
         BleachcraftMod.LOGGER.warn("Aizen could not be placed for {} at {}",
               player.getGameProfile().name(), BlockPos.containing(at));
         return null;
      }
      aizen.addTag(TAG);
      aizen.getPersistentData().putString(TAG, player.getUUID().toString());
      aizen.setHome(at); // home at the spawn spot

      // For a player with 20 max health, 2.5 times gives 50, so the 650 floor applies. A player
      // with 300 max health gives 750.
      float health = Math.max(MIN_HEALTH, player.getMaxHealth() * HEALTH_SHARE);
      AttributeInstance max = aizen.getAttribute(Attributes.MAX_HEALTH);
      if (max != null) max.setBaseValue(health);
      aizen.armorForOrder(ARMOR);
      AttributeInstance toughness = aizen.getAttribute(Attributes.ARMOR_TOUGHNESS);
      if (toughness != null) toughness.setBaseValue(ARMOR_TOUGHNESS);
      // Health is set after the max is raised, so he starts at the new full value.
      aizen.setHealth(aizen.getMaxHealth());

      if (awake) wake(aizen, player);
      else {
         // Asleep: no AI and untouchable until woken.
         aizen.setNoAi(true);
         aizen.setInvulnerable(true);
      }

      // Both maps are written only after a successful spawn, so a failed spawn leaves no owner
      // entry.
      AIZEN.put(player.getUUID(), aizen.getUUID());
      OWNER.put(aizen.getUUID(), player.getUUID());
      return aizen;
   }

   /**
    * The trial is over: credit the meeting and the defeats, clear the marker
    * and take down every trial Aizen of this player.
    */
   static void credit(ServerPlayer player) {
      QuestService.onEvolution(player, "vasto.aizen_meet", 1);
      QuestService.onEvolution(player, "vasto.aizen_defeat", 3);
      QuestMarkers.clear(StoryState.of(player), "hollow_aizen");
      // Clear this player's trial Aizen from every level.
      MinecraftServer server = player.level().getServer();
      if (server != null) {
         for (ServerLevel level : server.getAllLevels()) clearMine(level, player.getUUID());
      }
      forget(player.getUUID());
   }

   /** Send this player's trial Aizen(s) in one level away. */
   static void clearMine(ServerLevel level, UUID player) {
      for (Entity entity : level.getEntities(EntityTypeTest.forClass(HumanNpcEntity.class),
            (Predicate<HumanNpcEntity>) e -> e.entityTags().contains(TAG)
                  && player.toString().equals(
                        e.getPersistentData().getStringOr(TAG, "")))) {
         // NPCs with sentOn set are left as they are.
         if (entity instanceof HumanNpcEntity npc && !npc.sentOn()) {
            StoryNpcPlacement.leave(npc);
         }
      }
   }

   /** Wake Aizen, set him on the player and adopt him into the bosses core. */
   static void wake(HumanNpcEntity aizen, ServerPlayer player) {
      aizen.setNoAi(false);
      aizen.setInvulnerable(false);
      // duel fixes Aizen on this one player for the whole fight.
      aizen.duel(player); // the whole fight fixates on the summoner
      // A new fight opens at the phase matching the wins so far.
      if (ArrancarBosses.of(aizen) == null) {
         ArrancarBosses.Fight fight = ArrancarBosses.adopt(aizen, "aizen", player, new ArrancarBosses.Hooks() {});
         if (fight != null) {
            // Wins are capped at 2 here, so the locked phase is 0, 2 or 4. After any win the
            // runner is also forced into "reform".
            int wins = Math.min(2, StoryState.of(player).counter(WINS));
            fight.runner().lockPhase(wins * 2);
            if (wins > 0) fight.runner().force("reform");
         }
      }
   }

   // ── evolution ────────────────────────────────────────────────────────────

   /** Aizen fell to half health: count a win, then end the trial or bring up the next form. */
   static void shatter(ServerPlayer player, Fight fight, HumanNpcEntity aizen) {
      ServerLevel level = (ServerLevel) aizen.level();
      StoryState state = StoryState.of(player);
      // Capped at 3. Only the first two wins report a defeat here; the third is reported through
      // credit, which sends 3.
      int wins = Math.min(3, state.counter(WINS) + 1);
      state.set(WINS, wins);
      if (wins < 3) QuestService.onEvolution(player, "vasto.aizen_defeat", 1);

      level.playSound(null, aizen.getX(), aizen.getY() + 1, aizen.getZ(),
            BleachSounds.VIZARD_MASK_SHATTER.get(), SoundSource.HOSTILE, 1.0f, 1.15f);

      aizen.duel(null);

      if (wins >= 3) {
         end(player, fight);
         aizen.setNoAi(true);
         aizen.setInvulnerable(true);
         // The last win restores the player to full health before the tear dialog.
         player.setHealth(player.getMaxHealth());
         // Three wins: the tear dialog follows.
         TALKING.put(player.getUUID(), true);
         HollowMissions.later(player, 20, p -> {
            HumanNpcEntity now = aizen(p);
            if (now == null) {
               TALKING.remove(p.getUUID());
               return;
            }
            // Leash 0 for the tear dialog, unlike the 13 blocks of the trial dialog.
            Dialogues.open(p, TEAR, now, Dialogues.Options.DEFAULT.leash(0).host(TALK_HOST));
         });
         return;
      }

      // Fade out: through the runner's finale when it has one, otherwise by
      // hand with a dissolve sent to the watchers.
      ArrancarBosses.Fight fightNow = ArrancarBosses.of(aizen);
      // The runner's finale is used when it reports more than 0; otherwise the form leaves with a
      // dissolve sent to the watchers.
      if (fightNow != null && fightNow.runner().finale("shatter") > 0) {
         LabBossBrain.vanish(aizen, 15);
         fightNow.dismissQuietly();
      } else {
         aizen.leave(22);
         PacketDistributor.sendToPlayersTrackingEntityAndSelf(aizen,
               new DeathDissolvePayload(aizen.getId(), 2,
                     (float) aizen.getX(), (float) (aizen.getY() + aizen.getBbHeight() * .6),
                     (float) aizen.getZ(), 0, 0, 0,
                     player.getId(), 0, aizen.getRandom().nextFloat(),
                     level.getGameTime()));
      }
      // Unlinking the old form here means its damage no longer counts as Aizen's. RESTARTING then
      // shields the player and keeps guardFights from calling the fight off while no Aizen exists.
      OWNER.remove(aizen.getUUID());
      AIZEN.remove(player.getUUID());
      RESTARTING.put(player.getUUID(), level.getGameTime());

      HollowMissions.later(player, REFORM_TICKS, p -> {
         RESTARTING.remove(p.getUUID());
         // The reform only goes ahead if the exact same fight is still live. A fight that was
         // called off, or replaced by a new one in the 30 ticks, skips the spawn.
         if (FIGHTS.get(p.getUUID()) != fight || !(p.level() instanceof ServerLevel here)) return;
         // A point 6 blocks behind the player's facing, with the height zeroed, then clamped
         // inside the ring.
         Vec3 back = Vec3.directionFromRotation(0, p.getYRot()).multiply(-1, 0, -1).normalize().scale(6);
         Vec3 at = inside(fight, p.position().add(back));
         HumanNpcEntity next = spawn(here, p, ground(here, fight, at.x, at.z), true);
         // A form that cannot be spawned calls the whole fight off instead of leaving the ring
         // empty.
         if (next == null) callOff(p);
      });
   }

   /**
    * The player dropped: no death, a retry screen, then the ring comes down
    * and Aizen stands waiting again. Wins are kept.
    */
   static void lose(ServerPlayer player, Fight fight) {
      // Both the damage handler and the death handler can end up here for the same blow; the
      // RESTARTING entry makes the second call return at once.
      if (RESTARTING.containsKey(player.getUUID())) return;
      ServerLevel level = player.level();
      RESTARTING.put(player.getUUID(), level.getGameTime());

      HumanNpcEntity aizen = aizen(player);
      if (aizen != null) aizen.duel(null);

      // Keeps at least 1 health; the damage that triggered the loss was cancelled.
      player.setHealth(Math.max(1.0F, player.getHealth()));
      send(player, fight, TournamentBoutPayload.Phase.RETRY, level.getGameTime());

      HollowMissions.later(player, RETRY_TICKS, p -> {
         RESTARTING.remove(p.getUUID());
         if (FIGHTS.get(p.getUUID()) != fight || !(p.level() instanceof ServerLevel here)) return;
         end(p, fight);
         // The old form leaves before the next one is spawned.
         HumanNpcEntity old = aizen(p);
         if (old != null) {
            OWNER.remove(old.getUUID());
            StoryNpcPlacement.leave(old);
         }
         AIZEN.remove(p.getUUID());
         // The player is put back 10 blocks on the -z side of the ring centre.
         Vec3 start = ground(here, fight, fight.centre().x, fight.centre().z - 10);
         p.teleportTo(here, start.x, start.y, start.z, Set.of(), 0, 0, false);
         Tournament.refill(p);
         p.clearFire();
         // The next Aizen stands at the marker, or at the ring centre without one.
         QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(p), "hollow_aizen");
         Vec3 stand = marker != null ? new Vec3(marker.x() + .5, marker.y(), marker.z() + .5)
               : ground(here, fight, fight.centre().x, fight.centre().z);
         // The fixed throne yaw applies only when the marker is on the throne spot and the stage
         // is present.
         boolean throne = marker != null && atThrone(marker)
               && throneRoom(here);
         HumanNpcEntity next = throne
               ? spawn(here, p, stand, false, LasNochesSpots.AIZEN_AT_THRONE.yaw())
               : spawn(here, p, stand, false);
         if (next == null) {
            callOff(p);
            return;
         }
         // He stands again: let the prompt open on the next approach.
         PROMPTED.remove(p.getUUID());
         p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.aizen.round_lost",
               "Round lost - wins kept. Talk to Aizen when you are ready to go again.")
               .withStyle(ChatFormatting.GOLD));
      });
   }

   /** Tear down this player's fight entry and its HUD frame. */
   static void end(ServerPlayer player, Fight fight) {
      // Keyed by fight.player(), so the teardown still works when the player is null; only the END
      // frame needs a player.
      FIGHTS.remove(fight.player());
      SummonedArena.release(fight.player());
      RESTARTING.remove(fight.player());
      COUNTDOWN.remove(fight.player());
      if (player != null) {
         PacketDistributor.sendToPlayer(player, new TournamentBoutPayload(TournamentBoutPayload.Phase.END, 0, "",
               (int) Math.floor(fight.centre().x), (int) Math.floor(fight.centre().z),
               0, 0, 0, 0, player.level().getGameTime()));
      }
   }

   /**
    * Call the fight off: nothing is scored, the arena and HUD frame come down
    * and Aizen leaves. This also takes him when he was only standing there, so
    * the next approach spawns him fresh.
    */
   public static void callOff(ServerPlayer player) {
      if (player == null) return;
      // Released before the FIGHTS check, because an arena can be pending or up with no fight
      // entry yet.
      SummonedArena.release(player.getUUID());
      ARENA_PENDING.remove(player.getUUID());
      Fight fight = FIGHTS.get(player.getUUID());
      if (fight != null) {
         end(player, fight);
         player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.aizen.called_off",
               "Fight called off. Return to Hueco Mundo to face Aizen again."), true);
      }
      HumanNpcEntity aizen = aizen(player);
      // Also removes an Aizen who was only standing, so the next approach spawns him fresh.
      if (aizen != null) StoryNpcPlacement.leave(aizen);
      forget(player.getUUID());
   }

   /** Drop a player's summon and approach bookkeeping. */
   static void forget(UUID player) {
      // OWNER is keyed by Aizen, so it is reached through the AIZEN entry before that entry goes.
      UUID npc = AIZEN.remove(player);
      if (npc != null) OWNER.remove(npc);
      TALKING.remove(player);
      PROMPTED.remove(player);
      CHOSE_FIGHT.remove(player);
   }

   // ── frames + helpers ─────────────────────────────────────────────────────

   /** Send the bout frame for a phase. */
   static void send(ServerPlayer player, Fight fight, TournamentBoutPayload.Phase phase, long now) {
      // Only the RETRY frame carries a different title; every other phase shows "Aizen".
      String title = phase == TournamentBoutPayload.Phase.RETRY ? "Round lost - wins kept" : "Aizen";
      PacketDistributor.sendToPlayer(player, new TournamentBoutPayload(
            phase, 0, title,
            (int) Math.floor(fight.centre().x), (int) Math.floor(fight.centre().z),
            fight.floorY(), BARRIER_RADIUS, BARRIER_HEIGHT, TINT, now));
   }

   /** The player's live trial Aizen, or null (never summoned, dead, despawned, sent elsewhere). */
   static @Nullable HumanNpcEntity aizen(ServerPlayer player) {
      UUID id = AIZEN.get(player.getUUID());
      if (id == null || !(player.level() instanceof ServerLevel level)) return null;
      // Only the player's current level is searched, so an Aizen left in another level reads as
      // absent.
      return level.getEntity(id) instanceof HumanNpcEntity npc
            && npc.isAlive() && !npc.sentOn() ? npc : null;
   }

   /** Heightmap ground at an (x, z) column. */
   static Vec3 ground(ServerLevel level, double x, double z) {
      // This heightmap gives the first y above the topmost motion-blocking, non-leaf block, so
      // feet land on top of it.
      int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (int) Math.floor(x), (int) Math.floor(z));
      return new Vec3(x, y, z);
   }

   /** Ground for an (x, z) column; on the throne stage a standable cell on the fight floor. */
   static Vec3 ground(ServerLevel level, Fight fight, double x, double z) {
      // The throne stage has a fixed floor: same standability walk as the
      // player step-in. Elsewhere heightmap placement.
      if (!throneRoom(level)) return ground(level, x, z);
      return standOn(level, fight.centre(), fight.floorY(), x, z);
   }

   /** Keep a point within 21 blocks of the ring centre, inside the holo-wall box. */
   static Vec3 inside(Fight fight, Vec3 at) {
      // A 3-block margin inside the 24-block half-extent keeps a spawned form clear of the walls.
      double limit = BARRIER_RADIUS - 3;
      return new Vec3(
            fight.centre().x + Math.clamp(at.x - fight.centre().x, -limit, limit),
            at.y,
            fight.centre().z + Math.clamp(at.z - fight.centre().z, -limit, limit));
   }

   /** Discard unowned trial Aizens of this player (or of nobody) before a new spawn. */
   static void clearStray(ServerLevel level, UUID player) {
      for (Entity entity : level.getEntities(EntityTypeTest.forClass(HumanNpcEntity.class),
            (Predicate<HumanNpcEntity>) e -> e.entityTags().contains(TAG) && !OWNER.containsKey(e.getUUID()))) {
         String owner = entity.getPersistentData().getStringOr(TAG, "");
         // Trial Aizens owned by another player are kept; only this player's and those with no
         // owner string are discarded.
         if (owner.isEmpty() || owner.equals(player.toString())) {
            entity.discard();
         }
      }
   }

   // ── combat ───────────────────────────────────────────────────────────────

   /** Damage to and from the player's Aizen while a fight runs. */
   @SubscribeEvent(priority = EventPriority.LOW)
   public static void onIncomingDamage(LivingIncomingDamageEvent event) {
      // Fast exit for the common case of no trial Aizen alive anywhere.
      if (OWNER.isEmpty()) return;
      LivingEntity victim = event.getEntity();
      if (victim.level().isClientSide()) return;
      UUID owner = OWNER.get(victim.getUUID());
      if (owner != null && victim instanceof HumanNpcEntity aizen) {
         Fight fight = FIGHTS.get(owner);
         Entity attacker = event.getSource().getEntity();
         if (fight != null && attacker instanceof ServerPlayer player
               && player.getUUID().equals(owner) && !RESTARTING.containsKey(owner)) {
            // A hit during the countdown starts the fight early.
            if (COUNTDOWN.containsKey(owner)) go(player);
            // Applied after go, so the hit that ends the countdown is scaled too: 10 becomes 8.
            event.setAmount(event.getAmount() * DAMAGE_TAKEN);
            // Each form breaks at half health.
            if (aizen.getHealth() - event.getAmount() <= aizen.getMaxHealth() * 0.5f) {
               event.setCanceled(true);
               shatter(player, fight, aizen);
            }
            return;
         }
         // Only his own player, mid-fight, can hurt him.
         event.setCanceled(true);
         return;
      }
      if (!(victim instanceof ServerPlayer player)) return;
      Fight fight = FIGHTS.get(player.getUUID());
      if (fight == null) return;
      if (RESTARTING.containsKey(player.getUUID())) {
         event.setCanceled(true);
         return;
      }
      float amount = event.getAmount();
      Entity source = event.getSource().getEntity();
      if (source != null && OWNER.containsKey(source.getUUID())) {
         // Aizen's hits grow with the player's health pool.
         amount *= Math.max(1.0f, player.getMaxHealth() / 100f) * HIT_SCALE;
         event.setAmount(amount);
      }
      // A blow that would kill ends the round instead.
      if (player.getHealth() - amount <= 0.5f) {
         event.setCanceled(true);
         lose(player, fight);
      }
   }

   /** A player dying mid-fight loses the round instead. */
   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void onDeath(LivingDeathEvent event) {
      if (FIGHTS.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
      Fight fight = FIGHTS.get(player.getUUID());
      if (fight == null) return;
      // Death is cancelled and the player kept at 1 health. lose then runs the retry as it would
      // for a blocked killing blow.
      event.setCanceled(true);
      player.setHealth(1.0f);
      lose(player, fight);
   }

   /**
    * Per-tick upkeep of every fight: hold both fighters inside the walls, call
    * the fight off when the player left Hueco Mundo or Aizen is gone, and end
    * the countdown on time.
    */
   static void guardFights(MinecraftServer server) {
      // Iterates a snapshot, because callOff and the offline branch remove entries from FIGHTS
      // during the loop.
      for (Fight fight : List.copyOf(FIGHTS.values())) {
         ServerPlayer player = server.getPlayerList().getPlayer(fight.player());
         // The logout handler already calls the fight off; this only drops the entry left for a
         // player who is not online.
         if (player == null) {
            FIGHTS.remove(fight.player());
            continue;
         }
         if (!BleachDimensions.HUECO_MUNDO.equals(player.level().dimension())) {
            callOff(player);
            continue;
         }
         ServerLevel level = player.level();
         guard(level, player, fight);
         HumanNpcEntity aizen = aizen(player);
         if (aizen != null) {
            guard(level, aizen, fight);
         } else if (!RESTARTING.containsKey(player.getUUID())) {
            callOff(player);
         }
         Long until = COUNTDOWN.get(player.getUUID());
         if (until != null && level.getGameTime() >= until) go(player);
      }
   }

   /** Hold one fighter inside the holo-wall box around the ring. */
   static void guard(ServerLevel level, Entity fighter, Fight fight) {
      double cx = fight.centre().x;
      double cz = fight.centre().z;
      // The ceiling sits 2 below the wall top, and hold is given half a block less: floorY plus
      // 21.5.
      double top = fight.floorY() + BARRIER_HEIGHT - 2;
      HoloWalls.hold(level, fighter, cx - BARRIER_RADIUS, cz - BARRIER_RADIUS,
            cx + BARRIER_RADIUS, cz + BARRIER_RADIUS, top - 0.5);
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         // Logging out calls the fight off, so a fight, an arena or a standing Aizen never waits
         // for a returning player.
         callOff(player);
      }
   }
}
