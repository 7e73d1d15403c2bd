package net.mcreator.bleachcraft.story.halloween;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.quincy.NpcSchriftCaster;
import net.mcreator.bleachcraft.ability.zombie.ZombieKitMath;
import net.mcreator.bleachcraft.ability.zombie.ZombieNpc;
import net.mcreator.bleachcraft.ability.zombie.ZombieServer;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.entity.CaptainBossBar;
import net.mcreator.bleachcraft.entity.DeadBoyEntity;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.mcreator.bleachcraft.network.ZombieStatePayload;
import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.party.Ownership;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.story.npc.human.HalloweenNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.mcreator.bleachcraft.story.npc.human.SternritterKits;
import net.mcreator.bleachcraft.zanpakuto.NpcReleaseCutscene;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * One Giselle fight: the awakening, three phases driven by her health share, and the defeat.
 *
 * <p>{@link #begin} spawns Giselle once and plays the awakening; {@link #tick(long)} then runs the
 * phase beats, Bambietta and Hitsugaya as risen companions, the horde and the clubs, Last Rites and
 * finally the defeat sequence that pays the participants.</p>
 */
public final class GiselleFight implements GiselleBossApi.Fight {

	/** Persistent-data marker for everything that belongs to this fight. */
	public static final String TAG = "bc_giselle_fight";
	/** Persistent-data marker for bodies that carry the zombie tint. */
	static final String TINT_TAG = "bc_giselle_tint";

	/** Awakening: the ground cracks (tick 6). */
	static final int AWAKE_CRACK = 6;
	/** Awakening: she starts crawling out (tick 28). */
	static final int AWAKE_CLIP = 28;
	/** Awakening: the mass grave rises (tick 94). */
	static final int AWAKE_GRAVES = 94;
	/** Awakening: the bow comes out (tick 96). */
	static final int AWAKE_BOW = 96;
	/** Awakening is over and she can be hit (tick 136). */
	static final int AWAKE_END = 136;
	/** Defeat: the defeat clip starts. */
	static final int DEFEAT_CLIP = 2;
	/** Defeat: the remaining side is swept away. */
	static final int DEFEAT_HORDE = 8;
	/** Defeat: the grave burst. */
	static final int DEFEAT_SINK = 60;
	/** Defeat window; participants are paid when it closes. */
	static final int DEFEAT_END = 100;
	/** Length of one play of the crawl-out clip. */
	static final int CLIP_CRAWL = 58;
	/** Length of one play of giselle_defeat. */
	static final int CLIP_DEFEAT = 68;

	/** Movement speed modifier applied to her side during Last Rites. */
	static final Identifier LAST_RITES_SPEED = Identifier.fromNamespaceAndPath("bleachcraft", "giselle_last_rites");

	final ServerLevel level;
	final Vec3 grave;
	private final Supplier<List<ServerPlayer>> fighters;
	private final GiselleBossApi.Listener listener;

	/** The boss. */
	@Nullable HumanNpcEntity giselle;

	/** Her max health, derived from the strongest fighter and the party size. */
	double maxHealth;
	final long startTick;
	int phase = 1;

	private final EnumSet<GiselleRules.Beat> done = EnumSet.noneOf(GiselleRules.Beat.class);
	/** Damage each participant dealt, for the reward and Hitsugaya's targeting. */
	final Map<UUID, Double> dealt = new LinkedHashMap<>();

	/** The living risen horde and the type of each member. */
	final Map<UUID, GiselleRules.Horde> horde = new LinkedHashMap<>();
	/** The risen club and the kind each one was, for its burst. */
	final Map<UUID, GiselleRules.Club> club = new LinkedHashMap<>();
	/** Where horde members recently fell; entries expire after 160 ticks. */
	final List<Corpse> corpses = new ArrayList<>();

	/** One horde member that went down this fight. */
	record Corpse(GiselleRules.Horde type, Vec3 at, long tick) {}
	/** Members still inside their rise animation, until the stored tick. */
	final Map<UUID, Long> risingUntil = new HashMap<>();
	/** Each Brute's next slam. */
	final Map<UUID, Long> slamAt = new HashMap<>();
	final Map<UUID, Integer> cuts = new HashMap<>();

	@Nullable UUID bambietta;
	@Nullable UUID hitsugaya;
	/** How many times Bambietta has been raised this fight; capped at 2. */
	int bambiettaSummons;
	/** Whether Bambietta's Vollständig has already been handled. */
	private boolean bambiettaVollstandig;

	/** When Bambietta's release is due; -1 while none is scheduled. */
	private long bambiettaReleaseAt = -1L;

	/** The call-the-dead beat is waiting to be used. */
	boolean callPending;

	/** Nothing may target her before this tick. */
	long untargetableUntil;
	/** She stands still until this tick after losing a companion. */
	long staggerUntil;
	/** When Last Rites ends; -1 while it is not running. */
	long lastRitesUntil = -1L;
	/** When she fell. -1 while she is up. */
	long defeatAt = -1L;
	/** The horde prefers {@link #pointed} until this tick. */
	long pointUntil = -1L;
	@Nullable UUID pointed;

	private boolean over;
	private boolean awake;
	private final CaptainBossBar bar;

	final GiselleMoves moves;
	final GiselleZombification zombification = new GiselleZombification(this);
	private final Driver driver = new Driver();
	private final HordeDriver hordeDriver = new HordeDriver();
	private final BossDriver bossDriver = new BossDriver();
	final ClubMaster clubMaster = new ClubMaster();
	private long seedCounter;

	GiselleFight(ServerLevel level, Vec3 grave, Supplier<List<ServerPlayer>> fighters,
			GiselleBossApi.Listener listener) {
		this.level = level;
		this.grave = grave;
		this.fighters = fighters;
		this.listener = listener;
		this.startTick = level.getGameTime();
		this.bar = new CaptainBossBar("bossbar.bleachcraft.captain.giselle", 512.0);
		this.moves = new GiselleMoves(this);
	}

	/**
	 * Spawn her and start the awakening. Returns false if she could not be spawned.
	 */
	boolean begin() {
		List<ServerPlayer> group = fighters();
		double best = 20.0;
		int members = 0;
		for (ServerPlayer p : group) {
			best = Math.max(best, p.getMaxHealth());
			members++;
		}
		// best starts at 20 so a party of weak or no players still scales from 20. The size is at
		// least 1 even when nobody is fighting.
		maxHealth = GiselleRules.maxHealth(best, Math.max(1, members));

		// With nobody fighting she faces yaw 0.
		ServerPlayer facing = group.isEmpty() ? null : nearestTo(grave, group);
		float down = facing == null ? 0f : HalloweenNpcs.yawFrom(grave, facing.position());
		giselle = HalloweenNpcs.spawnGiselle(level, grave, down, maxHealth, driver);
		if (giselle == null) return false;
		mark(giselle, false);
		giselle.addTag("bc_wide_tracking");
		// Nothing in her hand until the bow comes out.
		giselle.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
		giselle.setInvulnerable(true);
		// Hidden for 29 ticks, about until the crawl-out clip starts at age 28.
		HalloweenNpcs.hide(giselle, 29);
		untargetableUntil = startTick + AWAKE_END;
		NpcReleaseCutscene.show(level, giselle, "giselle_awakening", viewers());
		return true;
	}

	@Override
	public boolean isOver() {
		return over;
	}

	@Override
	public void dismiss() {
		// A second dismiss does nothing.
		if (over) return;
		over = true;
		clearAll(true);
	}

	private void clearAll(boolean burn) {
		bar.close();
		moves.cancel();
		zombification.clearAll();
		// Iterates a snapshot, so forgetting entries during the loop does not disturb it.
		for (UUID id : List.copyOf(GiselleBoss.membersOf(this))) {
			Entity e = level.getEntity(id);
			if (e != null && !e.isRemoved()) remove(e, burn);
			GiselleBoss.forget(id);
		}
		horde.clear();
		club.clear();
		if (giselle != null) {
			NpcReleaseCutscene.cancel(giselle);
			NpcSchriftCaster.clear(giselle);
			GroundTelegraph.cancelAll(level, giselle);
			if (!giselle.isRemoved()) remove(giselle, burn);
		}
	}

	/**
	 * Removes one body. With {@code burn} a living NPC dissolves and leaves instead of vanishing.
	 */
	private void remove(Entity e, boolean burn) {
		if (e instanceof HumanNpcEntity npc) {
			NpcSchriftCaster.clear(npc);
			if (burn && npc.isAlive()) {
				dissolve(npc, 5);
				npc.leave(20);
				return;
			}
		}
		e.discard();
	}

	/** The party, or nobody. A player in Creative or Spectator is not in the fight and may not be hit. */
	List<ServerPlayer> fighters() {
		List<ServerPlayer> out = new ArrayList<>();
		List<ServerPlayer> source;
		// A supplier that throws or returns null counts as an empty party.
		try {
			source = fighters.get();
		} catch (RuntimeException e) {
			source = List.of();
		}
		if (source == null) return out;
		for (ServerPlayer p : source) {
			if (p == null || !p.isAlive() || p.isRemoved() || p.level() != level) continue;
			if (p.isCreative() || p.isSpectator()) continue;
			out.add(p);
		}
		return out;
	}

	List<ServerPlayer> viewers() {
		return fighters();
	}

	/**
	 * group must not be empty. On equal distance the earlier entry wins.
	 */
	static <T extends Entity> T nearestTo(Vec3 at, List<T> group) {
		T best = group.get(0);
		for (T e : group) {
			if (e.position().distanceToSqr(at) < best.position().distanceToSqr(at)) best = e;
		}
		return best;
	}

	/** Attackable right now: only players she may harm, never a member of her own fight. */
	boolean foe(LivingEntity e) {
		if (e == null || !e.isAlive() || e.isRemoved() || giselle == null) return false;
		// A member of this fight is never a foe, and non-players are never foes.
		if (GiselleBoss.fightOf(e) == this) return false;
		if (e instanceof Player p) {
			return !p.isCreative() && !p.isSpectator() && Allies.canHarm(giselle, e);
		}
		return false;
	}

	/** A shape's victims, filtered through {@link #foe}. */
	List<LivingEntity> victims(TelegraphShape shape) {
		return shape.targets(level, this::foe);
	}

	/** Her own current health as a fraction of her max. */
	double share() {
		// With no boss or a non-positive max this reads as full health.
		return giselle == null || maxHealth <= 0 ? 1.0 : giselle.getHealth() / maxHealth;
	}

	/** Nothing may be dealt here: rising, defeated, or releasing Vollständig. */
	boolean untargetable(long now) {
		// Once defeat has started this stays true for the rest of the fight.
		return now < untargetableUntil || defeatAt >= 0L
				|| (giselle != null && NpcSchriftCaster.releasing(giselle));
	}

	/**
	 * Whether a fighter is held by a cutscene: her awakening, defeat or release, Bambietta's release,
	 * or a release cutscene they are watching.
	 */
	boolean inCutscene(ServerPlayer p) {
		long now = level.getGameTime();
		// A player who is no longer a fighter, such as one in Creative, is never held.
		if (!fighters().contains(p)) return false;
		if (untargetable(now)) return true;
		if (bambietta != null && level.getEntity(bambietta) instanceof LivingEntity b
				&& NpcSchriftCaster.releasing(b)) return true;
		return NpcReleaseCutscene.watching(p, now);
	}

	/** A fresh per-move seed, mixed with the fight's start tick. */
	long seed() {
		// Mixes the start tick with a counter bumped on every call, so each call in one fight
		// gives a new value. Two fights started on the same game tick get the same sequence.
		return (startTick * -7046029254386353131L) ^ ((seedCounter += 1) * 7146057691288625177L);
	}

	void tick(long now) {
		if (over) return;
		HumanNpcEntity e = giselle;
		// A missing or dead Giselle ends the fight and burns her remaining side.
		if (e == null || e.isRemoved() || !e.isAlive()) {
			over = true;
			clearAll(true);
			return;
		}

		long age = now - startTick;
		if (!awake) {
			awakening(e, age);
		}

		// Once she has fallen, only delayed moves and the defeat steps run. Beats, releases, Last
		// Rites expiry, pruning and zombification stop here.
		if (defeatAt >= 0L) {
			moves.tickLater(now);
			defeat(e, now - defeatAt);
			return;
		}

		e.setAggressive(true);

		List<ServerPlayer> seats = viewers();
		bar.tick(e, Component.literal("Z - The Zombie"), true, false,
				seats.toArray(new ServerPlayer[0]));

		// Each beat fires at most once, and a late hit fires every step between.
		if (awake) {
			// Beats are added to done before they fire, so each fires at most once even if a beat
			// changes her health; several beats can fire in one tick when a big hit skips past
			// their thresholds.
			for (GiselleRules.Beat beat : GiselleRules.due(share(), done)) {
				done.add(beat);
				beat(beat, now);
			}
		}

		// The schedule is cleared before releasing, so the release runs once per scheduling.
		if (bambiettaReleaseAt >= 0L && now >= bambiettaReleaseAt) {
			bambiettaReleaseAt = -1L;
			releaseBambietta(now);
		}
		if (lastRitesUntil >= 0L && now >= lastRitesUntil) endLastRites();
		if (pointUntil >= 0L && now >= pointUntil) {
			pointUntil = -1L;
			pointed = null;
		}

		moves.tickLater(now);

		// Corpses older than 160 ticks are dropped.
		corpses.removeIf(c -> now - c.tick > 160L);

		prune();
		zombification.tick(now);
	}

	/** The awakening: invulnerable and standing while the staged cues play. */
	private void awakening(HumanNpcEntity e, long age) {
		e.setInvulnerable(true);
		HalloweenNpcs.stand(e);

		if (age == AWAKE_CRACK) {
			cue(ZombieCuePayload.Move.CONTROL, ZombieCuePayload.Kind.SUMMON, grave, grave, -1, 0, seed(), 0);
			shake(grave, new ZombieKitMath.Shake(24, 32, 0.35));
			ZombieServer.sound(level, null, grave, "rise_crack1");
		}
		if (age == AWAKE_CLIP) {
			dissolve(e, 6);
			HalloweenNpcs.play(e, "giselle_crawl_out", CLIP_CRAWL);
			ZombieServer.sound(level, null, grave, "rise_crack2");
		}
		if (age == AWAKE_GRAVES) {
			moves.massGraveRise(true);
		}
		if (age == AWAKE_BOW) {
			e.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(BleachItems.BOW_SPIRIT_ZOMBIE.get()));
			ZombieServer.sound(level, null, e.position(), "bow_out");
		}
		if (age >= AWAKE_END) {
			awake = true;
			e.setInvulnerable(false);
			// The first move comes 30 ticks after she is awake.
			moves.nextAt = startTick + AWAKE_END + 30L;
		}
	}

	private void beat(GiselleRules.Beat beat, long now) {
		switch (beat) {
			case P2 -> {
				phase = Math.max(phase, 2);
				summonBambietta(false, now);
				moves.raiseHorde(List.of(GiselleRules.Horde.BRUTE, GiselleRules.Horde.KIDO), giselle.position(), 4.0, true);
			}
			case CALL_THE_DEAD -> callPending = true;
			case P3 -> {
				phase = 3;
				moves.cancel();
				CombatControlService.clearAll(giselle);
				// If Giselle's release does not start, Bambietta's release is still scheduled, 20
				// ticks later.
				if (NpcSchriftCaster.startVollstandig(giselle, "Z", viewers())) {
					// Bambietta's release follows shortly after Giselle's own.
					bambiettaReleaseAt = now + NpcSchriftCaster.releaseTicks("Z") + 6L;
				} else {
					bambiettaReleaseAt = now + 20L;
				}
			}
			case LAST_RITES -> startLastRites(now);
			default -> { }
		}
	}

	/** Raises Bambietta beside her, at most twice per fight and never while one is alive. */
	void summonBambietta(boolean raised, long now) {
		// The count only rises on a successful spawn, so a failed spawn does not use up one of the
		// two summons.
		if (giselle == null || bambiettaSummons >= 2 || alive(bambietta) != null) return;
		Vec3 spot = sideSpot(8.0);
		HumanNpcEntity b = HalloweenNpcs.spawnZombieBoss(level,
				SternritterKits.BAMBIETTA_VOLLSTANDIG_BOSS,
				spot, HalloweenNpcs.yawFrom(spot, focus()), seed(), bossDriver);
		if (b == null) return;
		bambiettaSummons++;
		bambietta = b.getUUID();
		// The first Bambietta gets 30% of Giselle's max and a raised one 25%. With a 400 max that
		// is 120 and then 100.
		double share = raised ? 0.25 : 0.3;
		setMaxHealth(b, maxHealth * share);
		mark(b, true);
		rise(b);
		say("Get up, Bambi.");
		if (raised) bambiettaReleaseAt = now + 30L;
	}

	/** A living Bambietta is topped up and casts Vollständig; a dead one is raised once more. */
	private void releaseBambietta(long now) {
		HumanNpcEntity b = alive(bambietta);
		if (b == null) {
			// bambiettaVollstandig is set before raising her again, so a dead Bambietta is raised
			// at most once here. The raise then schedules its own release 30 ticks later, which
			// finds her alive.
			if (!bambiettaVollstandig && bambiettaSummons < 2) {
				bambiettaVollstandig = true;
				summonBambietta(true, now);
			}
			return;
		}
		bambiettaVollstandig = true;
		// A Bambietta who is already released or releasing is neither healed nor started again.
		if (NpcSchriftCaster.vollstandig(b) || NpcSchriftCaster.releasing(b)) return;
		// Heals 20% of her own max, e.g. 24 on a 120 max.
		b.heal((float) (b.getMaxHealth() * 0.20));
		NpcSchriftCaster.startVollstandig(b, "E", viewers());
	}

	/** Raises Hitsugaya at the given spot, once per fight. */
	void raiseHitsugaya(Vec3 at) {
		if (hitsugaya != null) return;
		HumanNpcEntity h = HalloweenNpcs.spawnZombieBoss(level,
				ShinigamiKits.HITSUGAYA_BANKAI_BOSS,
				at, HalloweenNpcs.yawFrom(at, focus()), seed(), bossDriver);
		// hitsugaya is only set on a successful spawn, so a failed spawn can be tried again.
		if (h == null) return;
		hitsugaya = h.getUUID();
		setMaxHealth(h, maxHealth * 0.25);
		mark(h, true);
		rise(h);
	}

	/** Plays a body's rise out of the ground; it is held still until the rise is over. */
	void rise(HumanNpcEntity npc) {
		dissolve(npc, 6);
		npc.zombiePuppet("zombie_rise", 24, false);
		// The hold lasts 24 ticks, the same as the rise clip.
		risingUntil.put(npc.getUUID(), level.getGameTime() + 24);
		ZombieServer.sound(level, null, npc.position(), "risen_in");
	}

	/** Retune and heal to max. */
	private static void setMaxHealth(LivingEntity e, double value) {
		AttributeInstance a = e.getAttribute(Attributes.MAX_HEALTH);
		// Max health never goes below 1. The body is then healed to its new max.
		if (a != null) a.setBaseValue(Math.max(1.0, value));
		e.setHealth(e.getMaxHealth());
	}

	/**
	 * Tags a body as part of this fight, hands it to Giselle and registers it; tinted bodies also
	 * get the tint pushed to their trackers.
	 */
	void mark(LivingEntity e, boolean tint) {
		e.getPersistentData().putBoolean(TAG, true);
		if (tint) e.getPersistentData().putBoolean(TINT_TAG, true);
		// Giselle herself is never made her own owner.
		if (giselle != null && e != giselle) Ownership.set(e, giselle);
		GiselleBoss.remember(e.getUUID(), this);
		if (tint) sendTint(e, null);
	}

	/** Sends the tint to one player, or to everyone tracking the body when {@code only} is null. */
	void sendTint(Entity e, @Nullable ServerPlayer only) {
		ZombieStatePayload payload = new ZombieStatePayload(
				ZombieStatePayload.Scope.TRACKER,
				giselle == null ? -1 : giselle.getId(), 0, 0, level.getGameTime(),
				List.of(new ZombieStatePayload.Entry(e.getId(), true, false, false, -1)));
		if (only != null) PacketDistributor.sendToPlayer(only, payload);
		else PacketDistributor.sendToPlayersTrackingEntity(e, payload);
	}

	@Nullable HumanNpcEntity alive(@Nullable UUID id) {
		return id != null && level.getEntity(id) instanceof HumanNpcEntity h
				&& h.isAlive() && !h.isRemoved()
				? h : null;
	}

	/** Where she looks: at the nearest of you, not at a fixed spot. */
	Vec3 focus() {
		List<ServerPlayer> group = fighters();
		Vec3 base = giselle != null ? giselle.position() : grave;
		// With nobody fighting she looks 8 blocks along +Z from her position.
		return group.isEmpty() ? base.add(0, 0, 8) : nearestTo(base, group).position();
	}

	/**
	 * A standable spot beside her: a random side first, then the other, falling back to a spot in
	 * front of her.
	 */
	Vec3 sideSpot(double reach) {
		Vec3 at = giselle.position();
		Vec3 away = focus().subtract(at).multiply(1, 0, 1);
		// A focus straight above or below gives no horizontal direction, so +Z is used.
		Vec3 toward = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : away.normalize();
		Vec3 side = new Vec3(-toward.z, 0, toward.x);
		for (int tries = 0; tries < 2; tries++) {
			int sign = tries == 0 ? (level.getRandom().nextBoolean() ? 1 : -1) : 0;
			// Offset reach blocks sideways and 2 toward the focus. With reach 8 the spot is 8 to
			// the side and 2 ahead.
			Vec3 wanted = at.add(side.scale(sign == 0 ? -reach : reach * sign)).add(toward.scale(2.0));
			Vec3 got = HalloweenNpcs.standable(level, giselle, wanted);
			if (got != null) return got;
		}
		// Used when neither try finds a standable spot: 3 blocks toward the focus.
		return at.add(toward.scale(3.0));
	}

	// ------------------------------------------------------------ members
	/** Called when a member of her side dies; losing a companion staggers her. */
	void onMemberDeath(LivingEntity e) {
		UUID id = e.getUUID();
		GiselleRules.Horde h = horde.remove(id);
		// Only horde members leave a corpse; companions and clubs do not.
		if (h != null) corpses.add(new Corpse(h, e.position(), level.getGameTime()));
		club.remove(id);
		long now = level.getGameTime();
		if (id.equals(bambietta)) {
			// max keeps a longer stagger already running from being shortened. Bambietta's loss
			// stands her still 60 ticks, Hitsugaya's 40.
			staggerUntil = Math.max(staggerUntil, now + 60L);
			stagger();
		} else if (id.equals(hitsugaya)) {
			staggerUntil = Math.max(staggerUntil, now + 40L);
			stagger();
		}
	}

	/** Cancels her move and plays the hurt clip until the stagger ends. */
	private void stagger() {
		if (giselle == null || defeatAt >= 0L) return;
		moves.cancel();
		// The hurt clip lasts exactly the stagger time still left.
		HalloweenNpcs.play(giselle, "zombie_hurt", (int) (staggerUntil - level.getGameTime()));
	}

	/** A zombie of hers was killed: she heals 3% of her max health. */
	void fleshWound(LivingEntity killed) {
		if (giselle == null || defeatAt >= 0L) return;
		// 3% of her max, e.g. 15 on a 500 max.
		float mended = (float) (maxHealth * 0.03);
		giselle.heal(mended);
		cue(ZombieCuePayload.Move.PASSIVE, ZombieCuePayload.Kind.HEAL, killed.position().add(0, 1, 0),
				giselle.position(), giselle.getId(), 1, seed(), mended);
		ZombieServer.sound(level, null, giselle.position(), "heal");
	}

	/** Drop dead or missing members and stale rise timers. */
	private void prune() {
		// A horde entry stays while its body is alive, even if it is not a human NPC. It is
		// dropped once the body is dead or no longer loaded.
		horde.keySet().removeIf(id -> alive(id) == null
				&& !(level.getEntity(id) instanceof LivingEntity still && still.isAlive()));
		club.keySet().removeIf(id -> !(level.getEntity(id) instanceof DeadBoyEntity boy)
				|| boy.isRemoved());
		// A rise timer is kept 40 ticks past its end before it is dropped.
		risingUntil.entrySet().removeIf(r -> r.getValue() < level.getGameTime() - 40L);
	}

	// ---------------------------------------------------------- Last Rites
	private void startLastRites(long now) {
		// Lasts 240 ticks. Only members alive now get the boost; later arrivals do not.
		lastRitesUntil = now + 240L;
		for (LivingEntity e : sideAlive()) {
			AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED);
			// Bodies that already carry the modifier are skipped, so the same modifier is never
			// added twice.
			if (a == null || a.getModifier(LAST_RITES_SPEED) != null) continue;
			a.addTransientModifier(new AttributeModifier(LAST_RITES_SPEED,
					0.3, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		}
		ZombieServer.sound(level, null, giselle.position(), "wings");
	}

	private void endLastRites() {
		lastRitesUntil = -1L;
		// The modifier is removed only from members still alive when Last Rites ends.
		for (LivingEntity e : sideAlive()) {
			AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED);
			if (a != null) a.removeModifier(LAST_RITES_SPEED);
		}
	}

	/** Whether Last Rites is running. */
	boolean lastRites() {
		return lastRitesUntil >= 0L;
	}

	/** The living members of her side, without Giselle herself. */
	List<LivingEntity> sideAlive() {
		List<LivingEntity> out = new ArrayList<>();
		for (UUID id : GiselleBoss.membersOf(this)) {
			if (giselle != null && id.equals(giselle.getUUID())) continue;
			if (!(level.getEntity(id) instanceof LivingEntity e) || !e.isAlive()) continue;
			out.add(e);
		}
		return out;
	}

	/** Starts the defeat sequence: she stops, becomes invulnerable at 1 health and the cutscene plays. */
	void startDefeat() {
		if (defeatAt >= 0L || giselle == null) return;
		defeatAt = level.getGameTime();
		moves.cancel();
		NpcSchriftCaster.clear(giselle);
		GroundTelegraph.cancelAll(level, giselle);
		giselle.setInvulnerable(true);
		// She stays at 1 health, so her share is near zero for the rest of the bar.
		giselle.setHealth(1.0F);
		HalloweenNpcs.standDown(giselle);
		NpcReleaseCutscene.show(level, giselle, "giselle_defeat", viewers());
	}

	/**
	 * The defeat sequence: the clip, the sweep of her side, the grave burst, hiding her, and at the
	 * end the participants are paid.
	 */
	private void defeat(HumanNpcEntity e, long age) {
		HalloweenNpcs.stand(e);
		bar.tick(e, Component.literal("Z - The Zombie"), true, true, viewers().toArray(new ServerPlayer[0]));

		if (age == DEFEAT_CLIP) {
			HalloweenNpcs.play(e, "giselle_defeat", CLIP_DEFEAT);
			ZombieServer.sound(level, null, e.position(), "sink");
		}
		// Her side goes: clubs pop, NPCs dissolve and leave, anything else is discarded.
		if (age == DEFEAT_HORDE) {
			for (LivingEntity alpha : sideAlive()) {
				if (alpha instanceof DeadBoyEntity boy) boy.pop(true);
				else if (alpha instanceof HumanNpcEntity npc) {
					NpcSchriftCaster.clear(npc);
					dissolve(npc, 4);
					npc.leave(22);
				}
				else alpha.discard();
			}
			zombification.clearAll();
		}
		if (age == DEFEAT_SINK) {
			cue(ZombieCuePayload.Move.CONTROL, ZombieCuePayload.Kind.SUMMON, grave, grave, -1, 0, seed(), 0);
			shake(grave, new ZombieKitMath.Shake(20, 16, 0.3));
			ZombieServer.sound(level, null, grave, "convert_burst");
		}
		// Once age reaches the clip length she is hidden for 400 ticks.
		if (age == CLIP_DEFEAT) {
			HalloweenNpcs.hide(e, 20 * 20);
		}
		// over is set and the reward set is built before clearAll empties the side. A failing
		// listener is logged, not rethrown, so the fight still ends.
		if (age >= DEFEAT_END) {
			over = true;
			List<ServerPlayer> who = participants();
			bar.close();
			// Without burning, the remaining bodies are discarded rather than dissolved.
			clearAll(false);
			try {
				listener.onDefeated(who);
			} catch (RuntimeException ex) {
				BleachcraftMod.LOGGER.error("Giselle fight: the defeat listener failed", ex);
			}
		}
	}

	/** The reward set: enough of the damage, measured against her max. */
	List<ServerPlayer> participants() {
		List<ServerPlayer> out = new ArrayList<>();
		// Participants who are offline when paying starts get nothing.
		for (UUID id : GiselleRules.participants(dealt, maxHealth)) {
			ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
			if (p != null) out.add(p);
		}
		return out;
	}

	void cue(ZombieCuePayload.Move move, ZombieCuePayload.Kind kind, Vec3 aim, Vec3 source, int target,
			int colour, long seed, double... a) {
		if (giselle != null) {
			ZombieNpc.cue(giselle, move, kind, aim, source, target, colour, seed, a);
		}
	}

	void shake(Vec3 at, ZombieKitMath.Shake shake) {
		if (giselle != null) ZombieNpc.shake(giselle, at, shake);
	}

	void dissolve(LivingEntity e, int foot) {
		// Style 5 starts at the top of the body instead of the feet.
		boolean head = foot == 5;
		PacketDistributor.sendToPlayersTrackingEntity(e,
				new DeathDissolvePayload(e.getId(), foot,
						(float) e.getX(), (float) (head ? e.getY() + e.getBbHeight() : e.getY()), (float) e.getZ(),
						0, 1, 0, -1, 0, e.getRandom().nextFloat(), level.getGameTime()));
	}

	void say(String line) {
		Component text = Component.literal("Giselle: " + line);
		for (ServerPlayer p : viewers()) p.sendSystemMessage(text);
	}

	// ------------------------------------------------------------- drivers
	/** Giselle's own driver. */
	final class Driver implements HalloweenNpcs.Driver {
		@Override
		public boolean hold(HumanNpcEntity holder, ServerLevel lvl, long now) {
			if (over || !awake || defeatAt >= 0L) {
				HalloweenNpcs.stand(holder);
				return true;
			}
			if (NpcSchriftCaster.releasing(holder)) return true;
			if (now < staggerUntil) {
				HalloweenNpcs.stand(holder);
				return true;
			}
			// Leash: beyond 40 blocks from the grave she walks back.
			if (holder.position().distanceTo(grave) > 40.0) {
				moves.cancel();
				HalloweenNpcs.standDown(holder);
				holder.runTo(grave.x, grave.y, grave.z, 1.0);
				// With nobody near the grave she regenerates 2% every second.
				boolean someoneHere = false;
				for (ServerPlayer p : fighters()) {
					if (p.position().distanceTo(grave) <= 40.0) someoneHere = true;
				}
				// Heals 2% of her max once a second, only while no fighter is within 40 blocks of
				// the grave.
				if (!someoneHere && now % 20L == 0L) {
					holder.heal((float) (maxHealth * 0.02));
				}
				return true;
			}
			return moves.tick(holder, now);
		}

		@Override
		public @Nullable LivingEntity target(HumanNpcEntity holder, ServerLevel lvl, long now) {
			// Only fighters within 56 blocks of the grave.
			List<ServerPlayer> group = fighters();
			// Fighters more than 56 blocks from the grave are ignored even if they are near her.
			group.removeIf(p -> p.position().distanceTo(grave) > 56.0);
			return group.isEmpty() ? null : nearestTo(holder.position(), group);
		}

		@Override
		public boolean absorbsLethal(HumanNpcEntity holder, ServerLevel lvl, float amount) {
			// A lethal blow starts the defeat instead of killing her.
			if (amount == Float.MAX_VALUE) {
				startDefeat();
				return true;
			}
			return defeatAt >= 0L || untargetable(lvl.getGameTime());
		}

		@Override
		public boolean mortal() {
			return false;
		}

		@Override
		public boolean armoured(HumanNpcEntity holder) {
			// She counts as armoured only while a move is running.
			return moves.running();
		}
	}

	HordeDriver hordeDriver() {
		return hordeDriver;
	}

	/** The horde's driver: held while rising, Brutes slam, and each type picks its own target. */
	final class HordeDriver implements HalloweenNpcs.Driver {
		@Override
		public boolean hold(HumanNpcEntity holder, ServerLevel lvl, long now) {
			// All horde members freeze once the fight is over or defeat has started.
			if (over || defeatAt >= 0L) return true;
			UUID id = holder.getUUID();
			Long until = risingUntil.get(id);
			if (until != null && now < until) {
				HalloweenNpcs.stand(holder);
				return true;
			}
			if (now < untargetableUntil) {
				HalloweenNpcs.stand(holder);
				return true;
			}
			GiselleRules.Horde type = horde.get(id);
			// Only Brutes act on their own here, and only when a slam is due.
			return type == GiselleRules.Horde.BRUTE && moves.bruteSlam(holder, now);
		}

		@Override
		public @Nullable LivingEntity target(HumanNpcEntity holder, ServerLevel lvl, long now) {
			List<ServerPlayer> group = fighters();
			if (group.isEmpty()) return null;

			// A pointed-at fighter takes precedence while the point lasts.
			if (pointed != null && now < pointUntil) {
				for (ServerPlayer p : group) {
					if (p.getUUID().equals(pointed)) return p;
				}
			}

			// A member missing from the horde map targets like a Shambler.
			GiselleRules.Horde type = horde.getOrDefault(holder.getUUID(), GiselleRules.Horde.SHAMBLER);
			return switch (type) {
				case RUNNER -> {
					// Runners go for the most wounded fighter.
					ServerPlayer weakest = group.get(0);
					for (ServerPlayer p : group) {
						if (p.getHealth() / p.getMaxHealth()
								< weakest.getHealth() / weakest.getMaxHealth()) {
							weakest = p;
						}
					}
					yield weakest;
				}
				// Brutes go for the fighter nearest Giselle rather than nearest themselves.
				case BRUTE -> nearestTo(giselle != null ? giselle.position() : holder.position(), group);
				default -> nearestTo(holder.position(), group);
			};
		}
	}

	/** The companions' driver: held while rising, Hitsugaya goes for the biggest damage dealer. */
	final class BossDriver implements HalloweenNpcs.Driver {
		@Override
		public boolean hold(HumanNpcEntity holder, ServerLevel lvl, long now) {
			if (over || defeatAt >= 0L) return true;
			Long until = risingUntil.get(holder.getUUID());
			if (until != null && now < until) {
				HalloweenNpcs.stand(holder);
				return true;
			}
			return false;
		}

		@Override
		public @Nullable LivingEntity target(HumanNpcEntity holder, ServerLevel lvl, long now) {
			List<ServerPlayer> group = fighters();
			if (group.isEmpty()) return null;
			if (holder.getUUID().equals(hitsugaya)) {
				ServerPlayer topDealer = null;
				// A fighter with no damage dealt is never chosen, so Hitsugaya then falls back to
				// the nearest.
				double mostDealt = 0.0;
				for (ServerPlayer p : group) {
					double dealt = GiselleFight.this.dealt.getOrDefault(p.getUUID(), 0.0);
					if (dealt > mostDealt) {
						mostDealt = dealt;
						topDealer = p;
					}
				}
				if (topDealer != null) return topDealer;
			}
			return nearestTo(holder.position(), group);
		}
	}

	/** Master of the risen club: retargets to the nearest fighter and bursts on pop. */
	final class ClubMaster implements DeadBoyEntity.NpcMaster {
		@Override
		public @Nullable LivingEntity retarget(DeadBoyEntity npc) {
			List<ServerPlayer> group = fighters();
			return group.isEmpty() ? null : nearestTo(npc.position(), group);
		}

		@Override
		public void popped(DeadBoyEntity npc, Vec3 at, boolean forced) {
			// A club missing from the map bursts as a BOY.
			GiselleRules.Club kind = club.getOrDefault(npc.getUUID(), GiselleRules.Club.BOY);
			moves.clubBurst(npc, kind, at, forced);
		}
	}

	// ----------------------------------------------------- integration

	void setShare(double fraction) {
		if (giselle == null || defeatAt >= 0L) return;
		// Never below 1 health, and ignored once defeat has started.
		giselle.setHealth((float) Math.max(1.0, maxHealth * fraction));
	}

	String status() {
		return "phase " + phase + ", health " + Math.round(share() * 100) + "% of " + Math.round(maxHealth)
				+ ", risen " + horde.size() + ", club " + club.size()
				+ ", bambietta " + (alive(bambietta) != null) + ", hitsugaya " + (alive(hitsugaya) != null)
				+ ", beats " + done + (defeatAt >= 0L ? ", defeated" : "") + (over ? ", over" : "");
	}

	/** The living horde, counted by type. */
	Map<GiselleRules.Horde, Integer> hordeCounts() {
		Map<GiselleRules.Horde, Integer> out = new EnumMap<>(GiselleRules.Horde.class);
		for (GiselleRules.Horde h : horde.values()) out.merge(h, 1, Integer::sum);
		return out;
	}

	/** Total weight of the living club. */
	double clubWeight() {
		double w = 0.0;
		for (GiselleRules.Club c : club.values()) w += c.weight();
		return w;
	}

	AABB area() {
		// The box extends 96 blocks every way from the grave, 192 across.
		return new AABB(grave, grave).inflate(96.0);
	}

	Set<GiselleRules.Beat> beatsDone() {
		// The live set is returned, so changes to it change which beats can still fire.
		return done;
	}
}
