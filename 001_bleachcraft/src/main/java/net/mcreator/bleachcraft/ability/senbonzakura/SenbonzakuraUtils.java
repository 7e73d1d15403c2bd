package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Shared matching helpers for the Senbonzakura Shikai player flow.
 */
public final class SenbonzakuraUtils {
	public static final String ELEMENT_ID = "senbonzakura";
	/** At or below this fraction of max health, cooldowns are shortened. */
	public static final float LOW_HEALTH = 0.2F;
	/** Cooldown multiplier applied at low health. */
	public static final double LOW_HEALTH_COOLDOWN = 0.8;

	private SenbonzakuraUtils() {
	}

	public static boolean hasSenbonzakura(BleachcraftModVariables.PlayerVariables variables) {
		if (!hasShinigamiShikaiUnlocked(variables)) {
			return false;
		}
		return ELEMENT_ID.equals(normalize(variables.CurrentShikai));
	}

	public static boolean hasShikaiUnlocked(ServerPlayer player) {
		return hasShinigamiShikaiUnlocked(BleachcraftModVariables.get(player));
	}

	/** The weapon actually in hand for this player: the drawn weapon when drawn, main hand otherwise. */
	static ItemStack wielded(ServerPlayer player) {
		return WeaponDrawStateManager.isDrawn(player.getUUID())
				? WeaponDrawStateManager.getDrawnWeapon(player.getUUID())
				: player.getMainHandItem();
	}

	public static boolean isHoldingSenbonzakuraShikai(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		ItemStack stack = wielded(player);
		if (stack.isEmpty()) {
			return false;
		}
		Item item = stack.getItem();
		if (item == BleachItems.SHIKAI_SENBONZAKURA_BLADED.get()
				|| item == BleachItems.SHIKAI_SENBONZAKURA_UNBLADED.get()) {
			return true;
		}
		// Other weapons count when their element resolves to Senbonzakura and
		// they are in released form.
		String derived = CustomZanpakutoData.deriveElementFromWeaponRegistry(stack);
		// Both checks must hold: a sealed weapon whose element is Senbonzakura does not count.
		return ELEMENT_ID.equals(normalize(derived)) && CustomZanpakutoData.isReleasedForm(stack);
	}

	public static boolean isHoldingSenbonzakuraBankai(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		ItemStack stack = wielded(player);
		if (stack.isEmpty()) {
			return false;
		}
		return stack.getItem() == BleachItems.BANKAI_SENBONZAKURA.get()
				|| stack.getItem() == BleachItems.BANKAI_SENBONZAKURA_INVIS.get();
	}

	public static boolean isLowHealth(LivingEntity entity) {
		// Max health of zero never counts as low health, avoiding a match at zero against zero.
		return entity != null && entity.getMaxHealth() > 0.0F
				&& entity.getHealth() <= entity.getMaxHealth() * LOW_HEALTH;
	}

	/** Shortens a positive cooldown while the entity is at low health. */
	public static int cooldownFor(LivingEntity entity, int ticks) {
		// Zero and negative cooldowns pass through unchanged, so scaling never turns them into the
		// one-tick floor.
		return ticks > 0 && isLowHealth(entity) ? scaled(ticks) : ticks;
	}

	/** 80% of a cooldown, with a one-tick floor. */
	public static int scaled(int ticks) {
		// With 0.8, 10 ticks become 8 and 3 ticks become 2; a 1-tick cooldown stays 1 because of
		// the floor.
		return Math.max(1, (int) Math.round(ticks * LOW_HEALTH_COOLDOWN));
	}

	public static boolean hasShinigamiShikaiUnlocked(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null || !variables.Shikai) {
			return false;
		}
		// Shikai must be unlocked and the race must be shinigami or vizard.
		String race = normalize(variables.Race);
		// Race is normalized before comparing, so case and padding in the stored value do not
		// matter.
		return "shinigami".equals(race) || "vizard".equals(race);
	}

	public static String normalize(String raw) {
		if (raw == null) {
			return "";
		}

		String out = raw.trim().toLowerCase(Locale.ROOT);
		// Strips only one matching pair of outer quotes, after trimming; a lone quote of length
		// one fails the endsWith pairing and is kept.
		if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2) {
			out = out.substring(1, out.length() - 1);
		}

		// Hyphens and spaces become underscores, so "Senbon Zakura" style input is compared as
		// "senbon_zakura".
		return out.replace('-', '_').replace(' ', '_');
	}
}
