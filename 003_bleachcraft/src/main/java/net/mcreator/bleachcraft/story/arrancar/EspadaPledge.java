package net.mcreator.bleachcraft.story.arrancar;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.EspadaPickerOpenPayload;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Espada pledge: while the {@code arrancar_resurreccion/pledge} objective is active, the
 * player picks an Espada number, which is recorded in the story state.
 */
public final class EspadaPledge {
	private EspadaPledge() {
	}

	/** The range of Espada numbers a player can pledge to. */
	public static final int FIRST = 1;
	public static final int LAST = 10;

	/** Whether the pledge objective is active. */
	static boolean open(ServerPlayer player) {
		return ArrancarArc.objective(player, "arrancar_resurreccion/pledge", "pledge");
	}

	/** Open the number picker with the current pledge, if the pledge objective is active. */
	public static void show(ServerPlayer player) {
		if (player == null || !open(player)) return;
		PacketDistributor.sendToPlayer(player,
				new EspadaPickerOpenPayload(StoryState.of(player)
						.counter("arrancar.pledge")));
	}

	/**
	 * Record the pledge, answer the quest, and — if Gin is around — open his dialogue at the
	 * {@code pledged} branch.
	 */
	public static void choose(ServerPlayer player, int number) {
		// The picker guarantees the range, but the packet does not: reassert it here so a forged or
		// stale packet can never record an out-of-range pledge.
		if (player == null || number < FIRST || number > LAST || !open(player)) return;
		StoryState state = StoryState.of(player);
		// Exactly one number flag is set.
		for (int n = FIRST; n <= LAST; n++) state.setFlag("arrancar.pledge." + n, n == number);
		// The counter holds the chosen number, and show hands it back to the picker as the current
		// choice.
		state.set("arrancar.pledge", number);
		BleachcraftMod.LOGGER.info("Espada pledge for {}: {}", player.getGameProfile().name(), number);
		// The quest is answered before Gin speaks, so his pledged branch sees the objective
		// already updated.
		QuestService.onInteract(player, "arrancar.pledged");
		HumanNpcEntity gin = GinTest.gin(player);
		if (gin != null) {
			Dialogues.open(player, "arrancar_gin", gin,
					Dialogues.Options.DEFAULT.startAt("pledged"));
		}
	}
}
