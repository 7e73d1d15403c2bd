/*
 * Turns a client player's held items, race and transformation variables, and the named actions
 * reported by the melee, ranged and ability client trackers into an Input: a stance family plus at
 * most one authored action clip for the humanoid animation controllers. capture resolves the
 * family, chooses which named-action source applies, and passes a Signals snapshot to that
 * player's CaptureState. CaptureState.advance keeps combo, charge, swing, recovery and
 * named-action memory between frames and returns the Input. updateActions, run from an animation
 * controller, turns the Input's Action into a RawAnimation, restarts it when its token or name
 * changes, and seeks it to a time derived from the game clock. The ACTIONS table and the clip-name
 * predicates decide each clip's duration, looping, hold-last-frame behaviour, blend length and
 * head-look ownership.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuClips;
import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.QuincyM1ChargeClient;
import net.mcreator.bleachcraft.client.QuincyRangedAnimationClient;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.client.daten.DatenClient;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.npc.HumanNpcClient;
import net.mcreator.bleachcraft.client.render.item.SpiritBowDrawAnimation;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.combat.QuincyBowComboTiming;
import net.mcreator.bleachcraft.combat.QuincyRangedWeaponProfiles;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.combat.melee.SwordVisualTiming;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

/**
 * The static members are shared by every player; the two instance fields record the last action
 * this instance started, so each instance keeps its own restart bookkeeping in updateActions.
 */
public final class HumanoidWeaponAnimations {
	/**
	 * Keys are held weakly, so an entry can be collected once the player object is referenced
	 * nowhere else. computeIfAbsent runs under the wrapper's lock, but iterating keySet does not,
	 * which is why removePlayer and clearEntity iterate inside synchronized (CAPTURES).
	 */
	private static final Map<AbstractClientPlayer, CaptureState> CAPTURES = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Built once when the class loads and then read-only. Keys are clip names after cleanAction; a
	 * later put for the same name replaces an earlier one.
	 */
	private static final Map<String, ActionDefinition> ACTIONS = createActions();

	/**
	 * advance treats the clock as rewound only when the new tick is more than this many ticks
	 * behind the last one. Example with lastTick 500: tick 399 gives 499 < 500, so it is rewound;
	 * tick 400 gives 500, which is not less than 500, so it is not.
	 */
	static final long CLOCK_SYNC_STEP_BACK_TICKS = 100L;

	/**
	 * Long.MIN_VALUE is a sentinel that is restored whenever no authored action is owned, so the
	 * next action that arrives is treated as new and restarted.
	 */
	private long lastActionToken = Long.MIN_VALUE;
	private String lastActionName = "";

	static final double CLAWS_WALK_GROUND_BPS = 2.8363;
	static final double CLAWS_RUN_GROUND_BPS = 4.819;
	/**
	 * These two stride factors are multiplied into the fallback locomotion speed for the CLAWS
	 * family in locomotionSpeed: the first for walking and the second for running.
	 */
	static final double CLAWS_WALK_STRIDE = 1.523111095441244;
	static final double CLAWS_RUN_STRIDE = 1.1662170574808053;

	/**
	 * Each constant carries four clip names: idleStart, idle, walk and run. An empty idle
	 * (DEFAULT, UNARMED, BOW) means the family has no stance of its own, so ownsWeaponStance is
	 * false. An empty idleStart means the idle loops straight away with no intro clip. Only the
	 * gun families have one.
	 */
	public enum Family {
		DEFAULT("", "", "", ""), UNARMED("", "", "", ""), STAFF("", "staff_stance_idle", "staff_stance_walk", "staff_stance_run"), BOW("", "", "",
				""), HAKUDA("", "yoru_stance_idle", "yoru_walk", "yoru_run"), QUINCY_BOW("", "uryu_bow_locomotion_idle", "uryu_bow_locomotion_walk",
				"uryu_bow_locomotion_run"), KATANA("", "katana_stance_idle", "katana_stance_walk", "katana_stance_run"), GREATSWORD("",
				"greatsword_stance_idle", "greatsword_stance_walk", "greatsword_stance_run"), SAKANADE("", "sakanade_idle", "sakanade_walk",
				"sakanade_run"), DUAL_WIELD("", "dualwield_idle", "dualwield_walk", "dualwield_run"), CLAWS("", "claws_idle", "claws_walk",
				"claws_run"), TIBURON("", "tiburon_idle", "tiburon_walk", "tiburon_run"), STARRK("", "starrk_idle_loop", "starrk_walk",
				"starrk_run"), LOS_LOBOS_SWORDS("", "loslobos_swords_idle", "loslobos_swords_walk", "loslobos_swords_run"), AK47(
				"ak_idle_start", "ak_idle_loop", "ak_walk", "ak_run"), GARAND("garand_idle_start", "garand_idle_loop", "garand_walk",
				"garand_run"), VSS("vss_idle_start", "vss_idle_loop", "vss_walk", "vss_run"), GLOCK("pistol_idle_start", "pistol_idle_loop",
				"pistol_walk", "pistol_run"), DUAL_GLOCK("pistol_dual_idle_start", "pistol_dual_idle_loop", "pistol_dual_walk", "pistol_dual_run");

		/**
		 * These are read directly by locomotionAnimation and ownsWeaponStance. An empty string is
		 * the "no clip" marker, never a null.
		 */
		final String idleStart, idle, walk, run;

		Family(String idleStart, String idle, String walk, String run) {
			this.idleStart = idleStart;
			this.idle = idle;
			this.walk = walk;
			this.run = run;
		}

	}

	/**
	 * The per-frame result of capture. actionToken changes each time a new Action instance is
	 * installed, so updateActions can restart the clip. compatibilityAbilityActive is filled from
	 * Signals.blocked. aimPitchDegrees is the player's X rotation at capture time.
	 */
	public record Input(Family family, Action action, long actionToken, boolean runFromIdle, boolean skipIdleStart, float aimPitchDegrees, boolean compatibilityAbilityActive, boolean askinBow) {
		/**
		 * Returned for a null player or level, while Denreishinki or Daten gear is equipped, and
		 * for a dead player. It has no action and the DEFAULT family, so it owns neither an action
		 * nor a stance.
		 */
		public static final Input IDLE = new Input(Family.DEFAULT, null, 0L, false, false, 0F, false, false);

		public Input {
			// A null family becomes DEFAULT, so callers can read family().idle without a null
			// check.
			family = family == null ? Family.DEFAULT : family;
		}

	}

	/**
	 * startTick and durationTicks are in game ticks and decide when the action is live. speed only
	 * scales playback time when seeking. followup is either empty or the name of a clip that loops
	 * after this one.
	 */
	public record Action(String name, long startTick, int durationTicks, double speed, boolean loop, String followup, boolean aiming) {
		/**
		 * Uses the half-open window [startTick, startTick + durationTicks). Example: start 100
		 * with duration 18 is active for ticks 100 through 117 and inactive at 99 and at 118. A
		 * zero or negative duration is never active.
		 */
		boolean active(long tick) {
			long elapsed = tick - startTick;
			return elapsed >= 0L && elapsed < durationTicks;
		}

