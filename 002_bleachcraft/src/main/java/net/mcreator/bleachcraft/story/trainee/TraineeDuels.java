package net.mcreator.bleachcraft.story.trainee;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.academy.AcademyDuels;
import net.mcreator.bleachcraft.story.academy.AcademyRules;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/// The sparring bout: put your partner down and they yield.
public final class TraineeDuels {
	/// Beyond it the bout is called off.
	static final double LEASH = 48.0;

	/// The health fraction at which the partner yields.
	static final float YIELD_AT = 0.5f;

	/// A bout is called off after four minutes.
	static final long TIMEOUT_TICKS = 20L * 60 * 4;

	/**
	 * startedAt is game time in the player's level, compared against TIMEOUT_TICKS in tick.
	 */
	record Bout(UUID player, UUID npc, String npcId, long startedAt) {
	}

	/// Bouts keyed by their NPC, so a partner already in a bout cannot be challenged twice.
	private static final Map<UUID, Bout> BY_NPC = new ConcurrentHashMap<>();

	private TraineeDuels() {
	}

	/// Whether any bout is running.
	static boolean anyLive() {
		return !BY_NPC.isEmpty();
	}

	static @Nullable Bout byNpc(UUID npc) {
		return npc == null ? null : BY_NPC.get(npc);
	}

	/**
	 * Linear scan; endFor keeps it to at most one bout per player.
	 */
	static @Nullable Bout byPlayer(UUID player) {
		for (Bout bout : BY_NPC.values())
			if (bout.player().equals(player))
				return bout;
		return null;
	}

	/// Opens the bout: the partner is healed, turns on you and comes for you.
	static boolean start(ServerPlayer player, HumanNpcEntity npc) {
		if (player == null || npc == null || !npc.isAlive())
			return false;
		// Resets any earlier partner before this bout is recorded.
		endFor(player); // one bout per player
		BY_NPC.put(npc.getUUID(), new Bout(player.getUUID(), npc.getUUID(), npc.npcId(), player.level().getGameTime()));
		// Full health, so YIELD_AT's half is measured from the top.
		npc.setHealth(npc.getMaxHealth());
		npc.setNoAi(false);
		npc.sparWith(player.getUUID());
		npc.spar(player);
		player.sendSystemMessage(Component.literal("A sparring bout: any weapon or technique. Put your partner down.")
				.withStyle(ChatFormatting.YELLOW), true);
		return true;
	}

	/// You struck them. True when the attack lands for real.
	static boolean onNpcHurt(LivingIncomingDamageEvent event, HumanNpcEntity npc) {
		Entity attacker = event.getSource().getEntity();
		Bout bout = byNpc(npc.getUUID());
		// Only the bout's own player counts as in-bout; anyone else's hit is judged with inBout
		// false.
		boolean inBout = bout != null && attacker instanceof ServerPlayer p && p.getUUID().equals(bout.player());
		AcademyDuels.NpcHit hit = AcademyDuels.npcHit(inBout, false, true, npc.getHealth(), npc.getMaxHealth(),
				event.getAmount(), YIELD_AT);
		switch (hit) {
			case BLOCK ->
				event.setCanceled(true);
			case WRONG_WEAPON -> {
				event.setCanceled(true);
				((ServerPlayer) attacker).sendSystemMessage(
						Component.literal("Hakuda: put your weapon away. Fists only."), true);
			}
			case YIELD -> { // the partner yields: the bout is won
				event.setCanceled(true);
				win((ServerPlayer) attacker, bout, npc);
			}
			case LAND -> {
				return true;
			}
			default -> {
			}
		}
		// Every outcome but LAND reports false, the cancelled ones included.
		return false;
	}

	/// They hit you. A blow [AcademyDuels] rules too much ends the bout as a loss instead.
	static void onPlayerHurt(LivingIncomingDamageEvent event, ServerPlayer player, Bout bout) {
		float amount = AcademyDuels.playerHit(event.getAmount(), player.getHealth(), player.getMaxHealth());
		// A negative amount means the blow would go too far: it is cancelled and the bout is lost.
		if (amount < 0) {
			event.setCanceled(true);
			Entity npc = TraineeService.entity(player.level().getServer(), bout.npc());
			lose(player, bout, npc instanceof HumanNpcEntity human ? human : null);
		} else {
			event.setAmount(amount);
		}
	}

	static boolean unarmed(ServerPlayer player) {
		MeleeWeaponResolver.Selection selection = MeleeWeaponResolver.resolve(player);
		if (selection != null)
			return selection.profile().family() == MeleeProfile.Family.UNARMED;
		return MeleeWeaponResolver.emptyHanded(player.getMainHandItem());
	}

