/*
 * Handles the Awaken key on the server, first letting race abilities (Visionary, Quincy
 * Vollstandig, the Arrancar resurrections) claim the press and otherwise stepping a shinigami-like
 * player's zanpakuto between its sealed, Shikai and Bankai forms. A press goes through
 * currentWeapon to find the stack, resolveStage and resolveStem to classify it, isBoundToPlayer to
 * check the owner, and then a stage handler that builds a replacement and installs it with
 * replaceWeapon. The handlers share the last press tick kept in the player's persistent data, the
 * stored weapon slot, the draw state and the synced player variables. Custom zanpakuto keep their
 * stage as a tier string on the stack, while the fixed weapons switch to a different registered
 * item and carry over the custom data.
 */
package net.mcreator.bleachcraft.server;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Server-side handler for the Awaken key.
 *
 * <ul>
 *   <li>Vanilla stage path: sealed -> shikai -> bankai, using the mapped items.</li>
 *   <li>Custom stage path: zanpakuto -> shikai -> bankai, stored as the tier of
 *       the custom zanpakuto stack.</li>
 * </ul>
 *
 * A double press without Shift returns Shikai to the sealed form. The mode meter
 * gates the Bankai release.
 */
public final class AwakenServerHandler {
    /**
     * itemPath only returns paths in this namespace, so items from any other namespace resolve to
     * Stage.NONE and are ignored.
     */
    private static final String MODID = "bleachcraft";
    /**
     * Owner tags read by isBoundToPlayer; the UUID decides when present, and the name is checked
     * only when the UUID tag is empty.
     */
    private static final String NBT_OWNER_UUID = "bc_owner_uuid";
    private static final String NBT_OWNER_NAME = "bc_owner_name";

    /**
     * Persistent-data key holding the game tick of the last handled press, which the double-press
     * checks compare against.
     */
    private static final String NBT_LAST_PRESS_TICK = "bc_awaken_last_press";
    /**
     * A second press counts as a double press when it comes at most this many ticks after the
     * stored one, e.g. last 100 and now 108 gives 8, which is accepted, while now 109 is ignored.
     */
    private static final int DOUBLE_PRESS_WINDOW_TICKS = 8;
    /**
     * Compared with the rounded mode meter, so 499.5 rounds to 500 and passes while 499.4 rounds
     * to 499 and is refused.
     */
    private static final int REQUIRED_BANKAI_METER = 500;

    /**
     * Shift flag sent with the current press, set only for the duration of one onAwakenPressed
     * call; null means no flag was sent and only the server's sneak state counts.
     */
    private static Boolean pressShift;
    private AwakenServerHandler() {
    }

    /**
     * Shift counts as held when either the sent flag or the server-side sneak state is true, e.g.
     * a flag of false while sneaking still gives true.
     */
    private static boolean shiftHeld(ServerPlayer player) {
        return pressShift != null ? pressShift || player.isShiftKeyDown() : player.isShiftKeyDown();
    }

    public static void onAwakenPressed(ServerPlayer player, boolean shift) {
        // The finally block resets the flag to null even if handling throws, so a later press
        // without a flag does not see this one.
        pressShift = shift;
        try {
            onAwakenPressed(player);
        } finally {
            pressShift = null;
        }
    }

