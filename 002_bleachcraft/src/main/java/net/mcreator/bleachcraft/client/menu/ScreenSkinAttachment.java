/*
 * Lets any screen carry an untyped menu skin through a getter and setter pair, both of which allow
 * null.
 */
package net.mcreator.bleachcraft.client.menu;

import org.jspecify.annotations.Nullable;

/** The Bleach Menu skin a screen carries; every Screen implements it through its mixin. */
public interface ScreenSkinAttachment {
	/** The skin set on this screen, or null when it was never given one. */
	@Nullable Object bleachcraft$getMenuSkin();

	void bleachcraft$setMenuSkin(@Nullable Object skin);
}
