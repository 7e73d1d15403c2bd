package net.mcreator.bleachcraft.client.render.entity.yume;

import com.mojang.authlib.GameProfile;

import net.mcreator.bleachcraft.client.npc.NpcLookApplier;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.entity.yume.YumeZanpakuto;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side {@link RemotePlayer} that stands in for Yume's body. {@link YumeClient#pose} copies the
 * entity's state onto it, so the player model poses itself like Yume. The class only overrides the
 * skin, the game mode checks and the name display.
 */
final class YumePuppet extends RemotePlayer {
    // Sheath colours from Yume's story NPC look, unpacked to RGB components.
    static final int[] SHEATHE_BASE_RGB = rgb(StoryNpcs.YUME_LOOK.sheatheBaseRgb());
    /**
     * Computed once at class load from the static look. The arrays are shared, so callers must not
     * modify them.
     */
    static final int[] SHEATHE_HIGHLIGHT_RGB = rgb(StoryNpcs.YUME_LOOK.sheatheHighlightRgb());
    static final int[] SHEATHE_WRAP_RGB = rgb(StoryNpcs.YUME_LOOK.sheatheWrapRgb());

    private static int[] rgb(int packed) {
        return new int[]{(packed >> 16) & 0xff, (packed >> 8) & 0xff, packed & 0xff};
    }

    /** The base Zanpakuto. */
    final ItemStack zanpakuto = YumeZanpakuto.create();

    /** {@link YumeEntity#actionSequence} last applied, or {@code MIN_VALUE} before the first action. */
    int appliedSequence = Integer.MIN_VALUE;
    /** An animation clip is playing. */
    boolean clipActive;
    /** A melee combat action is active. */
    boolean meleeActive;
    /** A weapon guard action is active. */
    boolean guardActive;
    /** Next game tick at which a held clip may be restored. */
    long restoreAt = Long.MIN_VALUE;
    /** Action sequence whose held clip restore was already logged. */
    int restoredSequence = Integer.MIN_VALUE;

    YumePuppet(ClientLevel level, YumeEntity yume) {
        // The profile uses Yume's UUID, which is what YumeClient compares to detect reused ids.
        super(level, new GameProfile(yume.getUUID(), "Yume"));
        // Taking the entity's id lets id-keyed client stores address the puppet and the entity by
        // the same key.
        setId(yume.getId());
        applyLook();
        // Copy the entity's held stack rather than sharing it.
        setItemSlot(EquipmentSlot.MAINHAND, yume.getMainHandItem().copy());
    }

    private void applyLook() {
        NpcLookApplier.apply(this, StoryNpcs.YUME_LOOK);
    }

    /** Give the puppet a copy of the entity's main hand item whenever it changes. */
    void holdLike(YumeEntity yume) {
        ItemStack held = yume.getMainHandItem();
        // Copies only on change, so per-tick posing does not allocate a new stack each tick.
        if (!ItemStack.matches(getMainHandItem(), held)) setItemSlot(EquipmentSlot.MAINHAND, held.copy());
    }

    /** Always the default skin. */
    @Override
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.getDefaultSkin();
    }

    @Override
    public boolean isSpectator() {
        // Spectator and creative checks are forced to false, so the player renderer draws a normal
        // survival body.
        return false;
    }

    @Override
    public boolean isCreative() {
        return false;
    }

    // Never show a name for the puppet.
    @Override
    public boolean shouldShowName() {
        return false;
    }
}
