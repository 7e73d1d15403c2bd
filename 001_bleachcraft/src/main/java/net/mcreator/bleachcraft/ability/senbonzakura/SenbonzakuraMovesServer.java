/*
 * Server-side casting for the Senbonzakura moves. tryUse normalizes the ability id and sends it to
 * a cast method. For C, X and Z the caster is first checked silently for bankai and, if that
 * passes, gets the bankai version; otherwise it gets the shikai version. G and R need bankai. Each
 * cast checks eligibility and Reiryoku, hands the effect to a sibling Senbonzakura class, and
 * returns a CastResult with the cooldown to start. The scatter state lives in two places: a
 * persistent-data flag and the held sword itself, either as a bladed/unbladed item pair or as a
 * custom hidden-blade flag. Scheduled tasks look the caster up again by UUID before they touch it.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.UUID;

import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.scaling.ReleaseDamage;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.SenbonzakuraFxPayload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class SenbonzakuraMovesServer {
    /**
     * Cooldowns are in ticks. cooldownTicks below returns only CD_C, CD_X, CD_Z, CD_BANKAI_G and
     * CD_BANKAI_R by id. The other bankai values reach the caller only through the CastResult of a
     * successful cast.
     */
    public static final int CD_C = 360;
    public static final int CD_X = 600;
    public static final int CD_Z = 840;
    public static final int CD_BANKAI_C = 320;
    public static final int CD_BANKAI_X = 1_120;
    public static final int CD_BANKAI_Z = 1_800;
    public static final int CD_BANKAI_G = 2_400;
    public static final int CD_BANKAI_R = 3_000;
    /**
     * Reiryoku costs. Each cast checks hasRei before any side effect, such as releasing the sword
     * or starting a bankai effect, and spends the cost only afterwards.
     */
    private static final double COST_C = 10.0;
    private static final double COST_X = 12.0;
    private static final double COST_Z = 16.0;
    private static final double COST_BANKAI_C = 8.0;
    private static final double COST_BANKAI_X = 20.0;
    private static final double COST_BANKAI_Z = 30.0;
    private static final double COST_BANKAI_G = 24.0;
    private static final double COST_BANKAI_R = 28.0;
    /**
     * Persistent-data key that marks the petals as scattered. It is package-private so sibling
     * move classes can read or clear it.
     */
    static final String NBT_SCATTER_ACTIVE = "bc_senbon_scatter_active";
    /**
     * Read by canUseBankaiMove as an alternative to holding the bankai item.
     */
    private static final String NBT_BANKAI_ACTIVE = "bc_senbon_bankai_active";

    private static final String ANIM_SCATTER = "senbon_scatter";
    /**
     * Scatter timing within the 20-tick clip: the petal sound plays at tick 6 and the blade swap
     * happens at tick 13. Both fall inside the 20-tick movement lock.
     */
    public static final int SCATTER_CLIP_TICKS = 20;
    public static final int SCATTER_BREAK = 6;
    private static final int SCATTER_GONE = 13;
    private static final String ANIM_VIOLENT_THORNS = "senbonzakura_violent_thorns";
    /**
     * Targets closer than this to the caster are spared by the reassemble burst. The squared form
     * lets the check compare against 9.0 without a square root.
     */
    static final double HURTLESS_RADIUS = 3.0;
    private static final double HURTLESS_RADIUS_SQ = HURTLESS_RADIUS * HURTLESS_RADIUS;
    /**
     * Reassemble hit: 14 damage before the NPC scale, a box that reaches 4 blocks sideways and 1.5
     * vertically past the caster's hitbox, and a 4-tick hard stun.
     */
    private static final float SCATTER_REASSEMBLE_DAMAGE = 14.0f;
    static final double SCATTER_REASSEMBLE_RADIUS = 4.0;
    private static final int SCATTER_REASSEMBLE_STUN_TICKS = 4;
    /**
     * Distance of the fallback aim point for Violent Thorns when no target is found.
     */
    private static final double VIOLENT_THORNS_RANGE = 18.0;

    private SenbonzakuraMovesServer() {}

    public static boolean isImplemented(String id) {
        return SenbonzakuraSkills.isSenbonzakuraAbility(id);
    }

    /**
     * Unknown ids give 0. The ids c, x and z always map to their shikai cooldowns here, even when
     * the actual cast was a bankai variant.
     */
    public static int cooldownTicks(String id) {
        int value = switch (SenbonzakuraSkills.normalize(id)) {
            case "senbonzakura_c" -> CD_C;
            case "senbonzakura_x" -> CD_X;
            case "senbonzakura_z" -> CD_Z;
            case "senbonzakura_g" -> CD_BANKAI_G;
            case "senbonzakura_r" -> CD_BANKAI_R;
            default -> 0;
        };
        return value;
    }

    /**
     * A recast counts only for the Z move, and only while SenbonzakuraHakuteiken reports that it
     * can be finished.
     */
    public static boolean isActiveRecast(ServerPlayer player, String id) {
        return player != null
                && "senbonzakura_z".equals(SenbonzakuraSkills.normalize(id))
                && SenbonzakuraHakuteiken.canFinish(player);
    }

    /**
     * While Hakuteiken is active every move except Z is refused with a message. Z is let through
     * so castBankaiZ can finish the active Hakuteiken.
     */
    public static CastResult tryUse(ServerPlayer player, int slot1to9, String id,
                                    CooldownStarter cooldownStarter) {
        if (SenbonzakuraHakuteiken.active(player)
                && !"senbonzakura_z".equals(SenbonzakuraSkills.normalize(id))) {
            sendActionBar(player, "Every blade is one in Shukei: the petals are sealed.");
            return CastResult.FAIL;
        }
        // Ids that do not normalize to one of the five moves fail without a message.
        CastResult result = switch (SenbonzakuraSkills.normalize(id)) {
            case "senbonzakura_c" -> castC(player);
            case "senbonzakura_x" -> castX(player);
            case "senbonzakura_z" -> castZ(player, slot1to9, cooldownStarter);
            case "senbonzakura_g" -> castBankaiG(player);
            case "senbonzakura_r" -> castBankaiR(player);
            default -> CastResult.FAIL;
        };
        return result;
    }

    /**
     * The blade is restored only when the flag was set, so a sword that was never scattered is
     * left alone. After that the flag, the shroud and Hakuteiken state are dropped, and an empty
     * animation stops any playing clip.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) return;
        if (player.getPersistentData().getBooleanOr(NBT_SCATTER_ACTIVE, false)) {
            restoreBladeIfShikai(player);
        }
        player.getPersistentData().remove(NBT_SCATTER_ACTIVE);
        SenbonzakuraShroud.clear(player.getUUID());
        SenbonzakuraHakuteiken.clear(player);
        clearAbilityAnimation(player);
    }

    /**
     * Passing false suppresses the bankai message, so a caster without bankai falls through to the
     * shikai path silently.
     */
    private static CastResult castC(ServerPlayer player) {
        if (canUseBankaiMove(player, false)) return castBankaiC(player);
        // For a sealed sword, sealedReleases is true, so the shikai-drawn requirement is skipped
        // and the sword is released further down instead.
        if (!canUseShikaiMove(player, isSealedSenbonzakura(heldSword(player)))) return CastResult.FAIL;
        boolean sealed = isSealedSenbonzakura(heldSword(player));
        // A leftover scatter flag is cleared on a sealed sword, so this cast activates scatter
        // rather than reassembling.
        if (sealed) player.getPersistentData().remove(NBT_SCATTER_ACTIVE);
        // Reassembly needs no Reiryoku check and returns CD_C as its cooldown.
        if (!sealed && isScatterActive(player)) return castScatterReassemble(player);
        if (!AbilityUtils.hasRei(player, COST_C)) {
            sendActionBar(player, "Senbonzakura C needs 10 Reiryoku.");
            return CastResult.FAIL;
        }
        // The Reiryoku check comes before the release, so a caster who cannot pay never has the
        // sword released.
        if (sealed && !AwakenServerHandler.releaseShikaiForMove(player)) {
            sendActionBar(player, "Senbonzakura could not be released.");
            return CastResult.FAIL;
        }
        if (!spendRei(player, COST_C, "Senbonzakura C")) return CastResult.FAIL;
        return castScatterActivate(player, true);
    }

    /**
     * Starts scatter with no Reiryoku cost and no chat notice. It returns true whenever the caster
     * is alive on the server holding the shikai.
     */
    public static boolean scatterOnRelease(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel) || !player.isAlive()
                || !SenbonzakuraUtils.isHoldingSenbonzakuraShikai(player)) return false;
        castScatterActivate(player, false);
        return true;
    }

    /**
     * A plain item counts as sealed only if it is the sealed Senbonzakura item. A custom sword
     * needs the normalized element "senbonzakura" and the tier "sealed".
     */
    private static boolean isSealedSenbonzakura(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (!CustomZanpakutoData.isCustomItem(stack) && !CustomZanpakutoData.isCustomEncoded(stack)) {
            return stack.getItem() == BleachItems.ZANPAKUTO_SENBONZAKURA.get();
        }
        return "senbonzakura".equals(CustomZanpakutoData.normalizeElementId(
                CustomZanpakutoData.getElementId(stack)))
                && "sealed".equals(CustomZanpakutoData.getTier(stack));
    }

    /**
     * Activation returns a zero cooldown; CD_C is applied only when the petals reassemble.
     */
    static CastResult castScatterActivate(LivingEntity caster, boolean announce) {
        ServerLevel level = (ServerLevel) caster.level();
        caster.getPersistentData().putBoolean(NBT_SCATTER_ACTIVE, true);
        playClip(caster, ANIM_SCATTER, SCATTER_CLIP_TICKS);
        CombatControlService.lockMovement(caster, caster, SCATTER_CLIP_TICKS, "senbonzakura_scatter");
        // The seed is kept in 0..999. For example, game time 100 and entity id 42 give 3100 + 42 =
        // 3142, and 3142 mod 1000 = 142.
        int seed = (int) Math.floorMod(level.getGameTime() * 31L + caster.getId(), 1000L);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new SenbonzakuraFxPayload(
                3, caster.getId(), caster.position(), Vec3.ZERO, seed));
        // Only the UUID and the player flag are captured, so each delayed task resolves the caster
        // again through liveCaster when it runs.
        UUID id = caster.getUUID();
        boolean player = caster instanceof ServerPlayer;
        // Partway through the clip the petals burst, then the blade itself disappears.
        KendoScheduler.runLater(level, SCATTER_BREAK, () -> {
            LivingEntity live = liveCaster(level.getServer(), level, id, player);
            // If the caster reassembled, died or left before tick 6, no burst sound plays.
            if (live != null && live.isAlive() && isScatterActive(live)) {
                playSound(level, live, BleachSounds.SENBONZAKURA_SCATTER, 0.98f, 1.03f, SoundEvents.PLAYER_ATTACK_SWEEP);
            }
        });
        KendoScheduler.runLater(level, SCATTER_GONE, () -> {
            LivingEntity live = liveCaster(level.getServer(), level, id, player);
            // The same checks at tick 13 keep an already reassembled blade from being hidden
            // again.
            if (live != null && live.isAlive() && isScatterActive(live)) {
                swapToUnbladedIfShikai(live);
            }
        });
        if (announce) KendoCaster.notify(caster, "Senbonzakura scattered.");
        return CastResult.success(0);
    }

    /**
     * Reassembly sets the flag to false and shows the blade again. It then replays the clip,
     * blooms 52 petals and hits every valid target in the box that is outside the hurtless radius.
     */
    static CastResult castScatterReassemble(LivingEntity caster) {
        ServerLevel level = (ServerLevel) caster.level();
        caster.getPersistentData().putBoolean(NBT_SCATTER_ACTIVE, false);
        restoreBladeIfShikai(caster);
        playClip(caster, ANIM_SCATTER, SCATTER_CLIP_TICKS);
        playSound(level, caster, BleachSounds.SENBONZAKURA_SCATTER, 0.94f, 1.0f, SoundEvents.PLAYER_ATTACK_SWEEP);
        spawnScatterBloom(level, caster, 52, 1.64);
        AABB box = caster.getBoundingBox().inflate(SCATTER_REASSEMBLE_RADIUS, 1.5, SCATTER_REASSEMBLE_RADIUS);
        for (LivingEntity target : CombatGeometry.livingEntities(level, caster, box,
                e -> isValidTarget(caster, e) && !insideHurtlessZone(caster, e))) {
            damageAndBleed(caster, target, SCATTER_REASSEMBLE_DAMAGE);
            CombatControlService.applyHardCc(caster, target, SCATTER_REASSEMBLE_STUN_TICKS, true,
                    "senbonzakura_scatter_reassemble");
        }
        KendoCaster.notify(caster, "Senbonzakura reassembled.");
        return CastResult.success(CD_C);
    }

    /**
     * Target choice belongs to SenbonzakuraViolentThorns. Without a target, the aim is the first
     * block along the look ray, or the point 18 blocks out.
     */
    private static CastResult castX(ServerPlayer player) {
        if (canUseBankaiMove(player, false)) return castBankaiX(player);
        if (!canUseShikaiMove(player)) return CastResult.FAIL;
        if (!spendRei(player, COST_X, "Senbonzakura X")) return CastResult.FAIL;
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 look = safeNormalize(player.getLookAngle(), new Vec3(0, 0, 1));
        LivingEntity target = SenbonzakuraViolentThorns.pickTarget(player);
        Vec3 aim = target != null ? centerOf(target) : resolveViolentThornsAimPoint(level, player, eye, look, null);
        SenbonzakuraViolentThorns.cast(player, target, aim);
        return CastResult.success(CD_X);
    }

    /**
     * Like castX, the bankai branch is checked silently first, and the shikai move spends 16
     * Reiryoku before the vortex is cast.
     */
    private static CastResult castZ(ServerPlayer player, int slot1to9, CooldownStarter cooldownStarter) {
        if (canUseBankaiMove(player, false)) return castBankaiZ(player);
        if (!canUseShikaiMove(player)) return CastResult.FAIL;
        if (!spendRei(player, COST_Z, "Senbonzakura Z")) return CastResult.FAIL;
        SenbonzakuraSakuraVortex.cast(player);
        return CastResult.success(CD_Z);
    }

    /**
     * The shroud is cast before the cost is spent, and short-circuiting means a refused cast costs
     * nothing.
     */
    private static CastResult castBankaiC(ServerPlayer player) {
        if (!canUseBankaiMove(player, true)) return CastResult.FAIL;
        if (!AbilityUtils.hasRei(player, COST_BANKAI_C)) {
            sendActionBar(player, "Senbonzakura Bankai C needs 8 Reiryoku.");
            return CastResult.FAIL;
        }
        if (!SenbonzakuraShroud.cast(player) || !spendRei(player, COST_BANKAI_C, "Senbonzakura Bankai C")) return CastResult.FAIL;
        return CastResult.success(CD_BANKAI_C);
    }

    private static CastResult castBankaiX(ServerPlayer player) {
        if (!canUseBankaiMove(player, true)) return CastResult.FAIL;
        if (!AbilityUtils.hasRei(player, COST_BANKAI_X)) {
            sendActionBar(player, "Senbonzakura Bankai X needs 20 Reiryoku.");
            return CastResult.FAIL;
        }
        if (!SenbonzakuraGokei.cast(player) || !spendRei(player, COST_BANKAI_X, "Senbonzakura Bankai X")) return CastResult.FAIL;
        // Movement is locked for 28 ticks, and only after Gokei started and was paid for.
        CombatControlService.lockMovement(player, player, 28, "senbonzakura_gokei");
        return CastResult.success(CD_BANKAI_X);
    }

    /**
     * While Hakuteiken is active, Z finishes it at no cost and with no cooldown. Otherwise Z
     * starts it for 30 Reiryoku and CD_BANKAI_Z.
     */
    private static CastResult castBankaiZ(ServerPlayer player) {
        if (!canUseBankaiMove(player, true)) return CastResult.FAIL;
        if (SenbonzakuraHakuteiken.active(player)) {
            return SenbonzakuraHakuteiken.finish(player) ? CastResult.success(0) : CastResult.FAIL;
        }
        if (!AbilityUtils.hasRei(player, COST_BANKAI_Z)) {
            sendActionBar(player, "Senbonzakura Bankai Z needs 30 Reiryoku.");
            return CastResult.FAIL;
        }
        if (!SenbonzakuraHakuteiken.cast(player) || !spendRei(player, COST_BANKAI_Z, "Senbonzakura Bankai Z")) return CastResult.FAIL;
        return CastResult.success(CD_BANKAI_Z);
    }

    /**
     * Ikka follows the same check, cast, then spend order, with 24 Reiryoku and CD_BANKAI_G.
     */
    private static CastResult castBankaiG(ServerPlayer player) {
        if (!canUseBankaiMove(player, true)) return CastResult.FAIL;
        if (!AbilityUtils.hasRei(player, COST_BANKAI_G)) {
            sendActionBar(player, "Senbonzakura Bankai G needs 24 Reiryoku.");
            return CastResult.FAIL;
        }
        if (!SenbonzakuraSenkei.castIkka(player) || !spendRei(player, COST_BANKAI_G, "Senbonzakura Bankai G")) return CastResult.FAIL;
        return CastResult.success(CD_BANKAI_G);
    }

    /**
     * Senkei follows the same order, with 28 Reiryoku and CD_BANKAI_R.
     */
    private static CastResult castBankaiR(ServerPlayer player) {
        if (!canUseBankaiMove(player, true)) return CastResult.FAIL;
        if (!AbilityUtils.hasRei(player, COST_BANKAI_R)) {
            sendActionBar(player, "Senbonzakura Bankai R needs 28 Reiryoku.");
            return CastResult.FAIL;
        }
        if (!SenbonzakuraSenkei.castSenkei(player) || !spendRei(player, COST_BANKAI_R, "Senbonzakura Bankai R")) return CastResult.FAIL;
        return CastResult.success(CD_BANKAI_R);
    }

    private static boolean canUseShikaiMove(ServerPlayer player) {
        return canUseShikaiMove(player, false);
    }

    /**
     * The checks run in order. Only the unlock-or-drawn check sends a message; refusals from
     * combat control or a bankai block stay silent.
     */
    private static boolean canUseShikaiMove(ServerPlayer player, boolean sealedReleases) {
        if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide()) return false;
        if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) return false;
        if (SenbonzakuraBankaiServer.isMovesBlocked(player)) return false;
        if (!SenbonzakuraUtils.hasShikaiUnlocked(player)
                || (!sealedReleases && !SenbonzakuraUtils.isHoldingSenbonzakuraShikai(player))) {
            sendActionBar(player, "Senbonzakura Shikai must be drawn.");
            return false;
        }
        return true;
    }

    /**
     * Bankai counts as ready when the bankai item is held or the bankai flag is set. The message
     * is sent only when message is true and neither holds.
     */
    private static boolean canUseBankaiMove(ServerPlayer player, boolean message) {
        if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide()) return false;
        if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) return false;
        if (SenbonzakuraBankaiServer.isMovesBlocked(player)) return false;
        if (!SenbonzakuraUtils.hasShikaiUnlocked(player)) return false;
        boolean bankaiReady = SenbonzakuraUtils.isHoldingSenbonzakuraBankai(player)
                || player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false);
        if (!bankaiReady && message) {
            sendActionBar(player, "Senbonzakura Bankai must be active.");
        }
        return bankaiReady;
    }

    /**
     * The cost is truncated to an int for the text, so 12.0 reads "needs 12 Reiryoku".
     */
    private static boolean spendRei(ServerPlayer player, double cost, String label) {
        if (AbilityUtils.spendRei(player, cost)) return true;
        sendActionBar(player, label + " needs " + (int) cost + " Reiryoku.");
        return false;
    }

    /**
     * Scatter counts as active from the flag alone, or from the sword looking scattered: a custom
     * shikai with a hidden blade, or the unbladed shikai item.
     */
    static boolean isScatterActive(LivingEntity caster) {
        if (caster == null) return false;
        if (caster.getPersistentData().getBooleanOr(NBT_SCATTER_ACTIVE, false)) return true;
        ItemStack stack = heldSword(caster);
        return (usesCustomHiddenBladeState(stack) && CustomZanpakutoData.isBladeHidden(stack))
                || (!stack.isEmpty() && stack.getItem() == BleachItems.SHIKAI_SENBONZAKURA_UNBLADED.get());
    }

    /**
     * For players, a weapon drawn through WeaponDrawStateManager takes priority over the main
     * hand.
     */
    static ItemStack heldSword(LivingEntity caster) {
        if (caster instanceof ServerPlayer player) {
            return WeaponDrawStateManager.isDrawn(player.getUUID())
                    ? WeaponDrawStateManager.getDrawnWeapon(player.getUUID())
                    : player.getMainHandItem();
        }
        return caster.getMainHandItem();
    }

    /**
     * Custom shikai swords only toggle their hidden flag. Plain swords change only when the bladed
     * shikai item is held; it becomes the unbladed item with the same count.
     */
    private static void swapToUnbladedIfShikai(LivingEntity caster) {
        ItemStack stack = heldSword(caster);
        if (usesCustomHiddenBladeState(stack)) {
            setCustomBladeHidden(caster, stack, true);
            return;
        }
        if (stack.isEmpty() || stack.getItem() != BleachItems.SHIKAI_SENBONZAKURA_BLADED.get()) return;
        replaceHeldSword(caster, stack.transmuteCopy(BleachItems.SHIKAI_SENBONZAKURA_UNBLADED.get(), stack.getCount()));
    }

    /**
     * This is the inverse of swapToUnbladedIfShikai. A custom sword is rewritten only when its
     * blade is currently hidden.
     */
    static void restoreBladeIfShikai(LivingEntity caster) {
        ItemStack stack = heldSword(caster);
        if (usesCustomHiddenBladeState(stack)) {
            if (CustomZanpakutoData.isBladeHidden(stack)) setCustomBladeHidden(caster, stack, false);
            return;
        }
        if (stack.isEmpty() || stack.getItem() != BleachItems.SHIKAI_SENBONZAKURA_UNBLADED.get()) return;
        replaceHeldSword(caster, stack.transmuteCopy(BleachItems.SHIKAI_SENBONZAKURA_BLADED.get(), stack.getCount()));
    }

    /**
     * The raw element id is compared here, with no normalizeElementId step.
     */
    static boolean usesCustomHiddenBladeState(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && (CustomZanpakutoData.isCustomItem(stack) || CustomZanpakutoData.isCustomEncoded(stack))
                && "senbonzakura".equals(CustomZanpakutoData.getElementId(stack))
                && "shikai".equals(CustomZanpakutoData.getTier(stack));
    }

    /**
     * Edits a copy, so the source stack is never changed in place.
     */
    private static void setCustomBladeHidden(LivingEntity caster, ItemStack source, boolean hidden) {
        ItemStack updated = source.copy();
        CustomZanpakutoData.setBladeHidden(updated, hidden);
        replaceHeldSword(caster, updated);
    }

    /**
     * For a drawn weapon, the draw-state copy and the saved Bleach weapon slot are both updated; a
     * draw slot below 0 falls back to the selected hotbar slot. The inventory is then marked
     * changed and synced to the player and tracking clients. Non-players just get a new main-hand
     * item.
     */
    private static void replaceHeldSword(LivingEntity caster, ItemStack updated) {
        if (caster instanceof ServerPlayer player) {
            UUID playerId = player.getUUID();
            if (WeaponDrawStateManager.isDrawn(playerId)) {
                int drawSlot = WeaponDrawStateManager.getDrawnSlot(playerId);
                WeaponDrawStateManager.setDrawn(playerId, updated.copy(),
                        drawSlot >= 0 ? drawSlot : player.getInventory().getSelectedSlot());
                BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
                data.setWeaponSlot(updated.copy());
                BleachInventoryStorage.save(player, data);
            } else {
                player.setItemInHand(InteractionHand.MAIN_HAND, updated);
            }
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
            return;
        }
        caster.setItemSlot(EquipmentSlot.MAINHAND, updated);
    }

    /**
     * Picks the entity nearest the look ray within range. Multipart entities use
     * CombatGeometry.clip's point against the ray and are skipped when it yields nothing; others
     * use their mid-height centre.
     */
    static LivingEntity findLookTargetEntity(ServerPlayer caster, double range, double radius) {
        ServerLevel level = caster.level();
        Vec3 eye = caster.getEyePosition(1.0f);
        Vec3 look = safeNormalize(caster.getLookAngle(), new Vec3(0, 0, 1));
        Vec3 end = eye.add(look.scale(range));
        AABB box = new AABB(eye, end).inflate(radius, radius, radius);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
                for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, box,
                e -> isValidTarget(caster, e))) {
                    Vec3 center = CombatGeometry.multipart(candidate)
                            ? CombatGeometry.clip(candidate, eye, end, radius).orElse(null) : centerOf(candidate);
                    if (center == null) continue;
            // along is the distance of the candidate's point along the look direction. Points
            // behind the eye or past the range are dropped.
            double along = center.subtract(eye).dot(look);
            if (along < 0.0 || along > range) continue;
            Vec3 closest = eye.add(look.scale(along));
            double missSqr = center.distanceToSqr(closest);
            // The allowed miss is at least radius, but wide entities get more. With radius 1 and a
            // width of 0.6, the threshold is max(1, 0.3 + 1.1) = 1.4, or 1.96 squared.
            double threshold = Math.max(radius, candidate.getBbWidth() * 0.5 + 1.1);
            if (missSqr > threshold * threshold) continue;
            // A candidate is skipped when any collider block lies between the eye and its point.
            BlockHitResult blockHit = level.clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            if (blockHit.getType() != HitResult.Type.MISS) continue;
            // Nearer candidates win unless they are far off-axis. along 10 with miss² 4 scores
            // 10.32, which loses to along 9 with miss² 9, scoring 9.72.
            double score = along + missSqr * 0.08;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * With a target, the aim is its centre, but never below the caster's feet height. Without one,
     * the 18-block look ray stops at the first collider block.
     */
    static Vec3 resolveViolentThornsAimPoint(ServerLevel level, LivingEntity caster, Vec3 eye,
                                             Vec3 look, LivingEntity target) {
        if (target != null) {
            Vec3 center = centerOf(target);
            return new Vec3(center.x, Math.max(caster.getY(), center.y), center.z);
        }
        Vec3 fallback = eye.add(look.scale(VIOLENT_THORNS_RANGE));
        BlockHitResult blockHit = level.clip(new ClipContext(eye, fallback, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        if (blockHit.getType() != HitResult.Type.MISS) return blockHit.getLocation();
        return fallback;
    }

    private static void damageAndBleed(LivingEntity caster, LivingEntity target, float amount) {
        damageAndBleed(caster, target, amount, null, 0);
    }

    /**
     * Clearing invulnerableTime lets hits close together all land. Bleed, petals and the hit sound
     * follow only when the hurt call, made through ParryService.unparryable, reports a hit.
     */
    static void damageAndBleed(LivingEntity caster, LivingEntity target, float amount,
            String bleedSource, int bleedEvery) {
        if (target == null || !target.isAlive() || !KendoCaster.mayHit(caster, target)) return;
        float dealt = amount * npcDamageScale(caster);
        target.invulnerableTime = 0;
        if (ParryService.unparryable(() -> target.hurtServer((ServerLevel) caster.level(),
                KendoCaster.damageSource(caster), dealt))) {
            SenbonzakuraBloodLossHelper.addStackThrottled(target, caster, bleedSource, bleedEvery);
            spawnPetalImpact((ServerLevel) caster.level(), target, 18);
            // The pitch varies from 0.92 to 1.08 for each hit.
            playSound((ServerLevel) caster.level(), target, BleachSounds.SENBONZAKURA_ABILITY_HIT,
                    0.65f, 0.92f + caster.getRandom().nextFloat() * 0.16f, SoundEvents.PLAYER_ATTACK_SWEEP);
        }
    }

    /** {@link #damageAndBleed(LivingEntity, LivingEntity, float, String, int)} for the named move, scaled as a release move. */
    static void damageAndBleed(LivingEntity caster, LivingEntity target, float amount, String move,
            String bleedSource, int bleedEvery) {
        // ReleaseDamage scales the amount first, and the inner overload then applies the NPC
        // ability scale.
        damageAndBleed(caster, target, ReleaseDamage.scale(caster, "senbonzakura", move, amount), bleedSource, bleedEvery);
    }

    /**
     * Players and casters that are not KendoCaster.Npc always get 1.0.
     */
    static float npcDamageScale(LivingEntity caster) {
        return caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer)
                ? npc.abilityDamageScale() : 1.0f;
    }

    /**
     * Petals spawn in a ring centred at 58% of the caster's height. Each sits at a random angle,
     * between 0.25 and 0.25 + scale blocks out, and from -0.275 to 0.825 blocks vertically,
     * drifting outward. Every third one uses the static petal type, so 52 petals give 18 static
     * ones.
     */
    private static void spawnScatterBloom(ServerLevel level, LivingEntity caster, int count, double scale) {
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.58, 0);
        for (int i = 0; i < count; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 0.25 + level.getRandom().nextDouble() * scale;
            double y = (level.getRandom().nextDouble() - 0.25) * 1.1;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            level.sendParticles(i % 3 == 0 ? BleachParticleTypes.SENBONZAKURA_PETALS_STATIC
                            : BleachParticleTypes.SENBONZAKURA_PETALS,
                    x, center.y + y, z, 1, Math.cos(angle) * 0.08, 0.04, Math.sin(angle) * 0.08, 0.02);
        }
        level.sendParticles(ParticleTypes.POOF, center.x, center.y, center.z, 8, 0.35, 0.35, 0.35, 0.03);
        SenbonzakuraEffekseerVfx.emitScatterBloom(caster, (float) scale);
    }

    /**
     * The Effekseer impact plays only for 12 or more petals, scaled by count / 44 and clamped to
     * 0.32..0.62; 18 petals give about 0.41. Every fourth petal is static, and vertical speed is
     * skewed upward.
     */
    private static void spawnPetalImpact(ServerLevel level, LivingEntity target, int count) {
        Vec3 center = centerOf(target);
        if (count >= 12) SenbonzakuraEffekseerVfx.emitBloomLanceImpact(target, center, Mth.clamp(count / 44.0f, 0.32f, 0.62f));
        for (int i = 0; i < count; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            double speed = 0.05 + level.getRandom().nextDouble() * 0.18;
            double ox = (level.getRandom().nextDouble() - 0.5) * target.getBbWidth();
            double oy = (level.getRandom().nextDouble() - 0.5) * target.getBbHeight();
            double oz = (level.getRandom().nextDouble() - 0.5) * target.getBbWidth();
            level.sendParticles(i % 4 == 0 ? BleachParticleTypes.SENBONZAKURA_PETALS_STATIC
                            : BleachParticleTypes.SENBONZAKURA_PETALS,
                    center.x + ox, center.y + oy, center.z + oz, 1,
                    Math.cos(angle) * speed, (level.getRandom().nextDouble() - 0.25) * speed,
                    Math.sin(angle) * speed, 0.014);
        }
    }

    /**
     * Strictly inside: a target exactly 3 blocks away is not spared.
     */
    static boolean insideHurtlessZone(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null
                && CombatGeometry.distanceToSqr(target, caster) < HURTLESS_RADIUS_SQ;
    }

    /**
     * Spectators, dead entities, the caster itself, creative players and anything
     * KendoCaster.mayHit refuses are all rejected.
     */
    static boolean isValidTarget(LivingEntity caster, LivingEntity entity) {
        if (entity == null || entity == caster || !entity.isAlive() || entity.isSpectator()) return false;
        if (!KendoCaster.mayHit(caster, entity)) return false;
        return !(entity instanceof ServerPlayer other) || !other.isCreative();
    }

    /**
     * Players are found through the server player list in any dimension, while other casters are
     * found only in the given level. The result is null when the caster is not found.
     */
    static LivingEntity liveCaster(MinecraftServer server, ServerLevel level, UUID id, boolean player) {
        if (player) return server.getPlayerList().getPlayer(id);
        return level != null && level.getEntity(id) instanceof LivingEntity living ? living : null;
    }

    /**
     * Players get a non-looping animation packet; other casters play the clip through KendoCaster.
     */
    static void playClip(LivingEntity caster, String clip, int ticks) {
        if (caster instanceof ServerPlayer player) sendAbilityAnimation(player, clip, ticks, false);
        else KendoCaster.playClip(caster, clip, ticks);
    }

    private static Vec3 centerOf(LivingEntity entity) {
        return entity.position().add(0, entity.getBbHeight() * 0.5, 0);
    }

    /**
     * Near-zero vectors, under 1e-6 squared length, return the fallback instead of normalizing.
     */
    private static Vec3 safeNormalize(Vec3 vector, Vec3 fallback) {
        if (vector == null || vector.lengthSqr() < 1.0e-6) return fallback == null ? Vec3.ZERO : fallback;
        return vector.normalize();
    }

    /**
     * Uses the fallback sound when the deferred holder is unbound. The null player argument means
     * nearby players hear it, the caster included.
     */
    static void playSound(ServerLevel level, LivingEntity entity, DeferredHolder<SoundEvent, SoundEvent> sound,
            float volume, float pitch, SoundEvent fallback) {
        SoundEvent event = sound != null && sound.isBound() ? sound.get() : fallback;
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), event, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * The same fallback rule as the entity overload, played at a fixed position.
     */
    private static void playSound(ServerLevel level, Vec3 pos, DeferredHolder<SoundEvent, SoundEvent> sound,
            float volume, float pitch, SoundEvent fallback) {
        SoundEvent event = sound != null && sound.isBound() ? sound.get() : fallback;
        level.playSound(null, pos.x, pos.y, pos.z, event, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * The duration is clamped to at least one tick.
     */
    static void sendAbilityAnimation(Entity caster, String animationName, int durationTicks, boolean loop) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, animationName, Math.max(1, durationTicks), loop, 1.0f);
    }

    /**
     * Sent directly rather than through sendAbilityAnimation, whose clamp would turn the zero
     * duration into 1.
     */
    private static void clearAbilityAnimation(Entity caster) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0f);
    }

    /**
     * The true flag shows the text on the action bar. Null or empty messages send nothing.
     */
    static void sendActionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.sendSystemMessage(Component.literal(message), true);
        }
    }

    /**
     * Callback shape for starting a slot cooldown: player, hotbar slot 1 to 9, and ticks.
     */
    @FunctionalInterface
    public interface CooldownStarter {
        void start(ServerPlayer player, int slot1to9, int cooldownTicks);
    }

    /**
     * Outcome of a cast. Negative cooldowns are clamped to 0 and a null message becomes empty.
     * FAIL is one shared instance.
     */
    public static final class CastResult {
        public static final CastResult FAIL = new CastResult(false, 0, "");
        public final boolean cast;
        public final int cooldownTicks;
        public final String message;

        private CastResult(boolean cast, int cooldownTicks, String message) {
            this.cast = cast;
            this.cooldownTicks = Math.max(0, cooldownTicks);
            this.message = message == null ? "" : message;
        }

        public static CastResult success(int cooldownTicks) {
            return new CastResult(true, cooldownTicks, "");
        }
    }
}
