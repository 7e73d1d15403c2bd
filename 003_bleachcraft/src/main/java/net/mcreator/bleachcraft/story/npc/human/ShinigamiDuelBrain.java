/*
 * Runs one NPC's duel against its target, tick by tick: fight() works down a fixed order of checks
 * (yield, scripted holds, pending releases, boss phases, stun, guard, then whatever the NPC is
 * already doing), and only when none of them returns does it build a Situation and a Ready set and
 * ask ShinigamiDuelPlanner for a decision. Starting a move records its cooldown tick in readyAt. A
 * routed move is then watched: onDealt and the landed callbacks set a flag, and
 * ShinigamiDuelPlanner.route uses it to pick the follow-up. Timing is kept as absolute game ticks
 * compared against now, and breakMove cancels whatever is in flight.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.arrancar.GrimmjowBrawlNpc;
import net.mcreator.bleachcraft.ability.arrancar.NpcArrancarCaster;
import net.mcreator.bleachcraft.ability.arrancar.NpcResurreccion;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoNpc;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.kido.KidoCues;
import net.mcreator.bleachcraft.ability.kido.NpcKidoCaster;
import net.mcreator.bleachcraft.ability.kido.spells.KidoSpellbook;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincyCaster;
import net.mcreator.bleachcraft.ability.quincy.NpcSchriftCaster;
import net.mcreator.bleachcraft.ability.quincy.NpcSchriftState;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraHakuteiken;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraNpc;
import net.mcreator.bleachcraft.combat.QuincyBowComboTiming;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.effect.SpiritualPressureEffectService;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.CaptainBossBar;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.entity.yume.YumeKendoPlanner;
import net.mcreator.bleachcraft.network.ShikaiReleasePayload;
import net.mcreator.bleachcraft.network.VizardMaskVfxPayload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.NpcReleaseCutscene;
import net.mcreator.bleachcraft.zanpakuto.ShikaiReleaseCue;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The duel brain that drives a {@link ShinigamiKit}: it asks
 * {@link ShinigamiDuelPlanner} what to do and runs the chosen moves, chains,
 * telegraphs, incantations, releases and boss phases.
 */
final class ShinigamiDuelBrain extends FighterBrain {

	/** How long a flinch stuns the NPC. */
	static final int HIT_STUN_TICKS = 8;

	/**
	 * Source tag on the flinch hitstun that onDamaged applies through CombatControlService, so
	 * that control effect carries a name of its own.
	 */
	static final String HIT_SOURCE = "shinigami_enemy_hit";

	/**
	 * Source under which armour grants hyper armor; breakMove asks CombatArmorService to clear
	 * armor by this same source when it cuts a move short.
	 */
	static final String ARMOR_SOURCE = "shinigami_enemy_armor";

	/**
	 * Prefix for readyAt keys that hold a move's spacing time, so they stay apart from the
	 * cooldowns stored under a bare ability id or under the escape prefix.
	 */
	private static final String SPACED = "spaced:";

	/**
	 * Clip played on a flinch (10 ticks) and on a parry (4 ticks); fight stops it once the NPC is
	 * no longer stunned and it is still the running kind-1 action.
	 */
	static final String STAGGER_CLIP = "yume_staggered";

	/** How far the call for allies reaches. */
	static final double ALLY_RADIUS = 24.0;

	/** How far a healer looks for hurt allies. */
	static final double HEAL_RADIUS = 24.0;

	/** Below this health fraction an ally is worth healing. */
	static final double HEAL_LINE = 0.55;

	/** How long Kaido holds, in ticks. */
	static final int KAIDO_TICKS = 36;

	/** What Kaido restores of maximum health in total. */
	static final float KAIDO_SELF = 0.3F;

	/**
	 * Share of an ally's maximum health that one Kaido hold restores, paid out in six equal heals
	 * just like KAIDO_SELF.
	 */
	static final float KAIDO_ALLY = 0.35F;

	/** How far a flash out carries. */
	static final double OUT_FLASH = 9.0;

	/** How close a striking flash lands to the target. */
	static final double STRIKE_LAND = 1.8;

	/** How far out an incoming shot is noticed. */
	static final double INCOMING_RANGE = 12.0;

	/** How far a dodge steps to the side. */
	static final double DODGE_STEP = 4.5;

	/** Chance that a cast spell is read and dodged. */
	static final double DODGE_READ_CHANCE = 0.75;

	/** How long an incoming shot counts as incoming. */
	static final int INCOMING_TICKS = 6;

	/** Spells that are never dodged. */
	static final Set<String> DODGE_IGNORES = Set.of(
			"danku", "enkosen", "sekienton", "tozansho", "fushibi", "kaido");

	/**
	 * Multiplier on kit.cutDamage for the single arrow a charged draw releases in tickDraw,
	 * applied together with damageScale.
	 */
	static final float CHARGED_SHOT_SCALE = 2.4F;

	/**
	 * Multiplier on kit.cutDamage for the single point-blank arrow.
	 */
	static final float POINT_BLANK_SCALE = 1.8F;

	/**
	 * Multiplier on kit.cutDamage for each of the six arrows in an arrow fan, so the fan only
	 * beats a plain cut when several arrows connect.
	 */
	static final float FAN_SCALE = 0.9F;

	/** A run of volleys inside the window costs the archer an extra rest. */
	static final int FATIGUE_VOLLEYS = 4;

	/**
	 * Length in ticks of the window in which FATIGUE_VOLLEYS volleys count as one run; endChain
	 * opens a fresh window once the last one is older than this.
	 */
	static final int FATIGUE_WINDOW = 200;

	/**
	 * Extra ticks added to the random rest after the volley that completes a run.
	 */
	static final int FATIGUE_REST = 30;

	/** Afterimage timings for the decoy and the plain trail. */
	static final float DECOY_HOLD = 0.35F;

	/**
	 * Total lifetime of the decoy afterimage left by utsusemi; DECOY_HOLD is how long it stands
	 * still first.
	 */
	static final float DECOY_LIFE = 0.85F;

	/**
	 * Lifetime of the plain afterimage left by behind-flashes, escape flashes and dodges; these
	 * trails are shown with a hold of zero.
	 */
	static final float TRAIL_LIFE = 0.32F;

	/** Melee slots on each target, shared by every brain of this kind. */
	private static final Map<UUID, ShinigamiSquadPlanner.MeleeSlots> SLOTS = new HashMap<>();

	/** How long a yielded NPC kneels before it leaves. */
	static final int YIELD_TICKS = 70;

	/** How long a finished bout keeps two fighters apart. */
	static final int TRUCE_TICKS = 1200;

	/** Reach, push and damage of the reiatsu burst. */
	static final double BURST_RADIUS = 4.5;

	/** How long a boss's burst of spiritual pressure weighs on players, in ticks. */
	static final int BURST_PRESSURE_TICKS = 60;

	/**
	 * Horizontal push factor applied along the flattened away direction; the upward part of the
	 * push is a fixed 0.35.
	 */
	static final double BURST_PUSH = 1.25;

	/**
	 * Base damage of the burst before damageScale; with temper, phase and mask scales of 1.0, 1.25
	 * and 1.3 it deals 4.0 × 1.625 = 6.5.
	 */
	static final float BURST_DAMAGE = 4.0F;

	/**
	 * Amount handed to temper.surge after a burst, which can set off a surge of its own through
	 * takeSurge.
	 */
	static final double BURST_RESOLVE = 0.35;

	/** How far spoken lines and release callouts carry. */
	static final double VOICE_RADIUS = 32.0;

	/** How close a player must be to see a release cutscene. */
	static final double VIEW_RADIUS = 16.0;

	/**
	 * The kit that supplies moves, timings, distance band and boss phases; the brain reads it but
	 * never changes it.
	 */
	final ShinigamiKit kit;

	/**
	 * Katana chain runner used by melee kits when neither the bow nor the profile runner applies.
	 */
	private final NpcKatanaChain chain;

	/**
	 * Bow volley runner for kits with bowChain; it also fires the single charged, point-blank and
	 * fan shots and is told of every hit through onDealt.
	 */
	private final NpcBowChain bow;

	/**
	 * Profile-driven melee chain for arrancar releases and fist brawling; it is built with the
	 * unarmed profile and startArrancarChain hands it the profile each chain should use.
	 */
	private final NpcProfileChain blows;

	/**
	 * Whether the running melee chain is on blows rather than chain, so endChain counts landed
	 * cuts from the right runner.
	 */
	private boolean blowsChain;

	/** Timestamps start far in the past, but not so far that subtracting from them overflows. */
	private long bladeUntil = Long.MIN_VALUE / 2;

	/**
	 * Tick until which a refused Resurreccion release keeps being retried each tick before it is
	 * forced; -1 when none is pending.
	 */
	private long resurreccionPendingUntil = -1;

	/**
	 * Whether the pending Resurreccion should show its cutscene, kept so the retries from fight
	 * make the same choice as the phase that asked for it.
	 */
	private boolean resurreccionScene;

	/** Quincy art in flight. */
	private @Nullable String quincyArt;

	/**
	 * Whether the running Quincy art was flagged armored; while the art commits, fight tops up
	 * three ticks of armor every tick.
	 */
	private boolean quincyArmored;

	/** A charged draw in progress. */
	private ShinigamiKit.@Nullable Move drawing;

	/**
	 * Tick the charged draw began; tickDraw measures the draw from here.
	 */
	private long drawStart;

	/**
	 * Tick an incoming shot was noticed, or the later tick at which a read spell is expected;
	 * decide treats it as a ranged threat for INCOMING_TICKS once now reaches it.
	 */
	private long incomingAt = Long.MIN_VALUE / 2;

	/**
	 * Start tick of the current volley-fatigue window.
	 */
	private long volleyWindowStart = Long.MIN_VALUE / 2;

	/**
	 * Length of the running draw in ticks, at least 8.
	 */
	private int drawTicks;

	/**
	 * Volleys finished inside the current fatigue window.
	 */
	private int volleys;

	/** The adaptation layer; {@code null} when the kit has neither escalation nor adaptation. */
	private final @Nullable FighterTemper temper;

	/** The lines a named fighter says; {@code null} for anyone generic. */
	private final NamedFighters.@Nullable Voice voice;

	/**
	 * Whether the opponent was swinging on the previous tick, so tickTemper counts only the first
	 * tick of each swing.
	 */
	private boolean opponentSwung;

	/** Where the opponent stood last tick, for its pace. */
	private @Nullable Vec3 opponentWas;

	/** When the NPC yielded the bout, or -1. */
	private long yieldedAt = -1;

	/** Opponent id to the tick the truce with it ends. */
	private final Map<UUID, Long> truce = new HashMap<>();

	/**
	 * Index of the next boss phase in boss.phases(), which is also the number of phases already
	 * entered; moves are filtered by it through inPhase.
	 */
	private int phase;

	/** Bound to a spirit trial (ArcBrains, ShadowTrialBrain). */
	private boolean trialBound;

	/** How long a Shukei release holds in the trial, in ticks; 0 keeps its own length. */
	private int trialShukeiTicks;

	/** Bound to a scripted boss duel (ArcBrains.bossDuel): the fight shows its own bar. */
	private boolean bossBound;

	/** A bound boss marked beaten: it stops fighting. */
	private boolean beaten;

	/** Held in place by a scripted beat. */
	private boolean held;

	/** A raid opening: the NPC stands open, neither attacking nor guarding, until this tick. */
	private long openUntil = -1;

	/**
	 * Multiplier from the current boss phase on rests, attack gaps and reaction delays, through
	 * tempoScale.
	 */
	private double phaseTempo = 1.0;

	/**
	 * Multiplier from the current boss phase on damage, through damageScale.
	 */
	private float phaseDamage = 1.0F;

	/**
	 * Tick the worn mask shatters, or -1 when no mask is on; masked() reads only this field.
	 */
	private long maskUntil = -1;

	/**
	 * Until this tick the NPC stays stunned from a shattered mask, and fight refuses stun escapes.
	 */
	private long maskBrokenUntil = -1;

	/**
	 * Earliest tick tickMask may put the mask back on after it shatters.
	 */
	private long maskReadyAt = -1;

	/**
	 * Tick until which a refused Bankai release is retried each tick before it is forced; -1 when
	 * none is pending.
	 */
	private long bankaiPendingUntil = -1;

	/**
	 * Set when Letzt Stil starts; tickLetztStil watches for it to fade and then leaves the NPC
	 * spent.
	 */
	private boolean letztStil;

	/**
	 * End of the spent state after Letzt Stil fades, or -1; until then fight refuses stun escapes.
	 */
	private long spentUntil = -1;

	/**
	 * Tick until which a refused Vollstandig is retried each tick before it is forced; -1 when
	 * none is pending.
	 */
	private long vollstandigPendingUntil = -1;

	/**
	 * Highest crack stage already sent to clients, from 0 to 7.
	 */
	private int maskStep;

	/**
	 * Set the first time a phase puts on the mask; from then on tickMask runs every fight tick and
	 * puts the mask back on after each rest.
	 */
	private boolean hollow;

	/**
	 * Boss bar for kits with a boss definition, or null; a bound boss duel closes it and tickBar
	 * then skips it.
	 */
	private final @Nullable CaptainBossBar bar;

	/** The attack currently telegraphed, and when it lands. */
	private ShinigamiKit.@Nullable Move telling;

	/**
	 * Tick the telegraphed move lands in tickTell.
	 */
	private long tellUntil;

	/**
	 * Id returned by GroundTelegraph.show, used to cancel the ground marking when the tell breaks
	 * or fails.
	 */
	private long tellId;

	/**
	 * Until this tick the facing stays on the telegraph's yaw and pitch, and the casters get no
	 * aim target, so the move goes where the telegraph showed.
	 */
	private long aimLockedUntil;

	/**
	 * Shape shown on the ground, kept so landBoss resolves hits against exactly the area players
	 * saw.
	 */
	private @Nullable TelegraphShape tellShape;

	/**
	 * Yaw the telegraph was aimed with, held every tick of the windup.
	 */
	private float tellYaw;

	/**
	 * Pitch the telegraph was aimed with; it stays level unless the shape is a circle on the
	 * target.
	 */
	private float tellPitch;

	/** Petal strikes left in a scattered Senbonzakura chain. */
	private int petalsLeft;

	/**
	 * Which of the four petal strikes comes next, cycling 0 to 3.
	 */
	private int petalIndex;

	/**
	 * Earliest tick the next petal strike may start.
	 */
	private long petalNextAt;

	/** Moves reachable from the last spaced opener; they skip their own cooldown. */
	private Set<String> comboLinks = Set.of();

	/** The move a new boss phase opens with, until it lands or the window closes. */
	private String phaseOpener = "";

	/**
	 * Tick after which an unused phase opener is dropped.
	 */
	private long phaseOpenerUntil;

	/**
	 * Tick each cooldown ends, keyed by ability id, by the escape prefix plus ability, or by the
	 * spacing prefix plus move key; a key that is absent counts as ready.
	 */
	private final Map<String, Long> readyAt = new HashMap<>();

	/** Ticks at which recent hits were taken. */
	private final ArrayDeque<Long> hits = new ArrayDeque<>();

	/**
	 * Keys of LOW_HEALTH moves already used in this engagement, handed to the planner and cleared
	 * in engaged.
	 */
	private final Set<String> lowUsed = new HashSet<>();

	/**
	 * While now is before this tick, fight only holds facing instead of deciding; it is raised
	 * with Math.max and cut to now by breakMove.
	 */
	private long busyUntil;

	/**
	 * Earliest tick the planner sees the attack gap as over; set after attacks, flinches, parries
	 * and phase changes.
	 */
	private long gapUntil;

	/**
	 * Earliest tick another melee chain or volley may start.
	 */
	private long chainReadyAt;

	/**
	 * Earliest tick another guard may start.
	 */
	private long guardReadyAt;

	/**
	 * Tick the current guard drops; a parry sets it to now.
	 */
	private long guardEndAt;

	/**
	 * Earliest tick a flash is offered again outside escapes and combo links.
	 */
	private long flashReadyAt;

	/**
	 * Until this tick the NPC only keeps its spacing; set from the reaction delay after each move
	 * or decision.
	 */
	private long nextDecisionAt;

	/**
	 * Hyper armor lasts until this tick; armored() and hyperArmored() read it.
	 */
	private long armorUntil;

	/**
	 * The NPC's own flinch lasts until this tick; stagger and hitstun are checked separately in
	 * stunned.
	 */
	private long stunUntil;

	/**
	 * Until this tick a parried NPC may not break out of control; decide passes this on as
	 * mayBreakOut.
	 */
	private long parriedUntil;

	/**
	 * Tick the strafe direction flips next.
	 */
	private long strafeSwitchAt;

	/**
	 * Tick the target first came within 3 blocks without leaving, or -1; 30 ticks of this counts
	 * as cornered.
	 */
	private long closeSince = -1;

	/** When the target started guarding, or -1. */
	private long turtleSince = -1;

	/**
	 * Last tick the NPC took a projectile hit or a hit from 7 or more blocks away.
	 */
	private long lastRangedHitAt = Long.MIN_VALUE / 2;

