/*
 * Mixin invoker: a call to bleachcraft$create runs RenderType.create with the given name and
 * setup.
 */
package net.mcreator.bleachcraft.blocks.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the {@code RenderType.create(String, RenderSetup)} factory.
 */
@Mixin(RenderType.class)
public interface RenderTypeInvoker {
	@Invoker("create")
	static RenderType bleachcraft$create(String name, RenderSetup definition) {
		// Mixin replaces this body when it applies the invoker, so this line only runs if the
		// mixin was not applied.
		throw new AssertionError();
	}
}