    /**
     * Handlers run in a fixed priority order, and each one that takes the press returns at once so
     * the later ones and the zanpakuto logic never run for it.
     */
    public static void onAwakenPressed(ServerPlayer player) {
        // Only the server changes weapons and player variables, so client-side calls do nothing.
        if (player == null || player.level().isClientSide())
            return;
        // A player riding a submarine cannot awaken at all.
        if (player.getVehicle() instanceof SubmarineEntity)
            return;

        // --- race-dispatched skills take priority over zanpakuto handling ---
        if (net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService.isActive(player))
            return;
        // A running Senbonzakura Bankai cutscene or a Licht Schild block swallows the press before
        // any race handling.
        if (net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer.isCutsceneActive(player))
            return;
        if (net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild.denyAbilityUse(player))
            return;
        // For Visionary players, Shift activates Limitless (or reports that it is already active),
        // a plain press while active resummons, and a plain press while inactive falls through to
        // the checks below.
        if (net.mcreator.bleachcraft.ability.visionary.VisionaryLimitlessServer.handlesPlayer(player)) {
            if (net.mcreator.bleachcraft.ability.visionary.VisionaryLimitlessServer.isCutsceneActive(player))
                return;
            boolean active = net.mcreator.bleachcraft.ability.visionary.VisionaryLimitlessServer.isActive(player);
            if (shiftHeld(player)) {
                if (!active) {
                    net.mcreator.bleachcraft.ability.visionary.VisionaryLimitlessServer.activate(player);
                } else {
                    sendActionBar(player, "Limitless Imagination is already active.");
                }
                return;
            }
            if (active) {
                net.mcreator.bleachcraft.ability.visionary.VisionaryLimitlessServer.onJResummon(player);
                return;
            }
        }
        // A plain press while Vollstandig is active only toggles the Quincy weapon.
        if (!shiftHeld(player) && net.mcreator.bleachcraft.quincy.VollstandigTransformationServer.isVollstandigActive(player)) {
            net.mcreator.bleachcraft.quincy.VollstandigTransformationServer.toggleWeapon(player);
            return;
        }
        // With Shift, a Quincy with a Schrift toggles Vollstandig on or off; this check comes
        // before the Arrancar ones, so it wins if both match.
        if (shiftHeld(player) && net.mcreator.bleachcraft.quincy.VollstandigTransformationServer.isQuincyWithSchrift(player)) {
            if (net.mcreator.bleachcraft.quincy.VollstandigTransformationServer.isVollstandigActive(player)) {
                net.mcreator.bleachcraft.quincy.VollstandigTransformationServer.deactivate(player);
            } else {
                net.mcreator.bleachcraft.quincy.VollstandigTransformationServer.onActivate(player);
            }
            return;
        }
        // The three resurrection handlers are tried in turn with Shift held, and the first whose
        // handlesPlayer accepts the player takes the press.
        if (shiftHeld(player)
                && net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer.handlesPlayer(player)) {
            net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer.onAwakenPressed(player);
            return;
        }
        if (shiftHeld(player)
                && net.mcreator.bleachcraft.ability.arrancar.PanteraResurreccionServer.handlesPlayer(player)) {
            net.mcreator.bleachcraft.ability.arrancar.PanteraResurreccionServer.onAwakenPressed(player);
            return;
        }
        if (shiftHeld(player)
                && net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer.handlesPlayer(player)) {
            net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer.onAwakenPressed(player);
            return;
        }

        // Zanpakuto handling needs loaded variables and a shinigami or vizard race.
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null || !isShinigamiLike(vars))
            return;

        // The snapshot holds a copy of the weapon plus whether it was drawn and from which slot,
        // so replaceWeapon later writes back to the same place.
        WeaponSnapshot snapshot = currentWeapon(player, vars);
        ItemStack current = snapshot.weapon();
        if (current.isEmpty())
            return;

        String path = itemPath(current);
        Stage stage = resolveStage(current, path);
        // Unrecognised items and weapons bound to another player are left alone.
        if (stage == Stage.NONE || !isBoundToPlayer(current, player))
            return;

        // An empty stem means no element could be found, so no replacement could be built.
        String stem = resolveStem(current, path, stage, vars);
        if (stem.isEmpty())
            return;

        // Game time gives the tick used for the double-press window and is stored after each
        // handled press.
        long now = player.level().getGameTime();

