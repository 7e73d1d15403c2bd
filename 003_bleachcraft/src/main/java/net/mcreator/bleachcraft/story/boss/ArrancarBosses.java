package net.mcreator.bleachcraft.story.boss;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RandomZanpakutoGrant;
import net.mcreator.bleachcraft.ability.arrancar.NpcResurreccion;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.entity.CaptainBossBar;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.LabBossBrain;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Arrancar lab fights as one service:
 *
 * <ul>
 *   <li><b>Inner Hollow</b> — the player's mirrored Hollow at four ranks
 *       (Adjuchas → Vasto → Arrancar → Resurreccion, the last using the player's
 *       {@code loslobos / tiburon / pantera} release). Beast stages use an
 *       {@link InnerHollowBeastEntity}; the others a humanoid NPC.</li>
 *   <li><b>Gin Ichimaru</b> and <b>Sosuke Aizen</b> — humanoid duels.</li>
 * </ul>
 *
 * <p>Every fight is driven by a {@link BossRunner} and shows a boss bar.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarBosses {
	/** Inner-Hollow ranks, weakest first. */
	public enum InnerStage {
		ADJUCHAS, VASTO, ARRANCAR, RESURRECCION
	}

	/** Caller hooks layered over the stock brain; every default does nothing. */
	public interface Hooks {
		default void onPhase(Fight fight, int index, String name) {
		}

		default void onEvent(Fight fight, String id) {
		}

		/** The boss was defeated. */
		default void onDefeated(Fight fight) {
		}

		/**
		 * The locked player is about to take lethal damage. Return true to keep them alive and pause
		 * the fight; false lets the damage through.
		 */
		default boolean onTargetDowned(Fight fight) {
			return false;
		}
	}

	/** One live lab/story fight: the runner + its bar + the listener glue. */
	public static final class Fight implements BossRunner.Listener {
		private final UUID player;
		private final Mob boss;
		private Hooks hooks;
		private final CaptainBossBar bar;
		private final Component shown;
		private BossRunner runner;
		private boolean defeated;
		private boolean over;
		private boolean paused;
		private boolean managed;
		/** Share of max health at which the boss is treated as beaten (0 = off). */
		public double defeatAt;

		Fight(UUID player, Mob boss, Hooks hooks, String barKey, Component shown) {
			this.player = player;
			this.boss = boss;
			this.hooks = hooks;
			this.bar = new CaptainBossBar(barKey);
			this.shown = shown;
		}

		public Mob boss() {
			return boss;
		}

		public UUID player() {
			return player;
		}

		public BossData.Stage stage() {
			return runner.stage();
		}

		/** The fight's brain. */
		public BossRunner runner() {
			return runner;
		}

		public int phase() {
			return runner.phaseIndex();
		}

		public boolean defeated() {
			return defeated;
		}

		/** Swap the fight hooks (null → no-op base) — stories attach after constructing the brain. */
		public Fight listen(@Nullable Hooks hooks) {
			// A null argument is replaced with an empty Hooks so later calls never need null
			// checks.
			this.hooks = hooks == null ? new Hooks() {
			} : hooks;
			return this;
		}

		/** Scale the boss's power. */
		public void power(float multiplier) {
			// Needs the runner, which is set only after construction, so this must not be called
			// before spawning finishes.
			runner.power = multiplier;
		}

		/** Whether the fight is paused after the player went down. */
		public boolean paused() {
			return paused;
		}

		public void resume() {
			this.paused = false;
		}

		/** End the fight and drop the bar, leaving the boss where it is. */
		public void dismissQuietly() {
			// Unlike dismiss, this sets no guard and clears no target; the boss stays in the world
			// with its runner intact.
			over = true;
			bar.close();
			FIGHTS.remove(boss.getUUID());
		}

		/** Stand the boss down — drop the bar, clear the runner's target, remove the body. */
		public void dismiss() {
			// Guard so a second dismiss cannot try to remove or re-place the body twice.
			if (over)
				return;
			over = true;
			bar.close();
			FIGHTS.remove(boss.getUUID());
			runner.target(null);
			// Story NPCs leave through their placement so their staging is undone; any other body
			// is discarded.
			if (boss instanceof HumanNpcEntity npc)
				StoryNpcPlacement.leave(npc);
			else
				boss.discard();
		}

		@Override
		public void onPhase(int index, BossData.Phase phase) {
			hooks.onPhase(this, index, phase.name());
		}

		@Override
		public void onEvent(String id, BossData.Move move) {
			// A "release" event triggers the Resurreccion transformation before the caller's hooks
			// see the event.
			if ("release".equals(id))
				release();
			hooks.onEvent(this, id);
		}

		@Override
		public void onDefeated() {
			// The runner may report defeat more than once; hooks hear about it only the first
			// time.
			if (defeated)
				return;
			defeated = true;
			hooks.onDefeated(this);
		}

		private void release() {
			String id = stage().id();
			// Only "res_" stage ids carry a release kit: "res_pantera" gives "pantera"; any other
			// id gives an empty kit, and only humanoid bosses release.
			String kit = id.startsWith("res_") ? id.substring(4).replace("loslobos", "loslobos") : "";
			if (kit.isEmpty() || !(boss instanceof HumanNpcEntity))
				return;
			// The NPC gets a 40-tick release lead-in; the delayed task then sets the released
			// state, skipped if the boss died in the meantime.
			NpcResurreccion.begin(boss, kit, 40);
			KendoScheduler.runLater((ServerLevel) boss.level(), 40, () -> {
				if (boss.isAlive())
					NpcResurreccion.set(boss, kit, false);
			});
		}

		void tick(MinecraftServer server) {
			var target = server.getPlayerList().getPlayer(player);
			if (!boss.isAlive() || boss.isRemoved()) {
				over = true;
				bar.close();
				return;
			}
			// With defeatAt at 0.5 and 300 max health, the runner starts absorbing lethal damage
			// once health reaches 150; a defeatAt of 0 never triggers this.
			if (!defeated && defeatAt > 0 && boss.getHealth() <= boss.getMaxHealth() * defeatAt
					&& boss.level() instanceof ServerLevel sl)
				runner.absorbLethal(sl, sl.getGameTime());
			// Target lost, dead, in another dimension or the fight paused: the boss stops chasing
			// until all of these clear.
			boolean away = paused || target == null || !target.isAlive() || target.level() != boss.level();
			// Managed fights, the adopted ones, leave targeting to the caller; here only the bar
			// is updated.
			if (!managed) {
				if (boss instanceof HumanNpcEntity npc) {
					// Humanoid NPCs switch duels through their own duel call; other bodies go
					// through the runner's target.
					if (away && npc.target() != null)
						npc.duel(null);
					else if (!away && npc.target() == null && !defeated)
						npc.duel(target);
				} else if (away)
					runner.target(null);
				else if (runner.target() == null && !defeated)
					runner.target(target);
			}
			// The bar is ticked even after defeat so it can show the beaten state until the fight
			// is removed.
			bar.tick(boss, shown, !over, defeated, target);
		}
	}

	// --- spawning -------------------------------------------------------------------------------

	/** Live fights keyed by body uuid. */
	private static final Map<UUID, Fight> FIGHTS = new ConcurrentHashMap<>();

	// Fixed palette of the mirrored look.
	static final int MIRROR_BODY = 0x4D4757; // beast body
	static final int MIRROR_SKIN = 0xE2E2E6; // pale skin
	static final int MIRROR_HAIR = 0xECEEF2; // pale hair
	static final int MIRROR_EYES = 0xF2C230; // gold eyes
	static final int MIRROR_REIATSU = 0xC41A2E; // reiatsu fallback
	/** Bar key for the Inner Hollow fights. */
	static final String BAR_INNER_HOLLOW = "bossbar.bleachcraft.captain.inner_hollow";

	private ArrancarBosses() {
	}

	/**
	 * Summon the player's mirrored Inner Hollow at a given rank. {@code variantOverride} (e.g.
	 * {@code "adjuchas_horned"}, {@code "res_loslobos"}) picks a specific lab stage; otherwise it
	 * follows the player's own form and release. Returns the fight, or null when it cannot spawn.
	 */
	public static @Nullable Fight spawnInnerHollow(ServerLevel level, Vec3 at, InnerStage stage, ServerPlayer owner,
			@Nullable String variantOverride, Hooks hooks) {
		// An explicit variant wins; otherwise the id follows the player's own form and release for
		// this rank.
		String id = variantOverride != null ? variantOverride : innerHollowVariant(owner, stage);
		BossData.Stage data = BossData.stage(id);
		if (data == null) {
			BleachcraftMod.LOGGER.warn("Inner Hollow: no lab stage {} (data/bleachcraft/bosses/arrancar_bosses.json)", id);
			return null;
		}
		// Health as a multiple of the player's max health, rising with rank.
		float scale = switch (stage) {
			case ADJUCHAS -> 1.4F;
			case VASTO -> 1.7F;
			case ARRANCAR -> 2.0F;
			case RESURRECCION -> 2.4F;
		};
		// Health never drops below 240; a player with 200 max health at Arrancar rank gives 2.0 ×
		// 200 = 400.
		float health = health(owner, scale, 240F);
		Component name = Component.literal("Inner Hollow");
		if (data.hollowBody()) {
			// Beast stages use the Hollow beast entity with its own runner.
			InnerHollowBeastEntity beast = BleachEntities.INNER_HOLLOW_BEAST.get().create(level, EntitySpawnReason.EVENT);
			if (beast == null)
				return null;
			Fight fight = new Fight(owner.getUUID(), beast, hooks, BAR_INNER_HOLLOW, name);
			// Setup runs before the runner is read, since the beast builds its runner from this
			// fight and stage data.
			beast.setup(formOf(id), MIRROR_BODY, data, fight);
			// Tint the beast with the player's reiatsu.
			beast.reiatsu(reiatsuOf(owner));
			fight.runner = beast.runner();
			beast.setCustomName(name);
			place(level, beast, at, owner);
			// Health is set after placement and before the entity is added to the world.
			health(beast, health);
			// If the level refuses the entity, null is returned and the fight is never registered.
			if (!level.addFreshEntity(beast))
				return null;
			return start(fight, owner);
		}
		// Humanoid stages mirror the player's own look.
		HumanNpcEntity npc = LabBossBrain.spawnHuman(level, at, owner, mirrorLook(owner));
		if (npc == null)
			return null;
		Fight fight = new Fight(owner.getUUID(), npc, hooks, BAR_INNER_HOLLOW, name);
		fight.runner = LabBossBrain.attach(npc, data, fight, mirrorLook(owner), owner.getUUID());
		npc.setCustomName(name);
		health(npc, health);
		// Carry the blade matching the player's release.
		npc.setItemSlot(EquipmentSlot.MAINHAND, mirrorBlade(owner, id));
		return start(fight, owner);
	}

	/** Spawn the boss for a lab stage id and start the fight against the player. */
	public static @Nullable Fight spawn(ServerLevel level, Vec3 at, String variantId, ServerPlayer owner, Hooks hooks) {
		BossData.Stage data = BossData.stage(variantId);
		if (data == null) {
			BleachcraftMod.LOGGER.warn("Arrancar bosses: no lab stage {}", variantId);
			return null;
		}
		// Inner Hollow ids are sent down the Inner Hollow path so they get the mirrored look and
		// rank-scaled health.
		if (variantId.startsWith("adjuchas_") || variantId.startsWith("vasto_")
				|| variantId.equals("arrancar") || variantId.startsWith("res_"))
			return spawnInnerHollow(level, at, innerStageOf(variantId), owner, variantId, hooks);

		boolean gin = "gin".equals(variantId);
		// Gin and Aizen fight as humanoid NPCs.
		HumanNpcEntity npc = gin ? LabBossBrain.spawnHuman(level, at, owner, GinLook.LOOK)
				: LabBossBrain.spawnAizen(level, at, owner);
		if (npc == null)
			return null;
		Component name = Component.literal(gin ? "Gin Ichimaru" : "Sosuke Aizen");
		Fight fight = new Fight(owner.getUUID(), npc, hooks, "bossbar.bleachcraft.captain.former", name);
		fight.runner = LabBossBrain.attach(npc, data, fight, gin ? GinLook.LOOK : null, owner.getUUID());
		if (gin) {
			npc.setCustomName(name);
			// Gin wields Shinso.
			npc.setItemSlot(EquipmentSlot.MAINHAND, GinLook.shinso());
			// Gin's fight ends once he is down to half health.
			fight.defeatAt = 0.5;
		}
		// Gin gets at least 320 health, or 1.8 × the player's max health; Aizen 1.6 ×, with the
		// same floor.
		health(npc, health(owner, gin ? 1.8F : 1.6F, 320F));
		return start(fight, owner);
	}

	// --- Mob-returning spawn shortcuts ------------------------------------------------------------

	/**
	 * {@link #spawnInnerHollow} with a rank number (1 = Adjuchas … 4 = Resurreccion, clamped) and
	 * optional lineage/release names choosing the variant.
	 */
	public static @Nullable Mob spawnInnerHollow(ServerLevel level, Vec3 pos, ServerPlayer owner, int mirrorStage,
			@Nullable String hollowType, @Nullable String vastoType, @Nullable String arrancarReleaseKit) {
		// Out-of-range ranks are clamped, so 0 counts as Adjuchas and 9 as Resurreccion.
		InnerStage stage = switch (Math.clamp(mirrorStage, 1, 4)) {
			case 1 -> InnerStage.ADJUCHAS;
			case 2 -> InnerStage.VASTO;
			case 3 -> InnerStage.ARRANCAR;
			default -> InnerStage.RESURRECCION;
		};
		String variant = switch (stage) {
			// A null result falls back to the player's own form or release inside
			// spawnInnerHollow.
			case ADJUCHAS -> hollowType == null || hollowType.isBlank() ? null
					: switch (hollowType.toLowerCase(Locale.ROOT)) {
						case "fishbone" -> "adjuchas_fishbone";
						case "horned" -> "adjuchas_horned";
						case "tentacle", "tentacles" -> "adjuchas_tentacle";
						case "panther" -> "adjuchas_panther";
						default -> "adjuchas_masked";
					};
			case VASTO -> vastoType == null || vastoType.isBlank() ? null
					: vastoType.toLowerCase(Locale.ROOT).contains("white") ? "vasto_white" : "vasto_water";
			case ARRANCAR -> "arrancar";
			case RESURRECCION -> arrancarReleaseKit == null || arrancarReleaseKit.isBlank() ? null
					: "res_" + arrancarReleaseKit.toLowerCase(Locale.ROOT).replace("_", "").replace("loslobos", "loslobos");
		};
		Fight fight = spawnInnerHollow(level, pos, stage, owner, variant, new Hooks() {
		});
		return fight == null ? null : fight.boss();
	}

	/** {@link #spawn} for the Gin fight. */
	public static @Nullable Mob spawnGin(ServerLevel level, Vec3 pos, ServerPlayer owner) {
		Fight fight = spawn(level, pos, "gin", owner, new Hooks() {
		});
		return fight == null ? null : fight.boss();
	}

	/** Wrap an already-placed NPC (story scenes that staged their own boss) with the brain + bar. */
	public static @Nullable Fight adopt(HumanNpcEntity npc, String stageId, ServerPlayer owner, Hooks hooks) {
		BossData.Stage data = BossData.stage(stageId);
		if (data == null)
			return null;
		Fight fight = new Fight(owner.getUUID(), npc, hooks, "bossbar.bleachcraft.captain.former", npc.getName());
		fight.runner = LabBossBrain.attach(npc, data, fight, null, owner.getUUID());
		// The caller manages targeting; the tick leaves it alone.
		fight.managed = true;
		return start(fight, owner);
	}

	private static Fight start(Fight fight, ServerPlayer owner) {
		// Registered before targeting so the damage handler and of() can find the fight at once.
		FIGHTS.put(fight.boss.getUUID(), fight);
		if (fight.boss instanceof HumanNpcEntity npc)
			npc.duel(owner);
		fight.runner.target(owner);
		// Open with the first phase's opening move, if it has one.
		BossData.Phase first = fight.stage().phases().isEmpty() ? null
				: fight.stage().phases().getFirst();
		if (first != null && first.opens() != null)
			fight.runner.force(first.opens());
		return fight;
	}

	// --- lookups and helpers --------------------------------------------------------------------

	public static @Nullable Fight of(@Nullable Entity entity) {
		return entity == null ? null : FIGHTS.get(entity.getUUID());
	}

	/** The live fight against this player, if any. */
	public static @Nullable Fight against(ServerPlayer player) {
		// Linear scan; ended fights still in the map until the next tick are skipped.
		for (Fight fight : FIGHTS.values())
			if (fight.player.equals(player.getUUID()) && !fight.over)
				return fight;
		return null;
	}

	public static String innerHollowVariant(ServerPlayer player, InnerStage stage) {
		String hollowForm = HollowFormTypes.normalize(AppearanceVariables.get(player).HollowFormType);
		String release = release(player);
		return switch (stage) {
			case ADJUCHAS -> switch (hollowForm) {
				case "adjuchas_fishbone", "fishbone" -> "adjuchas_fishbone";
				case "adjuchas_horned" -> "adjuchas_horned";
				case "adjuchas_tentacles" -> "adjuchas_tentacle";
				case "adjuchas_panther" -> "adjuchas_panther";
				default -> "adjuchas_masked";
			};
			case VASTO -> hollowForm.equals("vasto_white")
					|| release.equals("pantera") ? "vasto_white" : "vasto_water";
			case ARRANCAR -> "arrancar";
			// A player with no known release is mirrored with tiburon.
			case RESURRECCION -> "res_" + (release.isEmpty() ? "tiburon" : release);
		};
	}

	static String release(ServerPlayer player) {
		var vars = BleachcraftModVariables.get(player);
		// The stored value may be wrapped in quotes.
		String r = vars == null || vars.CurrentResurreccion == null ? ""
				: vars.CurrentResurreccion.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		// Checked in order, so a value mentioning both lobos and pantera counts as loslobos.
		if (r.contains("lobos"))
			return "loslobos";
		if (r.contains("pantera"))
			return "pantera";
		if (r.contains("tiburon"))
			return "tiburon";
		return "";
	}

	static InnerStage innerStageOf(String variantId) {
		if (variantId.startsWith("adjuchas_"))
			return InnerStage.ADJUCHAS;
		if (variantId.startsWith("vasto_"))
			return InnerStage.VASTO;
		if (variantId.startsWith("res_"))
			return InnerStage.RESURRECCION;
		return InnerStage.ARRANCAR;
	}

	/** Beast form for an inner-Hollow stage id. */
	static HollowForm formOf(String variantId) {
		return switch (variantId) {
			case "adjuchas_fishbone" -> HollowForm.ADJUCHAS_FISHBONE;
			case "adjuchas_horned" -> HollowForm.ADJUCHAS_HORNED;
			case "adjuchas_tentacle" -> HollowForm.ADJUCHAS_TENTACLES;
			case "adjuchas_panther" -> HollowForm.ADJUCHAS_PANTHER;
			case "vasto_water" -> HollowForm.VASTO_WATER;
			case "vasto_white" -> HollowForm.VASTO_WHITE;
			// Ids with no matching beast form fall back to the default Adjuchas form.
			default -> HollowForm.ADJUCHAS_DEFAULT;
		};
	}

	/** The player's own look, recoloured with the mirror palette. */
	public static NpcLook mirrorLook(ServerPlayer player) {
		var a = AppearanceVariables.get(player);
		var vars = BleachcraftModVariables.get(player);
		// Without mod variables the mask variant is 0.
		int maskVariant = vars == null ? 0 : (int) vars.ArrancarMask;
		String shihakushoColor = a.GearType == null ? "" : a.GearType.replace("\"", "");
		return new NpcLook("Female".equalsIgnoreCase(a.Gender), (int) a.HairType, MIRROR_HAIR,
				(int) a.EyeType, MIRROR_EYES, (int) a.MouthType, (int) a.Markings,
				a.MarkingSize, MIRROR_SKIN, shihakushoColor, Maiden.Look.Weapon.ZANPAKUTO, "Arrancar", "", (int) a.ArrancarHollowHole,
				maskVariant, reiatsuOf(player), -1, -1, -1, List.of(), 0);
	}

	/** The player's reiatsu colour as 0xRRGGBB, falling back to {@link #MIRROR_REIATSU}. */
	public static int reiatsuOf(ServerPlayer player) {
		// Any runtime failure reading the appearance profile falls back to the fixed reiatsu
		// colour; the alpha byte is masked off.
		try {
			return AppearanceVariables.get(player)
					.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
		} catch (RuntimeException ignored) {
			return MIRROR_REIATSU;
		}
	}

	/** The Arrancar blade for the stage's release, or the player's own; tiburon by default. */
	static ItemStack mirrorBlade(ServerPlayer player, String variantId) {
		String bindId = variantId.startsWith("res_") ? variantId.substring(4) : release(player);
		return RandomZanpakutoGrant.createArrancarBlade(switch (bindId) {
			case "pantera" -> "pantera";
			case "loslobos" -> "loslobos";
			default -> "tiburon";
		});
	}

	/** A share of the player's max health, at least {@code floor}. */
	static float health(ServerPlayer player, float fraction, float floor) {
		return Math.max(floor, player.getMaxHealth() * fraction);
	}

	static void health(Mob boss, float health) {
		AttributeInstance instance = boss.getAttribute(Attributes.MAX_HEALTH);
		if (instance != null)
			instance.setBaseValue(health);
		// Refills to the new maximum; without it a spawned boss would keep its old health.
		boss.setHealth(boss.getMaxHealth());
	}

	/** Put the boss at {@code at}, turned to face {@code facing}. */
	static void place(ServerLevel level, Mob boss, Vec3 at, ServerPlayer facing) {
		// Yaw from the boss position toward the player, in Minecraft's convention where yaw 0
		// faces +Z.
		float yaw = (float) Math.toDegrees(Math.atan2(-(facing.getX() - at.x), facing.getZ() - at.z));
		boss.snapTo(at.x, at.y, at.z, yaw, 0);
		boss.setYHeadRot(yaw);
		boss.setYBodyRot(yaw);
	}

	// --- server ticks ---------------------------------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (FIGHTS.isEmpty())
			return;
		MinecraftServer server = event.getServer();
		// Iterating a ConcurrentHashMap, so removing ended fights inside the loop is allowed.
		for (Fight fight : FIGHTS.values()) {
			fight.tick(server);
			if (fight.over)
				FIGHTS.remove(fight.boss.getUUID());
		}
	}

	// --- the player-down rule -------------------------------------------------------------------

	/**
	 * Lethal damage from a fight's boss to its player is reduced to leave the player at 2 health
	 * when {@link Hooks#onTargetDowned} accepts it; the fight is then paused.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || FIGHTS.isEmpty())
			return;
		// Only the fight behind this damage source decides.
		Fight fight = of(event.getSource().getEntity());
		if (fight == null || !fight.player.equals(player.getUUID()))
			return;
		// Damage that leaves more than half a point of health plus absorption is not lethal here
		// and passes through.
		if (event.getAmount() < player.getHealth() + player.getAbsorptionAmount() - 0.5F)
			return;
		if (!fight.hooks.onTargetDowned(fight))
			return;
		// The player is left at 2 health, or keeps whatever lower health they had, and the amount
		// is never negative.
		event.setAmount(Math.max(0, player.getHealth() - 2));
		// Stop chasing the player until the caller resumes the fight.
		fight.paused = true;
		// The runner's target is cleared now; the tick keeps it cleared while paused.
		fight.runner.target(null);
	}
}
