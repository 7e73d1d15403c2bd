/*
 * Runs the clear action for the tool in the player's hands. clears tells whether a stack is one of
 * the clearable tools, and clear checks the main hand before the off hand and clears only the
 * first tool it finds, sending back the message that tool's clear returns. The Architect's Tool
 * counts only in wire mode, where wire cancels a started wire or removes the wire in view.
 */
package net.mcreator.bleachcraft.block.furniture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Clears the unfinished selection of the first clearable tool in the
 * player's hands.
 */
public final class ToolClear {

	private ToolClear() {
	}

	/** Whether the tool has anything unfinished worth clearing. */
	public static boolean clears(ItemStack stack) {
		// && binds tighter than ||, so the wire-mode test applies only to the Architect's Tool.
		return RoofPlannerItem.carries(stack) || BuildPlannerItem.carries(stack)
				|| TilePlannerItem.carries(stack)
				|| ArchitectsToolItem.is(stack) && ArchitectsToolItem.mode(stack) == ArchitectMode.WIRE;
	}

	static void clear(ServerPlayer player) {
		// Does nothing unless the player is in a ServerLevel.
		if (!(player.level() instanceof ServerLevel level))
			return;
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack stack = player.getItemInHand(hand);
			if (RoofPlannerItem.carries(stack)) {
				RoofPlannerItem.say(player, RoofPlannerItem.clear(level, player, stack));
				// Each branch returns, so a tool in the main hand leaves a clearable tool in the
				// off hand untouched.
				return;
			}
			if (BuildPlannerItem.carries(stack)) {
				BuildPlannerItem.say(player, BuildPlannerItem.clear(level, player, stack));
				return;
			}
			if (TilePlannerItem.carries(stack)) {
				BuilderHammerItem.say(player, TilePlannerItem.clear(stack));
				return;
			}
			if (ArchitectsToolItem.is(stack) && ArchitectsToolItem.mode(stack) == ArchitectMode.WIRE) {
				wire(player, level, stack);
				return;
			}
		}
	}

	/** Architect's tool in wire mode: cancels a started wire; failing that,
	 *  removes the wire being aimed at. */
	private static void wire(ServerPlayer player, ServerLevel level, ItemStack stack) {
		String label = "Architect's Tool";
		// A started wire takes priority: it is cancelled and nothing is removed.
		if (ArchitectsToolItem.wireStart(level, stack) != null) {
			ArchitectsToolItem.setWireStart(stack, level, null);
			BuilderHammerItem.say(player, label + ": wire cancelled");
			return;
		}
		// Casts from the eyes along the view direction with a reach of 24.0; nothing in range
		// means only a hint is sent.
		WireLinks.Picked picked = WireLinks.pick(level, player.getEyePosition(), player.getViewVector(1), 24.0);
		if (picked != null)
			ArchitectsToolItem.removeWire(player, level, picked);
		else
			BuilderHammerItem.say(player, label + ": aim at a wire to remove it (Ctrl+X)");
	}
}