	/// Ends the bout as won: the partner is put back at their post and speaks.
	static void win(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
		// Removed first, so hits landing while the partner is reset no longer find a bout.
		BY_NPC.remove(bout.npc());
		ServerLevel level = (ServerLevel) npc.level();
		level.playSound(null, npc.getX(), npc.getY(), npc.getZ(), BleachSounds.COMBAT_PARRY.get(), SoundSource.NEUTRAL,
				0.8f, 0.7f);
		QuestService.onInteract(player, "quincy_trainee.duel.exam");
		TraineeService.examHollow(player);
		HumanNpcEntity fresh = reset(player, bout, npc);
		speak(player, bout, fresh, "duel_won");
	}

	static void lose(ServerPlayer player, Bout bout, @Nullable HumanNpcEntity npc) {
		BY_NPC.remove(bout.npc());
		// Raises health to half of max but never lowers it: max 20, health 3 becomes 10, health 15
		// stays 15.
		player.setHealth(Math.max(player.getHealth(), player.getMaxHealth() * 0.5f)); // a countered blow, not a kill
		speak(player, bout, npc == null ? null : reset(player, bout, npc), "duel_lost");
	}

	private static void speak(ServerPlayer player, Bout bout, @Nullable HumanNpcEntity fresh, String node) {
		// A second later, so the hit that ended it settles first. Falls back to looking the
		// partner up by id when the fresh one is gone.
		TraineeService.later(player, 20, p -> Dialogues.open(p, TraineeNpcs.dialogue(bout.npcId()),
				fresh != null && fresh.isAlive() ? fresh : TraineeWorld.find(p, bout.npcId()),
				Dialogues.Options.DEFAULT.startAt(node).leash(0)));
	}

	/// Removes the bout's partner and places a fresh one, at their post on the player's grounds
	/// when those are in the same level, otherwise where they stood.
	static @Nullable HumanNpcEntity reset(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
		ServerLevel level = (ServerLevel) npc.level();
		Vec3 at = npc.position();
		float yaw = npc.getYRot();
		AcademyWorld.Grounds grounds = TraineeService.grounds(player);
		// The post is used only when the grounds are in the NPC's own level, otherwise the fresh
		// partner keeps the old position and yaw.
		if (grounds != null && grounds.level() == level) {
			AcademyRules.Spot spot = TraineeRules.spot(bout.npcId());
			at = grounds.at(spot);
			yaw = grounds.facing(spot);
		}
		// The old partner is removed before the new one is placed; the result may be null.
		StoryNpcPlacement.remove(level.getServer(), npc.getUUID());
		return TraineeWorld.place(player, level, bout.npcId(), at, yaw);
	}

	/// Ends [player]'s bout, if any, and resets a partner that is still alive.
	static void endFor(ServerPlayer player) {
		if (player == null)
			return;
		Bout bout = byPlayer(player.getUUID());
		if (bout == null)
			return;
		BY_NPC.remove(bout.npc());
		Entity npc = TraineeService.entity(player.level().getServer(), bout.npc());
		if (npc instanceof HumanNpcEntity human && human.isAlive())
			reset(player, bout, human);
	}

	/// Drops whatever bout [player] still holds *without* touching the world.
	static void forget(UUID player) {
		// Used where the world is not touched: the partner stays where and how it is.
		BY_NPC.values().removeIf(bout -> bout.player().equals(player));
	}

	/// The message telling the player why the bout was called off.
	static Component calledOff(String why) {
		String key = "bleachcraft.bout.called_off." + why;
		String message = switch (why) {
			case "far" -> "Bout called off: you went too far. Talk to them again.";
			case "slow" -> "Bout called off: it took too long. Talk to them again.";
			default -> "Bout called off: your partner is gone. Talk to them again.";
		};
		// Unknown reasons get the "gone" text but their own key, e.g.
		// "bleachcraft.bout.called_off.x".
		return Component.translatableWithFallback(key, message);
	}

	/// Keeps the accounting honest: a bout whose player or partner disappeared, that strayed
	/// too far or ran too long, ends.
	static void tick(MinecraftServer server) {
		// Checked once a second.
		if (BY_NPC.isEmpty() || server.getTickCount() % 20 != 0)
			return;
		// Snapshot, because endFor and remove change the map inside the loop.
		for (Bout bout : List.copyOf(BY_NPC.values())) {
			ServerPlayer player = server.getPlayerList().getPlayer(bout.player());
			Entity npc = TraineeService.entity(server, bout.npc());
			// Null and level checks come before distanceTo, which is only measured within one
			// level.
			boolean stale = player == null || npc == null || !npc.isAlive() || npc.level() != player.level()
					|| player.distanceTo(npc) > LEASH
					|| player.level().getGameTime() - bout.startedAt() > TIMEOUT_TICKS;
			if (!stale)
				continue;
			if (player != null) {
				endFor(player); // returns the partner to their post
				player.sendSystemMessage(
						calledOff(npc == null || !npc.isAlive() ? "gone" : npc.level() != player.level() || player.distanceTo(npc) > LEASH ? "far" : "slow"),
						true);
			} else {
				// The player is offline: just drop the bout.
				BY_NPC.remove(bout.npc());
			}
		}
	}

}
