package net.mcreator.bleachcraft.story.boss;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Boss fights driven by lab stage data ({@code data/bleachcraft/bosses/arrancar_bosses.json}):
 * the Inner Hollow mirrors, Aizen, Gin and lab stages run on existing NPCs, each with its
 * boss bar, optional summoned arena and field clearing.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarBosses {
	private ArrancarBosses() {
	}

	/** Inner Hollow tiers, in fight order. */
	public enum InnerStage {
		/**
		 * Declaration order matters: ordinal() indexes INNER_TOUGHNESS, and the 1-4 stage numbers
		 * map onto this order.
		 */
		ADJUCHAS,
		VASTO,
		ARRANCAR,
		RESURRECCION
	}

	// ==== FIGHT ===================================================================

	/** Callbacks for the code that started a fight. */
	public interface Hooks {
		/** A phase of the stage started. */
		default void onPhase(Fight fight, int phase, String name) {
		}

		/** A move of the stage fired a named event. */
		default void onEvent(Fight fight, String event) {
		}

		/** The boss was defeated. */
		default void onDefeated(Fight fight) {
		}

		/** The player is about to take a lethal hit from the boss. True = cut the hit short
		 * and pause the fight. */
		default boolean onTargetDowned(Fight fight) {
			// By default lethal hits from the boss go through unchanged.
			return false;
		}
	}

	/** One running boss fight: the boss, its player, its data runner and its boss bar. */
	public static final class Fight implements BossRunner.Listener {
		private final java.util.UUID player;
		private final net.minecraft.world.entity.Mob boss;
		private Hooks hooks;
		private final net.mcreator.bleachcraft.entity.CaptainBossBar bar;
		private final net.minecraft.network.chat.Component shown;
		private BossRunner runner;
		private boolean defeated;
		private boolean over;
		/** The fight is frozen: the arena is forming or a scene is playing. */
		private boolean paused;
		/** Targeting is managed from outside: the tick leaves the boss's target alone. */
		private boolean managed;
		/** Fraction of max health at which the boss counts as defeated. 0 = off. */
		public double defeatAt;
		/** Whether the boss bar shows while the fight runs. */
		public boolean showBar = true;
		/** Scale applied to the damage the boss takes. 1 = unscaled. */
		float damageTaken = 1.0f;
		/** Key of the summoned arena held for this fight, or null. */
		private java.util.@Nullable UUID arena;
		/** The summoned arena is still rising. */
		private boolean arenaForming;
		/** A duel: the boss fights through its duel brain instead of a data runner. */
		private boolean duel;
		/** Stage id for fights without a runner. */
		private String id = "";

		Fight(java.util.UUID player, net.minecraft.world.entity.Mob boss, Hooks hooks, String barKey,
				net.minecraft.network.chat.Component shown) {
			this.player = player;
			this.boss = boss;
			this.hooks = hooks;
			this.bar = new net.mcreator.bleachcraft.entity.CaptainBossBar(barKey);
			this.shown = shown;
		}

		/** The fighting entity. */
		public net.minecraft.world.entity.Mob boss() {
			return boss;
		}

		/** The player this fight belongs to. */
		public java.util.UUID player() {
			return player;
		}

		/** The current data stage, or null without a runner. */
		public net.mcreator.bleachcraft.story.boss.BossData.@Nullable Stage stage() {
			return runner == null ? null : runner.stage();
		}

		public @Nullable BossRunner runner() {
			return runner;
		}

		/** Scale applied to the damage the boss takes (1 = unscaled). */
		public float damageTaken() {
			return damageTaken;
		}

		/** Whether this is a duel. */
		public boolean duel() {
			return duel;
		}

		/** The stage id: the runner's current stage, else the stored id. */
		public String id() {
			return runner != null ? runner.stage().id() : id;
		}

		/** The current phase index; 0 before any phase runs. */
		public int phase() {
			if (runner != null) {
				return runner.phaseIndex();
			}
			// Without a runner, the phase comes from the duel brain, raised to at least 0.
			return boss instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc
					? Math.max(0, net.mcreator.bleachcraft.story.npc.human.ArcBrains.bossDuelPhase(npc)) : 0;
		}

		/** Drop the boss's target without ending the fight. */
		private void dropTarget() {
			if (runner != null) {
				runner.target(null);
			} else if (boss instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
				npc.duel(null);
			}
		}

		public boolean defeated() {
			return defeated;
		}

		/** Replace the hooks; null sets empty ones. */
		public Fight listen(Hooks hooks) {
			// A null argument installs empty hooks, so callers never need a null check on hooks.
			this.hooks = hooks == null ? new Hooks() {} : hooks;
			return this;
		}

		/** Scale every attack of the runner. */
		public void power(float power) {
			// Power only reaches a runner, so duels ignore it.
			if (runner != null) {
				runner.power = power;
			}
		}

		/** Pause the fight and raise a summoned arena around {@code centre}; the fight resumes
		 * once the arena has formed or failed. */
		public Fight awaitArena(ServerLevel level, net.minecraft.core.BlockPos centre) {
			return awaitArena(level, centre, 24, false);
		}

		public Fight awaitArena(ServerLevel level, net.minecraft.core.BlockPos centre, int ring, boolean ownWall) {
			// The arena key is the player's UUID, so a player holds at most one summoned arena at
			// a time.
			java.util.UUID key = player;
			arenaForming = true;
			paused = true;
			// The centre may be reassigned below, so the lambda captures this effectively final
			// copy instead.
			net.minecraft.core.BlockPos original = centre;
			// Shift the centre to a nearby spot clear of contents, if one is found.
			int[] shifted = net.mcreator.bleachcraft.world.arena.summon.ArenaSite.nudge(
					centre.getX(), centre.getZ(), ring / 2, 4,
					(x, z) -> net.mcreator.bleachcraft.world.arena.summon.SummonedArena.clearOfContents(level, x, z, ring, 0, original.getY()));
			// A null from nudge keeps the requested centre.
			if (shifted != null) {
				centre = new net.minecraft.core.BlockPos(shifted[0], original.getY(), shifted[1]);
			}
			String refusal = net.mcreator.bleachcraft.world.arena.summon.SummonedArena.raise(
					level, centre, ring, key, 432000, ownWall,
					() -> {
						// Every callback checks arenaForming, so a callback that arrives after
						// releaseArena or a refusal leaves the fight alone.
						if (arenaForming) {
							takeSide(boss, key);
						}
					},
					() -> {
						if (arenaForming) {
							arenaForming = false;
							paused = false;
						}
					},
					reason -> {
						net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info("No summoned arena for {}: {}", id(), reason);
						arena = null;
						arenaForming = false;
						paused = false;
					});
			// A refusal returns at once, so the fight runs unpaused with no arena recorded.
			if (refusal != null) {
				net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info("No summoned arena for {}: {}", id(), refusal);
				arenaForming = false;
				paused = false;
				return this;
			}
			// The key is only recorded once raise accepted it, so releaseArena releases only
			// arenas this fight holds.
			arena = key;
			net.mcreator.bleachcraft.world.arena.summon.SummonedArena.hold(key, boss);
			return this;
		}

		/** The summoned arena is still rising. */
		public boolean arenaForming() {
			return arenaForming;
		}

		/** Release the summoned arena and the boss's air walk. */
		private void releaseArena() {
			BossAirWalk.clear(boss);
			java.util.UUID key = arena;
			// The field is cleared before release, so a second call does nothing more than clear
			// air walk again.
			arena = null;
			arenaForming = false;
			if (key != null) {
				net.mcreator.bleachcraft.world.arena.summon.SummonedArena.release(key);
			}
		}

		/** Whether the fight is frozen. */
		public boolean paused() {
			return paused;
		}

		/** Unfreeze the fight, unless the arena is still forming. */
		public void resume() {
			// The arena's completion or failure callback is the only thing that unpauses a forming
			// arena.
			if (!arenaForming) {
				paused = false;
			}
		}

		/** End the fight without touching the boss; field clearing stops after a delay. */
		public void dismissQuietly() {
			// There is no guard on over here, so a repeated call closes the bar and ends clearing
			// again.
			over = true;
			releaseArena();
			bar.close();
			FIGHTS.remove(boss.getUUID());
			clearEnd(true);
		}

		/** End the fight and detach the lab brain, leaving the boss in the world. */
		public void end() {
			// end and dismiss do nothing once the fight is over, so calling them twice is
			// harmless.
			if (over) {
				return;
			}
			over = true;
			releaseArena();
			bar.close();
			FIGHTS.remove(boss.getUUID());
			clearEnd(false);
			dropTarget();
			if (boss instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
				net.mcreator.bleachcraft.story.npc.human.LabBossBrain.detach(npc);
			}
		}

		/** End the fight and remove the boss: story NPCs leave, other bosses are discarded. */
		public void dismiss() {
			if (over) {
				return;
			}
			over = true;
			releaseArena();
			bar.close();
			FIGHTS.remove(boss.getUUID());
			clearEnd(false);
			dropTarget();
			if (boss instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
				net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.leave(npc);
			} else {
				boss.discard();
			}
		}

		private String clearKey() {
			// The key depends only on the player, so all of one player's fights share one field
			// clearing.
			return "boss:" + player;
		}

		/** Start clearing the field between the player and the boss while a fight of the
		 * player runs. */
		private void clearField() {
			try {
				if (!(boss.level() instanceof ServerLevel level)) {
					return;
				}
				ServerPlayer target = level.getServer().getPlayerList().getPlayer(player);
				if (target == null || target.level() != level) {
					return;
				}
				java.util.UUID key = player;
				net.mcreator.bleachcraft.story.fight.FightClearService.begin(
						clearKey(), level, key, target.position().add(boss.position()).scale(0.5), 44.0,
						boss, () -> running(key));
			} catch (RuntimeException failure) {
				net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn(
						"Fight field clearing failed to start for {}", clearKey(), failure);
			}
		}

		/** Stop the field clearing: after a delay for round gaps and managed fights, else at once. */
		private void clearEnd(boolean roundGap) {
			try {
				// Round gaps and managed fights end clearing after a delay, so a following round
				// or outside control can pick it up again under the same key.
				if (roundGap || managed) {
					net.mcreator.bleachcraft.story.fight.FightClearService.endAfter(clearKey(), 80);
				} else {
					net.mcreator.bleachcraft.story.fight.FightClearService.end(clearKey());
				}
			} catch (RuntimeException failure) {
				net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn(
						"Fight field clearing failed to end for {}", clearKey(), failure);
			}
		}

		@Override
		public void onPhase(int index, net.mcreator.bleachcraft.story.boss.BossData.Phase phase) {
			hooks.onPhase(this, index, phase.name());
		}

		@Override
		public void onEvent(String event, net.mcreator.bleachcraft.story.boss.BossData.Move move) {
			if ("release".equals(event)) {
				release();
			}
			hooks.onEvent(this, event);
		}

		/** Resurreccion stages: a humanoid boss takes on its release form. */
		private void release() {
			String id = stage().id();
			// Only "res_" ids carry a release name, and "res_pantera" gives "pantera". Any other
			// id gives an empty name and changes nothing.
			String release = id.startsWith("res_") ? id.substring(4).replace("loslobos", "loslobos") : "";
			if (!release.isEmpty() && boss instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity) {
				net.mcreator.bleachcraft.ability.arrancar.NpcResurreccion.begin(boss, release, 40);
				net.mcreator.bleachcraft.ability.kendo.KendoScheduler.runLater(
						(net.minecraft.server.level.ServerLevel) boss.level(), 40, () -> {
							// The boss may die during the wait, so the final form is only set on a
							// live boss.
							if (boss.isAlive()) {
								net.mcreator.bleachcraft.ability.arrancar.NpcResurreccion.set(boss, release, false);
							}
						});
				return;
			}
		}

		@Override
		public void onDefeated() {
			// onDefeated can be reached from both the runner and the tick, so the flag keeps the
			// hook to a single call.
			if (defeated) {
				return;
			}
			defeated = true;
			hooks.onDefeated(this);
		}

		void tick(MinecraftServer server) {
			ServerPlayer target = server.getPlayerList().getPlayer(player);
			// A dead or removed boss only marks the fight over here. The server tick loop does the
			// removal from FIGHTS.
			if (!boss.isAlive() || boss.isRemoved()) {
				over = true;
				releaseArena();
				bar.close();
				clearEnd(false);
				return;
			}
			// Defeat threshold reached.
			if (!defeated && defeatAt > 0.0 && boss.getHealth() <= boss.getMaxHealth() * defeatAt
					&& boss.level() instanceof ServerLevel slevel) {
				if (runner != null) {
					runner.absorbLethal(slevel, slevel.getGameTime());
				} else {
					// A duel boss has no runner; mark its defeat directly.
					if (boss instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity dnpc) {
						net.mcreator.bleachcraft.story.npc.human.ArcBrains.bossDuelBeaten(dnpc);
					}
					onDefeated();
				}
			}
			// Hold the boss while paused or while the player is gone.
			boolean held = paused || target == null || !target.isAlive()
					|| target.level() != boss.level();
			// Managed fights get their target from outside, so the tick must not clear or set it.
			if (!managed) {
				if (boss instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity hollow) {
					if (duel) {
						net.mcreator.bleachcraft.story.npc.human.ArcBrains.bossDuelHold(hollow, held && !defeated);
					}
					if (held && hollow.target() != null) {
						hollow.duel(null);
					} else if (!held && hollow.target() == null && !defeated) {
						hollow.duel(target);
					}
				} else if (held) {
					runner.target(null);
				} else if (runner.target() == null && !defeated) {
					runner.target(target);
				}
			}
			if (!duel) {
				// Duels move through their duel brain, so air walk is skipped for them. A null
				// target stops the boss following the player while held or defeated.
				BossAirWalk.tick(boss, held || defeated ? null : target);
			}
			// The bar stays open while the fight runs but only shows when showBar is set and the
			// fight is not over.
			bar.tick(boss, shown, !over && showBar, defeated, new ServerPlayer[] {target});
		}
	}

	/**
	 * Keyed by the boss's UUID, so a boss carries at most one fight. The concurrent map lets the
	 * server tick remove ended fights while it iterates.
	 */
	private static final Map<java.util.UUID, Fight> FIGHTS = new ConcurrentHashMap<>();

	/** Gin's share of the player's max health, with a floor. */
	public static final float GIN_HEALTH_SHARE = 3.5f;
	public static final float GIN_HEALTH_MIN = 760f;
	public static final float GIN_ARMOR = 22f;
	public static final float GIN_TOUGHNESS = 11f;
	/** Incoming-damage factor for Gin — see {@link #ginDamageTaken}. */
	public static final float GIN_DAMAGE_TAKEN = 0.60f;
	/** Gin counts as defeated at this fraction of his max health. */
	public static final float GIN_DEFEAT_AT = 0.5f;
	/** Gin's base hit scale — see {@link #ginHitScale}. */
	public static final float GIN_POWER = 0.4f;
	public static final String BAR_FRACCION = "bossbar.bleachcraft.captain.fraccion";
	/** Body colour of the Inner Hollow beast. */
	static final int MIRROR_BODY = 0x4D4757;
	static final String BAR_INNER_HOLLOW = "bossbar.bleachcraft.captain.inner_hollow";

	/** Inner Hollow mirror look colours. */
	static final int MIRROR_SKIN = 0xE2E2E6;
	static final int MIRROR_HAIR = 0xECEEF2;
	static final int MIRROR_EYES = 0xF2C230;
	/** Fallback reiatsu colour when the player's own can't be read. */
	static final int MIRROR_REIATSU = 0xC41A2E;

	// ==== INNER HOLLOW ============================================================

	/** Move the boss to the far side of the summoned arena from the player, facing them. */
	public static void takeSide(net.minecraft.world.entity.Mob boss, java.util.UUID key) {
		Vec3 centre = net.mcreator.bleachcraft.world.arena.summon.SummonedArena.centre(key);
		int ring = net.mcreator.bleachcraft.world.arena.summon.SummonedArena.ring(key);
		if (centre == null || ring <= 0 || boss == null || !boss.isAlive()
				|| !(boss.level() instanceof ServerLevel level)) {
			return;
		}
		ServerPlayer near = level.getServer().getPlayerList().getPlayer(key);
		// A player who is offline or in another level is replaced by the boss's own position.
		Vec3 from = near != null && near.level() == level ? near.position() : boss.position();
		double dx = centre.x - from.x;
		double dz = centre.z - from.z;
		double len = Math.sqrt(dx * dx + dz * dz);
		// With the player within a block of the centre, the boss's own side of the centre sets the
		// direction. With both at the centre it falls back to +Z. The direction points from the
		// player through the centre, which puts the boss on the far side.
		if (len < 1.0) {
			dx = boss.getX() - centre.x;
			dz = boss.getZ() - centre.z;
			len = Math.sqrt(dx * dx + dz * dz);
			if (len < 1.0) {
				dx = 0;
				dz = 1;
				len = 1;
			}
		}
		net.minecraft.world.entity.EntityDimensions size = boss.getDimensions(boss.getPose());
		// Try from far out inward until the boss fits.
		double gap = ring * 0.55;
		while (gap >= 4.0) {
			Vec3 to = new Vec3(centre.x + dx / len * gap, centre.y, centre.z + dz / len * gap);
			if (level.noCollision(boss, size.makeBoundingBox(to))) {
				net.mcreator.bleachcraft.movement.HirenkyakuVfx.emit(boss, boss, boss.position(), to.subtract(boss.position()), true, 0);
				boss.getNavigation().stop();
				boss.teleportTo(to.x, to.y, to.z);
				boss.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
				Vec3 look = near != null ? near.position() : centre;
				// atan2 gives the angle from +X, and subtracting 90 turns it into entity yaw,
				// where 0 faces +Z, so the boss looks at the player, or at the centre without one.
				float yaw = (float) (Math.atan2(look.z - to.z, look.x - to.x) * 180 / Math.PI) - 90f;
				boss.setYRot(yaw);
				boss.setYHeadRot(yaw);
				boss.setYBodyRot(yaw);
				return;
			}
			gap -= 2.0;
		}
	}

	public static @Nullable Fight spawnInnerHollow(ServerLevel level, Vec3 at, InnerStage stage,
			ServerPlayer player, @Nullable String variant, Hooks hooks) {
		// The boss is created inside the player's instance. The finally restores the previous one
		// even if spawning throws.
		UUID previous = net.mcreator.bleachcraft.world.instance.Instances
				.enter(net.mcreator.bleachcraft.world.instance.Instances.instanceOf(player));
		try {
			return spawnInnerHollowNow(level, at, stage, player, variant, hooks);
		} finally {
			net.mcreator.bleachcraft.world.instance.Instances.exit(previous);
		}
	}

	private static @Nullable Fight spawnInnerHollowNow(ServerLevel level, Vec3 at, InnerStage stage,
			ServerPlayer player, @Nullable String variant, Hooks hooks) {
		String id = variant != null ? variant : innerHollowVariant(player, stage);
		BossData.Stage data = BossData.stage(id);
		if (data == null) {
			net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn(
					"Inner Hollow: no lab stage {} (data/bleachcraft/bosses/arrancar_bosses.json)", id);
			return null;
		}
		// Health comes from the tier's share and floor. For Adjuchas, a player with 100 max health
		// gives max(480, 240) = 480, and one with 300 gives 720.
		float health = health(player, INNER_TOUGHNESS[stage.ordinal()][0],
				INNER_TOUGHNESS[stage.ordinal()][1]);
		net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.literal("Inner Hollow");
		// Hollow-bodied stages fight as the beast entity.
		if (data.hollowBody()) {
			net.mcreator.bleachcraft.story.boss.InnerHollowBeastEntity beast =
					net.mcreator.bleachcraft.registry.BleachEntities.INNER_HOLLOW_BEAST.get().create(
							level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
			if (beast == null) {
				return null;
			}
			Fight fight = new Fight(player.getUUID(), beast, hooks, BAR_INNER_HOLLOW, name);
			beast.setup(formOf(id), MIRROR_BODY, data, fight);
			beast.reiatsu(reiatsuOf(player));
			fight.runner = beast.runner();
			beast.setCustomName(name);
			place(level, beast, at, player);
			health(beast, health);
			toughen(fight, stage);
			// Everything is set up before the entity is added. If adding fails, no fight has been
			// registered, so nothing needs undoing.
			if (!level.addFreshEntity(beast)) {
				return null;
			}
			return start(fight, player);
		}
		// Other stages fight as a humanoid mirror of the player.
		net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc = net.mcreator.bleachcraft.story.npc.human.LabBossBrain
				.spawnHuman(level, at, player, mirrorLook(player));
		if (npc == null) {
			return null;
		}
		Fight fight = new Fight(player.getUUID(), npc, hooks, BAR_INNER_HOLLOW, name);
		fight.runner = net.mcreator.bleachcraft.story.npc.human.LabBossBrain.attach(npc, data, fight,
				mirrorLook(player), player.getUUID());
		npc.setCustomName(name);
		health(npc, health);
		toughen(fight, stage);
		npc.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
				mirrorBlade(player, id));
		return start(fight, player);
	}

	public static @Nullable Fight spawn(ServerLevel level, Vec3 at, String stageId,
			ServerPlayer player, Hooks hooks) {
		if ("gin".equals(stageId)) {
			return spawnGin(level, at, player, hooks);
		}
		BossData.Stage data = BossData.stage(stageId);
		if (data == null) {
			net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn("Arrancar bosses: no lab stage {}", stageId);
			return null;
		}
		// These id prefixes belong to the Inner Hollow tiers and are routed through its spawn path
		// with the id as the variant.
		if (stageId.startsWith("adjuchas_") || stageId.startsWith("vasto_")
				|| stageId.equals("arrancar") || stageId.startsWith("res_")) {
			return spawnInnerHollow(level, at, innerStageOf(stageId), player, stageId, hooks);
		}
		// Any other stage is fought by Aizen.
		net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc = net.mcreator.bleachcraft.story.npc.human.LabBossBrain
				.spawnAizen(level, at, player);
		if (npc == null) {
			return null;
		}
		net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.literal("Sosuke Aizen");
		Fight fight = new Fight(player.getUUID(), npc, hooks, "bossbar.bleachcraft.captain.former", name);
		fight.runner = net.mcreator.bleachcraft.story.npc.human.LabBossBrain.attach(npc, data, fight,
				null, player.getUUID());
		// Aizen's health is 1.6 times the player's max health with a floor of 320. At 300 max
		// health that gives 480.
		health(npc, health(player, 1.6f, 320f));
		return start(fight, player);
	}

	/** Incoming-damage scale for Gin: {@link #GIN_DAMAGE_TAKEN}, lowered in proportion when his
	 * max health stays below the wanted value. */
	public static float ginDamageTaken(float held, float wanted) {
		// Below the wanted health the factor shrinks in proportion. Holding 380 of a wanted 760
		// gives 0.60 × 0.5 = 0.30. A wanted value of zero or less keeps the plain factor, which
		// also avoids dividing by zero.
		return wanted <= 0.0f || held >= wanted ? GIN_DAMAGE_TAKEN
				: GIN_DAMAGE_TAKEN * held / wanted;
	}

	/** Gin's hit scale: {@link #GIN_POWER}, raised with the player's max health above 100. */
	public static float ginHitScale(float maxHealth) {
		// Below 100 max health the scale stays at GIN_POWER. At 250 it becomes 0.4 × 2.5 = 1.0.
		return GIN_POWER * (float) Math.max(1.0, maxHealth / 100.0);
	}

	static @Nullable Fight spawnGin(ServerLevel level, Vec3 at, ServerPlayer player, Hooks hooks) {
		// atan2(-dx, dz) in degrees is the entity yaw that faces the player from the spawn point.
		float yaw = (float) Math.toDegrees(Math.atan2(-(player.getX() - at.x), player.getZ() - at.z));
		net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc = net.mcreator.bleachcraft.story.npc.human.RaceNpcs
				.spawnEnemy(level, net.mcreator.bleachcraft.story.npc.human.ShinigamiKits.GIN_BOSS,
						at, yaw, player.getUUID().getLeastSignificantBits());
		if (npc == null) {
			return null;
		}
		Fight fight = new Fight(player.getUUID(), npc, hooks, "bossbar.bleachcraft.captain.former", npc.getName());
		// Gin runs as a duel with no runner. The id is stored because id() cannot read a stage,
		// the bar stays hidden, and he is defeated at half health.
		fight.duel = true;
		fight.id = "gin"; // the runner stays null
		fight.showBar = false;
		fight.defeatAt = GIN_DEFEAT_AT;
		float wanted = health(player, GIN_HEALTH_SHARE, GIN_HEALTH_MIN);
		health(npc, wanted);
		net.minecraft.world.entity.ai.attributes.AttributeInstance ginArmor =
				npc.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
		if (ginArmor != null) {
			ginArmor.setBaseValue(GIN_ARMOR);
		}
		net.minecraft.world.entity.ai.attributes.AttributeInstance ginToughness =
				npc.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS);
		if (ginToughness != null) {
			ginToughness.setBaseValue(GIN_TOUGHNESS);
		}
		// Max health is read back after it is set, because the attribute may hold less than was
		// asked. The damage scale then drops in the same proportion, so the effective health still
		// matches the wanted value.
		fight.damageTaken = ginDamageTaken(npc.getMaxHealth(), wanted);
		// If the duel brain refuses, the NPC is discarded and no fight is registered.
		if (!net.mcreator.bleachcraft.story.npc.human.ArcBrains.bossDuel(npc, player, player.getUUID(),
				ginHitScale(player.getMaxHealth()))) {
			npc.discard();
			return null;
		}
		return start(fight, player);
	}

	/** Spawn the player's Inner Hollow for a stage number (1-4), picking the variant from the
	 * given lineage or release names; a missing name picks it from the player. */
	public static net.minecraft.world.entity.@Nullable Mob spawnInnerHollow(ServerLevel level, Vec3 pos,
			ServerPlayer owner, int stage, @Nullable String adjuchasLineage, @Nullable String vastoLineage,
			@Nullable String release) {
		// Out-of-range stage numbers are clamped: 0 becomes ADJUCHAS and 9 becomes RESURRECCION.
		InnerStage innerStage = switch (java.lang.Math.clamp(stage, 1, 4)) {
			case 1 -> InnerStage.ADJUCHAS;
			case 2 -> InnerStage.VASTO;
			case 3 -> InnerStage.ARRANCAR;
			default -> InnerStage.RESURRECCION;
		};
		String variant = switch (innerStage) {
			// A blank or missing lineage yields null, so the variant is picked from the player. An
			// unrecognised non-blank lineage becomes the masked Adjuchas.
			case ADJUCHAS -> adjuchasLineage == null || adjuchasLineage.isBlank() ? null : switch (adjuchasLineage.toLowerCase(java.util.Locale.ROOT)) {
				case "horned" -> "adjuchas_horned"; case "fishbone" -> "adjuchas_fishbone";
				case "panther" -> "adjuchas_panther"; case "tentacle", "tentacles" -> "adjuchas_tentacle";
				default -> "adjuchas_masked";
			};
			case VASTO -> vastoLineage == null || vastoLineage.isBlank() ? null
					: (vastoLineage.toLowerCase(java.util.Locale.ROOT).contains("white") ? "vasto_white" : "vasto_water");
			case ARRANCAR -> "arrancar";
			case RESURRECCION -> release == null || release.isBlank() ? null
					: "res_" + release.toLowerCase(java.util.Locale.ROOT).replace("_", "").replace("loslobos", "loslobos");
		};
		Fight fight = spawnInnerHollow(level, pos, innerStage, owner, variant, new Hooks() {});
		return fight == null ? null : fight.boss();
	}

	/** Spawn Gin against the player. */
	public static net.minecraft.world.entity.@Nullable Mob spawnGin(ServerLevel level, Vec3 pos,
			ServerPlayer owner) {
		Fight fight = spawn(level, pos, "gin", owner, new Hooks() {});
		return fight == null ? null : fight.boss();
	}

	// ==== LIVE NPCs ===============================================================

	/** Run a lab stage on an existing NPC; returns the running fight if one is already on. */
	public static @Nullable Fight fight(net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc, String stageId,
			ServerPlayer player, @Nullable NpcLook look, String barKey, Hooks hooks) {
		// A live fight on this NPC is returned as is, and its stage, look, bar and hooks are not
		// replaced.
		Fight live = of(npc);
		if (live != null && !live.over) {
			return live;
		}
		BossData.Stage data = BossData.stage(stageId);
		if (data == null) {
			net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn("Arrancar bosses: no lab stage {}", stageId);
			return null;
		}
		Fight fight = new Fight(player.getUUID(), npc, hooks, barKey, npc.getName());
		fight.runner = net.mcreator.bleachcraft.story.npc.human.LabBossBrain.attach(npc, data, fight,
				look, player.getUUID());
		return start(fight, player);
	}

	/** {@link #fight} plus marking the NPC as returning to its lab brain. */
	public static @Nullable Fight bout(net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc, String stageId,
			ServerPlayer player, String barKey, Hooks hooks) {
		Fight run = fight(npc, stageId, player, null, barKey, hooks);
		if (run != null) {
			net.mcreator.bleachcraft.story.npc.human.LabBossBrain.returning(npc);
		}
		return run;
	}

	/** Run a lab stage on an existing NPC whose targeting is managed from outside. */
	public static @Nullable Fight adopt(net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc, String stageId,
			ServerPlayer player, Hooks hooks) {
		BossData.Stage data = BossData.stage(stageId);
		if (data == null) {
			return null;
		}
		Fight fight = new Fight(player.getUUID(), npc, hooks, "bossbar.bleachcraft.captain.former", npc.getName());
		fight.runner = net.mcreator.bleachcraft.story.npc.human.LabBossBrain.attach(npc, data, fight, null, player.getUUID());
		// Managed stops tick from setting targets, and makes clearEnd stop the field clearing
		// after a delay instead of at once.
		fight.managed = true;
		return start(fight, player);
	}

	/** Register the fight, aim the boss at the player and open the first phase. */
	private static Fight start(Fight fight, ServerPlayer player) {
		// The fight is registered before clearField, so the running() check it passes already sees
		// this fight.
		FIGHTS.put(fight.boss.getUUID(), fight);
		if (fight.boss instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
			npc.duel(player);
		}
		if (fight.runner != null) {
			fight.runner.target(player);
			// A stage with no phases, or whose first phase names no opening move, leaves the
			// runner to pick its own first move.
			BossData.Phase first = fight.stage().phases().isEmpty() ? null
					: fight.stage().phases().getFirst();
			if (first != null && first.opens() != null) {
				fight.runner.force(first.opens()); // pin the first phase's opening move
			}
		}
		fight.clearField();
		return fight;
	}

	/** Whether a fight of the player is still running. */
	private static boolean running(java.util.UUID player) {
		for (Fight f : FIGHTS.values()) {
			if (f.player.equals(player) && !f.over) {
				return true;
			}
		}
		return false;
	}

	public static @Nullable Fight of(@Nullable Entity boss) {
		return boss == null ? null : FIGHTS.get(boss.getUUID());
	}

	public static @Nullable Fight against(ServerPlayer player) {
		// The map has no order, so if a player had several live fights, which one is returned is
		// unspecified.
		for (Fight f : FIGHTS.values()) {
			if (f.player.equals(player.getUUID()) && !f.over) {
				return f;
			}
		}
		return null;
	}

	/** The lab stage id of the player's Inner Hollow, from their hollow form type and release. */
	public static String innerHollowVariant(ServerPlayer player, InnerStage stage) {
		String type = net.mcreator.bleachcraft.data.HollowFormTypes
				.normalize(AppearanceVariables.get(player).HollowFormType);
		String release = release(player);
		return switch (stage) {
			case ADJUCHAS -> switch (type) {
				case "adjuchas_horned"             -> "adjuchas_horned";
				case "adjuchas_fishbone", "fishbone" -> "adjuchas_fishbone";
				case "adjuchas_panther"            -> "adjuchas_panther";
				case "adjuchas_tentacles"          -> "adjuchas_tentacle";
				default                            -> "adjuchas_masked";
			};
			case VASTO -> "vasto_white".equals(type) || "pantera".equals(release) ? "vasto_white"
					: "vasto_water".equals(type) || "tiburon".equals(release) ? "vasto_water"
					: "vasto_water";
			case ARRANCAR -> "arrancar";
			// Without a current release the Resurreccion stage falls back to tiburon.
			case RESURRECCION -> "res_" + (release.isEmpty() ? "tiburon" : release);
		};
	}

	/** The player's current Resurreccion as a stage suffix, or empty. */
	static String release(ServerPlayer player) {
		net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars =
				net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
		// Quotes and spaces are stripped and the text lowercased before matching. A substring
		// match is enough, and anything unmatched gives "".
		String current = vars != null && vars.CurrentResurreccion != null
				? vars.CurrentResurreccion.replace("\"", "").trim().toLowerCase(java.util.Locale.ROOT) : "";
		return current.contains("lobos") ? "loslobos"
				: current.contains("pantera") ? "pantera"
				: current.contains("tiburon") ? "tiburon" : "";
	}

	/** The inner stage a lab stage id belongs to. */
	static InnerStage innerStageOf(String id) {
		if (id.startsWith("adjuchas_")) {
			return InnerStage.ADJUCHAS;
		}
		if (id.startsWith("vasto_")) {
			return InnerStage.VASTO;
		}
		if (id.startsWith("res_")) {
			return InnerStage.RESURRECCION;
		}
		// Any id without a known prefix counts as ARRANCAR.
		return InnerStage.ARRANCAR;
	}

	/** The lab stage id → the hollow form the beast renders. */
	static HollowForm formOf(String id) {
		return switch (id) {
			case "adjuchas_horned" -> HollowForm.ADJUCHAS_HORNED;
			case "adjuchas_fishbone" -> HollowForm.ADJUCHAS_FISHBONE;
			case "adjuchas_panther" -> HollowForm.ADJUCHAS_PANTHER;
			case "adjuchas_tentacle" -> HollowForm.ADJUCHAS_TENTACLES;
			case "vasto_water" -> HollowForm.VASTO_WATER;
			case "vasto_white" -> HollowForm.VASTO_WHITE;
			// Ids with no beast form, including "adjuchas_masked", render as the default Adjuchas.
			default -> HollowForm.ADJUCHAS_DEFAULT;
		};
	}

	/** The Inner Hollow mirror's look: the player's shape, gear, hole, mask and reiatsu with
	 * the mirror colours. */
	public static NpcLook mirrorLook(ServerPlayer player) {
		AppearanceVariables appearance = AppearanceVariables.get(player);
		net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars =
				net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
		// Without player variables the mirror wears mask 0.
		int mask = vars == null ? 0 : (int) vars.ArrancarMask;
		String gear = appearance.GearType == null ? "" : appearance.GearType.replace("\"", "");
		return new NpcLook("Female".equalsIgnoreCase(appearance.Gender),
				(int) appearance.HairType, MIRROR_HAIR,
				(int) appearance.EyeType, MIRROR_EYES,
				(int) appearance.MouthType, (int) appearance.Markings, appearance.MarkingSize,
				MIRROR_SKIN, gear, net.mcreator.bleachcraft.story.maiden.Maiden.Look.Weapon.ZANPAKUTO,
				"Arrancar", "",
				(int) appearance.ArrancarHollowHole, mask,
				reiatsuOf(player), -1, -1, -1,
				java.util.List.of(), 0);
	}

	/** The player's primary reiatsu colour, or {@link #MIRROR_REIATSU} if it can't be read. */
	public static int reiatsuOf(ServerPlayer player) {
		try {
			// Masking keeps the RGB bits and drops any alpha. Any failure to read the colour gives
			// MIRROR_REIATSU.
			return AppearanceVariables.get(player).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
		} catch (RuntimeException missing) {
			return MIRROR_REIATSU;
		}
	}

	/** The mirror's Arrancar blade: the stage's release, else the player's, defaulting to tiburon. */
	static ItemStack mirrorBlade(ServerPlayer player, String stageId) {
		// The stage's release wins over the player's, and an unknown or empty name gives the
		// tiburon blade.
		String release = stageId.startsWith("res_") ? stageId.substring(4) : release(player);
		String key = switch (release) {
			case "pantera" -> "pantera";
			case "loslobos" -> "loslobos";
			default -> "tiburon";
		};
		return net.mcreator.bleachcraft.RandomZanpakutoGrant.createArrancarBlade(key);
	}

	// Per-tier values: [health share of the player's max, health floor, armor, armor toughness, damageTaken].
	static final float[][] INNER_TOUGHNESS = {
		{2.4f, 480f, 12f, 6f, 0.70f},   // ADJUCHAS
		{3.0f, 600f, 16f, 8f, 0.65f},   // VASTO
		{3.4f, 700f, 18f, 9f, 0.65f},   // ARRANCAR
		{4.0f, 850f, 20f, 10f, 0.60f},  // RESURRECCION
	};
	static void toughen(Fight fight, InnerStage stage) {
		float[] t = INNER_TOUGHNESS[stage.ordinal()];
		net.minecraft.world.entity.ai.attributes.AttributeInstance armor =
				fight.boss.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
		if (armor != null) {
			armor.setBaseValue(t[2]);
		}
		net.minecraft.world.entity.ai.attributes.AttributeInstance toughness =
				fight.boss.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS);
		if (toughness != null) {
			toughness.setBaseValue(t[3]);
		}
		// This overwrites any earlier damage scale for the fight.
		fight.damageTaken = t[4];
	}

	/** Scale the damage a fighting boss takes by its fight's damageTaken. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onBossIncomingDamage(LivingIncomingDamageEvent event) {
		if (FIGHTS.isEmpty()) {
			return;
		}
		Fight fight = FIGHTS.get(event.getEntity().getUUID());
		if (fight != null && fight.damageTaken < 1.0f) {
			event.setAmount(event.getAmount() * fight.damageTaken);
		}
	}

	/** Boss health: a share of the player's max health, never below {@code min}. */
	static float health(ServerPlayer player, float share, float min) {
		return Math.max(min, player.getMaxHealth() * share);
	}

	static void health(net.minecraft.world.entity.Mob mob, float health) {
		net.minecraft.world.entity.ai.attributes.AttributeInstance max =
				mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
		if (max != null) {
			max.setBaseValue(health);
		}
		// The mob is healed to its new maximum, read back so that any modifiers on the attribute
		// are included.
		mob.setHealth(mob.getMaxHealth());
	}

	static void place(ServerLevel level, net.minecraft.world.entity.Mob mob, Vec3 at, ServerPlayer facing) {
		// Uses the same yaw formula as spawnGin, so the mob spawns facing the player.
		float yaw = (float) Math.toDegrees(Math.atan2(-(facing.getX() - at.x), facing.getZ() - at.z));
		mob.snapTo(at.x, at.y, at.z, yaw, 0.0F);
		mob.setYHeadRot(yaw);
		mob.setYBodyRot(yaw);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (FIGHTS.isEmpty()) {
			return;
		}
		MinecraftServer server = event.getServer();
		// Removing inside this loop is allowed by ConcurrentHashMap. A fight that ended itself
		// during its tick is dropped here.
		for (Fight fight : FIGHTS.values()) {
			net.mcreator.bleachcraft.world.instance.Instances.as(fight.boss, () -> fight.tick(server));
			if (fight.over) {
				FIGHTS.remove(fight.boss.getUUID());
			}
		}
	}

	/** A lethal hit from a boss on its player: the hooks may cut it short and pause the fight. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer target) || FIGHTS.isEmpty()) {
			return;
		}
		Fight fight = of(event.getSource().getEntity());
		if (fight == null || !fight.player.equals(target.getUUID())) {
			return;
		}
		// A hit counts as lethal once it reaches the player's health plus absorption, less half a
		// point. With 20 health and 4 absorption, any hit of 23.5 or more qualifies.
		if (event.getAmount() < target.getHealth() + target.getAbsorptionAmount() - 0.5F) {
			return; // not lethal
		}
		if (!fight.hooks.onTargetDowned(fight)) {
			return;
		}
		// The hit is cut to leave the player about 2 health. With 20 health the amount becomes 18,
		// and with under 2 health it becomes 0, so the hook alone decides whether the player
		// survives.
		event.setAmount(Math.max(0.0F, target.getHealth() - 2.0F));
		fight.paused = true;
		fight.dropTarget();
	}
}