		RawAnimation animation() {
			// The checks run in order and the first match decides. A clip with a follow-up
			// therefore never holds, even when its name also matches a hold rule below.
			RawAnimation animation = RawAnimation.begin();
			// A clip with a follow-up plays once, then loops the follow-up.
			if (!followup.isEmpty())
				return animation.thenPlay(name).thenLoop(followup);
			// Melee and kendo clips hold their last frame instead of snapping back.
			if (isServerMeleeAction(name) || isKendoAction(name))
				return animation.thenPlayAndHold(name);
			if (ZangetsuClips.holdsLastPose(name))
				return animation.thenPlayAndHold(name);
			if (isTiburonClip(name))
				return animation.thenPlayAndHold(name);
			if (isPanteraClip(name))
				return animation.thenPlayAndHold(name);
			// The Los Lobos, kido and res-release rules also require loop to be false, so a
			// looping clip of those kinds falls through to thenLoop. The Zangetsu, Tiburon,
			// Pantera, hollow-arts and Grimmjow brawl rules hold whatever loop says.
			if (isLosLobosClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			if (isHollowArtsClip(name))
				return animation.thenPlayAndHold(name);
			if (isGrimmjowBrawlClip(name))
				return animation.thenPlayAndHold(name);
			if (isKidoClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			if (isResReleaseClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			// Any other clip loops when loop is set; otherwise it plays once without holding its
			// final frame.
			return loop ? animation.thenLoop(name) : animation.thenPlay(name);
		}
	}

	/**
	 * Runs every frame for each rendered player. It resolves the stance family, lets a melee
	 * selection override it, picks one named-action source in priority order (ability, then Quincy
	 * ranged, replaced by server melee for melee families, cleared by a weapon guard), then
	 * advances the player's CaptureState with the result.
	 */
	public static Input capture(AbstractClientPlayer player) {
		if (player == null || player.level() == null)
			return Input.IDLE;
		// Returning before computeIfAbsent means no CaptureState is created or advanced while this
		// gear is equipped; any existing state is left exactly as it was.
		if (DenreishinkiClient.isEquipped(player.getUUID()) || DatenClient.isEquipped(player.getUUID()))
			return Input.IDLE;
		// State is created lazily the first time a player is captured. It lives until the player
		// object is collected or removed by clear, removePlayer or clearEntity.
		CaptureState state = CAPTURES.computeIfAbsent(player, ignored -> new CaptureState());
		// World game time is the single clock that every action start tick and duration in this
		// class is compared against.
		long tick = player.level().getGameTime();
		// Both displayed hands prefer the weapon cached by the drawn weapon slot over the live
		// hand stacks. See displayedMainHand.
		ItemStack main = displayedMainHand(player);
		ItemStack offhand = displayedOffhand(player);
		// variables may be null; each argument then falls back to an empty string or false, so
		// resolveFamily decides from the items alone.
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// The Los Lobos flags feed resolveFamily's starrkActive and swordMode parameters. Pantera
		// counts as active when either its active flag or its transform-visuals flag is set.
		Family family = resolveFamily(describe(main), describe(offhand), variables == null ? "" : variables.Race,
				variables == null ? "" : variables.CurrentShikai, variables == null ? "" : variables.CurrentResurreccion,
				variables != null && variables.LosLobosActive, variables != null && variables.LosLobosSwordMode,
				variables != null && (variables.PanteraActive || variables.PanteraTransformVisuals),
				variables != null && variables.TiburonActive);
		// A non-null selection overrides the item-based family below. For example, a profile of
		// family SENBONZAKURA forces KATANA through meleeFamily.
		MeleeWeaponResolver.Selection meleeSelection = MeleeWeaponResolver.resolve(player, main, offhand);
		// Weapon-less NPC puppets take their melee profile from the current melee action.
		if (meleeSelection == null)
			meleeSelection = npcMeleeSelection(player, main, offhand);
		// Because this runs after resolveFamily, a melee profile wins even over a Pantera or Los
		// Lobos family chosen from the variables.
		if (meleeSelection != null)
			family = meleeFamily(meleeSelection.profile().family());
		// Unarmed Hakuda NPC puppets use the Hakuda stance.
		if ((family == Family.UNARMED || family == Family.DEFAULT) && main.isEmpty() && hakudaNpc(player))
			family = Family.HAKUDA;
		// Ability clips take priority over every other named source, unless HumanoidAbilityLayer
		// plays them on its own layer.
		VisionaryAnimationClient.Entry ability = VisionaryAnimationClient.getActiveState(player.getId(), tick);
		// layered ability clips play over the locomotion layer rather than here
		if (ability != null && HumanoidAbilityLayer.layered(ability.animationName))
			ability = null;
		// With no ability, the Quincy ranged tracker supplies the name, start tick and token; with
		// an ability, the ability entry supplies all of them.
		String named = ability == null ? QuincyRangedAnimationClient.currentAnimation(player.getId()) : ability.animationName;
		long namedStart = ability == null ? QuincyRangedAnimationClient.startGameTime(player.getId()) : ability.startGameTime;
		// An ability token is derived as 31 × start tick + the name's hash. Example: a clip
		// starting at tick 1000 gets 31000 + hash, so the same ability started again on a later
		// tick gets a new token and restarts.
		long namedToken = ability == null ? QuincyRangedAnimationClient.currentToken(player.getId()) : 31L * namedStart + named.hashCode();
		// A duration of -1 and a speed of 0 mean "use the table value", because action() only
		// honours a positive duration and a finite positive speed.
		int namedDuration = ability == null ? -1 : ability.durationTicks;
		double namedSpeed = ability == null ? 0.0D : ability.animationSpeed;
		boolean namedLoop = ability != null && ability.forceLoop;
		// For server-melee families, the melee tracker replaces whatever the Quincy ranged tracker
		// reported. With no melee action, named becomes empty, so no ranged clip plays in those
		// families.
		if (usesServerMelee(family) && ability == null) {
			// The melee tracker is only consulted when a melee selection exists; otherwise melee
			// stays null and the name is cleared.
			MeleeCombatClient.Action melee = meleeSelection == null ? null : MeleeCombatClient.action(player.getUUID());
			// Drop melee actions the selected profile cannot play.
			if (melee != null && !acceptsMeleeAction(meleeSelection.profile(), melee.name()))
				melee = null;
			named = melee == null ? "" : melee.name();
			namedStart = melee == null ? Long.MIN_VALUE : melee.startGameTime();
			namedToken = melee == null ? 0L : melee.token();
			namedDuration = melee == null ? -1 : melee.durationTicks();
			// A speed of 1.0 with an empty name has no effect, because advance ignores an empty
			// named action.
			namedSpeed = melee == null ? 1.0D : melee.speed();
			namedLoop = false;
		}
		// An active weapon guard suppresses the named action.
		if (WeaponGuardClient.action(player.getUUID()) != null) {
			named = "";
			namedToken = 0L;
			namedDuration = -1;
		}
		// An ability clip whose name is not in the action table counts as blocked. advance then
		// drops the active action and marks compatibilityAbilityActive, which also turns off the
		// weapon stance.
		boolean blocked = ability != null && !isSupportedAction(named);
		// Charging is true either from the Quincy M1 charge in any family except QUINCY_BOW, or
		// from vanilla item use with the BOW use animation in any family.
		boolean charging = (family != Family.QUINCY_BOW && QuincyM1ChargeClient.isAnimationCharge(player))
				|| (player.isUsingItem() && player.getUseItem().getUseAnimation() == ItemUseAnimation.BOW);
		// Bow-combo clips are dropped while the Quincy bow is charging.
		if (family == Family.QUINCY_BOW && charging && QuincyBowComboTiming.stage(named) >= 0) {
			named = "";
			namedToken = 0L;
		}
		// Movement is measured from the previous-tick position, so it reflects horizontal motion
		// over the last tick, not input.
		double dx = player.getX() - player.xo;
		double dz = player.getZ() - player.zo;
		// The threshold is a squared distance: sqrt(1.6E-5) = 0.004 blocks per tick, so any
		// horizontal step larger than that counts as moving. Vertical motion is ignored.
		boolean moving = dx * dx + dz * dz > 1.6E-5D;
		// The Askin bow flag is true only when the displayed main hand's item id matches exactly;
		// it later selects the ASKIN_BOW aim kind.
		return state.advance(new Signals(family, tick, player.swinging, player.swingTime, charging,
				QuincyM1ChargeClient.getShootToken(player), named, namedStart, namedToken, namedDuration, namedSpeed,
				namedLoop, blocked, player.isAlive(), moving, DefaultHumanoidLocomotion.runRequested(player),
				player.getXRot(),
				"bleachcraft:bow_spirit_askin".equals(QuincyRangedWeaponProfiles.itemId(main))));
	}

	/**
	 * Returns STOP when the Input carries no action, after resetting the token and name memory so
	 * that the next action always restarts. Otherwise it sets the blend length and speed, restarts
	 * on a new token or name, installs the animation and, for several clip groups, seeks it to
	 * clock-derived seconds.
	 */
	public PlayState updateActions(AnimationTest<HumanoidPlayerAnimatable> test) {
		// Any render state of another type is treated as IDLE, so the controller stops.
		Input input = test.renderState() instanceof HumanoidPlayerGeoRenderState state ? state.weaponInput() : Input.IDLE;
		if (!ownsAuthoredAction(input)) {
			lastActionToken = Long.MIN_VALUE;
			lastActionName = "";
			return PlayState.STOP;
		}
		Action action = input.action();
		RawAnimation animation = action.animation();
		boolean melee = isServerMeleeAction(action.name());
		// The blend length is set every frame from the current action, so a 0-tick clip snaps in
		// even if the previous clip used a longer blend.
		test.controller().setTransitionTicks(transitionTicks(action.name(), melee));
		// Restart the clip when the action token or name changes, even if it is already playing.
		if (lastActionToken != input.actionToken() || !lastActionName.equals(action.name())) {
			if (test.isCurrentAnimation(animation) && test.controller() instanceof SmoothAnimationController<?> smooth)
				smooth.restartAnimation(animation);
			// Recording the token and name after the check makes the restart happen once per new
			// action, not on every frame it plays.
			lastActionToken = input.actionToken();
			lastActionName = action.name();
		}
		// Speed is applied every frame. Fury punches use 3.0 and greatsword slashes use their
		// table speeds.
		test.controller().setAnimationSpeed(action.speed());
		// Server-clock clips are seeked to the time elapsed since their start tick.
		boolean heldNpcClip = isServerClockClip(action.name());
		if (heldNpcClip && test.isCurrentAnimation(animation) && test.controller().getCurrentTimelineTime() < 0.0
				&& test.controller() instanceof SmoothAnimationController<?> smooth)
			smooth.restartAnimation(animation);
		test.setAnimation(animation);
		// Seconds are derived as (render game time − start tick) × speed / 20 ticks per second,
		// floored at zero. Example: game time 130.5, start 100, speed 1 gives 30.5 / 20 = 1.525 s.
		// Only SERVER_CLOCK_CLIPS are passed as anchored.
		if (heldNpcClip && test.controller() instanceof SmoothAnimationController<?> smooth
				&& test.renderState() instanceof HumanoidPlayerGeoRenderState state)
			smooth.seekHeldActionToSeconds(Math.max(0.0D, state.animationGameTime - action.startTick()) * action.speed() / 20.0D,
					isAnchoredCutsceneClip(action.name()));
		// Tiburon, Pantera, Los Lobos, hollow-arts, kido and Grimmjow brawl clips share one seek
		// path, but only when they are not server melee actions.
		boolean tiburonMove = !melee && (isTiburonClip(action.name()) || isPanteraClip(action.name())
				|| isLosLobosClip(action.name()) || isHollowArtsClip(action.name()) || isKidoClip(action.name())
				|| isGrimmjowBrawlClip(action.name()));
		if ((melee || tiburonMove || action.name().startsWith("uryu_bow_"))
				&& test.controller() instanceof SmoothAnimationController<?> smooth
				&& test.renderState() instanceof HumanoidPlayerGeoRenderState state) {
			// Same seconds formula as the server-clock seek above; before the start tick, the time
			// stays at zero.
			double seconds = Math.max(0.0D, state.animationGameTime - action.startTick()) * action.speed() / 20.0D;
			// Branch order matters. Looping special moves are held. Any name beginning
			// shikai_combo_, including recoveries such as shikai_combo_2_to_idle, goes through
			// SwordVisualTiming. Other special moves, bow clips and upper-body clips use a sword
			// seek. Everything else is synchronized.
			if (tiburonMove && action.loop())
				smooth.seekHeldActionToSeconds(seconds);
			else if (action.name().startsWith("shikai_combo_"))
				smooth.seekSwordActionToSeconds(input.actionToken(), action.name(), SwordVisualTiming.authoredSeconds(action.name(), seconds));
			else if (tiburonMove)
				smooth.seekSwordActionToSeconds(input.actionToken(), action.name(), seconds);
			else if (action.name().startsWith("uryu_bow_")) {
				// The spirit-bow draw pose is sampled so the body clip can follow the bow's own
				// frame; bowActionSeconds decides which time to use.
				SpiritBowDrawAnimation.Frame frame = QuincyBowShootingPose.capture(state);
				smooth.seekSwordActionToSeconds(input.actionToken(), action.name(), bowActionSeconds(action.name(), seconds, frame));
			} else if (layersUpperBodyOverGait(action.name()))
				// Upper-body-only clips ride over the locomotion gait.
				smooth.seekSwordActionToSeconds(input.actionToken(), action.name(), seconds);
			else
				smooth.synchronizeActionToSeconds(input.actionToken(), action.name(), seconds);
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Per-clip blend-in length, in ticks.
	 */
	public static int transitionTicks(String action, boolean melee) {
		// Zero ticks means the clip replaces the previous pose immediately. Melee, Uryu bow and
		// the listed special-move groups all snap, while most other clips get the 2-tick default.
		if (melee || action.startsWith("uryu_bow_"))
			return 0;
		if (isTiburonClip(action))
			return 0;
		if (isPanteraClip(action))
			return 0;
		if (isLosLobosClip(action))
			return 0;
		if (isHollowArtsClip(action))
			return 0;
		if (isGrimmjowBrawlClip(action))
			return 0;
		// Specific heilig clips override the default. Example: heilig_licht_regen_land returns 3,
		// heilig_licht_schild_recover returns 5, and any heilig name not listed falls through to
		// 2.
		if (action.equals("heilig_licht_regen_backflip") || action.equals("heilig_licht_regen_volley"))
			return 0;
		if (action.equals("heilig_geschoss_flourish"))
			return 0;
		if (action.equals("heilig_licht_regen_land") || action.equals("heilig_licht_regen_recover"))
			return 3;
		if (action.equals("heilig_schatten_emerge") || action.equals("heilig_schatten_backstab"))
			return 0;
		if (action.equals("heilig_pfeil_sturm_release") || action.equals("heilig_pfeil_sturm_volley_ground")
				|| action.equals("heilig_pfeil_sturm_volley_air"))
			return 0;
		if (action.equals("heilig_blut_vene_anhaben_rise"))
			return 0;
		if (action.equals("heilig_qual_kreis_release"))
			return 0;
		if (action.equals("heilig_sankt_bogen_release"))
			return 0;
		if (action.equals("heilig_sankt_zwinger_release"))
			return 0;
		if (action.equals("heilig_licht_schild_recover"))
			return 5;
		return 2;
	}

	/**
	 * Bow clip time: the sampled frame's time when it belongs to this clip, otherwise the elapsed
	 * time, with the draw capped at 1.5 seconds.
	 */
	static double bowActionSeconds(String action, double fallback, SpiritBowDrawAnimation.Frame sample) {
		// When the sampled frame belongs to another clip, the elapsed time is used instead.
		// Example: uryu_bow_draw with 2.3 s elapsed returns 1.5; a matching sample returns its own
		// seconds even past 1.5.
		if (action.equals(sample.clip()))
			return sample.seconds();
		return action.equals("uryu_bow_draw") ? Math.min(fallback, 1.5D) : fallback;
	}

	/**
	 * Only for an empty main hand on an NPC puppet. The profile is looked up from the current
	 * melee action's name, and the selection is built with an empty main hand and the real
	 * offhand, or EMPTY when that is null.
	 */
	private static MeleeWeaponResolver.Selection npcMeleeSelection(AbstractClientPlayer player, ItemStack main,
			ItemStack offhand) {
		if (main != null && !main.isEmpty()) return null;
		MeleeCombatClient.Action action = MeleeCombatClient.action(player.getUUID());
		if (action != null && HumanoidNpcPuppets.isPuppet(player)) {
			MeleeProfile profile = MeleeProfiles.profileOf(action.name());
			return profile == null ? null
					: new MeleeWeaponResolver.Selection(profile, ItemStack.EMPTY, offhand == null ? ItemStack.EMPTY : offhand, false);
		}
		return null;
	}

	/** True when this player is an NPC puppet whose brain fights in the Hakuda stance. */
	static boolean hakudaNpc(AbstractClientPlayer player) {
		// A player without a puppet NPC id is never treated as Hakuda.
		String id = HumanNpcClient.puppetNpcId(player);
		if (id == null) return false;
		PocNpcs.Profile profile = PocNpcs.profile(id);
		return profile != null && (profile.brain() == PocNpcs.Brain.HAKUDA || profile.brain() == PocNpcs.Brain.DUEL_YORUICHI);
	}

	public static boolean ownsAuthoredAction(Input input) {
		return input != null && input.action() != null;
	}

	/** True when the family has its own stance and no compatibility ability is active. */
	public static boolean ownsWeaponStance(Input input) {
		return input != null && !input.compatibilityAbilityActive() && !input.family().idle.isEmpty();
	}

	/**
	 * Whether the authored action controls the head instead of look tracking.
	 */
	public static boolean ownsHeadLook(Input input) {
		// The first matching rule wins. Because the heilig_, ginto_ and similar prefixes are
		// checked first, an aiming heilig clip still owns the head, and katana_zangetsu_bankai
		// returns true before the slash rule is reached.
		if (ownsAuthoredAction(input) && input.action().name().startsWith("heilig_"))
			return true;
		if (ownsAuthoredAction(input) && isKidoClip(input.action().name()))
			return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("ginto_"))
			return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("explode_"))
			return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("visionary_"))
			return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("vollstandig_"))
			return true;
		if (ownsAuthoredAction(input) && input.action().name().equals("katana_zangetsu_bankai"))
			return true;
		// Tutorial, bonfire, Tiburon and Los Lobos clips leave the head to look tracking. The
		// meditation check sits between them, so meditation clips do take the head.
		if (ownsAuthoredAction(input) && input.action().name().startsWith("tutorial_"))
			return false;
		if (ownsAuthoredAction(input) && isMeditationClip(input.action().name()))
			return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("bonfire_"))
			return false;
		if (ownsAuthoredAction(input) && isTiburonClip(input.action().name()))
			return false;
		if (ownsAuthoredAction(input) && isLosLobosClip(input.action().name()))
			return false;
		// Among slashes and non-Katana parries, only greatsword_slash_spin keeps control of the
		// head; all others let it follow look direction.
		if (ownsAuthoredAction(input) && (KatanaMelee.isAnySlash(input.action().name()) || isNewParried(input.action().name())))
			return input.action().name().equals("greatsword_slash_spin");
		// Any remaining authored clip owns the head unless it aims, is a katana or kendo action,
		// or is an authored Quincy bow shot.
		return ownsAuthoredAction(input) && !input.action().aiming() && !isKatanaAction(input.action().name())
				&& !isKendoAction(input.action().name()) && !QuincyBowAim.authoredShot(input);
	}

