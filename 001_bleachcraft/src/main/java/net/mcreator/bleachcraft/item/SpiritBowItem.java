/*
 * Implements a bow that needs no ammunition: use starts an open-ended draw, and on release the
 * server turns the drawn ticks and the shooter's Kido power into a SpiritArrowEntity's damage,
 * speed and overcharge stacks. The stack's custom data records the carrier's UUID and reiatsu
 * visual profile while a player holds it, and once an owner is stamped only that player can draw
 * it. A per-player cooldown in persistent data gates shots. On the client, the charge progress
 * drives a smoothed FOV zoom kept in static state. The bow takes no durability damage, refuses
 * enchantments and renders through GeckoLib with no animations.
 */
package net.mcreator.bleachcraft.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild;
import net.mcreator.bleachcraft.client.render.item.SpiritBowRenderer;
import net.mcreator.bleachcraft.combat.QuincyBowShotVfx;
import net.mcreator.bleachcraft.combat.QuincyVirtualBowPolicy;
import net.mcreator.bleachcraft.combat.ShoulderAimMath;
import net.mcreator.bleachcraft.combat.ShoulderAimServer;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfileStorage;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class SpiritBowItem extends BowItem implements GeoItem {

    /**
     * The owner and profile keys live in the stack's custom data, while the cooldown key lives in
     * the player's persistent data and holds the game tick from which the next shot is allowed.
     */
    private static final String OWNER_UUID_TAG = "bc_owner_uuid";
    private static final String PROFILE_TAG = "bc_reiatsu_profile";
    private static final String COOLDOWN_TAG = "bc_quincy_bow_cd";
    /**
     * The draw is effectively unlimited, and releaseUsing recovers the drawn ticks as this value
     * minus the ticks left.
     */
    private static final int USE_DURATION_TICKS = 72_000;
    public static final int FULL_CHARGE_TICKS = 30;
    /**
     * Overcharge starts once the draw passes the charge time by 100 ticks; each further 20 ticks
     * adds a bonus stack, up to 5.
     */
    public static final int OVERCHARGE_TICKS = 100;
    private static final int OVERCHARGE_BONUS_INTERVAL = 20;
    private static final int MAX_OVERCHARGE_BONUS_STACKS = 5;
    private static final int COOLDOWN_TICKS = 40;
    public static final float MIN_DRAW_PROGRESS = 0.10F;
    private static final float OVERCHARGE_SPEED_MULTIPLIER = 1.5F;
    private static final float BASE_OVERCHARGE_DAMAGE_MULTIPLIER = 1.15F;
    private static final float OVERCHARGE_DAMAGE_PER_STACK = 0.02F;
    private static final float BOW_FOV_MIN_MULTIPLIER = 0.85F;
    private static final float BOW_FOV_ZOOM_IN = 0.06F;
    private static final float BOW_FOV_ZOOM_OUT = 0.12F;
    /**
     * This field is static, so every bow on the client shares it, and each call to
     * getClientFovMultiplier moves it.
     */
    private static float localZoomProgress = 0.0F;

    private final Variant variant;
    private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);

    public SpiritBowItem(Item.Properties properties, Variant variant) {
        super(properties);
        // A null variant falls back to DEFAULT.
        this.variant = variant == null ? Variant.DEFAULT : variant;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // Stamping before the owner check lets an unowned bow be claimed by whoever draws it
            // on the server, so the check below then passes for that player.
            rememberAppearance(stack, serverPlayer);
        }
        if (!canUseBow(player, stack)) {
            if (!level.isClientSide()) {
                player.sendSystemMessage(Component.literal("Only the bow's owner can draw it."));
            }
            return InteractionResult.FAIL;
        }
        if (player instanceof ServerPlayer serverPlayer && QuincyLichtSchild.denyAbilityUse(serverPlayer)) {
            return InteractionResult.FAIL;
        }
        // No ammunition is needed or consumed; the shot is spawned on release.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        super.inventoryTick(stack, level, owner, slot);
        // Keeps owner and appearance stamped on the bow while a player carries it.
        if (owner instanceof ServerPlayer player) rememberAppearance(stack, player);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity shooter, int timeLeft) {
        if (!(shooter instanceof ServerPlayer player) || !(level instanceof ServerLevel serverLevel)) return false;
        if (!canUseBow(player, stack) || QuincyLichtSchild.locksAbilities(player)) return false;
        long now = serverLevel.getGameTime();
        long ready = player.getPersistentData().getLongOr(COOLDOWN_TAG, 0L);
        // Per-player shot cooldown; Kido scales charge time and damage below.
        if (now < ready) return false;

        // Example: releasing with 71_976 ticks left gives a 24-tick draw.
        int drawn = getUseDuration(stack, player) - timeLeft;
        double kido = kidoValue(player);
        float chargeTicks = effectiveChargeTicks(kido);
        // Example: at Kido 20 the charge time is 24 ticks, so a 12-tick draw gives progress 0.5;
        // draws under 2.4 ticks fall below 0.10 and no shot is fired.
        float progress = Mth.clamp(drawn / Math.max(1.0F, chargeTicks), 0.0F, 1.0F);
        if (progress < MIN_DRAW_PROGRESS) return false;

        // The cast truncates a fractional charge time, e.g. Kido 3 gives 29.1 ticks, which counts
        // as 29 here.
        int overdraw = Math.max(0, drawn - (int) chargeTicks);
        boolean overcharged = overdraw >= OVERCHARGE_TICKS;
        // Example at Kido 20: a 184-tick draw has 160 ticks of overdraw, which is overcharged with
        // (160 - 100) / 20 = 3 stacks.
        int overchargeStacks = overcharged
                ? Math.min(MAX_OVERCHARGE_BONUS_STACKS, Math.max(0, overdraw - OVERCHARGE_TICKS) / OVERCHARGE_BONUS_INTERVAL)
                : 0;
        // Example: Kido 20 at full draw gives 12 damage, and with 3 overcharge stacks 12 * (1.15 +
        // 0.06) = 14.52.
        double baseDamage = (10.0D + kido / 10.0D) * progress;
        double damage = overcharged
                ? baseDamage * (BASE_OVERCHARGE_DAMAGE_MULTIPLIER + overchargeStacks * OVERCHARGE_DAMAGE_PER_STACK)
                : baseDamage;
        // Full draw gives 3.0, a minimal 0.10 draw gives 2.46, and an overcharged full draw gives
        // 4.5.
        float velocity = (overcharged ? OVERCHARGE_SPEED_MULTIPLIER : 1.0F) * (2.4F + 0.6F * progress);

        SpiritArrowEntity arrow = new SpiritArrowEntity(serverLevel, player, stack.copy());
        int reiatsuColor = AppearanceVariables.get(player).getReiatsuVisualProfile().primaryColor().rgb();
        arrow.configureSpiritShot((float) damage, overcharged, overchargeStacks, reiatsuColor,
                overcharged ? 1.8F + overchargeStacks * 0.2F : 1.0F);
        arrow.setCritArrow(false);
        // Overcharged shots fly without gravity.
        arrow.setNoGravity(overcharged);
        // The muzzle is the arrow's spawn position, read before any velocity is set.
        Vec3 muzzle = arrow.position();
        Vec3 shotAim = player.getLookAngle();
        Vec3 anchoredAim = ShoulderAimServer.aimPoint(player);
        if (anchoredAim == null) {
            // No shoulder aim point: fire along the player's head rotation.
            arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0, velocity, 0.6F);
        } else {
            // The direction is recomputed from the muzzle toward the shoulder aim point, blended
            // with the look vector.
            shotAim = ShoulderAimMath.converge(muzzle, anchoredAim, shotAim);
            arrow.shoot(shotAim.x, shotAim.y, shotAim.z, velocity, 0.6F);
            Vec3 movement = player.getKnownMovement();
            // The shooter's horizontal motion is always added, but vertical motion only while
            // airborne.
            arrow.setDeltaMovement(arrow.getDeltaMovement().add(movement.x, player.onGround() ? 0 : movement.y, movement.z));
        }
        if (serverLevel.addFreshEntity(arrow)) {
            // Shot effects are emitted only when the arrow was actually added to the level.
            QuincyBowShotVfx.emit(player, arrow.position(), shotAim);
        }

        // Two cooldowns are set: the persistent tag is what releaseUsing checks, and the item
        // cooldown applies the same 40 ticks on the player's cooldown tracker.
        player.getPersistentData().putLong(COOLDOWN_TAG, now + COOLDOWN_TICKS);
        player.getCooldowns().addCooldown(stack, COOLDOWN_TICKS);
        player.awardStat(Stats.ITEM_USED.get(this));
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                BleachSounds.SPIRIT_BOW_RELEASE.get(), SoundSource.PLAYERS, 1F,
                overcharged ? 0.8F : 1F);
        return true;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION_TICKS;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }

    @Override
    public int getDefaultProjectileRange() {
        return 32;
    }

    public Variant variant() {
        return variant;
    }

    // Spirit bows take no durability damage and cannot be enchanted or repaired.
    @Override
    public boolean isDamageable(ItemStack stack) {
        return false;
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T entity, Consumer<Item> onBroken) {
        return 0;
    }

    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        return false;
    }

    @Override
    public boolean isPrimaryItemFor(ItemStack stack, Holder<Enchantment> enchantment) {
        return false;
    }

    @Override
    public boolean canGrindstoneRepair(ItemStack stack) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a zero-tick transition, whose predicate always stops.
        controllers.add(new AnimationController<>("controller", 0, this::animationPredicate));
    }

    private PlayState animationPredicate(AnimationTest<SpiritBowItem> event) {
        // The item plays no animations.
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animatableCache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            // The renderer is created on first request and reused by this provider afterwards.
            private SpiritBowRenderer renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                if (this.renderer == null)
                    this.renderer = new SpiritBowRenderer();
                return this.renderer;
            }
        });
    }

    public static boolean isSpiritBow(ItemStack stack) {
        Identifier id = itemId(stack);
        // Identity goes by registry id through the policy, so the result depends on the item's id
        // rather than on its class.
        return id != null && QuincyVirtualBowPolicy.isSpiritBowId(id.getNamespace(), id.getPath());
    }

    // Client-only bow zoom. Eases toward the draw progress, zooming out faster
    // than in, down to BOW_FOV_MIN_MULTIPLIER at full draw.
    public static float getClientFovMultiplier(Player player) {
        // Each call moves the zoom at most 0.06 toward a higher target or 0.12 toward a lower one,
        // e.g. from 0 to full draw takes 17 calls, but back to 0 only 9.
        float target = clientChargeProgress(player);
        if (target > localZoomProgress) {
            localZoomProgress = Math.min(target, localZoomProgress + BOW_FOV_ZOOM_IN);
        } else if (target < localZoomProgress) {
            localZoomProgress = Math.max(target, localZoomProgress - BOW_FOV_ZOOM_OUT);
        }
        // Near-zero progress returns exactly 1, so a residual zoom does not linger.
        if (localZoomProgress <= 0.001F) return 1;
        // Example: progress 0.5 gives 1 - 0.15 * 0.5 = 0.925; full progress gives 0.85.
        return 1.0F + (BOW_FOV_MIN_MULTIPLIER - 1.0F) * Mth.clamp(localZoomProgress, 0, 1);
    }

    // Kido shortens the charge time by up to 50%.
    public static float effectiveChargeTicks(double kido) {
        // Each Kido point removes 1% of the 30-tick charge, capped at 50%: Kido 20 gives 24 ticks,
        // Kido 60 or more gives 15, and negative Kido counts as 0.
        float reduction = 1.0F - (float) Math.min(0.5D, Math.max(0D, kido) / 100.0D);
        return Math.max(1.0F, FULL_CHARGE_TICKS * reduction);
    }

    // A null player or missing variables count as zero Kido.
    public static float effectiveChargeTicks(Player player) {
        BleachcraftModVariables.PlayerVariables variables = player == null ? null
                : BleachcraftModVariables.get(player);
        return effectiveChargeTicks(variables == null ? 0D
                : GearStatBonusService.getKidoPower(player, variables));
    }

    public static float clientChargeProgress(Player player) {
        if (player != null && player.isUsingItem() && isSpiritBow(player.getUseItem()))
            return Mth.clamp((float) player.getTicksUsingItem() / FULL_CHARGE_TICKS, 0.0F, 1.0F);
        return 0.0F;
    }

    private static boolean canUseBow(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return false;
        // An unowned stack can be drawn by anyone; an owned one only by the player with the
        // matching UUID.
        return ownerId(stack).map(player.getUUID()::equals).orElse(true);
    }

    public static Optional<UUID> ownerId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Optional.empty();
        // Missing custom data, a missing tag or an unparsable UUID all yield an empty result.
        String value = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getStringOr(OWNER_UUID_TAG, "");
        if (value.isEmpty()) return Optional.empty();
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static void storeProfile(ItemStack stack, ReiatsuVisualProfile profile) {
        if (stack == null || stack.isEmpty() || profile == null) return;
        CompoundTag encoded = ReiatsuVisualProfileStorage.toTag(profile);
        // Only the profile key is written; any stored owner is left as it was.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.put(PROFILE_TAG, encoded));
    }

    public static Optional<ReiatsuVisualProfile> storedProfile(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Optional.empty();
        // A missing or undecodable profile compound yields an empty result.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(PROFILE_TAG)
                .flatMap(ReiatsuVisualProfileStorage::fromTag);
    }

    private static void rememberAppearance(ItemStack stack, ServerPlayer player) {
        if (stack == null || stack.isEmpty() || player == null) return;
        Optional<UUID> currentOwner = ownerId(stack);
        // A bow owned by another player is left untouched.
        if (currentOwner.isPresent() && !currentOwner.get().equals(player.getUUID())) return;
        String owner = player.getUUID().toString();
        CompoundTag encodedProfile = ReiatsuVisualProfileStorage.toTag(AppearanceVariables.get(player)
                .getReiatsuVisualProfile());
        CompoundTag existing = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The write is skipped when owner and profile already match, so the stack's custom data is
        // not replaced on every inventory tick.
        if (owner.equals(existing.getStringOr(OWNER_UUID_TAG, ""))
                && encodedProfile.equals(existing.getCompoundOrEmpty(PROFILE_TAG))) return;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> {
            data.putString(OWNER_UUID_TAG, owner);
            data.put(PROFILE_TAG, encodedProfile);
        });
    }

    private static double kidoValue(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // Missing variables count as zero Kido, which gives the full 30-tick charge.
        if (variables == null) return 0;
        return GearStatBonusService.getKidoPower(player, variables);
    }

    private static Identifier itemId(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public enum Variant {
        DEFAULT,
        LONGBOW,
        SPIDERWEB,
        X_BOW,
        ASKIN,
        EROMIEL,
        ZOMBIE;

        public boolean usesReiatsuMaterial() {
            // Only ASKIN returns false.
            return this != ASKIN;
        }
    }
}
