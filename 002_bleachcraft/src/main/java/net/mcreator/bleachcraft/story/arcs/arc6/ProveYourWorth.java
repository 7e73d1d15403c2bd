package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.story.boss.ArrancarBosses;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Prove Your Worth: the Arc 6 duels with Yoruichi and Candice. The player
 * passes by bringing the duelist to half health; a player death brings them
 * back in front of her with a try-again dialogue.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ProveYourWorth {
	private ProveYourWorth() {}

	/** Distance past which the bout is called off. */
	public static final double LEASH = 48.0;
	/**
	 * Base max health during a bout; the pass comes at 200.
	 */
	public static final float HEALTH = 400.0F;

	public static final String STAGE_YORUICHI = "yoruichi";
	public static final String STAGE_CANDICE = "candice";

	private record Bout(UUID npc, ResourceKey<Level> level, String npcId, ServerBossEvent bar) {}

	/**
	 * Keyed by player UUID, so a player has at most one bout at a time.
	 */
	private static final Map<UUID, Bout> BOUTS = new HashMap<>();

	public static void start(ServerPlayer player, HumanNpcEntity npc) {
		if (player == null || npc == null || !(npc.level() instanceof ServerLevel level))
			return;
		// A second press never doubles the bout: reset clean.
		stop(player, false);
		AttributeInstance health = npc.getAttribute(Attributes.MAX_HEALTH);
		if (health != null)
			health.setBaseValue(HEALTH);
		// Heal after raising the base so she starts at the new maximum.
		npc.setHealth(npc.getMaxHealth());
		npc.setNoAi(false);

		String npcId = npc.npcId();
		boolean candice = "arc6_candice".equals(npcId);
		// Counted on every start, including a restart over an existing bout.
		StoryState.of(player).add(candice ? "quincy_vollstandig.candice_tries" : "shinigami_tenshintai.yoruichi_tries", 1);

		ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(),
				Component.translatable("bossbar.bleachcraft.captain." + npcId, npc.getName()),
				BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
		bar.addPlayer(player);
		BOUTS.put(player.getUUID(), new Bout(npc.getUUID(), level.dimension(), npcId, bar));

		// The fight yields at half health and hides its own bar; the bout's bar above is shown.
		ArrancarBosses.Fight fight = ArrancarBosses.bout(npc, candice ? "candice" : "yoruichi",
				player, "bossbar.bleachcraft.captain." + npcId, new ArrancarBosses.Hooks() {
			@Override
			public void onDefeated(ArrancarBosses.Fight f) {
				// Stop the bout a tick later.
				if (player.level() instanceof ServerLevel sl)
					KendoScheduler.runLater(sl, 1, () -> stop(player, true));
				else
					stop(player, true);
			}
		});
		if (fight != null) {
			// Matches the half-health pass checked in onDamage.
			fight.defeatAt = 0.5;
			fight.showBar = false;
			// The arena is centred between the player and her.
			fight.awaitArena(level, BlockPos.containing(
					(player.getX() + npc.getX()) * 0.5, player.getY(), (player.getZ() + npc.getZ()) * 0.5));
		} else {
			npc.spar(player);
		}
		player.sendSystemMessage(Component.translatableWithFallback(
				"bleachcraft.arc6.duel.start", "Bring her to half health.").withStyle(ChatFormatting.GOLD));
		BleachcraftMod.LOGGER.info("Arc 6 bout started: {} vs {}", player.getGameProfile().name(), npcId);
	}

	public static boolean fighting(ServerPlayer player) {
		return player != null && BOUTS.containsKey(player.getUUID());
	}

	static void stop(ServerPlayer player, boolean passed) {
		// Removed first, so a repeated stop returns early and the pass path runs at most once.
		Bout bout = BOUTS.remove(player.getUUID());
		if (bout == null)
			return;
		bout.bar().removeAllPlayers();
		HumanNpcEntity npc = npc(player, bout);
		if (npc != null) {
			ArrancarBosses.Fight fight = ArrancarBosses.of(npc);
			if (fight != null)
				fight.end();
			npc.spar(null);
			// On any stop but a pass she resets for the retry.
			if (!passed)
				npc.setHealth(npc.getMaxHealth());
		}
		if (!passed)
			return;

		boolean candice = "arc6_candice".equals(bout.npcId());
		StoryState.of(player).setFlag(candice ? "quincy_vollstandig.candice_passed" : "shinigami_tenshintai.yoruichi_passed", true);
		QuestService.onInteract(player, "arc6.duel_passed");
		BleachcraftMod.LOGGER.info("Arc 6 bout won: {} vs {}", player.getGameProfile().name(), bout.npcId());
		if (npc != null) {
			npc.setHealth(npc.getMaxHealth());
			Dialogues.open(player, candice ? "arc6_candice" : "arc6_yoruichi", npc,
					Dialogues.Options.DEFAULT.startAt("stopped"));
		}
	}

	private static @Nullable HumanNpcEntity npc(ServerPlayer player, Bout bout) {
		ServerLevel level = player.level().getServer().getLevel(bout.level());
		// Null when the dimension isn't loaded, or the entity is missing or dead.
		return level != null && level.getEntity(bout.npc()) instanceof HumanNpcEntity n && n.isAlive() ? n : null;
	}

	/** The player currently in a bout with this NPC, if any. */
	private static @Nullable ServerPlayer partnerOf(HumanNpcEntity npc) {
		if (!(npc.level() instanceof ServerLevel level))
			return null;
		// Linear scan; if two players were on the same NPC, the first entry found wins.
		for (Map.Entry<UUID, Bout> entry : BOUTS.entrySet())
			if (entry.getValue().npc().equals(npc.getUUID()))
				return level.getServer().getPlayerList().getPlayer(entry.getKey());
		return null;
	}

	/**
	 * Only the bout partner can hurt a duelist; a hit that reaches half health
	 * ends the bout as a pass.
	 */
	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Pre event) {
		if (!(event.getEntity() instanceof HumanNpcEntity npc) || !Arc6Npcs.duelist(npc.npcId()))
			return;
		ServerPlayer partner = partnerOf(npc);
		// getEntity is the causing entity, so the partner's projectiles still count. Everyone else
		// deals zero.
		if (partner == null || event.getSource().getEntity() != partner) {
			event.setNewDamage(0f);
			return;
		}
		float half = npc.getMaxHealth() * 0.5f;
		// Example: at max 400 the half is 200. Health 230 and a 50 hit leaves 180, so the hit is
		// clamped to 30.
		if (npc.getHealth() - event.getNewDamage() > half)
			return;
		// This hit takes her to the half: clamp so her health lands exactly
		// there, then end the bout next tick.
		event.setNewDamage(Math.max(0f, npc.getHealth() - half));
		// The cast holds because partnerOf returns non-null only when she is in a ServerLevel.
		KendoScheduler.runNextTick((ServerLevel) npc.level(), () -> stop(partner, true));
	}

	/** A player death in a bout ends it and sets up the try-again on respawn. */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			Bout bout = BOUTS.get(player.getUUID());
			if (bout == null)
				return;
			// Looked up while the bout is still known; stop then heals her and ends the fight.
			HumanNpcEntity npc = npc(player, bout);
			stop(player, false);
			if (npc == null)
				return;
			// Remember a spot in front of her, facing her, for the try-again.
			float yaw = npc.getYRot();
			// Yaw 0 gives the offset (0, 0, 2.5), so the spot is 2.5 blocks along her facing. yaw
			// + 180 turns the player to face her.
			Vec3 front = npc.position().add(
					-Math.sin(Math.toRadians(yaw)) * 2.5, 0, Math.cos(Math.toRadians(yaw)) * 2.5);
			RESPAWN.put(player.getUUID(), new Respawn(bout.level(), front, yaw + 180f, npc.getUUID()));
		}
	}

	/** Where each player who died in a bout should return, for the respawn's try-again. */
	private record Respawn(ResourceKey<Level> level, Vec3 at, float yaw, UUID npc) {}
	private static final Map<UUID, Respawn> RESPAWN = new HashMap<>();

	/** On respawn, bring them back in front of her and open the try-again dialogue. */
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		Respawn respawn = RESPAWN.remove(player.getUUID());
		if (respawn == null)
			return;
		ServerLevel level = player.level().getServer().getLevel(respawn.level());
		if (level == null)
			return;
		// First check after 5 ticks; then up to 60 attempts, 10 ticks apart.
		tryAgain(player, level, respawn, 5, 60);
	}

	/**
	 * Teleports them back after a delay, retrying until they stand there and
	 * she is found, then opens the dialogue.
	 */
	private static void tryAgain(ServerPlayer player, ServerLevel level, Respawn respawn, int delay, int triesLeft) {
		KendoScheduler.runLater(level, delay, () -> {
			if (!player.isAlive() || player.hasDisconnected() || triesLeft <= 0)
				return;
			boolean there = player.level() == level
					&& player.position().distanceToSqr(respawn.at()) < 100;
			if (!there) {
				player.teleportTo(level, respawn.at().x, respawn.at().y, respawn.at().z, Set.of(),
						respawn.yaw(), 0f, true);
				tryAgain(player, level, respawn, 10, triesLeft - 1);
				return;
			}
			Entity entity = level.getEntity(respawn.npc());
			if (entity instanceof HumanNpcEntity npc)
				Dialogues.open(player,
						"arc6_candice".equals(npc.npcId()) ? "arc6_candice" : "arc6_yoruichi",
						npc, Dialogues.Options.DEFAULT.startAt("try_again"));
			else
				tryAgain(player, level, respawn, 10, triesLeft - 1);
		});
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			stop(player, false);
			RESPAWN.remove(player.getUUID());
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (BOUTS.isEmpty())
			return;
		// Copied because stop removes entries during the loop.
		for (UUID id : List.copyOf(BOUTS.keySet())) {
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
			Bout bout = BOUTS.get(id);
			if (player == null || bout == null) {
				if (bout != null)
					bout.bar().removeAllPlayers();
				BOUTS.remove(id);
				continue;
			}
			HumanNpcEntity npc = npc(player, bout);
			if (npc == null || player.level() != npc.level() || player.distanceTo(npc) > LEASH || !player.isAlive()) {
				// A living player who left her is told and the bout is called off.
				if (player.isAlive()) {
					player.sendSystemMessage(Component.translatableWithFallback(
							"bleachcraft.arc6.duel.left",
							"The bout is off. Talk to her to try again.").withStyle(ChatFormatting.GRAY));
					stop(player, false);
				}
				continue;
			}
			// Example: 300 / 400 shows as 0.75 on the bar.
			bout.bar().setProgress(Math.clamp(npc.getHealth() / npc.getMaxHealth(), 0f, 1f));
		}
	}

	/** True if this player is fighting this NPC right now. */
	public static boolean inBoutWith(Player player, HumanNpcEntity npc) {
		Bout bout = BOUTS.get(player.getUUID());
		return bout != null && bout.npc().equals(npc.getUUID());
	}
}