	public static boolean isAiming(Input input) {
		return ownsAuthoredAction(input) && input.action().aiming();
	}

	/**
	 * A null input yields 0, the level pitch.
	 */
	public static float aimPitchDegrees(Input input) {
		return input == null ? 0F : input.aimPitchDegrees();
	}

	/**
	 * Checked in order. The "bow" prefix covers bowdraw, bowhold and bowshoot (bow_parry never
	 * gets here because it does not aim). Every other aiming clip, such as pistol_shoot, vss_aim
	 * or ak_shoot_loop, falls to GUN.
	 */
	static HumanoidWeaponAim.Kind aimKind(Input input) {
		if (!isAiming(input))
			return HumanoidWeaponAim.Kind.NONE;
		if (input.action().name().equals("heilig_licht_regen_volley"))
			return HumanoidWeaponAim.Kind.LICHT_REGEN;
		if (input.action().name().equals("heilig_pfeil_sturm_charge"))
			return HumanoidWeaponAim.Kind.PFEIL_STURM_CHARGE;
		if (input.action().name().startsWith("bow")) {
			return input.askinBow() ? HumanoidWeaponAim.Kind.ASKIN_BOW : HumanoidWeaponAim.Kind.BOW;
		}
		return HumanoidWeaponAim.Kind.GUN;
	}

	/**
	 * Drops every capture together with all weapon-guard and Quincy ranged animation state; the
	 * next capture starts every player from fresh CaptureState defaults.
	 */
	public static void clear() {
		CAPTURES.clear();
		WeaponGuardClient.clearAll();
		QuincyRangedAnimationClient.clearAll();
	}

	/**
	 * Melee and guard state is keyed by UUID and is cleared even when no capture exists. Quincy
	 * ranged and visionary state is keyed by entity id, so it is only cleared for captured player
	 * objects that have this UUID.
	 */
	public static void removePlayer(UUID playerId) {
		MeleeCombatClient.clear(playerId);
		WeaponGuardClient.clear(playerId);
		// The keySet view of a synchronized map is not guarded by the wrapper during iteration, so
		// removeIf must run under the map's own lock.
		synchronized (CAPTURES) {
			CAPTURES.keySet().removeIf(player -> {
				if (!player.getUUID().equals(playerId))
					return false;
				// Also clear the entity-scoped animation state.
				QuincyRangedAnimationClient.clear(player.getId());
				VisionaryAnimationClient.clear(player.getId());
				return true;
			});
		}
	}

	/**
	 * The mirror of removePlayer. Entity-id state is always cleared, while UUID-keyed melee and
	 * guard state is only cleared for a captured player whose id matches.
	 */
	public static void clearEntity(int entityId) {
		synchronized (CAPTURES) {
			CAPTURES.keySet().removeIf(player -> {
				if (player.getId() != entityId)
					return false;
				MeleeCombatClient.clear(player.getUUID());
				WeaponGuardClient.clear(player.getUUID());
				return true;
			});
		}
		QuincyRangedAnimationClient.clear(entityId);
		VisionaryAnimationClient.clear(entityId);
	}

	/**
	 * A null player gives EMPTY. A drawn slot whose cached weapon is empty falls back to the live
	 * main-hand stack, so an empty cache never hides a held item.
	 */
	static ItemStack displayedMainHand(AbstractClientPlayer player) {
		if (player == null) return ItemStack.EMPTY;
		if (WeaponSlotClientState.isDrawn(player.getId())) {
			ItemStack cached = WeaponSlotClientState.getWeapon(player.getId());
			if (!cached.isEmpty()) return cached;
		}
		return player.getMainHandItem();
	}

	/**
	 * The off-hand counterpart of {@link #displayedMainHand}: the drawn off-hand weapon while the
	 * weapon slot is drawn, else the live stack.
	 */
	private static ItemStack displayedOffhand(AbstractClientPlayer player) {
		if (WeaponSlotClientState.isDrawn(player.getId())) {
			ItemStack cached = WeaponSlotClientState.getOffhandWeapon(player.getId());
			if (!cached.isEmpty()) return cached;
		}
		return player.getOffhandItem();
	}

	/**
	 * Returns the fallback when the family has no stance or a compatibility ability is active.
	 * Example: AK47 at IDLE plays ak_idle_start once and then loops ak_idle_loop, unless
	 * skipIdleStart is set; KATANA at WALK loops katana_stance_walk. Modes other than IDLE, WALK
	 * and RUN keep the fallback.
	 */
	static RawAnimation locomotionAnimation(Input input, DefaultHumanoidLocomotion.Mode mode, RawAnimation fallback) {
		if (!ownsWeaponStance(input))
			return fallback;
		Family family = input.family();
		return switch (mode) {
			case IDLE -> family.idleStart.isEmpty() || input.skipIdleStart() ? RawAnimation.begin().thenLoop(family.idle)
					: RawAnimation.begin().thenPlay(family.idleStart).thenLoop(family.idle);
			case WALK -> RawAnimation.begin().thenLoop(family.walk);
			case RUN -> RawAnimation.begin().thenLoop(family.run);
			default -> fallback;
		};
	}

	/**
	 * QUINCY_BOW, GREATSWORD and STAFF keep the fallback speed. Example: CLAWS walking with a
	 * fallback of 1.0 gives about 1.523, and running gives about 1.166 × fallback. Other stance
	 * families get a fixed 1.5 when running, 0.9 for STARRK walking, and otherwise 1.0.
	 */
	static double locomotionSpeed(Input input, DefaultHumanoidLocomotion.Mode mode, double fallback) {
		if (!ownsWeaponStance(input))
			return fallback;
		if (mode != DefaultHumanoidLocomotion.Mode.IDLE && mode != DefaultHumanoidLocomotion.Mode.WALK
				&& mode != DefaultHumanoidLocomotion.Mode.RUN)
			return fallback;
		if (input.family() == Family.QUINCY_BOW || input.family() == Family.GREATSWORD || input.family() == Family.STAFF)
			return fallback;
		// Claws scale the fallback speed by their stride factor.
		if (input.family() == Family.CLAWS)
			return fallback * (mode == DefaultHumanoidLocomotion.Mode.RUN
					? CLAWS_RUN_STRIDE : CLAWS_WALK_STRIDE);
		if (mode == DefaultHumanoidLocomotion.Mode.RUN)
			return 1.5D;
		return input.family() == Family.STARRK && mode == DefaultHumanoidLocomotion.Mode.WALK ? 0.9D : 1.0D;
	}

	/** Pose key for the katana stance; every other family shares "locomotion". */
	static String katanaPoseIdentity(Input input, DefaultHumanoidLocomotion.Input movement) {
		if (input == null || input.family() != Family.KATANA || !ownsWeaponStance(input))
			return "locomotion";
		// Enhanced movement modes take precedence over everything else. A null movement input
		// counts as IDLE. Swimming gives SWIM. Airborne states split into JUMP, FALLING or
		// AIRBORNE. Otherwise the ground mode name is used, for example "katana:WALK".
		DefaultHumanoidLocomotion.Mode enhanced =
				DefaultHumanoidLocomotion.enhancedMovementMode(movement == null ? null : movement.movementState());
		if (enhanced != DefaultHumanoidLocomotion.Mode.NONE)
			return "katana:" + enhanced.name();
		if (movement == null)
			return "katana:" + DefaultHumanoidLocomotion.Mode.IDLE.name();
		if (movement.aquaticSwimming())
			return "katana:SWIM";
		if (!movement.grounded())
			return "katana:" + (DefaultHumanoidLocomotion.isActuallyJumping(movement) ? "JUMP"
					: DefaultHumanoidLocomotion.isActuallyFalling(movement) ? "FALLING" : "AIRBORNE");
		return "katana:" + DefaultHumanoidLocomotion.groundMode(movement).name();
	}

	/**
	 * type is only filled for the custom zanpakuto item, from its tier; every other item gets "".
	 * sword reflects the vanilla swords item tag.
	 */
	record Weapon(String id, String type, String element, boolean sword, boolean empty) {
	}

	/**
	 * The element comes from the weapon registry for any stack, so a non-custom item can still
	 * report sakanade.
	 */
	private static Weapon describe(ItemStack stack) {
		String id = QuincyRangedWeaponProfiles.itemId(stack);
		return new Weapon(id, "bleachcraft:zanpakuto_custom".equals(id)
				? CustomZanpakutoData.getType(stack, CustomZanpakutoData.getTier(stack)) : "",
				CustomZanpakutoData.deriveElementFromWeaponRegistry(stack), stack.is(ItemTags.SWORDS), stack.isEmpty());
	}

