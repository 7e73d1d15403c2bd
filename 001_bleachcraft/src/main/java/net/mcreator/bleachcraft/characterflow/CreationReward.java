/*
 * Offers a one-time stat reward dialogue after character creation and grants the stats when the
 * player accepts. onCreationFinished sets the OFFERED story flag and onLogin checks it, and both
 * schedule tryOffer, which retries on a fixed interval and opens the dialogue only when the player
 * is free. The accept action added in register calls claim, whose CLAIMED flag stops further
 * offers and prevents paying twice.
 */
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
 * One-time reward offered after a new character is created: +2 Kido,
 * +2 Zanjutsu and +5 defense, granted when the offer dialogue is accepted.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class CreationReward {
	static final String DIALOGUE = "creation_reward";
	static final String OFFERED = "creation_reward.offered";
	static final String CLAIMED = "creation_reward.claimed";
	static final double SKILL_STAT = 10.0;
	static final double DEFENSE_PERCENT = 5.0;

	private static final int FIRST_DELAY = 40;
	private static final int RETRY = 40;
	private static final int MAX_TRIES = 300;
	/**
	 * Prevents the accept action from being added more than once; register is synchronized so
	 * concurrent calls see one consistent flag.
	 */
	private static boolean registered;

	private CreationReward() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		register();
	}

	synchronized static void register() {
		if (registered)
			return;
		registered = true;
		DialogueActions.register("creation_reward_accept", (player, args, context) -> {
			if (player != null)
				claim(player);
		});
	}

	/** Called once character creation has finished. */
	public static void onCreationFinished(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		if (state.flag(CLAIMED))
			return;
		// OFFERED is stored so onLogin can resume the offer if the player leaves before accepting.
		state.setFlag(OFFERED, true);
		Meditation.later(player, FIRST_DELAY, p -> tryOffer(p, 0));
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		StoryState state = StoryState.of(player);
		if (state.flag(OFFERED) && !state.flag(CLAIMED))
			Meditation.later(player, 120, p -> tryOffer(p, 0));
	}

	private static void tryOffer(ServerPlayer player, int tries) {
		StoryState state = StoryState.of(player);
		if (!state.flag(OFFERED) || state.flag(CLAIMED))
			return;
		// Only open when no other dialogue is showing and the character flow
		// is not holding the player; otherwise retry later.
		if (!DIALOGUE.equals(Dialogues.dialogueId(player)) && !Dialogues.active(player)
				&& !CharacterFlowService.isHeld(player.getUUID()))
			Dialogues.open(player, DIALOGUE, null);
		// Rescheduling goes on whether or not the dialogue opened, for up to 300 more attempts 40
		// apart; each attempt returns early once CLAIMED is set or OFFERED is cleared.
		if (tries < MAX_TRIES)
			Meditation.later(player, RETRY, p -> tryOffer(p, tries + 1));
	}

	static void claim(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		if (state.flag(CLAIMED))
			return;
		// CLAIMED is set before any stat is raised, so a repeated accept returns at the check
		// above without granting again.
		state.setFlag(CLAIMED, true);
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		double both = 2.0;
		BleachStatService.raiseStatBy(player, variables, BleachStatService.Stat.KIDO, both);
		BleachStatService.raiseStatBy(player, variables, BleachStatService.Stat.ZANJUTSU, both);
		BleachStatService.raiseStatBy(player, variables, BleachStatService.Stat.DEFENSE, DEFENSE_PERCENT);
		// Sends the changed variables to the client once, after all three raises.
		variables.syncPlayerVariables(player);
		BleachcraftMod.LOGGER.info("Creation reward given to {}", player.getGameProfile().name());
	}
}
