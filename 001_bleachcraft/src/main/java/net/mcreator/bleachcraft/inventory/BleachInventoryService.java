/*
 * Server-side actions behind the mod's inventory, wardrobe, element bag and weapon editor screens.
 * Most public methods load the player's BleachInventoryData, check preconditions, then change
 * virtual item counts, gear slots, weapon slots, bag entries or appearance fields, and return a
 * Result holding an NBT snapshot and a message. Successful paths mostly end in saveAndResult,
 * which saves the data, marks the vanilla inventory changed and attaches a weapon editor snapshot;
 * paths that change a weapon slot use saveWeaponAndResult, which also broadcasts the weapon slot.
 * Most refusals return a snapshot of the unchanged data without saving. Virtual ids pass through
 * canonicalVirtualItemId first so that aliases share one counter, and setVirtualCount removes a
 * key whose count reaches zero.
 */
package net.mcreator.bleachcraft.inventory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntUnaryOperator;

import com.mojang.serialization.DynamicOps;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.data.SheatheAppearancePolicy;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.daten.DatenService;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.gear.GearDamageEvents;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.ClanRollPayload;
import net.mcreator.bleachcraft.network.ElementRollPayload;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.reroll.RerollService;
import net.mcreator.bleachcraft.souls.SoulItemTier;
import net.mcreator.bleachcraft.souls.SoulItems;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldPool;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldRevealPayload;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldVisits;
import net.mcreator.bleachcraft.weapon.WeaponActionLockPolicy;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds only static constant tables. All player state is read fresh on each call from
 * BleachInventoryData, the player variables and the appearance data, so calls never share
 * in-memory state through this class. The private constructor prevents instances.
 */
public final class BleachInventoryService {
    /** One possible spirit weapon roll; akimbo outcomes also require the matching offhand weapon. */
    private record QuincySpiritWeaponOutcome(Identifier mainItemId, boolean akimbo) {
        /**
         * Non-akimbo entries compare the main hand only, so the single-glock entry also matches a
         * player holding two glocks. The akimbo entry needs a glock in both hands.
         * pickDifferentSpiritWeapon relies on this to exclude whatever the player currently holds.
         */
        boolean matches(ItemStack main, ItemStack offhand) {
            if (!isItem(main, mainItemId)) {
                return false;
            }
            return !akimbo || isAkimboQuincyGlock(main, offhand);
        }
    }

