package net.mcreator.bleachcraft.characterflow;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.story.arcs.inner.Meditation;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Offers a player who finished character creation a one-time stat gift: Kido +2,
 * Zanjutsu +2 and Defense +5. The offer is repeated after each login until it is accepted,
 * and the claimed flag guards against giving it twice.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class CreationReward {
	static final String DIALOGUE = "creation_reward";
	static final String OFFERED = "creation_reward.offered";
	static final String CLAIMED = "creation_reward.claimed";
	static final double SKILL_STAT = 10;
	static final double DEFENSE_PERCENT = 5;
	private static final int FIRST_DELAY = 40;
	private static final int RETRY = 40;
	private static final int MAX_TRIES = 300;

	private static boolean registered;

	private CreationReward() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		register();
	}

	/**
	 * Synchronized flag so the accept action is registered once even if setup runs again.
	 */
	static synchronized void register() {
		if (registered) return;
		registered = true;
		DialogueActions.register("creation_reward_accept", (p, a, c) -> {
			if (p != null) claim(p);
		});
	}

	/** True when this player still has an unclaimed gift waiting. */
	public static boolean waiting(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		return state.flag(OFFERED) && !state.flag(CLAIMED);
	}

	/** Called when character creation for this player is finished. */
	public static void onCreationFinished(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		if (state.flag(CLAIMED)) return;
		// Mark the offer before scheduling it, so a later login can pick it up again.
		state.setFlag(OFFERED, true);
		// The first attempt starts at try 0.
		Meditation.later(player, FIRST_DELAY, p -> tryOffer(p, 0));
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		StoryState state = StoryState.of(player);
		if (!state.flag(OFFERED) || state.flag(CLAIMED)) return;
		// A player who quit before accepting the offer gets it again after they return.
		Meditation.later(player, FIRST_DELAY * 3, p -> tryOffer(p, 0));
	}

	private static void tryOffer(ServerPlayer player, int tries) {
		StoryState state = StoryState.of(player);
		// Flags are rechecked on every attempt, so accepting stops the retry chain.
		if (!state.flag(OFFERED) || state.flag(CLAIMED)) return;
		// Reopen the offer while it is unanswered and no other dialogue is showing, up to MAX_TRIES retries.
		boolean showing = DIALOGUE.equals(Dialogues.dialogueId(player)) || Dialogues.active(player);
		if (!showing && !CharacterFlowService.isHeld(player.getUUID()))
			Dialogues.open(player, DIALOGUE, null);
		// Rescheduling continues even after the dialogue opens. Tries 0 to 300 make 301 attempts,
		// the last about 300 * 40 = 12,000 after the first.
		if (tries < MAX_TRIES) Meditation.later(player, RETRY, p -> tryOffer(p, tries + 1));
	}

	/** Gives the gift exactly once, and only on an explicit accept. */
	static void claim(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		if (state.flag(CLAIMED)) return;
		// The flag is set before any stat is raised. If a raise throws, the gift is still counted
		// as claimed.
		state.setFlag(CLAIMED, true);

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		double points = 2.0;
		BleachStatService.raiseStatBy(player, variables, BleachStatService.Stat.KIDO, points);
		BleachStatService.raiseStatBy(player, variables, BleachStatService.Stat.ZANJUTSU, points);
		BleachStatService.raiseStatBy(player, variables, BleachStatService.Stat.DEFENSE, DEFENSE_PERCENT);
		// A single sync after all three raises.
		variables.syncPlayerVariables(player);
		BleachcraftMod.LOGGER.info("Creation reward given to {}", player.getGameProfile().name());
	}
}