        // Sealed weapons always release an animated Shikai; Shikai goes to Bankai with Shift and
        // back to sealed on a plain double press; Bankai has its own rules per element.
        switch (stage) {
            case ZANPAKUTO -> {
                releaseShikai(player, vars, snapshot, current, stem, now, true);
            }
            case SHIKAI -> {
                if (shiftHeld(player)) {
                    releaseBankai(player, vars, snapshot, current, stem, now);
                } else {
                    revertShikaiOnDoublePress(player, vars, snapshot, current, stem, now);
                }
            }
            case BANKAI -> {
                handleBankaiAwaken(player, vars, snapshot, current, stem, now);
            }
            default -> {
            }
        }
    }

    /**
     * Releases Shikai without the release animation when the player's sealed
     * zanpakuto is bound to them and Shikai is unlocked.
     *
     * @return true if the weapon is in the Shikai stage afterwards.
     */
    public static boolean releaseShikaiForMove(ServerPlayer player) {
        // Same pipeline as a key press but without the race dispatch or Shift handling, and it
        // also needs Shikai unlocked up front.
        if (player == null || player.level().isClientSide())
            return false;

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null || !isShinigamiLike(vars) || !vars.Shikai)
            return false;

        WeaponSnapshot snapshot = currentWeapon(player, vars);
        ItemStack current = snapshot.weapon();
        if (current.isEmpty())
            return false;

        String path = itemPath(current);
        Stage stage = resolveStage(current, path);
        // Only release from the sealed zanpakuto stage
        if (stage != Stage.ZANPAKUTO)
            return false;
        if (!isBoundToPlayer(current, player))
            return false;

        String stem = resolveStem(current, path, Stage.ZANPAKUTO, vars);
        if (stem.isEmpty())
            return false;

        long now = player.level().getGameTime();
        releaseShikai(player, vars, snapshot, current, stem, now, false);
        // Verify the weapon reached the Shikai stage
        WeaponSnapshot after = currentWeapon(player, vars);
        // releaseShikai can return without swapping when its replacement comes out empty, so the
        // result is checked by reading the weapon again rather than assumed.
        return resolveStage(after.weapon(), itemPath(after.weapon())) == Stage.SHIKAI;
    }

    /**
     * Installs the Shikai form; when animated is false the cue timing and playback are the
     * non-animated ones used by releaseShikaiForMove.
     */
    private static void releaseShikai(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
            WeaponSnapshot snapshot, ItemStack current, String stem, long now, boolean animated) {
        // Even a press on a sealed weapon does nothing until Shikai is unlocked.
        if (!vars.Shikai)
            return;

        // Custom stacks keep their item and only change tier, while fixed weapons become the
        // mapped Shikai item; an unknown stem maps to null and so gives an empty stack.
        ItemStack replacement = CustomZanpakutoData.isCustomItem(current)
                || CustomZanpakutoData.isCustomEncoded(current)
                        ? customTier(current, stem, "shikai")
                        : mappedWeapon(current, shikaiItemFor(stem));
        if (replacement.isEmpty())
            return;
        // All five Bankai flags are cleared before the swap, so none stays on after going back to
        // Shikai.
        clearKnownBankaiState(player);
        syncShinigamiElement(player, vars, stem);
        // The five-argument overload is used so no default dissolve is sent; the broadcast below
        // carries the timing returned by the release cue instead.
        replaceWeapon(player, vars, replacement, snapshot.drawn(), snapshot.drawSlot());
        int[] timing = net.mcreator.bleachcraft.zanpakuto.ShikaiReleaseCue.swapTiming(stem, replacement, animated);
        net.mcreator.bleachcraft.zanpakuto.ZanpakutoStageDissolve.broadcast(player, current, replacement, timing[0],
                timing[1]);
        // The release tick becomes the last press, so a plain press within the window after
        // release already counts as the second press of a double press.
        player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
        net.mcreator.bleachcraft.zanpakuto.ShikaiReleaseCue.play(player, stem, replacement, animated);
        net.mcreator.bleachcraft.story.arcs.hear.HearArc.onShikaiRelease(player);
    }

    /**
     * Refuses with an action-bar message when Bankai is locked or the meter is short, then either
     * hands off to an element cutscene or swaps the weapon directly.
     */
    private static void releaseBankai(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
            WeaponSnapshot snapshot, ItemStack current, String stem, long now) {
        if (!vars.ModeUnlocked) {
            sendActionBar(player, "Bankai is not unlocked.");
            return;
        }
        int meter = (int) Math.round(vars.ModeMeter);
        if (meter < REQUIRED_BANKAI_METER) {
            sendActionBar(player, "Bankai meter too low: " + meter + "/" + REQUIRED_BANKAI_METER + ".");
            return;
        }

        ItemStack replacement = CustomZanpakutoData.isCustomItem(current)
                || CustomZanpakutoData.isCustomEncoded(current)
                        ? customTier(current, stem, "bankai")
                        : mappedWeapon(current, bankaiItemFor(stem));
        if (replacement.isEmpty())
            return;

        // Each of the five named elements starts its own cutscene with a copy of the Shikai stack
        // and the Bankai replacement; this method does not swap the weapon for them, and it
        // records the press only if the cutscene reports it started.
        if ("zangetsu".equals(normalizeElement(stem))) {
            clearKnownBankaiState(player);
            syncShinigamiElement(player, vars, stem);
            if (net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer.startBankaiCutscene(player, vars,
                    current.copy(), replacement, snapshot.drawn(), snapshot.drawSlot())) {
                player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            }
            return;
        }

        if ("nozarashi".equals(normalizeElement(stem))) {
            clearKnownBankaiState(player);
            syncShinigamiElement(player, vars, stem);
            if (net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer.startBankaiCutscene(player, vars,
                    current.copy(), replacement, snapshot.drawn(), snapshot.drawSlot())) {
                player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            }
            return;
        }

        if ("sakanade".equals(normalizeElement(stem))) {
            clearKnownBankaiState(player);
            syncShinigamiElement(player, vars, stem);
            if (net.mcreator.bleachcraft.ability.sakanade.SakanadeBankaiServer.startBankaiCutscene(player, vars,
                    current.copy(), replacement, snapshot.drawn(), snapshot.drawSlot())) {
                player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            }
            return;
        }

        if ("hyorinmaru".equals(normalizeElement(stem))) {
            clearKnownBankaiState(player);
            syncShinigamiElement(player, vars, stem);
            if (net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer.startBankaiCutscene(player, vars,
                    current.copy(), replacement, snapshot.drawn(), snapshot.drawSlot())) {
                player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            }
            return;
        }

        if ("senbonzakura".equals(normalizeElement(stem))) {
            clearKnownBankaiState(player);
            syncShinigamiElement(player, vars, stem);
            if (net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer.startBankaiCutscene(player,
                    vars, current.copy(), replacement, snapshot.drawn(), snapshot.drawSlot())) {
                player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            }
            return;
        }

        // Elements other than the five named ones are swapped at once, with the Bankai flag set by
        // name and a dissolve broadcast from the old stack.
        clearKnownBankaiState(player);
        setBankaiActive(player, stem, true);
        syncShinigamiElement(player, vars, stem);
        replaceWeapon(player, vars, current, replacement, snapshot.drawn(), snapshot.drawSlot());
        player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
    }

    /**
     * Returns a Shikai weapon to its sealed form when two plain presses fall inside the window.
     */
    private static void revertShikaiOnDoublePress(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
            WeaponSnapshot snapshot, ItemStack current, String stem, long now) {
        // A missing tick reads as 0, so with game time past the window the first press never
        // reverts.
        long last = player.getPersistentData().getLongOr(NBT_LAST_PRESS_TICK, 0L);
        // The new tick is stored before the check, so each press becomes the reference for the
        // next; e.g. presses at 100, 106 give 6 and revert, while 100, 120, 125 revert only on the
        // third.
        player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
        if (now - last > DOUBLE_PRESS_WINDOW_TICKS)
            return;

        // Custom stacks switch to the "sealed" tier, which resolveStage later reads as ZANPAKUTO;
        // fixed weapons map to their sealed item.
        ItemStack replacement = CustomZanpakutoData.isCustomItem(current)
                || CustomZanpakutoData.isCustomEncoded(current)
                        ? customTier(current, stem, "sealed")
                        : mappedWeapon(current, sealedItemFor(stem));
        if (replacement.isEmpty())
            return;

        clearKnownBankaiState(player);
        syncShinigamiElement(player, vars, stem);
        replaceWeapon(player, vars, current, replacement, snapshot.drawn(), snapshot.drawSlot());
    }

    /**
     * For the five named elements, Shift first ends any running Bankai state and otherwise drops
     * back to Shikai; fixed weapons ignore other presses, and a custom Bankai reverts straight to
     * sealed on a plain double press.
     */
    private static void handleBankaiAwaken(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
            WeaponSnapshot snapshot, ItemStack current, String stem, long now) {
        // The press is recorded before anything else, so even a press that only deactivates counts
        // as the last press.
        if ("zangetsu".equals(normalizeElement(stem)) && shiftHeld(player)) {
            player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            // If the element server still reports any state, this press only deactivates it, and a
            // further Shift press is needed to return the weapon to Shikai.
            if (net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer.hasAnyState(player)) {
                net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer.deactivate(player);
                return;
            }

            ItemStack replacement = CustomZanpakutoData.isCustomItem(current)
                    || CustomZanpakutoData.isCustomEncoded(current)
                            ? customTier(current, stem, "shikai")
                            : mappedWeapon(current, shikaiItemFor(stem));
            if (!replacement.isEmpty()) {
                clearKnownBankaiState(player);
                syncShinigamiElement(player, vars, stem);
                replaceWeapon(player, vars, current, replacement, snapshot.drawn(), snapshot.drawSlot());
            }
            return;
        }

        if ("nozarashi".equals(normalizeElement(stem)) && shiftHeld(player)) {
            player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            if (net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer.hasAnyState(player)) {
                net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer.deactivate(player);
                return;
            }

            ItemStack replacement = CustomZanpakutoData.isCustomItem(current)
                    || CustomZanpakutoData.isCustomEncoded(current)
                            ? customTier(current, stem, "shikai")
                            : mappedWeapon(current, shikaiItemFor(stem));
            if (!replacement.isEmpty()) {
                clearKnownBankaiState(player);
                syncShinigamiElement(player, vars, stem);
                replaceWeapon(player, vars, current, replacement, snapshot.drawn(), snapshot.drawSlot());
            }
            return;
        }

        if ("sakanade".equals(normalizeElement(stem)) && shiftHeld(player)) {
            player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            if (net.mcreator.bleachcraft.ability.sakanade.SakanadeBankaiServer.hasAnyState(player)) {
                net.mcreator.bleachcraft.ability.sakanade.SakanadeBankaiServer.deactivate(player);
                return;
            }

            ItemStack replacement = CustomZanpakutoData.isCustomItem(current)
                    || CustomZanpakutoData.isCustomEncoded(current)
                            ? customTier(current, stem, "shikai")
                            : mappedWeapon(current, shikaiItemFor(stem));
            if (!replacement.isEmpty()) {
                clearKnownBankaiState(player);
                syncShinigamiElement(player, vars, stem);
                replaceWeapon(player, vars, current, replacement, snapshot.drawn(), snapshot.drawSlot());
            }
            return;
        }

        if ("hyorinmaru".equals(normalizeElement(stem)) && shiftHeld(player)) {
            player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            if (net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer.hasAnyState(player)) {
                net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer.deactivate(player);
                return;
            }

            ItemStack replacement = CustomZanpakutoData.isCustomItem(current)
                    || CustomZanpakutoData.isCustomEncoded(current)
                            ? customTier(current, stem, "shikai")
                            : mappedWeapon(current, shikaiItemFor(stem));
            if (!replacement.isEmpty()) {
                clearKnownBankaiState(player);
                syncShinigamiElement(player, vars, stem);
                replaceWeapon(player, vars, current, replacement, snapshot.drawn(), snapshot.drawSlot());
            }
            return;
        }

        if ("senbonzakura".equals(normalizeElement(stem)) && shiftHeld(player)) {
            player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            if (net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer.hasAnyState(player)) {
                net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer.deactivate(player);
                return;
            }

            ItemStack replacement = CustomZanpakutoData.isCustomItem(current)
                    || CustomZanpakutoData.isCustomEncoded(current)
                            ? customTier(current, stem, "shikai")
                            : mappedWeapon(current, shikaiItemFor(stem));
            if (!replacement.isEmpty()) {
                clearKnownBankaiState(player);
                syncShinigamiElement(player, vars, stem);
                replaceWeapon(player, vars, current, replacement, snapshot.drawn(), snapshot.drawSlot());
            }
            return;
        }

        // Fixed Bankai weapons only record the press here, so a plain press never reverts them.
        if (!CustomZanpakutoData.isCustomItem(current) && !CustomZanpakutoData.isCustomEncoded(current)) {
            player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
            return;
        }

        // Returning here leaves the stored tick unchanged, so a Shift press does not start or
        // break a double press.
        if (shiftHeld(player)) {
            // Shift presses do nothing for a custom Bankai.
            return;
        }

        long last = player.getPersistentData().getLongOr(NBT_LAST_PRESS_TICK, 0L);
        player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
        if (now - last > DOUBLE_PRESS_WINDOW_TICKS)
            return;

        // The custom Bankai skips Shikai and goes straight to the sealed tier; customTier always
        // returns a one-item copy, so no empty check is needed.
        ItemStack replacement = customTier(current, stem, "sealed");
        clearKnownBankaiState(player);
        syncShinigamiElement(player, vars, stem);
        replaceWeapon(player, vars, current, replacement, snapshot.drawn(), snapshot.drawSlot());
    }

    /**
     * Finds the weapon in priority order: the drawn weapon, then the stored weapon slot, then the
     * main hand, copying each so the snapshot never aliases a live stack.
     */
    private static WeaponSnapshot currentWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
        UUID id = player.getUUID();
        // A weapon counts as drawn only when the draw manager says so and the player variables do
        // not mark it sheathed.
        boolean drawn = WeaponDrawStateManager.isDrawn(id) && !vars.WeaponSheathed;
        int selectedSlot = player.getInventory().getSelectedSlot();
        int slot = drawn ? WeaponDrawStateManager.getDrawnSlot(id) : selectedSlot;
        ItemStack stack = drawn ? WeaponDrawStateManager.getDrawnWeapon(id).copy() : ItemStack.EMPTY;
        if (stack.isEmpty()) {
            stack = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
        }
        if (stack.isEmpty()) {
            stack = player.getMainHandItem().copy();
        }
        // A negative drawn slot falls back to the selected hotbar slot; drawn stays true even when
        // the drawn stack itself was empty and a fallback was used.
        return new WeaponSnapshot(stack, drawn, slot >= 0 ? slot : selectedSlot);
    }

    /**
     * Swaps the weapon and then broadcasts a dissolve from the old stack to the new one, skipped
     * when there is no old stack.
     */
    private static void replaceWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
            ItemStack fromStack, ItemStack replacement, boolean drawn, int slot) {
        replaceWeapon(player, vars, replacement, drawn, slot);
        if (fromStack != null && !fromStack.isEmpty()) {
            net.mcreator.bleachcraft.zanpakuto.ZanpakutoStageDissolve.broadcast(player, fromStack, replacement);
        }
    }

    private static void replaceWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
            ItemStack replacement, boolean drawn, int slot) {
        // The inventory data is loaded again rather than taken from the snapshot, so the emptiness
        // check below sees the current stored slot.
        BleachInventoryData inv = BleachInventoryStorage.loadOrCreate(player);
        // The stored weapon slot is overwritten unless an undrawn weapon came from the main hand,
        // which is then replaced in place. The drawn state is only updated when the weapon was
        // drawn, so sheathed swaps do not unsheathe the weapon.
        if (!drawn && inv.getWeaponSlot().isEmpty()) {
            // Writes over whatever sits in the selected hotbar slot now, which is where the
            // undrawn fallback in currentWeapon read the main-hand stack from.
            player.getInventory().setItem(player.getInventory().getSelectedSlot(), replacement.copy());
        } else {
            inv.setWeaponSlot(replacement.copy());
            BleachInventoryStorage.save(player, inv);
        }

        // The drawn state gets the new stack at the original slot and is marked unsheathed; the
        // replacement is copied again for each holder so no two share one stack.
        if (drawn) {
            WeaponDrawStateManager.setDrawn(player.getUUID(), replacement.copy(),
                    slot >= 0 ? slot : player.getInventory().getSelectedSlot());
            vars.WeaponSheathed = false;
        }
        // The variables, the inventory change flag, the open menu and the weapon slot packet are
        // all pushed so the player and anyone tracking them see the new weapon.
        vars.syncPlayerVariables(player);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    /**
     * Builds the given tier on a copy of the custom stack, setting the element to the resolved
     * stem and showing the blade; the count is forced to 1.
     */
    private static ItemStack customTier(ItemStack existing, String stem, String tier) {
        ItemStack updated = existing.copy();
        CustomZanpakutoData.ensureDefaults(updated, stem);
        CustomZanpakutoData.setElementId(updated, stem);
        CustomZanpakutoData.setTier(updated, tier);
        CustomZanpakutoData.setBladeHidden(updated, false);
        updated.setCount(1);
        return updated;
    }

    /**
     * Converts a Shikai-stage weapon to its sealed item form for sheathing.
     *
     * <p>Returns the input stack unchanged when no mapping applies.
     */
    public static ItemStack sealedForSheathe(ServerPlayer player, ItemStack current) {
        // Unlike a key press, this conversion checks neither race nor ownership; only a Shikai
        // stage with a resolvable stem is converted, and the element is synced to the player as a
        // side effect.
        if (player == null || current == null || current.isEmpty()) return current;
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return current;
        String path = itemPath(current);
        Stage stage = resolveStage(current, path);
        if (stage != Stage.SHIKAI) return current;
        String stem = resolveStem(current, path, stage, vars);
        if (stem.isEmpty()) return current;
        ItemStack sealed = CustomZanpakutoData.isCustomItem(current)
                || CustomZanpakutoData.isCustomEncoded(current)
                        ? customTier(current, stem, "sealed")
                        : mappedWeapon(current, sealedItemFor(stem));
        if (sealed.isEmpty()) return current;
        syncShinigamiElement(player, vars, stem);
        return sealed;
    }

    /**
     * Returns an empty stack for a null item, which every caller treats as "no mapping".
     */
    private static ItemStack mappedWeapon(ItemStack current, Item item) {
        if (item == null)
            return ItemStack.EMPTY;
        ItemStack mapped = new ItemStack(item);
        // Only the custom data component is carried over, owner tags included, merged into the new
        // stack's own data; other components of the old stack are not copied.
        CustomData currentData = current.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag currentTag = currentData.copyTag();
        if (!currentTag.isEmpty()) {
            CustomData.update(DataComponents.CUSTOM_DATA, mapped, tag -> tag.merge(currentTag.copy()));
        }
        mapped.setCount(1);
        return mapped;
    }

    /**
     * Custom stacks read their tier, where anything other than "bankai" or "shikai" (including
     * "sealed") means ZANPAKUTO; fixed weapons are matched by exact registry path.
     */
    private static Stage resolveStage(ItemStack current, String path) {
        if (CustomZanpakutoData.isCustomItem(current) || CustomZanpakutoData.isCustomEncoded(current)) {
            String tier = CustomZanpakutoData.getTier(current);
            if ("bankai".equals(tier))
                return Stage.BANKAI;
            if ("shikai".equals(tier))
                return Stage.SHIKAI;
            return Stage.ZANPAKUTO;
        }

        return switch (path) {
            case "zanpakuto_nozarashi", "zanpakuto_sakanade", "zanpakuto_senbonzakura", "zanpakuto_hyorinmaru" -> Stage.ZANPAKUTO;
            case "asauchi_zangetsu" -> Stage.ZANPAKUTO;
            case "shikai_zangetsu", "shikai_nozarashi", "shikai_sakanade", "shikai_senbonzakura_bladed", "shikai_senbonzakura_unbladed", "shikai_hyorinmaru" ->
                Stage.SHIKAI;
            case "bankai_zangetsu", "bankai_nozarashi", "bankai_sakanade", "bankai_senbonzakura", "bankai_senbonzakura_invis", "bankai_hyorinmaru" ->
                Stage.BANKAI;
            default -> Stage.NONE;
        };
    }

    /**
     * For custom stacks, the player's current Shikai element wins over the element stored on the
     * stack, which is used only when the player's is empty or "none".
     */
    private static String resolveStem(ItemStack current, String path, Stage stage,
            BleachcraftModVariables.PlayerVariables vars) {
        if (CustomZanpakutoData.isCustomItem(current) || CustomZanpakutoData.isCustomEncoded(current)) {
            String element = normalizeElement(vars.CurrentShikai);
            if (element.isEmpty() || "none".equals(element))
                element = normalizeElement(CustomZanpakutoData.getElementId(current));
            return element;
        }

        // The sealed Zangetsu path does not start with "zanpakuto_", and every Senbonzakura
        // variant carries an extra suffix, so both are resolved before the generic prefix strip.
        if ("asauchi_zangetsu".equals(path))
            return "zangetsu";
        if (path.contains("senbonzakura"))
            return "senbonzakura";

        // The prefix stripped must match the stage, e.g. "shikai_nozarashi" at SHIKAI gives
        // "nozarashi", while a path lacking that prefix gives an empty stem.
        return switch (stage) {
            case ZANPAKUTO -> stripPrefix(path, "zanpakuto_");
            case SHIKAI -> stripPrefix(path, "shikai_");
            case BANKAI -> stripPrefix(path, "bankai_");
            default -> "";
        };
    }

    /**
     * Senbonzakura always releases to the bladed Shikai item; unknown stems give null, which
     * mappedWeapon turns into an empty stack.
     */
    private static Item shikaiItemFor(String stem) {
        return switch (normalizeElement(stem)) {
            case "zangetsu" -> BleachItems.SHIKAI_ZANGETSU.get();
            case "nozarashi" -> BleachItems.SHIKAI_NOZARASHI.get();
            case "sakanade" -> BleachItems.SHIKAI_SAKANADE.get();
            case "senbonzakura" -> BleachItems.SHIKAI_SENBONZAKURA_BLADED.get();
            case "hyorinmaru" -> BleachItems.SHIKAI_HYORINMARU.get();
            default -> null;
        };
    }

    private static Item bankaiItemFor(String stem) {
        return switch (normalizeElement(stem)) {
            case "zangetsu" -> BleachItems.BANKAI_ZANGETSU.get();
            case "nozarashi" -> BleachItems.BANKAI_NOZARASHI.get();
            case "sakanade" -> BleachItems.BANKAI_SAKANADE.get();
            case "senbonzakura" -> BleachItems.BANKAI_SENBONZAKURA.get();
            case "hyorinmaru" -> BleachItems.BANKAI_HYORINMARU.get();
            default -> null;
        };
    }

    /**
     * These items map back to the paths resolveStage reads as ZANPAKUTO, so a reverted weapon can
     * be released again.
     */
    private static Item sealedItemFor(String stem) {
        return switch (normalizeElement(stem)) {
            case "zangetsu" -> BleachItems.ASAUCHI_ZANGETSU.get();
            case "nozarashi" -> BleachItems.ZANPAKUTO_NOZARASHI.get();
            case "sakanade" -> BleachItems.ZANPAKUTO_SAKANADE.get();
            case "senbonzakura" -> BleachItems.ZANPAKUTO_SENBONZAKURA.get();
            case "hyorinmaru" -> BleachItems.ZANPAKUTO_HYORINMARU.get();
            default -> null;
        };
    }

    /**
     * Sets the Bankai flag of the one matching element server; stems that match none of the cases
     * do nothing.
     */
    private static void setBankaiActive(ServerPlayer player, String stem, boolean active) {
        switch (normalizeElement(stem)) {
            case "zangetsu" -> net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer.setActive(player, active);
            case "nozarashi" ->
                net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer.setActive(player, active);
            case "sakanade" -> net.mcreator.bleachcraft.ability.sakanade.SakanadeBankaiServer.setActive(player, active);
            case "hyorinmaru" ->
                net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer.setActive(player, active);
            case "senbonzakura" ->
                net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer.setActive(player, active);
            default -> {
            }
        }
    }

    /**
     * Turns off all five element flags, so after setBankaiActive at most one is on.
     */
    private static void clearKnownBankaiState(ServerPlayer player) {
        net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer.setActive(player, false);
        net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer.setActive(player, false);
        net.mcreator.bleachcraft.ability.sakanade.SakanadeBankaiServer.setActive(player, false);
        net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer.setActive(player, false);
        net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer.setActive(player, false);
    }

    /**
     * The player's current element is overwritten only when the normalized names differ, but the
     * variables are synced on every non-empty stem.
     */
    private static void syncShinigamiElement(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
            String stem) {
        String normalized = normalizeElement(stem);
        if (normalized.isEmpty())
            return;
        if (!normalized.equals(normalizeElement(vars.CurrentShikai))) {
            vars.CurrentShikai = normalized;
        }
        vars.syncPlayerVariables(player);
    }

    private static boolean isBoundToPlayer(ItemStack stack, ServerPlayer player) {
        if (stack == null || stack.isEmpty() || player == null)
            return false;
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        var tag = customData.copyTag();
        // A stack with no custom data, or with neither owner tag set, counts as bound to anyone.
        if (tag.isEmpty())
            return true;
        String ownerUuid = tag.getStringOr(NBT_OWNER_UUID, "");
        String ownerName = tag.getStringOr(NBT_OWNER_NAME, "");
        if (ownerUuid.isEmpty() && ownerName.isEmpty())
            return true;
        String uuid = player.getUUID().toString();
        String name = player.getName().getString();
        // A UUID match binds; a name match binds only when no UUID was stored, e.g. an empty UUID
        // tag and owner name "Alex" accept any player named Alex.
        return ownerUuid.equals(uuid) || (ownerUuid.isEmpty() && ownerName.equals(name));
    }

    private static boolean isShinigamiLike(BleachcraftModVariables.PlayerVariables vars) {
        // A raw race containing "vizard" passes before the resolver is asked, so vizards count
        // even when their effective race resolves to something other than shinigami.
        String rawRace = vars.Race == null ? "" : vars.Race.trim().toLowerCase(Locale.ROOT);
        if (rawRace.contains("vizard"))
            return true;
        return "shinigami".equals(RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage));
    }

    private static String itemPath(ItemStack stack) {
        if (stack == null || stack.isEmpty())
            return "";
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The path is lower-cased so the exact-match switch in resolveStage is not case-sensitive.
        return key != null && MODID.equals(key.getNamespace()) ? key.getPath().toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Returns an empty string when the prefix is missing; after stripping, "senbonzakura_invis"
     * becomes "senbonzakura" and the bladed or unbladed suffix is removed.
     */
    private static String stripPrefix(String path, String prefix) {
        String lower = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (!lower.startsWith(prefix))
            return "";
        String out = lower.substring(prefix.length());
        if ("senbonzakura_invis".equals(out))
            return "senbonzakura";
        return out.replace("_bladed", "").replace("_unbladed", "");
    }

    private static String normalizeElement(String id) {
        return CustomZanpakutoData.normalizeElementId(id);
    }

    private static String displayElement(String id) {
        return CustomZanpakutoData.displayElement(id);
    }

    /**
     * Known elements get a fixed Bankai name; any other falls back to the element's display name.
     */
    private static String bankaiName(String stem) {
        return switch (normalizeElement(stem)) {
            case "zangetsu" -> "Tensa Zangetsu";
            case "nozarashi" -> "Nozarashi";
            case "sakanade" -> "Sakashima Yokoshima Happo Fusagari";
            case "hyorinmaru" -> "Daiguren Hyorinmaru";
            case "senbonzakura" -> "Senbonzakura Kageyoshi";
            default -> displayElement(stem);
        };
    }

    /**
     * Passing true as the second argument shows the message above the hotbar instead of in chat;
     * empty messages are not sent.
     */
    private static void sendActionBar(ServerPlayer player, String message) {
        if (message == null || message.isEmpty())
            return;
        player.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * NONE marks a stack that is not a known zanpakuto, and every path that handles the weapon
     * stops on it.
     */
    private enum Stage {
        NONE, ZANPAKUTO, SHIKAI, BANKAI
    }

    /**
     * A null weapon becomes the empty stack so callers can call isEmpty directly; currentWeapon
     * replaces a negative drawn slot with the selected slot before building it.
     */
    private record WeaponSnapshot(ItemStack weapon, boolean drawn, int drawSlot) {
        private WeaponSnapshot {
            weapon = weapon == null ? ItemStack.EMPTY : weapon;
        }
    }
}
