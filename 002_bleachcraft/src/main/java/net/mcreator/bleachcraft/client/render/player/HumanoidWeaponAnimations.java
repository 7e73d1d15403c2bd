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
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMoves;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaUtils;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoUtils;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMoves;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMoves;
import net.mcreator.bleachcraft.ability.shinso.ShinsoUtils;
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
import net.mcreator.bleachcraft.client.render.shinso.ShinsoClipClock;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

import org.jspecify.annotations.Nullable;

/**
 * Static members capture and classify; an instance serves as one animation controller's predicate
 * and remembers only which action it last handed to that controller.
 */
public final class HumanoidWeaponAnimations {
	/**
	 * Per-player capture state. Weak keys let a player entity that is no longer referenced
	 * elsewhere drop its state. The synchronized wrapper guards single calls such as
	 * computeIfAbsent, but iterating its key set must hold the map's lock, which removePlayer and
	 * clearEntity do.
	 */
	private static final Map<AbstractClientPlayer, CaptureState> CAPTURES = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Built once at class load by createActions; keys are cleaned clip names and the map cannot be
	 * modified afterwards.
	 */
	private static final Map<String, ActionDefinition> ACTIONS = createActions();
	// How far the game clock may step back before a capture counts as rewound.
	static final long CLOCK_SYNC_STEP_BACK_TICKS = 100;

	/**
	 * Token and name of the action last given to this controller; Long.MIN_VALUE and the empty
	 * name mean none, so the first action seen is treated as new.
	 */
	private long lastActionToken = Long.MIN_VALUE;
	private String lastActionName = "";

	static final double CLAWS_WALK_GROUND_BPS = 2.8363;
	static final double CLAWS_RUN_GROUND_BPS = 4.819;
	/**
	 * Multipliers on the fallback gait speed for the claws family: locomotionSpeed uses the run
	 * one in RUN mode and the walk one in IDLE and WALK.
	 */
	static final double CLAWS_WALK_STRIDE = 1.523111095441244;
	static final double CLAWS_RUN_STRIDE = 1.1662170574808053;

	/**
	 * Stance set per weapon: an intro clip played once before the idle loop, then idle, walk and
	 * run loops. An empty idle name means the family has no stance of its own, so ownsWeaponStance
	 * is false and the fallback locomotion plays; an empty intro means the idle loop starts at
	 * once.
	 */
	public enum Family {
		DEFAULT("", "", "", ""), UNARMED("", "", "", ""), STAFF("", "staff_stance_idle", "staff_stance_walk", "staff_stance_run"), BOW("", "", "", ""), HAKUDA("", "yoru_stance_idle", "yoru_walk", "yoru_run"), CANDICE("", "cand_stance_idle", "yoru_walk", "yoru_run"), QUINCY_BOW("", "uryu_bow_locomotion_idle", "uryu_bow_locomotion_walk", "uryu_bow_locomotion_run"), KATANA("", "katana_stance_idle", "katana_stance_walk", "katana_stance_run"), GREATSWORD("", "greatsword_stance_idle", "greatsword_stance_walk", "greatsword_stance_run"), SAKANADE("", "sakanade_idle", "sakanade_walk", "sakanade_run"), DUAL_WIELD("", "dualwield_idle", "dualwield_walk", "dualwield_run"), CLAWS("", "claws_idle", "claws_walk", "claws_run"), TIBURON("", "tiburon_idle", "tiburon_walk", "tiburon_run"), STARRK("", "starrk_idle_loop", "starrk_walk", "starrk_run"), LOS_LOBOS_SWORDS("", "loslobos_swords_idle", "loslobos_swords_walk", "loslobos_swords_run"), HOZUKI_SPEAR("", "hozuki_spear_idle", "hozuki_spear_walk", "hozuki_spear_run"), HOZUKI_SPLIT("", "hozuki_split_idle", "hozuki_split_walk", "hozuki_split_run"), HOZUKI_BANKAI("", "hozuki_bankai_idle", "hozuki_bankai_walk", "hozuki_bankai_run"), SHINSO("", "shinso_idle", "shinso_walk", "shinso_run"), TIGRE("", "tigre_idle", "stowed_walk", "stowed_run"), GIRALDA("", "giralda_idle", "giralda_idle", "giralda_idle"), // single resting pose for every gait
		MURCIELAGO("", "murcielago_idle", "stowed_walk", "stowed_run"), MURCIELAGO_LANCE("", MurcielagoMoves.Move.LANCE_READY.clip, "stowed_walk", "stowed_run"), AK47("ak_idle_start", "ak_idle_loop", "ak_walk", "ak_run"), GARAND("garand_idle_start", "garand_idle_loop", "garand_walk", "garand_run"), VSS("vss_idle_start", "vss_idle_loop", "vss_walk", "vss_run"), GLOCK("pistol_idle_start", "pistol_idle_loop", "pistol_walk", "pistol_run"), DUAL_GLOCK("pistol_dual_idle_start", "pistol_dual_idle_loop", "pistol_dual_walk", "pistol_dual_run");

		final String idleStart;
		final String idle;
		final String walk;
		final String run;

		Family(String idleStart, String idle, String walk, String run) {
			this.idleStart = idleStart;
			this.idle = idle;
			this.walk = walk;
			this.run = run;
		}
	}

	/**
	 * Per-frame result of capture for one player. actionToken changes whenever a new clip
	 * occurrence should restart, runFromIdle and skipIdleStart shape the gait start, and
	 * compatibilityAbilityActive is set when an ability animation was blocked, which also takes
	 * stance ownership away.
	 */
	public record Input(Family family, Action action, long actionToken, boolean runFromIdle, boolean skipIdleStart, float aimPitchDegrees, boolean compatibilityAbilityActive, boolean askinBow) {

		/**
		 * Owns neither stance nor action: DEFAULT has an empty idle name and the action is null.
		 */
		public static final Input IDLE = new Input(Family.DEFAULT, null, 0, false, false, 0F, false, false);

		/**
		 * Replaces a null family with DEFAULT so callers can read family().idle without a null
		 * check.
		 */
		public Input {
			family = family == null ? Family.DEFAULT : family;
		}
	}

	/**
	 * One clip occurrence. startTick is a game-clock tick, durationTicks bounds the active window,
	 * speed is the playback multiplier, followup names a clip looped after this one, and aiming
	 * marks gun and bow poses.
	 */
	public record Action(String name, long startTick, int durationTicks, double speed, boolean loop, String followup, boolean aiming) {
		/**
		 * Half-open window from startTick: with start 100 and duration 18 the action is active on
		 * ticks 100 to 117 and inactive at 118; ticks before the start, and any zero or negative
		 * duration, are never active.
		 */
		boolean active(long tick) {
			long elapsed = tick - startTick;
			return elapsed >= 0 && elapsed < durationTicks;
		}