    /**
     * Shared by the two glock pool entries and by isAkimboQuincyGlock, so the pair check and the
     * pool always agree on which item counts as the glock.
     */
    private static final Identifier QUINCY_GLOCK_ID = Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy_glock");
    /**
     * Melee reroll pool. pickDifferentSpiritWeapon skips the entry that matches the current
     * weapon, so rerolling while holding one of these two always yields the other. From a ranged
     * weapon, either entry is picked with equal odds.
     */
    private static final QuincySpiritWeaponOutcome[] QUINCY_MELEE_SPIRIT_WEAPON_POOL = {
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "spiritsword_bambietta"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "deathdealing_staff"), false)};
    /** Game tick until which a second use of an inner world reroll goes ahead (persistent data). */
    private static final String INNER_WORLD_CONFIRM_UNTIL = "bc_inner_world_rr_confirm_until";
    private static final String SHEATHE_TYPE_BASE = "base";
    private static final String SHEATHE_TYPE_NONE = "none";
    private static final String SHEATHE_TYPE_BOW = "bow";
    private static final String SPIRIT_BOW_SLOT_LOCKED = "A conjured spirit bow cannot leave the weapon slot.";
    private static final String SHEATHE_TYPE_ASKIN = "askin";
    private static final String SHEATHE_TYPE_CANDICE = "candice";
    private static final String SHEATHE_TYPE_WAIST_FRONT_KATANA = "sheathe_waist_front_katana";
    private static final String SHEATHE_TYPE_BACK_KATANA = "sheathe_back_katana";
    private static final String SHEATHE_TYPE_BACK_HARRIBEL = "sheathe_back_harribel";
    private static final String SHEATHE_TYPE_BACK_GREATSWORD = "sheathe_back_greatsword";
    private static final String SHEATHE_LAYOUT_WAIST = "waist";
    private static final String SHEATHE_LAYOUT_BACK = "back";
    private static final String[] QUINCY_SHEATHE_TYPES = {"none", "bow", "askin", "candice"};
    private static final String[] ZANPAKUTO_SHEATHE_TYPES = {"sheathe_waist_front_katana", "sheathe_back_katana",
            "sheathe_back_harribel", "sheathe_back_greatsword"};
    // The glock appears twice: once as a single pistol and once as an akimbo pair.
    private static final QuincySpiritWeaponOutcome[] QUINCY_RANGED_SPIRIT_WEAPON_POOL = {
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_default"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_longbow"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_spiderweb"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_x_bow"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_askin"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy_ak47"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy_garand"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy_vss"), false),
            new QuincySpiritWeaponOutcome(QUINCY_GLOCK_ID, false),
            new QuincySpiritWeaponOutcome(QUINCY_GLOCK_ID, true)};
    private static final String HOLLOW_FORM_FISHBONE = "fishbone";
    private static final String HOLLOW_FORM_SPIDER = "spider";
    /**
     * Base pool for editable hollow ranks that are neither Adjuchas nor Beast Hollow.
     * rerollHollowType draws from it uniformly, so a reroll can repeat the current form.
     */
    private static final String[] HOLLOW_FORMS = {"fishbone", "spider"};
    /**
     * Adjuchas pool, also drawn uniformly, so a reroll can land on the form already worn while
     * still costing a reroll.
     */
    private static final String[] ADJUCHAS_FORMS = {"adjuchas_default", "adjuchas_fishbone", "adjuchas_horned",
            "adjuchas_tentacles"};
    /**
     * Beast Hollow pool. Only this pool goes through rollDifferentHollowType, which avoids
     * returning the current form.
     */
    private static final String[] BEAST_HOLLOW_FORMS = {"beast_mindless", "beast_scorpion", "beast_mosquito",
            "beast_cyclops"};
    // RGB palettes.
    private static final int[][] HOLLOW_COLOR_NEUTRAL = {{70, 70, 70}, {88, 82, 76}, {96, 90, 84}, {110, 110, 110},
            {122, 112, 96}, {136, 126, 104}, {148, 140, 120}, {86, 102, 96}, {118, 92, 78}, {126, 116, 136},
            {104, 122, 146}, {156, 132, 108}};
    /**
     * rollHollowPaletteColor uses this palette 45% of the time and moves each channel by up to
     * ±28. The neutral palette above is used the other 55% of the time with ±18.
     */
    private static final int[][] HOLLOW_COLOR_VIBRANT = {{205, 76, 74}, {219, 129, 58}, {92, 168, 226}, {88, 214, 165},
            {176, 92, 222}, {232, 197, 64}, {130, 212, 92}, {242, 108, 156}, {90, 224, 232}, {250, 154, 76},
            {122, 112, 236}, {186, 235, 104}};
    private static final String OWNER_UUID_TAG = "bc_owner_uuid";
    private static final String OWNER_NAME_TAG = "bc_owner_name";
    /**
     * Slot ids come from the wearable catalog, so keys stored in gear slots match what
     * BleachWearableCatalog.Slot.from and requiredSlot return.
     */
    private static final String SLOT_HEAD = BleachWearableCatalog.Slot.HEAD.id();
    private static final String SLOT_FACE = BleachWearableCatalog.Slot.FACE.id();
    private static final String SLOT_BACK = BleachWearableCatalog.Slot.BACK.id();
    private static final String SLOT_TORSO = BleachWearableCatalog.Slot.TORSO.id();
    private static final String SLOT_TORSO_OUTER = BleachWearableCatalog.Slot.TORSO_OUTER.id();
    private static final String SLOT_LEGS = BleachWearableCatalog.Slot.LEGS.id();
    private static final String GEAR_ENCODED_PREFIX = "slots|";
    /**
     * Starter gear ids that grantCharacterStarterLoadout writes straight into the torso and legs
     * slots. They are not taken from owned counts.
     */
    private static final String GEAR_TRAINEE_KIMONO = "trainee_kimono";
    private static final String GEAR_TRAINEE_HAKAMA = "trainee_hakama";
    private static final String GEAR_QUINCY_TRAINEE_KIMONO = "quincy_trainee_kimono";
    private static final String GEAR_QUINCY_TRAINEE_LEGS = "quincy_trainee_legs";
    /**
     * normalizeSlot accepts only these ids, so the outfit slot and any other catalog slot are
     * rejected for per-piece equipping.
     */
    private static final Set<String> VALID_SLOTS = Set.of(SLOT_HEAD, SLOT_FACE, SLOT_TORSO, SLOT_TORSO_OUTER,
            SLOT_BACK, SLOT_LEGS);
    // Slots that may still be filled while a full outfit is equipped.
    private static final Set<String> ALLOWED_WITH_OUTFIT = Set.of(SLOT_HEAD, SLOT_FACE, SLOT_TORSO_OUTER, SLOT_BACK);

    /**
     * consumed tells whether rerolls were spent. remaining is the stored count after the attempt,
     * which equals the untouched count when nothing was spent.
     */
    public record CharacterRerollCharge(boolean consumed, int remaining) {
    }

    private BleachInventoryService() {
    }

    /**
     * A null player yields a fresh data object that is never saved. Callers can still build a
     * snapshot from it before reporting an invalid player.
     */
    public static BleachInventoryData getData(ServerPlayer player) {
        return player == null ? new BleachInventoryData() : BleachInventoryStorage.loadOrCreate(player);
    }

    /**
     * The |= operator does not short-circuit, so the equipped-slot migration runs even when the
     * owned-count migration already changed something. The data is only edited in memory; saving
     * is left to the caller.
     */
    public static boolean reconcileWardrobeData(BleachInventoryData data) {
        if (data == null) {
            return false;
        }
        boolean changed = false;
        changed |= reconcileOwnedWearables(data);
        changed |= reconcileEquippedWearables(data);
        return changed;
    }

    /**
     * Reads through the canonical id, so an alias such as color_reroll reports the same counter as
     * its canonical key. A blank or null id gives 0, and a negative stored value is reported as 0.
     */
    public static int getVirtualItemCount(ServerPlayer player, String itemIdRaw) {
        if (player == null) {
            return 0;
        }
        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        String itemId = canonicalVirtualItemId(itemIdRaw);
        return itemId == null ? 0 : Math.max(0, data.getVirtualItems().getOrDefault(itemId, 0));
    }

    /**
     * Replaces the player's gear and weapon with the starter loadout of the given race. Previous
     * equipment is cleared rather than stacked.
     */
    public static Result grantCharacterStarterLoadout(ServerPlayer player, String raceRaw) {
        // A null player cannot be read, so an empty snapshot is returned without touching storage.
        if (player == null) {
            return new Result(new CompoundTag(), "Invalid player.");
        }
        // The race is trimmed and lower-cased, so " Quincy " selects the Quincy loadout. Null
        // becomes empty and falls through to the no-loadout branch.
        String race = raceRaw == null ? "" : raceRaw.trim().toLowerCase(Locale.ROOT);
        ItemStack weapon;
        String torso;
        String legs;
        // The new custom Zanpakuto is initialised with the player's current Shikai element, read
        // through getCurrentElementId with surrounding quotes and case stripped.
        if ("shinigami".equals(race)) {
            weapon = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            CustomZanpakutoData.initializeNew(weapon, getCurrentElementId(variables, "shinigami"));
            torso = GEAR_TRAINEE_KIMONO;
            legs = GEAR_TRAINEE_HAKAMA;
        } else if ("quincy".equals(race)) {
            weapon = new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get());
            torso = GEAR_QUINCY_TRAINEE_KIMONO;
            legs = GEAR_QUINCY_TRAINEE_LEGS;
        } else if ("hollow".equals(race)) {
            weapon = ItemStack.EMPTY;
            torso = "";
            legs = "";
        } else {
            BleachInventoryData current = BleachInventoryStorage.loadOrCreate(player);
            return new Result(current.toNbt(player.registryAccess()), "That race has no starter loadout.");
        }

        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        // Equipped pieces and the outfit are discarded without being credited back to owned
        // counts, unlike unequipAll, which returns each one.
        data.getGearSlots().clear();
        data.setOutfitEquipped("");
        if (!torso.isEmpty()) {
            data.getGearSlots().put(SLOT_TORSO, torso);
        }
        if (!legs.isEmpty()) {
            data.getGearSlots().put(SLOT_LEGS, legs);
        }
        // bindOwner stamps the owner strings on the new weapon; for the hollow case it returns
        // ItemStack.EMPTY unchanged. The offhand slot is always emptied, so an earlier akimbo pair
        // does not survive the loadout.
        data.setWeaponSlot(bindOwner(player, weapon));
        data.setOffhandWeaponSlot(ItemStack.EMPTY);
        // Recomputes the appearance GearType string so that the new torso and legs, or their
        // absence, show on the model.
        syncLegacyGearType(player, data);
        Result result = saveWeaponAndResult(player, data, null);
        // Called after the save, in the same order as the other gear-changing methods in this
        // class.
        ReiHealthHandler.applyHpFromRei(player, false);
        return result;
    }

    /**
     * Public view of canonicalVirtualItemId. It returns null for null or blank input, otherwise
     * the canonical key or the normalized input itself.
     */
    public static String normalizeVirtualItemKey(String raw) {
        return canonicalVirtualItemId(raw);
    }

    /**
     * Returns the change actually applied, clamped at zero: with 3 stored and delta -5 the count
     * becomes 0 and -3 is returned. Unlike addVirtualItemCount, it never refuses an overdraft and
     * builds no snapshot. It saves only when the count changed.
     */
    public static int addVirtualItemCountSilent(ServerPlayer player, String itemIdRaw, int delta) {
        if (player == null || delta == 0) {
            return 0;
        }
        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        String itemId = canonicalVirtualItemId(itemIdRaw);
        if (itemId == null) {
            return 0;
        }
        int current = Math.max(0, data.getVirtualItems().getOrDefault(itemId, 0));
        int next = Math.max(0, current + delta);
        int applied = next - current;
        if (applied == 0) {
            return 0;
        }
        setVirtualCount(data, itemId, next);
        BleachInventoryStorage.save(player, data);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return applied;
    }

    /** Spends one or two rerolls if enough are stored and reports the remaining count. */
    public static CharacterRerollCharge tryConsumeCharacterCustomizationRerolls(ServerPlayer player, int amount) {
        // Only 1 or 2 rerolls can be spent. Any other amount, or a null player, spends nothing and
        // reports the current count, which is 0 for a null player.
        if (player == null || amount < 1 || amount > 2) {
            return new CharacterRerollCharge(false, getVirtualItemCount(player, "item:character_customization_reroll"));
        }
        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        int current = getVirtualCount(data, "item:character_customization_reroll");
        if (current < amount) {
            // Even a refused spend rewrites the appearance mirror, so CharacterCreationRerolls
            // keeps matching the stored count.
            syncCharacterRerollMirror(player, current);
            return new CharacterRerollCharge(false, current);
        }
        // Example: with 2 stored and amount 2, remaining is 0, and setVirtualCount then removes
        // the key instead of storing a zero.
        int remaining = current - amount;
        setVirtualCount(data, "item:character_customization_reroll", remaining);
        BleachInventoryStorage.save(player, data);
        syncCharacterRerollMirror(player, remaining);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return new CharacterRerollCharge(true, remaining);
    }

    /**
     * Copies the count, clamped at zero, into the appearance field. It only sets the field and
     * does not call syncAppearance itself.
     */
    private static void syncCharacterRerollMirror(ServerPlayer player, int remaining) {
        AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
        if (appearance != null) {
            appearance.CharacterCreationRerolls = Math.max(0, remaining);
        }
    }

    /**
     * Read-only snapshot with an empty message; nothing is saved.
     */
    public static Result openSnapshot(ServerPlayer player) {
        return openSnapshot(player, "");
    }

    /**
     * Builds the snapshot with the weapon editor section attached, using requestId -1L, the same
     * value every internal path in this class passes.
     */
    public static Result openSnapshot(ServerPlayer player, String message) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        return resultWithEditorSnapshot(player, data, message, -1L);
    }

    /**
     * Rebuilds a Result with the weapon editor section for the given requestId, replacing any
     * bc_weapon_editor entry already present. The editor state is captured from freshly loaded
     * data, not from the existing snapshot. Because getSnapshot returns a copy, the incoming
     * Result is left unchanged. A null player or a null Result is passed back as is.
     */
    public static Result withEditorSnapshot(ServerPlayer player, Result result, long requestId) {
        if (player == null || result == null) {
            return result;
        }
        CompoundTag snapshot = result.getSnapshot();
        WeaponEditorSnapshot editor = WeaponEditorSnapshot.capture(player, getData(player), requestId);
        snapshot.put("bc_weapon_editor", editor.toNbt(player.registryAccess()));
        return new Result(snapshot, result.getMessage());
    }

    /**
     * Snapshots built here carry the bc_weapon_editor key, while refusals built with a bare
     * data.toNbt do not, so the client sees both shapes.
     */
    private static Result resultWithEditorSnapshot(ServerPlayer player, BleachInventoryData data, String message,
            long requestId) {
        CompoundTag snapshot = data.toNbt(player.registryAccess());
        snapshot.put("bc_weapon_editor",
                WeaponEditorSnapshot.capture(player, data, requestId).toNbt(player.registryAccess()));
        return new Result(snapshot, message);
    }

    /**
     * Moves the whole main-hand stack into physical storage. Each call appends a new entry even
     * when an entry of the same item already exists; withdrawPhysical later walks the entries in
     * order.
     */
    public static Result storeHeldItem(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "Main hand is empty.");
        }
        if (!BleachInventoryWhitelist.isPhysicalAllowed(held)) {
            return new Result(data.toNbt(player.registryAccess()), "That item is not whitelisted for physical storage.");
        }
        // A copy is stored before the hand is cleared, so storage holds its own stack, separate
        // from the inventory's.
        data.getPhysicalItems().add(held.copy());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        // held still refers to the original stack, which keeps its count after leaving the hand,
        // so the message reports the amount that was stored.
        return saveAndResult(player, data, "Stored " + held.getCount() + "x " + safeItemId(held) + ".");
    }

    /**
     * The index refers to the currently open menu, so slots of an opened container can be stored
     * as well as the player's own inventory.
     */
    public static Result storeContainerSlot(ServerPlayer player, int slotIndex) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        // Checked against the live menu's slot list, so an index past its end is refused before
        // getSlot is called.
        if (slotIndex < 0 || slotIndex >= player.containerMenu.slots.size()) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid slot index.");
        }
        Slot slot = player.containerMenu.getSlot(slotIndex);
        if (slot == null || !slot.hasItem()) {
            return new Result(data.toNbt(player.registryAccess()), "Selected slot is empty.");
        }

        ItemStack stack = slot.getItem();
        if (!BleachInventoryWhitelist.isPhysicalAllowed(stack)) {
            return new Result(data.toNbt(player.registryAccess()), "That item is not whitelisted for physical storage.");
        }
        data.getPhysicalItems().add(stack.copy());
        slot.set(ItemStack.EMPTY);
        slot.setChanged();
        player.containerMenu.broadcastChanges();
        return saveAndResult(player, data, "Stored " + stack.getCount() + "x " + safeItemId(stack) + " from slot.");
    }

    /**
     * Takes stacks in storage order until the count is met; a count below 1 is raised to 1.
     * Example: entries of 5 and 10 of the same item with count 8 take 5, which removes the first
     * entry, then 3, which leaves an entry of 7. Empty entries met during the walk are pruned.
     */
    public static Result withdrawPhysical(ServerPlayer player, String itemIdRaw, int count) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Identifier itemId = BleachInventoryWhitelist.parseItemId(itemIdRaw);
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid item id.");
        }
        if (!BleachInventoryWhitelist.isPhysicalAllowed(itemId)) {
            return new Result(data.toNbt(player.registryAccess()), "That item is not whitelisted for physical withdraw.");
        }

        int wanted = Math.max(1, count);
        int remaining = wanted;
        int withdrawn = 0;
        List<ItemStack> extracted = new ArrayList<>();

        Iterator<ItemStack> iterator = data.getPhysicalItems().iterator();
        // The walk stops once remaining reaches 0, so empty entries further down the list are not
        // pruned on this call.
        while (iterator.hasNext() && remaining > 0) {
            ItemStack stored = iterator.next();
            if (stored == null || stored.isEmpty()) {
                iterator.remove();
                continue;
            }
            Identifier storedId = BleachInventoryWhitelist.itemId(stored);
            if (!itemId.equals(storedId)) {
                continue;
            }
            // copyWithCount takes the extracted part before shrink reduces the stored entry in
            // place.
            int take = Math.min(remaining, stored.getCount());
            ItemStack out = stored.copyWithCount(take);
            stored.shrink(take);
            if (stored.isEmpty()) {
                iterator.remove();
            }
            remaining -= take;
            withdrawn += take;
            extracted.add(out);
        }

        // Withdrawing less than requested is not refused; only finding no matching entry at all
        // is.
        if (extracted.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "No stored stacks found for " + itemId + ".");
        }

        // Inventory.add shrinks the moving stack by whatever fits, so any remainder is dropped at
        // the player instead of being returned to storage.
        for (ItemStack stack : extracted) {
            ItemStack moving = stack.copy();
            player.getInventory().add(moving);
            if (!moving.isEmpty()) {
                player.drop(moving, false);
            }
        }
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return saveAndResult(player, data, "Withdrew " + withdrawn + "x " + itemId + ".");
    }

    /**
     * Negative counts clamp to 0, and a 0 removes the key through setVirtualCount.
     */
    public static Result setVirtualItemCount(ServerPlayer player, String itemIdRaw, int count) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        String itemId = canonicalVirtualItemId(itemIdRaw);
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid virtual item id.");
        }

        int clamped = Math.max(0, count);
        setVirtualCount(data, itemId, clamped);
        return saveAndResult(player, data, "Set " + itemId + " to " + clamped + ".");
    }

    /**
     * Unlike addVirtualItemCountSilent, a negative delta larger than the stored count is refused
     * rather than clamped.
     */
    public static Result addVirtualItemCount(ServerPlayer player, String itemIdRaw, int delta) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        String itemId = canonicalVirtualItemId(itemIdRaw);
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid virtual item id.");
        }

        Map<String, Integer> map = data.getVirtualItems();
        int current = Math.max(0, map.getOrDefault(itemId, 0));
        // Negating in long keeps Integer.MIN_VALUE from overflowing back to a negative number,
        // which would let the check pass.
        if (delta < 0 && current < -(long) delta) {
            return new Result(data.toNbt(player.registryAccess()), "Insufficient " + itemId + " (" + current + ").");
        }
        // The sum is done in long and capped, so 2,147,483,000 plus 1,000 stores 2,147,483,647
        // instead of wrapping negative.
        long requested = (long) current + (long) delta;
        int next = (int) Math.max(0L, Math.min((long) Integer.MAX_VALUE, requested));
        setVirtualCount(data, itemId, next);
        return saveAndResult(player, data, "Updated " + itemId + " by " + delta + " (" + current + " -> " + next + ").");
    }

    /**
     * Gives items from the catalog. Physical entries go straight into the player's inventory, and
     * virtual entries add to the stored count.
     */
    public static Result grantCatalogItem(ServerPlayer player, String itemIdRaw, int requestedAmount) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        // Catalog grants are allowed only in creative mode or for operators, as checked by
        // canUseVirtualCatalog.
        if (!canUseVirtualCatalog(player)) {
            return new Result(data.toNbt(player.registryAccess()), "BleachCraft Items is OP/creative only.");
        }
        BleachVirtualItemCatalog.Entry entry = BleachVirtualItemCatalog.get(itemIdRaw);
        if (!BleachVirtualItemCatalog.isCatalogVisible(entry)) {
            return new Result(data.toNbt(player.registryAccess()), "Unknown catalog item.");
        }
        if (entry.isPhysicalItem()) {
            return grantPhysicalCatalogItem(player, data, entry, requestedAmount);
        }
        String itemId = canonicalVirtualItemId(entry.getKey());
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid catalog item id.");
        }
        // A non-positive request falls back to the entry's grant count, at least 1, and the amount
        // is then held to 1..999 per call.
        int amount = requestedAmount > 0 ? requestedAmount : Math.max(1, entry.getGrantCount());
        amount = Math.max(1, Math.min(999, amount));
        int current = getVirtualCount(data, itemId);
        int next = saturatingCatalogTotal(current, amount);
        int granted = next - current;
        setVirtualCount(data, itemId, next);
        // granted falls short of amount only when saturatingCatalogTotal reached
        // Integer.MAX_VALUE.
        String suffix = granted < amount ? " (storage at maximum)." : ".";
        return saveAndResult(player, data, "Granted " + granted + "x " + entry.getDisplayName() + suffix);
    }

    /**
     * Negative inputs count as 0 and the sum is capped at Integer.MAX_VALUE. For current = MAX - 5
     * and amount 10 it returns MAX, so only 5 are granted.
     */
    static int saturatingCatalogTotal(int current, int amount) {
        long safeCurrent = Math.max(0L, current);
        long safeAmount = Math.max(0L, amount);
        return (int) Math.min((long) Integer.MAX_VALUE, safeCurrent + safeAmount);
    }

    /**
     * Passes an empty context, which soul items treat as a single use and the spirit weapon reroll
     * treats as ranged.
     */
    public static Result useVirtualItem(ServerPlayer player, String itemIdRaw) {
        return useVirtualItem(player, itemIdRaw, "");
    }

    /**
     * Result carried back to the client. A null snapshot becomes an empty tag, getSnapshot returns
     * a new copy on each call, and the message may be null or empty when no text should show.
     */
    public static final class Result {
        private final CompoundTag snapshot;
        private final String message;

        public Result(CompoundTag snapshot, String message) {
            this.snapshot = snapshot != null ? snapshot : new CompoundTag();
            this.message = message;
        }

        public CompoundTag getSnapshot() {
            return snapshot.copy();
        }

        public String getMessage() {
            return message;
        }
    }

    @FunctionalInterface
    private interface ZanpakutoPartSetter {
        void set(ItemStack stack, String tierRaw, String presetRaw);
    }

    /**
     * Permission check that applyZanpakutoEdit runs before any reroll charge is taken.
     */
    @FunctionalInterface
    private interface ZanpakutoCheck {
        boolean test(ItemStack stack, String tierRaw);
    }

    /**
     * Dispatches on the canonical id. The first two branches toggle a service and return an
     * unsaved snapshot. Soul tiers are resolved by SoulItemTier.byVirtualKey ahead of the fixed
     * keys below, and ids with no branch report that no use action exists.
     */
    public static Result useVirtualItem(ServerPlayer player, String itemIdRaw, String contextRaw) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        String itemId = canonicalVirtualItemId(itemIdRaw);
        if (itemId == null) return new Result(data.toNbt(player.registryAccess()), "Invalid virtual item id.");

        if ("item:denreishinki".equals(itemId)) {
            DenreishinkiService.requestToggle(player);
            return openSnapshot(player);
        }
        if ("item:daten".equals(itemId)) {
            DatenService.requestToggle(player);
            return openSnapshot(player);
        }
        if ("item:character_slot".equals(itemId)) {
            return useCharacterSlot(player, data, itemId);
        }
        SoulItemTier soulTier = SoulItemTier.byVirtualKey(itemId);
        if (soulTier != null) {
            // A context of exactly all uses the whole stack rather than a single item.
            return useSoulItem(player, data, soulTier, "all".equals(contextRaw));
        }
        if ("item:clan_reroll".equals(itemId)) {
            int count = getVirtualCount(data, itemId);
            if (count < 1) return new Result(data.toNbt(player.registryAccess()), "No clan rerolls available.");
            // Nothing is spent while ClanSystem still asks for a confirming second use.
            if (!ClanSystem.ensureConfirmationOrReady(player)) {
                return new Result(data.toNbt(player.registryAccess()), "Confirmation required. Use again within 6 seconds.");
            }
            if (!player.isCreative()) {
                // The charge is taken in memory before the reroll and written later by
                // saveAndResult. Creative players keep their charge.
                setVirtualCount(data, itemId, count - 1);
            }
            RerollService.Result reroll = RerollService.rerollClan(player);
            // When RerollService produces an outcome, the client gets a roll payload with the
            // pool, clan, lower-cased rarity, seed and remaining count. Otherwise
            // ClanSystem.rerollClan is called directly and no payload is sent.
            if (reroll.ok() && reroll.outcome() != null) {
                RerollService.Outcome outcome = reroll.outcome();
                PacketDistributor.sendToPlayer(player, new ClanRollPayload(
                        ClanSystem.getClanPoolIdForClan(outcome.resultId()),
                        outcome.resultId(),
                        ClanSystem.getClanRarityName(outcome.resultId()).toLowerCase(Locale.ROOT),
                        outcome.seed(),
                        getVirtualCount(data, itemId)));
                return saveAndResult(player, data, "Clan rerolled.");
            }
            ClanSystem.rerollClan(player);
            return saveAndResult(player, data, "Clan rerolled.");
        }
        // These charges are spent only from the customization screen, through
        // tryConsumeCharacterCustomizationRerolls; using one here only reports that.
        if ("item:character_customization_reroll".equals(itemId)) {
            return new Result(data.toNbt(player.registryAccess()), "Character customization rerolls are consumed inside the Character Customization screen.");
        }
        if ("item:element_reroll".equals(itemId)) {
            return useElementReroll(player, data);
        }
        if ("item:spirit_weapon_reroll".equals(itemId)) {
            return rerollQuincySpiritWeapon(player, data, contextRaw);
        }
        if ("item:inner_world_reroll".equals(itemId)) {
            return useInnerWorldReroll(player, data, itemId);
        }
        // Spent only by the Zanpakuto editor paths, through consumeZanpakutoReroll.
        if ("item:zanpakuto_customization_reroll".equals(itemId)) {
            return new Result(data.toNbt(player.registryAccess()), "Zanpakuto customization rerolls are consumed inside the Zanpakuto editor.");
        }
        if ("item:reishi_sewing_needle".equals(itemId)) {
            return useReishiSewingNeedle(player, data, itemId);
        }
        if ("progression:hogyoku_fragment".equals(itemId)) {
            return useHogyokuProgression(player, data);
        }
        return new Result(data.toNbt(player.registryAccess()), "No use action is defined for " + itemId + ".");
    }

    /**
     * Fills any missing hollow colors and normalizes the form type before pushing appearance to
     * clients. Nothing is spent.
     */
    public static Result syncHollowEditorState(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (!canUseHollowEditor(variables)) return new Result(data.toNbt(player.registryAccess()), "Hollow editor unlocks at Demi-Hollow.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read appearance data.");
        ensureHollowDefaults(appearance);
        appearance.syncAppearance(player);
        return saveAndResult(player, data, null);
    }

    /**
     * Spends one character customization reroll, then picks a form from the pool that matches the
     * rank.
     */
    public static Result rerollHollowType(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (!canUseHollowEditor(variables)) return new Result(data.toNbt(player.registryAccess()), "Hollow editor unlocks at Demi-Hollow.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read appearance data.");
        if (!consumeHollowReroll(player, data)) return new Result(data.toNbt(player.registryAccess()), "No character rerolls available.");
        boolean beastHollow = isBeastHollowRank(variables);
        // Adjuchas rank is tested first, then Beast Hollow; every other editable rank uses the
        // base pool.
        String[] pool = isAdjuchasRank(variables)
                ? ADJUCHAS_FORMS
                : beastHollow
                ? BEAST_HOLLOW_FORMS
                : HOLLOW_FORMS;
        String currentType = normalizeHollowFormType(appearance.HollowFormType);
        // Only Beast Hollow avoids the current form. The other pools are uniform and may return
        // the same form while still costing a reroll.
        String nextType = beastHollow
                ? rollDifferentHollowType(pool, currentType)
                : pool[ThreadLocalRandom.current().nextInt(pool.length)];
        appearance.HollowFormType = nextType;
        // Runs after the type change, so colors missing for the new form are filled before
        // syncing.
        ensureHollowDefaults(appearance);
        appearance.syncAppearance(player);
        // The data is saved while the Result is built, before the evolution services hear about
        // the new type.
        Result result = saveAndResult(player, data, "Rerolled hollow type: " + capitalizeToken(nextType) + ".");
        if (beastHollow) {
            BeastEvolutionService.onExternalBeastTypeReroll(player, nextType);
        } else if (isAdjuchasRank(variables)) {
            AdjuchasEvolutionService.onExternalAdjuchasTypeReroll(player, nextType);
        }
        return result;
    }

    public static Result rerollHollowArmColor(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (!canUseHollowEditor(variables)) return new Result(data.toNbt(player.registryAccess()), "Hollow editor unlocks at Demi-Hollow.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read appearance data.");
        if (!consumeHollowReroll(player, data)) return new Result(data.toNbt(player.registryAccess()), "No character rerolls available.");
        // Arm and body rerolls pick one palette color with jitter and do not look at the form
        // type.
        int[] color = rollHollowPaletteColor();
        appearance.HollowArmR = color[0];
        appearance.HollowArmG = color[1];
        appearance.HollowArmB = color[2];
        appearance.syncAppearance(player);
        return saveAndResult(player, data, "Rerolled arm color.");
    }

    public static Result rerollHollowBodyColor(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (!canUseHollowEditor(variables)) return new Result(data.toNbt(player.registryAccess()), "Hollow editor unlocks at Demi-Hollow.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read appearance data.");
        if (!consumeHollowReroll(player, data)) return new Result(data.toNbt(player.registryAccess()), "No character rerolls available.");
        int[] color = rollHollowPaletteColor();
        appearance.HollowBodyR = color[0];
        appearance.HollowBodyG = color[1];
        appearance.HollowBodyB = color[2];
        appearance.syncAppearance(player);
        return saveAndResult(player, data, "Rerolled body color.");
    }

    /**
     * Channels 1 to 3 map to HollowColor1..3; rerollHollowSpiderColorChannel decides from rank and
     * form which field actually changes.
     */
    public static Result rerollHollowColor1(ServerPlayer player) {
        return rerollHollowSpiderColorChannel(player, 1);
    }

    public static Result rerollHollowColor2(ServerPlayer player) {
        return rerollHollowSpiderColorChannel(player, 2);
    }

    public static Result rerollHollowColor3(ServerPlayer player) {
        return rerollHollowSpiderColorChannel(player, 3);
    }

    /**
     * Defaults to the sealed tier.
     */
    public static Result syncZanpakutoEditorState(ServerPlayer player) {
        return syncZanpakutoEditorState(player, "sealed");
    }

    /**
     * Opens the Zanpakuto editor for a tier without changing the design.
     * ensureEditableCustomZanpakuto may turn a registry weapon into a custom one and store it in
     * the weapon slot, and the save below persists that conversion.
     */
    public static Result syncZanpakutoEditorState(ServerPlayer player, String tierRaw) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        String tier = CustomZanpakutoData.normalizeTier(tierRaw);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        String race = getPlayerRace(variables);
        if (!canUseZanpakutoEditor(race, variables)) {
            return new Result(data.toNbt(player.registryAccess()), "Zanpakuto editor is only available after your sealed weapon is unlocked.");
        }
        if (!canEditZanpakutoTier(variables, race, tier)) {
            return new Result(data.toNbt(player.registryAccess()), "That Zanpakuto tier is not editable yet.");
        }
        // The player's current element is the fallback when a registry weapon is converted and no
        // element can be derived from the weapon itself.
        ItemStack editable = ensureEditableCustomZanpakuto(player, data, getCurrentElementId(variables, race));
        if (editable.isEmpty()) return new Result(data.toNbt(player.registryAccess()), "No sealed Zanpakuto found in your sheathe slot.");
        // Keeps a drawn copy of the weapon in step with the slot, so the held item matches what
        // the editor shows.
        syncLiveDrawnWeapon(player, editable);
        return saveWeaponAndResult(player, data, null);
    }

    /**
     * Snaps the stored sheathe type and layout to what the current race and weapon allow, then
     * saves. Nothing is spent.
     */
    public static Result syncSheatheEditorState(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        normalizeSheatheForCurrentWeapon(player, data);
        return saveAndResult(player, data, null);
    }

    /**
     * Checks run in this order: the Quincy gun stow refuses, an unsheathed Quincy bow returns
     * without cost, a weapon-forced sheathe is applied for free, and only then is one Zanpakuto
     * customization reroll spent.
     */
    public static Result rerollSheatheType(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (appearance == null || variables == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read sheathe data.");
        if (!canUseSheatheCustomization(variables)) return new Result(data.toNbt(player.registryAccess()), "Sheathe customization is locked.");
        String race = getPlayerRace(variables);
        if (isQuincyRace(race) && hasFixedQuincyGunStow(data)) {
            return new Result(data.toNbt(player.registryAccess()), "Gun stow customization is locked.");
        }
        if (isQuincyRace(race) && SheatheRegistry.isUnsheathedQuincyBow(data.getWeaponSlot())) {
            return saveAndResult(player, data, "This spirit bow has no visible sheath.");
        }
        SheatheRegistry.Definition forced = SheatheRegistry.forcedForContext(race, data.getWeaponSlot());
        if (forced != null) {
            appearance.SheatheType = forced.getId();
            appearance.SheatheLayout = forced.getLayout();
            appearance.syncAppearance(player);
            return saveAndResult(player, data, forced.getDisplayName() + " is required by this weapon.");
        }
        if (!consumeZanpakutoReroll(player, data)) return new Result(data.toNbt(player.registryAccess()), "No Zanpakuto customization rerolls available.");
        // Quincy cycle to the next entry of their race list, wrapping at the end, so the result is
        // predictable. A type not in the list restarts at the first entry, and an empty list hides
        // the sheathe.
        if (isQuincyRace(race)) {
            String current = SheatheAppearancePolicy.normalizeTypeForRace(appearance.SheatheType, race);
            List<SheatheRegistry.Definition> options = SheatheRegistry.selectableForRace(race);
            SheatheRegistry.Definition next = nextSheatheDefinition(options, current);
            appearance.SheatheType = next == null ? "none" : next.getId();
            appearance.SheatheLayout = next == null ? "waist" : next.getLayout();
            appearance.syncAppearance(player);
            return saveAndResult(
                    player,
                    data,
                    "Rerolled spirit weapon sheathe: " + titleCase(appearance.SheatheType.replace('_', ' ')) + ".");
        }
        // Other races take the next selectable sheathe the registry offers for their race and
        // current weapon.
        SheatheRegistry.Definition next = SheatheRegistry.nextSelectableForContext(
                appearance.SheatheType,
                race,
                data.getWeaponSlot());
        if (next == null) return new Result(data.toNbt(player.registryAccess()), "No compatible sheathe is available.");
        appearance.SheatheType = next.getId();
        appearance.SheatheLayout = next.getLayout();
        appearance.syncAppearance(player);
        return saveAndResult(player, data, "Rerolled sheathe: " + titleCase(appearance.SheatheType.replace('_', ' ')) + ".");
    }

    public static Result rerollSheatheBaseColor(ServerPlayer player, boolean neutral) {
        return rerollSheatheColor(player, neutral, false);
    }

    public static Result rerollSheatheAccessoryColor(ServerPlayer player, boolean neutral) {
        return rerollSheatheColor(player, neutral, true);
    }

    public static Result rerollZanpakutoGuard(ServerPlayer player) {
        return rerollZanpakutoGuard(player, "sealed");
    }

    /**
     * Costs one reroll. With finishLockedParts true, a sword whose release parts are preset-locked
     * has those locks reapplied instead, and nothing is charged.
     */
    public static Result rerollZanpakutoGuard(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                CustomZanpakutoData::canRerollGuard,
                "Unable to reroll this base Zanpakuto.",
                CustomZanpakutoData::rerollGuard,
                "Rerolled guard.",
                true);
    }

    public static Result rerollZanpakutoGuardColor(ServerPlayer player) {
        return rerollZanpakutoGuardColor(player, "sealed");
    }

    /**
     * Color rerolls pass finishLockedParts false, so a preset-locked sword still reaches the color
     * check and, if it passes, is charged.
     */
    public static Result rerollZanpakutoGuardColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "guard"),
                "This Zanpakuto guard cannot be recolored.",
                CustomZanpakutoData::rerollGuardColor,
                "Rerolled guard color.",
                false);
    }

    public static Result rerollZanpakutoGuardMetallicColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "guard"),
                "This Zanpakuto guard cannot be recolored.",
                CustomZanpakutoData::rerollGuardMetallicColor,
                "Rerolled guard metallic color.",
                false);
    }

    public static Result rerollZanpakutoHandle(ServerPlayer player) {
        return rerollZanpakutoHandle(player, "sealed");
    }

    public static Result rerollZanpakutoHandle(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                CustomZanpakutoData::canRerollHandle,
                "Unable to reroll this base Zanpakuto.",
                CustomZanpakutoData::rerollHandle,
                "Rerolled handle.",
                true);
    }

    public static Result rerollZanpakutoHandleColor(ServerPlayer player) {
        return rerollZanpakutoHandleColor(player, "sealed");
    }

    public static Result rerollZanpakutoHandleColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "handle"),
                "This Zanpakuto handle cannot be recolored.",
                CustomZanpakutoData::rerollHandleColor,
                "Rerolled handle color.",
                false);
    }

    public static Result rerollZanpakutoHandleMetallicColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "handle"),
                "This Zanpakuto handle cannot be recolored.",
                CustomZanpakutoData::rerollHandleMetallicColor,
                "Rerolled handle metallic color.",
                false);
    }

    public static Result rerollZanpakutoBlade(ServerPlayer player) {
        return rerollZanpakutoBlade(player, "sealed");
    }

    public static Result rerollZanpakutoBlade(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                CustomZanpakutoData::canRerollBlade,
                "Unable to reroll this base Zanpakuto.",
                CustomZanpakutoData::rerollBlade,
                "Rerolled blade.",
                true);
    }

    public static Result rerollZanpakutoBladeMetallicColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "blade"),
                "This Zanpakuto blade cannot be recolored.",
                CustomZanpakutoData::rerollBladeMetallicColor,
                "Rerolled blade metallic color.",
                false);
    }

    public static Result rerollZanpakutoBladeColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "blade"),
                "This Zanpakuto blade cannot be recolored.",
                CustomZanpakutoData::rerollBladeAllColor,
                "Rerolled blade all color.",
                false);
    }

    /**
     * The complete base costs three rerolls. The race is read inside both lambdas at the moment
     * applyZanpakutoEdit runs them.
     */
    public static Result rerollZanpakutoBase(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 3,
                (stack, tier) -> {
                    BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
                    return CustomZanpakutoData.canRerollCompleteBase(stack, tier, getPlayerRace(variables));
                },
                "Unable to reroll this base Zanpakuto.",
                (stack, tier) -> {
                    BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
                    CustomZanpakutoData.rerollCompleteBase(stack, tier, getPlayerRace(variables));
                },
                "Rerolled base Zanpakuto.",
                true);
    }

    /**
     * Picks a named guard preset for free, gated by the same check as the guard reroll.
     */
    public static Result setZanpakutoGuard(ServerPlayer player, String tierRaw, String preset) {
        return setZanpakutoPart(player, tierRaw, preset,
                CustomZanpakutoData::canRerollGuard,
                CustomZanpakutoData::setGuard,
                "guard");
    }

    public static Result setZanpakutoHandle(ServerPlayer player, String tierRaw, String preset) {
        return setZanpakutoPart(player, tierRaw, preset,
                CustomZanpakutoData::canRerollHandle,
                CustomZanpakutoData::setHandle,
                "handle");
    }

    public static Result setZanpakutoBlade(ServerPlayer player, String tierRaw, String preset) {
        return setZanpakutoPart(player, tierRaw, preset,
                CustomZanpakutoData::canRerollBlade,
                CustomZanpakutoData::setBlade,
                "blade");
    }

    // Setting a chosen preset is free, unlike rerolls.
    private static Result setZanpakutoPart(
            ServerPlayer player,
            String tierRaw,
            String preset,
            ZanpakutoCheck check,
            ZanpakutoPartSetter setter,
            String partName) {
        // Cost 0 skips consumeZanpakutoReroll entirely. The locked-part shortcut still applies
        // because finishLockedParts is true.
        return applyZanpakutoEdit(player, tierRaw, 0,
                check,
                "Unable to change this Zanpakuto " + partName + ".",
                (stack, tier) -> setter.set(stack, tier, preset),
                "Set " + partName + ".",
                true);
    }

    /**
     * Free direct color pick for the guard; the rgb value is passed to CustomZanpakutoData without
     * masking.
     */
    public static Result setZanpakutoGuardColor(ServerPlayer player, String tierRaw, int rgb) {
        return setZanpakutoPartColor(player, tierRaw, rgb, "guard", CustomZanpakutoData::setGuardColor);
    }

    @FunctionalInterface
    private interface ZanpakutoColorSetter {
        void set(ItemStack stack, String tier, int rgb);
    }

    public static Result setZanpakutoHandleColor(ServerPlayer player, String tierRaw, int rgb) {
        return setZanpakutoPartColor(player, tierRaw, rgb, "handle", CustomZanpakutoData::setHandleColor);
    }

    public static Result setZanpakutoBladeColor(ServerPlayer player, String tierRaw, int rgb) {
        return setZanpakutoPartColor(player, tierRaw, rgb, "blade", CustomZanpakutoData::setBladeColor);
    }

    /**
     * Shared path for direct part colors. It is free, gated by canRerollPartColor for the named
     * part, and has no locked-part shortcut.
     */
    private static Result setZanpakutoPartColor(ServerPlayer player, String tierRaw, int rgb, String partName,
            ZanpakutoColorSetter setter) {
        return applyZanpakutoEdit(player, tierRaw, 0,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, partName),
                "This Zanpakuto " + partName + " cannot be recolored.", (stack, tier) -> setter.set(stack, tier, rgb),
                "Set " + partName + " color.", false);
    }

    /**
     * Free base pick on one tier. It passes false where the admin paths pass true to
     * setGreatswordBase, and applyZanpakutoEdit still checks the tier is unlocked.
     */
    public static Result setZanpakutoBase(ServerPlayer player, String tierRaw, String baseRaw) {
        return applyZanpakutoEdit(player, tierRaw, 0, (stack, tier) -> {
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            return CustomZanpakutoData.canRerollCompleteBase(stack, tier, getPlayerRace(variables));
        }, "Unable to change this base Zanpakuto.", (stack, tier) -> {
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            CustomZanpakutoData.setGreatswordBase(stack, tier, baseRaw, false, getPlayerRace(variables));
        }, "Set base Zanpakuto.", true);
    }

    /**
     * Free type pick, refused when the sword's type is locked. The tier gate and element lock of
     * applyZanpakutoEdit still apply.
     */
    public static Result setZanpakutoType(ServerPlayer player, String tierRaw, String type) {
        return applyZanpakutoEdit(player, tierRaw, 0, (stack, tier) -> !CustomZanpakutoData.isTypeLocked(stack),
                "This Zanpakuto type is locked.", (stack, tier) -> CustomZanpakutoData.setType(stack, tier, type),
                "Set Zanpakuto type.", true);
    }

    /**
     * Direct sheathe choice with the same gates as rerollSheatheType, but free. Once those gates
     * pass, none is accepted for any race.
     */
    public static Result setSheatheType(ServerPlayer player, String typeId) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        AppearanceVariables appearance = AppearanceVariables.get(player);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (appearance == null || variables == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unable to read sheathe data.");
        }
        if (!canUseSheatheCustomization(variables)) {
            return new Result(data.toNbt(player.registryAccess()), "Sheathe customization is locked.");
        }
        String race = getPlayerRace(variables);
        if (isQuincyRace(race) && hasFixedQuincyGunStow(data)) {
            return new Result(data.toNbt(player.registryAccess()), "Gun stow customization is locked.");
        }
        if (isQuincyRace(race) && SheatheRegistry.isUnsheathedQuincyBow(data.getWeaponSlot())) {
            return saveAndResult(player, data, "This spirit bow has no visible sheath.");
        }
        SheatheRegistry.Definition forced = SheatheRegistry.forcedForContext(race, data.getWeaponSlot());
        if (forced != null) {
            appearance.SheatheType = forced.getId();
            appearance.SheatheLayout = forced.getLayout();
            appearance.syncAppearance(player);
            return saveAndResult(player, data, forced.getDisplayName() + " is required by this weapon.");
        }
        if ("none".equals(typeId)) {
            appearance.SheatheType = "none";
            appearance.SheatheLayout = "waist";
            appearance.syncAppearance(player);
            return saveAndResult(player, data, "Sheathe hidden.");
        }
        // Quincy choose from their race list; other races choose from the list the registry allows
        // for their current weapon.
        List<SheatheRegistry.Definition> options = isQuincyRace(race)
                ? SheatheRegistry.selectableForRace(race)
                : SheatheRegistry.selectableForContext(race, data.getWeaponSlot());
        SheatheRegistry.Definition chosen = null;
        // typeId must equal an option id exactly. It is not normalized, so differences in case or
        // spacing fail.
        for (SheatheRegistry.Definition option : options) {
            if (option.getId().equals(typeId)) {
                chosen = option;
                break;
            }
        }
        if (chosen == null) {
            return new Result(data.toNbt(player.registryAccess()), "That sheathe is not available here.");
        }
        appearance.SheatheType = chosen.getId();
        appearance.SheatheLayout = chosen.getLayout();
        appearance.syncAppearance(player);
        return saveAndResult(player, data, "Set sheathe: " + chosen.getDisplayName() + ".");
    }

    /**
     * Masks to 24 bits and splits the value into 0–255 channels: 0x12AB34 gives 18, 171 and 52.
     */
    public static Result setSheatheWrapColorDirect(ServerPlayer player, int rgb) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        AppearanceVariables appearance = AppearanceVariables.get(player);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (appearance == null || variables == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unable to read sheathe data.");
        }
        if (!canUseSheatheCustomization(variables)) {
            return new Result(data.toNbt(player.registryAccess()), "Sheathe customization is locked.");
        }
        int color = rgb & 0x00FFFFFF;
        appearance.SheatheWrapR = (color >>> 16) & 0xFF;
        appearance.SheatheWrapG = (color >>> 8) & 0xFF;
        appearance.SheatheWrapB = color & 0xFF;
        appearance.syncAppearance(player);
        return saveAndResult(player, data, "Set sheathe wrap color.");
    }

    /** One selectable Quincy spirit weapon (item id + akimbo flag). */
    public record SpiritWeaponOption(String itemId, boolean akimbo) {
    }

    /**
     * The Quincy spirit weapons a player can choose from, in pool order (index 0 first).
     * Select one with {@link #setQuincyRangedSpiritWeapon}.
     */
    public static List<SpiritWeaponOption> quincyRangedSpiritWeaponOptions() {
        // Entries follow the pool order, with the single glock at index 8 and the akimbo pair at
        // index 9, so list indices match the index taken by setQuincyRangedSpiritWeapon.
        List<SpiritWeaponOption> options = new ArrayList<>();
        for (QuincySpiritWeaponOutcome outcome : QUINCY_RANGED_SPIRIT_WEAPON_POOL) {
            options.add(new SpiritWeaponOption(outcome.mainItemId().toString(), outcome.akimbo()));
        }
        // List.copyOf returns an unmodifiable list, so callers cannot reorder the indices.
        return List.copyOf(options);
    }

    /**
     * Binds the Quincy spirit weapon at {@code index} in
     * {@link #quincyRangedSpiritWeaponOptions()} to this player and slots it into the
     * main hand (or both hands for akimbo).
     */
    public static Result setQuincyRangedSpiritWeapon(ServerPlayer player, int index) {
        // A direct pick that spends no token, unlike the ranged reroll. It is gated on the weapon
        // lock and the Quincy race.
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        }
        if (!"quincy".equals(getPlayerRace(vars))) {
            return new Result(data.toNbt(player.registryAccess()), "Spirit weapons are Quincy-only.");
        }
        // The index must fall within the ranged pool, 0..9 for its current ten entries.
        if (index < 0 || index >= QUINCY_RANGED_SPIRIT_WEAPON_POOL.length) {
            return new Result(data.toNbt(player.registryAccess()), "That spirit weapon does not exist.");
        }
        QuincySpiritWeaponOutcome picked = QUINCY_RANGED_SPIRIT_WEAPON_POOL[index];
        Item pickedItem = BuiltInRegistries.ITEM.getValue(picked.mainItemId());
        // BuiltInRegistries.ITEM.getValue answers an unknown id with air, so a null result and air
        // are both treated as a missing item.
        if (pickedItem == null || pickedItem == Items.AIR) {
            return new Result(data.toNbt(player.registryAccess()),
                    "Missing ranged weapon item: " + picked.mainItemId() + ".");
        }

        // The main slot and the offhand each receive their own copy, and the offhand copy is bound
        // again, so the two slots and the drawn weapon never share one stack.
        ItemStack newWeapon = bindOwner(player, new ItemStack(pickedItem));
        data.setWeaponSlot(newWeapon.copy());
        data.setOffhandWeaponSlot(picked.akimbo() ? bindOwner(player, newWeapon.copy()) : ItemStack.EMPTY);
        // Clears the ranged state that the melee reroll stores, since a ranged weapon is now
        // equipped.
        vars.QuincySpecialStoredWeaponNBT = "";
        vars.syncPlayerVariables(player);
        syncLiveDrawnWeapon(player, newWeapon);
        Result out = saveAndResult(player, data,
                picked.akimbo() ? "Akimbo spirit weapon equipped." : "Spirit weapon equipped.");
        // Broadcast after the save, so players tracking this one receive the stored slots.
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        return out;
    }

    public static Result setSheatheBaseColorDirect(ServerPlayer player, int rgb) {
        return setSheatheColorDirect(player, rgb, false);
    }

    public static Result setSheatheAccessoryColorDirect(ServerPlayer player, int rgb) {
        return setSheatheColorDirect(player, rgb, true);
    }

    /**
     * Direct sheathe color set. It is free, and an accessory color is refused when the current
     * sheathe has no accessory tint.
     */
    private static Result setSheatheColorDirect(ServerPlayer player, int rgb, boolean accessory) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        AppearanceVariables appearance = AppearanceVariables.get(player);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (appearance == null || variables == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unable to read sheathe data.");
        }
        if (!canUseSheatheCustomization(variables)) {
            return new Result(data.toNbt(player.registryAccess()), "Sheathe customization is locked.");
        }
        String race = getPlayerRace(variables);
        if (isQuincyRace(race) && hasFixedQuincyGunStow(data)) {
            return new Result(data.toNbt(player.registryAccess()), "Gun stow customization is locked.");
        }
        if (accessory && !sheatheSupportsAccessory(appearance.SheatheType, race)) {
            return new Result(data.toNbt(player.registryAccess()), "This sheathe has no accessory color.");
        }
        // Drops the top byte so only the RGB channels remain.
        int color = rgb & 0x00FFFFFF;
        if (accessory) {
            setSheatheAccessoryColor(appearance, color);
        } else {
            setSheatheBaseColor(appearance, color);
            // Sheathes without an accessory keep the accessory color in step with the base.
            if (!sheatheSupportsAccessory(appearance.SheatheType, race)) {
                setSheatheAccessoryColor(appearance, color);
            }
        }
        appearance.syncAppearance(player);
        return saveAndResult(player, data, accessory ? "Set sheathe accessory color." : "Set sheathe base color.");
    }

    /**
     * Free and unchecked: the null check skips the gate, and the mask goes to setColorLinkMask as
     * given. Tier editability and the element lock still apply.
     */
    public static Result setZanpakutoColorLinks(ServerPlayer player, String tierRaw, int mask) {
        return applyZanpakutoEdit(player, tierRaw, 0, null, "",
                (stack, tier) -> CustomZanpakutoData.setColorLinkMask(stack, tier, mask), "Updated color links.",
                false);
    }

    /**
     * Skips the tier unlock check. The weapon lock, element lock, the tier and race rules for the
     * base, and the unknown-base check still run.
     */
    public static Result setZanpakutoBaseAdmin(ServerPlayer player, String tierRaw, String baseRaw) {
        return setZanpakutoBaseInternal(player, tierRaw, baseRaw, true);
    }

    /**
     * Sets one Greatsword base on the sealed, shikai and bankai tiers of the editable
     * Zanpakuto at once, skipping element-locked shikai and bankai tiers.
     */
    public static Result setAllZanpakutoBasesAdmin(ServerPlayer player, String baseRaw) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }
        // No fallback element is given, so a registry weapon with no derivable element cannot be
        // converted and editable comes back empty.
        ItemStack editable = ensureEditableCustomZanpakuto(player, data, null);
        if (editable.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "No editable sealed Zanpakuto in your sheathe slot.");
        }
        String base = CustomZanpakutoData.normalizeGreatswordBase(baseRaw);
        // Bases tied to a single tier are refused before any tier is written.
        if ("ichigo".equals(base)) {
            return new Result(data.toNbt(player.registryAccess()),
                    "Ichigo is a sealed-only Greatsword base; set the sealed tier instead.");
        }
        if ("zangetsu".equals(base)) {
            return new Result(data.toNbt(player.registryAccess()),
                    "Zangetsu is a Shikai-only Greatsword base; set the shikai tier instead.");
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        String race = getPlayerRace(variables);
        // Stops at the first tier that refuses the base.
        boolean changed = CustomZanpakutoData.setGreatswordBase(editable, "sealed", baseRaw, true, race)
                && (CustomZanpakutoData.isElementLockedTier(editable, "shikai")
                        || CustomZanpakutoData.setGreatswordBase(editable, "shikai", baseRaw, true, race))
                && (CustomZanpakutoData.isElementLockedTier(editable, "bankai")
                        || CustomZanpakutoData.setGreatswordBase(editable, "bankai", baseRaw, true, race));
        if (!changed) {
            return new Result(data.toNbt(player.registryAccess()), "Unknown Greatsword base: " + baseRaw + ".");
        }
        // editable was changed in place; the slot gets a fresh copy, so storage and the drawn
        // weapon hold separate stacks.
        data.setWeaponSlot(editable.copy());
        syncLiveDrawnWeapon(player, editable);
        return saveWeaponAndResult(player, data, "Set all Zanpakuto bases to "
                + CustomZanpakutoData.displayElement(base) + ".");
    }

    /**
     * Checks run in order: weapon lock, tier unlock unless bypassed, editable sword present,
     * element lock, base allowed for the tier, base allowed for the race, then the write.
     */
    private static Result setZanpakutoBaseInternal(ServerPlayer player, String tierRaw, String baseRaw,
            boolean bypassTierGate) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }
        String tier = CustomZanpakutoData.normalizeTier(tierRaw);
        if (!bypassTierGate && !canEditZanpakutoTier(player, tier)) {
            return new Result(data.toNbt(player.registryAccess()), "That Zanpakuto tier is not editable yet.");
        }
        ItemStack editable = ensureEditableCustomZanpakuto(player, data, null);
        if (editable.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "No editable sealed Zanpakuto in your sheathe slot.");
        }
        String elementLock = elementLockedTierRefusal(editable, tier);
        if (elementLock != null) {
            return new Result(data.toNbt(player.registryAccess()), elementLock);
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        String race = getPlayerRace(variables);
        String base = CustomZanpakutoData.normalizeGreatswordBase(baseRaw);
        // The refusal text depends on why the tier rejects the base: any disallowed base on
        // sealed, Zangetsu off shikai, and otherwise a sealed-only base on a higher tier.
        if (!CustomZanpakutoData.isGreatswordBaseAllowedForTier(base, tier)) {
            if ("sealed".equals(tier)) {
                return new Result(data.toNbt(player.registryAccess()), "Sealed greatswords are locked to Ichigo.");
            }
            if ("zangetsu".equals(base)) {
                return new Result(data.toNbt(player.registryAccess()),
                        "Zangetsu is only available on Shikai Zanpakuto.");
            }
            return new Result(data.toNbt(player.registryAccess()),
                    CustomZanpakutoData.displayElement(base) + " is only available on sealed Zanpakuto.");
        }
        // The race check comes after the tier check, so a base wrong on both counts reports the
        // tier reason.
        if (!CustomZanpakutoData.isGreatswordBaseAllowedForRace(base, race)) {
            return new Result(data.toNbt(player.registryAccess()),
                    CustomZanpakutoData.displayElement(base) + " is only available to Shinigami.");
        }
        if (!CustomZanpakutoData.setGreatswordBase(editable, tier, baseRaw, true, race)) {
            return new Result(data.toNbt(player.registryAccess()), "Unknown Greatsword base: " + baseRaw + ".");
        }
        data.setWeaponSlot(editable.copy());
        syncLiveDrawnWeapon(player, editable);
        return saveWeaponAndResult(player, data, "Set " + CustomZanpakutoData.displayElement(tier)
                + " Zanpakuto base to " + CustomZanpakutoData.displayElement(base) + ".");
    }

    /**
     * Alias: the base color reroll is the guard color reroll on the sealed tier.
     */
    public static Result rerollZanpakutoBaseColor(ServerPlayer player) {
        return rerollZanpakutoGuardColor(player);
    }

    /**
     * Always uses the sealed tier, is gated on the blade color check and costs one reroll.
     */
    public static Result rerollZanpakutoHighlightsColor(ServerPlayer player) {
        return applyZanpakutoEdit(player, "sealed", 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "blade"),
                "This Zanpakuto blade cannot be recolored.",
                (stack, tier) -> CustomZanpakutoData.rerollHighlightsColor(stack), "Rerolled highlights color.",
                false);
    }

    /**
     * Alias: the wrap color reroll is the handle color reroll on the sealed tier.
     */
    public static Result rerollZanpakutoWrapColor(ServerPlayer player) {
        return rerollZanpakutoHandleColor(player);
    }

    public static Result rerollZanpakutoType(ServerPlayer player) {
        return rerollZanpakutoType(player, "sealed");
    }

    /**
     * Moves to the type that CustomZanpakutoData.nextType returns, for one reroll. A type-locked
     * sword is instead reset to katana and saved for free. A sealed greatsword is refused for
     * non-Shinigami before anything is charged.
     */
    public static Result rerollZanpakutoType(ServerPlayer player, String tierRaw) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }
        String tier = CustomZanpakutoData.normalizeTier(tierRaw);
        if (!canEditZanpakutoTier(player, tier)) {
            return new Result(data.toNbt(player.registryAccess()), "That Zanpakuto tier is not editable yet.");
        }
        ItemStack editable = ensureEditableCustomZanpakuto(player, data, null);
        if (editable.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "No editable sealed Zanpakuto in your sheathe slot.");
        }
        // Normalized, with no fallback element, before the lock checks below run.
        CustomZanpakutoData.migrateAndNormalize(editable, null);
        String elementLock = elementLockedTierRefusal(editable, tier);
        if (elementLock != null) {
            return new Result(data.toNbt(player.registryAccess()), elementLock);
        }
        if (CustomZanpakutoData.isTypeLocked(editable)) {
            CustomZanpakutoData.setType(editable, tier, "katana");
            data.setWeaponSlot(editable.copy());
            syncLiveDrawnWeapon(player, editable);
            return saveWeaponAndResult(player, data, "Sakanade is locked to Katana type.");
        }
        String nextType = CustomZanpakutoData.nextType(editable, tier);
        if ("sealed".equals(tier) && "greatsword".equals(nextType)) {
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            if (!"shinigami".equals(getPlayerRace(variables))) {
                return new Result(data.toNbt(player.registryAccess()), "Sealed greatswords are Shinigami-only.");
            }
        }
        if (!consumeZanpakutoReroll(player, data)) {
            return new Result(data.toNbt(player.registryAccess()), "No Zanpakuto customization rerolls available.");
        }
        CustomZanpakutoData.setType(editable, tier, nextType);
        data.setWeaponSlot(editable.copy());
        syncLiveDrawnWeapon(player, editable);
        return saveWeaponAndResult(player, data,
                "Rerolled Zanpakuto type to " + CustomZanpakutoData.displayType(nextType) + ".");
    }

    /**
     * Equipping trades one owned count for the slot and credits any replaced piece back, so owned
     * plus equipped stays constant. Example: owning 2 of x with y in the slot ends with 1 x owned
     * and one more y owned.
     */
    public static Result equipGearSlot(ServerPlayer player, String slotRaw, String gearIdRaw) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }

        String slot = normalizeSlot(slotRaw);
        String gearId = normalizeGearIdValue(gearIdRaw);
        if (slot == null || gearId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid slot or gear id.");
        }

        // Outfits go through equipOutfit because they cover torso and legs together.
        if (isOutfit(gearId)) {
            return new Result(data.toNbt(player.registryAccess()), "Use the outfit slot for this gear.");
        }

        String requiredSlot = requiredSlotForGear(gearId);
        if (requiredSlot == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unknown wardrobe gear.");
        }
        // Each piece has one fixed slot in the catalog; any other slot is refused.
        if (!requiredSlot.equals(slot)) {
            return new Result(data.toNbt(player.registryAccess()), "This gear can only be equipped in the " + requiredSlot + " slot.");
        }
        // An equipped outfit blocks every slot outside ALLOWED_WITH_OUTFIT.
        if (isOutfitBlockingSlot(data, slot)) {
            return new Result(data.toNbt(player.registryAccess()), "Unequip your outfit before equipping gear in the " + slot + " slot.");
        }

        String virtualKey = "gear:" + gearId;
        int owned = getVirtualCount(data, virtualKey);
        if (owned < 1) {
            return new Result(data.toNbt(player.registryAccess()), "You don't own this gear piece.");
        }

        setVirtualCount(data, virtualKey, owned - 1);

        String oldGear = data.getGearSlots().get(slot);
        if (oldGear != null && !oldGear.isEmpty()) {
            // The replaced piece is credited under its canonical id, so an alias stored in the
            // slot returns to the right counter.
            String oldKey = "gear:" + normalizeGearIdAlias(oldGear);
            setVirtualCount(data, oldKey, getVirtualCount(data, oldKey) + 1);
        }

        data.getGearSlots().put(slot, gearId);
        syncLegacyGearType(player, data);
        Result result = saveAndResult(player, data, "Equipped " + gearId + " in slot " + slot + ".");
        ReiHealthHandler.applyHpFromRei(player, false);
        return result;
    }

    /**
     * Routes outfits to equipOutfit and other gear to equipGearSlot with the slot the catalog
     * requires. Both callees load the data again, so the copy loaded here only serves the
     * refusals.
     */
    public static Result equipGearAutoSlot(ServerPlayer player, String gearIdRaw) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        String gearId = normalizeGearIdValue(gearIdRaw);
        if (gearId == null || gearId.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid gear id.");
        }
        if (isOutfit(gearId)) {
            return equipOutfit(player, gearId);
        }
        String slot = requiredSlotForGear(gearId);
        if (slot == null) {
            return new Result(data.toNbt(player.registryAccess()), "No valid gear slot found for " + gearId + ".");
        }
        return equipGearSlot(player, slot, gearId);
    }

    /**
     * Credits the slot's piece back to owned counts and clears the slot. An empty slot still
     * succeeds and saves, so repeating the call changes nothing further.
     */
    public static Result unequipSlot(ServerPlayer player, String slotRaw) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }

        String slot = normalizeSlot(slotRaw);
        if (slot == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid slot.");
        }

        String gear = data.getGearSlots().get(slot);
        if (gear != null && !gear.isEmpty()) {
            String virtualKey = "gear:" + normalizeGearIdAlias(gear);
            setVirtualCount(data, virtualKey, getVirtualCount(data, virtualKey) + 1);
        }

        data.getGearSlots().remove(slot);
        syncLegacyGearType(player, data);
        Result result = saveAndResult(player, data, "Unequipped slot " + slot + ".");
        ReiHealthHandler.applyHpFromRei(player, false);
        return result;
    }

    /**
     * Credits every equipped piece and the outfit back to owned counts, then clears all slots and
     * the outfit.
     */
    public static Result unequipAll(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }

        for (Map.Entry<String, String> entry : data.getGearSlots().entrySet()) {
            String gear = entry.getValue();
            if (gear == null || gear.isEmpty()) {
                continue;
            }
            String virtualKey = "gear:" + normalizeGearIdAlias(gear);
            setVirtualCount(data, virtualKey, getVirtualCount(data, virtualKey) + 1);
        }

        String outfit = data.getOutfitEquipped();
        if (outfit != null && !outfit.isEmpty()) {
            String virtualKey = "gear:" + normalizeGearIdAlias(outfit);
            setVirtualCount(data, virtualKey, getVirtualCount(data, virtualKey) + 1);
        }

        data.getGearSlots().clear();
        data.setOutfitEquipped("");
        syncLegacyGearType(player, data);
        Result result = saveAndResult(player, data, "Cleared all gear and outfit.");
        ReiHealthHandler.applyHpFromRei(player, false);
        return result;
    }

    /**
     * Order: spend one owned copy of the new outfit, credit the old one, return blocked pieces to
     * ownership, then record the outfit. Re-equipping the outfit already worn leaves its count
     * unchanged, -1 then +1.
     */
    public static Result equipOutfit(ServerPlayer player, String outfitIdRaw) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }

        String outfitId = normalizeGearIdValue(outfitIdRaw);
        if (outfitId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid outfit id.");
        }
        if (!isOutfit(outfitId)) {
            return new Result(data.toNbt(player.registryAccess()), "This gear is not an outfit.");
        }

        String virtualKey = "gear:" + outfitId;
        int owned = getVirtualCount(data, virtualKey);
        if (owned < 1) {
            return new Result(data.toNbt(player.registryAccess()), "You don't own this outfit.");
        }

        setVirtualCount(data, virtualKey, owned - 1);

        String oldOutfit = data.getOutfitEquipped();
        if (oldOutfit != null && !oldOutfit.isEmpty()) {
            String oldKey = "gear:" + normalizeGearIdAlias(oldOutfit);
            setVirtualCount(data, oldKey, getVirtualCount(data, oldKey) + 1);
        }

        // Auto-unequip gear pieces blocked by this outfit.
        unequipGearBlockedByOutfit(data);

        data.setOutfitEquipped(outfitId);
        syncLegacyGearType(player, data);
        Result result = saveAndResult(player, data, "Equipped outfit " + outfitId + ".");
        ReiHealthHandler.applyHpFromRei(player, false);
        return result;
    }

    /**
     * Credits the outfit back. Pieces removed when it was equipped stay in owned counts and are
     * not re-equipped.
     */
    public static Result unequipOutfit(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }

        String oldOutfit = data.getOutfitEquipped();
        if (oldOutfit == null || oldOutfit.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "No outfit equipped.");
        }

        String virtualKey = "gear:" + normalizeGearIdAlias(oldOutfit);
        setVirtualCount(data, virtualKey, getVirtualCount(data, virtualKey) + 1);
        data.setOutfitEquipped("");
        syncLegacyGearType(player, data);
        Result result = saveAndResult(player, data, "Outfit unequipped.");
        ReiHealthHandler.applyHpFromRei(player, false);
        return result;
    }

    /**
     * Swaps the main hand with the weapon slot: the held stack becomes the slot item, and the
     * previous slot item, if any, goes into the hand.
     */
    public static Result equipWeaponFromHand(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }
        Result drawnLock = drawnWeaponSwapResult(player, data);
        if (drawnLock != null) {
            return drawnLock;
        }

        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "Main hand is empty.");
        }
        if (!BleachInventoryWhitelist.isWeapon(held)) {
            return new Result(data.toNbt(player.registryAccess()), "That item is not a valid BleachCraft weapon.");
        }

        ItemStack slotItem = data.getWeaponSlot();
        // An awakened weapon or a conjured spirit bow cannot leave the slot, so neither can be
        // swapped out.
        if (BleachInventoryWhitelist.isAwakenedWeapon(slotItem)) {
            return new Result(data.toNbt(player.registryAccess()), "Seal your weapon first.");
        }
        if (SpiritBowItem.isSpiritBow(slotItem)) {
            return new Result(data.toNbt(player.registryAccess()), "A conjured spirit bow cannot leave the weapon slot.");
        }

        data.setWeaponSlot(held.copy());
        // A custom Zanpakuto carries its own element, which becomes the player's current element
        // for their race.
        syncCurrentElementFromCustomWeapon(player, data.getWeaponSlot());
        player.setItemInHand(InteractionHand.MAIN_HAND, slotItem.isEmpty() ? ItemStack.EMPTY : slotItem.copy());
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();

        return saveWeaponAndResult(player, data, "Weapon equipped to slot.");
    }

    /**
     * The same swap as for the main weapon slot, but for the offhand slot, and limited to
     * sword-class items.
     */
    public static Result equipOffhandWeaponFromHand(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }
        Result drawnLock = drawnWeaponSwapResult(player, data);
        if (drawnLock != null) {
            return drawnLock;
        }

        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "Main hand is empty.");
        }
        if (!BleachInventoryWhitelist.isVirtualOffhandWeaponAllowed(held)) {
            return new Result(data.toNbt(player.registryAccess()), "Only sword-class weapons can go in the offhand slot.");
        }

        ItemStack slotItem = data.getOffhandWeaponSlot();
        // An invalid item already in the offhand slot stops the swap rather than being handed to
        // the player.
        if (!slotItem.isEmpty() && !BleachInventoryWhitelist.isVirtualOffhandWeaponAllowed(slotItem)) {
            return new Result(data.toNbt(player.registryAccess()), "Current offhand slot item is invalid.");
        }

        data.setOffhandWeaponSlot(held.copy());
        player.setItemInHand(InteractionHand.MAIN_HAND, slotItem.isEmpty() ? ItemStack.EMPTY : slotItem.copy());
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();

        return saveWeaponAndResult(player, data, "Offhand weapon equipped to slot.");
    }

    /**
     * Swaps the slot item into the main hand; whatever was held, if anything, becomes the new slot
     * item.
     */
    public static Result unequipWeapon(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }
        Result drawnLock = drawnWeaponSwapResult(player, data);
        if (drawnLock != null) {
            return drawnLock;
        }

        ItemStack slotItem = data.getWeaponSlot();
        if (slotItem.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "Weapon slot is empty.");
        }
        if (BleachInventoryWhitelist.isAwakenedWeapon(slotItem)) {
            return new Result(data.toNbt(player.registryAccess()), "Seal your weapon first.");
        }
        if (SpiritBowItem.isSpiritBow(slotItem)) {
            return new Result(data.toNbt(player.registryAccess()), "A conjured spirit bow cannot leave the weapon slot.");
        }

        ItemStack held = player.getMainHandItem();
        data.setWeaponSlot(held.isEmpty() ? ItemStack.EMPTY : held.copy());
        player.setItemInHand(InteractionHand.MAIN_HAND, slotItem.copy());
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();

        return saveWeaponAndResult(player, data, "Weapon unequipped from slot.");
    }

    /**
     * Swaps the offhand slot item into the main hand; the held item must be empty or sword-class
     * to take its place.
     */
    public static Result unequipOffhandWeapon(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }
        Result drawnLock = drawnWeaponSwapResult(player, data);
        if (drawnLock != null) {
            return drawnLock;
        }

        ItemStack slotItem = data.getOffhandWeaponSlot();
        if (slotItem.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "Offhand weapon slot is empty.");
        }
        ItemStack held = player.getMainHandItem();
        if (!held.isEmpty() && !BleachInventoryWhitelist.isVirtualOffhandWeaponAllowed(held)) {
            return new Result(data.toNbt(player.registryAccess()), "Main hand must be empty or sword-class to swap with offhand slot.");
        }

        data.setOffhandWeaponSlot(held.isEmpty() ? ItemStack.EMPTY : held.copy());
        player.setItemInHand(InteractionHand.MAIN_HAND, slotItem.copy());
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();

        return saveWeaponAndResult(player, data, "Offhand weapon unequipped from slot.");
    }

    // ── Element bag ────────────────────────────────────────────────────────

    /** Bag capacity granted by the player's bag items. */
    public static int getElementCapacity(BleachInventoryData data) {
        // Capacity comes from ElementBagRules reading the virtual item counts. With no data it is
        // 0, which every bag path treats as having no bag.
        return data == null ? 0 : ElementBagRules.capacity(data.getVirtualItems());
    }

    /**
     * Files the equipped element and its weapon into the first free bag slot,
     * leaving the weapon slot empty.
     */
    public static Result storeCurrentElement(ServerPlayer player) {
        // Capacity and a free slot are checked before the weapon, so a full bag refuses even when
        // the weapon slot is empty.
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }

        int capacity = getElementCapacity(data);
        if (capacity <= 0) {
            return new Result(data.toNbt(player.registryAccess()), "You don't have an Element Bag.");
        }
        int free = ElementBagRules.firstEmpty(data.getElementStorage(), capacity);
        if (free < 0) {
            return new Result(data.toNbt(player.registryAccess()), "Element storage is full (" + capacity + "/" + capacity + ").");
        }

        ItemStack weapon = data.getWeaponSlot();
        if (weapon.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "Weapon slot is empty - nothing to store.");
        }
        if (BleachInventoryWhitelist.isAwakenedWeapon(weapon)) {
            return new Result(data.toNbt(player.registryAccess()), "Cannot store awakened weapons. Seal your weapon first.");
        }

        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        }

        String race = getPlayerRace(variables);
        String elementId = getCurrentElementId(variables, race);

        // When the weapon is drawn, the stack returned by setSheathed is stored if it is not
        // empty, instead of the slot copy, and the player is marked sheathed.
        if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
            ItemStack liveWeapon = WeaponDrawStateManager.setSheathed(player.getUUID());
            if (!liveWeapon.isEmpty()) {
                weapon = liveWeapon;
            }
            variables.WeaponSheathed = true;
            variables.syncPlayerVariables(player);
        }

        // The element and weapon go into the bag together. The player's element variables are left
        // as they are; only the weapon slot is emptied.
        ElementBagRules.put(data.getElementStorage(), free,
                new BleachInventoryData.ElementSlot(elementId, race, weapon.copy()));
        data.setWeaponSlot(ItemStack.EMPTY);
        return saveWeaponAndResult(player, data, "Stored element: " + elementId + ".");
    }

    /**
     * Stores a weapon held in an inventory slot into the element bag.
     */
    public static Result storeWeaponFromInventory(ServerPlayer player, int inventorySlot) {
        // The entry is labelled with the player's current race and element, not with anything read
        // from the weapon.
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }

        int capacity = getElementCapacity(data);
        if (capacity <= 0) {
            return new Result(data.toNbt(player.registryAccess()), "You don't have an Element Bag.");
        }
        int free = ElementBagRules.firstEmpty(data.getElementStorage(), capacity);
        if (free < 0) {
            return new Result(data.toNbt(player.registryAccess()), "Element storage is full (" + capacity + "/" + capacity + ").");
        }

        if (inventorySlot < 0 || inventorySlot >= player.getInventory().getContainerSize()) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid inventory slot.");
        }
        ItemStack weapon = player.getInventory().getItem(inventorySlot);
        if (weapon.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "That inventory slot is empty.");
        }
        if (!BleachInventoryWhitelist.isWeapon(weapon)) {
            return new Result(data.toNbt(player.registryAccess()), "That item is not a weapon.");
        }
        if (BleachInventoryWhitelist.isAwakenedWeapon(weapon)) {
            return new Result(data.toNbt(player.registryAccess()), "Cannot store awakened weapons. Seal your weapon first.");
        }

        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        }

        String race = getPlayerRace(variables);
        String elementId = getCurrentElementId(variables, race);
        // Without a current element, the weapon's item id becomes the label.
        if (elementId.isEmpty()) {
            elementId = safeItemId(weapon);
        }

        ElementBagRules.put(data.getElementStorage(), free,
                new BleachInventoryData.ElementSlot(elementId, race, weapon.copy()));
        player.getInventory().setItem(inventorySlot, ItemStack.EMPTY);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return saveAndResult(player, data, "Stored weapon from inventory: " + safeItemId(weapon) + ".");
    }

    /**
     * Equips an element from a bag slot: swaps the equipped element (and weapon)
     * into that slot, observing the element gate of the reroll service.
     */
    public static Result equipElement(ServerPlayer player, int slotIndex) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Result locked = weaponLockResult(player, data);
        if (locked != null) {
            return locked;
        }

        int capacity = getElementCapacity(data);
        // Slots at or beyond capacity count as locked even if they still hold an entry.
        if (slotIndex < 0 || slotIndex >= capacity) {
            return new Result(data.toNbt(player.registryAccess()), "That slot is locked.");
        }
        List<BleachInventoryData.ElementSlot> storage = data.getElementStorage();
        BleachInventoryData.ElementSlot stored = ElementBagRules.get(storage, slotIndex);
        if (stored == null) {
            return new Result(data.toNbt(player.registryAccess()), "That slot is empty.");
        }

        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        }

        String race = elementRollRace(player);
        // The race comes from the stored entry, or is derived from its element id when blank. An
        // empty result lets any race take the entry.
        String storedRace = ElementBagRules.raceKey(stored.getRace(), stored.getElementId());
        if (!storedRace.isEmpty() && !storedRace.equals(race)) {
            return new Result(data.toNbt(player.registryAccess()),
                    "Only a " + ElementBagRules.raceName(storedRace) + " can take that.");
        }
        BleachInventoryData.PendingElementRoll pending = data.getPendingElementRoll();
        // A pending roll for this race must be settled first, so the bag swap cannot overwrite its
        // outcome.
        if (pending != null && race.equals(pending.race())) {
            return new Result(data.toNbt(player.registryAccess()), "Decide on your roll first.");
        }
        if (stored.getElementId().isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "That slot holds no element.");
        }
        // The reroll service's element gate applies here too; a non-null message refuses.
        String gate = RerollService.elementGate(player);
        if (gate != null) {
            return new Result(data.toNbt(player.registryAccess()), gate);
        }

        // Weapons are swapped only when the stored slot carries one.
        boolean swapWeapons = !stored.getWeapon().isEmpty();
        ItemStack slotWeapon = ItemStack.EMPTY;
        // A drawn weapon is sheathed first and the live stack written into the slot, so the
        // awakened check and the swap see the weapon actually held.
        if (swapWeapons) {
            if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
                ItemStack liveWeapon = WeaponDrawStateManager.setSheathed(player.getUUID());
                if (!liveWeapon.isEmpty()) {
                    data.setWeaponSlot(liveWeapon);
                }
                variables.WeaponSheathed = true;
                variables.syncPlayerVariables(player);
            }
            ItemStack currentWeapon = data.getWeaponSlot();
            if (BleachInventoryWhitelist.isAwakenedWeapon(currentWeapon)) {
                return new Result(data.toNbt(player.registryAccess()), "Seal your weapon first.");
            }
            slotWeapon = currentWeapon.copy();
            data.setWeaponSlot(stored.getWeapon().copy());
        }

        // held is read using the race from getPlayerRace, while the bag entry is labelled with the
        // roll race from elementRollRace.
        String held = getCurrentElementId(variables, getPlayerRace(variables));
        String takenId = stored.getElementId();
        String taken = ElementBagRules.displayName(bagLabId(race, takenId));
        // With no element held and no weapon swapped out, the slot is cleared. Otherwise the old
        // element and weapon take its place.
        ElementBagRules.put(storage, slotIndex, held.isEmpty() && slotWeapon.isEmpty()
                ? ElementBagRules.empty()
                : new BleachInventoryData.ElementSlot(held, race, slotWeapon));
        // Saved before RerollService.applyElement and reloaded afterwards, so the final save
        // writes the data as it stands after that call.
        BleachInventoryStorage.save(player, data);

        RerollService.Result applied = RerollService.applyElement(player, takenId);
        BleachInventoryData refreshed = getData(player);
        String message = applied.ok() ? taken + " is yours now." : applied.message();
        // The weapon slot is broadcast when weapons were swapped or the race is Quincy.
        return !swapWeapons && !"quincy".equals(race)
                ? saveAndResult(player, refreshed, message)
                : saveWeaponAndResult(player, refreshed, message);
    }

    /**
     * Releases a bag slot. Any weapon it held goes back to the inventory or drops on the ground.
     */
    public static Result deleteElement(ServerPlayer player, int slotIndex) {
        BleachInventoryData data = getData(player);
        if (player == null)
            return new Result(data.toNbt(null), "Invalid player.");

        BleachInventoryData.ElementSlot removed = ElementBagRules.clear(data.getElementStorage(), slotIndex);
        if (removed == null)
            return new Result(data.toNbt(player.registryAccess()), "That slot is empty.");

        returnStoredWeapon(player, removed);
        String race = ElementBagRules.raceKey(removed.getRace(), removed.getElementId());
        // Entries with no element are named by their weapon's item id.
        String name = removed.getElementId().isEmpty() ? safeItemId(removed.getWeapon())
                : ElementBagRules.displayName(bagLabId(race, removed.getElementId()));
        return saveAndResult(player, data, "Released " + name + ".");
    }

    /**
     * Both indices must be below capacity. Equal indices return a snapshot without saving.
     */
    public static Result reorderElement(ServerPlayer player, int fromIndex, int toIndex) {
        BleachInventoryData data = getData(player);
        if (player == null)
            return new Result(data.toNbt(null), "Invalid player.");

        int capacity = getElementCapacity(data);
        if (fromIndex < 0 || fromIndex >= capacity || toIndex < 0 || toIndex >= capacity)
            return new Result(data.toNbt(player.registryAccess()), "Invalid element storage index.");
        if (fromIndex == toIndex)
            return new Result(data.toNbt(player.registryAccess()), null);

        ElementBagRules.swap(data.getElementStorage(), fromIndex, toIndex);
        return saveAndResult(player, data, null);
    }

    /**
     * Settles the pending element roll for the player's current race: "accept"
     * applies it, "deny" discards it, and "store" puts it into the given bag slot,
     * handing back any weapon stored there.
     */
    public static Result decideElementRoll(ServerPlayer player, String decisionRaw, int slot) {
        BleachInventoryData data = getData(player);
        if (player == null)
            return new Result(data.toNbt(null), "Invalid player.");

        String race = elementRollRace(player);
        BleachInventoryData.PendingElementRoll pending = data.getPendingElementRoll();
        // A pending roll counts only for the race it was rolled for. After a race change it is
        // ignored here, but it is not discarded.
        if (pending == null || !race.equals(pending.race()))
            return new Result(data.toNbt(player.registryAccess()), "There is no roll waiting.");

        String name = ElementBagRules.displayName(bagLabId(race, pending.elementId()));
        // The decision is trimmed and lower-cased, so " Accept " is taken as accept.
        String decision = decisionRaw == null ? "" : decisionRaw.trim().toLowerCase(Locale.ROOT);

        switch (decision) {
            case "accept" -> {
                // The pending fields are turned back into an outcome and applied. On failure the
                // roll stays pending.
                RerollService.Result applied = RerollService.applyOutcome(player,
                        RerollService.pendingOutcome(player, pending.elementId(), pending.rarity(), pending.seed()));
                if (!applied.ok())
                    return new Result(data.toNbt(player.registryAccess()), applied.message());
                // Reload after applying the outcome so a stale copy isn't written back.
                BleachInventoryData fresh = getData(player);
                fresh.setPendingElementRoll(null);
                return saveWeaponAndResult(player, fresh, name + " is yours now.");
            }
            case "deny" -> {
                // Denying discards the roll; the reroll charge was already spent when the roll was
                // made.
                data.setPendingElementRoll(null);
                return saveAndResult(player, data, "Let " + name + " go.");
            }
            case "store" -> {
                int capacity = getElementCapacity(data);
                if (capacity <= 0)
                    return new Result(data.toNbt(player.registryAccess()), "You have no Element Bag.");
                if (slot < 0 || slot >= capacity)
                    return new Result(data.toNbt(player.registryAccess()), "That slot is locked.");

                // An occupied slot is overwritten: its weapon is returned to the player, and its
                // element is replaced.
                BleachInventoryData.ElementSlot occupant = ElementBagRules.get(data.getElementStorage(), slot);
                if (occupant != null)
                    returnStoredWeapon(player, occupant);
                // The bag entry stores the lab id and no weapon.
                ElementBagRules.put(data.getElementStorage(), slot, new BleachInventoryData.ElementSlot(
                        bagLabId(race, pending.elementId()), race, ItemStack.EMPTY));
                data.setPendingElementRoll(null);
                return saveAndResult(player, data, name + " is in bag slot " + (slot + 1) + ".");
            }
            default -> {
                return new Result(data.toNbt(player.registryAccess()), "Unknown decision.");
            }
        }
    }

    /**
     * Buy the next element slot at the price {@link ElementBagRules#price} gives
     * for the current capacity. With no capacity yet, the purchase grants the bag
     * itself.
     */
    public static Result buyElementBagSlot(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null)
            return new Result(data.toNbt(null), "Invalid player.");

        int slots = getElementCapacity(data);
        // A negative price from ElementBagRules.price means every slot is already bought.
        long price = ElementBagRules.price(slots);
        if (price < 0)
            return new Result(data.toNbt(player.registryAccess()), "The bag has every slot.");

        if (!player.isCreative()) {
            // Both the balance check and the spend must succeed. Creative players pay nothing.
            if (Souls.get(player) < price || !Souls.spend(player, price))
                return new Result(data.toNbt(player.registryAccess()), "Not enough souls (" + price + " needed).");
        }

        // The first purchase grants the bag item itself. Each later purchase adds one storage
        // count, and the message shows the new capacity.
        if (slots <= 0) {
            setVirtualCount(data, "item:element_bag", 1);
            return saveAndResult(player, data, "You have the Element Bag.");
        }

        setVirtualCount(data, "item:element_bag_storage", getVirtualCount(data, "item:element_bag_storage") + 1);
        return saveAndResult(player, data, "Bag slot " + getElementCapacity(data) + " is open.");
    }

    /**
     * Hands a stored weapon back, dropping whatever does not fit. An empty weapon does nothing.
     */
    private static void returnStoredWeapon(ServerPlayer player, BleachInventoryData.ElementSlot slot) {
        ItemStack weapon = slot == null ? ItemStack.EMPTY : slot.getWeapon();
        if (weapon.isEmpty())
            return;

        ItemStack returned = weapon.copy();
        if (!player.getInventory().add(returned) && !returned.isEmpty())
            player.drop(returned, false);
    }

    /**
     * Uses the payload's lab id when there is one, otherwise the element id trimmed and
     * lower-cased.
     */
    private static String bagLabId(String race, String elementId) {
        String id = ElementRollPayload.labId(race, elementId);
        return id.isEmpty() ? (elementId == null ? "" : elementId.trim().toLowerCase(Locale.ROOT)) : id;
    }

    /**
     * Drops a copy of the stack at the player and clears the slot. BleachInventoryData is not
     * changed, so nothing is saved.
     */
    public static Result dropInventorySlot(ServerPlayer player, int slotIndex) {
        BleachInventoryData data = getData(player);
        if (player == null)
            return new Result(data.toNbt(null), "Invalid player.");
        if (slotIndex < 0 || slotIndex >= player.getInventory().getContainerSize())
            return new Result(data.toNbt(player.registryAccess()), "Invalid inventory slot.");

        ItemStack stack = player.getInventory().getItem(slotIndex);
        if (stack.isEmpty())
            return new Result(data.toNbt(player.registryAccess()), "That slot is empty.");

        String name = safeItemId(stack);
        int count = stack.getCount();
        player.drop(stack.copy(), false);
        player.getInventory().setItem(slotIndex, ItemStack.EMPTY);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return new Result(data.toNbt(player.registryAccess()), "Dropped " + count + "x " + name + ".");
    }

    /**
     * Moves a stack between the hotbar (0–8) and the main inventory (9–35): first into matching
     * stacks that have room, then into the first empty slot. Example: 20 arrows and a target stack
     * of 60 move 4 into that stack and the other 16 into the first empty slot.
     */
    public static Result moveInventorySlot(ServerPlayer player, int slotIndex) {
        BleachInventoryData data = getData(player);
        if (player == null)
            return new Result(data.toNbt(null), "Invalid player.");
        if (slotIndex < 0 || slotIndex >= player.getInventory().getContainerSize())
            return new Result(data.toNbt(player.registryAccess()), "Invalid inventory slot.");

        ItemStack source = player.getInventory().getItem(slotIndex);
        if (source.isEmpty())
            return new Result(data.toNbt(player.registryAccess()), "That slot is empty.");

        boolean sourceIsHotbar = slotIndex < 9;
        int targetStart = sourceIsHotbar ? 9 : 0;
        // Bounded by the container size, so a smaller inventory is never read past its end.
        int targetEnd = Math.min(sourceIsHotbar ? 36 : 9, player.getInventory().getContainerSize());
        String targetName = sourceIsHotbar ? "inventory" : "hotbar";

        for (int i = targetStart; i < targetEnd && !source.isEmpty(); i++) {
            ItemStack target = player.getInventory().getItem(i);
            if (target.isEmpty())
                continue;
            // Only stacks with the same item and the same components merge.
            if (!ItemStack.isSameItemSameComponents(source, target))
                continue;

            int room = target.getMaxStackSize() - target.getCount();
            if (room <= 0)
                continue;

            int transfer = Math.min(room, source.getCount());
            target.grow(transfer);
            source.shrink(transfer);
        }

        // The leftover goes whole into one empty slot.
        if (!source.isEmpty()) {
            for (int i = targetStart; i < targetEnd; i++) {
                if (!player.getInventory().getItem(i).isEmpty())
                    continue;
                player.getInventory().setItem(i, source.copy());
                source.setCount(0);
                break;
            }
        }

        // Partial merges have already changed source in place; it is written back so the slot
        // keeps the remainder.
        if (!source.isEmpty()) {
            player.getInventory().setItem(slotIndex, source);
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return new Result(data.toNbt(player.registryAccess()), "No room in " + targetName + ".");
        }

        player.getInventory().setItem(slotIndex, ItemStack.EMPTY);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return new Result(data.toNbt(player.registryAccess()), null);
    }

    /**
     * Empty target: move. Same item with room: top up the target, leaving any remainder in the
     * source slot. Full same-item stack or a different item: plain swap.
     */
    public static Result swapInventorySlots(ServerPlayer player, int fromSlot, int toSlot) {
        BleachInventoryData data = getData(player);
        if (player == null)
            return new Result(data.toNbt(null), "Invalid player.");
        int size = player.getInventory().getContainerSize();
        if (fromSlot < 0 || fromSlot >= size || toSlot < 0 || toSlot >= size)
            return new Result(data.toNbt(player.registryAccess()), "Invalid inventory slot.");
        if (fromSlot == toSlot)
            return new Result(data.toNbt(player.registryAccess()), null);

        ItemStack source = player.getInventory().getItem(fromSlot);
        ItemStack target = player.getInventory().getItem(toSlot);
        if (source.isEmpty())
            return new Result(data.toNbt(player.registryAccess()), "Source slot is empty.");

        if (target.isEmpty()) {
            player.getInventory().setItem(toSlot, source.copy());
            player.getInventory().setItem(fromSlot, ItemStack.EMPTY);
        } else if (ItemStack.isSameItemSameComponents(source, target)) {
            int room = target.getMaxStackSize() - target.getCount();
            if (room > 0) {
                int transfer = Math.min(room, source.getCount());
                target.grow(transfer);
                source.shrink(transfer);
                if (source.isEmpty()) {
                    player.getInventory().setItem(fromSlot, ItemStack.EMPTY);
                }
            } else {
                // Target stack is full, fall back to a plain swap
                player.getInventory().setItem(fromSlot, target.copy());
                player.getInventory().setItem(toSlot, source.copy());
            }
        } else {
            player.getInventory().setItem(fromSlot, target.copy());
            player.getInventory().setItem(toSlot, source.copy());
        }

        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return new Result(data.toNbt(player.registryAccess()), null);
    }

    /**
     * kind is trimmed and upper-cased. VIRTUAL, PHYSICAL and GEAR_OWNED have handlers, and
     * anything else is refused.
     */
    public static Result deleteItem(ServerPlayer player, String kind, String key) {
        BleachInventoryData data = getData(player);
        if (player == null)
            return new Result(data.toNbt(null), "Invalid player.");

        Result result;
        String normalizedKind = kind == null ? "" : kind.trim().toUpperCase(Locale.ROOT);
        switch (normalizedKind) {
            case "VIRTUAL" -> result = deleteVirtualItem(player, data, key);
            case "PHYSICAL" -> result = deletePhysicalItem(player, data, key);
            case "GEAR_OWNED" -> result = deleteOwnedGear(player, data, key);
            default -> result = new Result(data.toNbt(player.registryAccess()), "Cannot delete this item type.");
        }
        return result;
    }

    /**
     * Stores a copy of the given stack as the weapon slot, saves and broadcasts; null clears the
     * slot.
     */
    public static void setWeaponSlot(ServerPlayer player, ItemStack weapon) {
        if (player == null)
            return;

        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        data.setWeaponSlot(weapon == null ? ItemStack.EMPTY : weapon.copy());
        sanitizeVirtualOffhandForWeaponSlot(data);
        BleachInventoryStorage.save(player, data);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    /**
     * Returns a copy, so callers editing it do not change stored data.
     */
    public static ItemStack getWeaponSlot(ServerPlayer player) {
        if (player == null)
            return ItemStack.EMPTY;
        return BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
    }

    /**
     * Same as setWeaponSlot, for the offhand slot.
     */
    public static void setOffhandWeaponSlot(ServerPlayer player, ItemStack weapon) {
        if (player == null)
            return;

        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        data.setOffhandWeaponSlot(weapon == null ? ItemStack.EMPTY : weapon.copy());
        BleachInventoryStorage.save(player, data);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    public static ItemStack getOffhandWeaponSlot(ServerPlayer player) {
        if (player == null)
            return ItemStack.EMPTY;
        return BleachInventoryStorage.loadOrCreate(player).getOffhandWeaponSlot().copy();
    }

    public static boolean sanitizeVirtualOffhandForWeaponSlot(BleachInventoryData data) {
        return false;
    }

    /**
     * Rewrites the element tag of the equipped custom weapon to the player's current element, and
     * of each bagged custom weapon to its slot's element, or its own tag when the slot has none,
     * reapplying preset locks. With no current element it returns early, so bagged weapons are
     * left untouched as well. It saves and broadcasts only if something was rewritten.
     */
    public static void syncCustomZanpakutoElementTag(ServerPlayer player) {
        if (player == null)
            return;
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null)
            return;

        String race = getPlayerRace(variables);
        String elementId = CustomZanpakutoData.normalizeElementId(getCurrentElementId(variables, race));
        if (elementId.isEmpty())
            return;

        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        boolean changed = false;

        ItemStack weaponSlot = data.getWeaponSlot();
        if (!weaponSlot.isEmpty() && (CustomZanpakutoData.isCustomItem(weaponSlot) || CustomZanpakutoData.isCustomEncoded(weaponSlot))) {
            CustomZanpakutoData.setElementId(weaponSlot, elementId);
            CustomZanpakutoData.enforceElementPresetLocks(weaponSlot);
            data.setWeaponSlot(weaponSlot.copy());
            changed = true;
        }

        for (BleachInventoryData.ElementSlot slot : data.getElementStorage()) {
            if (slot == null)
                continue;
            ItemStack stored = slot.getWeapon();
            if (stored.isEmpty() || (!CustomZanpakutoData.isCustomItem(stored) && !CustomZanpakutoData.isCustomEncoded(stored)))
                continue;
            String storedElement = CustomZanpakutoData.normalizeElementId(slot.getElementId());
            if (storedElement.isEmpty())
                storedElement = CustomZanpakutoData.normalizeElementId(CustomZanpakutoData.getElementId(stored));
            if (storedElement.isEmpty())
                continue;
            CustomZanpakutoData.setElementId(stored, storedElement);
            CustomZanpakutoData.enforceElementPresetLocks(stored);
            slot.setElementId(storedElement);
            slot.setWeapon(stored.copy());
            changed = true;
        }

        if (changed) {
            BleachInventoryStorage.save(player, data);
            BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        }
    }

    /**
     * Creative mode or operator status; the operator check goes through the server's player list.
     */
    private static boolean canUseVirtualCatalog(ServerPlayer player) {
        return player != null && (player.isCreative() || player.createCommandSourceStack().getServer().getPlayerList().isOp(new NameAndId(player.getGameProfile())));
    }

    /**
     * Physical catalog entries give the item named by the entry's icon id, at most 64 per call.
     */
    private static Result grantPhysicalCatalogItem(ServerPlayer player, BleachInventoryData data, BleachVirtualItemCatalog.Entry entry, int requestedAmount) {
        Identifier itemId = BleachInventoryWhitelist.parseItemId(entry.getIconItemId());
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid catalog weapon item.");
        }

        Item item = BuiltInRegistries.ITEM.getValue(itemId);
        if (item == null || item == Items.AIR) {
            return new Result(data.toNbt(player.registryAccess()), "Unknown catalog weapon item.");
        }

        int amount = requestedAmount > 0 ? requestedAmount : Math.max(1, entry.getGrantCount());
        amount = Math.max(1, Math.min(64, amount));
        int stackLimit = Math.max(1, new ItemStack(item).getMaxStackSize());

        // Insert in stack-sized batches; whatever doesn't fit is reported, not dropped.
        int inserted = insertCatalogBatches(amount, stackLimit, batch -> {
            // Returns what Inventory.add left in the stack, which insertCatalogBatches treats as
            // not accepted.
            ItemStack moving = new ItemStack(item, batch);
            player.getInventory().add(moving);
            return moving.getCount();
        });
        if (inserted > 0) {
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        }
        String suffix = inserted < amount ? " (inventory full)." : ".";
        // The items went into the vanilla inventory, so only a fresh snapshot is built and stored
        // data is not saved.
        return openSnapshot(player, "Granted " + inserted + "x " + entry.getDisplayName() + suffix);
    }

    /**
     * Hands {@code amount} items over in batches of at most {@code stackLimit},
     * returning the count actually accepted. {@code insertRemainder} inserts
     * one batch and reports how much is left over. A batch that is not fully
     * accepted ends the grant.
     */
    public static int insertCatalogBatches(int amount, int stackLimit, IntUnaryOperator insertRemainder) {
        // Example: amount 100 and stackLimit 64. The batch of 64 is fully accepted; the batch of
        // 36 leaves 10, so 26 more are counted and the loop stops at 90. The operator's reply is
        // clamped to 0..batch before use.
        int remaining = Math.max(0, amount);
        int maxBatch = Math.max(1, stackLimit);
        int inserted = 0;
        while (remaining > 0) {
            int batch = Math.min(remaining, maxBatch);
            int remainder = Math.max(0, Math.min(batch, insertRemainder.applyAsInt(batch)));
            int accepted = batch - remainder;
            inserted += accepted;
            remaining -= accepted;
            // Any shortfall ends the grant, so the inventory is not tried again once it is full.
            if (remainder > 0 || accepted == 0)
                break;
        }
        return inserted;
    }

    /* ---------- Element Reroll: server-roll + decide ---------- */

    private static Result useElementReroll(ServerPlayer player, BleachInventoryData data) {
        String race = elementRollRace(player);
        int count = getVirtualCount(data, "item:element_reroll");
        BleachInventoryData.PendingElementRoll waiting = data.getPendingElementRoll();

        // A roll is already waiting: resend it instead of rolling again.
        if (waiting != null && race.equals(waiting.race())) {
            // Resending with resumed true lets the client show the waiting roll again without
            // spending another charge.
            PacketDistributor.sendToPlayer(player, rollPayload(waiting, count, true));
            return new Result(data.toNbt(player.registryAccess()), "Your roll is waiting for a decision.");
        }

        // The current element is sent along, so the client can show what the roll would replace.
        String previous = currentElementLabId(player, race);
        if (count < 1) {
            String message = "No element rerolls available.";
            PacketDistributor.sendToPlayer(player, ElementRollPayload.refused(race, 0, previous, message));
            return new Result(data.toNbt(player.registryAccess()), message);
        }

        RerollService.Result reroll = RerollService.rollElement(player);
        if (!reroll.ok() || reroll.outcome() == null) {
            // A refused roll spends nothing, so the charge stays in the bag.
            PacketDistributor.sendToPlayer(player, ElementRollPayload.refused(race, count, previous, reroll.message()));
            return new Result(data.toNbt(player.registryAccess()), reroll.message());
        }

        // Creative players keep their charge.
        if (!player.isCreative())
            setVirtualCount(data, "item:element_reroll", Math.max(0, count - 1));

        RerollService.Outcome outcome = reroll.outcome();
        // The pending roll keeps the race, result, rarity id, seed and previous id, so
        // decideElementRoll can rebuild the outcome later.
        BleachInventoryData.PendingElementRoll pending = new BleachInventoryData.PendingElementRoll(race,
                outcome.resultId(), outcome.rarity().id(), outcome.seed(), previous);
        data.setPendingElementRoll(pending);
        PacketDistributor.sendToPlayer(player, rollPayload(pending, getVirtualCount(data, "item:element_reroll"), false));
        return saveAndResult(player, data, "Element Reroll used: decide on the roll.");
    }

    /**
     * Builds the client payload from a pending roll. The message field is empty, and resumed marks
     * a resend.
     */
    private static ElementRollPayload rollPayload(BleachInventoryData.PendingElementRoll pending, int rerollsLeft, boolean resumed) {
        return new ElementRollPayload(pending.race(), bagLabId(pending.race(), pending.elementId()),
                pending.rarity(), pending.seed(), rerollsLeft, pending.previousId(), "", resumed);
    }

    private static String elementRollRace(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // Defaults to shinigami when the player variables are missing.
        return variables == null ? "shinigami" : ElementRollPayload.labRace(variables.Race, variables.Rank, variables.ArrancarStage);
    }

    private static String currentElementLabId(ServerPlayer player, String race) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null)
            return "";

        String current = switch (race) {
            // Quincy count a Schrift only once it is unlocked; hollows use their Resurreccion and
            // every other race its Shikai.
            case "quincy" -> variables.Schrift ? variables.CurrentSchrift : "";
            case "hollow" -> variables.CurrentResurreccion;
            default -> variables.CurrentShikai;
        };
        return ElementRollPayload.labId(race, current);
    }

    /* ---------- Schrift spirit weapons ---------- */

    private static Result rerollQuincySpiritWeapon(ServerPlayer player, BleachInventoryData data, String contextRaw) {
        Result locked = weaponLockResult(player, data);
        if (locked != null)
            return locked;

        // A context of melee, after trimming and lower-casing, picks the melee reroll. Anything
        // else, including empty, rerolls the ranged weapon.
        String context = contextRaw == null ? "" : contextRaw.trim().toLowerCase(Locale.ROOT);
        if ("melee".equals(context))
            return rerollQuincyMeleeSpiritWeapon(player, data);
        return rerollQuincyRangedSpiritWeapon(player, data);
    }

    private static Result rerollQuincyRangedSpiritWeapon(ServerPlayer player, BleachInventoryData data) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        if (!"quincy".equals(getPlayerRace(vars))) return new Result(data.toNbt(player.registryAccess()), "Ranged weapon rerolls are Quincy-only.");
        // The dedicated spirit reroll is used when any is held, otherwise one Zanpakuto
        // customization reroll.
        String tokenKey = spiritRerollTokenKey(data);
        int count = getVirtualCount(data, tokenKey);
        // Creative players may roll with none held and are not charged.
        if (!player.isCreative() && count < 1) return new Result(data.toNbt(player.registryAccess()), "No spirit weapon rerolls available.");
        QuincySpiritWeaponOutcome picked = pickDifferentSpiritWeapon(QUINCY_RANGED_SPIRIT_WEAPON_POOL, data.getWeaponSlot(), data.getOffhandWeaponSlot());
        Item pickedItem = BuiltInRegistries.ITEM.getValue(picked.mainItemId());
        if (pickedItem == null || pickedItem == Items.AIR) return new Result(data.toNbt(player.registryAccess()), "Missing ranged weapon item: " + picked.mainItemId() + ".");
        // Charged only after the item lookup succeeds, so a missing item costs nothing.
        if (!player.isCreative()) setVirtualCount(data, tokenKey, count - 1);
        ItemStack newWeapon = bindOwner(player, new ItemStack(pickedItem));
        data.setWeaponSlot(newWeapon.copy());
        // Akimbo outcomes put a second bound glock in the offhand; any other outcome empties it.
        data.setOffhandWeaponSlot(picked.akimbo() ? bindOwner(player, newWeapon.copy()) : ItemStack.EMPTY);
        vars.QuincySpecialStoredWeaponNBT = "";
        vars.syncPlayerVariables(player);
        syncLiveDrawnWeapon(player, newWeapon);
        Result out = saveAndResult(player, data, picked.akimbo() ? "Akimbo ranged weapon rerolled." : "Ranged weapon rerolled.");
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        return out;
    }

    private static Result rerollQuincyMeleeSpiritWeapon(ServerPlayer player, BleachInventoryData data) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        if (!"quincy".equals(getPlayerRace(vars))) return new Result(data.toNbt(player.registryAccess()), "Melee weapon rerolls are Quincy-only.");
        // A current Schrift of d refuses with the locked message. cleanElementId strips quotes and
        // case before the comparison.
        if ("d".equals(cleanElementId(vars.CurrentSchrift))) return new Result(data.toNbt(player.registryAccess()), "Deathdealing melee weapon is locked.");
        String tokenKey = spiritRerollTokenKey(data);
        int count = getVirtualCount(data, tokenKey);
        if (!player.isCreative() && count < 1) return new Result(data.toNbt(player.registryAccess()), "No spirit weapon rerolls available.");
        QuincySpiritWeaponOutcome picked = pickDifferentSpiritWeapon(QUINCY_MELEE_SPIRIT_WEAPON_POOL, data.getWeaponSlot(), data.getOffhandWeaponSlot());
        Item pickedItem = BuiltInRegistries.ITEM.getValue(picked.mainItemId());
        if (pickedItem == null || pickedItem == Items.AIR) return new Result(data.toNbt(player.registryAccess()), "Missing melee weapon item: " + picked.mainItemId() + ".");
        ItemStack currentWeapon = data.getWeaponSlot();
        // Remember the ranged weapon so it can be swapped back later.
        if (isRangedQuincySpiritWeapon(currentWeapon)) vars.QuincySpecialStoredWeaponNBT = serializeSpiritWeaponSwapState(player, currentWeapon, data.getOffhandWeaponSlot());
        // Charged after the ranged state is stored and the item lookup succeeds.
        if (!player.isCreative()) setVirtualCount(data, tokenKey, count - 1);
        ItemStack newWeapon = bindOwner(player, new ItemStack(pickedItem));
        data.setWeaponSlot(newWeapon.copy());
        // Melee outcomes use the main slot only, so the offhand is cleared.
        data.setOffhandWeaponSlot(ItemStack.EMPTY);
        vars.syncPlayerVariables(player);
        syncLiveDrawnWeapon(player, newWeapon);
        Result out = saveAndResult(player, data, "Melee weapon rerolled.");
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        return out;
    }

    /**
     * Mends equipped gear when any damage stage is recorded. It costs one needle outside creative.
     */
    private static Result useReishiSewingNeedle(ServerPlayer player, BleachInventoryData data, String itemKey) {
        BleachcraftModVariables.PlayerVariables pv = BleachcraftModVariables.get(player);
        if (pv == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        if (pv.GearDamageStages == null || pv.GearDamageStages.isEmpty()) return new Result(data.toNbt(player.registryAccess()), "Equipped gear is not damaged.");
        int count = getVirtualCount(data, itemKey);
        if (!player.isCreative() && count < 1) return new Result(data.toNbt(player.registryAccess()), "No Reishi Sewing Needles available.");
        GearDamageEvents.mend(player, pv);
        pv.syncPlayerVariables(player);
        if (!player.isCreative()) setVirtualCount(data, itemKey, count - 1);
        return saveAndResult(player, data, "Repaired equipped damaged gear.");
    }

    /**
     * Unlocks one character slot in the world's saved slot data. A read-only store or an already
     * full set refuses without spending the item.
     */
    private static Result useCharacterSlot(ServerPlayer player, BleachInventoryData data, String itemId) {
        int count = getVirtualCount(data, itemId);
        if (count < 1) {
            return new Result(data.toNbt(player.registryAccess()), "No character slots to use.");
        }
        CharacterSlotsSavedData slotData = CharacterSlotsSavedData.get(player.level());
        if (slotData.isReadOnly()) {
            return new Result(data.toNbt(player.registryAccess()), "Character slots cannot be changed right now.");
        }
        CharacterSlotsSavedData.PlayerSlots slots = slotData.getOrCreate(player.getUUID());
        if (!slots.unlockSlot()) {
            return new Result(data.toNbt(player.registryAccess()), "You already have the most character slots (24).");
        }
        // markChanged flags the world data for saving, separate from the inventory save below.
        slotData.markChanged();
        if (!player.isCreative()) {
            setVirtualCount(data, itemId, count - 1);
        }
        return saveAndResult(player, data, "Character slot unlocked. You now have " + slots.capacity() + " slots.");
    }

    /**
     * SoulItems.useVirtual reports how many were crushed, and outside creative the stored count
     * drops by that many. Every message is empty, leaving the text to that service.
     */
    private static Result useSoulItem(ServerPlayer player, BleachInventoryData data, SoulItemTier tier,
            boolean wholeStack) {
        String itemId = tier.virtualKey();
        int count = getVirtualCount(data, itemId);
        if (count < 1) return new Result(data.toNbt(player.registryAccess()), "No " + tier.displayName() + " to use.");
        SoulItems.Crush crush =
                SoulItems.useVirtual(player, tier, count, wholeStack);
        if (crush.count() <= 0) {
            return new Result(data.toNbt(player.registryAccess()), "");
        }
        if (!player.isCreative()) setVirtualCount(data, itemId, count - crush.count());
        return saveAndResult(player, data, "");
    }

    private static Result useHogyokuProgression(ServerPlayer player, BleachInventoryData data) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        if (!isShinigami(vars)) return new Result(data.toNbt(player.registryAccess()), "Hogyoku progression can only be used by Shinigami.");
        // Fragments are read before either step. Lesser Vizard costs 3 while Vizard is not yet
        // unlocked, and True Vizard costs 10 at tier 1.
        int fragments = getVirtualCount(data, "progression:hogyoku_fragment");
        if (!vars.VizardUnlocked) {
            if (fragments < 3) return new Result(data.toNbt(player.registryAccess()), "Need 3 Hogyoku fragments (have " + fragments + ").");
            consumeHogyokuFragments(data, 3);
            VizardSystem.unlockLesserVizard(player);
            return saveAndResult(player, data, "Unlocked Lesser Vizard with 3 Hogyoku fragments.");
        }
        // After unlocking, any tier other than 1 has no further step.
        int tier = (int) vars.VizardTier;
        if (tier == 1) {
            if (fragments < 10) return new Result(data.toNbt(player.registryAccess()), "Need 10 Hogyoku fragments (have " + fragments + ").");
            consumeHogyokuFragments(data, 10);
            VizardSystem.unlockTrueVizard(player);
            return saveAndResult(player, data, "Unlocked True Vizard with 10 Hogyoku fragments.");
        }
        return new Result(data.toNbt(player.registryAccess()), "No Hogyoku upgrade available right now.");
    }

    /**
     * Refused inside the inner world; the first use asks for a second within 6 seconds, which spends
     * one and rolls a new world from {@link InnerWorldPool}, revealed on the client.
     */
    private static Result useInnerWorldReroll(ServerPlayer player, BleachInventoryData data, String itemId) {
        // The no-charges and active-inner-world refusals come before the confirmation, so neither
        // of them arms it.
        int count = getVirtualCount(data, itemId);
        if (count < 1) return new Result(data.toNbt(player.registryAccess()), "No inner world rerolls available.");
        if (InnerWorldVisits.active(player)) return new Result(data.toNbt(player.registryAccess()), "Leave your inner world first.");
        long now = player.level().getGameTime();
        // Example at game time 1000: a missing value reads as 0, which is below 1000, so the
        // window is set to 1120, 120 ticks or six seconds at 20 ticks per second. A use at 1100
        // goes ahead; a use at 1121 arms the window again.
        if (player.getPersistentData().getLongOr(INNER_WORLD_CONFIRM_UNTIL, 0L) < now) {
            player.getPersistentData().putLong(INNER_WORLD_CONFIRM_UNTIL, now + 120L);
            return new Result(data.toNbt(player.registryAccess()), "Use again within 6 seconds to roll a new inner world.");
        }
        // Cleared before rolling, so after a failed roll two fresh uses are needed.
        player.getPersistentData().remove(INNER_WORLD_CONFIRM_UNTIL);
        InnerWorldPool.World world = InnerWorldPool.roll(player);
        if (world == null) return new Result(data.toNbt(player.registryAccess()), "No inner world is in the game yet.");
        // Spent even for creative players, unlike the other tokens in this class.
        setVirtualCount(data, itemId, count - 1);
        PacketDistributor.sendToPlayer(player, InnerWorldRevealPayload.of(world));
        return saveAndResult(player, data, "Inner world rolled: " + world.name() + ".");
    }

    /**
     * Common success tail: save the data, mark the vanilla inventory changed so the open menu
     * resyncs, then build the snapshot with the editor section.
     */
    private static Result saveAndResult(ServerPlayer player, BleachInventoryData data, String message) {
        BleachInventoryStorage.save(player, data);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return resultWithEditorSnapshot(player, data, message, -1L);
    }

    /**
     * Returns a refusal carrying the lock reason when WeaponActionLockPolicy locks the player, or
     * null to continue. Nothing is saved.
     */
    private static Result weaponLockResult(ServerPlayer player, BleachInventoryData data) {
        return WeaponActionLockPolicy.isLocked(player)
                ? resultWithEditorSnapshot(player, data, WeaponActionLockPolicy.lockReason(player), -1L) : null;
    }

    /**
     * Refuses weapon slot swaps while WeaponDrawStateManager reports a drawn weapon; null means
     * continue.
     */
    private static Result drawnWeaponSwapResult(ServerPlayer player, BleachInventoryData data) {
        return WeaponDrawStateManager.isDrawn(player.getUUID())
                ? new Result(data.toNbt(player.registryAccess()), "Sheathe your weapon first.") : null;
    }

    /**
     * saveAndResult followed by a broadcast of the weapon slot to the player and to those tracking
     * them.
     */
    private static Result saveWeaponAndResult(ServerPlayer player, BleachInventoryData data, String message) {
        Result result = saveAndResult(player, data, message);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        return result;
    }

    /**
     * Non-null only for tiers that CustomZanpakutoData reports as element-locked; callers return
     * the text as the refusal.
     */
    static String elementLockedTierRefusal(ItemStack stack, String tier) {
        return CustomZanpakutoData.isElementLockedTier(stack, tier)
                ? "Zangetsu's Shikai and Bankai are fixed."
                : null;
    }

    /**
     * Changes the editable stack in place for the normalized tier.
     */
    @FunctionalInterface
    private interface ZanpakutoEdit {
        void apply(ItemStack stack, String tier);
    }

    /**
     * Shared pipeline for every Zanpakuto edit: weapon lock, tier unlock, editable sword, element
     * lock, optional locked-part shortcut, check, charge, edit, then a copy back to the slot, a
     * sync of any drawn copy and a broadcast. Refusals before the charge spend nothing.
     */
    private static Result applyZanpakutoEdit(ServerPlayer player, String tierRaw, int cost,
            ZanpakutoCheck check, String checkFailure, ZanpakutoEdit edit, String message, boolean finishLockedParts) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        Result locked = weaponLockResult(player, data);
        if (locked != null) return locked;
        String tier = CustomZanpakutoData.normalizeTier(tierRaw);
        if (!canEditZanpakutoTier(player, tier)) return new Result(data.toNbt(player.registryAccess()), "That Zanpakuto tier is not editable yet.");
        ItemStack editable = ensureEditableCustomZanpakuto(player, data, null);
        if (editable.isEmpty()) return new Result(data.toNbt(player.registryAccess()), "No editable sealed Zanpakuto in your sheathe slot.");
        String elementLock = elementLockedTierRefusal(editable, tier);
        if (elementLock != null) return new Result(data.toNbt(player.registryAccess()), elementLock);
        // For swords whose release parts are preset-locked, the locks are reapplied and saved
        // before the check or charge, so the call is free.
        if (finishLockedParts && CustomZanpakutoData.isReleasePartPresetLocked(editable, tier)) {
            return finishLockedZanpakutoPartReroll(player, data, editable);
        }
        if (check != null && !check.test(editable, tier)) return new Result(data.toNbt(player.registryAccess()), checkFailure);
        // Cost 0 skips charging. The refusal wording names the cost when more than one reroll is
        // needed.
        if (cost > 0 && !consumeZanpakutoReroll(player, data, cost)) {
            return new Result(data.toNbt(player.registryAccess()),
                    cost > 1 ? "Need " + cost + " Zanpakuto customization rerolls." : "No Zanpakuto customization rerolls available.");
        }
        // The edit changes editable in place, and the slot then receives a copy.
        edit.apply(editable, tier);
        data.setWeaponSlot(editable.copy());
        syncLiveDrawnWeapon(player, editable);
        return saveWeaponAndResult(player, data, message);
    }

    /**
     * Returns the stack to edit. A custom sword is normalized in place, the slot gets a copy, and
     * the original is returned for the caller to edit and copy back. A sealed registry weapon is
     * rebuilt as a custom sword whose element comes from the weapon, then the fallback, then none,
     * keeping the old owner binding or binding the player.
     */
    private static ItemStack ensureEditableCustomZanpakuto(ServerPlayer player, BleachInventoryData data, String fallbackElementRaw) {
        if (player == null || data == null) return ItemStack.EMPTY;
        ItemStack weapon = data.getWeaponSlot();
        if (weapon.isEmpty()) return ItemStack.EMPTY;
        String fallbackElement = CustomZanpakutoData.normalizeElementId(fallbackElementRaw);
        if (CustomZanpakutoData.isCustomItem(weapon)) {
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            CustomZanpakutoData.migrateAndNormalize(weapon, fallbackElement, getPlayerRace(variables));
            data.setWeaponSlot(weapon.copy());
            return weapon;
        }
        // Convert a registry sealed weapon into an editable custom Zanpakuto.
        String derived = CustomZanpakutoData.deriveElementFromWeaponRegistry(weapon);
        // Only bleachcraft zanpakuto_ items and asauchi_zangetsu with a derivable element are
        // converted; anything else yields empty.
        if (derived == null || derived.isEmpty() || !isSealedLikeWeapon(weapon)) return ItemStack.EMPTY;
        Item customItem = BleachItems.ZANPAKUTO_CUSTOM.get();
        if (customItem == null || customItem == Items.AIR) return ItemStack.EMPTY;
        ItemStack custom = new ItemStack(customItem);
        String element = CustomZanpakutoData.normalizeElementId(derived);
        if (element.isEmpty()) element = fallbackElement;
        if (element.isEmpty()) element = "none";
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        CustomZanpakutoData.migrateAndNormalize(custom, element, getPlayerRace(variables));
        if (!copyOwnerBinding(weapon, custom)) {
            bindOwner(player, custom);
        }
        data.setWeaponSlot(custom.copy());
        return custom;
    }

    private static boolean isSealedLikeWeapon(ItemStack stack) {
        return isSealedLikeWeaponId(BleachInventoryWhitelist.itemId(stack));
    }

    /**
     * bleachcraft:zanpakuto_foo and bleachcraft:asauchi_zangetsu pass, while ids in any other
     * namespace never do.
     */
    static boolean isSealedLikeWeaponId(Identifier itemId) {
        if (itemId == null || !"bleachcraft".equals(itemId.getNamespace())) return false;
        String path = itemId.getPath().toLowerCase(Locale.ROOT);
        return path.startsWith("zanpakuto_") || "asauchi_zangetsu".equals(path);
    }

    private static boolean consumeZanpakutoReroll(ServerPlayer player, BleachInventoryData data) {
        return consumeZanpakutoReroll(player, data, 1);
    }

    private static boolean consumeZanpakutoReroll(ServerPlayer player, BleachInventoryData data, int amount) {
        return consumeZanpakutoReroll(player != null && player.isCreative(), data, amount);
    }

    /**
     * All or nothing: amounts below 1 cost 1, and with 2 stored and a cost of 3 it returns false
     * and leaves 2. Creative is always free.
     */
    static boolean consumeZanpakutoReroll(boolean creative, BleachInventoryData data, int amount) {
        if (creative) return true;
        int cost = Math.max(1, amount);
        int count = getVirtualCount(data, "item:zanpakuto_customization_reroll");
        if (count < cost) return false;
        setVirtualCount(data, "item:zanpakuto_customization_reroll", count - cost);
        return true;
    }

    /**
     * Reapplies the element preset locks and saves without charging.
     */
    private static Result finishLockedZanpakutoPartReroll(ServerPlayer player, BleachInventoryData data, ItemStack editable) {
        CustomZanpakutoData.enforceElementPresetLocks(editable);
        data.setWeaponSlot(editable.copy());
        syncLiveDrawnWeapon(player, editable);
        return saveWeaponAndResult(player, data, "Sakanade release parts are locked to Sakanade presets.");
    }

    /**
     * Shinigami need Shikai unlocked or a current Shikai element. Hollows and Arrancar need stage
     * 1 or higher and a current Resurreccion. Every other race, Quincy included, is refused.
     */
    private static boolean canUseZanpakutoEditor(String race, BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null || race == null) return false;
        race = race.toLowerCase(Locale.ROOT);
        if ("shinigami".equals(race)) {
            String current = CustomZanpakutoData.normalizeElementId(variables.CurrentShikai);
            return variables.Shikai || !current.isEmpty();
        }
        if ("arrancar".equals(race) || "hollow".equals(race)) {
            String current = CustomZanpakutoData.normalizeElementId(variables.CurrentResurreccion);
            return variables.ArrancarStage >= 1.0D && !current.isEmpty();
        }
        return false;
    }

    private static boolean canEditZanpakutoTier(ServerPlayer player, String tierRaw) {
        if (player == null) return false;
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        return variables != null && canEditZanpakutoTier(variables, getPlayerRace(variables), tierRaw);
    }

    /**
     * sealed follows the editor gate; shikai and bankai belong to Shinigami, and res and bankai to
     * hollows and Arrancar. Any other pair of tier and race is not editable, so a Shinigami asking
     * for res gets false.
     */
    private static boolean canEditZanpakutoTier(BleachcraftModVariables.PlayerVariables variables, String race,
            String tierRaw) {
        if (variables == null || race == null) return false;
        String tier = CustomZanpakutoData.normalizeTier(tierRaw);
        race = race.toLowerCase(Locale.ROOT);
        if ("sealed".equals(tier)) return canUseZanpakutoEditor(race, variables);
        if ("shinigami".equals(race)) {
            if ("shikai".equals(tier)) {
                String current = CustomZanpakutoData.normalizeElementId(variables.CurrentShikai);
                return variables.Shikai || !current.isEmpty();
            }
            if ("bankai".equals(tier)) return variables.ModeUnlocked;
        }
        if ("arrancar".equals(race) || "hollow".equals(race)) {
            if ("res".equals(tier)) {
                String current = CustomZanpakutoData.normalizeElementId(variables.CurrentResurreccion);
                return (variables.Resurreccion || variables.ArrancarStage >= 1.0D) && !current.isEmpty();
            }
            if ("bankai".equals(tier)) return variables.ModeUnlocked;
        }
        return false;
    }

    /**
     * Costs one Zanpakuto customization reroll. The neutral flag uses CustomZanpakutoData's
     * neutral color roll instead of the full range.
     */
    private static Result rerollSheatheColor(ServerPlayer player, boolean neutral, boolean accessory) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (appearance == null || variables == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unable to read sheathe data.");
        }
        if (!canUseSheatheCustomization(variables)) {
            return new Result(data.toNbt(player.registryAccess()), "Sheathe customization is locked.");
        }
        String race = getPlayerRace(variables);
        if (isQuincyRace(race) && hasFixedQuincyGunStow(data)) {
            return new Result(data.toNbt(player.registryAccess()), "Gun stow customization is locked.");
        }
        if (accessory && !sheatheSupportsAccessory(appearance.SheatheType, race)) {
            return new Result(data.toNbt(player.registryAccess()), "This sheathe has no accessory color.");
        }
        if (!consumeZanpakutoReroll(player, data)) {
            return new Result(data.toNbt(player.registryAccess()), "No Zanpakuto customization rerolls available.");
        }
        int color = neutral ? CustomZanpakutoData.randomNeutralColorRGB() : CustomZanpakutoData.randomAllColorRGB();
        if (accessory) {
            setSheatheAccessoryColor(appearance, color);
        } else {
            setSheatheBaseColor(appearance, color);
            // Sheathes without an accessory keep the accessory color in step with the base.
            if (!sheatheSupportsAccessory(appearance.SheatheType, race)) {
                setSheatheAccessoryColor(appearance, color);
            }
        }
        appearance.syncAppearance(player);
        String colorKind = neutral ? "neutral " : "";
        return saveAndResult(player, data, accessory
                ? "Rerolled " + colorKind + "sheathe accessory color."
                : "Rerolled " + colorKind + "sheathe base color.");
    }

    /**
     * Snaps sheathe type and layout to what the race and weapon allow. For Quincy, a base sheathe
     * becomes askin when the Askin bow is equipped. Other races take the registry's resolved
     * definition, and a null result leaves appearance untouched.
     */
    private static void normalizeSheatheForCurrentWeapon(ServerPlayer player, BleachInventoryData data) {
        if (player == null || data == null) {
            return;
        }
        AppearanceVariables appearance = AppearanceVariables.get(player);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (appearance == null || variables == null || !canUseSheatheCustomization(variables)) {
            return;
        }

        String race = getPlayerRace(variables);
        if (isQuincyRace(race)) {
            if ("base".equals(SheatheAppearancePolicy.normalizeType(appearance.SheatheType)) && "bow_spirit_askin".equals(itemPathOf(data.getWeaponSlot()))) {
                appearance.SheatheType = "askin";
            }
            appearance.SheatheType = normalizeSheatheTypeForRace(appearance.SheatheType, race);
            appearance.SheatheLayout = SheatheAppearancePolicy.normalizeLayoutForRace(appearance.SheatheLayout, race, appearance.SheatheType);
            appearance.syncAppearance(player);
            return;
        }

        SheatheRegistry.Definition resolved = SheatheRegistry.resolveForContext(appearance.SheatheType, appearance.SheatheLayout, race, data.getWeaponSlot());
        if (resolved == null) {
            return;
        }

        appearance.SheatheType = resolved.getId();
        appearance.SheatheLayout = resolved.getLayout();
        appearance.syncAppearance(player);
    }

    /**
     * Uses the normalized race and the trimmed rank; null variables deny.
     */
    private static boolean canUseSheatheCustomization(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null)
            return false;
        return SheatheAppearancePolicy.canUseSheatheCustomization(getPlayerRace(variables), getPlayerRank(variables));
    }

    private static boolean isQuincyRace(String race) {
        return SheatheAppearancePolicy.isQuincyRace(race);
    }

    private static String normalizeSheatheTypeForRace(String rawType, String race) {
        return SheatheAppearancePolicy.normalizeTypeForRace(rawType, race);
    }

    private static String layoutForSheatheType(String type) {
        SheatheRegistry.Definition definition = SheatheRegistry.get(type);
        return definition == null ? "waist" : definition.getLayout();
    }

    /**
     * Quincy have an accessory tint only on the askin sheathe; other races ask the registry
     * definition.
     */
    private static boolean sheatheSupportsAccessory(String type, String race) {
        if (isQuincyRace(race)) {
            return "askin".equals(normalizeSheatheTypeForRace(type, race));
        }
        SheatheRegistry.Definition definition = SheatheRegistry.get(normalizeSheatheTypeForRace(type, race));
        return definition != null && definition.supportsAccessoryTint();
    }

    private static boolean hasFixedQuincyGunStow(BleachInventoryData data) {
        return data != null && isFixedQuincyGunStowWeapon(data.getWeaponSlot());
    }

    /**
     * Item path for bleachcraft items, and empty for any other namespace.
     */
    private static String itemPathOf(ItemStack stack) {
        Identifier id = BleachInventoryWhitelist.itemId(stack);
        return id != null && "bleachcraft".equals(id.getNamespace()) ? id.getPath() : "";
    }

    /**
     * Any bleachcraft gun_quincy_ item locks Quincy stow customization.
     */
    private static boolean isFixedQuincyGunStowWeapon(ItemStack stack) {
        Identifier id = BleachInventoryWhitelist.itemId(stack);
        if (id == null || !"bleachcraft".equals(id.getNamespace())) {
            return false;
        }
        return id.getPath().toLowerCase(Locale.ROOT).startsWith("gun_quincy_");
    }

    /**
     * Splits a 24-bit RGB value into the base channels.
     */
    private static void setSheatheBaseColor(AppearanceVariables appearance, int color) {
        if (appearance == null) {
            return;
        }
        appearance.SheatheBaseR = (color >> 16) & 0xFF;
        appearance.SheatheBaseG = (color >> 8) & 0xFF;
        appearance.SheatheBaseB = color & 0xFF;
    }

    /**
     * Also copies the color into the wrap channels, so setting the accessory color overrides any
     * wrap color set before.
     */
    private static void setSheatheAccessoryColor(AppearanceVariables appearance, int color) {
        if (appearance == null) {
            return;
        }
        appearance.SheatheHighlightR = (color >> 16) & 0xFF;
        appearance.SheatheHighlightG = (color >> 8) & 0xFF;
        appearance.SheatheHighlightB = color & 0xFF;
        appearance.SheatheWrapR = appearance.SheatheHighlightR;
        appearance.SheatheWrapG = appearance.SheatheHighlightG;
        appearance.SheatheWrapB = appearance.SheatheHighlightB;
    }

    private static String nextFromPool(String[] pool, String current) {
        if (pool == null || pool.length == 0) {
            return "";
        }
        String normalizedCurrent = current == null ? "" : current.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].equals(normalizedCurrent)) {
                return pool[(i + 1) % pool.length];
            }
        }
        return pool[0];
    }

    /**
     * Example: back katana becomes Back Katana, and runs of spaces collapse to one.
     */
    private static String titleCase(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        String[] parts = raw.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return out.toString();
    }

    /**
     * Requires the Hollow or Arrancar race plus a Demi-Hollow, Adjuchas or Beast Hollow rank.
     */
    private static boolean canUseHollowEditor(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null) {
            return false;
        }
        String race = getPlayerRace(variables);
        if (!"hollow".equalsIgnoreCase(race) && !"arrancar".equalsIgnoreCase(race)) {
            return false;
        }
        return isEditableHollowEditorRank(variables);
    }

    private static boolean isEditableHollowEditorRank(BleachcraftModVariables.PlayerVariables variables) {
        // normalizeToken strips surrounding quotes and case, so a quoted Adjuchas rank still
        // matches.
        String rank = normalizeToken(getPlayerRank(variables));
        return "demi-hollow".equals(rank) || "adjuchas".equals(rank) || isBeastHollowRank(variables);
    }

    private static boolean isAdjuchasRank(BleachcraftModVariables.PlayerVariables variables) {
        return "adjuchas".equals(normalizeToken(getPlayerRank(variables)));
    }

    /**
     * Compares rank indexes, so any rank name that RankData maps to Beast Hollow's index counts.
     */
    private static boolean isBeastHollowRank(BleachcraftModVariables.PlayerVariables variables) {
        return RankData.getRankIndex("hollow", getPlayerRank(variables)) == RankData.getRankIndex("hollow", "Beast Hollow");
    }

    private static String getPlayerRank(BleachcraftModVariables.PlayerVariables variables) {
        return variables == null || variables.Rank == null ? "" : variables.Rank.trim();
    }

    /**
     * Hollow edits spend the character customization reroll, not the Zanpakuto one; creative is
     * free.
     */
    private static boolean consumeHollowReroll(ServerPlayer player, BleachInventoryData data) {
        if (player != null && player.isCreative()) {
            return true;
        }
        int count = getVirtualCount(data, "item:character_customization_reroll");
        if (count < 1) {
            return false;
        }
        setVirtualCount(data, "item:character_customization_reroll", count - 1);
        return true;
    }

    /**
     * Example: a vibrant pick of (205, 76, 74) comes back with each channel moved by up to 28 and
     * clamped to 0..255.
     */
    private static int[] rollHollowPaletteColor() {
        boolean pickNeutral = ThreadLocalRandom.current().nextDouble() < 0.55D;
        int[][] palette = pickNeutral ? HOLLOW_COLOR_NEUTRAL : HOLLOW_COLOR_VIBRANT;
        int[] base = palette[ThreadLocalRandom.current().nextInt(palette.length)];
        int variance = pickNeutral ? 18 : 28;
        return new int[]{jitterColor(base[0], variance), jitterColor(base[1], variance), jitterColor(base[2], variance)};
    }

    private static int jitterColor(int value, int variance) {
        // nextInt(2v+1) - v spans -v..v inclusive; 250 with a variance of 28 can reach 278, which
        // is clamped to 255.
        return Math.max(0, Math.min(255, value + ThreadLocalRandom.current().nextInt((variance * 2) + 1) - variance));
    }

    /**
     * Adjuchas recolor any channel, with out-of-range channels falling back to 1, and the
     * adjuchas_panther form recolors the eyes instead. Lower ranks need the spider form.
     */
    private static Result rerollHollowSpiderColorChannel(ServerPlayer player, int channel) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (!canUseHollowEditor(variables)) {
            return new Result(data.toNbt(player.registryAccess()), "Hollow editor unlocks at Demi-Hollow.");
        }
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unable to read appearance data.");
        }
        if (!consumeHollowReroll(player, data)) {
            return new Result(data.toNbt(player.registryAccess()), "No character rerolls available.");
        }

        String formType = normalizeHollowFormType(appearance.HollowFormType);
        if (isAdjuchasRank(variables)) {
            int[] color = rollHollowPaletteColor();
            if ("adjuchas_panther".equals(formType)) {
                appearance.EyeR = color[0];
                appearance.EyeG = color[1];
                appearance.EyeB = color[2];
                appearance.syncAppearance(player);
                return saveAndResult(player, data, "Rerolled panther eye color.");
            }
            int resolvedChannel = channel >= 1 && channel <= 3 ? channel : 1;
            setHollowColorChannel(appearance, resolvedChannel, color);
            appearance.syncAppearance(player);
            return saveAndResult(player, data, "Rerolled Adjuchas color " + resolvedChannel + ".");
        }

        if (!"spider".equals(formType)) {
            return new Result(data.toNbt(player.registryAccess()), "Spider colors require Spider hollow type.");
        }

        int[] color = rollHollowPaletteColor();
        setHollowColorChannel(appearance, channel, color);
        appearance.syncAppearance(player);
        return saveAndResult(player, data, "Rerolled spider color " + channel + ".");
    }

    /**
     * Channels other than 1 to 3 change nothing.
     */
    private static void setHollowColorChannel(AppearanceVariables appearance, int channel, int[] rgb) {
        if (appearance == null || rgb == null || rgb.length < 3) {
            return;
        }
        switch (channel) {
            case 1 -> {
                appearance.HollowColor1R = rgb[0];
                appearance.HollowColor1G = rgb[1];
                appearance.HollowColor1B = rgb[2];
            }
            case 2 -> {
                appearance.HollowColor2R = rgb[0];
                appearance.HollowColor2G = rgb[1];
                appearance.HollowColor2B = rgb[2];
            }
            case 3 -> {
                appearance.HollowColor3R = rgb[0];
                appearance.HollowColor3G = rgb[1];
                appearance.HollowColor3B = rgb[2];
            }
            default -> {
            }
        }
    }

    /**
     * Treats all-zero channels as unset. Arm and body get palette colors; color 1 copies the arm
     * and color 2 the body, so a player with arm (110, 110, 110) starts with that same color 1.
     * Color 3 always rolls.
     */
    private static void ensureHollowDefaults(AppearanceVariables appearance) {
        if (appearance == null) {
            return;
        }
        appearance.HollowFormType = normalizeHollowFormType(appearance.HollowFormType);
        double armR = appearance.HollowArmR;
        double armG = appearance.HollowArmG;
        double armB = appearance.HollowArmB;
        if (armR <= 0.0D && armG <= 0.0D && armB <= 0.0D) {
            int[] color = rollHollowPaletteColor();
            appearance.HollowArmR = color[0];
            appearance.HollowArmG = color[1];
            appearance.HollowArmB = color[2];
            armR = color[0];
            armG = color[1];
            armB = color[2];
        }
        double bodyR = appearance.HollowBodyR;
        double bodyG = appearance.HollowBodyG;
        double bodyB = appearance.HollowBodyB;
        if (bodyR <= 0.0D && bodyG <= 0.0D && bodyB <= 0.0D) {
            int[] color = rollHollowPaletteColor();
            appearance.HollowBodyR = color[0];
            appearance.HollowBodyG = color[1];
            appearance.HollowBodyB = color[2];
            bodyR = color[0];
            bodyG = color[1];
            bodyB = color[2];
        }
        if (appearance.HollowColor1R <= 0.0D && appearance.HollowColor1G <= 0.0D && appearance.HollowColor1B <= 0.0D) {
            int[] color = armR > 0.0D || armG > 0.0D || armB > 0.0D ? new int[]{(int) armR, (int) armG, (int) armB} : rollHollowPaletteColor();
            appearance.HollowColor1R = color[0];
            appearance.HollowColor1G = color[1];
            appearance.HollowColor1B = color[2];
        }
        if (appearance.HollowColor2R <= 0.0D && appearance.HollowColor2G <= 0.0D && appearance.HollowColor2B <= 0.0D) {
            int[] color = bodyR > 0.0D || bodyG > 0.0D || bodyB > 0.0D ? new int[]{(int) bodyR, (int) bodyG, (int) bodyB} : rollHollowPaletteColor();
            appearance.HollowColor2R = color[0];
            appearance.HollowColor2G = color[1];
            appearance.HollowColor2B = color[2];
        }
        if (appearance.HollowColor3R <= 0.0D && appearance.HollowColor3G <= 0.0D && appearance.HollowColor3B <= 0.0D) {
            int[] color = rollHollowPaletteColor();
            appearance.HollowColor3R = color[0];
            appearance.HollowColor3G = color[1];
            appearance.HollowColor3B = color[2];
        }
    }

    /**
     * Up to 16 random draws look for a form different from the current one. If all of them match,
     * the first different entry in pool order is used, and a pool of identical forms returns its
     * first entry.
     */
    private static String rollDifferentHollowType(String[] pool, String currentType) {
        if (pool == null || pool.length == 0) {
            return "beast_mindless";
        }
        String current = normalizeHollowFormType(currentType);
        if (pool.length == 1) {
            return pool[0];
        }
        for (int i = 0; i < 16; i++) {
            String candidate = pool[ThreadLocalRandom.current().nextInt(pool.length)];
            if (!normalizeHollowFormType(candidate).equals(current)) {
                return candidate;
            }
        }
        for (String candidate : pool) {
            if (!normalizeHollowFormType(candidate).equals(current)) {
                return candidate;
            }
        }
        return pool[0];
    }

    private static String normalizeHollowFormType(String raw) {
        return HollowFormTypes.normalize(raw);
    }

    private static String capitalizeToken(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    /**
     * Trims, strips one surrounding pair of double quotes, then lower-cases.
     */
    private static String normalizeToken(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Removes the whole stored count, not one.
     */
    private static Result deleteVirtualItem(ServerPlayer player, BleachInventoryData data, String key) {
        String itemId = canonicalVirtualItemId(key);
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid item key.");
        }
        int current = Math.max(0, data.getVirtualItems().getOrDefault(itemId, 0));
        if (current < 1) {
            return new Result(data.toNbt(player.registryAccess()), "You don't have any of that item.");
        }
        data.getVirtualItems().remove(itemId);
        return saveAndResult(player, data, "Deleted " + current + "x " + itemId + ".");
    }

    /**
     * Deletes every stored stack of the item and reports the combined count.
     */
    private static Result deletePhysicalItem(ServerPlayer player, BleachInventoryData data, String key) {
        Identifier itemId = BleachInventoryWhitelist.parseItemId(key);
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid item key.");
        }
        int removed = 0;
        Iterator<ItemStack> iterator = data.getPhysicalItems().iterator();
        while (iterator.hasNext()) {
            ItemStack stored = iterator.next();
            if (stored == null || stored.isEmpty()) {
                iterator.remove();
                continue;
            }
            Identifier storedId = BleachInventoryWhitelist.itemId(stored);
            if (!itemId.equals(storedId)) {
                continue;
            }
            removed += stored.getCount();
            iterator.remove();
        }
        if (removed == 0) {
            return new Result(data.toNbt(player.registryAccess()), "No stored items found for " + itemId + ".");
        }
        return saveAndResult(player, data, "Deleted " + removed + "x " + itemId + ".");
    }

    /**
     * Removes the whole owned count; equipped copies are not affected.
     */
    private static Result deleteOwnedGear(ServerPlayer player, BleachInventoryData data, String key) {
        String gearId = normalizeGearIdValue(key);
        if (gearId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid gear key.");
        }
        String virtualKey = "gear:" + gearId;
        int current = Math.max(0, data.getVirtualItems().getOrDefault(virtualKey, 0));
        if (current < 1) {
            return new Result(data.toNbt(player.registryAccess()), "You don't own that gear piece.");
        }
        data.getVirtualItems().remove(virtualKey);
        return saveAndResult(player, data, "Deleted " + current + "x " + gearId + ".");
    }

    /**
     * Prefers the dedicated spirit reroll and falls back to the Zanpakuto key; the caller checks
     * the count of whichever key comes back.
     */
    private static String spiritRerollTokenKey(BleachInventoryData data) {
        if (getVirtualCount(data, "item:spirit_weapon_reroll") > 0) {
            return "item:spirit_weapon_reroll";
        }
        return "item:zanpakuto_customization_reroll";
    }

    /**
     * Counts the entries that do not match what is held, then picks one of them uniformly. Holding
     * a single glock excludes only index 8, so the akimbo pair stays among nine candidates. When
     * every entry matches, any entry may come back.
     */
    private static QuincySpiritWeaponOutcome pickDifferentSpiritWeapon(QuincySpiritWeaponOutcome[] pool, ItemStack currentWeapon, ItemStack currentOffhandWeapon) {
        if (pool == null || pool.length == 0) {
            return new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_default"), false);
        }
        int candidateCount = 0;
        for (QuincySpiritWeaponOutcome candidate : pool) {
            if (candidate == null) {
                continue;
            }
            if (!candidate.matches(currentWeapon, currentOffhandWeapon)) {
                candidateCount++;
            }
        }
        if (candidateCount <= 0) {
            return pool[ThreadLocalRandom.current().nextInt(pool.length)];
        }
        int pick = ThreadLocalRandom.current().nextInt(candidateCount);
        for (QuincySpiritWeaponOutcome candidate : pool) {
            if (candidate == null || candidate.matches(currentWeapon, currentOffhandWeapon)) {
                continue;
            }
            if (pick-- == 0) {
                return candidate;
            }
        }
        return pool[ThreadLocalRandom.current().nextInt(pool.length)];
    }

    private static boolean isItem(ItemStack stack, Identifier itemId) {
        return itemId != null && itemId.equals(BleachInventoryWhitelist.itemId(stack));
    }

    /**
     * Tests the path only, without a namespace check.
     */
    private static boolean isRangedQuincySpiritWeapon(ItemStack stack) {
        Identifier id = BleachInventoryWhitelist.itemId(stack);
        if (id == null) {
            return false;
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.contains("bow_spirit") || path.startsWith("gun_quincy_");
    }

    private static boolean isAkimboQuincyGlock(ItemStack main, ItemStack offhand) {
        return isItem(main, QUINCY_GLOCK_ID) && isItem(offhand, QUINCY_GLOCK_ID);
    }

    /**
     * Writes the owner id and name into the stack in place and returns it. Empty stacks are
     * returned untouched.
     */
    private static ItemStack bindOwner(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        CustomZanpakutoData.putCustomString(stack, "bc_owner_uuid", player.getUUID().toString());
        CustomZanpakutoData.putCustomString(stack, "bc_owner_name", player.getName().getString());
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * Copies the owner id, and the name when present. It returns false when the source has no
     * owner, so the caller binds the player instead.
     */
    static boolean copyOwnerBinding(ItemStack source, ItemStack target) {
        if (source == null || source.isEmpty() || target == null || target.isEmpty()) {
            return false;
        }
        String ownerUuid = CustomZanpakutoData.getCustomString(source, "bc_owner_uuid");
        if (ownerUuid.isBlank()) {
            return false;
        }
        CustomZanpakutoData.putCustomString(target, "bc_owner_uuid", ownerUuid);
        String ownerName = CustomZanpakutoData.getCustomString(source, "bc_owner_name");
        if (!ownerName.isBlank()) {
            CustomZanpakutoData.putCustomString(target, "bc_owner_name", ownerName);
        }
        return true;
    }

    private static void syncLiveDrawnWeapon(ServerPlayer player, ItemStack weapon) {
        if (player == null || weapon == null || weapon.isEmpty() || !WeaponDrawStateManager.isDrawn(player.getUUID())) {
            return;
        }
        syncLiveDrawnWeapon(player.getUUID(), weapon, player.getInventory().getSelectedSlot());
    }

    /**
     * Only replaces a weapon that is already drawn, keeping its slot, or using fallbackSlot when
     * the draw state reports none.
     */
    static void syncLiveDrawnWeapon(UUID playerId, ItemStack weapon, int fallbackSlot) {
        if (playerId == null || weapon == null || weapon.isEmpty() || !WeaponDrawStateManager.isDrawn(playerId))
            return;
        int slot = WeaponDrawStateManager.getDrawnSlot(playerId);
        WeaponDrawStateManager.setDrawn(playerId, weapon.copy(), slot >= 0 ? slot : fallbackSlot);
    }

    /**
     * Saves the main and offhand stacks as an SNBT string under the keys main and offhand; the
     * result is empty when neither is present.
     */
    private static String serializeSpiritWeaponSwapState(ServerPlayer player, ItemStack main, ItemStack offhand) {
        CompoundTag tag = new CompoundTag();
        if (player == null)
            return "";
        if (main != null && !main.isEmpty())
            tag.put("main", stackToTag(player.registryAccess(), main));
        if (offhand != null && !offhand.isEmpty())
            tag.put("offhand", stackToTag(player.registryAccess(), offhand));
        return tag.isEmpty() ? "" : tag.toString();
    }

    /**
     * Encodes with registry context so item components serialize; an encoding failure becomes an
     * empty tag.
     */
    private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
        if (stack == null || stack.isEmpty() || registries == null)
            return new CompoundTag();
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
        return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
    }

    /**
     * Never drops below zero: it removes the smaller of amount and the stored count.
     */
    private static void consumeHogyokuFragments(BleachInventoryData data, int amount) {
        int fragments = getVirtualCount(data, "progression:hogyoku_fragment");
        setVirtualCount(data, "progression:hogyoku_fragment", fragments - Math.min(Math.max(0, amount), fragments));
    }

    private static boolean isShinigami(BleachcraftModVariables.PlayerVariables vars) {
        return "shinigami".equals(getPlayerRace(vars));
    }

    /**
     * Null data or a blank key reads 0, and a negative stored value reads 0.
     */
    private static int getVirtualCount(BleachInventoryData data, String itemId) {
        if (data == null || itemId == null || itemId.isEmpty())
            return 0;
        return Math.max(0, data.getVirtualItems().getOrDefault(itemId, 0));
    }

    /**
     * Counts of 0 or less remove the key, so this path never stores a non-positive count.
     */
    private static void setVirtualCount(BleachInventoryData data, String itemId, int count) {
        if (data == null || itemId == null || itemId.isEmpty())
            return;
        if (count <= 0)
            data.getVirtualItems().remove(itemId);
        else
            data.getVirtualItems().put(itemId, count);
    }

    /**
     * The item id as text, or unknown when it cannot be resolved.
     */
    private static String safeItemId(ItemStack stack) {
        Identifier id = BleachInventoryWhitelist.itemId(stack);
        return id == null ? "unknown" : id.toString();
    }

    /**
     * Resolution order: explicit aliases, then every known key with or without its prefix, then
     * the wearable catalog, and otherwise the normalized string itself. Example: Color Reroll
     * becomes color_reroll and then item:character_customization_reroll.
     */
    private static String canonicalVirtualItemId(String raw) {
        String normalized = normalizeVirtualItemId(raw);
        if (normalized == null) {
            return null;
        }
        if (matchesVirtualKey(normalized, "item:color_reroll", "color_reroll")) {
            return "item:character_customization_reroll";
        }
        if (matchesVirtualKey(normalized, "item:zanpakuto_reroll", "zanpakuto_reroll")
                || "zanpakuto_customization".equals(normalized)
                || matchesVirtualKey(normalized, "item:zanpakuto_customization_reroll", "zanpakuto_customization_reroll")) {
            return "item:zanpakuto_customization_reroll";
        }
        if ("element_bag".equals(normalized) || "item:element_bag".equals(normalized)) {
            return "item:element_bag";
        }
        if ("element_bag_storage".equals(normalized) || "item:element_bag_storage".equals(normalized)) {
            return "item:element_bag_storage";
        }
        for (String key : BleachInventoryKeys.ALL_KNOWN_VIRTUAL_KEYS) {
            if (matchesVirtualKey(normalized, key, virtualKeyTail(key))) {
                return key;
            }
        }
        String wearableKey = BleachWearableCatalog.canonicalKey(normalized);
        if (wearableKey != null) {
            return wearableKey;
        }
        return normalized;
    }

    /**
     * Trims, lower-cases and turns hyphens and spaces into underscores; blank input gives null.
     */
    private static String normalizeVirtualItemId(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed.replace('-', '_').replace(' ', '_');
    }

    private static boolean matchesVirtualKey(String normalized, String key, String bareKey) {
        if (normalized == null) {
            return false;
        }
        return normalized.equals(key) || normalized.equals(bareKey);
    }

    /**
     * Returns the text after the first colon, so item:clan_reroll gives clan_reroll. With no
     * colon, or nothing after it, the key comes back unchanged.
     */
    private static String virtualKeyTail(String key) {
        if (key == null) {
            return "";
        }
        int index = key.indexOf(':');
        return index >= 0 && index + 1 < key.length() ? key.substring(index + 1) : key;
    }

    public static boolean isOutfit(String gearId) {
        return BleachWearableCatalog.isOutfit(gearId);
    }

    /**
     * Builds the string kept in appearance GearType: slots| followed by slot=id pairs joined by
     * semicolons, with the outfit first under the torso and legs ids, then the other slots in
     * head, face, torso, outer torso, back, legs order. Slots blocked by an outfit are skipped,
     * and the result is empty when nothing is worn.
     */
    public static String resolveLegacyGearTypeValue(BleachInventoryData data) {
        if (data == null) {
            return "";
        }
        String[] orderedSlots = {
                SLOT_HEAD,
                SLOT_FACE,
                SLOT_TORSO,
                SLOT_TORSO_OUTER,
                SLOT_BACK,
                SLOT_LEGS
        };
        StringBuilder builder = new StringBuilder();
        String outfit = normalizeGearIdValue(data.getOutfitEquipped());
        if (outfit != null && !outfit.isEmpty()) {
            builder.append(SLOT_TORSO).append('=').append(outfit);
            builder.append(';').append(SLOT_LEGS).append('=').append(outfit);
        }
        for (String slot : orderedSlots) {
            if (outfit != null && !outfit.isEmpty() && !ALLOWED_WITH_OUTFIT.contains(slot)) {
                continue;
            }
            String gear = normalizeGearIdValue(data.getGearSlots().get(slot));
            if (gear == null || gear.isEmpty()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(';');
            }
            builder.append(slot).append('=').append(gear);
        }
        return builder.isEmpty() ? "" : "slots|" + builder;
    }

    /**
     * Writes the resolved string and syncs appearance only when it differs from the stored value.
     */
    private static void syncLegacyGearType(ServerPlayer player, BleachInventoryData data) {
        if (player == null) {
            return;
        }
        String resolved = resolveLegacyGearTypeValue(data);
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance != null && !resolved.equals(appearance.GearType)) {
            appearance.GearType = resolved;
            appearance.syncAppearance(player);
        }
    }

    public static void syncWardrobeAppearance(ServerPlayer player, BleachInventoryData data) {
        syncLegacyGearType(player, data);
    }

    /**
     * Maps any spelling that Slot.from accepts to a valid piece slot id; the outfit slot and
     * unknown names give null.
     */
    private static String normalizeSlot(String raw) {
        BleachWearableCatalog.Slot slot = BleachWearableCatalog.Slot.from(raw);
        return slot != null && slot != BleachWearableCatalog.Slot.OUTFIT && VALID_SLOTS.contains(slot.id())
                ? slot.id()
                : null;
    }

    private static String normalizeGearIdValue(String raw) {
        return BleachWearableCatalog.canonicalId(raw);
    }

    private static boolean isOutfitBlockingSlot(BleachInventoryData data, String slot) {
        String outfit = data == null ? null : normalizeGearIdValue(data.getOutfitEquipped());
        return outfit != null && !outfit.isEmpty() && !ALLOWED_WITH_OUTFIT.contains(slot);
    }

    /**
     * Credits blocked pieces back to ownership. Slots are collected first and removed after the
     * loop, because removing entries while iterating the entry set would throw.
     */
    private static void unequipGearBlockedByOutfit(BleachInventoryData data) {
        if (data == null) {
            return;
        }
        List<String> blockedSlots = new ArrayList<>();
        for (Map.Entry<String, String> entry : data.getGearSlots().entrySet()) {
            String slot = normalizeSlot(entry.getKey());
            String gear = normalizeGearIdValue(entry.getValue());
            if (slot == null || ALLOWED_WITH_OUTFIT.contains(slot) || gear == null || gear.isEmpty()) {
                continue;
            }
            setVirtualCount(data, "gear:" + gear, getVirtualCount(data, "gear:" + gear) + 1);
            blockedSlots.add(slot);
        }
        for (String slot : blockedSlots) {
            data.getGearSlots().remove(slot);
        }
    }

    private static String requiredSlotForGear(String gearId) {
        BleachWearableCatalog.Slot slot = BleachWearableCatalog.requiredSlot(gearId);
        return slot == null || slot == BleachWearableCatalog.Slot.OUTFIT ? null : slot.id();
    }

    private static String normalizeGearIdAlias(String gearId) {
        String canonical = BleachWearableCatalog.canonicalId(gearId);
        return canonical == null ? "" : canonical;
    }

    /**
     * Iterates a copy of the counts while editing the live map. A key that maps to a single
     * canonical id already equal to itself is kept; otherwise the key is removed and its count
     * added to each id it names. Example: a key naming two pieces with a count of 2 gives 2 of
     * each.
     */
    private static boolean reconcileOwnedWearables(BleachInventoryData data) {
        Map<String, Integer> original = new LinkedHashMap<>(data.getVirtualItems());
        boolean changed = false;
        for (Map.Entry<String, Integer> entry : original.entrySet()) {
            String rawKey = entry.getKey();
            int count = Math.max(0, entry.getValue() == null ? 0 : entry.getValue());
            List<String> equippedIds = BleachWearableCatalog.canonicalEquippedIds(rawKey);
            if (equippedIds.isEmpty()) {
                continue;
            }
            String canonicalKey = equippedIds.size() == 1 ? "gear:" + equippedIds.getFirst() : null;
            if (canonicalKey != null && canonicalKey.equals(rawKey)) {
                continue;
            }
            data.getVirtualItems().remove(rawKey);
            for (String id : equippedIds) {
                addOwnedWearable(data, id, count);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Rebuilds the equipped slots from canonical ids. The outfit field may resolve to an outfit or
     * to pieces, pieces stored in any slot move to their required slot, outfits found in slots
     * become the outfit, and collisions are credited back. Unrecognized entries are kept
     * unchanged.
     */
    private static boolean reconcileEquippedWearables(BleachInventoryData data) {
        Map<String, String> originalSlots = new LinkedHashMap<>(data.getGearSlots());
        String originalOutfit = data.getOutfitEquipped() == null ? "" : data.getOutfitEquipped();
        Map<String, String> canonicalSlots = new LinkedHashMap<>();
        Map<String, String> unknownSlots = new LinkedHashMap<>();
        String canonicalOutfit = null;
        Set<String> encounteredMisplacedOutfits = new LinkedHashSet<>();
        List<String> outfitIds = BleachWearableCatalog.canonicalEquippedIds(originalOutfit);
        if (outfitIds.size() == 1 && BleachWearableCatalog.isOutfit(outfitIds.getFirst())) {
            canonicalOutfit = outfitIds.getFirst();
        } else if (!outfitIds.isEmpty()) {
            for (String id : outfitIds) {
                putMigratedPiece(data, canonicalSlots, id);
            }
        }
        for (Map.Entry<String, String> entry : originalSlots.entrySet()) {
            BleachWearableCatalog.Slot persistedSlot = BleachWearableCatalog.Slot.from(entry.getKey());
            List<String> ids = BleachWearableCatalog.canonicalEquippedIds(entry.getValue());
            if (persistedSlot == null || ids.isEmpty()) {
                unknownSlots.put(entry.getKey(), entry.getValue());
                continue;
            }
            for (String id : ids) {
                if (BleachWearableCatalog.isOutfit(id)) {
                    // Repeated copies of the same outfit across slots count only once.
                    if (!encounteredMisplacedOutfits.add(id)) {
                        continue;
                    }
                    if (canonicalOutfit == null) {
                        canonicalOutfit = id;
                    } else if (!canonicalOutfit.equals(id)) {
                        addOwnedWearable(data, id, 1);
                    }
                    continue;
                }
                putMigratedPiece(data, canonicalSlots, id);
            }
        }
        // An outfit blocks torso and legs, so pieces that ended up there go back to owned counts.
        if (canonicalOutfit != null) {
            returnBlockedSlotToOwnership(data, canonicalSlots, SLOT_TORSO);
            returnBlockedSlotToOwnership(data, canonicalSlots, SLOT_LEGS);
        }
        Map<String, String> reconciledSlots = new LinkedHashMap<>(unknownSlots);
        reconciledSlots.putAll(canonicalSlots);
        // An outfit value that resolves to nothing is kept as stored, while one that resolved into
        // pieces is cleared.
        String reconciledOutfit = canonicalOutfit != null
                ? canonicalOutfit
                : outfitIds.isEmpty() && !originalOutfit.isBlank() ? originalOutfit : "";
        // Writes back only when the slots or the outfit differ, so the return value reports real
        // changes.
        boolean changed = !originalSlots.equals(reconciledSlots) || !originalOutfit.equals(reconciledOutfit);
        if (changed) {
            data.getGearSlots().clear();
            data.getGearSlots().putAll(reconciledSlots);
            data.setOutfitEquipped(reconciledOutfit);
        }
        return changed;
    }

    /**
     * Places a piece in its required slot. A different piece already there is credited back, and
     * the same id placed twice credits the duplicate. Outfits and unknown ids are ignored.
     */
    private static void putMigratedPiece(BleachInventoryData data, Map<String, String> slots, String id) {
        BleachWearableCatalog.Slot slot = BleachWearableCatalog.requiredSlot(id);
        if (slot == null || slot == BleachWearableCatalog.Slot.OUTFIT) {
            return;
        }
        String displaced = slots.put(slot.id(), id);
        if (displaced != null && !displaced.equals(id)) {
            addOwnedWearable(data, displaced, 1);
        } else if (displaced != null) {
            addOwnedWearable(data, id, 1);
        }
    }

    private static void returnBlockedSlotToOwnership(BleachInventoryData data, Map<String, String> slots, String slot) {
        String displaced = slots.remove(slot);
        if (displaced != null) {
            addOwnedWearable(data, displaced, 1);
        }
    }

    /**
     * Adds to the canonical wearable key, saturating at Integer.MAX_VALUE. Unknown ids and
     * non-positive amounts do nothing.
     */
    private static void addOwnedWearable(BleachInventoryData data, String rawId, int amount) {
        String key = BleachWearableCatalog.canonicalKey(rawId);
        if (key == null || amount <= 0) {
            return;
        }
        int current = Math.max(0, data.getVirtualItems().getOrDefault(key, 0));
        long next = (long) current + amount;
        data.getVirtualItems().put(key, (int) Math.min(Integer.MAX_VALUE, next));
    }

    /**
     * Adopts the element of a custom weapon as the current element. Quincy players and weapons
     * without an element are skipped.
     */
    private static void syncCurrentElementFromCustomWeapon(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return;
        }
        if (!CustomZanpakutoData.isCustomItem(stack) && !CustomZanpakutoData.isCustomEncoded(stack)) {
            return;
        }
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) {
            return;
        }
        String race = getPlayerRace(vars);
        if (race != null && "quincy".equalsIgnoreCase(race.trim())) {
            return;
        }
        String elementId = CustomZanpakutoData.normalizeElementId(CustomZanpakutoData.getElementId(stack));
        if (elementId.isEmpty()) {
            return;
        }
        setCurrentElementId(vars, race, elementId);
        vars.syncPlayerVariables(player);
    }

    /**
     * Order matters: a race naming vizard counts as shinigami before hollow is tested, and
     * arrancar is checked before hollow. Example: Soul Reaper contains soul and maps to shinigami;
     * unmatched names come back lower-cased.
     */
    private static String getPlayerRace(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null || variables.Race == null) {
            return "";
        }
        String race = variables.Race.trim().toLowerCase(Locale.ROOT);
        if (race.contains("vizard")) {
            return "shinigami";
        }
        if (race.contains("arrancar")) {
            return "arrancar";
        }
        if (race.contains("hollow")) {
            return "hollow";
        }
        if (race.contains("quincy")) {
            return "quincy";
        }
        if (race.contains("shinigami") || race.contains("soul")) {
            return "shinigami";
        }
        return race;
    }

    /**
     * Quotes and case are stripped, and unknown races give an empty id.
     */
    private static String getCurrentElementId(BleachcraftModVariables.PlayerVariables variables, String race) {
        if (variables == null || race == null) {
            return "";
        }
        return switch (race.toLowerCase(Locale.ROOT)) {
            case "shinigami" -> cleanElementId(variables.CurrentShikai);
            case "quincy" -> cleanElementId(variables.CurrentSchrift);
            case "arrancar", "hollow" -> cleanElementId(variables.CurrentResurreccion);
            default -> "";
        };
    }

    /**
     * Hollow and Arrancar share the Resurreccion field; any other race is ignored.
     */
    private static void setCurrentElementId(BleachcraftModVariables.PlayerVariables variables, String race, String elementId) {
        if (variables == null || race == null || elementId == null) {
            return;
        }
        // An empty element is stored as a quoted empty string
        String value = elementId.isEmpty() ? "\"\"" : elementId;
        switch (race.toLowerCase(Locale.ROOT)) {
            case "shinigami" -> variables.CurrentShikai = value;
            case "quincy" -> variables.CurrentSchrift = value;
            case "hollow", "arrancar" -> variables.CurrentResurreccion = value;
            default -> {
            }
        }
    }

    /**
     * Example: a quoted Ice with spaces becomes ice, and the quoted empty string written by
     * setCurrentElementId becomes empty.
     */
    private static String cleanElementId(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the option after the current id, wrapping at the end. An unknown current id gives
     * the first option, and an empty list gives null.
     */
    private static SheatheRegistry.Definition nextSheatheDefinition(List<SheatheRegistry.Definition> options, String current) {
        if (options == null || options.isEmpty()) {
            return null;
        }
        String normalized = SheatheRegistry.normalizeId(current);
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getId().equals(normalized)) {
                return options.get((i + 1) % options.size());
            }
        }
        return options.get(0);
    }
}
