/*
 * Turns a player's live state, or a weapon-editor preview, into an immutable
 * SheathedWeaponRenderSnapshot describing what sheath or stowed weapon to draw. capture reads the
 * player's variables, appearance and client weapon-slot state into a PreviewOverride, and
 * capturePreview then checks in order the transformation suppression, race and rank before
 * branching into the Quincy or the zanpakuto path. The Quincy path builds a list of stow parts
 * from the active weapon and any stored alternates. The zanpakuto path resolves a sheath
 * definition and the blade visuals to embed in it. Item stacks are copied on entry to and exit
 * from the records, so a snapshot never shares stacks with its caller.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import com.geckolib.util.RenderUtil;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.data.SheatheAppearancePolicy;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.inventory.WeaponEditorSnapshot;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.mcreator.bleachcraft.zanpakuto.ReleasedKatanaVisuals;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class SheathedWeaponSnapshotExtractor {
    private SheathedWeaponSnapshotExtractor() {}

    /**
     * A null player yields a hidden snapshot with an all-zero UUID and entity id -1. Without
     * appearance data, the type "base", layout "waist" and three fixed packed colours are used.
     * Without mod variables, race and rank are empty, no alternates are parsed and no suppression
     * applies.
     */
    public static SheathedWeaponRenderSnapshot capture(AbstractClientPlayer player) {
        if (player == null) {
            return SheathedWeaponRenderSnapshot.hidden(new UUID(0L, 0L), -1,
                    SheathedWeaponRenderSnapshot.Suppression.NO_SUPPORTED_WEAPON);
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        AppearanceVariables appearance = AppearanceVariables.get(player);
        ItemStack weapon = WeaponSlotClientState.getWeapon(player.getId());
        ItemStack offhand = WeaponSlotClientState.getOffhandWeapon(player.getId());
        boolean drawn = WeaponSlotClientState.isDrawn(player.getId());
        PreviewOverride input = new PreviewOverride(
                weapon, offhand, drawn,
                appearance == null ? "base" : appearance.SheatheType,
                appearance == null ? "waist" : appearance.SheatheLayout,
                appearance == null ? 0x3A312C : rgb(appearance.SheatheBaseR, appearance.SheatheBaseG,
                        appearance.SheatheBaseB),
                appearance == null ? 0xB6A988 : rgb(appearance.SheatheHighlightR,
                        appearance.SheatheHighlightG, appearance.SheatheHighlightB),
                appearance == null ? 0x221D1A : rgb(appearance.SheatheWrapR,
                        appearance.SheatheWrapG, appearance.SheatheWrapB),
                variables == null ? "" : variables.Race,
                variables == null ? "" : variables.Rank,
                parseAlternates(player.registryAccess(), variables),
                suppressionFor(variables));
        return capturePreview(player, input);
    }

    /**
     * A null override falls back to capture; that call builds a non-null override and comes back
     * here, so it cannot loop. Suppression is tested first, so an active transformation hides the
     * sheath even when the weapon would be supported. Hollow and arrancar races below the
     * "Arrancar" rank are hidden as non-humanoid, and every other race that is neither shinigami
     * nor Quincy gets NO_SUPPORTED_WEAPON.
     */
    public static SheathedWeaponRenderSnapshot capturePreview(AbstractClientPlayer player,
            PreviewOverride override) {
        if (player == null || override == null) return capture(player);
        if (override.suppression() != SheathedWeaponRenderSnapshot.Suppression.NONE) {
            return SheathedWeaponRenderSnapshot.hidden(player.getUUID(), player.getId(), override.suppression());
        }
        String race = SheatheAppearancePolicy.normalizeRace(override.race());
        if (("hollow".equals(race) || "arrancar".equals(race))
                && !RankData.isAtOrAbove("hollow", override.rank(), "Arrancar")) {
            return SheathedWeaponRenderSnapshot.hidden(player.getUUID(), player.getId(),
                    SheathedWeaponRenderSnapshot.Suppression.NONHUMANOID_HOLLOW);
        }
        if (!"shinigami".equals(race) && !"hollow".equals(race) && !"arrancar".equals(race)
                && !SheatheAppearancePolicy.isQuincyRace(race)) {
            return SheathedWeaponRenderSnapshot.hidden(player.getUUID(), player.getId(),
                    SheathedWeaponRenderSnapshot.Suppression.NO_SUPPORTED_WEAPON);
        }
        // copy also turns a null or empty stack into ItemStack.EMPTY, so later isEmpty checks need
        // no null guard.
        ItemStack weapon = copy(override.weapon());
        ItemStack offhand = copy(override.offhand());
        // The type is normalised first because layout normalisation takes the normalised type as
        // input.
        String type = SheatheAppearancePolicy.normalizeTypeForRace(override.sheatheType(), race);
        String layout = SheatheAppearancePolicy.normalizeLayoutForRace(override.sheatheLayout(), race, type);
        if (SheatheAppearancePolicy.isQuincyRace(race)) {
            // An unsheathed Quincy bow forces the type "none", which captureQuincy hands to the
            // stow resolver and later uses to report NONE_SELECTED when no parts remain.
            if (SheatheRegistry.isUnsheathedQuincyBow(weapon)) type = "none";
            return captureQuincy(player, override, weapon, offhand, type, layout, race);
        }
        return captureZanpakuto(player, override, weapon, type, layout, race);
    }

    /**
     * Race, sheath type, layout and colours come from the editor snapshot, while rank still comes
     * from the live player variables. Suppression is always NONE here, so transformation state
     * never hides an editor preview.
     */
    public static SheathedWeaponRenderSnapshot capturePreview(AbstractClientPlayer player,
            WeaponEditorSnapshot editorSnapshot, boolean drawn) {
        if (editorSnapshot == null) return capture(player);
        BleachcraftModVariables.PlayerVariables variables = player == null ? null
                : BleachcraftModVariables.get(player);
        List<StoredAlternate> alternates = new ArrayList<>();
        if (!editorSnapshot.quincyAlternateWeapon().isEmpty()) {
            alternates.add(new StoredAlternate(editorSnapshot.quincyAlternateWeapon(),
                    editorSnapshot.quincyAlternateOffhand()));
        }
        // The stored Vollstandig bow is appended after the editor's Quincy alternate unless an
        // alternate with the same main and offhand item ids is already listed.
        if (player != null && variables != null) {
            StoredAlternate vollstandig = parseAlternate(player.registryAccess(),
                    variables.StoredVollstandigBowNBT);
            if (!vollstandig.main().isEmpty() && !containsAlternate(alternates, vollstandig)) {
                alternates.add(vollstandig);
            }
        }
        return capturePreview(player, new PreviewOverride(
                editorSnapshot.weapon(), editorSnapshot.offhand(), drawn,
                editorSnapshot.sheathType(), editorSnapshot.sheathLayout(),
                editorSnapshot.sheathBaseRgb(), editorSnapshot.sheathHighlightRgb(),
                editorSnapshot.sheathWrapRgb(), editorSnapshot.race(),
                variables == null ? "" : variables.Rank,
                alternates, SheathedWeaponRenderSnapshot.Suppression.NONE));
    }

    public static SheathedWeaponRenderSnapshot capturePreview(AbstractClientPlayer player,
            WeaponEditorSnapshot editorSnapshot) {
        return capturePreview(player, editorSnapshot, false);
    }

    /**
     * The active weapon becomes a slot only while it is not drawn. Stored alternates become slots
     * whether drawn or not, flagged as alternates rather than the active weapon. Each resolved
     * part that names an anchored item is matched back to a real stack, by item id, so that
     * stack's render state can be captured.
     */
    private static SheathedWeaponRenderSnapshot captureQuincy(AbstractClientPlayer player,
            PreviewOverride override, ItemStack weapon, ItemStack offhand, String type, String layout,
            String race) {
        List<QuincyStowRenderPolicy.Slot> slots = new ArrayList<>();
        if (!override.drawn() && !weapon.isEmpty()) {
            slots.add(new QuincyStowRenderPolicy.Slot(
                    itemId(weapon), itemId(offhand), true, false));
        }
        for (StoredAlternate alternate : override.actualAlternates()) {
            if (alternate == null || alternate.main().isEmpty()) continue;
            slots.add(new QuincyStowRenderPolicy.Slot(
                    itemId(alternate.main()), itemId(alternate.offhand()), false, true));
        }
        List<SheathedWeaponRenderSnapshot.QuincyPart> parts = new ArrayList<>();
        for (QuincyStowRenderPolicy.Part part : QuincyStowRenderPolicy.resolve(slots, type)) {
            ItemStackRenderState anchored = null;
            if (part.anchoredItem() != null) {
                ItemStack actual = findStack(part.anchoredItem(), weapon, override.actualAlternates());
                if (!actual.isEmpty()) anchored = itemState(actual, player);
            }
            // Default bow parts also carry a reiatsu material built from the player's appearance
            // profile, a world light anchor keyed by the player's UUID, and the squared distance
            // from the player to the camera, which is 0.0 while the camera is not yet initialised.
            if (part.kind() == QuincyStowRenderPolicy.Kind.DEFAULT_BOW) {
                ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
                        ReiatsuShaderDescriptor.defaultSpiritBow(),
                        ReiatsuProfileSnapshot.capture(AppearanceVariables.get(player)),
                        49151);
                Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
                double distance = camera.isInitialized()
                        ? player.position().distanceToSqr(camera.position()) : 0.0;
                parts.add(new SheathedWeaponRenderSnapshot.QuincyPart(part, anchored, material,
                        ReiatsuLightAnchor.world(player.position(),
                                "spirit_bow/" + player.getUUID() + "/stowed"),
                        distance));
            } else {
                parts.add(new SheathedWeaponRenderSnapshot.QuincyPart(part, anchored));
            }
        }
        // With no parts, a "none" type reports NONE_SELECTED so the caller can tell a deliberate
        // choice apart from an unsupported weapon.
        if (parts.isEmpty()) {
            return SheathedWeaponRenderSnapshot.hidden(player.getUUID(), player.getId(),
                    "none".equals(type)
                            ? SheathedWeaponRenderSnapshot.Suppression.NONE_SELECTED
                            : SheathedWeaponRenderSnapshot.Suppression.NO_SUPPORTED_WEAPON);
        }
        // The model, texture and root bone are left null or empty and accessory tint is on. The
        // Quincy visuals travel only in the parts list.
        return new SheathedWeaponRenderSnapshot(player.getUUID(), player.getId(),
                SheathedWeaponRenderSnapshot.Suppression.NONE, override.drawn(), race, type, layout,
                null, null, "", true, override.baseColor(), override.accessoryColor(),
                override.wrapColor(), null, null, null, parts);
    }

    /**
     * A "none" type is hidden outright only for NPC puppets. For players it still goes through
     * definition lookup, and an incomplete definition is reported as NONE_SELECTED.
     */
    private static SheathedWeaponRenderSnapshot captureZanpakuto(AbstractClientPlayer player,
            PreviewOverride override, ItemStack weapon, String type, String layout, String race) {
        if (weapon.isEmpty()) {
            return SheathedWeaponRenderSnapshot.hidden(player.getUUID(), player.getId(),
                    SheathedWeaponRenderSnapshot.Suppression.NO_SUPPORTED_WEAPON);
        }
        if ("none".equals(type) && HumanoidNpcPuppets.isPuppet(player)) {
            return SheathedWeaponRenderSnapshot.hidden(player.getUUID(), player.getId(),
                    SheathedWeaponRenderSnapshot.Suppression.NONE_SELECTED);
        }
        SheatheRegistry.Definition definition =
                SheatheRegistry.resolveForContext(type, layout, race, weapon);
        // A definition is usable only with a model, a texture and a non-empty root bone name. Any
        // gap hides the sheath.
        if (definition == null || definition.getModelLocation() == null
                || definition.getTextureLocation() == null || definition.getRootBoneName().isEmpty()) {
            return SheathedWeaponRenderSnapshot.hidden(player.getUUID(), player.getId(),
                    "none".equals(type)
                            ? SheathedWeaponRenderSnapshot.Suppression.NONE_SELECTED
                            : SheathedWeaponRenderSnapshot.Suppression.NO_SUPPORTED_WEAPON);
        }
        ZanpakutoVisualState embedded = null;
        ZanpakutoVisualState released = ReleasedKatanaVisuals.resolve(weapon);
        Identifier fixedId = null;
        ItemStackRenderState fixedState = null;
        // Custom zanpakuto embed released visuals when present, otherwise the sealed visual state.
        // Fixed items try released visuals, then the fixed-visual table, and a fixed sealed item
        // with neither is captured as a plain FIXED item render state instead.
        if (CustomZanpakutoData.isCustomItem(weapon) || CustomZanpakutoData.isCustomEncoded(weapon)) {
            embedded = released != null ? released : ZanpakutoVisualState.resolve(weapon, "sealed");
        } else {
            fixedId = itemId(weapon);
            embedded = released != null ? released : FixedZanpakutoVisuals.resolve(fixedId);
            if (embedded == null && FixedZanpakutoVisuals.isFixedSealed(fixedId)) fixedState = itemState(weapon, player);
        }
        // A weapon with no embedded state and no captured item state still renders an empty sheath
        // if isSupportedZanpakuto accepts it by id.
        if (embedded == null && fixedState == null && !isSupportedZanpakuto(weapon)) {
            return SheathedWeaponRenderSnapshot.hidden(player.getUUID(), player.getId(),
                    SheathedWeaponRenderSnapshot.Suppression.NO_SUPPORTED_WEAPON);
        }
        // Released visuals swap in the shikai sheath model, texture and "sheathe2" root bone, but
        // only while the blade is sheathed and the layout is not "back". For example, a released
        // blade on a waist layout that is not drawn uses the shikai assets. The same blade drawn,
        // or on a back layout, keeps the definition's own assets.
        boolean releasedSheath = released != null && !override.drawn()
                && !"back".equals(definition.getLayout());
        return new SheathedWeaponRenderSnapshot(player.getUUID(), player.getId(),
                SheathedWeaponRenderSnapshot.Suppression.NONE, override.drawn(), race,
                definition.getId(), definition.getLayout(),
                releasedSheath ? SheatheAssetCatalog.id("geo/shikai_sheathe_source.geo.json")
                        : definition.getModelLocation(),
                releasedSheath ? SheatheAssetCatalog.id("gear/shikai_sheathe.png")
                        : definition.getTextureLocation(),
                releasedSheath ? "sheathe2" : definition.getRootBoneName(),
                definition.supportsAccessoryTint(), override.baseColor(), override.accessoryColor(),
                override.wrapColor(), embedded, fixedId, fixedState, List.of());
    }

    /**
     * Accepts custom items, fixed sealed items, and any "bleachcraft" item whose path starts with
     * shikai_, bankai_ or resurreccion_ or ends with _res_weapon. For example,
     * bleachcraft:bankai_x passes, while an item outside that namespace with the same path does
     * not.
     */
    private static boolean isSupportedZanpakuto(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (CustomZanpakutoData.isCustomItem(stack) || CustomZanpakutoData.isCustomEncoded(stack)) return true;
        Identifier id = itemId(stack);
        if (FixedZanpakutoVisuals.isFixedSealed(id)) return true;
        if (id == null || !"bleachcraft".equals(id.getNamespace())) return false;
        String path = id.getPath();
        return path.startsWith("shikai_") || path.startsWith("bankai_")
                || path.startsWith("resurreccion_") || path.endsWith("_res_weapon");
    }

    /**
     * Flags are checked in a fixed priority: Los Lobos, then Pantera, then Tiburon. Any one of the
     * active, transforming or visuals flags triggers that override, so a player with both Los
     * Lobos and Pantera flags gets LOS_LOBOS_OVERRIDE.
     */
    private static SheathedWeaponRenderSnapshot.Suppression suppressionFor(
            BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null) return SheathedWeaponRenderSnapshot.Suppression.NONE;
        if (variables.LosLobosActive || variables.LosLobosTransforming
                || variables.LosLobosTransformVisuals) {
            return SheathedWeaponRenderSnapshot.Suppression.LOS_LOBOS_OVERRIDE;
        }
        if (variables.PanteraActive || variables.PanteraTransforming
                || variables.PanteraTransformVisuals) {
            return SheathedWeaponRenderSnapshot.Suppression.PANTERA_OVERRIDE;
        }
        if (variables.TiburonActive || variables.TiburonTransforming
                || variables.TiburonTransformVisuals) {
            return SheathedWeaponRenderSnapshot.Suppression.TIBURON_OVERRIDE;
        }
        return SheathedWeaponRenderSnapshot.Suppression.NONE;
    }

    /**
     * The special stored weapon is listed before the Vollstandig bow and empty results are
     * dropped. Unlike the editor path, no duplicate check is made. The result is unmodifiable.
     */
    private static List<StoredAlternate> parseAlternates(HolderLookup.Provider registries,
            BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null) return List.of();
        List<StoredAlternate> out = new ArrayList<>();
        StoredAlternate special = parseAlternate(registries, variables.QuincySpecialStoredWeaponNBT);
        if (!special.main().isEmpty()) out.add(special);
        StoredAlternate vollstandig = parseAlternate(registries, variables.StoredVollstandigBowNBT);
        if (!vollstandig.main().isEmpty()) out.add(vollstandig);
        return List.copyOf(out);
    }

    /**
     * Null, blank or a literal pair of double quotes means nothing is stored. A compound with a
     * "main" key is read as a main and offhand pair, and any other compound is read as a single
     * main stack. Any parse or decode exception collapses to EMPTY, so bad stored text only hides
     * the alternate.
     */
    private static StoredAlternate parseAlternate(HolderLookup.Provider registries, String raw) {
        String value = raw == null ? "" : raw.trim();
        if (registries == null || value.isEmpty() || "\"\"".equals(value)) return StoredAlternate.EMPTY;
        try {
            CompoundTag tag = TagParser.parseCompoundFully(value);
            if (tag.contains("main")) {
                return new StoredAlternate(
                        stackFromTag(registries, tag.getCompoundOrEmpty("main")),
                        stackFromTag(registries, tag.getCompoundOrEmpty("offhand")));
            }
            return new StoredAlternate(stackFromTag(registries, tag), ItemStack.EMPTY);
        } catch (Exception ignored) {
            return StoredAlternate.EMPTY;
        }
    }

    /**
     * Registry-aware ops are needed so item data that refers to registries can decode. A decode
     * error yields ItemStack.EMPTY rather than throwing. Callers guarantee that registries is
     * non-null.
     */
    private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return ItemStack.EMPTY;
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }

    /**
     * Returns null for an empty stack or when no item model resolver is available, and callers
     * treat null as "no item state". The render state is built from a copy in the FIXED display
     * context with the player as owner.
     */
    private static ItemStackRenderState itemState(ItemStack stack, AbstractClientPlayer player) {
        if (stack == null || stack.isEmpty()) return null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getItemModelResolver() == null) return null;
        return RenderUtil.createRenderStateForItem(stack.copy(), minecraft.getItemModelResolver(),
                ItemDisplayContext.FIXED, player);
    }

    /**
     * The active stack is checked first, then each alternate's main before its offhand, and the
     * first id match wins. A null id never matches, so the result is ItemStack.EMPTY.
     */
    private static ItemStack findStack(Identifier id, ItemStack active, List<StoredAlternate> alternates) {
        if (id != null && id.equals(itemId(active))) return active;
        for (StoredAlternate alternate : alternates) {
            if (id != null && id.equals(itemId(alternate.main()))) return alternate.main();
            if (id != null && id.equals(itemId(alternate.offhand()))) return alternate.offhand();
        }
        return ItemStack.EMPTY;
    }

    /**
     * Alternates are compared by the pair of item ids only, with empty slots counting as null, so
     * two stacks of the same item with different data count as the same alternate.
     */
    private static boolean containsAlternate(List<StoredAlternate> alternates, StoredAlternate candidate) {
        Identifier candidateMain = itemId(candidate.main());
        Identifier candidateOffhand = itemId(candidate.offhand());
        for (StoredAlternate alternate : alternates) {
            if (Objects.equals(candidateMain, itemId(alternate.main()))
                    && Objects.equals(candidateOffhand, itemId(alternate.offhand()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty or null stacks map to a null id, which the equality checks elsewhere rely on.
     */
    private static Identifier itemId(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
    }
    private static ItemStack copy(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }
    /**
     * Red fills bits 16 to 23, green bits 8 to 15 and blue bits 0 to 7 of the packed int.
     */
    private static int rgb(double red, double green, double blue) {
        return channel(red) << 16 | channel(green) << 8 | channel(blue);
    }
    /**
     * Clamps to the range 0 to 255 after rounding, and non-finite values give 0. For example,
     * 300.7 gives 255, -4 gives 0, NaN gives 0 and 127.5 rounds up to 128.
     */
    private static int channel(double value) {
        if (!Double.isFinite(value)) return 0;
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    /**
     * A pair of stowed main and offhand stacks. Both are copied on construction and on every read,
     * with null stored as EMPTY, so neither the caller nor the consumer can change the stored
     * stacks. EMPTY stands for "nothing stored".
     */
    public record StoredAlternate(ItemStack main, ItemStack offhand) {
        static final StoredAlternate EMPTY = new StoredAlternate(ItemStack.EMPTY, ItemStack.EMPTY);

        public StoredAlternate {
            main = copy(main);
            offhand = copy(offhand);
        }
        public ItemStack main() { return copy(main); }
        public ItemStack offhand() { return copy(offhand); }
    }

    /**
     * Every input that drives a snapshot. The compact constructor turns null strings into empty
     * strings, null stacks into EMPTY, a null alternate list into an empty list and a null
     * suppression into NONE. The alternate list is stored as an unmodifiable copy.
     */
    public record PreviewOverride(ItemStack weapon, ItemStack offhand, boolean drawn,
                                  String sheatheType, String sheatheLayout, int baseColor,
                                  int accessoryColor, int wrapColor, String race, String rank,
                                  List<StoredAlternate> actualAlternates,
                                  SheathedWeaponRenderSnapshot.Suppression suppression) {
        public PreviewOverride {
            weapon = copy(weapon);
            offhand = copy(offhand);
            sheatheType = sheatheType == null ? "" : sheatheType;
            sheatheLayout = sheatheLayout == null ? "" : sheatheLayout;
            race = race == null ? "" : race;
            rank = rank == null ? "" : rank;
            actualAlternates = actualAlternates == null ? List.of() : List.copyOf(actualAlternates);
            suppression = suppression == null
                    ? SheathedWeaponRenderSnapshot.Suppression.NONE : suppression;
        }

        /**
         * Returns fresh copies, so capture code can pass these stacks on without touching the
         * record's own.
         */
        public ItemStack weapon() { return copy(weapon); }
        public ItemStack offhand() { return copy(offhand); }
    }
}