	/**
	 * The precedence order matters: Los Lobos state beats everything, including two swords; two
	 * swords beat Pantera and Tiburon; gun families apply only to the Quincy race; sakanade beats
	 * greatsword and katana; and item-id checks come last. Example: a Quincy holding Glocks in
	 * both hands gets DUAL_GLOCK, and a Glock only in the main hand gets GLOCK.
	 */
	static Family resolveFamily(Weapon main, Weapon offhand, String race, String shikai, String res,
			boolean starrkActive, boolean swordMode, boolean panteraActive, boolean tiburonActive) {
		if (starrkActive && !swordMode)
			return Family.STARRK;
		if (starrkActive)
			return Family.LOS_LOBOS_SWORDS;
		if (isSword(main) && isSword(offhand))
			return Family.DUAL_WIELD;
		// Pantera and Tiburon need both their active flag and a matching resurrección name after
		// normalize; either alone falls through to the item checks.
		if (panteraActive && "pantera".equals(normalize(res)))
			return Family.CLAWS;
		if (tiburonActive && "tiburon".equals(normalize(res)))
			return Family.TIBURON;
		String race_lower = normalize(race);
		// A Quincy holding a non-gun item, including minecraft:bow, falls through to the shared
		// item checks below.
		if ("quincy".equals(race_lower)) {
			if (main.id().equals("bleachcraft:gun_quincy_glock") && offhand.id().equals("bleachcraft:gun_quincy_glock"))
				return Family.DUAL_GLOCK;
			Family gun = switch (main.id()) {
				case "bleachcraft:gun_quincy_ak47" -> Family.AK47;
				case "bleachcraft:gun_quincy_garand" -> Family.GARAND;
				case "bleachcraft:gun_quincy_vss" -> Family.VSS;
				case "bleachcraft:gun_quincy_glock" -> Family.GLOCK;
				default -> null;
			};
			if (gun != null)
				return gun;
		}
		// Sakanade is detected from the current shikai name or from either hand's element, so an
		// offhand sakanade weapon alone is enough.
		boolean dormant = "sakanade".equals(normalize(shikai)) || "sakanade".equals(normalize(main.element()))
				|| "sakanade".equals(normalize(offhand.element()));
		if (dormant)
			return Family.SAKANADE;
		if (isGreatsword(main))
			return Family.GREATSWORD;
		if (isKatana(main))
			return Family.KATANA;
		if (main.id().equals("bleachcraft:deathdealing_staff"))
			return Family.STAFF;
		if (main.id().equals("bleachcraft:tiburon_res_weapon"))
			return Family.TIBURON;
		if (main.id().equals("bleachcraft:resurreccion_los_lobos_gun"))
			return Family.STARRK;
		if (Set.of("bleachcraft:bow_spirit_default", "bleachcraft:bow_spirit_askin", "bleachcraft:bow_spirit_longbow",
				"bleachcraft:bow_spirit_spiderweb", "bleachcraft:bow_spirit_x_bow").contains(main.id()))
			return Family.QUINCY_BOW;
		if (main.id().equals("minecraft:bow"))
			return Family.BOW;
		// An empty main hand gives UNARMED. Any other unmatched item, such as a tool or block,
		// gives DEFAULT, which has no stance.
		if (main.empty())
			return Family.UNARMED;
		return Family.DEFAULT;
	}

	/**
	 * Zangetsu shikai always counts as a greatsword. A custom zanpakuto counts only when its type
	 * is greatsword and its element is not sakanade.
	 */
	private static boolean isGreatsword(Weapon weapon) {
		if ("bleachcraft:shikai_zangetsu".equals(weapon.id()))
			return true;
		return weapon.id().equals("bleachcraft:zanpakuto_custom") && "greatsword".equals(weapon.type())
				&& !"sakanade".equals(normalize(weapon.element()));
	}

	private static boolean isKatana(Weapon weapon) {
		// Custom zanpakuto are classified by their tier type; other ids fall back to path prefixes.
		if (weapon.id().equals("bleachcraft:zanpakuto_custom"))
			return "katana".equals(weapon.type());
		if (isGreatsword(weapon))
			return false;
		// The id path is taken after the first colon, or the whole id when there is none, because
		// indexOf returns -1. Example: "bleachcraft:bankai_x" gives "bankai_x", which matches the
		// bankai_ prefix.
		String commandPath = weapon.id().substring(weapon.id().indexOf(':') + 1);
		return commandPath.equals("spiritsword_bambietta") || commandPath.startsWith("zanpakuto_") || commandPath.startsWith("shikai_")
				|| commandPath.startsWith("bankai_") || commandPath.startsWith("asauchi") || commandPath.endsWith("asauchi");
	}

	/**
	 * A greatsword never counts as a sword here, even when it carries the swords tag, so a
	 * greatsword in the main hand never yields DUAL_WIELD.
	 */
	private static boolean isSword(Weapon weapon) {
		return !isGreatsword(weapon) && (weapon.sword() || isKatana(weapon));
	}

	/**
	 * Trims and lower-cases, then peels matching outer quotes repeatedly. Example: `  "Pantera" `
	 * becomes `"pantera"` and then `pantera`. A single quote character alone is left as is,
	 * because the length must exceed 1. Null becomes "".
	 */
	private static String normalize(String value) {
		String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		while (clean.length() > 1 && clean.startsWith("\"") && clean.endsWith("\""))
			clean = clean.substring(1, clean.length() - 1).trim();
		return clean;
	}

	/**
	 * starrk_shoot and fury_punch_* are accepted even though they are not table keys, because
	 * action() rewrites them into table keys.
	 */
	static boolean isSupportedAction(String name) {
		String key = cleanAction(name);
		return ACTIONS.containsKey(key) || key.equals("starrk_shoot") || key.startsWith("fury_punch_");
	}

	/**
	 * Example: "Animation.Punch_1" normalizes to "animation.punch_1", and the prefix is then
	 * removed to give "punch_1".
	 */
	private static String cleanAction(String name) {
		String clean = normalize(name);
		if (clean.startsWith("animation."))
			clean = clean.substring("animation.".length());
		return clean;
	}

	/**
	 * The returned set is a view of the unmodifiable table, so callers cannot change it.
	 */
	static Set<String> actionNames() {
		return ACTIONS.keySet();
	}

	/**
	 * These clip groups are identified by name prefix, so any new clip using one of these prefixes
	 * is seeked to the server clock automatically.
	 */
	static boolean isClockSyncedClip(String name) {
		return name != null && (name.startsWith("yume_") || name.startsWith("tutorial_") || name.startsWith("bonfire_")
				|| isMeditationClip(name));
	}

	public static boolean isMeditationClip(String name) {
		return name != null && (name.startsWith("meditate_") || name.startsWith("kneel_yield") || name.startsWith("quincy_kneel"));
	}

	/**
	 * One-shot cutscene clips anchored to the server clock.
	 */
	private static final Set<String> SERVER_CLOCK_CLIPS = Set.of(
			"deathdealing_gift_ball_deluxe_cast", "deathdealing_hasshein_transform",
			"deathdealing_lethal_overdrive_raise", "katana_zangetsu_bankai", "hyorin_bankai_release", "vollstandig_transform",
			"vollstandig_transform_deathdealing",
			"visionary_limitless_player", "greatsword_shikai_release", "katana_shikai_release", "tiburon_transform",
			"res_starrk_transform_start_cut", "res_starrk_transform");

	/**
	 * Used in updateActions to seek the clip to the clock, and in advance to re-check such a named
	 * clip each frame while it is not the active named action.
	 */
	public static boolean isServerClockClip(String name) {
		return isClockSyncedClip(name) || isAnchoredCutsceneClip(name);
	}

	public static boolean isAnchoredCutsceneClip(String name) {
		return name != null && SERVER_CLOCK_CLIPS.contains(name);
	}

	/**
	 * matches needs the whole string, so "shikai_combo_1_to_idle" and "shikai_combo_6" are not
	 * attacks here.
	 */
	static boolean isKatanaAttack(String name) {
		return name != null && (name.matches("shikai_combo_[1-5]") || KatanaMelee.isSlash(name));
	}

	static boolean isShikaiAttack(String name) {
		return name != null && name.matches("shikai_combo_[1-5]");
	}

	static boolean isKatanaParried(String name) {
		return KatanaMelee.PARRIED.equals(name);
	}

	static boolean isKatanaAction(String name) {
		return isKatanaAttack(name) || isKatanaRecovery(name) || isKatanaParried(name);
	}

	/**
	 * Senbon clips, except the Bankai release, leave the legs to the locomotion gait.
	 */
	static boolean legsFollowLocomotion(String name) {
		// The Bankai release is excluded by exact name, so it drives the whole body.
		return name != null && name.startsWith("senbon_") && !name.equals("senbon_bankai_release");
	}

	/**
	 * Combat clips layered on the upper body over the locomotion gait.
	 */
	static final Set<String> UPPER_BODY_OVER_GAIT = Set.of(
			"starrk_shoot_1", "starrk_shoot_2", "starrk_shoot_3", "starrk_shoot_4", "starrk_reload",
			"loslobos_melee_1", "loslobos_melee_2", "loslobos_melee_3",
			"tiburon_melee_1", "tiburon_melee_2", "tiburon_melee_3", "tiburon_melee_4",
			"claws_melee_1", "claws_melee_2", "claws_melee_3",
			"punch_1", "punch_2", "punch_3", "punch_4"
	);

	/**
	 * Only consulted in updateActions for clips that have already passed the melee, special-move
	 * or Uryu bow gate, and only after the earlier seek branches.
	 */
	static boolean layersUpperBodyOverGait(String name) {
		return name != null && UPPER_BODY_OVER_GAIT.contains(name);
	}

	/**
	 * Like the other catalog checks, this is an exact-name lookup that returns false for null.
	 */
	public static boolean isResReleaseClip(String name) {
		return name != null && HumanoidPlayerAssetCatalog.RES_RELEASE_CLIPS.contains(name);
	}

	public static boolean isTiburonClip(String name) {
		return name != null && HumanoidPlayerAssetCatalog.TIBURON_CLIPS.contains(name);
	}

	public static boolean isPanteraClip(String name) {
		return name != null && HumanoidPlayerAssetCatalog.PANTERA_CLIPS.contains(name);
	}

	/**
	 * True only while a Pantera clip is the authored action; a Pantera stance alone does not
	 * count.
	 */
	static boolean usesPanteraCoordinates(Input input) {
		return input != null && ownsAuthoredAction(input) && isPanteraClip(input.action().name());
	}

	public static boolean isLosLobosClip(String name) {
		return name != null && HumanoidPlayerAssetCatalog.LOS_LOBOS_CLIPS.contains(name);
	}

	/**
	 * Unlike the catalog-based checks, kido clips are matched by prefix, so any kido_ name counts,
	 * including ones missing from the action table.
	 */
	public static boolean isKidoClip(String name) {
		return name != null && name.startsWith("kido_");
	}

	public static boolean isHollowArtsClip(String name) {
		return name != null && HumanoidPlayerAssetCatalog.HOLLOW_ARTS_CLIPS.contains(name);
	}

	static boolean usesHollowArtsCoordinates(Input input) {
		return input != null && ownsAuthoredAction(input) && isHollowArtsClip(input.action().name());
	}

	public static boolean isGrimmjowBrawlClip(String name) {
		return name != null && HumanoidPlayerAssetCatalog.GRIMMJOW_BRAWL_CLIPS.contains(name);
	}

	static boolean usesGrimmjowBrawlCoordinates(Input input) {
		return input != null && ownsAuthoredAction(input) && isGrimmjowBrawlClip(input.action().name());
	}

	/**
	 * With an authored action, the clip name alone decides. Otherwise it is only true for the
	 * Starrk or Los Lobos sword stance while the player is alive, grounded, not riding, not
	 * swimming and in no enhanced movement mode.
	 */
	static boolean usesLosLobosCoordinates(Input input, DefaultHumanoidLocomotion.Input movement) {
		if (input == null)
			return false;
		if (ownsAuthoredAction(input))
			return isLosLobosClip(input.action().name());
		if ((input.family() != Family.STARRK && input.family() != Family.LOS_LOBOS_SWORDS)
				|| !ownsWeaponStance(input) || movement == null)
			return false;
		return movement.alive() && !movement.passenger() && !movement.aquaticSwimming() && movement.grounded()
				&& DefaultHumanoidLocomotion.enhancedMovementMode(movement.movementState()) == DefaultHumanoidLocomotion.Mode.NONE;
	}

