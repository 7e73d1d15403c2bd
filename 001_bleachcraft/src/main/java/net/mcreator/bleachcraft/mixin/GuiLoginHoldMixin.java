package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * When a screen is closed (set to null) outside a client level teardown, substitutes the character flow's hold
 * screen, if any, so the world stays covered. Non-null screens pass through unchanged.
 */
@Mixin(Gui.class)
public abstract class GuiLoginHoldMixin {

    /**
     * Set while the client level is torn down, when a null screen must go through so the world can
     * close.
     */
    @Shadow private boolean clientLevelTeardownInProgress;

    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private @Nullable Screen bleachcraft$keepWorldCovered(@Nullable Screen screen) {
        // Only a close (null) outside teardown is redirected; with no hold screen the null still
        // passes.
        if (screen != null || clientLevelTeardownInProgress) return screen;
        Screen held = CharacterFlowClient.holdScreen();
        return held != null ? held : screen;
    }
}
