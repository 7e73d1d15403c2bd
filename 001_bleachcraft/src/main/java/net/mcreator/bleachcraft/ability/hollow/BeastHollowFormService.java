/*
 * Keeps a beast hollow's chosen form and ability hotbar consistent with its evolution progress.
 * Login, dimension change and respawn all sanitize the hotbar, while the tick handler hands off to
 * the evolution service once every 20 game ticks. reconcile settles one canonical form and writes
 * it back to appearance, progress and a persistent tag. sanitizeHotbar then strips disallowed or
 * duplicate beast abilities and fills slot 1 with the form's base ability. Completing evolution
 * phase 2 or 3 grants that form's reward ability, preferring the slot numbered like the phase, and
 * always ends with a sanitize pass.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.LinkedHashSet;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class BeastHollowFormService {
    /**
     * Persistent-data key for the last canonical form, reconcile's third fallback when neither
     * appearance nor progress holds a valid beast form.
     */
    private static final String LAST_BEAST_FORM_TAG = "bc_last_beast_form";
    /**
     * Order matters: deterministicBeastForm indexes this array by UUID hash, so reordering or
     * resizing it changes the assigned form for players who have no other record.
     */
    private static final String[] DETERMINISTIC_FORMS = {
            "beast_mindless",
            "beast_scorpion",
            "beast_mosquito",
            "beast_cyclops"
    };

    private BeastHollowFormService() {
    }

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sanitizeHotbar(player);
        }
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sanitizeHotbar(player);
        }
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sanitizeHotbar(player);
        }
    }

    /**
     * Runs server-side only and only on game ticks divisible by 20.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        if (player.level().getGameTime() % 20L != 0L) {
            return;
        }
        BeastEvolutionService.syncPlayerTick(player);
    }

    /**
     * Reconciles first, allowing a UUID-derived form, so a form exists before slot 1 is chosen
     * from it; only then is the evolution service told.
     */
    public static void onBeastUnlocked(ServerPlayer player) {
        if (player == null) {
            return;
        }
        reconcile(player, true);
        assignSlotOne(player);
        BeastEvolutionService.onBeastUnlocked(player);
    }

    /**
     * An invalid variant falls back to the player's current form. Phase 2 maps to the form's
     * phase-two ability and phase 3 to its phase-three ability; any other phase only sanitizes.
     * For example phase 2 as "beast_scorpion" grants "beast_scorpion_venom_pin", preferring slot
     * 2.
     */
    public static void onEvolutionPhaseCompleted(ServerPlayer player, String variant, int phase) {
        if (player == null) {
            return;
        }
        String form = BeastHollowAbilitySupport.validBeastForm(variant);
        if (form.isEmpty()) {
            form = currentBeastForm(player);
        }
        String rewardAbility = switch (phase) {
            case 2 -> phaseTwoAbilityForForm(form);
            case 3 -> phaseThreeAbilityForForm(form);
            default -> "";
        };
        if (rewardAbility.isEmpty()) {
            sanitizeHotbar(player);
            return;
        }
        grantPhaseReward(player, rewardAbility, phase);
    }

    public static void sanitizeHotbar(ServerPlayer player) {
        if (player == null) {
            return;
        }
        BleachcraftModVariables.PlayerVariables variables = BeastHollowAbilitySupport.variables(player);
        if (variables == null) {
            return;
        }

        boolean changed = false;
        // Outside the evolution stage every beast ability is removed. Inside it, reconcile may
        // first assign a form, so the allowed set below has one to work with.
        if (!isEvolutionVisible(player)) {
            changed = BeastHollowAbilitySupport.clearKnownBeastAbilities(variables);
        } else {
            reconcile(player, true);
            String expectedSlotOne = slotOneAbilityForCurrentForm(player);
            String expectedSlotOneNormalized = BeastHollowAbilitySupport.normalize(expectedSlotOne);
            Set<String> allowed = allowedAbilityIds(player);
            Set<String> protectedAbilities = new LinkedHashSet<>();
            int protectedSlot = -1;

            // Drop beast abilities that are not allowed or appear more than once
            for (int slot = 1; slot <= 5; slot++) {
                String current = BeastHollowAbilitySupport.getMoveSlot(variables, slot);
                if (!BeastHollowSignatureAbility.isAbilityId(current)) {
                    continue;
                }
                String normalized = BeastHollowAbilitySupport.normalize(current);
                if (!allowed.contains(normalized)) {
                    BeastHollowAbilitySupport.setMoveSlot(variables, slot, "");
                    changed = true;
                } else if (normalized.equals(expectedSlotOneNormalized) && protectedSlot < 0) {
                    protectedSlot = slot;
                    protectedAbilities.add(normalized);
                } else if (!protectedAbilities.contains(normalized)) {
                    protectedAbilities.add(normalized);
                } else {
                    BeastHollowAbilitySupport.setMoveSlot(variables, slot, "");
                    changed = true;
                }
            }

            // Slot 1 is only overwritten when it is blank or holds a beast ability, so a non-beast
            // move the player put there is kept. Example: slot 1 blank and slot 3 holding
            // "beast_mindless_lunge" gives slot 1 = lunge and clears slot 3.
            if (!expectedSlotOne.isEmpty()) {
                String currentSlotOne = BeastHollowAbilitySupport.getMoveSlot(variables, 1);
                if (BeastHollowAbilitySupport.isBlank(currentSlotOne) || BeastHollowSignatureAbility.isAbilityId(currentSlotOne)) {
                    if (!BeastHollowAbilitySupport.isAbility(currentSlotOne, expectedSlotOne)) {
                        BeastHollowAbilitySupport.setMoveSlot(variables, 1, expectedSlotOne);
                        changed = true;
                    }
                    changed |= BeastHollowAbilitySupport.clearDuplicateAbility(variables, expectedSlotOne, 1);
                }
            }
        }

        // Cooldowns are reset and variables synced only when some slot actually changed.
        if (changed) {
            BeastHollowSignatureAbilityDispatcher.clearAllCooldowns(player);
            variables.syncPlayerVariables(player);
        }
    }

    /**
     * Eligible only when the player is in the evolution stage, the id is known and implemented,
     * its form is the current form, and its required phase is non-positive or completed.
     */
    public static boolean isEligibleForAbility(ServerPlayer player, String abilityId) {
        if (player == null || !isEvolutionVisible(player)) {
            return false;
        }
        BeastHollowSignatureAbility.AbilityInfo info = BeastHollowSignatureAbility.info(abilityId);
        if (info == null || !BeastHollowSignatureAbility.isImplementedAbilityId(info.id())) {
            return false;
        }
        if (!info.form().equals(currentBeastForm(player))) {
            return false;
        }
        return info.requiredPhase() <= 0 || BeastEvolutionService.hasCompletedPhase(player, info.form(), info.requiredPhase());
    }

    /**
     * True for a beast hollow whose progress is missing or not yet flagged readyForMenos.
     */
    public static boolean isEvolutionVisible(ServerPlayer player) {
        if (player == null || !BeastHollowAbilitySupport.isBeastHollow(player)) {
            return false;
        }
        BeastEvolutionProgress progress = BeastHollowAbilitySupport.progress(player);
        return progress == null || !progress.readyForMenos;
    }

    /**
     * Appearance wins over the progress variant. Unlike reconcile, this neither consults the
     * persistent tag nor assigns a form, so it can return "".
     */
    public static String currentBeastForm(ServerPlayer player) {
        String form = BeastHollowAbilitySupport.form(player);
        if (!form.isEmpty()) {
            return form;
        }
        form = BeastHollowAbilitySupport.progressVariant(player);
        return form.isEmpty() ? "" : form;
    }

    public static String slotOneAbilityForCurrentForm(ServerPlayer player) {
        return slotOneAbilityForForm(currentBeastForm(player));
    }

    public static boolean reconcile(ServerPlayer player) {
        return reconcile(player, false);
    }

    /**
     * Returns whether appearance or progress changed. Without allowDeterministicAssignment, a
     * player with no stored form is left unchanged and false is returned.
     */
    public static boolean reconcile(ServerPlayer player, boolean allowDeterministicAssignment) {
        if (player == null || !BeastHollowAbilitySupport.isBeastHollow(player)) {
            return false;
        }
        AppearanceVariables appearance = BeastHollowAbilitySupport.appearance(player);
        if (appearance == null) {
            return false;
        }

        String canonical = BeastHollowAbilitySupport.validBeastForm(appearance.HollowFormType);
        if (canonical.isEmpty()) {
            canonical = BeastHollowAbilitySupport.progressVariant(player);
        }
        if (canonical.isEmpty()) {
            canonical = BeastHollowAbilitySupport.validBeastForm(player.getPersistentData().getStringOr(LAST_BEAST_FORM_TAG, ""));
        }
        if (canonical.isEmpty() && allowDeterministicAssignment) {
            canonical = deterministicBeastForm(player);
        }
        if (canonical.isEmpty()) {
            return false;
        }

        boolean changed = false;
        // The second check also rewrites an appearance string that validates to the canonical form
        // but differs from it in spelling, so the stored value ends up in canonical form.
        if (!canonical.equals(BeastHollowAbilitySupport.validBeastForm(appearance.HollowFormType))
                || !canonical.equals(appearance.HollowFormType)) {
            appearance.HollowFormType = canonical;
            appearance.syncAppearance(player);
            changed = true;
        }
        BeastEvolutionProgress progress = BeastHollowAbilitySupport.progress(player);
        boolean progressChanged = false;
        if (progress != null && !canonical.equals(BeastHollowAbilitySupport.validBeastForm(progress.variant))) {
            progress.variant = canonical;
            progress.markDirty();
            progressChanged = true;
            changed = true;
        }
        // Writing the tag does not count as a change; it only keeps the fallback current.
        if (!canonical.equals(player.getPersistentData().getStringOr(LAST_BEAST_FORM_TAG, ""))) {
            player.getPersistentData().putString(LAST_BEAST_FORM_TAG, canonical);
        }
        // Private state is resent only for a progress change; a changed appearance already syncs
        // itself above.
        if (progressChanged) {
            BleachNetwork.sendPrivatePlayerStateToSelf(player);
        }
        return changed;
    }

    /**
     * Unlike sanitizeHotbar, this writes Move1 unconditionally, replacing even a non-beast move
     * there. It then clears other copies, resets cooldowns, syncs and shows the assignment on the
     * action bar.
     */
    private static void assignSlotOne(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = BeastHollowAbilitySupport.variables(player);
        if (variables == null) {
            return;
        }
        String abilityId = slotOneAbilityForCurrentForm(player);
        if (abilityId.isEmpty()) {
            return;
        }

        variables.Move1 = abilityId;
        BeastHollowAbilitySupport.clearDuplicateAbility(variables, abilityId, 1);
        BeastHollowSignatureAbilityDispatcher.clearAllCooldowns(player);
        variables.syncPlayerVariables(player);
        player.sendSystemMessage(Component.literal(BeastHollowSignatureAbility.displayName(abilityId) + " assigned to slot 1."), true);
    }

    /**
     * Holds normalized ids: the form's slot-1 ability plus each phase reward whose phase is
     * completed. The set is empty outside the evolution stage, so sanitizeHotbar then drops every
     * beast ability.
     */
    private static Set<String> allowedAbilityIds(ServerPlayer player) {
        Set<String> allowed = new LinkedHashSet<>();
        if (!isEvolutionVisible(player)) {
            return allowed;
        }
        String form = currentBeastForm(player);
        String slotOne = slotOneAbilityForForm(form);
        if (!slotOne.isEmpty()) {
            allowed.add(BeastHollowAbilitySupport.normalize(slotOne));
        }
        addIfPhaseCompleted(allowed, player, form, 2, phaseTwoAbilityForForm(form));
        addIfPhaseCompleted(allowed, player, form, 3, phaseThreeAbilityForForm(form));
        return allowed;
    }

    private static String slotOneAbilityForForm(String form) {
        return switch (BeastHollowAbilitySupport.validBeastForm(form)) {
            case "beast_mindless" -> "beast_mindless_lunge";
            case "beast_scorpion" -> "beast_scorpion_venom_shot";
            case "beast_mosquito" -> "beast_mosquito_siphon";
            case "beast_cyclops" -> "beast_cyclops_eye_burst";
            default -> "";
        };
    }

    private static void addIfPhaseCompleted(Set<String> allowed,
            ServerPlayer player,
            String form,
            int phase,
            String abilityId) {
        if (allowed == null || abilityId == null || abilityId.isEmpty()) {
            return;
        }
        if (BeastEvolutionService.hasCompletedPhase(player, form, phase)) {
            allowed.add(BeastHollowAbilitySupport.normalize(abilityId));
        }
    }

    private static String phaseTwoAbilityForForm(String form) {
        return switch (BeastHollowAbilitySupport.validBeastForm(form)) {
            case "beast_mindless" -> "beast_mindless_crushing_grab";
            case "beast_scorpion" -> "beast_scorpion_venom_pin";
            case "beast_mosquito" -> "beast_mosquito_blood_scent_needle";
            case "beast_cyclops" -> "beast_cyclops_ocular_lock";
            default -> "";
        };
    }

    private static String phaseThreeAbilityForForm(String form) {
        return switch (BeastHollowAbilitySupport.validBeastForm(form)) {
            case "beast_mindless" -> "beast_mindless_ravenous_slam";
            case "beast_scorpion" -> "beast_scorpion_pincer_execution";
            case "beast_mosquito" -> "beast_mosquito_swarm_pierce";
            case "beast_cyclops" -> "beast_cyclops_focused_cero";
            default -> "";
        };
    }

    /**
     * When no slot can take the reward, it only sanitizes. Otherwise it writes the reward, removes
     * copies elsewhere and, only if something changed, resets cooldowns, syncs and announces the
     * slot. The final sanitize always runs and may adjust slots again.
     */
    private static void grantPhaseReward(ServerPlayer player, String abilityId, int preferredSlot) {
        BleachcraftModVariables.PlayerVariables variables = BeastHollowAbilitySupport.variables(player);
        if (variables == null || abilityId == null || abilityId.isEmpty()) {
            return;
        }
        int slot = rewardSlot(variables, abilityId, preferredSlot);
        if (slot < 0) {
            sanitizeHotbar(player);
            return;
        }

        boolean changed = false;
        if (!BeastHollowAbilitySupport.isAbility(BeastHollowAbilitySupport.getMoveSlot(variables, slot), abilityId)) {
            BeastHollowAbilitySupport.setMoveSlot(variables, slot, abilityId);
            changed = true;
        }
        changed |= BeastHollowAbilitySupport.clearDuplicateAbility(variables, abilityId, slot);
        if (changed) {
            BeastHollowSignatureAbilityDispatcher.clearAllCooldowns(player);
            variables.syncPlayerVariables(player);
            player.sendSystemMessage(Component.literal(BeastHollowSignatureAbility.displayName(abilityId) + " assigned to slot " + slot + "."), true);
        }
        sanitizeHotbar(player);
    }

    /**
     * Example: preferred slot 2 holds a non-beast move and slot 3 is blank, so slot 3 is returned.
     * When slots 2 to 5 all hold non-beast moves, -1 is returned.
     */
    private static int rewardSlot(BleachcraftModVariables.PlayerVariables variables, String abilityId, int preferredSlot) {
        if (canUseRewardSlot(variables, preferredSlot, abilityId)) {
            return preferredSlot;
        }
        // The fallback search starts at slot 2, so a reward never takes slot 1 unless the phase
        // number itself is 1. Empty slots, or one already holding this ability, are tried before
        // replacing another beast ability.
        for (int slot = 2; slot <= 5; slot++) {
            String current = BeastHollowAbilitySupport.getMoveSlot(variables, slot);
            if (BeastHollowAbilitySupport.isBlank(current) || BeastHollowAbilitySupport.isAbility(current, abilityId)) {
                return slot;
            }
        }
        for (int slot = 2; slot <= 5; slot++) {
            if (canUseRewardSlot(variables, slot, abilityId)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * A slot can take the reward when it is blank, already holds it, or holds any beast ability
     * that may be displaced. Non-beast moves are never replaced, and slots outside 1 to 5 are
     * rejected.
     */
    private static boolean canUseRewardSlot(BleachcraftModVariables.PlayerVariables variables, int slot, String abilityId) {
        if (slot < 1 || slot > 5) {
            return false;
        }
        String current = BeastHollowAbilitySupport.getMoveSlot(variables, slot);
        return BeastHollowAbilitySupport.isBlank(current)
                || BeastHollowAbilitySupport.isAbility(current, abilityId)
                || BeastHollowSignatureAbility.isAbilityId(current);
    }

    // Stable per-player form derived from the UUID
    private static String deterministicBeastForm(ServerPlayer player) {
        // floorMod keeps the index non-negative for negative hash codes: -7 floorMod 4 is 1,
        // giving "beast_scorpion".
        int index = Math.floorMod(player.getUUID().hashCode(), DETERMINISTIC_FORMS.length);
        return DETERMINISTIC_FORMS[index];
    }
}