	/**
	 * The same rule as usesLosLobosCoordinates, applied to the Tiburon clip set and the TIBURON
	 * family.
	 */
	static boolean usesTiburonCoordinates(Input input, DefaultHumanoidLocomotion.Input movement) {
		if (input == null)
			return false;
		if (ownsAuthoredAction(input))
			return isTiburonClip(input.action().name());
		if (input.family() != Family.TIBURON || !ownsWeaponStance(input) || movement == null)
			return false;
		return movement.alive() && !movement.passenger() && !movement.aquaticSwimming() && movement.grounded()
				&& DefaultHumanoidLocomotion.enhancedMovementMode(movement.movementState()) == DefaultHumanoidLocomotion.Mode.NONE;
	}

	/**
	 * senbon_ and hyorin_ clips count as kendo too, so they hold their last frame in
	 * Action.animation and are refused head look by the final rule of ownsHeadLook.
	 */
	static boolean isKendoAction(String name) {
		return name != null && (name.startsWith("kendo_") || name.startsWith("arrancar_kendo_")
				|| name.startsWith("senbon_") || name.startsWith("hyorin_"));
	}

	static boolean isKatanaRecovery(String name) {
		// Matches only the four recovery destinations produced by recoveryDestination or by the
		// katana-departure reset. Example: "shikai_combo_4_to_fresh_run" matches, but
		// "shikai_combo_4_to_walk" does not.
		return name != null && name.matches("shikai_combo_[1-5]_to_(katana_idle|idle|fresh_walk|fresh_run)");
	}

	static boolean isServerMeleeAction(String name) {
		// Such names hold their last frame, snap in with zero blend and are seeked in
		// updateActions.
		return MeleeProfiles.isSupportedAnimation(name) || isKatanaAction(name) || isNewParried(name);
	}

	/** The routing counterpart to {@link #isKatanaParried} for every non-Katana set. */
	static boolean isNewParried(String name) {
		// The Katana set's parry clip is handled by isKatanaParried instead, so the two checks
		// never both claim one name through parriedSet.
		KatanaMelee.Set set = KatanaMelee.parriedSet(name);
		return set != null && set != KatanaMelee.KATANA;
	}

	/**
	 * Besides the animations the profile lists, Katana profiles also take shikai combo attacks,
	 * recoveries and the Katana parry, while greatsword and staff profiles take their own set's
	 * parry clip.
	 */
	static boolean acceptsMeleeAction(MeleeProfile profile, String name) {
		return MeleeProfiles.supportsAnimation(profile, name)
				|| profile.family() == MeleeProfile.Family.KATANA && (isShikaiAttack(name) || isKatanaRecovery(name) || isKatanaParried(name))
				|| profile.family() == MeleeProfile.Family.GREATSWORD && KatanaMelee.GREATSWORD.parried().equals(name)
				|| profile.family() == MeleeProfile.Family.STAFF && KatanaMelee.STAFF.parried().equals(name);
	}

	static Family meleeFamily(MeleeProfile.Family family) {
		// With no default, the switch expression must name every MeleeProfile.Family constant, so
		// adding a constant there requires a case here. Note that SENBONZAKURA maps to the KATANA
		// stance.
		return switch (family) {
			case KATANA -> Family.KATANA;
			case GREATSWORD -> Family.GREATSWORD;
			case DUAL_WIELD -> Family.DUAL_WIELD;
			case LOS_LOBOS -> Family.LOS_LOBOS_SWORDS;
			case UNARMED -> Family.UNARMED;
			case SAKANADE -> Family.SAKANADE;
			case PANTERA -> Family.CLAWS;
			case TIBURON -> Family.TIBURON;
			case STAFF -> Family.STAFF;
			case SENBONZAKURA -> Family.KATANA;
		};
	}

	static boolean usesServerMelee(Family family) {
		// For these families, named actions come from the melee tracker instead of the Quincy
		// ranged tracker, and advance skips its local swing combo.
		return switch (family) {
			case UNARMED, STAFF, KATANA, GREATSWORD, SAKANADE, DUAL_WIELD, CLAWS, TIBURON, LOS_LOBOS_SWORDS -> true;
			default -> false;
		};
	}

	private static Action recovery(Action attack, Signals input) {
		String destination = recoveryDestination(input);
		// The recovery starts exactly where the attack ends. Example: shikai_combo_2 starting at
		// tick 100 with 19 ticks becomes shikai_combo_2_to_fresh_walk, starting at 119 and lasting
		// its table 11 ticks.
		return action(attack.name() + "_to_" + destination, attack.startTick() + attack.durationTicks(), -1, 0D, false, 0);
	}

	private static String recoveryDestination(Signals input) {
		// Only the katana has movement-dependent recoveries: katana_idle when standing, fresh_run
		// when sprinting and fresh_walk when moving. Every other family gets "idle".
		return input.family() != Family.KATANA ? "idle" : !input.moving() ? "katana_idle"
				: input.sprinting() ? "fresh_run" : "fresh_walk";
	}

	static Action action(String name, long tick, int duration, double speed, boolean loop, int shotIndex) {
		// Returns null for names missing from the table, and callers must allow for that. The
		// duration and speed arguments override the table only when positive, or finite and
		// positive.
		String key = cleanAction(name);
		if (key.equals("starrk_shoot"))
			// Cycle through the four authored shot poses.
			key = "starrk_shoot_" + (Math.floorMod(shotIndex, 4) + 1);
		boolean fury = key.startsWith("fury_punch_");
		if (fury)
			key = key.substring("fury_".length());
		ActionDefinition definition = ACTIONS.get(key);
		if (definition == null)
			return null;
		// Priority: an explicit valid speed, then 3.0 for fury punches, then the table speed.
		double actualSpeed = Double.isFinite(speed) && speed > 0.0D ? speed : fury ? 3.0D : definition.speed();
		// A fury punch lasts a third of the base punch, rounded and at least 1. Example: punch_3
		// is 12 ticks, so fury_punch_3 lasts round(12 / 3.0) = 4 ticks at speed 3.0.
		int actualDuration = duration > 0 ? duration
				: fury ? Math.max(1, (int) Math.round(definition.durationTicks() / 3.0D)) : definition.durationTicks();
		// loop is OR'd with the table flag, so a caller can force a loop but cannot switch off a
		// table-defined one.
		return new Action(key, tick, actualDuration, actualSpeed, loop || definition.loop(), definition.followup(),
				definition.aiming());
	}

	/**
	 * durationTicks controls how long the action stays active; speed only scales the seek time, so
	 * a clip can be listed with a speed above 1 and still occupy its listed tick count.
	 */
	private record ActionDefinition(int durationTicks, double speed, boolean loop, String followup, boolean aiming) {
	}

