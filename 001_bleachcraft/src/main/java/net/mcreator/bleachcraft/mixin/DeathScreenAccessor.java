/*
 * Exposes DeathScreen's private cause of death, hardcore flag and player through Mixin accessors
 * with prefixed names; the cause may be null.
 */
package net.mcreator.bleachcraft.mixin;

import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DeathScreen.class)
public interface DeathScreenAccessor {
	@Accessor("causeOfDeath")
	@Nullable
	Component bleachcraft$causeOfDeath();

	@Accessor("hardcore")
	boolean bleachcraft$hardcore();

	@Accessor("player")
	LocalPlayer bleachcraft$player();
}
