package net.mcreator.bleachcraft.merchant;

import org.jspecify.annotations.Nullable;

/** An entity that sells. */
public interface MerchantNpc {
	/** The merchant id this entity sells for, or null. */
	@Nullable String merchantId();
}