	private static Map<String, ActionDefinition> createActions() {
		Map<String, ActionDefinition> actions = new LinkedHashMap<>();
		// Creates shikai_combo_1 to shikai_combo_5 with 18, 19, 19, 17 and 23 ticks; comboClip and
		// the shikai regexes rely on this numbering.
		sequence(actions, "shikai_combo_", new int[]{18, 19, 19, 17, 23});
		// Each KatanaMelee set supplies its slash clips and its parry clip with their own
		// durations.
		for (KatanaMelee.Set set : KatanaMelee.SETS) {
			for (KatanaMelee.Slash slash : set.slashes())
				put(actions, slash.clip(), slash.durationTicks(), 1.0D, false, "", false);
			put(actions, set.parried(), set.parriedTicks(), 1.0D, false, "", false);
		}
		// Four recovery clips per combo attack, matching the destinations recoveryDestination and
		// the katana departure can produce.
		for (int attack = 1; attack <= 5; attack++) {
			put(actions, "shikai_combo_" + attack + "_to_katana_idle", 13, 1.0D, false, "", false);
			put(actions, "shikai_combo_" + attack + "_to_idle", 10, 1.0D, false, "", false);
			put(actions, "shikai_combo_" + attack + "_to_fresh_walk", 11, 1.0D, false, "", false);
			put(actions, "shikai_combo_" + attack + "_to_fresh_run", 11, 1.0D, false, "", false);
		}

		put(actions, "kendo_strike_1", 13, 1.0D, false, "", false);
		put(actions, "kendo_strike_2", 15, 1.0D, false, "", false);
		put(actions, "kendo_strike_feint", 10, 1.0D, false, "", false);
		put(actions, "kendo_thrust", 19, 1.0D, false, "", false);
		put(actions, "kendo_tobikomi_step", 9, 1.0D, false, "", false);
		put(actions, "kendo_tobikomi_combo", 27, 1.0D, false, "", false);
		put(actions, "kendo_suriage_stance", 46, 1.0D, false, "", false);
		put(actions, "kendo_suriage_counter", 20, 1.0D, false, "", false);
		put(actions, "kendo_harai", 26, 1.0D, false, "", false);
		put(actions, "kendo_harai_broken", 19, 1.0D, false, "", false);
		put(actions, "kendo_debana", 24, 1.0D, false, "", false);
		put(actions, "kendo_debana_stab", 12, 1.0D, false, "", false);
		put(actions, "kendo_uchiotoshi", 21, 1.0D, false, "", false);
		put(actions, "kendo_uchiotoshi_leap", 12, 1.0D, false, "", false);
		put(actions, "kendo_uchiotoshi_broken", 11, 1.0D, false, "", false);
		put(actions, "kendo_kaeshi_seal", 9, 1.0D, false, "", false);
		put(actions, "kendo_waza_activate", 18, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_wild_cut", 24, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_colmillo", 21, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_el_rechazo_stance", 36, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_el_rechazo_catch", 20, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_la_flebotomia", 27, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_la_estocada", 19, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_la_estocada_return", 12, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_dia_de_la_luna_leap", 52, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_dia_de_la_luna_cut", 19, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_desgarro_carmesi", 23, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_corte_del_silencio_vanish", 6, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_corte_del_silencio_flick", 25, 1.0D, false, "", false);
		put(actions, "arrancar_kendo_filo_del_cero_activate", 23, 1.0D, false, "", false);

		// sequence numbers from 1, so this creates senbon_petal_m1_1 to senbon_petal_m1_4.
		sequence(actions, "senbon_petal_m1_", new int[]{9, 9, 10, 13});
		sequence(actions, "senbon_kageyoshi_m1_", new int[]{12, 12, 13, 16});
		put(actions, "senbon_scatter", 20, 1.0D, false, "", false);
		put(actions, "katana_shikai_release", 42, 1.0D, false, "", false);
		put(actions, "katana_zangetsu_bankai", 132, 1.0D, false, "", false);
		put(actions, "vizard_mask_don", 40, 1.0D, false, "", false);
		put(actions, "vizard_mask_release", 8, 1.0D, false, "", false);
		put(actions, "vizard_mask_shatter", 20, 1.0D, false, "", false);
		put(actions, "greatsword_shikai_release", 34, 1.0D, false, "", false);
		put(actions, "senbon_violent_thorns", 20, 1.0D, false, "", false);
		put(actions, "senbon_sakura_vortex", 20, 1.0D, false, "", false);
		put(actions, "senbon_senkei", 24, 1.0D, false, "", false);
		put(actions, "senbon_ikka_senjinka", 28, 1.0D, false, "", false);
		put(actions, "senbon_shroud", 60, 1.0D, false, "", false);
		put(actions, "senbon_shroud_counter", 10, 1.0D, false, "", false);
		put(actions, "senbon_gokei", 28, 1.0D, false, "", false);
		put(actions, "senbon_shukei", 36, 1.0D, false, "", false);
		put(actions, "senbon_bankai_release", 50, 1.0D, false, "", false);
		put(actions, "senbon_hakuteiken_charge", 24, 1.0D, false, "", false);
		put(actions, "senbon_hakuteiken_strike", 12, 1.0D, false, "", false);
		put(actions, "hyorin_bankai_release", 60, 1.0D, false, "", false);
		put(actions, "hyorin_dragon", 46, 1.0D, false, "", false);
		put(actions, "hyorin_shihai", 20, 1.0D, false, "", false);
		put(actions, "hyorin_ryusenka", 24, 1.0D, false, "", false);
		put(actions, "hyorin_hyoheki", 20, 1.0D, false, "", false);
		put(actions, "hyorin_koori_no_ha", 22, 1.0D, false, "", false);
		put(actions, "hyorin_tenso_jurin", 32, 1.0D, false, "", false);
		put(actions, "hyorin_shinku", 82, 1.0D, false, "", false);
		put(actions, "hyorin_hyakkaso", 32, 1.0D, false, "", false);
		put(actions, "hyorin_jujika", 22, 1.0D, false, "", false);
		put(actions, "hyorin_zanhyo", 10, 1.0D, false, "", false);
		put(actions, "hyorin_ryusenka_dash_slash", 20, 1.0D, false, "", false);
		put(actions, "hyorin_koori_no_ha_dash_slash", 21, 1.0D, false, "", false);

		// Zangetsu clip durations come from ZangetsuClips, so they stay in step with its hold
		// rules in Action.animation.
		for (ZangetsuClips.Clip clip : ZangetsuClips.CLIPS.values())
			put(actions, clip.name(), clip.duration(), 1.0D, false, "", false);

		sequence(actions, "dualwield_melee_", new int[]{13, 15, 20});
		sequence(actions, "tiburon_melee_", new int[]{12, 12, 12, 12});
		put(actions, "tiburon_lagota", 30, 1.0D, false, "", false);
		put(actions, "tiburon_ola_azul", 22, 1.0D, false, "", false);
		put(actions, "tiburon_trident", 19, 1.0D, false, "", false);
		put(actions, "tiburon_tsunami", 40, 1.0D, false, "", false);
		put(actions, "tiburon_cascada", 24, 1.0D, false, "", false);
		put(actions, "pantera_release", 116, 1.0D, false, "", false);
		put(actions, "tiburon_transform", 90, 1.0D, false, "", false);
		put(actions, "res_starrk_transform_start_cut", 21, 1.0D, false, "", false);
		put(actions, "res_starrk_transform_idle", 25, 1.0D, true, "", false);
		put(actions, "res_starrk_transform", 54, 1.0D, false, "", false);
		put(actions, "pantera_pierce", 50, 1.0D, false, "", false);
		put(actions, "pantera_garra", 40, 1.0D, false, "", false);
		put(actions, "pantera_strike", 48, 1.0D, false, "", false);
		put(actions, "pantera_roar", 80, 1.0D, false, "", false);
		put(actions, "pantera_desgarron", 56, 1.0D, false, "", false);
		put(actions, "loslobos_wolfsummon", 20, 1.0D, false, "", false);
		put(actions, "kido_sho", 20, 1.0D, false, "", false);
		put(actions, "kido_byakurai", 28, 1.0D, false, "", false);
		put(actions, "kido_fushibi_cast", 34, 1.0D, false, "", false);
		put(actions, "kido_fushibi_detonate", 17, 1.0D, false, "", false);
		put(actions, "kido_shakkaho", 30, 1.0D, false, "", false);
		put(actions, "kido_sokatsui", 68, 1.0D, false, "", false);
		put(actions, "kido_haien", 24, 1.0D, false, "", false);
		put(actions, "kido_tenran", 38, 1.0D, false, "", false);
		put(actions, "kido_zangerin", 24, 1.0D, false, "", false);
		put(actions, "kido_kurohitsugi", 362, 1.0D, false, "", false);
		put(actions, "kido_itto_kaso", 90, 1.0D, false, "", false);
		put(actions, "kido_senju_koten_taiho", 90, 1.0D, false, "", false);
		put(actions, "kido_goryutenmetsu", 74, 1.0D, false, "", false);
		put(actions, "kido_sai", 24, 1.0D, false, "", false);
		put(actions, "kido_hainawa", 60, 1.0D, false, "", false);
		put(actions, "kido_horin_grab", 30, 1.0D, false, "", false);
		put(actions, "kido_horin_slam", 40, 1.0D, false, "", false);
		put(actions, "kido_sekienton", 32, 1.0D, false, "", false);
		put(actions, "kido_shitotsu_sansen", 48, 1.0D, false, "", false);
		put(actions, "kido_enkosen", 12, 1.0D, false, "", false);
		put(actions, "kido_enkosen_end", 11, 1.0D, false, "", false);
		put(actions, "kido_rikujokoro", 32, 1.0D, false, "", false);
		put(actions, "kido_hyapporankan", 46, 1.0D, false, "", false);
		put(actions, "kido_tozansho", 50, 1.0D, false, "", false);
		put(actions, "kido_kuyo_shibari", 42, 1.0D, false, "", false);
		put(actions, "kido_danku", 34, 1.0D, false, "", false);
		put(actions, "kido_danku_end", 10, 1.0D, false, "", false);
		put(actions, "kido_enkosen_hold", 20, 1.0D, true, "", false);
		put(actions, "kido_danku_hold", 24, 1.0D, true, "", false);
		put(actions, "hollow_cero", 54, 1.0D, false, "", false);
		put(actions, "hollow_bala", 30, 1.0D, false, "", false);
		put(actions, "hollow_sonido", 18, 1.0D, false, "", false);
		put(actions, "hollow_gran_rey", 80, 1.0D, false, "", false);
		put(actions, "hollow_oscuras", 115, 1.0D, false, "", false);
		put(actions, "hollow_escalon_1", 13, 1.0D, false, "", false);
		put(actions, "hollow_escalon_2", 15, 1.0D, false, "", false);
		put(actions, "hollow_escalon_3", 44, 1.0D, false, "", false);
		put(actions, "hollow_hierro", 34, 1.0D, false, "", false);
		put(actions, "grimmjow_head_kick", 16, 1.0D, false, "", false);
		put(actions, "grimmjow_leg_drop", 22, 1.0D, false, "", false);
		put(actions, "grimmjow_launch_kick", 16, 1.0D, false, "", false);
		put(actions, "grimmjow_hammer", 16, 1.0D, false, "", false);
		put(actions, "grimmjow_spear_hand", 18, 1.0D, false, "", false);
		put(actions, "grimmjow_flurry", 28, 1.0D, false, "", false);
		put(actions, "loslobos_cerotrigger_start", 82, 1.0D, false, "", false);
		put(actions, "loslobos_cerotrigger_loop", 162, 1.0D, true, "", false);
		put(actions, "loslobos_cerotrigger_end", 16, 1.0D, false, "", false);
		put(actions, "loslobos_carrera", 7, 1.0D, false, "", false);
		put(actions, "loslobos_metralleta_start", 120, 1.0D, false, "", false);
		put(actions, "loslobos_metralleta_loop", 200, 1.0D, true, "", false);
		put(actions, "loslobos_metralleta_end", 17, 1.0D, false, "", false);
		put(actions, "loslobos_stance_swords", 14, 1.0D, false, "", false);
		put(actions, "loslobos_stance_guns", 14, 1.0D, false, "", false);
		put(actions, "loslobos_fangedstrike", 15, 1.0D, false, "", false);
		put(actions, "loslobos_bladedance", 40, 1.0D, false, "", false);
		put(actions, "loslobos_carrera_swords", 4, 1.0D, false, "", false);
		put(actions, "loslobos_judgingstrikes", 101, 1.0D, false, "", false);

		// Each sequence call numbers its clips from 1; for example punch_1 to punch_4 last 9, 13,
		// 12 and 45 ticks.
		sequence(actions, "loslobos_melee_", new int[]{13, 15, 20});
		sequence(actions, "claws_melee_", new int[]{11, 11, 15});
		sequence(actions, "staffmelee", new int[]{9, 10, 21});
		sequence(actions, "punch_", new int[]{9, 13, 12, 45});
		sequence(actions, "senbonzakura_melee_", new int[]{7, 12, 7, 7});
		put(actions, "senbonzakura_idle", 60, 1.0D, true, "", false);
		put(actions, "staffidle", 40, 1.0D, false, "", false);
		// These speeds above 1 speed up playback in the seek, while the action still lives for the
		// listed 13, 11 and 16 ticks.
		put(actions, "greatsword_1", 13, 1.1538461538461537D, false, "", false);
		put(actions, "greatsword_2", 11, 1.3636363636363635D, false, "", false);
		put(actions, "greatsword_3", 16, 1.25D, false, "", false);
		put(actions, "greatsword_3_recovery", 5, 1.0D, false, "", false);
		// The first two names are spelled "sakanadae" and the last two "sakanade"; comboClip uses
		// the same exact names, so both places must change together.
		put(actions, "sakanadae_melee_1", 9, 1.3D, false, "", false);
		put(actions, "sakanadae_melee_2", 8, 1.3D, false, "", false);
		put(actions, "sakanade_melee_3", 6, 1.3D, false, "", false);
		put(actions, "sakanade_melee_4", 11, 1.3D, false, "", false);
		// Five bow-combo stages, each with its main clip and 3-tick intro and outro clips;
		// bowPhase swaps between them by sampling QuincyBowComboTiming.
		for (int i = 0; i < 5; i++) {
			put(actions, QuincyBowComboTiming.clip(i), QuincyBowComboTiming.durationTicks(i), 1.0D, false, "", false);
			put(actions, QuincyBowComboTiming.intro(i), 3, 1.0D, false, "", false);
			put(actions, QuincyBowComboTiming.outro(i), 3, 1.0D, false, "", false);
		}
		// At 20 ticks per second, 1200 ticks is 60 seconds, so a held charge plays the draw and
		// then loops the hold. advance also keeps these clips alive past their window while the
		// charge continues.
		put(actions, "uryu_bow_draw", 1200, 1.0D, false, "uryu_bow_hold", false);
		put(actions, "uryu_bow_hold", 1200, 1.0D, true, "", false);
		put(actions, "uryu_bow_release", 11, 1.0D, false, "", false);
		// The vanilla bow clips are marked as aiming, so they give up head look and get the BOW or
		// ASKIN_BOW aim kind.
		put(actions, "bowdraw", 1200, 1.0D, false, "bowhold", true);
		put(actions, "bowhold", 1200, 1.0D, true, "", true);
		put(actions, "bowshoot", 10, 1.0D, false, "", true);
		put(actions, "dual_pistol_shoot", 16, 1.12D, false, "", true);
		put(actions, "dual_pistol_reload", 42, 1.0D, false, "", false);
		// The pistol, VSS and Garand clips share timings: a 7-tick aiming shot and a 20-tick
		// reload that does not aim.
		for (String prefix : new String[]{"pistol", "vss", "garand"}) {
			put(actions, prefix + "_shoot", 7, 1.0D, false, "", true);
			put(actions, prefix + "_reload", 20, 1.0D, false, "", false);
		}
		put(actions, "vss_aim", 1200, 1.0D, false, "vss_aim_hold", true);
		put(actions, "vss_aim_hold", 1200, 1.0D, true, "", true);
		put(actions, "ak_shoot", 20, 1.0D, false, "", true);
		put(actions, "ak_shoot_loop", 8, 1.0D, true, "", true);
		put(actions, "ak_reload", 20, 1.0D, false, "", false);
		put(actions, "garand_aim", 15, 1.0D, false, "", true);
		// All parry clips are 15 ticks, including pistols.
		for (String prefix : new String[]{"ak", "vss", "garand", "pistol", "dual_pistol", "bow"})
			put(actions, prefix + "_parry", 15, 1.0D, false, "", false);
		for (int i = 1; i <= 4; i++)
			put(actions, "starrk_shoot_" + i, 10, 1.0D, false, "", false);
		put(actions, "starrk_reload", 15, 1.0D, false, "", false);
		// Cast clips with a follow-up play once and then loop their rush or volley clip; the table
		// duration still bounds how long the action is active.
		put(actions, "heilig_licht_schild_cast", 89, 1.0D, false, "heilig_licht_schild_rush", false);
		put(actions, "heilig_licht_schild_rush", 80, 1.0D, true, "", false);
		put(actions, "heilig_licht_schild_slam", 10, 1.0D, false, "", false);
		put(actions, "heilig_licht_schild_recover", 7, 1.0D, false, "", false);
		put(actions, "heilig_geschoss_summon", 10, 1.0D, false, "", false);
		put(actions, "heilig_geschoss_flourish", 10, 1.0D, false, "", false);
		put(actions, "heilig_licht_regen_cast", 15, 1.0D, false, "heilig_licht_regen_rush", false);
		put(actions, "heilig_licht_regen_rush", 12, 1.0D, true, "", false);
		put(actions, "heilig_licht_regen_impact", 4, 1.0D, false, "", false);
		put(actions, "heilig_licht_regen_backflip", 41, 1.0D, false, "heilig_licht_regen_volley", false);
		put(actions, "heilig_licht_regen_volley", 112, 1.0D, true, "", true);
		put(actions, "heilig_licht_regen_land", 6, 1.0D, false, "", false);
		put(actions, "heilig_licht_regen_recover", 6, 1.0D, false, "", false);
		put(actions, "heilig_schatten_sink", 8, 1.0D, false, "", false);
		put(actions, "heilig_schatten_emerge", 4, 1.0D, false, "", false);
		put(actions, "heilig_schatten_backstab", 24, 1.0D, false, "", false);
		put(actions, "heilig_schatten_stabbed", 22, 1.0D, false, "", false);
		put(actions, "heilig_pfeil_sturm_charge", 22, 1.0D, false, "", true);
		put(actions, "heilig_pfeil_sturm_release", 6, 1.0D, false, "", false);
		put(actions, "heilig_pfeil_sturm_volley_ground", 8, 1.0D, false, "", false);
		put(actions, "heilig_pfeil_sturm_volley_air", 8, 1.0D, false, "", false);
		put(actions, "heilig_pfeil_sturm_land", 6, 1.0D, false, "", false);
		put(actions, "heilig_qual_kreis_cast", 62, 1.0D, false, "", false);
		put(actions, "heilig_qual_kreis_release", 10, 1.0D, false, "", false);
		put(actions, "heilig_sankt_bogen_cast", 62, 1.0D, false, "", false);
		put(actions, "heilig_sankt_bogen_release", 12, 1.0D, false, "", false);
		put(actions, "heilig_sankt_zwinger_cast", 34, 1.0D, false, "", false);
		put(actions, "heilig_sankt_zwinger_release", 12, 1.0D, false, "", false);
		put(actions, "heilig_blut_vene_anhaben_cast", 22, 1.0D, false, "", false);
		put(actions, "heilig_blut_vene_anhaben_rise", 10, 1.0D, false, "", false);
		put(actions, "ginto_heizen_chant", 28, 1.0D, false, "", false);
		put(actions, "ginto_heizen_launch", 11, 1.0D, false, "", false);
		put(actions, "ginto_gritz_cast", 34, 1.0D, false, "", false);
		put(actions, "ginto_gritz_seal", 10, 1.0D, false, "", false);
		put(actions, "ginto_geldschrank_fire", 24, 1.0D, false, "", false);
		put(actions, "ginto_geldschrank_flick", 24, 1.0D, false, "", false);
		put(actions, "ginto_seele_schneider_draw", 9, 1.0D, false, "", false);
		put(actions, "ginto_seele_schneider_slash", 11, 1.0D, false, "", false);
		put(actions, "ginto_seele_schneider_finish", 10, 1.0D, false, "", false);
		put(actions, "ginto_wolke_throw", 11, 1.0D, false, "", false);
		put(actions, "ginto_wolke_stab", 15, 1.0D, false, "", false);
		put(actions, "ginto_wolke_recover", 12, 1.0D, false, "", false);
		put(actions, "ginto_sprenger_stab", 20, 1.0D, false, "", false);
		put(actions, "ginto_sprenger_hold", 20, 1.0D, true, "", false);
		put(actions, "ginto_sprenger_release", 18, 1.0D, false, "", false);
		put(actions, "ginto_ransotengai_cast", 22, 1.0D, false, "", false);
		put(actions, "ginto_ransotengai_kneel", 50, 1.0D, false, "", false);
		put(actions, "ginto_ransotengai_rise", 14, 1.0D, false, "", false);
		put(actions, "ginto_letzt_stil_cast", 28, 1.0D, false, "", false);
		put(actions, "ginto_letzt_stil_charge", 38, 1.0D, false, "", false);
		put(actions, "ginto_letzt_stil_release", 10, 1.0D, false, "", false);
		put(actions, "ginto_letzt_stil_end", 16, 1.0D, false, "", false);
		put(actions, "explode_kick", 22, 1.0D, false, "", false);
		put(actions, "explode_bombing_run_dash", 8, 1.0D, false, "", false);
		put(actions, "explode_bombing_run_frenzy", 21, 1.0D, false, "", false);
		put(actions, "explode_bombing_run_flip", 19, 1.0D, false, "", false);
		put(actions, "explode_bombing_run_miss", 8, 1.0D, false, "", false);
		put(actions, "explode_meltdown", 28, 1.0D, false, "", false);
		put(actions, "explode_pulverize_ready", 6, 1.0D, false, "", false);
		put(actions, "explode_pulverize_dash", 5, 1.0D, false, "", false);
		put(actions, "explode_pulverize_passes", 30, 1.0D, false, "", false);
		put(actions, "explode_pulverize_finish", 14, 1.0D, false, "", false);
		put(actions, "explode_midnight_lift", 20, 1.0D, false, "", false);
		put(actions, "explode_midnight_hover", 24, 1.0D, true, "", false);
		put(actions, "explode_midnight_release", 10, 1.0D, false, "", false);
		put(actions, "explode_midnight_end", 12, 1.0D, false, "", false);
		put(actions, "visionary_c", 18, 1.0D, false, "", false);
		put(actions, "visionary_c_enhanced", 22, 1.0D, false, "", false);
		put(actions, "visionary_c_limitless", 44, 1.0D, false, "", false);
		put(actions, "visionary_z", 22, 1.0D, false, "", false);
		put(actions, "visionary_z_enhanced", 24, 1.0D, false, "", false);
		put(actions, "visionary_z_limitless", 48, 1.0D, false, "", false);
		put(actions, "visionary_x_windup", 20, 1.0D, false, "", false);
		put(actions, "visionary_x_fire", 20, 1.0D, true, "", false);
		put(actions, "visionary_x_end", 12, 1.0D, false, "", false);
		put(actions, "visionary_g_pocket", 32, 1.0D, false, "", false);
		put(actions, "visionary_g_rush", 10, 1.0D, true, "", false);
		put(actions, "visionary_g_hit", 12, 1.0D, false, "", false);
		put(actions, "visionary_g_snap", 10, 1.0D, false, "", false);
		put(actions, "visionary_r", 52, 1.0D, false, "", false);
		put(actions, "visionary_r_limitless", 20, 1.0D, false, "", false);
		put(actions, "visionary_clone_summon", 16, 1.0D, false, "", false);
		put(actions, "visionary_clone_rush", 10, 1.0D, true, "", false);
		put(actions, "visionary_clone_latch", 10, 1.0D, false, "", false);
		put(actions, "visionary_clone_attach", 20, 1.0D, true, "", false);
		put(actions, "visionary_limitless_player", 226, 1.0D, false, "", false);
		put(actions, "deathdealing_gift_ball_throw", 38, 1.0D, false, "", false);
		put(actions, "deathdealing_hirenkyaku_first_teleport", 4, 1.0D, false, "", false);
		put(actions, "deathdealing_hirenkyaku_arrive", 4, 1.0D, false, "", false);
		put(actions, "deathdealing_gift_ball_deluxe_cast", 72, 1.0D, false, "", false);
		put(actions, "deathdealing_hasshein_transform", 448, 1.0D, false, "", false);
		put(actions, "deathdealing_gift_bad_cast", 42, 1.0D, false, "", false);
		put(actions, "deathdealing_gift_ring_ready", 8, 1.0D, false, "", false);
		put(actions, "deathdealing_gift_ring_throw", 15, 1.0D, false, "", false);
		put(actions, "deathdealing_gift_ring_recover", 17, 1.0D, false, "", false);
		put(actions, "deathdealing_quick_gift", 16, 1.0D, false, "", false);
		put(actions, "deathdealing_gift_bad_overdrive", 72, 1.0D, false, "", false);
		put(actions, "deathdealing_lethal_overdrive_raise", 112, 1.0D, false, "", false);
		put(actions, "visionary_limitless_clone", 150, 1.0D, false, "", false);
		put(actions, "visionary_cutscene_player", 226, 1.0D, false, "", false);
		put(actions, "visionary_cutscene_clone", 150, 1.0D, false, "", false);
		put(actions, "vollstandig_transform", 234, 1.0D, false, "", false);
		put(actions, "vollstandig_transform_deathdealing", 234, 1.0D, false, "", false);
		// These clips with a follow-up hold a loop afterwards, and because of their yume_ prefix
		// they are also seeked to the server clock.
		put(actions, "yume_point_blade", 30, 1.0D, false, "yume_point_blade_hold", false);
		put(actions, "yume_point_blade_hold", 60, 1.0D, true, "", false);
		put(actions, "yume_defeat", 30, 1.0D, false, "yume_defeat_hold", false);
		put(actions, "yume_defeat_hold", 60, 1.0D, true, "", false);
		put(actions, "yume_slash_ready", 10, 1.0D, false, "", false);
		put(actions, "yume_staggered", 10, 1.0D, false, "yume_staggered_hold", false);
		put(actions, "yume_staggered_hold", 20, 1.0D, true, "", false);
		put(actions, "tutorial_pick_up", 40, 1.0D, false, "", false);
		put(actions, "bonfire_sit_down", 40, 1.0D, false, "bonfire_sit_idle", false);
		put(actions, "bonfire_sit_idle", 80, 1.0D, true, "", false);
		put(actions, "bonfire_stand_up", 32, 1.0D, false, "", false);
		put(actions, "bonfire_kneel_down", 40, 1.0D, false, "bonfire_kneel_idle", false);
		put(actions, "bonfire_kneel_idle", 80, 1.0D, true, "", false);
		put(actions, "bonfire_kneel_rise", 32, 1.0D, false, "", false);
		put(actions, "meditate_sit_down", 26, 1.0D, false, "meditate_sit_loop", false);
		put(actions, "meditate_sit_loop", 80, 1.0D, true, "", false);
		put(actions, "meditate_sit_stand", 28, 1.0D, false, "", false);
		put(actions, "meditate_sit_break", 18, 1.0D, false, "", false);
		put(actions, "kneel_yield", 23, 1.0D, false, "kneel_yield_loop", false);
		put(actions, "kneel_yield_loop", 80, 1.0D, true, "", false);
		put(actions, "quincy_kneel", 28, 1.0D, false, "", false);
		put(actions, "quincy_kneel_receive", 28, 1.0D, false, "", false);
		put(actions, "quincy_kneel_drink", 32, 1.0D, false, "", false);
		// Added last, so any melee-profile animation that shares a name with an earlier entry
		// replaces its duration and speed.
		MeleeProfiles.animations().values().forEach(animation -> put(actions, animation.name(), animation.durationTicks(),
				animation.speed(), false, "", false));
		return Collections.unmodifiableMap(actions);
	}