	/**
	 * Strafe direction, +1 or -1.
	 */
	private int strafeSide = 1;

	/**
	 * Whether the NPC has started any move since engaging; the planner reads it.
	 */
	private boolean opened;

	/**
	 * Whether the pitch is held for a move; releasePitch levels it once the brain is free again.
	 */
	private boolean pitchHeld;

	/** The key of the last move started. */
	private String lastKey = "";

	/**
	 * Kido move being incanted, or null; tickChant casts it when the chant ends.
	 */
	private ShinigamiKit.@Nullable Move chanting;

	/**
	 * Tick the incantation began.
	 */
	private long chantStart;

	/**
	 * Total chant length in ticks.
	 */
	private int chantTicks;

	/**
	 * Length of the prelude clip, which tickChant starts so that it ends together with the chant.
	 */
	private int preludeTicks;

	/**
	 * Whether the prelude clip has been started for this chant.
	 */
	private boolean preludeStarted;

	/** The committed move whose outcome is awaited for routing. */
	private ShinigamiKit.@Nullable Move watched;

	/**
	 * Tick the watched move started, the base for confirmTicks and followAt.
	 */
	private long watchFrom;

	/**
	 * Whether the watched move has been seen to land; set by onDealt, the landed callbacks, Kaido
	 * finishing or specials that count as landed at once.
	 */
	private boolean landed;

	/** A follow-up waiting for the next free moment; fired once or dropped. */
	private String queued = "";

	/**
	 * Last tick the queued follow-up may fire; queue sets it 12 ticks ahead.
	 */
	private long queuedUntil;

	/**
	 * Who the running Kaido heals: the NPC itself or an ally; null when no heal is running.
	 */
	private @Nullable LivingEntity patient;

	/**
	 * Tick the Kaido hold began.
	 */
	private long healStart;

	/** Where the Fushibi web was strung, and when. */
	private @Nullable Vec3 web;

	/**
	 * Tick the web was strung; tickWeb waits 18 ticks from here.
	 */
	private long webAt;

	/** The most hurt ally, cached between checks. */
	private @Nullable HumanNpcEntity hurtAlly;

	/**
	 * Tick of the last ally scan; the cached result is reused for ten ticks.
	 */
	private long allyCheckedAt = Long.MIN_VALUE / 2;

	/**
	 * Builds the three chain runners, the optional temper, voice and boss bar from the kit; a
	 * generic kit without escalation, adaptation or boss gets none of them.
	 */
	ShinigamiDuelBrain(HumanNpcEntity npc, ShinigamiKit kit) {
		super(npc, kit.sight(), 10.0);
		this.kit = kit;
		this.chain = new NpcKatanaChain(npc);
		this.bow = new NpcBowChain(npc);
		this.blows = new NpcProfileChain(npc, MeleeProfiles.get("bleachcraft:unarmed"));
		bow.color(kit.palette());
		// Temper exists only when the kit escalates or adapts; every later temper call is guarded
		// by a null check.
		this.temper = kit.escalation() == null && kit.adaptation() == null ? null : new FighterTemper(kit);
		this.voice = kit.isNamed() ? NamedFighters.voice(kit.id()) : null;
		this.bar = kit.boss() != null ? new CaptainBossBar(kit.boss().barKey()) : null;
	}