		/**
		 * Builds the GeckoLib chain for this clip. The followup case is tested first, so a clip
		 * with a followup plays once and then loops the followup even if it belongs to a holding
		 * set. The order of the remaining tests only matters for which return is taken; every
		 * holding case yields the same chain.
		 */
		RawAnimation animation() {
			RawAnimation animation = RawAnimation.begin();
			if (!followup.isEmpty())
				return animation.thenPlay(name).thenLoop(followup);
			// Holding matters because expiry is decided by CaptureState, not by the clip: the
			// final pose stays until advance clears or replaces the action, and these clips hold
			// even when their loop flag is set.
			if (isServerMeleeAction(name) || isKendoAction(name))
				return animation.thenPlayAndHold(name);
			if (ZangetsuClips.holdsLastPose(name))
				return animation.thenPlayAndHold(name);
			// Non-looping ability clips hold their final pose until the action is replaced.
			if (isTiburonClip(name))
				return animation.thenPlayAndHold(name);
			if (isPanteraClip(name))
				return animation.thenPlayAndHold(name);
			// From here on, a looping clip of these sets falls through and loops instead of
			// holding.
			if (isHozukiClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			if (isShinsoClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			if (isTigreClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			if (isGiraldaClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			if (isMurcielagoClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			if (isLosLobosClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			if (isHollowArtsClip(name) || isGrimmjowBrawlClip(name))
				return animation.thenPlayAndHold(name);
			if (isKidoClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			if (isResReleaseClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			if (isMeditationClip(name) && !loop)
				return animation.thenPlayAndHold(name);
			// Any other clip loops when flagged and otherwise plays once; this includes looping
			// clips of the conditional hold sets above.
			return loop ? animation.thenLoop(name) : animation.thenPlay(name);
		}
	}

	/**
	 * Called per player to produce the weapon Input. Order matters: the family comes from items
	 * and variables, a melee selection may override it, then Hozukimaru, Shinso and NPC gait
	 * adjust it; the named action comes from an ability, else the ranged client, and is then
	 * replaced by server melee or cleared by a guard or Quincy charge before CaptureState turns it
	 * into an Action.
	 */
	public static Input capture(AbstractClientPlayer player) {
		// Without a player or level there is no clock to time clips against, so nothing is owned.
		if (player == null || player.level() == null)
			return Input.IDLE;
		// Denreishinki and Daten equipment take over the avatar: no weapon layer.
		if (DenreishinkiClient.isEquipped(player.getUUID()) || DatenClient.isEquipped(player.getUUID()))
			return Input.IDLE;
		// Created lazily on first capture and reused every frame, so the tick and token history
		// carries over between calls.
		CaptureState state = CAPTURES.computeIfAbsent(player, ignored -> new CaptureState());
		// The game time is the clock for every start tick compared here and in CaptureState.
		long tick = player.level().getGameTime();
		// Both hands prefer the cached drawn weapon slot, so a drawn weapon decides the family
		// even when the real hand holds something else.
		ItemStack main = displayedMainHand(player);
		ItemStack offhand = displayedOffhand(player);
		var variables = BleachcraftModVariables.get(player);
		// Without mod variables every string is empty and every flag false, so only the held items
		// decide. Each transformation counts as active while either its active flag or its
		// transform-visuals flag is set; Murcielago's lance comes from the local cast record at
		// this tick.
		Family family = resolveFamily(describe(main), describe(offhand),
				variables == null ? "" : variables.Race, variables == null ? "" : variables.CurrentShikai, variables == null ? "" : variables.CurrentResurreccion, variables != null && variables.LosLobosActive, variables != null && variables.LosLobosSwordMode, variables != null && (variables.PanteraActive || variables.PanteraTransformVisuals), variables != null && variables.TiburonActive, variables != null && (variables.TigreActive || variables.TigreTransformVisuals), variables != null && (variables.GiraldaActive || variables.GiraldaTransformVisuals), variables != null && (variables.MurcielagoActive || variables.MurcielagoTransformVisuals), MurcielagoClientCasts.lanceHeld(player.getId(), tick));
		// A held-weapon melee profile wins; only when none resolves is an empty-handed NPC puppet
		// given a profile from the action it plays.
		MeleeWeaponResolver.Selection meleeSelection = MeleeWeaponResolver.resolve(player, main, offhand);
		if (meleeSelection == null)
			meleeSelection = npcMeleeSelection(player, main, offhand);
		// Both NPC passes return the selection unchanged unless the main hand is that weapon, a
		// puppet plays an action the current profile rejects, and a matching profile accepts it.
		meleeSelection = npcHozukiSelection(player, main, offhand, meleeSelection);
		meleeSelection = npcShinsoSelection(player, main, offhand, meleeSelection);
		// A melee profile overrides the resolved family, except that unarmed melee keeps a
		// Murcielago family.
		if (meleeSelection != null)
			family = meleeSelectionFamily(family, meleeSelection.profile().family());
		// Hozukimaru's form follows the item's bankai state and the split flag.
		if (isHozukiFamily(family) || HozukimaruUtils.isHozukimaru(main))
			family = hozukiFamily(HozukimaruUtils.isBankai(main), HozukimaruState.split(player));
		// A Shinso item resolved as KATANA, for example through a katana melee profile, still gets
		// its own Shinso stance.
		if (family == Family.KATANA && ShinsoUtils.isShinso(main))
			family = Family.SHINSO;
		// Empty-handed NPC stand-ins may use a Hakuda gait.
		if ((family == Family.UNARMED || family == Family.DEFAULT) && main.isEmpty()) {
			// Only reached when the hands are empty and no stance was found; a real player yields
			// null here and keeps its family.
			Family npcGait = hakudaNpc(player);
			if (npcGait != null)
				family = npcGait;
		}
		// Ability animation active at this tick, looked up by entity id.
		VisionaryAnimationClient.Entry ability = VisionaryAnimationClient.getActiveState(player.getId(), tick);
		if (ability != null && HumanoidAbilityLayer.layered(ability.animationName))
			ability = null; // head/arm-scoped animation: the body family animates normally
		// With no ability the ranged animation client supplies name and start; with an ability its
		// entry does.
		String named = ability == null ? QuincyRangedAnimationClient.currentAnimation(player.getId()) : ability.animationName;
		long namedStart = ability == null ? QuincyRangedAnimationClient.startGameTime(player.getId()) : ability.startGameTime;
		// Difference between the reported start and the locally recorded cast start, used to keep
		// the ability's end tick fixed.
		long castShift = 0L;
		if (ability != null) {
			// Prefer a locally known cast start when it is close to the reported one.
			long castStart = murcielagoCastStart(player.getId(), cleanAction(named),
					giraldaCastStart(player.getId(), cleanAction(named),
							tigreCastStart(player.getId(), cleanAction(named), namedStart)));
			// Example: reported start 1000 and local start 990 give a shift of 10; the start
			// becomes 990 and the duration grows by 10, so the clip still ends at 1000 plus the
			// reported duration. A later local start gives a negative shift and shrinks the
			// duration instead.
			castShift = namedStart - castStart;
			namedStart = castStart;
		}
		// Ability tokens are derived from the adjusted start and the name, so a recast at another
		// tick or a different clip yields a new token while repeated frames of one cast keep the
		// same one.
		long namedToken = ability == null ? QuincyRangedAnimationClient.currentToken(player.getId()) : 31L * namedStart + named.hashCode();
		// -1 and any negative reported duration make action() use the table duration; a
		// non-negative one is shifted and clamped to at least 1 tick.
		int namedDuration = ability == null ? -1 : (ability.durationTicks >= 0 ? (int) Math.max(1, ability.durationTicks + castShift) : ability.durationTicks);
		// A speed of 0 is not positive, so action() falls back to the table speed for ranged
		// clips.
		double namedSpeed = ability == null ? 0D : ability.animationSpeed;
		boolean namedLoop = ability != null && ability.forceLoop;
		// Server melee families take their named action from the melee combat state.
		if (usesServerMelee(family) && ability == null) {
			MeleeCombatClient.Action melee = meleeSelection == null ? null : MeleeCombatClient.action(player.getUUID());
			if (melee != null && !acceptsMeleeAction(meleeSelection.profile(), melee.name()))
				melee = null;
			named = melee == null ? "" : melee.name();
			// Long.MIN_VALUE marks no start; with an empty name CaptureState never builds an
			// Action from it.
			namedStart = melee == null ? Long.MIN_VALUE : melee.startGameTime();
			namedToken = melee == null ? 0L : melee.token();
			namedDuration = melee == null ? -1 : melee.durationTicks();
			// Speed 1 when no melee action plays; named melee clips never loop here.
			namedSpeed = melee == null ? 1D : melee.speed();
			namedLoop = false;
		}
		// An active weapon guard suppresses named actions.
		if (WeaponGuardClient.action(player.getUUID()) != null) {
			// The name is emptied but the start is left as is; the empty name alone is what
			// CaptureState acts on.
			named = "";
			namedToken = 0L;
			namedDuration = -1;
		}
		// An ability whose clip the table does not know is blocked: CaptureState drops its action
		// and the Input reports compatibilityAbilityActive, releasing the weapon stance too. This
		// includes an ability whose name a weapon guard has just emptied, since the empty name is
		// not in the table.
		boolean blocked = ability != null && !isSupportedAction(named);
		// Reads as (non-Quincy-bow family and a mod charge animation) or (using an item with the
		// bow use animation), so a vanilla bow draw counts as charging in any family.
		boolean charging = family != Family.QUINCY_BOW && QuincyM1ChargeClient.isAnimationCharge(player) || player.isUsingItem() && player.getUseItem().getUseAnimation() == ItemUseAnimation.BOW;
		// While a Quincy bow charges, a named bow combo stage is suppressed so the local draw
		// keeps playing.
		if (family == Family.QUINCY_BOW && charging && QuincyBowComboTiming.stage(named) >= 0) {
			named = "";
			namedToken = 0L;
		}
		// Horizontal displacement since the previous tick.
		double dx = player.getX() - player.xo;
		double dz = player.getZ() - player.zo;
		// A squared distance above 1.6e-05 means more than 0.004 blocks per tick; vertical motion
		// is ignored.
		boolean moving = dx * dx + dz * dz > 1.6e-05;
		// Snapshot of everything the state machine needs; the last flag marks the Askin spirit bow
		// by item id for aim selection.
		Input captured = state.advance(new Signals(family, tick, player.swinging, player.swingTime, charging, QuincyM1ChargeClient.getShootToken(player), named, namedStart, namedToken, namedDuration, namedSpeed, namedLoop, blocked, player.isAlive(), moving, DefaultHumanoidLocomotion.runRequested(player), player.getXRot(), "bleachcraft:bow_spirit_askin".equals(QuincyRangedWeaponProfiles.itemId(main))));
		// Quincy bow output is rerouted by EromielBowClips depending on what the main hand holds;
		// other families pass through unchanged.
		return family == Family.QUINCY_BOW ? EromielBowClips.route(captured, EromielBowClips.holds(main)) : captured;
	}

	/**
	 * Controller predicate run per animation frame. It reads the Input stored on the render state,
	 * stops the controller when there is no action, and otherwise sets blend length and speed,
	 * restarts the clip when a new occurrence arrives and seeks timed clips to the shared clock.
	 */
	public PlayState updateActions(AnimationTest<HumanoidPlayerAnimatable> test) {
		Input input = test.renderState() instanceof HumanoidPlayerGeoRenderState state ? state.weaponInput() : Input.IDLE;
		// Resetting the tracking means the next action that arrives is treated as new and
		// restarted even if its token matches the previous one.
		if (!ownsAuthoredAction(input)) {
			lastActionToken = Long.MIN_VALUE;
			lastActionName = "";
			return PlayState.STOP;
		}
		Action action = input.action();
		RawAnimation animation = action.animation();
		boolean melee = isServerMeleeAction(action.name());
		// Blend length depends on the clip; melee and most ability clips cut in with no blend.
		test.controller().setTransitionTicks(transitionTicks(action.name(), melee));
		// A new token or name is a new occurrence; if the same chain is already current it must be
		// restarted explicitly, since setting an identical animation does not restart it.
		if (lastActionToken != input.actionToken() || !lastActionName.equals(action.name())) {
			if (test.isCurrentAnimation(animation) && test.controller() instanceof SmoothAnimationController<?> smooth)
				smooth.restartAnimation(animation);
			lastActionToken = input.actionToken();
			lastActionName = action.name();
		}
		test.controller().setAnimationSpeed(action.speed());
		// Clips timed by the shared game clock rather than free playback.
		boolean heldNpcClip = isServerClockClip(action.name());
		// A negative timeline time for the current clock clip is cleared by restarting before the
		// seek below.
		if (heldNpcClip && test.isCurrentAnimation(animation) && test.controller().getCurrentTimelineTime() < 0
				&& test.controller() instanceof SmoothAnimationController<?> smooth) {
			smooth.restartAnimation(animation);
		}
		test.setAnimation(animation);
		// Server-clocked clips seek to the time elapsed on the shared game clock.
		if (heldNpcClip && test.controller() instanceof SmoothAnimationController<?> smooth
				&& test.renderState() instanceof HumanoidPlayerGeoRenderState state) {
			// Elapsed game ticks times speed over 20 ticks per second. Example: start 1000, render
			// time 1030 and speed 1 give 1.5 seconds; a render time before the start clamps to 0.
			// Anchored cutscene clips pass true to the seek.
			double clockSeconds = Math.max(0D, state.animationGameTime - action.startTick()) * action.speed() / 20D;
			smooth.seekHeldActionToSeconds(clockSeconds, isAnchoredCutsceneClip(action.name()));
		}
		// Ability-style clips that are driven by time seeks; Hozukimaru and Shinso clips join only
		// when they were not already seeked as clock clips above.
		boolean tiburonMove = !melee && (isTiburonClip(action.name()) || isPanteraClip(action.name())
				|| isLosLobosClip(action.name()) || isHollowArtsClip(action.name()) || isKidoClip(action.name()) || isTigreClip(action.name()) || isGiraldaClip(action.name()) || isMurcielagoClip(action.name()) || isGrimmjowBrawlClip(action.name()) || isUnderbellyClip(action.name()) || isZombieClip(action.name())
				|| (isHozukiClip(action.name()) || isShinsoClip(action.name())) && !heldNpcClip);
		// Melee, these ability clips and Eromiel bow shots are driven by explicit seeks rather
		// than free playback; the branch order below picks the seek style.
		if ((melee || tiburonMove || EromielBowClips.isShot(action.name())) && test.controller() instanceof SmoothAnimationController<?> smooth && test.renderState() instanceof HumanoidPlayerGeoRenderState state) {
			// Same clock arithmetic as above; Shinso clips are remapped by ShinsoClipClock.
			double seconds = clipSeconds(state.id, action, Math.max(0D, state.animationGameTime - action.startTick()) * action.speed() / 20D);
			// Looping ability clips use the held seek; shikai combos convert clock time to
			// authored time through SwordVisualTiming; other ability clips and upper-body clips
			// seek by token; bow shots take the draw pose's time; remaining melee clips are
			// synchronized.
			if (tiburonMove && action.loop())
				smooth.seekHeldActionToSeconds(seconds);
			else if (action.name().startsWith("shikai_combo_"))
				smooth.seekSwordActionToSeconds(input.actionToken(), action.name(), SwordVisualTiming.authoredSeconds(action.name(), seconds));
			else if (tiburonMove)
				smooth.seekSwordActionToSeconds(input.actionToken(), action.name(), seconds);
			else if (EromielBowClips.isShot(action.name())) {
				// The bow's draw frame decides the shot clip's time when both refer to the same
				// source clip.
				SpiritBowDrawAnimation.Frame frame = QuincyBowShootingPose.capture(state);
				smooth.seekSwordActionToSeconds(input.actionToken(), action.name(), bowActionSeconds(action.name(), seconds, frame));
			}
			else if (layersUpperBodyOverGait(action.name()))
				smooth.seekSwordActionToSeconds(input.actionToken(), action.name(), seconds);
			else
				smooth.synchronizeActionToSeconds(input.actionToken(), action.name(), seconds);
		}
		// CONTINUE keeps the controller running this action.
		return PlayState.CONTINUE;
	}

	/** Minecraft-tick blend length entering an action clip. */
	public static int transitionTicks(String action, boolean melee) {
		// Melee clips and Eromiel bow shots cut in with no blend.
		if (melee || EromielBowClips.isShot(action))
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
		if (isHozukiClip(action))
			return 0;
		if (isShinsoClip(action))
			return 0;
		if (isTigreClip(action))
			return 0;
		if (isGiraldaClip(action))
			return 0;
		if (isMurcielagoClip(action))
			return 0;
		// The listed release and impact clips below also cut in at 0; Licht Regen's landing and
		// recovery clips blend over 3 ticks.
		if (action.equals("underbelly_opium_release") || action.equals("underbelly_blind_spot_release"))
			return 0;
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
		// Licht Schild recovery blends over 5 ticks; every other clip gets 2.
		return action.equals("heilig_licht_schild_recover") ? 5 : 2;
	}

	/**
	 * Returns the draw pose's time when the shot's source clip is the clip that pose samples, so
	 * shot and draw agree. Otherwise uryu_bow_draw is capped at 1.5 seconds: fallback 2.3 becomes
	 * 1.5, fallback 0.8 stays 0.8; other sources keep the fallback.
	 */
	static double bowActionSeconds(String action, double fallback, SpiritBowDrawAnimation.Frame frame) {
		String source = EromielBowClips.source(action);
		if (source.equals(frame.clip()))
			return frame.seconds();
		return source.equals("uryu_bow_draw") ? Math.min(fallback, 1.5D) : fallback;
	}

	/** Empty-handed NPC puppets take their melee profile from the action they play. */
	private static MeleeWeaponResolver.Selection npcMeleeSelection(AbstractClientPlayer player, ItemStack main, ItemStack offhand) {
		if (main != null && !main.isEmpty()) return null; // held weapon wins
		MeleeCombatClient.Action action = MeleeCombatClient.action(player.getUUID());
		if (action == null || !HumanoidNpcPuppets.isPuppet(player)) return null;
		// The profile is looked up by the action's own name; an unknown name yields no selection.
		// The selection's main hand is empty and a null offhand becomes EMPTY.
		MeleeProfile profile = MeleeProfiles.profileOf(action.name());
		return profile == null ? null : new MeleeWeaponResolver.Selection(profile, ItemStack.EMPTY, offhand == null ? ItemStack.EMPTY : offhand, false);
	}

	/** NPC puppets holding Hozukimaru get a Hozukimaru profile that accepts their current action. */
	private static MeleeWeaponResolver.Selection npcHozukiSelection(AbstractClientPlayer player, ItemStack main, ItemStack offhand, MeleeWeaponResolver.Selection resolved) {
		if (main == null || !HozukimaruUtils.isHozukimaru(main))
			return resolved;
		MeleeCombatClient.Action action = MeleeCombatClient.action(player.getUUID());
		if (action == null || action.name() == null || action.name().isEmpty())
			return resolved;
		if (resolved != null && acceptsMeleeAction(resolved.profile(), action.name()))
			return resolved;
		if (!HumanoidNpcPuppets.isPuppet(player))
			return resolved;
		MeleeProfile profile = MeleeProfiles.profileOf(action.name());
		// A name-based profile from another family, or none, is replaced by the weapon's current
		// Hozukimaru form.
		if (profile == null || profile.family() != MeleeProfile.Family.HOZUKIMARU) {
			profile = MeleeProfiles.hozukimaru(HozukimaruUtils.isBankai(main), HozukimaruState.split(player));
			if (profile == null || !acceptsMeleeAction(profile, action.name()))
				return resolved;
		}
		return new MeleeWeaponResolver.Selection(profile, main, offhand == null ? ItemStack.EMPTY : offhand, false);
	}

	/** NPC puppets holding Shinso get a Shinso profile that accepts their current action. */
	private static MeleeWeaponResolver.Selection npcShinsoSelection(AbstractClientPlayer player, ItemStack main, ItemStack offhand, MeleeWeaponResolver.Selection resolved) {
		if (main == null || !ShinsoUtils.isShinso(main))
			return resolved;
		MeleeCombatClient.Action action = MeleeCombatClient.action(player.getUUID());
		if (action == null || action.name() == null || action.name().isEmpty())
			return resolved;
		if (resolved != null && acceptsMeleeAction(resolved.profile(), action.name()))
			return resolved;
		if (!HumanoidNpcPuppets.isPuppet(player))
			return resolved;
		MeleeProfile profile = MeleeProfiles.profileOf(action.name());
		if (profile == null || profile.family() != MeleeProfile.Family.SHINSO) {
			profile = MeleeProfiles.get(ShinsoUtils.isBankai(main) ? "bleachcraft:shinso_bankai" : "bleachcraft:shinso_shikai");
			if (profile == null || !acceptsMeleeAction(profile, action.name()))
				return resolved;
		}
		return new MeleeWeaponResolver.Selection(profile, main, offhand == null ? ItemStack.EMPTY : offhand, false);
	}

	/** Gait family for Hakuda NPC stand-ins; null for any other NPC or a real player. */
	static @Nullable Family hakudaNpc(AbstractClientPlayer player) {
		String id = HumanNpcClient.puppetNpcId(player);
		if (id == null)
			return null;
		// An id with no known profile yields null, the same as a non-NPC.
		PocNpcs.Profile profile = PocNpcs.profile(id);
		if (profile == null)
			return null;
		// Only these brains map to a gait: Hakuda and Yoruichi duels share the Hakuda stance,
		// Candice duels get their own idle.
		return switch (profile.brain()) {
			case HAKUDA, DUEL_YORUICHI -> Family.HAKUDA;
			case DUEL_CANDICE -> Family.CANDICE;
			default -> null;
		};
	}

	/**
	 * Any non-null action counts, whatever its clip.
	 */
	public static boolean ownsAuthoredAction(Input input) {
		return input != null && input.action() != null;
	}

	/**
	 * Example: KATANA owns its stance, UNARMED and DEFAULT never do, and a blocked ability drops
	 * ownership for every family.
	 */
	public static boolean ownsWeaponStance(Input input) {
		return input != null && !input.compatibilityAbilityActive() && !input.family().idle.isEmpty();
	}

	/**
	 * Checks run in order and the first match decides, so the prefix rules take precedence over
	 * the slash rule and the final catch-all: a kido clip owns the head, a Tiburon clip does not.
	 * The catch-all grants the head to any action unless it is aiming, a katana or kendo action,
	 * or an authored Quincy bow shot.
	 */
	public static boolean ownsHeadLook(Input input) {
		if (ownsAuthoredAction(input) && input.action().name().startsWith("heilig_")) return true;
		if (ownsAuthoredAction(input) && isKidoClip(input.action().name())) return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("ginto_")) return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("explode_")) return true;
		if (ownsAuthoredAction(input) && isUnderbellyClip(input.action().name())) return true;
		if (ownsAuthoredAction(input) && isZombieClip(input.action().name())) return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("visionary_")) return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("vollstandig_")) return true;
		if (ownsAuthoredAction(input) && input.action().name().equals("katana_zangetsu_bankai")) return true;
		if (ownsAuthoredAction(input) && input.action().name().equals("murcielago_release")) return true;
		if (ownsAuthoredAction(input) && isMurcielagoClip(input.action().name())) return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("tutorial_")) return false;
		if (ownsAuthoredAction(input) && isMeditationClip(input.action().name())) return true;
		if (ownsAuthoredAction(input) && input.action().name().startsWith("bonfire_")) return false;
		if (ownsAuthoredAction(input) && isTiburonClip(input.action().name())) return false;
		if (ownsAuthoredAction(input) && isLosLobosClip(input.action().name())) return false;
		// Slashes and parries leave the head free, except the spinning greatsword slash.
		if (ownsAuthoredAction(input) && (KatanaMelee.isAnySlash(input.action().name()) || isNewParried(input.action().name())))
			return input.action().name().equals("greatsword_slash_spin");
		return ownsAuthoredAction(input) && !input.action().aiming() && !isKatanaAction(input.action().name()) && !isKendoAction(input.action().name()) && !QuincyBowAim.authoredShot(input);
	}

	/**
	 * True only for actions defined with the aiming flag, such as bowhold, pistol_shoot or
	 * vss_aim.
	 */
	public static boolean isAiming(Input input) {
		return ownsAuthoredAction(input) && input.action().aiming();
	}

	/**
	 * A null input aims level.
	 */
	public static float aimPitchDegrees(Input input) {
		return input == null ? 0F : input.aimPitchDegrees();
	}

	/**
	 * Non-aiming input gets NONE. The two Heilig clips are matched first; any other aiming clip
	 * starting with bow, such as bowdraw or bowshoot, is a bow pose, Askin's when the held spirit
	 * bow is Askin's; remaining aiming clips, for example ak_shoot, get the gun pose.
	 */
	static HumanoidWeaponAim.Kind aimKind(Input input) {
		if (!isAiming(input)) return HumanoidWeaponAim.Kind.NONE;
		if (input.action().name().equals("heilig_licht_regen_volley")) return HumanoidWeaponAim.Kind.LICHT_REGEN;
		if (input.action().name().equals("heilig_pfeil_sturm_charge")) return HumanoidWeaponAim.Kind.PFEIL_STURM_CHARGE;
		if (input.action().name().startsWith("bow")) return input.askinBow()
				? HumanoidWeaponAim.Kind.ASKIN_BOW : HumanoidWeaponAim.Kind.BOW;
		return HumanoidWeaponAim.Kind.GUN;
	}

	/**
	 * Empties every capture state and the guard and ranged caches for all players, so the next
	 * capture starts each player with an empty history.
	 */
	public static void clear() {
		CAPTURES.clear();
		WeaponGuardClient.clearAll();
		QuincyRangedAnimationClient.clearAll();
	}

	/**
	 * Melee and guard state are keyed by UUID and cleared directly; the id-keyed caches are
	 * reached through captured player entities with this UUID, so only players with a capture
	 * entry have those cleared here.
	 */
	public static void removePlayer(UUID playerId) {
		MeleeCombatClient.clear(playerId);
		WeaponGuardClient.clear(playerId);
		// QuincyRangedAnimationClient and VisionaryAnimationClient are keyed by entity id, not UUID.
		synchronized (CAPTURES) {
			CAPTURES.keySet().removeIf(player -> {
				if (!player.getUUID().equals(playerId))
					return false;
				QuincyRangedAnimationClient.clear(player.getId());
				VisionaryAnimationClient.clear(player.getId());
				return true;
			});
		}
	}

	/** Drops every per-entity animation cache for a single entity id. */
	public static void clearEntity(int entityId) {
		// The UUID-keyed melee and guard state is reached through a captured entity with this id;
		// the id-keyed caches are cleared afterwards regardless of whether such an entry existed.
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
	 * A drawn weapon slot with a cached item overrides the real main hand; an empty cache falls
	 * back to it. A null player gives EMPTY.
	 */
	static ItemStack displayedMainHand(AbstractClientPlayer player) {
		if (player == null)
			return ItemStack.EMPTY;
		if (WeaponSlotClientState.isDrawn(player.getId())) {
			ItemStack cached = WeaponSlotClientState.getWeapon(player.getId());
			if (!cached.isEmpty())
				return cached;
		}
		return player.getMainHandItem();
	}

	/**
	 * Same rule for the offhand slot; capture only reaches it with a non-null player.
	 */
	private static ItemStack displayedOffhand(AbstractClientPlayer player) {
		if (WeaponSlotClientState.isDrawn(player.getId())) {
			ItemStack cached = WeaponSlotClientState.getOffhandWeapon(player.getId());
			if (!cached.isEmpty())
				return cached;
		}
		return player.getOffhandItem();
	}

	/**
	 * Without a stance the caller's fallback plays. IDLE plays the intro once and then loops idle,
	 * or just loops idle when there is no intro or skipIdleStart is set: AK47 gives ak_idle_start
	 * then ak_idle_loop, KATANA just loops katana_stance_idle. Walk and run loop their clips; any
	 * other mode uses the fallback.
	 */
	static RawAnimation locomotionAnimation(Input input, DefaultHumanoidLocomotion.Mode mode, RawAnimation fallback) {
		if (!ownsWeaponStance(input))
			return fallback;
		Family family = input.family();
		return switch (mode) {
			case IDLE -> family.idleStart.isEmpty() || input.skipIdleStart() ? RawAnimation.begin().thenLoop(family.idle) : RawAnimation.begin().thenPlay(family.idleStart).thenLoop(family.idle);
			case WALK -> RawAnimation.begin().thenLoop(family.walk);
			case RUN -> RawAnimation.begin().thenLoop(family.run);
			default -> fallback;
		};
	}

	/** Playback speed of the weapon-family gait clips for the given locomotion mode. */
	static double locomotionSpeed(Input input, DefaultHumanoidLocomotion.Mode mode, double fallback) {
		// Order: no stance or a non-gait mode keeps the fallback, as do the bow, greatsword,
		// staff, Hozukimaru, Tigre and Murcielago families; Giralda's single pose plays at 1;
		// claws scale the fallback by stride; other stances run at 1.5 and otherwise play at 1,
		// except Starrk walking at 0.9. Example: claws running with fallback 1.0 give about 1.166.
		if (!ownsWeaponStance(input))
			return fallback;
		if (mode != DefaultHumanoidLocomotion.Mode.IDLE && mode != DefaultHumanoidLocomotion.Mode.WALK && mode != DefaultHumanoidLocomotion.Mode.RUN)
			return fallback;
		if (input.family() == Family.QUINCY_BOW || input.family() == Family.GREATSWORD || input.family() == Family.STAFF || isHozukiFamily(input.family()))
			return fallback;
		if (input.family() == Family.TIGRE)
			return fallback;
		if (isMurcielagoFamily(input.family()))
			return fallback;
		if (input.family() == Family.GIRALDA)
			return 1D;
		if (input.family() == Family.CLAWS)
			return fallback * (mode == DefaultHumanoidLocomotion.Mode.RUN
					? CLAWS_RUN_STRIDE
					: CLAWS_WALK_STRIDE);
		if (mode == DefaultHumanoidLocomotion.Mode.RUN)
			return 1.5D;
		return input.family() == Family.STARRK && mode == DefaultHumanoidLocomotion.Mode.WALK ? 0.9D : 1D;
	}

	/** Pose identity of the katana stance, so movement-state changes are told apart. */
	static String katanaPoseIdentity(Input input, DefaultHumanoidLocomotion.Input movement) {
		// Anything but an owned katana stance shares one identity, so changes among non-katana
		// states are not told apart.
		if (input == null || input.family() != Family.KATANA || !ownsWeaponStance(input))
			return "locomotion";
		// Enhanced movement modes win over every other state; a null movement input reads as IDLE.
		DefaultHumanoidLocomotion.Mode enhanced = DefaultHumanoidLocomotion.enhancedMovementMode(movement == null ? null : movement.movementState());
		if (enhanced != DefaultHumanoidLocomotion.Mode.NONE)
			return "katana:" + enhanced.name();
		if (movement == null)
			return "katana:" + DefaultHumanoidLocomotion.Mode.IDLE.name();
		if (movement.aquaticSwimming())
			return "katana:SWIM";
		// Airborne splits into jump, falling and a plain airborne identity.
		if (!movement.grounded())
			return DefaultHumanoidLocomotion.isActuallyJumping(movement)
					? "katana:JUMP" : DefaultHumanoidLocomotion.isActuallyFalling(movement) ? "katana:FALLING" : "katana:AIRBORNE";
		return "katana:" + DefaultHumanoidLocomotion.groundMode(movement).name();
	}

	/**
	 * Minimal item description used by resolveFamily: registry id, custom zanpakuto type (empty
	 * for other items), element, sword tag membership and emptiness.
	 */
	record Weapon(String id, String type, String element, boolean sword, boolean empty) {
	}

	/**
	 * The type is read at the item's own tier and only for the custom zanpakuto id.
	 */
	private static Weapon describe(ItemStack stack) {
		String id = QuincyRangedWeaponProfiles.itemId(stack);
		return new Weapon(id, "bleachcraft:zanpakuto_custom".equals(id) ? CustomZanpakutoData.getType(stack, CustomZanpakutoData.getTier(stack)) : "", CustomZanpakutoData.deriveElementFromWeaponRegistry(stack), stack.is(ItemTags.SWORDS), stack.isEmpty());
	}

	/**
	 * The shorter overloads pass false for the flags they lack.
	 */
	static Family resolveFamily(Weapon main, Weapon offhand, String race, String shikai, String res, boolean starrkActive, boolean swordMode, boolean panteraActive, boolean tiburonActive) {
		return resolveFamily(main, offhand, race, shikai, res, starrkActive, swordMode, panteraActive, tiburonActive, false);
	}

	static Family resolveFamily(Weapon main, Weapon offhand, String race, String shikai, String res, boolean starrkActive, boolean swordMode, boolean panteraActive, boolean tiburonActive, boolean tigreActive) {
		return resolveFamily(main, offhand, race, shikai, res, starrkActive, swordMode, panteraActive, tiburonActive, tigreActive, false);
	}

	static Family resolveFamily(Weapon main, Weapon offhand, String race, String shikai, String res, boolean starrkActive, boolean swordMode, boolean panteraActive, boolean tiburonActive, boolean tigreActive, boolean giraldaActive) {
		return resolveFamily(main, offhand, race, shikai, res, starrkActive, swordMode, panteraActive, tiburonActive, tigreActive, giraldaActive, false, false);
	}

	/**
	 * Precedence runs top to bottom and the first match wins: Los Lobos, Hozukimaru and Shinso
	 * items, two swords, active resurrecciones, Quincy guns, Sakanade, greatsword, katana, then
	 * specific items and bows, and finally UNARMED for an empty hand or DEFAULT.
	 */
	static Family resolveFamily(Weapon main, Weapon offhand, String race, String shikai, String res, boolean starrkActive, boolean swordMode, boolean panteraActive, boolean tiburonActive, boolean tigreActive, boolean giraldaActive, boolean murcielagoActive, boolean murcielagoLance) {
		// Los Lobos beats any item; sword mode selects the sword stance.
		if (starrkActive && !swordMode)
			return Family.STARRK;
		if (starrkActive)
			return Family.LOS_LOBOS_SWORDS;
		// Hozukimaru ids are tested here, but capture later re-derives the form from the item's
		// bankai and split state.
		if (main.id().equals("bleachcraft:bankai_hozukimaru"))
			return Family.HOZUKI_BANKAI;
		if (main.id().equals("bleachcraft:shikai_hozukimaru"))
			return Family.HOZUKI_SPEAR;
		// Checked before the sword tier, which would otherwise claim Shinso.
		if (main.id().equals("bleachcraft:shikai_shinso") || main.id().equals("bleachcraft:bankai_shinso"))
			return Family.SHINSO;
		// Both hands must count as swords and greatswords never do, so a greatsword with a second
		// sword does not dual-wield; two swords win even over an active transformation below.
		if (isSword(main) && isSword(offhand))
			return Family.DUAL_WIELD;
		// Each transformation needs both its active flag and a matching resurreccion name,
		// compared after normalize strips case, spaces and wrapping quotes.
		if (panteraActive && "pantera".equals(normalize(res)))
			return Family.CLAWS;
		if (tiburonActive && "tiburon".equals(normalize(res)))
			return Family.TIBURON;
		if (tigreActive && "tigre".equals(normalize(res)))
			return Family.TIGRE;
		if (giraldaActive && GiraldaUtils.isGiralda(res))
			return Family.GIRALDA;
		// The lance flag picks the lance stance over the plain Murcielago one.
		if (murcielagoActive && MurcielagoUtils.isMurcielago(res))
			return murcielagoLance ? Family.MURCIELAGO_LANCE : Family.MURCIELAGO;
		// Quincy guns are checked before the sword fall-throughs.
		if ("quincy".equals(normalize(race))) {
			// Only Quincy race gets gun stances; a Glock in both hands gives DUAL_GLOCK, a Glock
			// with anything else GLOCK, and other items fall through.
			Family gun = switch (main.id()) {
				case "bleachcraft:gun_quincy_glock" -> offhand.id().equals("bleachcraft:gun_quincy_glock") ? Family.DUAL_GLOCK : Family.GLOCK;
				case "bleachcraft:gun_quincy_ak47" -> Family.AK47;
				case "bleachcraft:gun_quincy_garand" -> Family.GARAND;
				case "bleachcraft:gun_quincy_vss" -> Family.VSS;
				default -> null;
			};
			if (gun != null)
				return gun;
		}
		// Sakanade wins through the shikai variable or either hand's element, before the
		// greatsword and katana checks that would otherwise claim the blade.
		if ("sakanade".equals(normalize(shikai)) || "sakanade".equals(normalize(main.element())) || "sakanade".equals(normalize(offhand.element())))
			return Family.SAKANADE;
		if (isGreatsword(main))
			return Family.GREATSWORD;
		if (isKatana(main))
			return Family.KATANA;
		// The remaining stances are matched by exact item id.
		if (main.id().equals("bleachcraft:deathdealing_staff"))
			return Family.STAFF;
		if (main.id().equals("bleachcraft:tiburon_res_weapon"))
			return Family.TIBURON;
		if (main.id().equals("bleachcraft:resurreccion_los_lobos_gun"))
			return Family.STARRK;
		if (Set.of("bleachcraft:bow_spirit_default", "bleachcraft:bow_spirit_askin", "bleachcraft:bow_spirit_longbow", "bleachcraft:bow_spirit_spiderweb", "bleachcraft:bow_spirit_x_bow", "bleachcraft:bow_spirit_eromiel", "bleachcraft:bow_spirit_zombie").contains(main.id()))
			return Family.QUINCY_BOW;
		if (main.id().equals("minecraft:bow"))
			return Family.BOW;
		// An empty main hand is UNARMED and any unmatched item DEFAULT, whose empty idle gives no
		// stance.
		return main.empty() ? Family.UNARMED : Family.DEFAULT;
	}

	/**
	 * A custom greatsword with a Sakanade element is not a greatsword here, so isSword falls back
	 * to its sword tag.
	 */
	private static boolean isGreatsword(Weapon weapon) {
		if ("bleachcraft:shikai_zangetsu".equals(weapon.id()))
			return true;

		return weapon.id().equals("bleachcraft:zanpakuto_custom") && "greatsword".equals(weapon.type()) && !"sakanade".equals(normalize(weapon.element()));
	}

	/**
	 * Custom zanpakuto go by type alone. Greatswords are excluded before the prefix test, which
	 * would otherwise accept shikai_zangetsu. The path is the id after the first colon, or the
	 * whole id when there is none: bleachcraft:asauchi_x and bleachcraft:zanpakuto_y both count as
	 * katanas.
	 */
	private static boolean isKatana(Weapon weapon) {
		if (weapon.id().equals("bleachcraft:zanpakuto_custom"))
			return "katana".equals(weapon.type());
		if (isGreatsword(weapon))
			return false;
		String path = weapon.id().substring(weapon.id().indexOf(':') + 1);
		return path.equals("spiritsword_bambietta") || path.startsWith("zanpakuto_") || path.startsWith("shikai_") || path.startsWith("bankai_") || path.startsWith("asauchi") || path.endsWith("asauchi");
	}

	/**
	 * A sword is a tagged sword or a katana, never a greatsword.
	 */
	private static boolean isSword(Weapon weapon) {
		return !isGreatsword(weapon) && (weapon.sword() || isKatana(weapon));
	}

	/**
	 * Null becomes empty; text is trimmed, lower-cased in the root locale and stripped of any
	 * number of wrapping double quotes, so a value like Pantera wrapped in quotes and spaces
	 * becomes pantera. A lone quote character stays, since stripping needs a length above 1.
	 */
	private static String normalize(String value) {
		String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		while (clean.length() > 1 && clean.startsWith("\"") && clean.endsWith("\""))
			clean = clean.substring(1, clean.length() - 1).trim();
		return clean;
	}

	/**
	 * starrk_shoot and fury_punch_ names are not keys themselves, but action() rewrites them to
	 * keys, so they count as supported.
	 */
	static boolean isSupportedAction(String name) {
		String key = cleanAction(name);
		return ACTIONS.containsKey(key) || key.equals("starrk_shoot") || key.startsWith("fury_punch_");
	}

	/**
	 * Example: Animation.Kido_Sho is lower-cased first and then loses its prefix, becoming
	 * kido_sho.
	 */
	private static String cleanAction(String name) {
		String clean = normalize(name);
		if (clean.startsWith("animation."))
			clean = clean.substring("animation.".length());
		return clean;
	}

	/**
	 * Read-only view of the table's keys in insertion order.
	 */
	static Set<String> actionNames() {
		return ACTIONS.keySet();
	}

	/** Clips timed from the shared game clock rather than free-running. */
	static boolean isClockSyncedClip(String name) {
		return name != null && (name.startsWith("yume_") || name.startsWith("tutorial_") || name.startsWith("bonfire_") || isMeditationClip(name));
	}

	/**
	 * Prefix tests, so quincy_kneel also covers quincy_kneel_receive and quincy_kneel_drink, and
	 * kneel_yield covers kneel_yield_loop.
	 */
	public static boolean isMeditationClip(String name) {
		return name != null && (name.startsWith("meditate_") || name.startsWith("kneel_yield") || name.startsWith("quincy_kneel"));
	}

	/** One-shot cutscene clips that seek to the server clock. */
	private static final Set<String> SERVER_CLOCK_CLIPS = Set.of("deathdealing_gift_ball_deluxe_cast", "deathdealing_hasshein_transform", "deathdealing_lethal_overdrive_raise", "katana_zangetsu_bankai", "hyorin_bankai_release", "vollstandig_transform", "vollstandig_transform_deathdealing", "visionary_limitless_player", "greatsword_shikai_release", "katana_shikai_release", "tiburon_transform", "res_starrk_transform_start_cut", "res_starrk_transform", "murcielago_release", "hozuki_bankai_release", "hozuki_shikai_release", "shinso_b_release");

	/**
	 * Clock-synced prefixes plus the anchored cutscene set; updateActions seeks these to
	 * game-clock time and CaptureState re-accepts them while they are not active.
	 */
	public static boolean isServerClockClip(String name) {
		return isClockSyncedClip(name) || isAnchoredCutsceneClip(name);
	}

	/**
	 * Exact-name membership only; a null name is never a member.
	 */
	public static boolean isAnchoredCutsceneClip(String name) {
		return name != null && SERVER_CLOCK_CLIPS.contains(name);
	}

	/**
	 * Whole-string regex: shikai_combo_1 to shikai_combo_5 match, shikai_combo_6 and
	 * shikai_combo_1_to_idle do not; katana slashes are added from KatanaMelee.
	 */
	static boolean isKatanaAttack(String name) {
		return name != null && (name.matches("shikai_combo_[1-5]") || KatanaMelee.isSlash(name));
	}

	/**
	 * Same regex without the KatanaMelee slashes.
	 */
	static boolean isShikaiAttack(String name) {
		return name != null && name.matches("shikai_combo_[1-5]");
	}

	static boolean isKatanaParried(String name) {
		return KatanaMelee.PARRIED.equals(name);
	}

	/**
	 * Attacks, their recovery clips and the katana parried clip.
	 */
	static boolean isKatanaAction(String name) {
		return isKatanaAttack(name) || isKatanaRecovery(name) || isKatanaParried(name);
	}

	/** Senbonzakura clips leave the legs to locomotion, except the bankai release. */
	static boolean legsFollowLocomotion(String name) {
		return name != null && name.startsWith("senbon_") && !name.equals("senbon_bankai_release");
	}

	/**
	 * Exact names whose upper body plays over the running gait; underbelly and zombie clips are
	 * added by rule in layersUpperBodyOverGait.
	 */
	static final Set<String> UPPER_BODY_OVER_GAIT = Set.of("starrk_shoot_1", "starrk_shoot_2",
			"starrk_shoot_3", "starrk_shoot_4", "starrk_reload", "loslobos_melee_1", "loslobos_melee_2",
			"loslobos_melee_3", "tiburon_melee_1", "tiburon_melee_2", "tiburon_melee_3", "tiburon_melee_4",
			"claws_melee_1", "claws_melee_2", "claws_melee_3", "punch_1", "punch_2", "punch_3", "punch_4",
			"hollow_bala", "hozuki_spear_m1_1", "hozuki_spear_m1_2", "hozuki_spear_m1_3", "hozuki_spear_m1_4",
			"hozuki_split_m1_1", "hozuki_split_m1_2", "hozuki_split_m1_3", "hozuki_split_m1_4", "hozuki_bankai_m1_1",
			"hozuki_bankai_m1_2", "hozuki_bankai_m1_3", "hozuki_bankai_m1_4", "shinso_m1_1", "shinso_m1_2",
			"shinso_m1_3", "shinso_m1_4", "shinso_m1_5", "shinso_b_m1_1", "shinso_b_m1_2", "shinso_b_m1_3",
			"shinso_b_m1_4", "shinso_b_m1_5", "shinso_x_backstab", "tigre_m1_1", "tigre_m1_2", "tigre_m1_3",
			"tigre_m1_4", "tigre_m1_5", "murc_lance_m1_1", "murc_lance_m1_2", "murc_lance_m1_3", "murc_lance_m1_4");

	/** Clips that animate the upper body while the legs keep the locomotion gait. */
	static boolean layersUpperBodyOverGait(String name) {
		// Underbelly and zombie clips layer unless listed as whole-body: zombie_severance layers,
		// zombie_rise takes the whole body.
		return name != null && (UPPER_BODY_OVER_GAIT.contains(name)
				|| isUnderbellyClip(name) && !UNDERBELLY_WHOLE_BODY.contains(name)
				|| isZombieClip(name) && !ZOMBIE_WHOLE_BODY.contains(name));
	}

	/**
	 * Zombie clip names; the whole-body subset below is excluded from layering.
	 */
	static final Set<String> ZOMBIE_CLIPS = Set.of("zombie_severance", "zombie_graverobber_wave",
			"zombie_munchy_conjure", "zombie_munchy_fly", "zombie_munchy_bite", "zombie_ddbc_shake",
			"zombie_ddbc_recast", "zombie_control_point", "zombie_control_summon", "zombie_hurt", "zombie_puppet_idle",
			"zombie_puppet_walk", "zombie_rise");
	static final Set<String> ZOMBIE_WHOLE_BODY = Set.of("zombie_munchy_conjure", "zombie_munchy_fly",
			"zombie_munchy_bite", "zombie_ddbc_shake", "zombie_puppet_idle", "zombie_puppet_walk", "zombie_rise");

	public static boolean isZombieClip(String name) {
		return name != null && ZOMBIE_CLIPS.contains(name);
	}

	static final Set<String> UNDERBELLY_CLIPS = Set.of("underbelly_pattern_scan", "underbelly_pattern_send",
			"underbelly_blind_spot_aim", "underbelly_blind_spot_release", "underbelly_weakness_policy",
			"underbelly_opium_charge", "underbelly_opium_release", "underbelly_hirenkyaku_dash");
	/**
	 * Underbelly clips that take the whole body, such as the dash.
	 */
	static final Set<String> UNDERBELLY_WHOLE_BODY = Set.of("underbelly_opium_charge", "underbelly_opium_release",
			"underbelly_hirenkyaku_dash");
	/**
	 * A local Tigre cast start within 40 ticks of the reported start replaces it.
	 */
	static final long TIGRE_CAST_SLACK_TICKS = 40L;
	/**
	 * A Tigre clip may be adopted up to 5 ticks before it starts.
	 */
	static final long TIGRE_EARLY_TICKS = 5L;
	/**
	 * Duration for clips that hold until replaced: 1,728,000 ticks is 86,400 seconds at 20 ticks
	 * per second, so such an action does not end by time during play.
	 */
	static final int HELD_UNTIL_REPLACED_TICKS = 1728000;

	public static boolean isUnderbellyClip(String name) {
		return name != null && UNDERBELLY_CLIPS.contains(name);
	}

	/**
	 * Catalog membership tests; a null name is never a member.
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
	 * True only while an authored Pantera clip plays; the stance alone never counts.
	 */
	static boolean usesPanteraCoordinates(Input input) {
		return input != null && ownsAuthoredAction(input) && isPanteraClip(input.action().name());
	}

	public static boolean isTigreClip(String name) {
		return name != null && HumanoidPlayerAssetCatalog.TIGRE_CLIPS.contains(name);
	}

	static boolean usesTigreCoordinates(Input input) {
		return input != null && ownsAuthoredAction(input) && isTigreClip(input.action().name());
	}

	/**
	 * Only the release clip counts, not the other Murcielago clips.
	 */
	static boolean usesMurcielagoCoordinates(Input input) {
		return input != null && ownsAuthoredAction(input) && "murcielago_release".equals(input.action().name());
	}

	/** The locally recorded cast start when it is within the slack of the reported start. */
	static long tigreCastStart(int entityId, String clip, long fallback) {
		if (!isTigreClip(clip))
			return fallback;
		// Example: reported 1000 and local 995 differ by 5, within slack, so 995 is used; local
		// 900 differs by 100 and the reported 1000 stays. A recorded cast of another clip is
		// ignored.
		TigreClientCasts.Cast cast = TigreClientCasts.get(entityId);
		if (cast != null && clip.equals(cast.clip()))
			return Math.abs(cast.startTick() - fallback) <= TIGRE_CAST_SLACK_TICKS ? cast.startTick() : fallback;
		return fallback;
	}

	/**
	 * True when a Tigre clip starts 1 to 5 ticks ahead: at tick 100 a start of 103 qualifies, 106
	 * does not, and 100 is already covered by active().
	 */
	static boolean tigreStartsShortly(Action action, long tick) {
		return isTigreClip(action.name()) && action.startTick() > tick && action.startTick() - tick <= TIGRE_EARLY_TICKS;
	}

	public static boolean isGiraldaClip(String name) {
		return name != null && HumanoidPlayerAssetCatalog.GIRALDA_CLIPS.contains(name);
	}

	/**
	 * With an action only Giralda clips count; without one the hovering stance counts while alive,
	 * not riding and not swimming.
	 */
	static boolean usesGiraldaCoordinates(Input input, DefaultHumanoidLocomotion.Input movement) {
		if (input == null)
			return false;
		if (ownsAuthoredAction(input))
			return isGiraldaClip(input.action().name());
		return hovers(input) && movement != null && movement.alive() && !movement.passenger() && !movement.aquaticSwimming();
	}

	/**
	 * The Giralda stance with no authored action.
	 */
	public static boolean hovers(Input input) {
		return input != null && input.family() == Family.GIRALDA && ownsWeaponStance(input) && !ownsAuthoredAction(input);
	}

	/**
	 * Same 40-tick window as tigreCastStart, written as a literal.
	 */
	static long giraldaCastStart(int entityId, String clip, long fallback) {
		if (!isGiraldaClip(clip))
			return fallback;
		GiraldaClientCasts.Cast cast = GiraldaClientCasts.get(entityId);
		if (cast != null && clip.equals(cast.clip()))
			return Math.abs(cast.startTick() - fallback) <= 40L ? cast.startTick() : fallback;
		return fallback;
	}

	/**
	 * Same 5-tick lead as tigreStartsShortly.
	 */
	static boolean giraldaStartsShortly(Action action, long tick) {
		return isGiraldaClip(action.name()) && action.startTick() > tick && action.startTick() - tick <= 5L;
	}

	public static boolean isMurcielagoClip(String name) {
		return MurcielagoMoves.isMurcielagoClip(name);
	}

	public static boolean isMurcielagoFamily(Family family) {
		return family == Family.MURCIELAGO || family == Family.MURCIELAGO_LANCE;
	}

	/** Unarmed melee keeps a Murcielago family instead of switching to the unarmed stance. */
	static Family meleeSelectionFamily(Family resolved, MeleeProfile.Family melee) {
		if (melee == MeleeProfile.Family.UNARMED && isMurcielagoFamily(resolved))
			return resolved;
		return meleeFamily(melee);
	}

	/**
	 * Same 40-tick rule for Murcielago casts. In capture the three cast-start lookups are chained,
	 * each returning its fallback for clips outside its own set.
	 */
	static long murcielagoCastStart(int entityId, String clip, long fallback) {
		if (!isMurcielagoClip(clip))
			return fallback;
		MurcielagoClientCasts.Cast cast = MurcielagoClientCasts.get(entityId);
		if (cast != null && clip.equals(cast.clip()))
			return Math.abs(cast.startTick() - fallback) <= 40L ? cast.startTick() : fallback;
		return fallback;
	}

	static boolean murcielagoStartsShortly(Action action, long tick) {
		return isMurcielagoClip(action.name()) && action.startTick() > tick && action.startTick() - tick <= 5L;
	}

	/**
	 * Any hozuki_ prefix, including M1 and release clips.
	 */
	public static boolean isHozukiClip(String name) {
		return name != null && name.startsWith("hozuki_");
	}

	public static boolean isHozukiFamily(Family family) {
		return family == Family.HOZUKI_SPEAR || family == Family.HOZUKI_SPLIT || family == Family.HOZUKI_BANKAI;
	}

	/**
	 * Bankai wins over split; neither gives the spear.
	 */
	static Family hozukiFamily(boolean bankai, boolean split) {
		return bankai ? Family.HOZUKI_BANKAI : split ? Family.HOZUKI_SPLIT : Family.HOZUKI_SPEAR;
	}

	/**
	 * An authored Hozukimaru clip always counts. In an unblocked Hozukimaru stance, an authored
	 * action counts only if it is server melee; with no action the grounded, alive, unmounted,
	 * non-swimming stance counts unless an enhanced movement mode is active.
	 */
	public static boolean usesHozukiCoordinates(Input input, DefaultHumanoidLocomotion.Input movement) {
		if (input == null)
			return false;
		if (ownsAuthoredAction(input) && isHozukiClip(input.action().name()))
			return true;
		if (isHozukiFamily(input.family()) && !input.compatibilityAbilityActive() && movement != null) {
			if (ownsAuthoredAction(input))
				return isServerMeleeAction(input.action().name());
			return ownsWeaponStance(input) && movement.alive() && !movement.passenger() && !movement.aquaticSwimming()
					&& movement.grounded() && DefaultHumanoidLocomotion.enhancedMovementMode(movement.movementState())
					== DefaultHumanoidLocomotion.Mode.NONE;
		}
		return false;
	}

	public static boolean isShinsoClip(String name) {
		return ShinsoUtils.isClip(name);
	}

	/**
	 * Same rules as usesHozukiCoordinates, for the Shinso family and clips.
	 */
	public static boolean usesShinsoCoordinates(Input input, DefaultHumanoidLocomotion.Input movement) {
		if (input == null)
			return false;
		if (ownsAuthoredAction(input) && isShinsoClip(input.action().name()))
			return true;
		if (input.family() == Family.SHINSO && !input.compatibilityAbilityActive() && movement != null) {
			if (ownsAuthoredAction(input))
				return isServerMeleeAction(input.action().name());
			return ownsWeaponStance(input) && movement.alive() && !movement.passenger() && !movement.aquaticSwimming()
					&& movement.grounded() && DefaultHumanoidLocomotion.enhancedMovementMode(movement.movementState())
					== DefaultHumanoidLocomotion.Mode.NONE;
		}
		return false;
	}

	/**
	 * Shinso clips get their time from ShinsoClipClock for this entity and start; others keep the
	 * clock seconds.
	 */
	static double clipSeconds(int entityId, Action action, double seconds) {
		if (action != null && isShinsoClip(action.name()))
			return ShinsoClipClock.clipSeconds(entityId, action.name(), action.startTick(), seconds);
		return seconds;
	}

	/**
	 * A clip being played with its elapsed seconds, start tick and duration.
	 */
	public record HozukiClip(String name, double seconds, long startTick, int durationTicks) {
	}

	/** The Hozukimaru clip the entity is playing, from its ability or melee action, or null. */
	public static HozukiClip hozukiClip(Entity player, float partialTick) {
		if (player == null || player.level() == null)
			return null;
		long tick = player.level().getGameTime();
		// The partial tick gives sub-tick precision to the elapsed time.
		double now = tick + partialTick;
		VisionaryAnimationClient.Entry ability = VisionaryAnimationClient.getActiveState(player.getId(), tick);
		if (ability != null && isHozukiClip(cleanAction(ability.animationName))) {
			// A non-finite or non-positive ability speed plays at 1. Example: start 100, tick 110,
			// partial 0.5 and speed 1 give 10.5 ticks, or 0.525 seconds.
			double speed = Double.isFinite(ability.animationSpeed) && ability.animationSpeed > 0.0F ? ability.animationSpeed : 1D;
			return new HozukiClip(cleanAction(ability.animationName), Math.max(0D, now - ability.startGameTime) * speed / 20D, ability.startGameTime, ability.durationTicks);
		}
		// The melee speed is used as given; an elapsed time before the start clamps to 0.
		MeleeCombatClient.Action melee = MeleeCombatClient.action(player.getUUID());
		if (melee != null && isHozukiClip(melee.name()))
			return new HozukiClip(melee.name(), Math.max(0D, now - melee.startGameTime()) * melee.speed() / 20D, melee.startGameTime(), melee.durationTicks());
		return null;
	}

	public static boolean isLosLobosClip(String name) {
		return name != null && HumanoidPlayerAssetCatalog.LOS_LOBOS_CLIPS.contains(name);
	}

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

	static boolean usesLosLobosCoordinates(Input input, DefaultHumanoidLocomotion.Input movement) {
		if (input == null)
			return false;
		if (ownsAuthoredAction(input))
			return isLosLobosClip(input.action().name());
		if (input.family() != Family.STARRK && input.family() != Family.LOS_LOBOS_SWORDS || !ownsWeaponStance(input) || movement == null)
			return false;
		return movement.alive() && !movement.passenger() && !movement.aquaticSwimming() && movement.grounded()
				&& DefaultHumanoidLocomotion.enhancedMovementMode(movement.movementState())
				== DefaultHumanoidLocomotion.Mode.NONE;
	}

	static boolean usesTiburonCoordinates(Input input, DefaultHumanoidLocomotion.Input movement) {
		if (input == null)
			return false;
		if (ownsAuthoredAction(input))
			return isTiburonClip(input.action().name());
		if (input.family() == Family.TIBURON && ownsWeaponStance(input) && movement != null)
			return movement.alive() && !movement.passenger() && !movement.aquaticSwimming() && movement.grounded()
					&& DefaultHumanoidLocomotion.enhancedMovementMode(movement.movementState())
					== DefaultHumanoidLocomotion.Mode.NONE;
		return false;
	}

	/**
	 * Prefix rule, so senbon_ and hyorin_ clips count as kendo for holding and head look.
	 */
	static boolean isKendoAction(String name) {
		return name != null && (name.startsWith("kendo_") || name.startsWith("arrancar_kendo_") || name.startsWith("senbon_")
				|| name.startsWith("hyorin_"));
	}

	/**
	 * Whole-string regex over the four recovery destinations: shikai_combo_2_to_fresh_run matches,
	 * shikai_combo_6_to_idle does not.
	 */
	static boolean isKatanaRecovery(String name) {
		return name != null && name.matches("shikai_combo_[1-5]_to_(katana_idle|idle|fresh_walk|fresh_run)");
	}

	/**
	 * Anything the melee profiles animate, plus katana actions and non-katana parried clips.
	 */
	static boolean isServerMeleeAction(String name) {
		return MeleeProfiles.isSupportedAnimation(name) || isKatanaAction(name) || isNewParried(name);
	}

	/** Parried clips of every set except the katana set. */
	static boolean isNewParried(String name) {
		KatanaMelee.Set set = KatanaMelee.parriedSet(name);
		return set != null && set != KatanaMelee.KATANA;
	}

	/** Whether a melee action may be shown for the given profile. */
	static boolean acceptsMeleeAction(MeleeProfile profile, String name) {
		// A profile accepts its own animations plus, by family: katana combos, recoveries and
		// parry; the greatsword, staff and any Hozukimaru form's parried clips; Shinso's parried
		// clips and the katana parry.
		return MeleeProfiles.supportsAnimation(profile, name)
				|| profile.family() == MeleeProfile.Family.KATANA && (isShikaiAttack(name) || isKatanaRecovery(name) || isKatanaParried(name))
				|| profile.family() == MeleeProfile.Family.GREATSWORD && KatanaMelee.GREATSWORD.parried().equals(name)
				|| profile.family() == MeleeProfile.Family.STAFF && KatanaMelee.STAFF.parried().equals(name)
				|| profile.family() == MeleeProfile.Family.HOZUKIMARU && (KatanaMelee.HOZUKI_SPEAR.parried().equals(name) || KatanaMelee.HOZUKI_SPLIT.parried().equals(name) || KatanaMelee.HOZUKI_BANKAI.parried().equals(name))
				|| profile.family() == MeleeProfile.Family.SHINSO && (isKatanaParried(name) || KatanaMelee.SHINSO_SHIKAI.parried().equals(name) || KatanaMelee.SHINSO_BANKAI.parried().equals(name));
	}

	/**
	 * The switch has no default, so adding a MeleeProfile.Family constant fails compilation until
	 * it is mapped here. Senbonzakura shares the katana stance, Hozukimaru starts as spear until
	 * capture re-derives its form, and Murcielago melee uses the lance stance.
	 */
	static Family meleeFamily(MeleeProfile.Family family) {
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
			case HOZUKIMARU -> Family.HOZUKI_SPEAR;
			case SHINSO -> Family.SHINSO;
			case TIGRE -> Family.TIGRE;
			case GIRALDA -> Family.GIRALDA;
			case MURCIELAGO -> Family.MURCIELAGO_LANCE;
		};
	}

	/**
	 * Families whose swings come from the server's melee combat state; capture takes their named
	 * action from MeleeCombatClient and CaptureState skips the local swing combo for them.
	 */
	static boolean usesServerMelee(Family family) {
		return switch (family) {
			case UNARMED, STAFF, KATANA, GREATSWORD, SAKANADE, DUAL_WIELD, CLAWS, TIBURON, LOS_LOBOS_SWORDS, HOZUKI_SPEAR, HOZUKI_SPLIT, HOZUKI_BANKAI, SHINSO, TIGRE, GIRALDA, MURCIELAGO, MURCIELAGO_LANCE -> true;
			default -> false;
		};
	}

	/** The recovery clip that follows a finished attack, chosen by the current movement. */
	private static Action recovery(Action attack, Signals input) {
		String destination = recoveryDestination(input);
		// The recovery starts the tick the attack ends; -1 and speed 0 take the table's duration
		// and speed. Example: shikai_combo_2 from tick 100 with 19 ticks gives
		// shikai_combo_2_to_katana_idle at tick 119 when standing.
		return action(attack.name() + "_to_" + destination, attack.startTick() + attack.durationTicks(), -1, 0D, false, 0);
	}

	private static String recoveryDestination(Signals input) {
		// Non-katana families always recover to idle; katanas pick by movement, with sprint
		// winning over walk.
		return input.family() != Family.KATANA ? "idle" : !input.moving() ? "katana_idle" : input.sprinting() ? "fresh_run" : "fresh_walk";
	}

	/**
	 * Builds an Action from the table; unknown names give null. A positive finite speed overrides
	 * the table, fury punches default to 3, and the result is divided by the clip's pace. A
	 * positive duration overrides, fury punches take a third of the table's, and hold clips get
	 * the held duration. Loop is on if either the caller or the table asks.
	 */
	static Action action(String name, long tick, int duration, double speed, boolean loop, int shotIndex) {
		String key = cleanAction(name);
		// starrk_shoot cycles through four numbered shots: shotIndex 5 gives starrk_shoot_2, and
		// floorMod keeps negative indexes in range.
		if (key.equals("starrk_shoot"))
			key = "starrk_shoot_" + (Math.floorMod(shotIndex, 4) + 1);
		// fury_punch_4 is looked up as punch_4.
		boolean fury = key.startsWith("fury_punch_");
		if (fury)
			key = key.substring("fury_".length());
		ActionDefinition definition = ACTIONS.get(key);
		if (definition == null)
			return null;
		// Example: hyorin_bankai_release at table speed 1 becomes 1 divided by 67/42, about 0.627.
		double actualSpeed = (Double.isFinite(speed) && speed > 0D ? speed : fury ? 3D : definition.speed()) / CLIP_PACE.getOrDefault(key, 1D);
		// Example: fury_punch_4 with punch_4 at 45 ticks lasts round(15) = 15 ticks; fury_punch_1
		// at 9 ticks lasts 3.
		int actualDuration = duration > 0 ? duration : fury ? Math.max(1, (int) Math.round(definition.durationTicks() / 3D)) : definition.durationTicks();
		if (holdsUntilReplaced(key))
			actualDuration = HELD_UNTIL_REPLACED_TICKS;
		return new Action(key, tick, actualDuration, actualSpeed, loop || definition.loop(), definition.followup(), definition.aiming());
	}

	/** Clips that hold until another action replaces them. */
	static boolean holdsUntilReplaced(String key) {
		return "meditate_sit_loop".equals(key) || "quincy_kneel".equals(key);
	}

	/**
	 * Table entry: default duration and speed, loop flag, followup clip and aiming flag.
	 */
	private record ActionDefinition(int durationTicks, double speed, boolean loop, String followup, boolean aiming) {
	}

	/** Divisors applied to the playback speed of specific clips. */
	private static final Map<String, Double> CLIP_PACE = Map.of("hyorin_bankai_release", 67D / 42D);

	/**
	 * Insertion order is kept. A later put replaces an earlier entry of the same name, while the
	 * registry loops skip names already present; the melee profile animations come last, so they
	 * overrule any earlier entry with their name.
	 */
	private static Map<String, ActionDefinition> createActions() {
		Map<String, ActionDefinition> actions = new LinkedHashMap<>();
		// Five shikai combo hits of 18, 19, 19, 17 and 23 ticks.
		sequence(actions, "shikai_combo_", new int[]{18, 19, 19, 17, 23});
		// Every KatanaMelee set contributes its slashes and its parried clip with their own
		// durations.
		for (KatanaMelee.Set set : KatanaMelee.SETS) {
			for (KatanaMelee.Slash slash : set.slashes()) put(actions, slash.clip(), slash.durationTicks(), 1D, false, "", false);
			put(actions, set.parried(), set.parriedTicks(), 1D, false, "", false);
		}
		// Four recovery clips per combo hit, one for each destination recoveryDestination can
		// pick.
		for (int attack = 1; attack <= 5; attack++) {
			put(actions, "shikai_combo_" + attack + "_to_katana_idle", 13, 1D, false, "", false);
			put(actions, "shikai_combo_" + attack + "_to_idle", 10, 1D, false, "", false);
			put(actions, "shikai_combo_" + attack + "_to_fresh_walk", 11, 1D, false, "", false);
			put(actions, "shikai_combo_" + attack + "_to_fresh_run", 11, 1D, false, "", false);
		}
		put(actions, "kendo_strike_1", 13, 1D, false, "", false);
		put(actions, "kendo_strike_2", 15, 1D, false, "", false);
		put(actions, "kendo_strike_feint", 10, 1D, false, "", false);
		put(actions, "kendo_thrust", 19, 1D, false, "", false);
		put(actions, "kendo_tobikomi_step", 9, 1D, false, "", false);
		put(actions, "kendo_tobikomi_combo", 27, 1D, false, "", false);
		put(actions, "kendo_suriage_stance", 46, 1D, false, "", false);
		put(actions, "kendo_suriage_counter", 20, 1D, false, "", false);
		put(actions, "kendo_harai", 26, 1D, false, "", false);
		put(actions, "kendo_harai_broken", 19, 1D, false, "", false);
		put(actions, "kendo_debana", 24, 1D, false, "", false);
		put(actions, "kendo_debana_stab", 12, 1D, false, "", false);
		put(actions, "kendo_uchiotoshi", 21, 1D, false, "", false);
		put(actions, "kendo_uchiotoshi_leap", 12, 1D, false, "", false);
		put(actions, "kendo_uchiotoshi_broken", 11, 1D, false, "", false);
		put(actions, "kendo_kaeshi_seal", 9, 1D, false, "", false);
		put(actions, "kendo_waza_activate", 18, 1D, false, "", false);
		put(actions, "arrancar_kendo_wild_cut", 24, 1D, false, "", false);
		put(actions, "arrancar_kendo_colmillo", 21, 1D, false, "", false);
		put(actions, "arrancar_kendo_el_rechazo_stance", 36, 1D, false, "", false);
		put(actions, "arrancar_kendo_el_rechazo_catch", 20, 1D, false, "", false);
		put(actions, "arrancar_kendo_la_flebotomia", 27, 1D, false, "", false);
		put(actions, "arrancar_kendo_la_estocada", 19, 1D, false, "", false);
		put(actions, "arrancar_kendo_la_estocada_return", 12, 1D, false, "", false);
		put(actions, "arrancar_kendo_dia_de_la_luna_leap", 52, 1D, false, "", false);
		put(actions, "arrancar_kendo_dia_de_la_luna_cut", 19, 1D, false, "", false);
		put(actions, "arrancar_kendo_desgarro_carmesi", 23, 1D, false, "", false);
		put(actions, "arrancar_kendo_corte_del_silencio_vanish", 6, 1D, false, "", false);
		put(actions, "arrancar_kendo_corte_del_silencio_flick", 25, 1D, false, "", false);
		put(actions, "arrancar_kendo_filo_del_cero_activate", 23, 1D, false, "", false);
		sequence(actions, "senbon_petal_m1_", new int[]{9, 9, 10, 13});
		sequence(actions, "senbon_kageyoshi_m1_", new int[]{12, 12, 13, 16});
		put(actions, "senbon_scatter", 20, 1D, false, "", false);
		put(actions, "katana_shikai_release", 42, 1D, false, "", false);
		put(actions, "katana_zangetsu_bankai", 201, 1D, false, "", false);
		put(actions, "vizard_mask_don", 40, 1D, false, "", false);
		put(actions, "vizard_mask_release", 8, 1D, false, "", false);
		put(actions, "vizard_mask_shatter", 20, 1D, false, "", false);
		put(actions, "greatsword_shikai_release", 34, 1D, false, "", false);
		put(actions, "senbon_violent_thorns", 20, 1D, false, "", false);
		put(actions, "senbon_sakura_vortex", 20, 1D, false, "", false);
		put(actions, "senbon_senkei", 24, 1D, false, "", false);
		put(actions, "senbon_ikka_senjinka", 28, 1D, false, "", false);
		put(actions, "senbon_shroud", 60, 1D, false, "", false);
		put(actions, "senbon_shroud_counter", 10, 1D, false, "", false);
		put(actions, "senbon_gokei", 28, 1D, false, "", false);
		put(actions, "senbon_shukei", 36, 1D, false, "", false);
		put(actions, "senbon_bankai_release", 50, 1D, false, "", false);
		put(actions, "senbon_hakuteiken_charge", 24, 1D, false, "", false);
		put(actions, "senbon_hakuteiken_strike", 12, 1D, false, "", false);
		put(actions, "hyorin_bankai_release", 96, 1D, false, "", false);
		put(actions, "hyorin_dragon", 46, 1D, false, "", false);
		put(actions, "hyorin_shihai", 20, 1D, false, "", false);
		put(actions, "hyorin_ryusenka", 24, 1D, false, "", false);
		put(actions, "hyorin_hyoheki", 20, 1D, false, "", false);
		put(actions, "hyorin_koori_no_ha", 22, 1D, false, "", false);
		put(actions, "hyorin_tenso_jurin", 32, 1D, false, "", false);
		put(actions, "hyorin_shinku", 82, 1D, false, "", false);
		put(actions, "hyorin_hyakkaso", 32, 1D, false, "", false);
		put(actions, "hyorin_jujika", 22, 1D, false, "", false);
		put(actions, "hyorin_zanhyo", 10, 1D, false, "", false);
		put(actions, "hyorin_ryusenka_dash_slash", 20, 1D, false, "", false);
		put(actions, "hyorin_koori_no_ha_dash_slash", 21, 1D, false, "", false);
		// Zangetsu clips take their durations from ZangetsuClips.
		for (ZangetsuClips.Clip clip : ZangetsuClips.CLIPS.values())
			put(actions, clip.name(), clip.duration(), 1D, false, "", false);
		sequence(actions, "dualwield_melee_", new int[]{13, 15, 20});
		sequence(actions, "tiburon_melee_", new int[]{12, 12, 12, 12});
		put(actions, "tiburon_lagota", 30, 1D, false, "", false);
		put(actions, "tiburon_ola_azul", 22, 1D, false, "", false);
		put(actions, "tiburon_trident", 19, 1D, false, "", false);
		put(actions, "tiburon_tsunami", 40, 1D, false, "", false);
		put(actions, "tiburon_cascada", 24, 1D, false, "", false);
		put(actions, "pantera_release", 116, 1D, false, "", false);
		put(actions, "tiburon_transform", 90, 1D, false, "", false);
		put(actions, "res_starrk_transform_start_cut", 21, 1D, false, "", false);
		put(actions, "res_starrk_transform_idle", 25, 1D, true, "", false);
		put(actions, "res_starrk_transform", 54, 1D, false, "", false);
		put(actions, "murcielago_release", 120, 1D, false, "", false);
		put(actions, "pantera_pierce", 50, 1D, false, "", false);
		put(actions, "pantera_garra", 40, 1D, false, "", false);
		put(actions, "pantera_strike", 48, 1D, false, "", false);
		put(actions, "pantera_roar", 80, 1D, false, "", false);
		put(actions, "pantera_desgarron", 56, 1D, false, "", false);
		put(actions, "hozuki_lunge", 20, 1D, false, "", false);
		put(actions, "hozuki_lunge_rebound", 21, 1D, false, "", false);
		put(actions, "hozuki_sakero", 20, 1D, false, "", false);
		put(actions, "hozuki_ground_rip", 23, 1D, false, "", false);
		put(actions, "hozuki_hundred_thrusts", 39, 1D, false, "", false);
		put(actions, "hozuki_vault_crash", 28, 1D, false, "", false);
		put(actions, "hozuki_rejoin", 17, 1D, false, "", false);
		put(actions, "hozuki_tassel_leap", 26, 1D, false, "", false);
		put(actions, "hozuki_chain_bind", 27, 1D, false, "", false);
		put(actions, "hozuki_chain_reel", 21, 1D, false, "", false);
		put(actions, "hozuki_windmill", 42, 1D, false, "", false);
		put(actions, "hozuki_chain_catch", 26, 1D, false, "", false);
		put(actions, "hozuki_bankai_rising", 23, 1D, false, "", false);
		put(actions, "hozuki_bankai_spade_drop", 31, 1D, false, "", false);
		put(actions, "hozuki_bankai_onslaught", 36, 1D, false, "", false);
		put(actions, "hozuki_bankai_wheel", 52, 1D, false, "", false);
		put(actions, "hozuki_bankai_finale", 64, 1D, false, "", false);
		put(actions, "hozuki_bankai_release", 60, 1D, false, "", false);
		// Remaining one-shot move clips; M1 clips are timed by the melee profiles.
		for (HozukimaruMoves.Clip clip : HozukimaruMoves.clips().values()) if (!clip.loop() && !actions.containsKey(clip.name()) && !clip.name().contains("_m1_")) put(actions, clip.name(), Math.max(1, clip.ticks()), 1D, false, "", false);
		for (ShinsoMoves.Clip clip : ShinsoMoves.clips().values()) if (!clip.loop() && !actions.containsKey(clip.name()) && !clip.name().contains("_m1_")) put(actions, clip.name(), Math.max(1, clip.ticks()), 1D, false, "", false);
		// Tigre and Giralda exclude M1 clips through their move sets' M1 lists.
		for (TigreMoves.Clip clip : TigreMoves.clips().values()) if (!clip.loop() && !actions.containsKey(clip.name()) && !TigreMoves.M1.contains(clip.name())) put(actions, clip.name(), Math.max(1, clip.lengthTicks()), 1D, false, "", false);
		for (GiraldaMoves.Clip clip : GiraldaMoves.clips().values()) if (!clip.loop() && !actions.containsKey(clip.name()) && !GiraldaMoves.M1.contains(clip.name())) put(actions, clip.name(), Math.max(1, clip.lengthTicks()), 1D, false, "", false);
		// Murcielago also takes looping clips, keeping their loop flag, and skips lance M1 clips.
		for (MurcielagoMoves.Clip clip : MurcielagoMoves.clips().values()) if (!actions.containsKey(clip.name()) && !clip.name().startsWith("murc_lance_m1_")) put(actions, clip.name(), Math.max(1, clip.ticks()), 1D, clip.loop(), "", false);
		put(actions, "loslobos_wolfsummon", 20, 1D, false, "", false);
		put(actions, "kido_sho", 20, 1D, false, "", false);
		put(actions, "kido_byakurai", 28, 1D, false, "", false);
		put(actions, "kido_fushibi_cast", 34, 1D, false, "", false);
		put(actions, "kido_fushibi_detonate", 17, 1D, false, "", false);
		put(actions, "kido_shakkaho", 30, 1D, false, "", false);
		put(actions, "kido_sokatsui", 68, 1D, false, "", false);
		put(actions, "kido_haien", 24, 1D, false, "", false);
		put(actions, "kido_tenran", 38, 1D, false, "", false);
		put(actions, "kido_zangerin", 24, 1D, false, "", false);
		put(actions, "kido_kurohitsugi", 362, 1D, false, "", false);
		put(actions, "kido_itto_kaso", 90, 1D, false, "", false);
		put(actions, "kido_senju_koten_taiho", 90, 1D, false, "", false);
		put(actions, "kido_goryutenmetsu", 74, 1D, false, "", false);
		put(actions, "kido_sai", 24, 1D, false, "", false);
		put(actions, "kido_hainawa", 60, 1D, false, "", false);
		put(actions, "kido_horin_grab", 30, 1D, false, "", false);
		put(actions, "kido_horin_slam", 40, 1D, false, "", false);
		put(actions, "kido_sekienton", 32, 1D, false, "", false);
		put(actions, "kido_shitotsu_sansen", 48, 1D, false, "", false);
		put(actions, "kido_enkosen", 12, 1D, false, "", false);
		put(actions, "kido_enkosen_end", 11, 1D, false, "", false);
		put(actions, "kido_rikujokoro", 32, 1D, false, "", false);
		put(actions, "kido_hyapporankan", 46, 1D, false, "", false);
		put(actions, "kido_tozansho", 50, 1D, false, "", false);
		put(actions, "kido_kuyo_shibari", 42, 1D, false, "", false);
		put(actions, "kido_danku", 34, 1D, false, "", false);
		put(actions, "kido_danku_end", 10, 1D, false, "", false);
		put(actions, "kido_enkosen_hold", 20, 1D, true, "", false);
		put(actions, "kido_danku_hold", 24, 1D, true, "", false);
		put(actions, "zombie_severance", 20, 1D, false, "", false);
		put(actions, "zombie_graverobber_wave", 18, 1D, false, "", false);
		put(actions, "zombie_munchy_conjure", 10, 1D, false, "", false);
		put(actions, "zombie_munchy_fly", 8, 1D, true, "", false);
		put(actions, "zombie_munchy_bite", 12, 1D, false, "", false);
		put(actions, "zombie_ddbc_shake", 24, 1D, false, "", false);
		put(actions, "zombie_ddbc_recast", 10, 1D, false, "", false);
		put(actions, "zombie_control_point", 10, 1D, false, "", false);
		put(actions, "zombie_control_summon", 12, 1D, false, "", false);
		put(actions, "zombie_hurt", 8, 1D, false, "", false);
		put(actions, "zombie_puppet_idle", 40, 1D, true, "", false);
		put(actions, "zombie_puppet_walk", 20, 1D, true, "", false);
		put(actions, "zombie_rise", 24, 1D, false, "", false);
		put(actions, "giselle_bow_barrage", 28, 1D, false, "", false);
		put(actions, "giselle_bow_charged", 42, 1D, false, "", false);
		put(actions, "giselle_bow_sky", 24, 1D, false, "", false);
		put(actions, "giselle_call_the_dead", 34, 1D, false, "", false);
		put(actions, "giselle_crawl_out", 58, 1D, false, "", false);
		put(actions, "giselle_defeat", 68, 1D, false, "", false);
		put(actions, "giselle_mass_grave", 30, 1D, false, "", false);
		put(actions, "giselle_red_rain", 28, 1D, false, "", false);
		put(actions, "underbelly_pattern_scan", 22, 1D, false, "", false);
		put(actions, "underbelly_pattern_send", 18, 1D, false, "", false);
		put(actions, "underbelly_blind_spot_aim", 20, 1D, true, "", false);
		put(actions, "underbelly_blind_spot_release", 15, 1D, false, "", false);
		put(actions, "underbelly_weakness_policy", 21, 1D, false, "", false);
		put(actions, "underbelly_opium_charge", 30, 1D, false, "", false);
		put(actions, "underbelly_opium_release", 18, 1D, false, "", false);
		put(actions, "underbelly_hirenkyaku_dash", 11, 1D, false, "", false);
		put(actions, "hollow_cero", 54, 1D, false, "", false);
		put(actions, "hollow_bala", 30, 1D, false, "", false);
		put(actions, "hollow_sonido", 18, 1D, false, "", false);
		put(actions, "hollow_gran_rey", 80, 1D, false, "", false);
		put(actions, "hollow_oscuras", 94, 1D, false, "", false);
		put(actions, "hollow_escalon_1", 13, 1D, false, "", false);
		put(actions, "hollow_escalon_2", 15, 1D, false, "", false);
		put(actions, "hollow_escalon_3", 44, 1D, false, "", false);
		put(actions, "hollow_hierro", 34, 1D, false, "", false);
		put(actions, "grimmjow_head_kick", 16, 1D, false, "", false);
		put(actions, "grimmjow_leg_drop", 22, 1D, false, "", false);
		put(actions, "grimmjow_launch_kick", 16, 1D, false, "", false);
		put(actions, "grimmjow_hammer", 16, 1D, false, "", false);
		put(actions, "grimmjow_spear_hand", 18, 1D, false, "", false);
		put(actions, "grimmjow_flurry", 28, 1D, false, "", false);
		put(actions, "loslobos_cerotrigger_start", 82, 1D, false, "", false);
		put(actions, "loslobos_cerotrigger_loop", 162, 1D, true, "", false);
		put(actions, "loslobos_cerotrigger_end", 16, 1D, false, "", false);
		put(actions, "loslobos_carrera", 7, 1D, false, "", false);
		put(actions, "loslobos_metralleta_start", 120, 1D, false, "", false);
		put(actions, "loslobos_metralleta_loop", 200, 1D, true, "", false);
		put(actions, "loslobos_metralleta_end", 17, 1D, false, "", false);
		put(actions, "loslobos_stance_swords", 14, 1D, false, "", false);
		put(actions, "loslobos_stance_guns", 14, 1D, false, "", false);
		put(actions, "loslobos_fangedstrike", 15, 1D, false, "", false);
		put(actions, "loslobos_bladedance", 40, 1D, false, "", false);
		put(actions, "loslobos_carrera_swords", 4, 1D, false, "", false);
		put(actions, "loslobos_judgingstrikes", 101, 1D, false, "", false);
		sequence(actions, "loslobos_melee_", new int[]{13, 15, 20});
		sequence(actions, "claws_melee_", new int[]{11, 11, 15});
		// The staff prefix has no separator: staffmelee1 to staffmelee3.
		sequence(actions, "staffmelee", new int[]{9, 10, 21});
		// punch_1 to punch_4 of 9, 13, 12 and 45 ticks; fury punches reuse them.
		sequence(actions, "punch_", new int[]{9, 13, 12, 45});
		put(actions, "staffidle", 40, 1D, false, "", false);
		put(actions, "greatsword_1", 13, 1.1538461538461537, false, "", false);
		put(actions, "greatsword_2", 11, 1.3636363636363635, false, "", false);
		put(actions, "greatsword_3", 16, 1.25, false, "", false);
		put(actions, "greatsword_3_recovery", 5, 1D, false, "", false);
		put(actions, "sakanadae_melee_1", 9, 1.3, false, "", false);
		put(actions, "sakanadae_melee_2", 8, 1.3, false, "", false);
		put(actions, "sakanade_melee_3", 6, 1.3, false, "", false);
		put(actions, "sakanade_melee_4", 11, 1.3, false, "", false);
		// Five bow combo stages, each with a 3-tick intro and outro around its clip.
		for (int i = 0; i < 5; i++) {
			put(actions, QuincyBowComboTiming.clip(i), QuincyBowComboTiming.durationTicks(i), 1D, false, "", false);
			put(actions, QuincyBowComboTiming.intro(i), 3, 1D, false, "", false);
			put(actions, QuincyBowComboTiming.outro(i), 3, 1D, false, "", false);
		}
		// Draw clips last 1200 ticks and then loop their hold clip; CaptureState keeps local draws
		// alive past that while the charge continues.
		put(actions, "uryu_bow_draw", 1200, 1D, false, "uryu_bow_hold", false);
		put(actions, "uryu_bow_hold", 1200, 1D, true, "", false);
		put(actions, "uryu_bow_release", 11, 1D, false, "", false);
		// These bow clips are aiming poses; the Quincy bow draw and hold are not.
		put(actions, "bowdraw", 1200, 1D, false, "bowhold", true);
		put(actions, "bowhold", 1200, 1D, true, "", true);
		put(actions, "bowshoot", 10, 1D, false, "", true);
		put(actions, "dual_pistol_shoot", 16, 1.12, false, "", true);
		put(actions, "dual_pistol_reload", 42, 1D, false, "", false);
		for (String prefix : new String[]{"pistol", "vss", "garand"}) {
			put(actions, prefix + "_shoot", 7, 1D, false, "", true);
			put(actions, prefix + "_reload", 20, 1D, false, "", false);
		}
		put(actions, "vss_aim", 1200, 1D, false, "vss_aim_hold", true);
		put(actions, "vss_aim_hold", 1200, 1D, true, "", true);
		put(actions, "ak_shoot", 20, 1D, false, "", true);
		put(actions, "ak_shoot_loop", 8, 1D, true, "", true);
		put(actions, "ak_reload", 20, 1D, false, "", false);
		put(actions, "garand_aim", 15, 1D, false, "", true);
		// Parry clips for every gun and bow prefix, 15 ticks each.
		for (String prefix : new String[]{"ak", "vss", "garand", "pistol", "dual_pistol", "bow"})
			put(actions, prefix + "_parry", 15, 1D, false, "", false);
		for (int i = 1; i <= 4; i++)
			put(actions, "starrk_shoot_" + i, 10, 1D, false, "", false);
		put(actions, "starrk_reload", 15, 1D, false, "", false);
		// Cast clips with a followup play once and then loop their rush clip.
		put(actions, "heilig_licht_schild_cast", 89, 1D, false, "heilig_licht_schild_rush", false);
		put(actions, "heilig_licht_schild_rush", 80, 1D, true, "", false);
		put(actions, "heilig_licht_schild_slam", 10, 1D, false, "", false);
		put(actions, "heilig_licht_schild_recover", 7, 1D, false, "", false);
		put(actions, "heilig_geschoss_summon", 10, 1D, false, "", false);
		put(actions, "heilig_geschoss_flourish", 10, 1D, false, "", false);
		put(actions, "heilig_licht_regen_cast", 15, 1D, false, "heilig_licht_regen_rush", false);
		put(actions, "heilig_licht_regen_rush", 12, 1D, true, "", false);
		put(actions, "heilig_licht_regen_impact", 4, 1D, false, "", false);
		put(actions, "heilig_licht_regen_backflip", 41, 1D, false, "heilig_licht_regen_volley", false);
		put(actions, "heilig_licht_regen_volley", 112, 1D, true, "", true);
		put(actions, "heilig_licht_regen_land", 6, 1D, false, "", false);
		put(actions, "heilig_licht_regen_recover", 6, 1D, false, "", false);
		put(actions, "heilig_schatten_sink", 8, 1D, false, "", false);
		put(actions, "heilig_schatten_emerge", 4, 1D, false, "", false);
		put(actions, "heilig_schatten_backstab", 24, 1D, false, "", false);
		put(actions, "heilig_schatten_stabbed", 22, 1D, false, "", false);
		put(actions, "heilig_pfeil_sturm_charge", 22, 1D, false, "", true);
		put(actions, "heilig_pfeil_sturm_release", 6, 1D, false, "", false);
		put(actions, "heilig_pfeil_sturm_volley_ground", 8, 1D, false, "", false);
		put(actions, "heilig_pfeil_sturm_volley_air", 8, 1D, false, "", false);
		put(actions, "heilig_pfeil_sturm_land", 6, 1D, false, "", false);
		put(actions, "heilig_qual_kreis_cast", 62, 1D, false, "", false);
		put(actions, "heilig_qual_kreis_release", 10, 1D, false, "", false);
		put(actions, "heilig_sankt_bogen_cast", 62, 1D, false, "", false);
		put(actions, "heilig_sankt_bogen_release", 12, 1D, false, "", false);
		put(actions, "heilig_sankt_zwinger_cast", 34, 1D, false, "", false);
		put(actions, "heilig_sankt_zwinger_release", 12, 1D, false, "", false);
		put(actions, "heilig_blut_vene_anhaben_cast", 22, 1D, false, "", false);
		put(actions, "heilig_blut_vene_anhaben_rise", 10, 1D, false, "", false);
		put(actions, "ginto_heizen_chant", 28, 1D, false, "", false);
		put(actions, "ginto_heizen_launch", 11, 1D, false, "", false);
		put(actions, "ginto_gritz_cast", 34, 1D, false, "", false);
		put(actions, "ginto_gritz_seal", 10, 1D, false, "", false);
		put(actions, "ginto_geldschrank_fire", 24, 1D, false, "", false);
		put(actions, "ginto_geldschrank_flick", 24, 1D, false, "", false);
		put(actions, "ginto_seele_schneider_draw", 9, 1D, false, "", false);
		put(actions, "ginto_seele_schneider_slash", 11, 1D, false, "", false);
		put(actions, "ginto_seele_schneider_finish", 10, 1D, false, "", false);
		put(actions, "ginto_wolke_throw", 11, 1D, false, "", false);
		put(actions, "ginto_wolke_stab", 15, 1D, false, "", false);
		put(actions, "ginto_wolke_recover", 12, 1D, false, "", false);
		put(actions, "ginto_sprenger_stab", 20, 1D, false, "", false);
		put(actions, "ginto_sprenger_hold", 20, 1D, true, "", false);
		put(actions, "ginto_sprenger_release", 18, 1D, false, "", false);
		put(actions, "ginto_ransotengai_cast", 22, 1D, false, "", false);
		put(actions, "ginto_ransotengai_kneel", 50, 1D, false, "", false);
		put(actions, "ginto_ransotengai_rise", 14, 1D, false, "", false);
		put(actions, "ginto_letzt_stil_cast", 28, 1D, false, "", false);
		put(actions, "ginto_letzt_stil_charge", 38, 1D, false, "", false);
		put(actions, "ginto_letzt_stil_release", 10, 1D, false, "", false);
		put(actions, "ginto_letzt_stil_end", 16, 1D, false, "", false);
		put(actions, "explode_kick", 22, 1D, false, "", false);
		put(actions, "explode_bombing_run_dash", 8, 1D, false, "", false);
		put(actions, "explode_bombing_run_frenzy", 21, 1D, false, "", false);
		put(actions, "explode_bombing_run_flip", 19, 1D, false, "", false);
		put(actions, "explode_bombing_run_miss", 8, 1D, false, "", false);
		put(actions, "explode_meltdown", 28, 1D, false, "", false);
		put(actions, "explode_pulverize_ready", 6, 1D, false, "", false);
		put(actions, "explode_pulverize_dash", 5, 1D, false, "", false);
		put(actions, "explode_pulverize_passes", 30, 1D, false, "", false);
		put(actions, "explode_pulverize_finish", 14, 1D, false, "", false);
		put(actions, "explode_midnight_lift", 20, 1D, false, "", false);
		put(actions, "explode_midnight_hover", 24, 1D, true, "", false);
		put(actions, "explode_midnight_release", 10, 1D, false, "", false);
		put(actions, "explode_midnight_end", 12, 1D, false, "", false);
		put(actions, "visionary_c", 18, 1D, false, "", false);
		put(actions, "visionary_c_enhanced", 22, 1D, false, "", false);
		put(actions, "visionary_c_limitless", 44, 1D, false, "", false);
		put(actions, "visionary_z", 22, 1D, false, "", false);
		put(actions, "visionary_z_enhanced", 24, 1D, false, "", false);
		put(actions, "visionary_z_limitless", 48, 1D, false, "", false);
		put(actions, "visionary_x_windup", 20, 1D, false, "", false);
		put(actions, "visionary_x_fire", 20, 1D, true, "", false);
		put(actions, "visionary_x_end", 12, 1D, false, "", false);
		put(actions, "visionary_g_pocket", 32, 1D, false, "", false);
		put(actions, "visionary_g_rush", 10, 1D, true, "", false);
		put(actions, "visionary_g_hit", 12, 1D, false, "", false);
		put(actions, "visionary_g_snap", 10, 1D, false, "", false);
		put(actions, "visionary_r", 52, 1D, false, "", false);
		put(actions, "visionary_r_limitless", 20, 1D, false, "", false);
		put(actions, "visionary_clone_summon", 16, 1D, false, "", false);
		put(actions, "visionary_clone_rush", 10, 1D, true, "", false);
		put(actions, "visionary_clone_latch", 10, 1D, false, "", false);
		put(actions, "visionary_clone_attach", 20, 1D, true, "", false);
		put(actions, "visionary_limitless_player", 226, 1D, false, "", false);
		put(actions, "deathdealing_gift_ball_throw", 38, 1D, false, "", false);
		put(actions, "deathdealing_hirenkyaku_first_teleport", 4, 1D, false, "", false);
		put(actions, "deathdealing_hirenkyaku_arrive", 4, 1D, false, "", false);
		put(actions, "deathdealing_gift_ball_deluxe_cast", 72, 1D, false, "", false);
		put(actions, "deathdealing_hasshein_transform", 448, 1D, false, "", false);
		put(actions, "deathdealing_gift_bad_cast", 42, 1D, false, "", false);
		put(actions, "deathdealing_gift_ring_ready", 8, 1D, false, "", false);
		put(actions, "deathdealing_gift_ring_throw", 15, 1D, false, "", false);
		put(actions, "deathdealing_gift_ring_recover", 17, 1D, false, "", false);
		put(actions, "deathdealing_quick_gift", 16, 1D, false, "", false);
		put(actions, "deathdealing_gift_bad_overdrive", 72, 1D, false, "", false);
		put(actions, "deathdealing_lethal_overdrive_raise", 112, 1D, false, "", false);
		put(actions, "visionary_limitless_clone", 150, 1D, false, "", false);
		put(actions, "visionary_cutscene_player", 226, 1D, false, "", false);
		put(actions, "visionary_cutscene_clone", 150, 1D, false, "", false);
		put(actions, "vollstandig_transform", 234, 1D, false, "", false);
		put(actions, "vollstandig_transform_deathdealing", 234, 1D, false, "", false);
		// Yume, bonfire, meditation and kneel intro clips continue into a looping hold clip.
		put(actions, "yume_point_blade", 30, 1D, false, "yume_point_blade_hold", false);
		put(actions, "yume_point_blade_hold", 60, 1D, true, "", false);
		put(actions, "yume_defeat", 30, 1D, false, "yume_defeat_hold", false);
		put(actions, "yume_defeat_hold", 60, 1D, true, "", false);
		put(actions, "yume_slash_ready", 10, 1D, false, "", false);
		put(actions, "yume_staggered", 10, 1D, false, "yume_staggered_hold", false);
		put(actions, "yume_staggered_hold", 20, 1D, true, "", false);
		put(actions, "tutorial_pick_up", 40, 1D, false, "", false);
		put(actions, "bonfire_sit_down", 40, 1D, false, "bonfire_sit_idle", false);
		put(actions, "bonfire_sit_idle", 80, 1D, true, "", false);
		put(actions, "bonfire_stand_up", 32, 1D, false, "", false);
		put(actions, "bonfire_kneel_down", 40, 1D, false, "bonfire_kneel_idle", false);
		put(actions, "bonfire_kneel_idle", 80, 1D, true, "", false);
		put(actions, "bonfire_kneel_rise", 32, 1D, false, "", false);
		put(actions, "meditate_sit_down", 26, 1D, false, "meditate_sit_loop", false);
		put(actions, "meditate_sit_loop", 80, 1D, true, "", false);
		put(actions, "meditate_sit_stand", 28, 1D, false, "", false);
		put(actions, "meditate_sit_break", 18, 1D, false, "", false);
		put(actions, "kneel_yield", 23, 1D, false, "kneel_yield_loop", false);
		put(actions, "kneel_yield_loop", 80, 1D, true, "", false);
		put(actions, "quincy_kneel", 28, 1D, false, "", false);
		put(actions, "quincy_kneel_receive", 28, 1D, false, "", false);
		put(actions, "quincy_kneel_drink", 32, 1D, false, "", false);
		// Melee profile animations go last, with their own durations and speeds.
		MeleeProfiles.animations().values().forEach(animation -> put(actions, animation.name(), animation.durationTicks(), animation.speed(), false, "", false));
		return Collections.unmodifiableMap(actions);
	}

	/**
	 * Names are numbered from 1: prefix punch_ with durations 9, 13, 12, 45 yields punch_1 through
	 * punch_4.
	 */
	private static void sequence(Map<String, ActionDefinition> actions, String prefix, int[] durations) {
		for (int i = 0; i < durations.length; i++)
			put(actions, prefix + (i + 1), durations[i], 1D, false, "", false);
	}

	/**
	 * Overwrites any entry of the same name.
	 */
	private static void put(Map<String, ActionDefinition> actions, String name, int duration, double speed, boolean loop, String followup, boolean aiming) {
		actions.put(name, new ActionDefinition(duration, speed, loop, followup, aiming));
	}

	/**
	 * Per-tick inputs to CaptureState.advance, gathered by capture.
	 */
	record Signals(Family family, long tick, boolean swinging, int swingTick, boolean charging, long bowShootToken, String namedAction, long namedStart, long namedToken, int namedDuration, double namedSpeed, boolean namedLoop, boolean blocked, boolean alive, boolean moving, boolean sprinting, float pitch, boolean askinBow) {
	}

	/**
	 * Per-player state machine advanced once per capture. It remembers the previous tick's swing,
	 * charge, shot and movement values to detect edges, the last named token so each named action
	 * starts once, and a serial that changes whenever the active action changes.
	 */
	static final class CaptureState {
		private Family family = Family.DEFAULT;
		/**
		 * Tick of the previous advance; Long.MIN_VALUE before the first.
		 */
		private long lastTick = Long.MIN_VALUE;
		private boolean wasSwinging;
		private int lastSwingTick;
		private boolean wasCharging;
		private long lastShootToken;
		/**
		 * Last named action accepted, so a repeated token and name is not restarted.
		 */
		private long lastNamedToken = Long.MIN_VALUE;
		private String lastNamedAction = "";
		/**
		 * Combo counter and the tick of its last hit; a gap over 30 ticks resets the counter.
		 */
		private long lastComboTick = Long.MIN_VALUE;
		private int combo;
		/**
		 * Counts accepted named actions; it picks the starrk_shoot variant.
		 */
		private int shot;
		/**
		 * Incremented each time the active action changes; used as the Input token.
		 */
		private long serial;
		private Action active;
		/**
		 * Whether the active action came from the named source rather than local swings or bow
		 * draws.
		 */
		private boolean namedActive;
		private boolean wasMoving;
		private boolean wasRunning;
		/**
		 * True when sprinting began from a standstill; skipIdleStart suppresses the idle intro.
		 */
		private boolean runFromIdle;
		private boolean skipIdleStart;

		/** Whether the active clip keeps playing although the weapon family changed. */
		private boolean continuesAcrossFamily(Signals input) {
			// Needs the player alive, no rewind, a real family change, and the active clip being
			// the named action now. Pantera, Tigre and Giralda clips survive any family change;
			// Hozukimaru and Murcielago clips only between forms of their own family.
			return input.alive() && input.tick() + CLOCK_SYNC_STEP_BACK_TICKS >= lastTick && input.family() != family && active != null && (isPanteraClip(active.name()) || isTigreClip(active.name()) || isGiraldaClip(active.name()) || isHozukiClip(active.name()) && isHozukiFamily(input.family()) && isHozukiFamily(family) || isMurcielagoClip(active.name()) && isMurcielagoFamily(input.family()) && isMurcielagoFamily(family)) && active.name().equals(cleanAction(input.namedAction()));
		}

		/**
		 * Steps each tick: reset on rewind, death or family change; update gait flags; retarget
		 * katana recovery; expire the finished action; accept or drop the named action; run local
		 * bow and swing logic; store this tick's values; return the Input with the bow phase
		 * applied.
		 */
		Input advance(Signals input) {
			// Example: with lastTick 5000, tick 4899 counts as rewound and tick 4900 does not.
			// Before the first advance lastTick is Long.MIN_VALUE, so nothing is rewound.
			boolean rewound = input.tick() + CLOCK_SYNC_STEP_BACK_TICKS < lastTick;
			if (rewound || (input.family() != family || !input.alive()) && !continuesAcrossFamily(input)) {
				Action departing = active;
				// Leaving a katana for an empty or plain hand during a katana action plays its
				// idle recovery from now: shikai_combo_3_to_fresh_walk becomes
				// shikai_combo_3_to_idle. A name with no such table entry gives null and nothing
				// plays.
				boolean leavingKatana = input.alive() && !rewound && family == Family.KATANA && input.family() != Family.KATANA && (input.family() == Family.DEFAULT || input.family() == Family.UNARMED) && departing != null && isKatanaAction(departing.name());
				active = leavingKatana ? action(departing.name().split("_to_")[0] + "_to_idle", input.tick(), -1, 0D, false, 0) : null;
				if (active != null)
					serial++;
				combo = 0;
				wasCharging = false;
				// Swing and named history survive a plain family change, so a named action already
				// accepted is not replayed merely because the family changed.
				if (rewound || !input.alive()) {
					wasSwinging = false;
					lastNamedToken = Long.MIN_VALUE;
					lastNamedAction = "";
				}
				namedActive = false;
				skipIdleStart = false;
			}
			// The family is stored before the death check, so a dead player's family is still
			// remembered.
			family = input.family();
			// Dead players own nothing; the reset above already dropped their action.
			if (!input.alive())
				return Input.IDLE;
			// Example: standing last tick and then sprinting gives runFromIdle true; walking and
			// then sprinting gives false.
			if (input.moving() && input.sprinting() && !wasRunning)
				runFromIdle = !wasMoving;
			if (!input.moving() || !input.sprinting())
				runFromIdle = false;
			// Moving cancels the idle-intro skip.
			if (input.moving())
				skipIdleStart = false;

			String named = cleanAction(input.namedAction());
			// A katana recovery follows the current movement state.
			if (active != null && isKatanaRecovery(active.name()) && family == Family.KATANA) {
				String selected = active.name().split("_to_")[0] + "_to_" + recoveryDestination(input);
				// The recovery keeps its start tick; only the destination changes, as a new action
				// with a new serial.
				if (!selected.equals(active.name())) {
					active = action(selected, active.startTick(), -1, 0D, false, 0);
					serial++;
				}
			}
			// Local bow draw and hold clips are kept while the charge continues, even past their
			// duration.
			boolean heldLocalBow = !namedActive && input.charging() && active != null && (active.name().equals("bowdraw") || active.name().equals("bowhold") || active.name().equals("uryu_bow_draw") || active.name().equals("uryu_bow_hold"));
			// An action whose start lies ahead is not expired; one past its window ends here.
			if (active != null && !heldLocalBow && input.tick() >= active.startTick() && !active.active(input.tick())) {
				String finished = active.name();
				// A finished shikai hit turns into its recovery from the hit's end; if that has
				// also passed, nothing plays.
				if (family == Family.KATANA && isShikaiAttack(finished)) {
					active = recovery(active, input);
					if (!active.active(input.tick())) {
						active = null;
						namedActive = false;
					}
					serial++;
				} else if (!namedActive && finished.equals("greatsword_3")) {
					// Only a local greatsword_3 gets a recovery clip, starting now.
					active = action("greatsword_3_recovery", input.tick(), -1, 0D, false, 0);
					serial++;
				} else {
					// After the greatsword recovery the idle loop starts without its intro.
					if (finished.equals("greatsword_3_recovery"))
						skipIdleStart = true;
					active = null;
					namedActive = false;
				}
			}

			if (input.blocked()) {
				active = null;
				namedActive = false;
			} else if (!named.isEmpty() && (input.namedToken() != lastNamedToken || !named.equals(lastNamedAction) || !namedActive && isServerClockClip(named) || !namedActive && isLosLobosClip(named))) {
				// Accepted on a new token or name, or on every tick a server-clock or Los Lobos
				// clip is not yet active, so such a clip still starts once its window opens. Each
				// acceptance advances the shot counter.
				Action received = action(named, input.namedStart(), input.namedDuration(), input.namedSpeed(), input.namedLoop(), shot++);
				lastNamedToken = input.namedToken();
				lastNamedAction = named;
				// A shikai hit that already ended arrives as its recovery.
				if (received != null && family == Family.KATANA && isShikaiAttack(received.name()) && input.tick() >= received.startTick() + received.durationTicks())
					received = recovery(received, input);
				// Adopted only if active now, or a Tigre, Giralda or Murcielago clip starting
				// within 5 ticks; otherwise the token is still recorded and the clip is skipped.
				if (received != null && (received.active(input.tick()) || tigreStartsShortly(received, input.tick()) || giraldaStartsShortly(received, input.tick()) || murcielagoStartsShortly(received, input.tick()))) {
					active = received;
					namedActive = true;
					serial++;
				}
			} else if (namedActive && named.isEmpty()) {
				// The named source went quiet, so its action ends.
				active = null;
				namedActive = false;
			}

			// Local bow draw/release and swing combos when no named action plays.
			if (!input.blocked() && !namedActive) {
				// Charging starts a draw on the first charging tick or when nothing plays; Quincy
				// bows use their own draw clip.
				if (input.charging()) {
					if (!wasCharging || active == null) {
						active = action(family == Family.QUINCY_BOW ? "uryu_bow_draw" : "bowdraw", input.tick(), -1, 0D, false, 0);
						serial++;
					}
				} else if (!wasCharging && (family == Family.QUINCY_BOW || input.bowShootToken() == 0L || input.bowShootToken() == lastShootToken)) {
					// No charge now or last tick, and no new shoot token for non-Quincy-bow
					// families: a swing edge, or a swing timer that went backwards, starts the
					// next combo hit, for families without server melee only.
					if (!usesServerMelee(family) && input.swinging() && (!wasSwinging || input.swingTick() < lastSwingTick)) {
						// Example: last hit at tick 100, a swing at 131 is 31 ticks later and
						// restarts at the first hit; at 130 the combo continues.
						if (lastComboTick == Long.MIN_VALUE || input.tick() - lastComboTick > 30L)
							combo = 0;
						// The index advances even when the family has no combo clip.
						String clip = comboClip(family, combo++);
						if (!clip.isEmpty()) {
							active = action(clip, input.tick(), -1, 0D, false, 0);
							lastComboTick = input.tick();
							serial++;
						}
					}
				} else {
					// Reached when a charge just ended, or a non-Quincy-bow family sees a new
					// non-zero shoot token: the release or shot clip plays from now.
					active = action(family == Family.QUINCY_BOW ? "uryu_bow_release" : "bowshoot", input.tick(), -1, 0D, false, 0);
					serial++;
				}
			}

			// Stored after all decisions, so the next tick compares against this tick's values.
			lastTick = input.tick();
			wasSwinging = input.swinging();
			lastSwingTick = input.swingTick();
			wasCharging = input.charging();
			lastShootToken = input.bowShootToken();
			wasMoving = input.moving();
			wasRunning = input.moving() && input.sprinting();
			// Bow combo phases are sampled by elapsed time. An unchanged action keeps the serial
			// as token; a phase clip gets 31 times the serial plus the phase start, so each phase
			// boundary restarts the clip. A null action is its own phase and keeps the serial.
			Action rendered = bowPhase(active, input.tick());
			long renderToken = rendered == active ? serial : 31L * serial + rendered.startTick();
			// The blocked flag is reported as compatibilityAbilityActive.
			return new Input(family, rendered, renderToken, runFromIdle, skipIdleStart, input.pitch(), input.blocked(), input.askinBow());
		}
	}

	/** The bow combo phase clip sampled at the given tick, or the action itself. */
	static Action bowPhase(Action action, long tick) {
		if (action == null) return null;
		// Elapsed ticks since the action started pick the phase; the phase action starts at the
		// action's start plus its offset and plays at speed 1, without loop or aiming.
		QuincyBowComboTiming.Frame frame = QuincyBowComboTiming.sampleClip(action.name(), tick - action.startTick());
		return frame == null ? action : new Action(frame.clip(), action.startTick() + frame.offsetTicks(), frame.durationTicks(), 1D, false, "", false);
	}

	/**
	 * Wraps the hit index by the family's clip count: KATANA index 7 gives shikai_combo_3, UNARMED
	 * index 5 gives punch_2; families without a combo give the empty name.
	 */
	static String comboClip(Family family, int index) {
		return switch (family) {
			case UNARMED -> "punch_" + (Math.floorMod(index, 4) + 1);
			case STAFF -> KatanaMelee.STAFF.slashes().get(Math.floorMod(index, KatanaMelee.STAFF.slashes().size())).clip();
			case KATANA -> "shikai_combo_" + (Math.floorMod(index, 5) + 1);
			case GREATSWORD -> KatanaMelee.GREATSWORD.slashes().get(Math.floorMod(index, KatanaMelee.GREATSWORD.slashes().size())).clip();
			case SAKANADE -> switch (Math.floorMod(index, 4)) { case 0 -> "sakanadae_melee_1"; case 1 -> "sakanadae_melee_2"; case 2 -> "sakanade_melee_3"; default -> "sakanade_melee_4"; };
			case DUAL_WIELD -> "dualwield_melee_" + (Math.floorMod(index, 3) + 1);
			case TIBURON -> "tiburon_melee_" + (Math.floorMod(index, 4) + 1);
			case LOS_LOBOS_SWORDS -> "loslobos_melee_" + (Math.floorMod(index, 3) + 1);
			default -> "";
		};
	}
}