	/**
	 * Suffixes are 1-based. Example: prefix "claws_melee_" with {11, 11, 15} creates claws_melee_1
	 * to claws_melee_3.
	 */
	private static void sequence(Map<String, ActionDefinition> actions, String prefix, int[] durations) {
		for (int i = 0; i < durations.length; i++)
			put(actions, prefix + (i + 1), durations[i], 1.0D, false, "", false);
	}

	/**
	 * Put replaces any earlier definition with the same name, so the last call for a name wins.
	 */
	private static void put(Map<String, ActionDefinition> actions, String name, int duration, double speed, boolean loop,
			String followup, boolean aiming) {
		actions.put(name, new ActionDefinition(duration, speed, loop, followup, aiming));
	}

	/**
	 * Raw per-frame readings gathered by capture. namedDuration −1 and namedSpeed 0 mean "use the
	 * table". bowShootToken 0 means no shot has been reported.
	 */
	record Signals(Family family, long tick, boolean swinging, int swingTick, boolean charging, long bowShootToken,
			String namedAction, long namedStart, long namedToken, int namedDuration, double namedSpeed, boolean namedLoop,
			boolean blocked, boolean alive, boolean moving, boolean sprinting, float pitch, boolean askinBow) {
	}

	/**
	 * Per-player memory between frames, changed only through advance. serial is incremented each
	 * time a new Action instance is installed and becomes the Input's actionToken, which makes
	 * updateActions restart the clip.
	 */
	static final class CaptureState {
		private Family family = Family.DEFAULT;
		/**
		 * The tick of the previous advance call; it starts at Long.MIN_VALUE so the first call can
		 * never look rewound.
		 */
		private long lastTick = Long.MIN_VALUE;
		private boolean wasSwinging;
		private int lastSwingTick;
		private boolean wasCharging;
		private long lastShootToken;
		/**
		 * The last accepted named token and name; a named action is only taken again when one of
		 * them changes, apart from the clock-clip exceptions.
		 */
		private long lastNamedToken = Long.MIN_VALUE;
		private String lastNamedAction = "";
		/**
		 * The tick of the last local combo swing; gaps of more than 30 ticks reset combo to the
		 * first clip.
		 */
		private long lastComboTick = Long.MIN_VALUE;
		private int combo;
		/**
		 * Incremented every time a named action is accepted, and passed to action() as shotIndex
		 * to cycle the starrk_shoot poses.
		 */
		private int shot;
		private long serial;
		private Action active;
		/**
		 * True while active came from a named source, not from a local swing, charge or recovery.
		 */
		private boolean namedActive;
		private boolean wasMoving;
		private boolean wasRunning;
		/**
		 * True while a sprint that began from standing still continues; it is exposed through
		 * Input.runFromIdle.
		 */
		private boolean runFromIdle;
		private boolean skipIdleStart;