	/**
	 * Resets per-engagement state when a fight begins, gives the first decision a reaction delay
	 * and calls idle allies in.
	 */
	@Override
	void engaged(ServerLevel level, LivingEntity target, long now) {
		state = "engage";
		npc.setDrawn(drawnWanted(now));
		npc.face(target);
		npc.sound(level, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.7F, 1.3F);
		opened = false;
		lowUsed.clear();
		hits.clear();
		// The first attack gap is random: nextInt(12) gives 0 to 11, so the gap ends 8 to 19 ticks
		// from now.
		gapUntil = now + 8 + level.getRandom().nextInt(12);
		nextDecisionAt = now + kit.reaction();
		if (temper != null) temper.reset();
		opponentWas = null;
		// A boss engaged before its first phase starts sealed: releases are cleared, an arrancar
		// loses its offhand item, and the sealed weapon goes back in the main hand.
		if (kit.boss() != null && phase == 0) {
			NpcZanpakutoCaster.clear(npc);
			if (kit.isArrancar()) { NpcArrancarCaster.clear(npc); npc.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY); }
			ItemStack sealed = npc.weapon();
			if (!ItemStack.isSameItemSameComponents(npc.getMainHandItem(), sealed))
				npc.setItemSlot(EquipmentSlot.MAINHAND, sealed);
		}
		// A kit whose kido power differs from 1.0 stores that power divided by 0.085 as the NPC's
		// bc_kido value.
		if (kit.kidoPower() != 1.0)
			npc.getPersistentData().putDouble("bc_kido", kit.kidoPower() / 0.085);
		// A named fighter greets the fight with a random engage line.
		if (voice != null) say(level, voice.engage().get(level.getRandom().nextInt(voice.engage().size())));
		callAllies(level, target);
	}

	/** Brings idle allied duellists nearby into the fight. */
	private void callAllies(ServerLevel level, LivingEntity target) {
		// Counts how many allies took up the target, added to npc.alliesCalled.
		int called = 0;
		// Only living allies with no target of their own in ALLY_RADIUS qualify, and only those
		// run by this brain are called and counted.
		for (HumanNpcEntity ally : level.getEntitiesOfClass(HumanNpcEntity.class,
				npc.getBoundingBox().inflate(ALLY_RADIUS),
				e -> e != npc && e.isAlive() && e.target() == null && npc.isAlliedTo(e))) {
			if (ally.brain() instanceof ShinigamiDuelBrain other) {
				ally.remember(target);
				other.takeUp(level, target);
				called++;
			}
		}
		npc.alliesCalled += called;
		if (called > 0) npc.count("call");
	}

	/**
	 * Breaks any move first, then clears caster, release, mask, bar, slot and pitch state, so a
	 * later engagement starts from nothing.
	 */
	@Override
	void onDisengage() {
		breakMove(npc.level().getGameTime());
		NpcZanpakutoCaster.clear(npc);
		NpcQuincyCaster.clear(npc);
		NpcArrancarCaster.clear(npc);
		resurreccionPendingUntil = -1;
		quincyArt = null;
		letztStil = false;
		vollstandigPendingUntil = -1;
		NpcReleaseCutscene.cancel(npc);
		// The mask comes off without the shatter cue when the fight simply ends.
		endMask(false);
		closeBar();
		// releaseSlot looks the slot up through npc.target(), and does nothing when the target is
		// already gone.
		releaseSlot();
		releasePitch();
		watched = null;
		queued = "";
		web = null;
		state = "patrol";
	}

	/** Keeps the brain busy for as long as a kendo clip plays. */
	@Override
	public void onKendoClip(int ticks) {
		// Kendo clips only ever extend the busy window, never shorten one already longer.
		busyUntil = Math.max(busyUntil, npc.level().getGameTime() + ticks);
	}

	@Override
	public void onDeath(ServerLevel level) {
		// Clears releases, plays the mask shatter cue and frees the bar and melee slot, without
		// breaking moves.
		NpcZanpakutoCaster.clear(npc);
		NpcQuincyCaster.clear(npc);
		NpcArrancarCaster.clear(npc);
		NpcReleaseCutscene.cancel(npc);
		endMask(true);
		closeBar();
		releaseSlot();
	}

	@Override
	boolean maySearch(long now) {
		// A yielded NPC never looks for new targets, nor does a beaten boss.
		return yieldedAt < 0 && !beaten;
	}

	@Override
	void patrol(ServerLevel level, long now) {
		// A yielded NPC keeps kneeling until tickYield removes it, even while it has no target.
		if (yieldedAt >= 0) {
			tickYield(level, now);
			return;
		}
		super.patrol(level, now);
	}

	@Override
	void fight(ServerLevel level, LivingEntity target, long now) {
		// A yielded NPC does nothing but kneel, whatever target it still has.
		if (yieldedAt >= 0) {
			tickYield(level, now);
			return;
		}
		// Beaten, held and raid-opened NPCs stand still facing the target and drop any guard; the
		// state shows which of the three holds.
		if (beaten || held || now < openUntil) {
			state = beaten ? "beaten" : held ? "held" : "open";
			if (npc.guarding) npc.stopGuard();
			npc.stationary();
			npc.face(target);
			return;
		}
		// The trial's Shukei length is re-applied every tick so a release started at any moment
		// picks it up.
		if (trialShukeiTicks > 0) SenbonzakuraHakuteiken.npcDuration(npc, trialShukeiTicks);
		npc.setDrawn(drawnWanted(now));
		// Horizontal distance to the target, reused by every check and decision below.
		double d = npc.horizontalDistance(target);
		observe(target, d, now);
		// Temper, bar, mask and Letzt Stil tick before the release checks, so the mask keeps
		// counting down and Letzt Stil can fade even while a release holds the NPC.
		if (temper != null) tickTemper(level, target, d, now);
		if (bar != null) tickBar(level);
		if (hollow) tickMask(level, now);
		if (letztStil) tickLetztStil(level, now);

		// Releases in progress or pending hold the NPC in place until they resolve.
		if (NpcZanpakutoCaster.releasing(npc)) {
			state = "bankai_release";
			npc.stationary();
			return;
		}
		if (bankaiPendingUntil >= 0) {
			state = "bankai_release";
			npc.stationary();
			releaseBankai(level, target, now);
			return;
		}
		if (NpcArrancarCaster.releasing(npc)) {
			state = "resurreccion_release";
			npc.stationary();
			// Three ticks of armor are renewed every tick of the release, so the armor lapses
			// within three ticks of the release ending.
			armour(now, 3);
			return;
		}
		if (resurreccionPendingUntil >= 0) {
			state = "resurreccion_release";
			npc.stationary();
			releaseResurreccion(level, target, now, resurreccionScene);
			return;
		}
		if (NpcSchriftCaster.releasing(npc)) {
			state = "vollstandig_release";
			npc.stationary();
			armour(now, 3);
			return;
		}
		if (vollstandigPendingUntil >= 0) {
			state = "vollstandig_release";
			npc.stationary();
			releaseVollstandig(level, target, now);
			return;
		}
		// Boss phases are not checked while a telegraph is up, so a told attack lands before the
		// next phase cuts in.
		if (kit.boss() != null && telling == null && tickPhase(level, target, now)) return;
		// A stun first cuts whatever was committed, then gives the planner one chance to pick an
		// escape.
		if (stunned(now)) {
			breakMove(now);
			if (npc.guarding) npc.stopGuard();
			// An escape move may still break out of the stun, unless the mask
			// has just shattered or Letzt Stil is spent.
			ShinigamiDuelPlanner.Decision escape = decide(level, target, d, now, true);
			// Only a MOVE decision breaks the stun, and not during the 40 ticks after a mask
			// shatters or while the NPC is spent after Letzt Stil.
			if (escape.action() == ShinigamiDuelPlanner.Action.MOVE
					&& now >= maskBrokenUntil && now >= spentUntil) {
				CombatControlService.clearHitReaction(npc);
				// Ending the NPC's own flinch here lets start run without stunned tripping again
				// on the next tick.
				stunUntil = now;
				if (start(level, target, kit.find(escape.key()), now)) return;
			}
			state = "stunned";
			npc.stationary();
			return;
		}
		// Once the NPC is free, a leftover stagger clip is stopped so the next action is not
		// hidden behind it.
		if (npc.actionKind() == 1 && STAGGER_CLIP.equals(npc.actionName())) npc.stopAction();

		// A guard stays planted and facing the target until it ends.
		if (npc.guarding) {
			npc.stationary();
			npc.face(target);
			if (now >= guardEndAt) npc.stopGuard();
			return;
		}

		if (telling != null) { tickTell(level, target, now); return; }
		if (patient != null) { tickKaido(level, now); return; }
		if (chanting != null) { tickChant(level, target, now); return; }
		// Each chain runner gets the cut damage scaled by temper, phase and mask; when its tick
		// returns false the chain ends and the rest between chains begins.
		if (chain.active()) {
			if (!chain.tick(level, target, now, kit.cutDamage() * damageScale())) endChain(level, target, now);
			return;
		}
		if (bow.active()) {
			if (!bow.tick(level, target, now, kit.cutDamage() * damageScale())) endChain(level, target, now);
			return;
		}
		if (blows.active()) {
			if (!blows.tick(level, target, now, kit.cutDamage() * damageScale())) endChain(level, target, now);
			return;
		}
		// The remaining commitments are checked in a fixed order (draw, Quincy art, petals, kendo
		// or caster moves, web) and the first active one uses up the tick.
		if (drawing != null) { tickDraw(level, target, now); return; }
		if (quincyBusy()) {
			// Armored Quincy arts keep topping up three ticks of armor while they commit.
			if (quincyArmored) armour(now, 3);
			// Arts that move on their own keep their footing; the rest stand and aim.
			if (!NpcQuincyCaster.moving(npc, quincyArt)) {
				npc.stationary();
				if (aimLocked()) holdFacing(target, now); else NpcKidoCaster.aimAt(npc, target);
			}
			return;
		}
		if (petalsLeft > 0 && tickPetals(level, target, now)) return;
		// A kendo, zanpakuto or arrancar move still playing only holds the facing.
		if (KendoCaster.moveActive(npc) || NpcZanpakutoCaster.moveActive(npc) || NpcArrancarCaster.moveActive(npc)) {
			holdFacing(target, now);
			return;
		}
		if (tickWeb(level, target, now)) return;

		// A watched move takes the tick while it waits to land or routes its follow-up;
		// resolveWatch returns false once nothing is left to do.
		if (watched != null && resolveWatch(level, target, d, now)) return;

		// Once busy time is over, the live kendo flag and any held pitch are cleared before the
		// NPC chooses again.
		if (now < busyUntil) { holdFacing(target, now); return; }
		npc.kendoLive = false;
		releasePitch();

		// A queued follow-up fires once, and only while its window is open.
		if (!queued.isEmpty()) {
			// The queue is emptied before the attempt, so a follow-up that fails or has expired is
			// dropped rather than retried.
			String key = queued;
			queued = "";
			if (now <= queuedUntil && startKey(level, target, d, now, key)) return;
		}

		// A phase opener is tried first until it lands or its window closes.
		if (!phaseOpener.isEmpty()) {
			// An opener past its window is dropped; otherwise it is tried every tick, and a Senkei
			// it depends on is started first when possible.
			if (now > phaseOpenerUntil) phaseOpener = "";
			else {
				if (startKey(level, target, d, now, phaseOpener)) {
					phaseOpener = "";
					npc.count("phase_opener");
					return;
				}
				if (openSenkeiFirst(level, target, d, now)) return;
			}
		}

		// Between decisions the NPC keeps its position relative to the target.
		if (now < nextDecisionAt) { position(level, target, d, now, false); return; }

		// The state shows the move key for moves and the lower-case action name for everything
		// else.
		ShinigamiDuelPlanner.Decision decision = decide(level, target, d, now, false);
		state = decision.action() == ShinigamiDuelPlanner.Action.MOVE ? decision.key()
				: decision.action().name().toLowerCase(Locale.ROOT);
		switch (decision.action()) {
			// A move that fails to start is retried four ticks later instead of after a full
			// reaction delay.
			case MOVE -> { if (!start(level, target, kit.find(decision.key()), now)) nextDecisionAt = now + 4; }
			case GUARD -> guard(level, target, now);
			case CHAIN -> startChain(level, target, now);
			case SHUNPO_IN -> {
				// A Quincy kit closes in with hirenkyaku and the others with shunpo; if neither
				// can flash the NPC walks in.
				if (!start(level, target, kit.find(kit.isQuincy() ? "hirenkyaku_in" : "shunpo_in"), now)) approach(target, d, now);
			}
			case APPROACH, KEEP_AWAY, HOLD, CIRCLE -> position(level, target, d, now, decision.action() == ShinigamiDuelPlanner.Action.HOLD);
			case STUNNED -> { npc.stationary(); }
			default -> { }
		}
	}

	/**
	 * Builds the planner's view of the fight from this tick's perception: the planner gets the
	 * facts and four random rolls, and the brain runs whatever it picks.
	 */
	private ShinigamiDuelPlanner.Decision decide(ServerLevel level, LivingEntity target, double d, long now, boolean controlled) {
		boolean sight = npc.getSensing().hasLineOfSight(target);
		boolean swinging = target.swinging || target instanceof ServerPlayer sp && MeleeCombatService.hasStartedAttack(sp);
		boolean mayBreakOut = !CombatControlService.isHardCc(npc) && now >= parriedUntil;
		// Cornered means the target has stayed within 3 blocks for 30 ticks; turtling means it has
		// guarded for 16 ticks.
		boolean cornered = closeSince >= 0 && now - closeSince >= 30;
		boolean turtling = turtleSince >= 0 && now - turtleSince >= 16;
		// A recent ranged hit counts only while the target is still 7 or more blocks away; a
		// noticed or expected shot counts for INCOMING_TICKS from its tick.
		boolean ranged = now - lastRangedHitAt <= 40 && d >= 7.0
				|| now >= incomingAt && now - incomingAt <= INCOMING_TICKS;
		// Rooted applies only to the stun-escape query: movement locked, but with no hard control,
		// stagger, hitstun, flinch or parry.
		boolean rooted = controlled && CombatControlService.isMovementLocked(npc)
				&& !CombatControlService.isHardCc(npc)
				&& !CombatControlService.isControlled(npc, CombatControlType.HITSTUN)
				&& !CombatControlService.isControlled(npc, CombatControlType.STAGGER)
				&& now >= stunUntil && now >= parriedUntil;
		// Health is divided by at least 1.0, so a zero maximum health cannot divide by zero; the
		// temper comes from FighterTemper, or else from hunting.
		ShinigamiDuelPlanner.Situation situation = new ShinigamiDuelPlanner.Situation(
				d, sight, npc.getHealth() / Math.max(1.0F, npc.getMaxHealth()), controlled,
				mayBreakOut, hits.size(), cornered, swinging,
				CombatControlService.isHardCc(target),
				turtling, ranged, hurtAlly(level, now) != null,
				meleeSlot(target, now),
				opened, now >= gapUntil, lowUsed, lastKey, temper != null ? temper.temper() : hunting(target),
				rooted);
		ShinigamiDuelPlanner.Ready ready = new ShinigamiDuelPlanner.Ready(
				readyKeys(target, now), now >= guardReadyAt,
				now >= chainReadyAt, now >= flashReadyAt);
		RandomSource random = level.getRandom();
		return ShinigamiDuelPlanner.decide(kit, situation, ready,
				new ShinigamiDuelPlanner.Rolls(random.nextDouble(), random.nextDouble(),
						random.nextDouble(), random.nextDouble()));
	}

	/** A Hunter-school Quincy leans on binding moves against hollows and arrancar. */
	private ShinigamiDuelPlanner.Temper hunting(LivingEntity target) {
		// The bias applies only to a Hunter-school Quincy facing a target that hollowOrArrancar
		// accepts; everyone else gets Temper.NONE.
		if (kit.quincy() != null && "Hunter".equals(kit.quincy().school()) && hollowOrArrancar(target))
			return HUNT_TEMPER;
		return ShinigamiDuelPlanner.Temper.NONE;
	}

	/**
	 * Only the tag weight map is filled: BIND moves are weighted 2.0, and every other field is
	 * zero.
	 */
	private static final ShinigamiDuelPlanner.Temper HUNT_TEMPER = new ShinigamiDuelPlanner.Temper(
			0.0, 0.0, 0.0, Map.of(ShinigamiKit.Tag.BIND, 2.0));

	/**
	 * Ticks the Letzt Stil release keeps the NPC busy and armored, plus two.
	 */
	static final int LETZT_CAST_TICKS = 28;

	/**
	 * How long the NPC stays spent, stunned and busy after Letzt Stil fades.
	 */
	static final int LETZT_SPENT_TICKS = 70;

	/**
	 * Mask id sent in every VizardMaskVfxPayload this brain emits.
	 */
	static final int MASK_ID = 9;

	/**
	 * How long the mask lasts after its 40-tick don clip; it is also the span the seven crack
	 * stages are spread over.
	 */
	static final int MASK_TICKS = 400;

	/**
	 * Stun after a shatter; with MASK_REDON a mask shattering at tick t can be put back on from t
	 * + 40 + 260 = t + 300.
	 */
	static final int MASK_BROKEN_TICKS = 40;

	/**
	 * Rest after the broken stun ends before tickMask may put the mask back on.
	 */
	static final int MASK_REDON = 260;

	/**
	 * Damage multiplier while the mask is worn, applied in damageScale.
	 */
	static final float MASK_DAMAGE = 1.3F;

	/**
	 * Tempo multiplier while masked; below 1.0 it shortens rests, gaps and reaction delays, so a
	 * 10-tick reaction becomes 8.
	 */
	static final double MASK_TEMPO = 0.8;

	private static boolean hollowOrArrancar(LivingEntity target) {
		// For players the Race variable is matched by lower-case substring; a missing variable or
		// race becomes an empty string and matches nothing.
		if (target instanceof ServerPlayer player) {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			String race = vars != null && vars.Race != null ? vars.Race.toLowerCase(Locale.ROOT) : "";
			return race.contains("hollow") || race.contains("arrancar") || race.contains("menos");
		}
		return target instanceof HollowClassified || target instanceof AbstractStaticHollowEntity;
	}

	// ===================== Perception =====================

	private void observe(LivingEntity target, double d, long now) {
		while (!hits.isEmpty() && now - hits.peekFirst() > 50) hits.removeFirst();
		// The hit queue now holds only the hits of the last 50 ticks, and its size is the pressure
		// decide reports; closeSince keeps its first tick while the target stays within 3 blocks.
		if (d < 3.0) { if (closeSince < 0) closeSince = now; } else closeSince = -1;
		if (WeaponGuardService.isGuarding(target)) { if (turtleSince < 0) turtleSince = now; }
		else turtleSince = -1;
		// The projectile scan runs on alternate ticks, offset by entity id, and records a new shot
		// only when no read prediction is pending and the last one has expired.
		if (dodges() && (now + npc.getId()) % 2 == 0 && shotComing(target)
				&& (incomingAt > now || now - incomingAt > INCOMING_TICKS)) incomingAt = now;
	}

	private boolean dodges() {
		// Only Quincy kits with a hirenkyaku_dodge guard move notice shots at all.
		return kit.isQuincy() && kit.moves(ShinigamiKit.Use.GUARD_RANGED).stream()
				.anyMatch(m -> m.ability().equals("hirenkyaku_dodge"));
	}

	/** Whether a projectile from the target or a cero is heading close past the NPC. */
	private boolean shotComing(LivingEntity target) {
		// Aims at the NPC's mid-height and looks at the target's projectiles and at any cero
		// within INCOMING_RANGE.
		Vec3 centre = npc.position().add(0, npc.getBbHeight() * 0.5, 0);
		for (Entity e : npc.level().getEntities(npc, npc.getBoundingBox().inflate(INCOMING_RANGE),
				e1 -> e1 instanceof Projectile p && p.getOwner() == target
						|| e1 instanceof CeroEntity)) {
			Vec3 v = e.getDeltaMovement();
			// Anything moving slower than 0.2 blocks per tick, a squared speed under 0.04, is
			// ignored.
			if (v.lengthSqr() < 0.04) continue;
			Vec3 to = centre.subtract(e.position());
			double dist = to.length();
			double closing = v.dot(to) / Math.max(0.001, dist);
			// A shot must close faster than 0.3 blocks per tick and arrive within 10 ticks; at 6
			// blocks away and closing at 1.0 per tick it arrives in 6 ticks and counts.
			if (closing <= 0.3 || dist / closing > 10.0) continue;
			Vec3 along = v.normalize();
			// The shot's line must pass within 1.8 blocks of the NPC's centre, measured square to
			// its direction of travel.
			if (to.subtract(along.scale(to.dot(along))).length() <= 1.8) return true;
		}
		return false;
	}

	/** A spell cast by the target may be read and dodged after a reaction delay. */
	void onKidoCast(LivingEntity caster, String spell) {
		// Ignored for kits that cannot dodge, for casters other than the target and for spells in
		// DODGE_IGNORES; others are read with DODGE_READ_CHANCE.
		if (!dodges() || caster != npc.target() || DODGE_IGNORES.contains(spell)) return;
		long now = npc.level().getGameTime();
		if (npc.getRandom().nextDouble() >= DODGE_READ_CHANCE) return;
		// The expected shot is set at least 2 ticks ahead by the reaction delay, so the dodge
		// comes late, the way a read would.
		incomingAt = now + Math.max(2, reaction());
	}

	// ===================== Scoring =====================

	private Set<String> readyKeys(LivingEntity target, long now) {
		// Collects the keys the planner may choose from this tick: kit moves that pass ready, plus
		// built-in flashes while flashes are off cooldown.
		Set<String> ready = new HashSet<>();
		boolean flash = now >= flashReadyAt;
		for (ShinigamiKit.Move m : kit.moves()) {
			if (ready(m, target, now, flash)) ready.add(m.key());
		}
		// Built-in flashes are offered when the kit has no move of the same key.
		if (flash) {
			for (ShinigamiKit.Move m : ShinigamiKit.BUILTINS) {
				// A kit move with the same key as a built-in hides the built-in, so the kit's
				// version wins.
				if (kit.moves().stream().noneMatch(k -> k.key().equals(m.key()))) ready.add(m.key());
			}
		}
		return ready;
	}

	private boolean ready(ShinigamiKit.Move m, LivingEntity target, long now, boolean flash) {
		String a = m.ability();
		// Linked follow-ups skip their own cooldown.
		boolean link = comboLinks.contains(m.key());
		// Combo links skip the ability cooldown but not spacing, resolve, phase or the
		// ability-specific checks below.
		if (!link && now < readyAt.getOrDefault(cooldownKey(m), Long.MIN_VALUE)) return false;
		if (m.spacing() > 0 && now < readyAt.getOrDefault(SPACED + m.key(), Long.MIN_VALUE)) return false;
		// A move that needs resolve is offered only when a temper exists and its resolve has
		// reached the move's value.
		if (m.resolve() > 0.0 && (temper == null || temper.resolve() < m.resolve())) return false;
		if (!m.inPhase(phase)) return false;
		if (NpcZanpakutoCaster.refuses(npc, a)) return false;
		// Reassemble keys are offered only while the petals are scattered, and every other move of
		// this ability only while they are not.
		if (a.equals("senbonzakura_c"))
			return m.key().startsWith("reassemble") == NpcZanpakutoCaster.scattered(npc);
		if (a.equals("senbonzakura_bankai_g")) return NpcZanpakutoCaster.senkei(npc);
		// While Shukei is up only flash_cut is offered; otherwise every move except flash_cut
		// needs Senkei.
		if (a.equals("senbonzakura_bankai_z")) return NpcZanpakutoCaster.shukei(npc)
				? m.key().equals("flash_cut")
				: !m.key().equals("flash_cut") && NpcZanpakutoCaster.senkei(npc);
		// Flashes wait on flashReadyAt unless they are escapes or combo links.
		if (ShinigamiKit.FLASHES.contains(a))
			return flash || m.use() == ShinigamiKit.Use.ESCAPE || link;
		if (m.kind() == ShinigamiKit.Kind.QUINCY) return NpcQuincyCaster.ready(npc, a);
		return switch (a) {
			case "tobikomi" -> KendoCaster.thrustLinkOpen(npc);
			case "fushibi" -> !KidoSpellbook.isFushibiArmed(npc);
			// The detonation is offered only while the web is armed and the target stands within
			// 11.5 blocks of where it was strung.
			case "fushibi_detonate" -> web != null && KidoSpellbook.isFushibiArmed(npc)
					&& target.position().distanceTo(web) <= 11.5;
			// Support Kaido waits for a hurt ally; self Kaido is offered below 90% of maximum
			// health.
			case "kaido" -> m.use() == ShinigamiKit.Use.SUPPORT
					? hurtAlly((ServerLevel) npc.level(), now) != null
					: npc.getHealth() < npc.getMaxHealth() * 0.9F;
			default -> true;
		};
	}

	// ===================== Launching =====================

	private boolean startKey(ServerLevel level, LivingEntity target, double d, long now, String key) {
		// The chain pseudo-key bypasses the move table: it checks only the chain cooldown and a
		// reach with one block of slack.
		if ("chain".equals(key)) {
			if (now < chainReadyAt || d > ShinigamiDuelPlanner.chainReach(kit) + 1.0) return false;
			startChain(level, target, now);
			return true;
		}
		ShinigamiKit.Move m = kit.find(key);
		if (m == null || !ready(m, target, now, now >= flashReadyAt)) return false;
		// The distance band gives one block of slack beyond the maximum but none below the
		// minimum.
		if (d < m.min() || d > m.max() + 1.0) return false;
		return start(level, target, m, now);
	}

	private boolean start(ServerLevel level, LivingEntity target, ShinigamiKit.@Nullable Move m, long now) {
		// A null move, from a key the kit lacks, fails without touching any cooldown.
		if (m == null) return false;
		boolean ok = m.tell() != null ? beginTell(level, target, m, now) : cast(level, target, m, now);
		// A failed start puts the cooldown at least 20 ticks out, keeping any longer cooldown
		// already there.
		if (!ok) { readyAt.merge(cooldownKey(m), now + 20, Math::max); return false; }
		lastKey = m.key();
		opened = true;
		state = m.key();
		// A spaced move opens a new set of combo links; a move outside the current links clears
		// them, so links only carry through their own route.
		if (m.spacing() > 0) {
			readyAt.put(SPACED + m.key(), now + m.spacing());
			comboLinks = links(m);
		} else if (!comboLinks.contains(m.key())) comboLinks = Set.of();
		if (m.use() == ShinigamiKit.Use.LOW_HEALTH) lowUsed.add(m.key());
		// A successful escape also drops the melee slot, so another ally can take it.
		if (m.use() == ShinigamiKit.Use.ESCAPE) {
			// A successful escape resets the pressure counters.
			hits.clear();
			closeSince = -1;
			releaseSlot();
			npc.count("escape");
		}
		if (m.use() == ShinigamiKit.Use.ATTACK || m.use() == ShinigamiKit.Use.OPENER) {
			// The gap is drawn from gapMin to gapMax inclusive and then scaled by tempo: a band of
			// 10 to 20 at tempo 0.8 gives 8 to 16 ticks.
			int gap = kit.gapMin() + npc.getRandom().nextInt(Math.max(1, kit.gapMax() - kit.gapMin() + 1));
			gapUntil = now + Math.round(gap * tempoScale());
		}
		nextDecisionAt = now + reaction();
		npc.count(m.key());
		return true;
	}

	/**
	 * Sends each kind to its starter; BOSS moves cannot be cast directly and land only through a
	 * telegraph in landBoss.
	 */
	private boolean cast(ServerLevel level, LivingEntity target, ShinigamiKit.Move m, long now) {
		return switch (m.kind()) {
			case KENDO -> startKendo(target, m, now);
			case KIDO -> startKido(level, target, m, now);
			case SPECIAL -> startSpecial(level, target, m, now);
			case ZANPAKUTO -> startZanpakuto(target, m, now);
			case BOSS -> false;
			case QUINCY -> startQuincy(level, target, m, now);
			case ARRANCAR -> startArrancar(target, m, now);
		};
	}

	/**
	 * Aims unless the aim is locked, holds pitch and opens a short busy window, which onKendoClip
	 * can stretch to the clip's length.
	 */
	private boolean startArrancar(LivingEntity target, ShinigamiKit.Move m, long now) {
		if (!aimLocked()) NpcKidoCaster.aimAt(npc, target);
		pitchHeld = true;
		npc.stationary();
		npc.kendoLive = true;
		busyUntil = now + 8;
		// Armour is granted before the cast so the startup is covered, then resized to the busy
		// window once the cast succeeds.
		if (m.armored()) armour(now, 12);
		// Escapes and locked aims send no target, so the caster uses the current facing.
		LivingEntity aim = !aimLocked() && m.use() != ShinigamiKit.Use.ESCAPE ? target : null;
		// A fist fighter draws the blade for the moves that need one.
		ShinigamiKit.Arrancar npcArrancar = kit.arrancar();
		// An unreleased fist fighter draws the blade for 90 ticks; the equip sound plays only when
		// the blade was sheathed.
		if (npcArrancar != null && npcArrancar.fists() && needsBlade(m.ability())
				&& NpcResurreccion.release(npc).isEmpty()) {
			if (now >= bladeUntil) npc.sound((ServerLevel) npc.level(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.8F, 1.1F);
			bladeUntil = now + 90;
			npc.setDrawn(true);
		}
		// A refused cast rolls back the live flag, busy time and any armor granted above.
		if (!NpcArrancarCaster.use(npc, m.ability(), aim)) {
			npc.kendoLive = false;
			busyUntil = now;
			armorUntil = Math.min(armorUntil, now);
			return false;
		}
		// The cooldown is stored under the ability id, the same key ready checks for non-escape
		// moves.
		readyAt.put(m.ability(), now + cooldown(m, NpcArrancarCaster.cooldownTicks(m.ability())));
		if (m.armored()) armour(now, (int) (busyUntil - now) + 2);
		watch(m, now, false);
		npc.count("arrancar_" + m.ability());
		return true;
	}

	/**
	 * Quincy arts are tracked through quincyArt; fight waits on quincyBusy instead of the busy
	 * window.
	 */
	private boolean startQuincy(ServerLevel level, LivingEntity target, ShinigamiKit.Move m, long now) {
		String a = m.ability();
		boolean told = aimLocked();
		if (!told) NpcKidoCaster.aimAt(npc, target);
		pitchHeld = true;
		npc.stationary();
		if (m.armored()) armour(now, 12);
		// Escapes and unbinds get no aim target.
		LivingEntity aim = !told && m.use() != ShinigamiKit.Use.ESCAPE && m.use() != ShinigamiKit.Use.UNBIND
				? target : null;
		// A refused art drops its armor and counts the refusal by art id.
		if (!NpcQuincyCaster.use(npc, a, aim)) {
			armorUntil = Math.min(armorUntil, now);
			npc.count("quincy_refused_" + a);
			return false;
		}
		quincyArt = a;
		quincyArmored = m.armored();
		busyUntil = Math.max(busyUntil, now + 4);
		readyAt.put(a, now + cooldown(m, NpcQuincyCaster.cooldownTicks(a)));
		// An unbind move clears the movement lock and ends the NPC's own flinch at once.
		if (m.use() == ShinigamiKit.Use.UNBIND) {
			CombatControlService.clearMovementLock(npc);
			stunUntil = Math.min(stunUntil, now);
		}
		watch(m, now, false);
		npc.count("quincy_" + a);
		return true;
	}

	/** Whether a Quincy art still commits the NPC; drops it once it no longer does. */
	private boolean quincyBusy() {
		// Drops the tracked art once the caster no longer reports it as committing, so fight and
		// stunned stop treating the NPC as busy.
		if (quincyArt == null) return false;
		if (NpcQuincyCaster.commits(npc, quincyArt)) return true;
		quincyArt = null;
		quincyArmored = false;
		return false;
	}

	/**
	 * Same shape as startArrancar: provisional busy, armor around startup, rollback on refusal and
	 * a cooldown keyed by ability.
	 */
	private boolean startZanpakuto(LivingEntity target, ShinigamiKit.Move m, long now) {
		if (!aimLocked()) NpcKidoCaster.aimAt(npc, target);
		pitchHeld = true;
		npc.stationary();
		npc.kendoLive = true;
		busyUntil = now + 8;
		if (m.armored()) armour(now, 12);
		// A locked aim sends no target, so the zanpakuto move follows the telegraph's facing.
		if (!NpcZanpakutoCaster.use(npc, m.ability(), aimLocked() ? null : target)) {
			npc.kendoLive = false;
			busyUntil = now;
			armorUntil = Math.min(armorUntil, now);
			return false;
		}
		readyAt.put(m.ability(), now + cooldown(m, NpcZanpakutoCaster.cooldownTicks(npc, m.ability())));
		if (m.armored()) armour(now, (int) (busyUntil - now) + 2);
		watch(m, now, false);
		npc.count("zanpakuto_" + m.ability());
		return true;
	}

	/**
	 * Kendo aims at the target every time, even under an aim lock, because KendoCaster.use takes
	 * no target.
	 */
	private boolean startKendo(LivingEntity target, ShinigamiKit.Move m, long now) {
		NpcKidoCaster.aimAt(npc, target);
		pitchHeld = true;
		npc.stationary();
		npc.kendoLive = true;
		busyUntil = now + 8;
		if (m.armored()) armour(now, 12);
		if (!KendoCaster.use(npc, m.ability())) {
			npc.kendoLive = false;
			busyUntil = now;
			armorUntil = Math.min(armorUntil, now);
			return false;
		}
		readyAt.put(m.ability(), now + cooldown(m, KendoCaster.cooldownTicks(m.ability())));
		if (m.armored()) armour(now, (int) (busyUntil - now) + 2);
		watch(m, now, false);
		return true;
	}

	/**
	 * Kido is either cast at once or incanted first; tickChant finishes the incantation.
	 */
	private boolean startKido(ServerLevel level, LivingEntity target, ShinigamiKit.Move m, long now) {
		String a = m.ability();
		// A negative chant means the spell is cast at once.
		int prelude = m.chant() < 0 ? 0 : NpcKidoCaster.prelude(a);
		int chant = m.chant() < 0 ? 0 : Math.max(m.chant(), prelude);
		// Armour covers both the incantation and the release.
		if (m.armored()) armour(now, chant + NpcKidoCaster.releaseTicks(a) + 2);
		// A spell without a chant goes straight to release, with no incantation state kept.
		if (chant <= 0) return release(level, target, m, now);
		chanting = m;
		chantStart = now;
		chantTicks = chant;
		preludeTicks = prelude;
		preludeStarted = false;
		NpcKidoCaster.aimAt(npc, target);
		pitchHeld = true;
		npc.stationary();
		NpcKidoCaster.beginIncantation(npc, a);
		npc.count("chant");
		return true;
	}

	private void tickChant(ServerLevel level, LivingEntity target, long now) {
		// Each tick of the chant the NPC stays still and re-aims, so the spell follows a moving
		// target.
		ShinigamiKit.Move m = chanting;
		if (m == null) return;
		long t = now - chantStart;
		npc.stationary();
		NpcKidoCaster.aimAt(npc, target);
		// The prelude clip starts so that it ends with the chant.
		if (!preludeStarted && preludeTicks > 0 && t >= chantTicks - preludeTicks) {
			preludeStarted = true;
			NpcKidoCaster.beginPrelude(npc, m.ability());
		}
		// Motes show every fourth tick until the prelude clip takes over.
		if (!preludeStarted && t % 4 == 0) NpcKidoCaster.motes(npc, 3);
		if (t < chantTicks) return;
		chanting = null;
		// A release that fails after a full chant cancels the incantation, waits 30 ticks on that
		// spell and decides again four ticks later.
		if (!release(level, target, m, now)) {
			NpcKidoCaster.cancelIncantation(npc, m.ability());
			readyAt.put(m.ability(), now + 30);
			armorUntil = Math.min(armorUntil, now);
			nextDecisionAt = now + 4;
		}
	}

	private boolean release(ServerLevel level, LivingEntity target, ShinigamiKit.Move m, long now) {
		// A locked aim casts with no target, following the telegraph facing.
		String a = m.ability();
		KidoSpellbook.CastResult res = NpcKidoCaster.castAt(npc, a, aimLocked() ? null : target);
		if (!res.cast) return false;
		readyAt.put(a, now + cooldown(m, res.cooldownTicks));
		// The brain stays busy while the release clip plays.
		int commit = NpcKidoCaster.releaseTicks(a);
		busyUntil = Math.max(busyUntil, now + commit);
		// Facing is held for the release clip, but for no more than 30 ticks.
		npc.holdKendoFacing(npc.getYRot(), Math.min(commit, 30));
		if (m.armored()) armour(now, commit + 1);
		// The web is a setup for its own detonation: remember where it is.
		if ("fushibi".equals(a)) { web = npc.position(); webAt = now; }
		watch(m, now, false);
		npc.count("kido_" + a);
		return true;
	}

	/**
	 * Flashes, shots, heals and other special actions, each with its own cooldown unless the move
	 * sets one.
	 */
	private boolean startSpecial(ServerLevel level, LivingEntity target, ShinigamiKit.Move m, long now) {
		String a = m.ability();
		boolean ok;
		// Armor is granted before the action and taken back if it fails.
		if (m.armored()) armour(now, 13);
		ok = switch (a) {
			case "chain" -> { startChain(level, target, now); yield true; }
			case "shunpo_in" -> flashTo(level, target, 2.2, false, now);
			case "shunpo_strike" -> {
				boolean landedNear = flashTo(level, target, STRIKE_LAND, false, now);
				// A strike lands as a queued follow-up within 12 ticks of the flash, or a chain
				// when the kit has no strike move.
				if (landedNear) queue(kit.find("strike") != null ? "strike" : "chain", now);
				yield landedNear;
			}
			case "shunpo_behind", "senka" -> {
				boolean behind = flashTo(level, target, 2.0, true, now);
				// Landing behind the target frees the chain as soon as the flash ends.
				if (behind) chainReadyAt = Math.min(chainReadyAt, busyUntil);
				yield behind;
			}
			// Escape flashes leave a trail and other outward flashes do not; utsusemi always
			// leaves a decoy.
			case "shunpo_out", "hirenkyaku_out" -> flashOut(level, target, now, false, m.use() == ShinigamiKit.Use.ESCAPE);
			case "utsusemi" -> flashOut(level, target, now, true, true);
			case "hirenkyaku_in" -> flashTo(level, target, 2.2, false, now);
			case "hirenkyaku_behind" -> {
				boolean behind = flashTo(level, target, 2.0, true, now);
				if (behind) chainReadyAt = Math.min(chainReadyAt, busyUntil);
				yield behind;
			}
			case "hirenkyaku_dodge" -> dodge(level, target, now);
			case "charged_shot" -> beginDraw(level, target, m, now);
			case "point_blank" -> pointBlank(level, target, now);
			case "arrow_fan" -> arrowFan(level, target, now);
			case "shadow_gate" -> shadowGate(level, target, now);
			case "kaido" -> beginKaido(level, m, now);
			case "reiatsu_burst" -> reiatsuBurst(level, now);
			case "fushibi_detonate" -> {
				if (!KidoSpellbook.isFushibiArmed(npc)) yield false;
				NpcKidoCaster.aimAt(npc, target);
				boolean blown = KidoSpellbook.tryUse(npc, "fushibi").cast;
				if (blown) { web = null; busyUntil = Math.max(busyUntil, now + 15); }
				yield blown;
			}
			default -> false;
		};
		if (!ok) {
			if (m.armored()) armorUntil = Math.min(armorUntil, now);
			return false;
		}
		// Each special has its own cooldown unless the move sets one.
		int own = switch (a) {
			case "utsusemi" -> 200;
			case "kaido" -> 300;
			case "reiatsu_burst" -> 900;
			case "fushibi_detonate", "chain" -> 0;
			case "charged_shot" -> 90;
			case "point_blank" -> 60;
			case "arrow_fan" -> 130;
			case "shadow_gate" -> 6000;
			default -> flashCooldown();
		};
		// A move's own cooldown of 0 or more overrides the table; a negative one uses it.
		readyAt.put(cooldownKey(m), now + (m.cooldown() >= 0 ? m.cooldown() : own));
		// Any flash also pushes the shared flash clock, by at most 40 ticks, so one flash briefly
		// holds back the rest.
		if (ShinigamiKit.FLASHES.contains(a))
			flashReadyAt = Math.max(flashReadyAt, now + Math.min(flashCooldown(), 40));
		// A charged shot starts being watched when the arrow leaves, in tickDraw.
		if (!"charged_shot".equals(a)) watch(m, now, !"kaido".equals(a) && !ShinigamiKit.SHOTS.contains(a));
		return true;
	}

	/** Escape flashes keep a cooldown separate from the same flash used otherwise. */
	private static String cooldownKey(ShinigamiKit.Move m) {
		// An escape shunpo_out is stored under escape:shunpo_out, so escaping does not use up the
		// attacking flash and the reverse.
		return m.use() == ShinigamiKit.Use.ESCAPE && ShinigamiKit.FLASHES.contains(m.ability())
				? "escape:" + m.ability() : m.ability();
	}

	/** The move's own cooldown if set, else the ability's, floored; kido and Quincy arts are scaled by the kit. */
	private int cooldown(ShinigamiKit.Move m, int abilityTicks) {
		// Examples: a kendo ability of 12 ticks becomes 20; a kido spell of 100 ticks at scale 0.5
		// gives 50, and one of 60 at that scale is floored to 40.
		if (m.cooldown() >= 0) return m.cooldown();
		if (m.kind() != ShinigamiKit.Kind.KIDO && m.kind() != ShinigamiKit.Kind.QUINCY) return Math.max(20, abilityTicks);
		return Math.max(40, (int) Math.round(abilityTicks * kit.kidoCooldownScale()));
	}

	// ===================== Routing =====================

	/** Starts waiting on a routed move's outcome. */
	private void watch(ShinigamiKit.Move m, long now, boolean alreadyLanded) {
		// Moves without routes are not watched, and any watch still pending is dropped.
		if (!m.routed()) {
			watched = null;
			return;
		}
		watched = m;
		watchFrom = now;
		landed = alreadyLanded;
	}

	/**
	 * Marks the watched kido as landed when the same spell hits the current target.
	 */
	void onKidoLanded(String spell, LivingEntity target) {
		if (watched != null && watched.kind() == ShinigamiKit.Kind.KIDO && watched.ability().equals(spell)
				&& target == npc.target()) landed = true;
	}

	/**
	 * Marks the watched Quincy art as landed when the same art hits the current target.
	 */
	void onQuincyLanded(String art, LivingEntity target) {
		if (watched != null && watched.kind() == ShinigamiKit.Kind.QUINCY && watched.ability().equals(art)
				&& target == npc.target()) landed = true;
	}

	void onDealt(LivingEntity target, @Nullable Entity direct) {
		// The bow is told of every hit, whatever is being watched, so its landed count stays
		// right.
		bow.onHit(direct);
		if (temper != null && target == npc.target()) temper.hitLanded();
		if (watched == null || target != npc.target()) return;
		ShinigamiKit.Kind kind = watched.kind();
		// Damage confirms only kendo, zanpakuto, Quincy and arrancar moves and shots; kido relies
		// on onKidoLanded.
		if (kind != ShinigamiKit.Kind.KENDO && kind != ShinigamiKit.Kind.ZANPAKUTO
				&& kind != ShinigamiKit.Kind.QUINCY && kind != ShinigamiKit.Kind.ARRANCAR
				&& !ShinigamiKit.SHOTS.contains(watched.ability())) return;
		long since = npc.level().getGameTime() - watchFrom;
		// A hit confirms only between one tick after the move started and confirmTicks, so damage
		// left over from an earlier move does not count.
		if (since >= 1 && since <= ShinigamiDuelPlanner.confirmTicks(watched.ability())) landed = true;
	}

	private boolean resolveWatch(ServerLevel level, LivingEntity target, double d, long now) {
		ShinigamiKit.Move m = watched;
		if (m == null) return false;
		long since = now - watchFrom;
		// An open thrust link counts as a hit for a thrust even without damage having been seen.
		boolean hit = landed || "thrust".equals(m.ability()) && KendoCaster.thrustLinkOpen(npc);
		boolean moving = KendoCaster.moveActive(npc) || NpcZanpakutoCaster.moveActive(npc) || quincyBusy()
				|| NpcArrancarCaster.moveActive(npc);
		// A landed move routes once followAt has passed and no caster move is still running;
		// before that the NPC holds facing and the tick is spent.
		if (hit && since >= ShinigamiDuelPlanner.followAt(m.ability()) && !moving) {
			watched = null;
			return follow(level, target, d, now, m, true);
		}
		if (hit) {
			holdFacing(target, now);
			return true;
		}
		// A miss routes only after confirmTicks, once the busy window is over and no move runs;
		// misses of moves other than specials are reported to the temper.
		if (since >= ShinigamiDuelPlanner.confirmTicks(m.ability()) && now >= busyUntil && !moving) {
			watched = null;
			if (temper != null && m.kind() != ShinigamiKit.Kind.SPECIAL) temper.missSeen();
			return follow(level, target, d, now, m, false);
		}
		return false;
	}

	private boolean follow(ServerLevel level, LivingEntity target, double d, long now, ShinigamiKit.Move m, boolean hit) {
		// Rebuilds the ready set so the route sees the cooldowns as they stand now.
		ShinigamiDuelPlanner.Ready ready = new ShinigamiDuelPlanner.Ready(readyKeys(target, now), now >= guardReadyAt,
				now >= chainReadyAt, now >= flashReadyAt);
		String key = ShinigamiDuelPlanner.route(kit, m, hit, d, npc.getSensing().hasLineOfSight(target), ready);
		if (key == null) {
			npc.count("route_none");
			return false;
		}
		// A follow-up on a hit cuts the rest of the clip short.
		if (hit && now < busyUntil) {
			NpcKidoCaster.stopClip(npc);
			busyUntil = now;
		}
		npc.kendoLive = false;
		boolean started = startKey(level, target, d, now, key);
		// Counts route_hit or route_miss for a started follow-up and route_failed when the routed
		// key could not start.
		npc.count(started ? hit ? "route_hit" : "route_miss" : "route_failed");
		return started;
	}

	private void queue(String key, long now) {
		// Any earlier queued follow-up is replaced.
		queued = key;
		queuedUntil = now + 12;
	}

	// ===================== Reactions =====================

	@Override
	public void onDamaged(ServerLevel level, @Nullable LivingEntity attacker, DamageSource source, float amount) {
		// Hits from the NPC itself, from no attacker or from allied NPCs cause no reaction.
		if (attacker == null || attacker == npc) return;
		if (attacker instanceof HumanNpcEntity other && npc.isAlliedTo(other)) return;
		long now = level.getGameTime();
		// A projectile, or any hit from 7 or more blocks away, marks the fight as ranged.
		if (source.is(DamageTypeTags.IS_PROJECTILE) || npc.distanceTo(attacker) >= 7.0) {
			lastRangedHitAt = now;
			if (temper != null) temper.shotSeen();
		}
		if (temper != null) temper.hitTaken();
		// Armor turns the flinch into a clang and sparks; the temper has already counted the hit.
		if (armored(now)) {
			npc.sound(level, SoundEvents.ANVIL_LAND, 0.35F, 1.7F);
			level.sendParticles(ParticleTypes.ENCHANTED_HIT, npc.getX(), npc.getY(1.1), npc.getZ(), 8, 0.35, 0.5, 0.35, 0.25);
			return;
		}
		// Guarding or an active suriage takes the hit without a flinch, and it is not added to the
		// pressure count.
		if (npc.guarding || KendoCaster.suriageActive(npc)) return;
		hits.addLast(now);
		breakMove(now);
		stunUntil = now + HIT_STUN_TICKS;
		// The hitstun locks movement and abilities, zeroes motion, allows no evasive move and
		// bypasses armor, so it applies for its full length.
		CombatControlService.apply(npc, npc,
				CombatControlRequest.hitstun(HIT_STUN_TICKS).lockMovement(true).lockAbilities(true).zeroMotion(true)
						.evasiveAllowed(false).bypassArmor(true).source(HIT_SOURCE).build());
		npc.play(1, STAGGER_CLIP, 10, false);
		// The next attack waits at least six ticks past the end of the flinch.
		gapUntil = Math.max(gapUntil, now + HIT_STUN_TICKS + 6);
		npc.count("flinch");
	}

	@Override
	public void onAttackDefended(boolean parried) {
		// Both blocks and parries push the next chain back by at least the minimum rest.
		long now = npc.level().getGameTime();
		chainReadyAt = Math.max(chainReadyAt, now + kit.restMin());
		// A plain block cancels only the katana and bow chains and delays the next decision; a
		// parry breaks everything and staggers the NPC.
		if (!parried) {
			chain.cancel();
			bow.cancel();
			nextDecisionAt = Math.max(nextDecisionAt, now + kit.reaction());
			npc.count("blocked");
			return;
		}
		breakMove(now);
		parriedUntil = now + 8;
		stunUntil = Math.max(stunUntil, now + 4);
		npc.play(1, STAGGER_CLIP, 4, false);
		gapUntil = Math.max(gapUntil, now + 14);
		npc.count("parried");
	}

	/** A parry ends the guard and queues a counter. */
	@Override
	public void onGuardHit(boolean parried) {
		// Only a parry counters; a plain blocked hit leaves the guard running.
		if (!parried) return;
		long now = npc.level().getGameTime();
		guardEndAt = now;
		// The counter is a strike when the kit has one and it is off cooldown, and otherwise a
		// chain.
		queue(kit.find("strike") != null && now >= readyAt.getOrDefault("strike", Long.MIN_VALUE) ? "strike" : "chain", now);
		chainReadyAt = Math.min(chainReadyAt, now);
		npc.count("counter");
	}

	@Override
	public void onYield() {
		// A yield from outside cuts the current move at once.
		breakMove(npc.level().getGameTime());
	}

	/** Every move reachable from the opener through its routes. */
	private Set<String> links(ShinigamiKit.Move opener) {
		// Walks hit, miss and then routes breadth-first; the opener is left out and each key is
		// added once, so cycles in the routes end.
		Set<String> found = new HashSet<>();
		ArrayDeque<ShinigamiKit.Move> open = new ArrayDeque<>(List.of(opener));
		while (!open.isEmpty()) {
			ShinigamiKit.Move at = open.poll();
			for (List<String> route : List.of(at.onHit(), at.onMiss(), at.then())) {
				for (String key : route) {
					ShinigamiKit.Move next = kit.find(key);
					if (next != null && next != opener && found.add(key)) open.add(next);
				}
			}
		}
		return found;
	}

	/** Cancels whatever the NPC is committed to. */
	private void breakMove(long now) {
		// Cancels every commitment in turn: chant (with a 40-tick cooldown on the spell), heal,
		// casters, telegraph, aim lock, petals, chains, draw, watch, links, queue, busy time and
		// active armor.
		if (chanting != null) {
			NpcKidoCaster.cancelIncantation(npc, chanting.ability());
			readyAt.put(chanting.ability(), now + 40);
			chanting = null;
			npc.count("chant_broken");
		}
		if (patient != null) {
			patient = null;
			npc.count("kaido_broken");
		}
		if (npc.kendoLive || KendoCaster.moveActive(npc)) KendoCaster.interrupt(npc);
		if (NpcZanpakutoCaster.moveActive(npc)) NpcZanpakutoCaster.interrupt(npc);
		if (NpcArrancarCaster.moveActive(npc)) NpcArrancarCaster.interrupt(npc);
		npc.kendoLive = false;
		if (telling != null) {
			if (npc.level() instanceof ServerLevel level) GroundTelegraph.cancel(level, npc, tellId);
			telling = null;
			npc.count("tell_broken");
		}
		aimLockedUntil = Math.min(aimLockedUntil, now);
		petalsLeft = 0;
		chain.cancel();
		bow.cancel();
		blows.cancel();
		if (drawing != null) {
			drawing = null;
			npc.stopAction();
			npc.count("draw_broken");
		}
		watched = null;
		comboLinks = Set.of();
		queued = "";
		busyUntil = Math.min(busyUntil, now);
		// Armor is cut only while it is still active, so the source clear is not sent when there
		// is no armor.
		if (armorUntil > now) {
			armorUntil = now;
			CombatArmorService.clearIfSource(npc, ARMOR_SOURCE);
		}
	}

	/** Stunned by our own flinch, by stagger or hitstun, or by hard control while not committed to a move. */
	private boolean stunned(long now) {
		// Stagger and hitstun stop the NPC even mid-move; hard control and movement lock stop it
		// only when nothing is committed, so a committed move plays through a root.
		if (now < stunUntil) return true;
		if (CombatControlService.isControlled(npc, CombatControlType.STAGGER)
				|| CombatControlService.isControlled(npc, CombatControlType.HITSTUN)) return true;
		boolean committed = now < busyUntil || chanting != null || drawing != null || KendoCaster.moveActive(npc)
				|| NpcZanpakutoCaster.moveActive(npc) || quincyBusy() || NpcArrancarCaster.moveActive(npc);
		return !committed && (CombatControlService.isHardCc(npc) || CombatControlService.isMovementLocked(npc));
	}

	/**
	 * Armored only before armorUntil; armour never shortens it, only breakMove and failure paths
	 * do.
	 */
	boolean armored(long now) {
		return now < armorUntil;
	}

	@Override
	public boolean hyperArmored() {
		return armored(npc.level().getGameTime());
	}

	/**
	 * Non-positive lengths are ignored, and armor only grows; the service is given the whole
	 * remaining span, and the aura and particles play only when the armor was not already up.
	 */
	private void armour(long now, int ticks) {
		if (ticks <= 0) return;
		boolean fresh = !armored(now);
		armorUntil = Math.max(armorUntil, now + ticks);
		CombatArmorService.grantHyperArmor(npc, (int) (armorUntil - now), ARMOR_SOURCE);
		if (fresh && npc.level() instanceof ServerLevel level) {
			npc.sound(level, BleachSounds.AURA1.get(), 0.45F, 1.35F);
			level.sendParticles(ParticleTypes.END_ROD, npc.getX(), npc.getY(0.55), npc.getZ(), 10, 0.3, 0.6, 0.3, 0.04);
		}
	}

	// ===================== Movement moves =====================

	private boolean flashTo(ServerLevel level, LivingEntity target, double land, boolean behind, long now) {
		// Lands land blocks from the target on the NPC's own side, or behind the target's facing;
		// with no horizontal offset the fallback direction is +Z.
		Vec3 from = npc.position();
		float fromYaw = npc.getYRot();
		Vec3 at;
		if (behind) {
			at = YumeKendoPlanner.behind(target.position(), target.getYRot(), land);
		} else {
			Vec3 toward = ShinigamiSquadBrain.flat(npc.position().subtract(target.position()), new Vec3(0, 0, 1));
			at = target.position().add(toward.scale(land));
		}
		// A flash can be refused, and then nothing moves and the move fails.
		if (!npc.flash(level, at, target, kit.isQuincy())) return false;
		NpcSchriftCaster.hop(npc, from, at);
		busyUntil = Math.max(busyUntil, now + 5);
		if (behind) npc.afterimage(from, fromYaw, 0.0F, TRAIL_LIFE, kit.palette());
		npc.count("flash");
		return true;
	}

	/** Flashes away from the target, trying one side, the other, then straight back. */
	private boolean flashOut(ServerLevel level, LivingEntity target, long now, boolean decoy, boolean trail) {
		// Tries three headings from away: 40° to one random side, 40° to the other, then straight
		// back; with side = 1 they are +40°, -40° and 0°.
		Vec3 away = ShinigamiSquadBrain.flat(npc.position().subtract(target.position()), new Vec3(1, 0, 0));
		Vec3 from = npc.position();
		float fromYaw = npc.getYRot();
		int side = npc.getRandom().nextBoolean() ? 1 : -1;
		for (int attempt = 0; attempt < 3; attempt++) {
			double angle = Math.toRadians(attempt == 2 ? 0.0 : 40 * side * (attempt == 0 ? 1 : -1));
			Vec3 dir = new Vec3(away.x * Math.cos(angle) - away.z * Math.sin(angle), 0,
					away.x * Math.sin(angle) + away.z * Math.cos(angle));
			// Each heading targets OUT_FLASH blocks out; the hop is drawn to where the NPC
			// actually landed.
			if (!npc.flash(level, from.add(dir.scale(OUT_FLASH)), target, kit.isQuincy())) continue;
			NpcSchriftCaster.hop(npc, from, npc.position());
			busyUntil = Math.max(busyUntil, now + 7);
			if (decoy) {
				npc.afterimage(from, fromYaw, DECOY_HOLD, DECOY_LIFE, kit.palette());
				level.playSound(null, from.x, from.y, from.z, BleachSounds.SLICE.get(), SoundSource.HOSTILE, 0.6F, 1.3F);
			} else if (trail) {
				npc.afterimage(from, fromYaw, 0.0F, TRAIL_LIFE, kit.palette());
			}
			npc.count(decoy ? "utsusemi" : "flash_out");
			return true;
		}
		return false;
	}

	// ===================== Kaido =====================

	private boolean beginKaido(ServerLevel level, ShinigamiKit.Move m, long now) {
		// Support Kaido heals the most hurt ally and other Kaido heals the NPC itself.
		LivingEntity who = m.use() == ShinigamiKit.Use.SUPPORT ? hurtAlly(level, now) : npc;
		if (who == null || !who.isAlive()) return false;
		// A distant ally is reached with a flash first.
		if (who != npc && npc.distanceTo(who) > 3.0F) {
			Vec3 side = ShinigamiSquadBrain.flat(npc.position().subtract(who.position()), new Vec3(1, 0, 0));
			if (!npc.flash(level, who.position().add(side.scale(1.6)), who, kit.isQuincy())) return false;
		}
		// The clip loops for the whole hold; tickKaido then does the healing.
		patient = who;
		healStart = now;
		npc.stationary();
		if (who != npc) npc.face(who);
		KidoCues.loopClip(npc, "kido_danku_hold", KAIDO_TICKS);
		npc.sound(level, SoundEvents.BEACON_ACTIVATE, 0.5F, 1.6F);
		return true;
	}

	private void tickKaido(ServerLevel level, long now) {
		// The heal stops early if the patient dies or an ally gets more than 5 blocks away, and
		// nothing is paid for the rest of the hold.
		LivingEntity who = patient;
		if (who == null) return;
		npc.stationary();
		long t = now - healStart;
		if (!who.isAlive() || who != npc && npc.distanceTo(who) > 5.0F) {
			patient = null;
			return;
		}
		// Green particles every third tick show the heal.
		if (t % 3 == 0) {
			level.sendParticles(ParticleTypes.HAPPY_VILLAGER, who.getX(), who.getY(0.6), who.getZ(), 3, 0.35, 0.4, 0.35, 0.0);
			level.sendParticles(ParticleTypes.COMPOSTER, who.getX(), who.getY(0.8), who.getZ(), 2, 0.3, 0.3, 0.3, 0.0);
		}
		// The share is spread over six heals across the hold.
		if (t > 0 && t % 6 == 0) {
			// Heals fall on ticks 6, 12 and so on to 36: with KAIDO_SELF and 40 maximum health
			// that is six heals of 2.0, 12 health in total.
			float share = who == npc ? KAIDO_SELF : KAIDO_ALLY;
			who.heal(who.getMaxHealth() * share / 6.0F);
		}
		if (t < KAIDO_TICKS) return;
		patient = null;
		npc.sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 1.2F);
		// A completed hold counts as landed, so a watched Kaido routes as a hit.
		landed = true;
		busyUntil = Math.max(busyUntil, now + 4);
		npc.count("kaido_done");
	}

	/** The most hurt ally below the heal line, rechecked at most every ten ticks. */
	private @Nullable HumanNpcEntity hurtAlly(ServerLevel level, long now) {
		// Kits without SUPPORT moves never scan for allies.
		if (kit.moves(ShinigamiKit.Use.SUPPORT).isEmpty()) return null;
		// The cached ally is reused for ten ticks unless it has died.
		if (now - allyCheckedAt < 10 && (hurtAlly == null || hurtAlly.isAlive())) return hurtAlly;
		allyCheckedAt = now;
		hurtAlly = null;
		// Starting from HEAL_LINE means only allies below 55% health qualify, and the lowest
		// fraction wins.
		double worst = HEAL_LINE;
		for (HumanNpcEntity ally : level.getEntitiesOfClass(HumanNpcEntity.class, npc.getBoundingBox().inflate(HEAL_RADIUS),
				e -> e != npc && e.isAlive() && npc.isAlliedTo(e))) {
			double share = ally.getHealth() / Math.max(1.0F, ally.getMaxHealth());
			if (share < worst) {
				worst = share;
				hurtAlly = ally;
			}
		}
		return hurtAlly;
	}

	/** Detonates the Fushibi web once the target is near it and the NPC is clear of it. */
	private boolean tickWeb(ServerLevel level, LivingEntity target, long now) {
		// Clears the web once the spell is no longer armed, so ready stops offering the
		// detonation.
		if (web == null) return false;
		if (!KidoSpellbook.isFushibiArmed(npc)) {
			web = null;
			return false;
		}
		ShinigamiKit.Move detonate = kit.find("fushibi_detonate");
		// The detonation waits at least 18 ticks after stringing and for the NPC to be free.
		if (detonate == null || now - webAt < 18 || now < busyUntil) return false;
		// It fires with the target within 11.5 blocks of the web and the NPC at least 4 blocks
		// from it.
		if (target.position().distanceTo(web) > 11.5 || npc.position().distanceTo(web) < 4.0) return false;
		return start(level, target, detonate, now);
	}

	// ===================== Chains =====================

	private void startChain(ServerLevel level, LivingEntity target, long now) {
		// The length is drawn from chainMin to chainMax inclusive.
		int length = kit.chainMin() + level.getRandom().nextInt(Math.max(1, kit.chainMax() - kit.chainMin() + 1));
		// Bow kits volley, scattered Senbonzakura runs petal strikes, arrancar try a profile
		// chain, and the rest swing the katana.
		if (kit.bowChain()) {
			bow.start(target, now, length);
			state = "volley";
			opened = true;
			return;
		}
		if (NpcZanpakutoCaster.scattered(npc)) {
			// Petal chains get one strike more than the drawn length.
			petalsLeft = length + 1;
			petalIndex = 0;
			petalNextAt = now;
			state = "petals";
			opened = true;
			return;
		}
		// Cleared first so endChain reads the katana count unless an arrancar chain takes over.
		blowsChain = false;
		if (kit.isArrancar() && startArrancarChain(level, target, now, length)) return;
		KatanaMelee.Set set = meleeSet();
		chain.start(target, now, length, level.getRandom().nextInt(set.slashes().size()), set);
		state = "chain";
		opened = true;
	}

	private boolean startArrancarChain(ServerLevel level, LivingEntity target, long now, int length) {
		// The release is empty when the arrancar has not released.
		String release = NpcResurreccion.release(npc);
		// Los Lobos out of sword stance fires a shot instead of a melee chain.
		if (release.equals("loslobos") && !NpcResurreccion.swordStance(npc)) {
			npc.stationary();
			npc.kendoLive = true;
			busyUntil = Math.max(busyUntil, now + 8);
			if (!NpcArrancarCaster.use(npc, "los_lobos_shot", target)) npc.kendoLive = false;
			state = "volley";
			opened = true;
			npc.count("volley");
			// The shot is the whole chain, so endChain runs at once and starts the rest.
			endChain(level, target, now);
			return true;
		}
		MeleeProfile profile = switch (release) {
			case "pantera" -> MeleeProfiles.get("bleachcraft:pantera_claws");
			case "tiburon" -> MeleeProfiles.get("bleachcraft:tiburon_res_weapon");
			case "loslobos" -> MeleeProfiles.get("bleachcraft:los_lobos_colmillo_combo");
			// Without a listed release, only a fist fighter with the blade sheathed brawls;
			// otherwise null sends the chain to the katana.
			default -> kit.arrancar() != null && kit.arrancar().fists() && now >= bladeUntil ? brawlProfile() : null;
		};
		if (profile == null) return false;
		blows.start(target, now, length, 0, profile);
		blowsChain = true;
		state = "chain";
		opened = true;
		return true;
	}

	private MeleeProfile brawlProfile() {
		return GrimmjowBrawlNpc.chainProfile();
	}

	/** An unreleased fist fighter keeps the blade sheathed except while using it. */
	private boolean drawnWanted(long now) {
		// Fist fighters who have not released draw the blade only until bladeUntil; everyone else
		// keeps it drawn.
		ShinigamiKit.Arrancar arrancar = kit.arrancar();
		if (arrancar != null && arrancar.fists() && NpcResurreccion.release(npc).isEmpty()) return now < bladeUntil;
		return true;
	}

	private static boolean needsBlade(String ability) {
		// Arrancar kendo moves other than el_rechazo need the blade, and so does gran_rey_cero.
		return ArrancarKendoNpc.IDS.contains(ability) && !ability.equals("el_rechazo")
				|| ability.equals("gran_rey_cero");
	}

	private KatanaMelee.Set meleeSet() {
		// Zangetsu in shikai swings the greatsword set; anything else the katana set.
		return npc.getMainHandItem().is(BleachItems.SHIKAI_ZANGETSU.get()) ? KatanaMelee.GREATSWORD : KatanaMelee.KATANA;
	}

	/**
	 * Sets the rest before the next chain, applies volley fatigue and may start an after-chain
	 * move when cuts landed.
	 */
	private void endChain(ServerLevel level, LivingEntity target, long now) {
		int rest = kit.restMin() + level.getRandom().nextInt(Math.max(1, kit.restMax() - kit.restMin() + 1));
		if (kit.bowChain()) {
			// With a fresh window the count restarts; the fourth volley inside 200 ticks adds 30
			// ticks to the rest and opens a new window.
			if (now - volleyWindowStart > FATIGUE_WINDOW) {
				volleyWindowStart = now;
				volleys = 0;
			}
			if (++volleys >= FATIGUE_VOLLEYS) {
				rest += FATIGUE_REST;
				volleys = 0;
				volleyWindowStart = now;
				level.sendParticles(ParticleTypes.CRIT, npc.getX(), npc.getY(1.0), npc.getZ(), 6, 0.3, 0.3, 0.3, 0.05);
				npc.count("fatigue");
			}
		}
		// The rest is scaled by tempo, so a masked or faster phase rests for less.
		chainReadyAt = now + Math.round(rest * tempoScale());
		nextDecisionAt = now + reaction();
		int landedCuts = kit.bowChain() ? bow.landed() : blowsChain ? blows.landed() : chain.landed();
		// An after-chain move needs at least one landed cut, a kit after-chain list and a living
		// target.
		if (landedCuts <= 0 || kit.afterChain().isEmpty() || !target.isAlive()) return;
		// The chain is passed as not ready, so the after-chain pick cannot be another chain.
		ShinigamiDuelPlanner.Ready ready = new ShinigamiDuelPlanner.Ready(readyKeys(target, now),
				now >= guardReadyAt, false, now >= flashReadyAt);
		String key = ShinigamiDuelPlanner.firstKey(kit, kit.afterChain(), npc.horizontalDistance(target),
				npc.getSensing().hasLineOfSight(target), ready, 1.0);
		if (key != null && startKey(level, target, npc.horizontalDistance(target), now, key)) npc.count("after_chain");
	}

	// ===================== Quincy moves =====================

	/** Steps sideways off the line of an incoming shot. */
	private boolean dodge(ServerLevel level, LivingEntity target, long now) {
		// side is perpendicular to the line to the target; the dodge tries a random side first and
		// then the other, each stepping one block back.
		Vec3 toward = ShinigamiSquadBrain.flat(target.position().subtract(npc.position()), new Vec3(0, 0, 1));
		Vec3 side = new Vec3(-toward.z, 0, toward.x);
		int first = npc.getRandom().nextBoolean() ? 1 : -1;
		Vec3 from = npc.position();
		float fromYaw = npc.getYRot();
		for (int sign : new int[] { first, -first }) {
			Vec3 at = from.add(side.scale(sign * DODGE_STEP)).subtract(toward.scale(1.0));
			if (!npc.flash(level, at, target, true)) continue;
			busyUntil = Math.max(busyUntil, now + 5);
			npc.afterimage(from, fromYaw, 0.0F, TRAIL_LIFE, kit.palette());
			// A dodge ends the incoming threat, so the NPC does not dodge the same shot twice.
			incomingAt = Long.MIN_VALUE / 2;
			npc.count("dodge");
			return true;
		}
		return false;
	}

	private boolean beginDraw(ServerLevel level, LivingEntity target, ShinigamiKit.Move m, long now) {
		// Only bow kits can draw; others fail and the special's armor is rolled back.
		if (!kit.bowChain()) return false;
		drawing = m;
		drawStart = now;
		// The draw lasts the move's chant length, but at least 8 ticks.
		drawTicks = Math.max(8, m.chant());
		NpcKidoCaster.aimAt(npc, target);
		pitchHeld = true;
		npc.stationary();
		npc.play(1, "uryu_bow_draw", drawTicks + 2, false);
		npc.sound(level, BleachSounds.SPIRIT_BOW_DRAW.get(), 0.7F, 1.0F);
		if (m.armored()) armour(now, drawTicks + 8);
		return true;
	}

	private void tickDraw(ServerLevel level, LivingEntity target, long now) {
		// Re-aims every tick; the charge sound plays at the halfway tick.
		ShinigamiKit.Move m = drawing;
		if (m == null) return;
		long t = now - drawStart;
		npc.stationary();
		// The target moves during the draw, so keep aiming.
		NpcKidoCaster.aimAt(npc, target);
		if (t == drawTicks / 2) npc.sound(level, BleachSounds.SPIRIT_BOW_CHARGE.get(), 0.6F, 1.1F);
		if (t < drawTicks) return;
		drawing = null;
		npc.play(1, "uryu_bow_release", 11, false);
		// One arrow at CHARGED_SHOT_SCALE; the watch starts here, when the arrow leaves.
		bow.shoot(level, target, kit.cutDamage() * CHARGED_SHOT_SCALE * damageScale(), 1, 0.0F, true);
		busyUntil = Math.max(busyUntil, now + 8);
		watch(m, now, false);
		npc.count("charged_shot");
	}

	private boolean pointBlank(ServerLevel level, LivingEntity target, long now) {
		// Bow kits play the first bow combo clip and the others the shadow backstab clip; both
		// fire one scaled arrow.
		NpcKidoCaster.aimAt(npc, target);
		npc.stationary();
		npc.face(target);
		npc.play(1, kit.bowChain() ? QuincyBowComboTiming.clip(0) : "heilig_schatten_backstab", 14, false);
		bow.shoot(level, target, kit.cutDamage() * POINT_BLANK_SCALE * damageScale(), 1, 0.0F, true);
		busyUntil = Math.max(busyUntil, now + 10);
		return true;
	}

	private boolean arrowFan(ServerLevel level, LivingEntity target, long now) {
		// Six arrows spread by 6.0 at FAN_SCALE damage each.
		NpcKidoCaster.aimAt(npc, target);
		npc.stationary();
		npc.face(target);
		npc.play(1, "heilig_pfeil_sturm_volley_ground", 16, false);
		bow.shoot(level, target, kit.cutDamage() * FAN_SCALE * damageScale(), 6, 6.0F, false);
		busyUntil = Math.max(busyUntil, now + 14);
		return true;
	}

	/** Summons a Soldat swordsman and archer on either side and sets them on the target. */
	private boolean shadowGate(ServerLevel level, LivingEntity target, long now) {
		// The two soldiers appear 2.6 blocks to either side and 1.2 blocks behind the NPC, facing
		// the target.
		Vec3 toward = ShinigamiSquadBrain.flat(target.position().subtract(npc.position()), new Vec3(0, 0, 1));
		Vec3 side = new Vec3(-toward.z, 0, toward.x);
		int called = 0;
		ShinigamiKit[] soldat = { QuincyKits.SOLDAT_SWORDSMAN, QuincyKits.SOLDAT_ARCHER };
		for (int i = 0; i < 2; i++) {
			Vec3 at = npc.position().add(side.scale(i == 0 ? 2.6 : -2.6)).subtract(toward.scale(1.2));
			HumanNpcEntity soldier = RaceNpcs.spawnEnemy(level, soldat[i], at, HumanNpcEntity.yawFrom(at, target.position()), level.getRandom().nextLong());
			if (soldier == null) continue;
			level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.3, at.z, 24, 0.5, 0.2, 0.5, 0.02);
			level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y + 0.1, at.z, 18, 0.6, 0.05, 0.6, 0.02);
			level.playSound(null, at.x, at.y, at.z, BleachSounds.HEILIG_SCHATTEN_EMERGE.get(), SoundSource.HOSTILE, 0.9F, 1.0F);
			soldier.play(1, "heilig_schatten_emerge", 10, false);
			soldier.remember(target);
			if (soldier.brain() instanceof ShinigamiDuelBrain other) other.takeUp(level, target);
			called++;
		}
		// The gate fails only when neither soldier spawned; one is enough.
		if (called == 0) return false;
		npc.alliesCalled += called;
		busyUntil = Math.max(busyUntil, now + 10);
		npc.count("shadow_gate");
		return true;
	}

	private void guard(ServerLevel level, LivingEntity target, long now) {
		// A guard lasts 24 ticks and cannot start again until 60 ticks after it began.
		npc.stationary();
		npc.face(target);
		npc.startGuard();
		// The parry window is kept only with the kit's parry chance.
		if (npc.guarding && level.getRandom().nextDouble() >= kit.parryChance())
			WeaponGuardService.consumeParryWindow(npc);
		npc.count("guard");
		guardEndAt = now + 24;
		guardReadyAt = now + 60;
	}

	// ===================== Positioning =====================

	/** Strafes inside the kit's distance band with sight of the target, and closes in otherwise. */
	private void position(ServerLevel level, LivingEntity target, double d, long now, boolean hold) {
		// A held position uses a fixed 5 to 7 block band; a kit band is widened to at least 1.5
		// blocks.
		boolean sight = npc.getSensing().hasLineOfSight(target);
		double min = hold ? 5.0 : kit.bandMin();
		double max = hold ? 7.0 : Math.max(kit.bandMax(), kit.bandMin() + 1.5);
		if (d > max || !sight) {
			approach(target, d, now);
			return;
		}
		npc.getNavigation().stop();
		npc.face(target);
		if (now >= strafeSwitchAt) {
			strafeSide = -strafeSide;
			strafeSwitchAt = now + 40 + npc.getRandom().nextInt(25);
		}
		// Backs off below the band and creeps in past its midpoint plus one: for a 4 to 8 band,
		// back below 4 and forward beyond 7.
		float forward = d < min ? -0.7F : d > (min + max) * 0.5 + 1.0 ? 0.25F : 0.0F;
		// Melee kits within 3 blocks hold their ground and step back only under 1.6.
		if (!kit.ranged() && !hold && d <= 3.0) forward = d < 1.6 ? -0.4F : 0.0F;
		npc.getMoveControl().strafe(forward, (kit.ranged() ? 0.45F : 0.55F) * strafeSide);
	}

	private void approach(LivingEntity target, double d, long now) {
		// Sprints beyond 5 blocks at 1.35 pace, scaled by the temper's speed; the path is
		// refreshed when done or every five ticks, offset by entity id.
		npc.turnToward(target, 20.0F);
		boolean run = d > 5.0;
		npc.setSprinting(run);
		double pace = (run ? 1.35 : 1.0) * (temper == null ? 1.0 : temper.speedScale());
		if (npc.getNavigation().isDone() || (now + npc.getId()) % 5 == 0) npc.runTo(target, pace);
	}

	private void holdFacing(LivingEntity target, long now) {
		// A telegraph's aim lock comes first, then a held kendo facing, and otherwise a turn
		// toward the target of up to 15 degrees.
		if (now < aimLockedUntil) {
			// A landed telegraph keeps the facing it was announced with.
			npc.setFacing(tellYaw);
			npc.setXRot(tellPitch);
			return;
		}
		if (now < npc.facingHoldUntil) npc.setFacing(npc.facingHoldYaw);
		else npc.turnToward(target, 15.0F);
	}

	// ===================== Cross-entity coordination =====================

	/** Claims a melee slot on the target; ranged kits never need one. */
	private boolean meleeSlot(LivingEntity target, long now) {
		// Ranged kits always report a slot and never claim one.
		if (kit.ranged()) return true;
		// One slot table per target, shared by every brain of this class.
		ShinigamiSquadPlanner.MeleeSlots slots = SLOTS.computeIfAbsent(target.getUUID(),
				k -> new ShinigamiSquadPlanner.MeleeSlots());
		boolean slot = slots.request(npc.getUUID(), now);
		// Empty tables are swept once the registry grows.
		if (SLOTS.size() > 32) {
			Iterator<ShinigamiSquadPlanner.MeleeSlots> it = SLOTS.values().iterator();
			while (it.hasNext()) if (it.next().size(now) == 0) it.remove();
		}
		return slot;
	}

	private void releaseSlot() {
		// Without a current target there is no slot to free.
		LivingEntity target = npc.target();
		if (target == null) return;
		ShinigamiSquadPlanner.MeleeSlots slots = SLOTS.get(target.getUUID());
		if (slots != null) slots.release(npc.getUUID());
	}

	@Override
	double leash() {
		// Named fighters are let go twice as far from home.
		return kit.isNamed() ? 64.0 : 32.0;
	}

	// ===================== Ground telegraphs =====================

	/** Shows the ground telegraph and freezes the aim; {@link #tickTell} lands the move. */
	private boolean beginTell(ServerLevel level, LivingEntity target, ShinigamiKit.Move m, long now) {
		// Builds the shape from the NPC's and target's positions at this moment, so it does not
		// follow the target afterwards.
		ShinigamiKit.Tell tell = m.tell();
		Vec3 self = npc.position();
		Vec3 at = target.position();
		float yaw = HumanNpcEntity.yawFrom(self, at);
		TelegraphShape shape = switch (tell.shape()) {
			case CIRCLE_SELF -> TelegraphShape.circle(self, tell.a());
			case RING_SELF -> TelegraphShape.ring(self, tell.a(), tell.b());
			case CIRCLE_TARGET -> TelegraphShape.circle(at, tell.a());
			case SQUARE_TARGET -> TelegraphShape.lane(at, yaw, tell.a(), -tell.a(), tell.a() * 2);
			case LANE -> TelegraphShape.lane(self, yaw, tell.a(), 0.0, tell.b());
			case CONE -> TelegraphShape.cone(self, yaw, tell.a(), tell.b());
		};
		// The marking stays up for the windup plus the move's lead, but the move lands at the end
		// of the windup.
		int lead = ShinigamiDuelPlanner.tellLead(m.ability());
		long id = GroundTelegraph.show(level, npc, shape, tell.windup() + lead,
				ShinigamiDuelPlanner.tellActive(m.ability()));
		// An id of 0 from GroundTelegraph.show is treated as a failed tell, and start then applies
		// a cooldown.
		if (id == 0) return false;
		telling = m;
		tellUntil = now + tell.windup();
		tellId = id;
		tellShape = shape;
		tellYaw = yaw;
		// Only a circle on the target is aimed up or down; every other shape is held level.
		Vec3 eye = npc.getEyePosition();
		Vec3 aim = tell.shape() == ShinigamiKit.Tell.Shape.CIRCLE_TARGET ? at : null;
		// The pitch aims at the target's feet: 2 blocks below the eye at 4 blocks out gives about
		// 26.6 degrees down. The horizontal distance is floored at 0.5.
		tellPitch = aim == null ? 0.0F
				: (float) Math.toDegrees(-Math.atan2(aim.y - eye.y, Math.max(0.5, Math.hypot(aim.x - eye.x, aim.z - eye.z))));
		// Armor covers the windup and six ticks past it.
		armour(now, tell.windup() + 6);
		npc.stationary();
		npc.setFacing(yaw);
		npc.setXRot(tellPitch);
		pitchHeld = true;
		npc.sound(level, BleachSounds.AURA1.get(), 0.6F, 1.25F);
		NpcKidoCaster.motes(npc, 6);
		npc.count("tell");
		return true;
	}

	private void tickTell(ServerLevel level, LivingEntity target, long now) {
		// Freezes facing and position for the windup, with motes every fourth tick before landing.
		ShinigamiKit.Move m = telling;
		if (m == null) return;
		npc.stationary();
		npc.setFacing(tellYaw);
		npc.setXRot(tellPitch);
		if ((tellUntil - now) % 4 == 0) NpcKidoCaster.motes(npc, 3);
		if (now < tellUntil) return;
		telling = null;
		// The facing stays locked a few ticks past the landing.
		aimLockedUntil = now + ShinigamiDuelPlanner.tellLead(m.ability()) + 4;
		// Boss moves resolve against the shown shape; any other kind is cast as usual under the
		// aim lock.
		boolean hit = m.kind() == ShinigamiKit.Kind.BOSS
				? landBoss(level, m, now) : cast(level, target, m, now);
		// A failed landing clears the marking, armor and aim lock and waits 30 ticks on the
		// ability.
		if (!hit) {
			GroundTelegraph.cancel(level, npc, tellId);
			npc.count("tell_failed");
			readyAt.merge(m.ability(), now + 30, Math::max);
			armorUntil = Math.min(armorUntil, now);
			aimLockedUntil = now;
			nextDecisionAt = now + 4;
		}
	}

	private boolean landBoss(ServerLevel level, ShinigamiKit.Move m, long now) {
		// A negative catch count means failure; zero means the attack landed on no one, and the
		// move is watched as a miss.
		TelegraphShape shape = tellShape;
		if (shape == null) return false;
		int caught = NamedBossAttacks.land(level, npc, m.ability(), shape, damageScale(), kit.palette());
		if (caught < 0) return false;
		// Boss moves without their own cooldown wait 300 ticks.
		readyAt.put(m.ability(), now + (m.cooldown() >= 0 ? m.cooldown() : 300));
		busyUntil = Math.max(busyUntil, now + 12);
		armour(now, 12);
		watch(m, now, caught > 0);
		npc.count("boss_" + m.key());
		return true;
	}

	// ===================== Boss phases =====================

	/** An opener that needs Senkei starts Senkei first when it is not up yet. */
	private boolean openSenkeiFirst(ServerLevel level, LivingEntity target, double d, long now) {
		// Only an opener using senbonzakura_bankai_z without Senkei up qualifies; the first Senkei
		// move has its cooldown cleared and is started.
		ShinigamiKit.Move opener = kit.find(phaseOpener);
		if (opener == null || !opener.ability().equals("senbonzakura_bankai_z")
				|| NpcZanpakutoCaster.senkei(npc)) return false;
		ShinigamiKit.Move senkei = kit.moves().stream()
				.filter(k -> k.ability().equals("senbonzakura_bankai_r"))
				.findFirst().orElse(null);
		if (senkei == null) return false;
		readyAt.remove(senkei.ability());
		return startKey(level, target, d, now, senkei.key());
	}

	boolean aimLocked() {
		// True while a telegraph's aim lock holds.
		return npc.level().getGameTime() < aimLockedUntil;
	}

	/** Advances to the next boss phase once health falls below its line. */
	private boolean tickPhase(ServerLevel level, LivingEntity target, long now) {
		// Enters at most one phase per call, when health falls below the next phase's line: with a
		// line of 0.5, 49 of 100 health triggers it.
		ShinigamiKit.Boss boss = kit.boss();
		if (boss == null || phase >= boss.phases().size()) return false;
		ShinigamiKit.Phase next = boss.phases().get(phase);
		if (npc.getHealth() >= npc.getMaxHealth() * next.below()) return false;
		// The phase change cuts any move, resets pressure, arms the NPC for 40 ticks and keeps it
		// busy for 20.
		breakMove(now);
		if (npc.guarding) npc.stopGuard();
		phase++;
		phaseTempo = next.tempo();
		phaseDamage = (float) next.damage();
		hits.clear();
		gapUntil = now + 24;
		armour(now, 40);
		busyUntil = Math.max(busyUntil, now + 20);
		npc.count("phase_" + phase);
		state = "phase_" + phase;
		// The phase's opener is offered for 200 ticks with its cooldown cleared.
		phaseOpener = next.opens();
		phaseOpenerUntil = now + 200;
		ShinigamiKit.Move opener = kit.find(phaseOpener);
		if (opener != null) readyAt.remove(opener.ability());
		if (!next.line().isEmpty()) say(level, next.line());
		// Each phase names one release; an unknown or empty name gives a surge of index 2.
		switch (next.release()) {
			case "shikai" -> releaseShikai(level, target, now);
			case "bankai" -> releaseBankai(level, target, now);
			case "resurreccion" -> releaseResurreccion(level, target, now, next.heal());
			case "letzt_stil" -> releaseLetztStil(level, now);
			case "vollstandig" -> releaseVollstandig(level, target, now);
			case "mask" -> { hollow = true; donMask(level, now); }
			default -> surge(level, 2);
		}
		// A healing phase refills health after its release has started.
		if (next.heal()) {
			npc.setHealth(npc.getMaxHealth());
			npc.count("healed");
		}
		return true;
	}

	private void releaseShikai(ServerLevel level, LivingEntity target, long now) {
		// The shikai stem comes from the kit id prefix; any other kit has no shikai and nothing
		// happens.
		String stem = kit.id().startsWith("byakuya") ? "senbonzakura"
				: kit.id().startsWith("hitsugaya") ? "hyorinmaru" : "";
		if (stem.isEmpty()) return;
		ShikaiReleaseCue.calloutNear(npc, stem, VOICE_RADIUS);
		npc.count("release_shikai");
		// Senbonzakura's release swaps the sword and scatters at once.
		if (stem.equals("senbonzakura")) {
			// Senbonzakura swaps in the shikai sword and scatters at once; with no scatter move
			// only the sword changes.
			NpcZanpakutoCaster.clear(npc);
			npc.setItemSlot(EquipmentSlot.MAINHAND, SenbonzakuraNpc.shikaiSword(npc.weapon()));
			ShinigamiKit.Move m = kit.find("scatter");
			if (m != null) {
				npc.kendoLive = true;
				busyUntil = now + 8;
				if (NpcZanpakutoCaster.use(npc, m.ability(), target)) {
					readyAt.put(m.ability(), now + 40);
					armour(now, (int) (busyUntil - now) + 2);
				} else npc.kendoLive = false;
			}
			return;
		}
		// The other release plays a 42-tick clip with armor and swaps the blade 18 ticks in, if
		// the NPC is still alive.
		npc.play(1, "katana_shikai_release", 42, false);
		busyUntil = Math.max(busyUntil, now + 42);
		armour(now, 46);
		npc.sound(level, BleachSounds.AURA1.get(), 1.0F, 1.4F);
		// The blade turns over partway through the clip.
		KendoScheduler.runLater(level, 18, () -> {
			if (!npc.isAlive()) return;
			npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(BleachItems.SHIKAI_HYORINMARU.get()));
			level.sendParticles(ParticleTypes.SNOWFLAKE, npc.getX(), npc.getY(0.6), npc.getZ(), 60, 0.8, 1.2, 0.8, 0.04);
			npc.sound(level, SoundEvents.GLASS_BREAK, 0.8F, 0.7F);
		});
	}

	private void releaseBankai(ServerLevel level, LivingEntity target, long now) {
		// Hit reactions are cleared before each attempt so they cannot block the release.
		CombatControlService.clearHitReaction(npc);
		if (!NpcZanpakutoCaster.releaseBankai(npc)) {
			// Retry for up to 60 ticks, then force it through or fall back to a surge.
			if (bankaiPendingUntil < 0) bankaiPendingUntil = now + 60;
			if (now <= bankaiPendingUntil) return;
			NpcZanpakutoCaster.interrupt(npc);
			CombatControlService.clearAll(npc);
			// If the forced attempt also fails, the pending retry is dropped and a surge stands
			// in.
			if (!NpcZanpakutoCaster.releaseBankai(npc)) { bankaiPendingUntil = -1; surge(level, 2); return; }
		}
		bankaiPendingUntil = -1;
		npc.count("release_bankai");
		// The NPC stays busy and armored for the release plus two ticks.
		int ticks = NpcZanpakutoCaster.bankaiReleaseTicks(npc);
		NpcReleaseCutscene.show(level, npc, NpcZanpakutoCaster.bankaiCutscene(npc), viewers(level, target));
		ShikaiReleaseCue.sendNear(level, npc, VOICE_RADIUS, bankaiCallout(NpcZanpakutoCaster.bankaiCutscene(npc)));
		busyUntil = Math.max(busyUntil, now + ticks + 2);
		armour(now, ticks + 2);
	}

	private List<ServerPlayer> viewers(ServerLevel level, LivingEntity target) {
		// The target sees the cutscene from any distance; other living, non-spectator players
		// within VIEW_RADIUS see it too.
		List<ServerPlayer> viewers = new ArrayList<>();
		for (ServerPlayer player : level.players()) {
			if (player.isAlive() && !player.isSpectator() && (player == target || player.distanceToSqr(npc) <= VIEW_RADIUS * VIEW_RADIUS))
				viewers.add(player);
		}
		return viewers;
	}

	/** The spoken lines of a Bankai release, by its cutscene. */
	static List<ShikaiReleasePayload.Line> bankaiCallout(String cutscene) {
		// Picks the callout by cutscene id; any other cutscene gets the three-line default.
		if ("senbonzakura_bankai".equals(cutscene)) return List.of(new ShikaiReleasePayload.Line("Bankai...", 3, 22, 2),
				new ShikaiReleasePayload.Line("Scatter", 94, 114, 2), new ShikaiReleasePayload.Line("Senbonzakura Kageyoshi", 122, 150, 3));
		if ("daiguren_bankai".equals(cutscene)) return List.of(new ShikaiReleasePayload.Line("Bankai...", 1, 20, 2),
				new ShikaiReleasePayload.Line("Daiguren Hyorinmaru", 46, 80, 3));
		return List.of(new ShikaiReleasePayload.Line("Ban...", 4, 30, 2),
				new ShikaiReleasePayload.Line("kai.", 24, 50, 2),
				new ShikaiReleasePayload.Line("Tensa Zangetsu", 70, 120, 3));
	}

	private void releaseResurreccion(ServerLevel level, LivingEntity target, long now, boolean scene) {
		// A kit without arrancar data cannot release and surges instead.
		ShinigamiKit.Arrancar arrancar = kit.arrancar();
		if (arrancar == null) { surge(level, 2); return; }
		String release = arrancar.release();
		CombatControlService.clearHitReaction(npc);
		// The blade is drawn for the release clip.
		npc.setDrawn(true);
		// The blade stays drawn for the length of the release clip.
		bladeUntil = now + NpcArrancarCaster.releaseTicks(release);
		// A refused start is retried each tick for 60 ticks, then forced after clearing the caster
		// and controls.
		if (!NpcArrancarCaster.startRelease(npc, release)) {
			if (resurreccionPendingUntil < 0) {
				resurreccionPendingUntil = now + 60;
				resurreccionScene = scene;
			}
			if (now <= resurreccionPendingUntil) return;
			NpcArrancarCaster.interrupt(npc);
			CombatControlService.clearAll(npc);
			if (!NpcArrancarCaster.startRelease(npc, release)) {
				resurreccionPendingUntil = -1;
				surge(level, 2);
				return;
			}
		}
		resurreccionPendingUntil = -1;
		npc.count("release_resurreccion");
		int ticks = NpcArrancarCaster.releaseTicks(release);
		if (scene) NpcReleaseCutscene.show(level, npc, NpcArrancarCaster.cutscene(release),
				viewers(level, target));
		ShikaiReleaseCue.sendNear(level, npc, VOICE_RADIUS, resurreccionCallout(release));
		busyUntil = Math.max(busyUntil, now + ticks + 2);
		armour(now, ticks + 2);
	}

	private void releaseLetztStil(ServerLevel level, long now) {
		// Quincy state is cleared first so the release is not blocked by an art in flight.
		CombatControlService.clearHitReaction(npc);
		NpcQuincyCaster.clear(npc);
		if (!NpcQuincyCaster.startLetztStil(npc)) {
			surge(level, 2);
			return;
		}
		letztStil = true;
		spentUntil = -1;
		npc.count("release_letzt_stil");
		// Tracking the arrow art keeps fight treating the NPC as committed while Letzt Stil casts.
		quincyArt = "letzt_stil_arrow";
		quincyArmored = true;
		ShikaiReleaseCue.sendNear(level, npc, VOICE_RADIUS, List.of(
				new ShikaiReleasePayload.Line("Quincy:", 0, 20, 2),
				new ShikaiReleasePayload.Line("Letzt Stil", 12, 56, 3)));
		busyUntil = Math.max(busyUntil, now + LETZT_CAST_TICKS + 2);
		armour(now, LETZT_CAST_TICKS + 2);
	}

	private void releaseVollstandig(ServerLevel level, LivingEntity target, long now) {
		// A Quincy with no Schrift letter cannot transform and surges instead.
		ShinigamiKit.Quincy quincy = kit.quincy();
		String letter = quincy == null ? "" : quincy.schrift();
		if (letter.isEmpty()) { surge(level, 2); return; }
		CombatControlService.clearHitReaction(npc);
		// Retries over 60 ticks, then clears Quincy and control state and forces one last attempt.
		if(!NpcSchriftCaster.startVollstandig(npc, letter, viewers(level, target))) {
			if(vollstandigPendingUntil < 0) vollstandigPendingUntil = now + 60;
			if(now <= vollstandigPendingUntil) return;
			NpcQuincyCaster.clear(npc);
			CombatControlService.clearAll(npc);
			if(!NpcSchriftCaster.startVollstandig(npc, letter, viewers(level, target))) { vollstandigPendingUntil = -1; surge(level, 2); return; }
		}
		vollstandigPendingUntil = -1;
		// The art slot is emptied so the transformation is not mistaken for a committing art.
		quincyArt = null;
		quincyArmored = false;
		npc.count("release_vollstandig");
		int ticks = NpcSchriftCaster.releaseTicks(letter);
		// The phase opener stays offered through the release and after it.
		phaseOpenerUntil = Math.max(phaseOpenerUntil, now + ticks + 200);
		ShikaiReleaseCue.sendNear(level, npc, VOICE_RADIUS, vollstandigCallout(letter));
		busyUntil = Math.max(busyUntil, now + ticks + 2);
		armour(now, ticks + 2);
	}

	private static List<ShikaiReleasePayload.Line> vollstandigCallout(String letter) {
		// Callouts chosen by Schrift letter; any other letter gets the default lines.
		return switch (letter) {
			case "V" -> List.of(new ShikaiReleasePayload.Line("Imagination...", 4, 60, 2),
					new ShikaiReleasePayload.Line("Limitless", 80, 150, 3));
			case "D" -> List.of(new ShikaiReleasePayload.Line("Quincy Vollstandig:", 26, 120, 2),
					new ShikaiReleasePayload.Line("Hasshein", 136, 210, 3));
			default -> List.of(new ShikaiReleasePayload.Line("Quincy Vollstandig:", 26, 120, 2),
					new ShikaiReleasePayload.Line("Zofiel", 136, 210, 3));
		};
	}

	/** When Letzt Stil fades the NPC is spent: stunned and kneeling for a while. */
	private void tickLetztStil(ServerLevel level, long now) {
		// Returns at once while Letzt Stil lasts; once it fades the move is broken and the NPC is
		// stunned, busy and unarmored for LETZT_SPENT_TICKS.
		if (NpcQuincyCaster.letztStil(npc)) return;
		letztStil = false;
		breakMove(now);
		quincyArt = null;
		quincyArmored = false;
		spentUntil = now + LETZT_SPENT_TICKS;
		stunUntil = Math.max(stunUntil, spentUntil);
		armorUntil = Math.min(armorUntil, now);
		busyUntil = Math.max(busyUntil, spentUntil);
		npc.stationary();
		// The kneel starts 16 ticks later, and only while the NPC is still spent.
		KendoScheduler.runLater(level, 16, () -> {
			if (npc.isAlive() && level.getGameTime() < spentUntil)
				npc.play(1, "bonfire_kneel_down", 54, false);
		});
		String line = NamedFighters.spentLine(kit.id());
		if (!line.isEmpty()) say(level, line);
		npc.count("letzt_stil_faded");
	}

	/** Letzt Stil halves the flash cooldown while it lasts. */
	private int flashCooldown() {
		// Flash cooldown is halved only while Letzt Stil is both flagged here and still active in
		// the caster.
		return letztStil && NpcQuincyCaster.letztStil(npc) ? kit.flashCooldown() / 2 : kit.flashCooldown();
	}

	private static List<ShikaiReleasePayload.Line> resurreccionCallout(String release) {
		// Callouts chosen by release name; any other release gets the default lines.
		return switch (release) {
			case "tiburon" -> List.of(new ShikaiReleasePayload.Line("Destroy,", 2, 22, 2),
					new ShikaiReleasePayload.Line("Tiburon", 20, 52, 3));
			case "loslobos" -> List.of(new ShikaiReleasePayload.Line("Kick about,", 2, 26, 2),
					new ShikaiReleasePayload.Line("Los Lobos", 24, 60, 3));
			default -> List.of(new ShikaiReleasePayload.Line("Grind,", 2, 22, 2),
					new ShikaiReleasePayload.Line("Pantera", 20, 56, 3));
		};
	}

	/** Runs the scattered petal strikes; returns false once the chain is over. */
	private boolean tickPetals(ServerLevel level, LivingEntity target, long now) {
		// Between strikes the NPC holds facing and the tick is spent.
		if (now < petalNextAt) {
			holdFacing(target, now);
			return true;
		}
		// A strike needs petals left, scattered petals and the target within 6.5 blocks; otherwise
		// the chain ends and the rest starts.
		if (petalsLeft > 0 && NpcZanpakutoCaster.scattered(npc) && npc.horizontalDistance(target) <= 6.5) {
			npc.stationary();
			npc.face(target);
			npc.kendoLive = true;
			int ticks = NpcZanpakutoCaster.petalStrike(npc, target, petalIndex);
			// A strike that reports no duration ends the chain at once.
			if (ticks <= 0) {
				petalsLeft = 0;
				npc.kendoLive = false;
				endChain(level, target, now);
				return false;
			}
			// The next strike uses the next of the four indexes and waits for this one's duration.
			petalIndex = (petalIndex + 1) % 4;
			petalsLeft--;
			petalNextAt = now + ticks;
			busyUntil = Math.max(busyUntil, now + ticks);
			npc.count("petal");
			return true;
		}
		petalsLeft = 0;
		npc.kendoLive = false;
		endChain(level, target, now);
		return false;
	}

	// ===================== The boss bar =====================

	private void tickBar(ServerLevel level) {
		// Bound boss duels show their own bar, so this one is skipped; it is shown while the NPC
		// is alive, targeting and has not yielded.
		if (bar == null || bossBound) return;
		boolean showing = npc.target() != null && npc.isAlive() && yieldedAt < 0;
		List<ServerPlayer> near = new ArrayList<>();
		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(npc) <= 48.0 * 48.0) near.add(player);
		}
		ShinigamiKit.Named named = kit.named();
		// Named fighters are titled by given name when untitled and by surname otherwise.
		Component name = named == null ? npc.getName()
				: Component.literal(named.title().isEmpty() ? named.given() : named.surname());
		bar.tick(npc, name, showing, false, near.toArray(new ServerPlayer[0]));
	}

	void closeBar() {
		// Closing is skipped when the kit has no boss bar.
		if (bar != null) bar.close();
	}

	/** Debug text for the boss phase and the Letzt Stil state. */
	String describePhase() {
		// Non-boss kits describe nothing; Sternritter add their form, and Letzt Stil bosses add
		// the arrow's state and cooldown.
		if (kit.boss() == null) return "";
		String text = "phase " + phase;
		ShinigamiKit.Quincy quincy = kit.quincy();
		if (quincy != null && quincy.sternritter()) {
			String form = NpcSchriftState.token(npc);
			text = text + " form " + (form.isEmpty() ? "-" : form)
					+ (NpcSchriftCaster.releasing(npc) ? " transforming" : "");
		}
		if (kit.boss().phases().stream().anyMatch(p -> p.release().equals("letzt_stil"))) {
			long now = npc.level().getGameTime();
			long wait = readyAt.containsKey("letzt_stil_arrow") ? readyAt.get("letzt_stil_arrow") - now : 0L;
			LivingEntity target = npc.target();
			text = text + " letzt " + (NpcQuincyCaster.letztStil(npc) ? "on" : "off") + " arrow "
					+ (NpcQuincyCaster.ready(npc, "letzt_stil_arrow") ? "ready" : "not ready")
					+ (wait > 0L ? " cd " + wait : "")
					+ (target != null && readyKeys(target, now).contains("letzt_arrow") ? " picked-ready" : "");
		}
		return text;
	}

	// ===================== Scaling and the mask =====================

	float damageScale() {
		// Multiplies temper, phase and mask: 1.1 × 1.25 × 1.3 gives about 1.79.
		return (temper == null ? 1.0F : temper.damageScale()) * phaseDamage * (masked() ? MASK_DAMAGE : 1.0F);
	}

	private double tempoScale() {
		// Multiplies temper, phase and mask tempo for rests, gaps and reactions.
		return (temper == null ? 1.0 : temper.tempoScale()) * phaseTempo * (masked() ? MASK_TEMPO : 1.0);
	}

	boolean masked() {
		// Masked means maskUntil is set, even during the don clip.
		return maskUntil >= 0;
	}

	private void donMask(ServerLevel level, long now) {
		// The don clip takes 40 ticks, and the mask then lasts MASK_TICKS, so maskUntil is now
		// plus 440.
		breakMove(now);
		int don = 40;
		npc.play(1, "vizard_mask_don", don, false);
		busyUntil = Math.max(busyUntil, now + don);
		armour(now, don + 2);
		npc.stationary();
		maskCue(0, don, 0);
		npc.sound(level, BleachSounds.VIZARD_MASK_FORM.get(), 1.0F, 1.0F);
		// The completion sound waits for the clip and plays only if the mask is still on.
		KendoScheduler.runLater(level, don, () -> {
			if (npc.isAlive() && masked()) npc.sound(level, BleachSounds.VIZARD_MASK_COMPLETE.get(), 1.0F, 1.0F);
		});
		maskUntil = now + don + MASK_TICKS;
		maskStep = 0;
		npc.count("mask");
	}

	/** Cracks the mask as its time runs down, shatters it at the end, and puts it back on after a rest. */
	private void tickMask(ServerLevel level, long now) {
		// Stage = 7 − ceil(left × 7 / 400), clamped to 0..7: 400 left gives 0, 200 gives 3, 1
		// gives 6 and 0 gives 7. During the don, left exceeds 400 and the stage stays 0.
		if (masked()) {
			int steps = 7;
			long left = maskUntil - now;
			int step = (int) Math.clamp(steps - Math.ceil((double) left * steps / MASK_TICKS), 0.0, steps);
			if (step > maskStep) {
				maskStep = step;
				maskCue(3, 1, step);
				npc.sound(level, BleachSounds.VIZARD_MASK_CRACK.get(), 0.9F, 1.0F);
			} else if (now % 60 == 0) {
				maskCue(3, 1, maskStep);
			}
			// At zero time left the mask shatters: move broken, 40 ticks of stun, armor cut and
			// the re-don scheduled.
			if (left > 0) return;
			maskUntil = -1;
			maskCue(2, 20, 0);
			npc.sound(level, BleachSounds.VIZARD_MASK_SHATTER.get(), 1.0F, 1.0F);
			breakMove(now);
			npc.play(1, "vizard_mask_shatter", 20, false);
			maskBrokenUntil = now + MASK_BROKEN_TICKS;
			stunUntil = Math.max(stunUntil, maskBrokenUntil);
			armorUntil = Math.min(armorUntil, now);
			maskReadyAt = maskBrokenUntil + MASK_REDON;
			npc.count("mask_broken");
			return;
		}
		// The mask goes back on only when its rest is over, the NPC is free, no telegraph is up
		// and it is alive.
		if (now >= maskReadyAt && now >= busyUntil && telling == null && npc.isAlive()) donMask(level, now);
	}

	private void endMask(boolean shatter) {
		// Does nothing without a mask; otherwise it sends the shatter cue for 20 ticks or the
		// removal cue for 8.
		if (!masked()) return;
		maskUntil = -1;
		maskCue(shatter ? 2 : 1, shatter ? 20 : 8, 0);
	}

	private void maskCue(int effect, int ticks, int step) {
		// Sent to every player tracking the NPC, stamped with the current game time.
		PacketDistributor.sendToPlayersTrackingEntity(npc,
				new VizardMaskVfxPayload(npc.getId(), MASK_ID, effect, ticks, step, npc.level().getGameTime()));
	}

	private int reaction() {
		// The kit's reaction scaled by tempo, at least one tick: 10 at tempo 0.8 gives 8.
		return Math.max(1, (int) Math.round(kit.reaction() * tempoScale()));
	}

	// ===================== Temper =====================

	private void tickTemper(ServerLevel level, LivingEntity target, double d, long now) {
		// Feeds the temper the opponent's swings, its horizontal speed per tick and close
		// guarding, and runs any surge it reports.
		boolean swinging = target.swinging || target instanceof ServerPlayer sp && MeleeCombatService.hasStartedAttack(sp);
		// Only the start of a swing counts.
		if (swinging && !opponentSwung && d <= 4.5) temper.swingSeen();
		opponentSwung = swinging;
		Vec3 at = target.position();
		double speed = opponentWas == null ? 0.0 : Math.hypot(at.x - opponentWas.x, at.z - opponentWas.z);
		opponentWas = at;
		boolean guardingClose = d <= 6.0 && WeaponGuardService.isGuarding(target);
		// The last flag is true once every 20 ticks, offset by entity id.
		temper.tick(d, guardingClose, speed, (now + npc.getId()) % 20 == 0);
		int surge = temper.takeSurge();
		if (surge >= 0) surge(level, surge);
	}

	private void surge(ServerLevel level, int index) {
		// Higher indexes raise the sound's pitch and add particles; the voice speaks a surge line
		// only when one exists for that index.
		npc.sound(level, BleachSounds.AURA1.get(), 0.8F, 0.85F + index * 0.1F);
		level.sendParticles(ParticleTypes.END_ROD, npc.getX(), npc.getY(0.5), npc.getZ(), 24 + index * 12, 0.45, 0.9, 0.45, 0.08);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, npc.getX(), npc.getY(0.6), npc.getZ(), 18, 0.5, 0.8, 0.5, 0.3);
		// Every surge grants ten ticks of armor.
		armour(level.getGameTime(), 10);
		npc.count("surge");
		if (voice != null && index < voice.surge().size()) say(level, voice.surge().get(index));
	}

	/** Damages and throws back everything hostile around the NPC. */
	private boolean reiatsuBurst(ServerLevel level, long now) {
		// Hits every living entity in BURST_RADIUS that kendoMayHit allows, except the NPC itself
		// and allied NPCs.
		armour(now, 24);
		npc.stationary();
		npc.play(1, "katana_shikai_release", 20, false);
		busyUntil = Math.max(busyUntil, now + 14);
		npc.sound(level, BleachSounds.AURA1.get(), 1.0F, 0.7F);
		npc.sound(level, SoundEvents.GENERIC_EXPLODE.value(), 0.55F, 1.35F);
		level.sendParticles(ParticleTypes.END_ROD, npc.getX(), npc.getY(0.5), npc.getZ(), 80, 1.2, 1.0, 1.2, 0.25);
		level.sendParticles(ParticleTypes.EXPLOSION, npc.getX(), npc.getY(0.4), npc.getZ(), 3, 0.6, 0.3, 0.6, 0.0);
		for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, npc.getBoundingBox().inflate(BURST_RADIUS),
				e -> e != npc && e.isAlive() && npc.kendoMayHit(e)
						&& (!(e instanceof HumanNpcEntity h) || !npc.isAlliedTo(h)))) {
			Vec3 away = ShinigamiSquadBrain.flat(near.position().subtract(npc.position()), new Vec3(1, 0, 0));
			// Damage is scaled, then the entity is pushed away and marked so the velocity change
			// is sent.
			near.hurtServer(level, npc.damageSources().mobAttack(npc), BURST_DAMAGE * damageScale());
			near.push(away.x * BURST_PUSH, 0.35, away.z * BURST_PUSH);
			near.hurtMarked = true;
		}
		// The burst also feeds the temper, which may follow with its own surge.
		if (temper != null) {
			temper.surge(BURST_RESOLVE);
			int surge = temper.takeSurge();
			if (surge >= 0) surge(level, surge);
		}
		return true;
	}

	/** Shows a spoken line above the hotbar of nearby players. */
	private void say(ServerLevel level, String line) {
		// Null or empty lines are skipped; the name is gold and the line white, sent as an overlay
		// to players within VOICE_RADIUS.
		if (line == null || line.isEmpty()) return;
		Component text = Component.literal(npc.getName().getString() + ": ").withStyle(ChatFormatting.GOLD)
				.append(Component.literal(line).withStyle(ChatFormatting.WHITE));
		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(npc) <= VOICE_RADIUS * VOICE_RADIUS) player.sendSystemMessage(text, true);
		}
	}

	// ===================== Bouts =====================

	boolean truce(LivingEntity candidate) {
		// A truce holds until its tick; an absent entry means no truce.
		Long until = truce.get(candidate.getUUID());
		return until != null && npc.level().getGameTime() < until;
	}

	boolean yielded() {
		return yieldedAt >= 0;
	}

	/** Whether a bout with this NPC ends in a yield rather than a death. */
	boolean nonLethal() {
		// Comes straight from the kit.
		return kit.nonLethal();
	}

	/** The boss phase reached; 0 before the first. */
	int phase() {
		return phase;
	}

	/** Binds the brain to a spirit trial; a Shukei release then holds {@code shukeiTicks} (0 = its own). */
	void bindTrial(int shukeiTicks) {
		// Negative lengths clamp to 0, which leaves the release its own length.
		trialBound = true;
		trialShukeiTicks = Math.max(0, shukeiTicks);
	}

	boolean trialBound() {
		return trialBound;
	}

	/** Binds the brain to a scripted boss duel, whose fight shows its own bar. */
	void bindBoss() {
		// The brain's own bar closes at once, and tickBar skips it from now on.
		bossBound = true;
		closeBar();
	}

	/** Marks a bound boss beaten: whatever it was doing is cut, and it fights no more. */
	void beat() {
		// A beaten boss also clears its zanpakuto state and frees its slot; fight and maySearch
		// then keep it idle.
		long now = npc.level().getGameTime();
		beaten = true;
		breakMove(now);
		NpcZanpakutoCaster.clear(npc);
		releaseSlot();
		closeBar();
		npc.stationary();
		npc.count("beaten");
	}

	/** Holds the NPC in place during a scripted beat, or lets it go. */
	void hold(boolean hold) {
		// The move is broken only when the hold starts, not when a hold is repeated or released.
		if (hold && !held) breakMove(npc.level().getGameTime());
		held = hold;
	}

	/** A raid opens the NPC up: its move is cut and it stands open for {@code ticks}. */
	void openUp(long now, int ticks) {
		// The opening is extended to the later of the old and new end.
		breakMove(now);
		openUntil = Math.max(openUntil, now + ticks);
		npc.count("opened");
	}

	/** Breaks a telegraphed attack and opens the NPC up; false when nothing was being told. */
	boolean breakTell(long now, int ticks) {
		// Only a running telegraph can be broken into an opening.
		if (telling == null) return false;
		openUp(now, ticks);
		return true;
	}

	/** Whether a raid opening is running. */
	boolean raidOpen(long now) {
		return now < openUntil;
	}

	/** Whether this NPC holds a melee slot on its target. */
	static boolean holdsSlot(HumanNpcEntity npc) {
		// Static so squad logic can ask about any NPC; with no target or no table the answer is
		// false.
		LivingEntity target = npc.target();
		ShinigamiSquadPlanner.MeleeSlots slots = target == null ? null : SLOTS.get(target.getUUID());
		return slots != null && slots.holds(npc.getUUID(), npc.level().getGameTime());
	}

	/** A wave of spiritual pressure from a boss: every player within {@code radius} feels it. */
	static void burstPressure(ServerLevel level, LivingEntity boss, double radius) {
		// Static helper for bosses, run with BURST_PRESSURE_TICKS.
		SpiritualPressureEffectService.triggerAround(level, boss.position(), radius, boss,
				BURST_PRESSURE_TICKS, 1.0F, true);
	}

	void yieldBout(ServerLevel level, @Nullable LivingEntity winner) {
		// Yields only once; later calls change nothing.
		if (yieldedAt >= 0) return;
		long now = level.getGameTime();
		breakMove(now);
		NpcZanpakutoCaster.clear(npc);
		releaseSlot();
		yieldedAt = now;
		state = "yielded";
		// The winner gets a TRUCE_TICKS truce; a yield with no winner sets none.
		if (winner != null) truce.put(winner.getUUID(), now + TRUCE_TICKS);
		npc.stationary();
		npc.setDrawn(false);
		npc.play(1, "bonfire_kneel_down", 40, false);
		npc.count("yield");
		if (voice != null) say(level, voice.yield());
		// Posts a SparYieldEvent on the NeoForge bus after the NPC kneels.
		NeoForge.EVENT_BUS.post(new SparYieldEvent(npc));
	}

	void winBout(ServerLevel level, LivingEntity loser) {
		long now = level.getGameTime();
		// The loser gets a truce of TRUCE_TICKS from now.
		truce.put(loser.getUUID(), now + TRUCE_TICKS);
		npc.count("bout_won");
		if (voice != null) say(level, voice.wins());
	}

	void rematch(LivingEntity partner) {
		// Only an active truce is lifted; otherwise nothing is counted.
		if (!truce(partner)) return;
		truce.remove(partner.getUUID());
		npc.count("rematch");
	}

	/** A yielded NPC kneels, then vanishes. */
	private void tickYield(ServerLevel level, long now) {
		// The NPC kneels for YIELD_TICKS, then leaves an afterimage and a teleport sound and is
		// discarded.
		npc.stationary();
		if (now - yieldedAt < YIELD_TICKS) return;
		npc.afterimage(npc.position(), npc.getYRot(), 0.2F, 0.6F, kit.palette());
		npc.sound(level, SoundEvents.ENDERMAN_TELEPORT, 0.5F, 1.6F);
		npc.discard();
	}

	String describeTemper() {
		// Joins the phase and temper text with a space, leaving out whichever is empty.
		String phaseText = describePhase();
		String temperText = temper == null ? "" : temper.describe();
		return phaseText.isEmpty() ? temperText : temperText.isEmpty() ? phaseText : phaseText + " " + temperText;
	}

	/**
	 * Tells the entity whether this brain is holding its pitch.
	 */
	@Override
	public boolean holdsPitch() { return pitchHeld; }

	private void releasePitch() {
		// Pitch is reset to level only once per hold.
		if (!pitchHeld) return;
		pitchHeld = false;
		npc.setXRot(0.0F);
	}

}
