/*
 * Turns tailored-gear tokens into counts in the player's virtual Gear pool, and mends damaged gear
 * pieces by spending a Reishi Cloth. registerItems must run first; until then TAILORED_GEAR and
 * MEND_SOUND stay null, and the tick handler does nothing. On each server player tick, tokens in
 * inventory slots and on the cursor are read through gearOf, and deliver adds them to a
 * "gear:<id>" virtual count while shrinking the stack in place. mend reads damage codes from the
 * player variables, picks a piece, consumes a cloth, applies ReishiRepair, writes the codes back,
 * caps the stored fire-taken amount and syncs.
 */
package net.mcreator.bleachcraft.gear.tailoring;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.mcreator.bleachcraft.inventory.BleachGearRarities;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.inventory.BleachRarity;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Reishi Tailoring: tailored-gear tokens dump their gear into the virtual Gear pool, and Reishi
 * Cloths mend torn or burnt gear.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ReishiTailoring {
	/** Marks a tailored-gear token with the gear id it turns into. */
	public static final String GEAR_KEY = "bc_gear";
	/**
	 * The items in this tag are the ones spendCloth accepts as Reishi Cloths.
	 */
	public static final TagKey<Item> REISHI_CLOTHS = TagKey.create(Registries.ITEM,
			Identifier.fromNamespaceAndPath("bleachcraft", "reishi_cloths"));

	/** Fire-taken ceiling, as a share of max health, for a piece burnt to 1, 2, or 3 stages. */
	private static final double[] FIRE_STAGES = {0.25, 0.50, 0.80};

	/**
	 * Null until registerItems runs; isToken and onPlayerTick check for null before calling get.
	 */
	public static DeferredItem<Item> TAILORED_GEAR;
	/**
	 * Null until registerItems runs; mend then skips the sound.
	 */
	public static DeferredHolder<SoundEvent, SoundEvent> MEND_SOUND;

	private ReishiTailoring() {
	}

	/**
	 * Until this runs, both fields stay null and tokens are never recognised.
	 */
	public static void registerItems() {
		TAILORED_GEAR = BleachItems.ITEMS.register("tailored_gear", () -> new TailoredGearItem(new Item.Properties()
				.setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("bleachcraft",
						"tailored_gear")))
				.stacksTo(16)));
		MEND_SOUND = BleachSounds.SOUNDS.register("reishi_cloth_mend", () -> BleachSounds.event("reishi_cloth_mend"));
	}

	/**
	 * Returns "" for an empty stack, a stack with no custom data, or a stored id that canonicalId
	 * maps to null.
	 */
	public static String gearOf(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return "";
		}
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null) {
			return "";
		}
		String raw = data.copyTag().getStringOr(GEAR_KEY, "");
		String canonical = BleachWearableCatalog.canonicalId(raw);
		return canonical == null ? "" : canonical;
	}

	/**
	 * A count below 1 becomes 1. gearId is stored as given, and gearOf canonicalises it only when
	 * read.
	 */
	public static ItemStack token(String gearId, int count) {
		ItemStack stack = new ItemStack((ItemLike) TAILORED_GEAR.get(), Math.max(1, count));
		CompoundTag tag = new CompoundTag();
		tag.putString(GEAR_KEY, gearId);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		return stack;
	}

	private static boolean isToken(ItemStack stack) {
		return TAILORED_GEAR != null && !stack.isEmpty() && stack.is(TAILORED_GEAR.get());
	}

	/**
	 * Delivers tokens found in the player inventory or on the cursor to the Gear pool. Cursor
	 * tokens that do not fit go back to the inventory or are dropped.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Client-side ticks and ticks before registration are skipped.
		if (!(event.getEntity() instanceof ServerPlayer player) || TAILORED_GEAR == null) {
			return;
		}
		Inventory inventory = player.getInventory();
		boolean touched = false;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (isToken(stack) && deliver(player, stack)) {
				// deliver shrank the stack in place, so a slot it emptied is reset to
				// ItemStack.EMPTY.
				if (stack.isEmpty()) {
					inventory.setItem(slot, ItemStack.EMPTY);
				}
				touched = true;
			}
		}
		ItemStack carried = player.containerMenu.getCarried();
		if (isToken(carried)) {
			// The result is not checked, because the carried stack's leftover count is handled
			// right below either way.
			deliver(player, carried);
			if (!carried.isEmpty()) {
				// Whatever did not fit in the pool goes back to the inventory or is dropped.
				ItemStack rest = carried.copy();
				// If add reports failure and rest still holds items, the remainder is dropped at
				// the player.
				if (!inventory.add(rest) && !rest.isEmpty()) {
					player.drop(rest, false);
				}
				carried = ItemStack.EMPTY;
			}
			// The cursor is reset even when nothing was delivered, and touched forces a sync.
			player.containerMenu.setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
			touched = true;
		}
		// Inventory and menu are synced once per tick, only when a token was seen.
		if (touched) {
			inventory.setChanged();
			player.containerMenu.broadcastChanges();
		}
	}

	/**
	 * Returns true only when at least one item went into the pool. room keeps the stored count
	 * from passing Integer.MAX_VALUE: with MAX_VALUE - 5 already stored, a 16-token stack adds 5
	 * and keeps 11.
	 */
	static boolean deliver(ServerPlayer player, ItemStack stack) {
		String gearId = gearOf(stack);
		if (gearId.isEmpty()) {
			return false;
		}
		String gearKey = "gear:" + gearId;
		int room = Integer.MAX_VALUE - BleachInventoryService.getVirtualItemCount(player, gearKey);
		if (room <= 0) {
			return false;
		}
		int added = BleachInventoryService.addVirtualItemCountSilent(player, gearKey, Math.min(stack.getCount(), room));
		if (added <= 0) {
			return false;
		}
		stack.shrink(added);
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(gearId);
		String name = wearable == null ? gearId : wearable.displayName();
		// Three tokens give "3x <name> added to your gear."; one gives no count prefix. The
		// message is sent with the overlay flag set.
		player.sendSystemMessage(Component.literal((added > 1 ? added + "x " : "") + name + " added to your gear."),
				true);
		return true;
	}

	/**
	 * Mends one damaged piece; an empty {@code gearIdRaw} picks the most damaged one. Spends one
	 * Reishi Cloth unless in Creative.
	 */
	public static BleachInventoryService.Result mend(ServerPlayer player, String gearIdRaw) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) {
			return BleachInventoryService.openSnapshot(player, "Unable to read player variables.");
		}
		Map<String, Integer> codes = GearDamageState.parse(vars.GearDamageStages);
		// With hair removed, it is never auto-picked, and naming it gives "not damaged".
		codes.remove("hair"); // hair is not mended

		// " Gear:Foo " is normalised to "foo": it is trimmed, lowercased and stripped of the
		// "gear:" prefix.
		String piece = gearIdRaw == null ? "" : gearIdRaw.trim().toLowerCase(Locale.ROOT);
		if (piece.startsWith("gear:")) {
			piece = piece.substring("gear:".length());
		}
		if (piece.isEmpty()) {
			piece = worst(codes);
			if (piece.isEmpty()) {
				return BleachInventoryService.openSnapshot(player, "Your gear is not damaged.");
			}
		}
		String name = displayName(piece);
		// A piece missing from the map counts as code 0, so it is reported as not damaged.
		int code = codes.getOrDefault(piece, 0);
		if (code <= 0) {
			return BleachInventoryService.openSnapshot(player, name + " is not damaged.");
		}
		// The cloth is spent only after the piece is confirmed damaged, so a failed request costs
		// nothing. Creative mode skips it.
		if (!player.isCreative() && !spendCloth(player)) {
			return BleachInventoryService.openSnapshot(player, "You need a Reishi Cloth to mend gear.");
		}

		// Rarity sets the points: a legendary piece with 2 torn and 1 burnt gets 1 point and ends
		// with 1 torn and 1 burnt.
		int mended = ReishiRepair.mend(code, ReishiRepair.points(rarity(piece)));
		vars.GearDamageStages = GearDamageState.setCode(vars.GearDamageStages, piece, mended);
		// This must follow the setCode write, because it reads the updated string.
		lowerFireTaken(player, vars.GearDamageStages);
		vars.syncPlayerVariables(player);
		if (MEND_SOUND != null) {
			player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(), MEND_SOUND.get(),
					SoundSource.PLAYERS, 0.8F, 1.0F);
		}
		int left = ReishiRepair.damage(mended);
		return BleachInventoryService.openSnapshot(player, left == 0 ? name + " is fully mended."
				: "Mended " + name + " (" + left + " damage left).");
	}

	/** The most damaged piece, or an empty string when nothing is damaged. */
	static String worst(Map<String, Integer> codes) {
		// The comparison is strict, so a tie keeps the first entry in the map's iteration order.
		// Zero-damage codes are never picked, and "" comes back when none is damaged.
		String best = "";
		int worst = 0;
		for (Map.Entry<String, Integer> entry : codes.entrySet()) {
			int damage = ReishiRepair.damage(entry.getValue());
			if (damage > worst) {
				worst = damage;
				best = entry.getKey();
			}
		}
		return best;
	}

	static BleachRarity rarity(String piece) {
		// This id is not looked up in BleachGearRarities and is always treated as LEGENDARY.
		if ("zangetsu_bankai_outfit".equals(piece)) {
			return BleachRarity.LEGENDARY;
		}
		return BleachGearRarities.of(piece);
	}

	/**
	 * Falls back to the raw piece id when the catalog has no entry.
	 */
	private static String displayName(String piece) {
		if ("zangetsu_bankai_outfit".equals(piece)) {
			return "Tensa Zangetsu's outfit";
		}
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(piece);
		return wearable == null ? piece : wearable.displayName();
	}

	private static boolean spendCloth(ServerPlayer player) {
		// A cloth on the cursor is used first, then the inventory, then stored items.
		ItemStack carried = player.containerMenu.getCarried();
		if (!carried.isEmpty() && carried.is(REISHI_CLOTHS)) {
			carried.shrink(1);
			// A cloth stack that is used up leaves the cursor as ItemStack.EMPTY.
			player.containerMenu.setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
			player.containerMenu.broadcastChanges();
			return true;
		}
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty() && stack.is(REISHI_CLOTHS)) {
				stack.shrink(1);
				if (stack.isEmpty()) {
					inventory.setItem(slot, ItemStack.EMPTY);
				}
				inventory.setChanged();
				player.containerMenu.broadcastChanges();
				return true;
			}
		}
		// Stored physical items are searched last. An emptied stack is removed through the
		// iterator, and the data is saved before returning.
		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		Iterator<ItemStack> stored = data.getPhysicalItems().iterator();
		while (stored.hasNext()) {
			ItemStack stack = stored.next();
			if (stack != null && !stack.isEmpty() && stack.is(REISHI_CLOTHS)) {
				stack.shrink(1);
				if (stack.isEmpty()) {
					stored.remove();
				}
				BleachInventoryStorage.save(player, data);
				return true;
			}
		}
		// No cloth anywhere, so mend returns without changing any damage.
		return false;
	}

	/**
	 * Caps the stored fire-taken amount at the ceiling for the worst remaining burn stage, or
	 * clears it when nothing is burnt.
	 */
	private static void lowerFireTaken(ServerPlayer player, String encoded) {
		// Parses the whole encoded string again, so the worst burn across every stored piece sets
		// the cap, not only the piece just mended.
		int burn = 0;
		for (int code : GearDamageState.parse(encoded).values()) {
			burn = Math.max(burn, GearDamageState.burnt(code));
		}
		var saved = player.getPersistentData();
		if (burn <= 0) {
			saved.remove("bleachcraft_gear_fire_taken");
			return;
		}
		// Burn stage 2 with 20 max health gives a cap of 0.50 × 20 = 10. A stored 14 drops to 10,
		// and a stored 6 stays.
		float cap = (float) (FIRE_STAGES[burn - 1] * player.getMaxHealth());
		float taken = saved.getFloatOr("bleachcraft_gear_fire_taken", 0F);
		if (taken > cap) {
			saved.putFloat("bleachcraft_gear_fire_taken", cap);
		}
	}
}