		/** A running Pantera clip survives a family change while it is still the named action. */
		private boolean continuesAcrossFamily(Signals input) {
			// The tick must not move backwards at all, not even by less than the rewind threshold,
			// and the running clip must be a Pantera clip that is still named this frame.
			return input.alive() && input.tick() >= lastTick && input.family() != family && active != null
					&& isPanteraClip(active.name()) && active.name().equals(cleanAction(input.namedAction()));
		}

		/**
		 * Resets state on rewind, family change or death, then retires the active action once its
		 * window ends (chaining katana and greatsword recoveries), accepts a new named action, or
		 * starts local charge, release and combo clips. It then records this frame's readings and
		 * returns the Input.
		 */
		Input advance(Signals input) {
			boolean rewound = input.tick() + CLOCK_SYNC_STEP_BACK_TICKS < lastTick;
			// This reset runs before any new action is considered, so the first frame in a new
			// family never inherits the old combo or charge.
			if ((rewound || input.family() != family || !input.alive()) && !continuesAcrossFamily(input)) {
				// Leaving the katana for empty hands plays the katana recovery to idle.
				Action departing = active;
				boolean leavingKatana = input.alive() && !rewound && family == Family.KATANA
						&& input.family() != Family.KATANA
						&& (input.family() == Family.DEFAULT || input.family() == Family.UNARMED)
						&& departing != null && isKatanaAction(departing.name());
				// Example: leaving shikai_combo_3_to_fresh_walk splits at "_to_" and gives
				// shikai_combo_3_to_idle, starting now. A katana slash without that suffix becomes
				// name + "_to_idle", and if that name is not in the table, action() returns null
				// and nothing plays.
				active = leavingKatana
						? action(departing.name().split("_to_")[0] + "_to_idle", input.tick(), -1, 0D, false, 0)
						: null;
				if (active != null)
					serial++;
				combo = 0;
				wasCharging = false;
				// On a plain family change, the named-action memory is kept, so the same
				// still-reported named action is not accepted again. A rewind or death forgets it.
				if (rewound || !input.alive()) {
					wasSwinging = false;
					lastNamedToken = Long.MIN_VALUE;
					lastNamedAction = "";
				}
				namedActive = false;
				skipIdleStart = false;
			}
			family = input.family();
			if (!input.alive())
				return Input.IDLE;
			if (input.moving() && input.sprinting() && !wasRunning)
				runFromIdle = !wasMoving;
			if (!input.moving() || !input.sprinting())
				runFromIdle = false;
			if (input.moving())
				skipIdleStart = false;
			String named = cleanAction(input.namedAction());
			if (active != null && isKatanaRecovery(active.name()) && family == Family.KATANA) {
				// Katana recoveries follow the current movement state while they play.
				String selected = active.name().split("_to_")[0] + "_to_" + recoveryDestination(input);
				if (!selected.equals(active.name())) {
					// The swapped recovery keeps the original start tick, so it stays in the same
					// timing window, and serial changes so the new clip restarts.
					active = action(selected, active.startTick(), -1, 0D, false, 0);
					serial++;
				}
			}
			// A local bow draw or hold keeps playing while the charge is held.
			boolean heldLocalBow = !namedActive && input.charging() && active != null
					&& (active.name().equals("bowdraw") || active.name().equals("bowhold")
							|| active.name().equals("uryu_bow_draw") || active.name().equals("uryu_bow_hold"));
			// Expiry is only checked once the start tick has been reached, so an action scheduled
			// ahead is not retired early.
			if (active != null && !heldLocalBow && input.tick() >= active.startTick() && !active.active(input.tick())) {
				String finished = active.name();
				if (family == Family.KATANA && isShikaiAttack(finished)) {
					active = recovery(active, input);
					// If a frame gap has already carried the tick past the recovery's window too,
					// the recovery is dropped at once.
					if (!active.active(input.tick())) {
						active = null;
						namedActive = false;
					}
					serial++;
				} else if (!namedActive && finished.equals("greatsword_3")) {
					active = action("greatsword_3_recovery", input.tick(), -1, 0D, false, 0);
					serial++;
				} else {
					// After the greatsword recovery, the stance idle skips its intro clip until
					// the player moves again.
					if (finished.equals("greatsword_3_recovery"))
						skipIdleStart = true;
					active = null;
					namedActive = false;
				}
			}
			// A blocked ability clears any action and the else-if chain is skipped, so no named
			// action is accepted this frame.
			if (input.blocked()) {
				active = null;
				namedActive = false;
			} else if (!named.isEmpty() && (input.namedToken() != lastNamedToken || !named.equals(lastNamedAction)
					|| !namedActive && isServerClockClip(named)
					|| !namedActive && isLosLobosClip(named))) {
				Action received = action(named, input.namedStart(), input.namedDuration(), input.namedSpeed(),
						input.namedLoop(), shot++);
				lastNamedToken = input.namedToken();
				lastNamedAction = named;
				if (received != null && family == Family.KATANA && isShikaiAttack(received.name())
						&& input.tick() >= received.startTick() + received.durationTicks())
					// A Shikai attack that has already ended goes straight to its recovery.
					received = recovery(received, input);
				// A named action is only installed inside its active window; a late or future one
				// leaves the current active action untouched.
				if (received != null && received.active(input.tick())) {
					active = received;
					namedActive = true;
					serial++;
				}
			} else if (namedActive && named.isEmpty()) {
				active = null;
				namedActive = false;
			}
			// Local clips only start when no named action is playing, so server or ability clips
			// always take priority.
			if (!input.blocked() && !namedActive) {
				if (input.charging()) {
					// A new draw starts when charging begins, or when nothing is active, for
					// example after a named clip ended mid-charge.
					if (!wasCharging || active == null) {
						active = action(family == Family.QUINCY_BOW ? "uryu_bow_draw" : "bowdraw",
								input.tick(), -1, 0D, false, 0);
						serial++;
					}
				} else if (!wasCharging && (family == Family.QUINCY_BOW
						|| input.bowShootToken() == 0L || input.bowShootToken() == lastShootToken)) {
					// Families without server melee get their local swing combo here.
					if (!usesServerMelee(family) && input.swinging() && (!wasSwinging || input.swingTick() < lastSwingTick)) {
						// Example: a last combo swing at tick 100 followed by a swing at tick 131
						// is more than 30 ticks later, so the combo restarts at the first clip; a
						// swing at tick 130 continues the sequence.
						if (lastComboTick == Long.MIN_VALUE || input.tick() - lastComboTick > 30L)
							combo = 0;
						// combo is incremented even when no clip results, so the position in the
						// sequence still advances.
						String clip = comboClip(family, combo++);
						if (!clip.isEmpty()) {
							active = action(clip, input.tick(), -1, 0D, false, 0);
							lastComboTick = input.tick();
							serial++;
						}
					}
				} else {
					// A shot or release replaces the current action at once, whether it was a draw
					// or a hold.
					active = action(family == Family.QUINCY_BOW ? "uryu_bow_release" : "bowshoot",
							input.tick(), -1, 0D, false, 0);
					serial++;
				}
			}
			// The readings are stored only after all decisions, so every comparison above sees the
			// previous frame's values.
			lastTick = input.tick();
			wasSwinging = input.swinging();
			lastSwingTick = input.swingTick();
			wasCharging = input.charging();
			lastShootToken = input.bowShootToken();
			wasMoving = input.moving();
			wasRunning = input.moving() && input.sprinting();
			// The token is serial when the action is unchanged. A bow phase mixes in the phase's
			// start tick, so each phase restarts. Example: serial 7 with a phase starting at 205
			// gives 31 × 7 + 205 = 422.
			Action rendered = bowPhase(active, input.tick());
			long renderToken = rendered == active ? serial : 31L * serial + rendered.startTick();
			// The blocked flag becomes compatibilityAbilityActive, which also disables the weapon
			// stance through ownsWeaponStance.
			return new Input(family, rendered, renderToken, runFromIdle, skipIdleStart, input.pitch(),
					input.blocked(), input.askinBow());
		}
	}

	/** Replaces a bow-combo action with the phase clip sampled at the given tick. */
	static Action bowPhase(Action action, long tick) {
		if (action == null)
			return null;
		// A null frame means the action is not a bow-combo clip, so it is returned unchanged,
		// keeping reference equality for the token check in advance.
		QuincyBowComboTiming.Frame frame = QuincyBowComboTiming.sampleClip(action.name(), tick - action.startTick());
		if (frame == null)
			return action;
		// The phase clip starts at the action's start plus the phase offset, always at speed 1.0,
		// without looping or aiming.
		return new Action(frame.clip(), action.startTick() + frame.offsetTicks(), frame.durationTicks(), 1.0D, false, "", false);
	}

	/**
	 * The index wraps with floorMod, so it cycles without bounds checks. Example: KATANA index 7
	 * gives floorMod(7, 5) + 1 = 3, which is shikai_combo_3. Staff and greatsword take their clips
	 * from the KatanaMelee slash lists, and any other family gets "".
	 */
	static String comboClip(Family family, int index) {
		return switch (family) {
			case UNARMED -> "punch_" + (Math.floorMod(index, 4) + 1);
			case STAFF -> KatanaMelee.STAFF.slashes().get(
					Math.floorMod(index, KatanaMelee.STAFF.slashes().size())).clip();
			case KATANA -> "shikai_combo_" + (Math.floorMod(index, 5) + 1);
			case GREATSWORD -> KatanaMelee.GREATSWORD.slashes().get(
					Math.floorMod(index, KatanaMelee.GREATSWORD.slashes().size())).clip();
			case SAKANADE -> switch (Math.floorMod(index, 4)) {
				case 0 -> "sakanadae_melee_1";
				case 1 -> "sakanadae_melee_2";
				case 2 -> "sakanade_melee_3";
				default -> "sakanade_melee_4";
			};
			case DUAL_WIELD -> "dualwield_melee_" + (Math.floorMod(index, 3) + 1);
			case TIBURON -> "tiburon_melee_" + (Math.floorMod(index, 4) + 1);
			case LOS_LOBOS_SWORDS -> "loslobos_melee_" + (Math.floorMod(index, 3) + 1);
			default -> "";
		};
	}
}
