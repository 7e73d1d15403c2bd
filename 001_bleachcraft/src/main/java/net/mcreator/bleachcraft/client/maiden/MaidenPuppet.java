package net.mcreator.bleachcraft.client.maiden;

import com.mojang.authlib.GameProfile;

import net.mcreator.bleachcraft.client.npc.NpcLookApplier;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

/** The maiden's client-side body: painted and sheathed, never seen by the server. */
final class MaidenPuppet extends RemotePlayer {

    /** Her kind — drives {@link #sheathed}, and is fixed for one body. */
    final Maiden maiden;

    /**
     * The {@link MaidenEntity#clipSequence()} this body last acted on, so {@link MaidenPuppets} can tell a
     * new cue from a repeat of the clip already playing.
     */
    int appliedSequence = Integer.MIN_VALUE;

    /** The game tick at or after which a held loop may be reapplied, or {@code Long.MIN_VALUE} if never. */
    long restoreAt = Long.MIN_VALUE;

    /**
     * Uses the entity's id, so lookups by her id render this body.
     */
    MaidenPuppet(ClientLevel level, MaidenEntity entity) {
        // The profile carries her uuid and her maiden id.
        super(level, new GameProfile(entity.getUUID(), entity.maiden().id()));
        maiden = entity.maiden();
        setId(entity.getId());
        applyLook(maiden);
    }

    /** Paints the body from her own look — the same {@link NpcLookApplier} every story puppet wears. */
    private void applyLook(Maiden who) {
        NpcLookApplier.apply(this, StoryNpcs.of(who).look());
    }

    /** The weapon at her side, by her look. */
    ItemStack sheathed() {
        // Exhaustive over the weapon kinds, so a new kind fails to compile until handled here.
        return switch (maiden.look().weapon()) {
            // The sealed greatsword: a custom zanpakuto with no spirit.
            case GREATSWORD -> {
                ItemStack sealed = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
                CustomZanpakutoData.initializeNew(sealed, "none");
                CustomZanpakutoData.setType(sealed, "sealed", "greatsword");
                yield sealed;
            }
            case ZANPAKUTO -> new ItemStack(BleachItems.ASAUCHI.get());
            case QUINCY_BOW -> new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get());
        };
    }

    @Override
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.getDefaultSkin();
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    @Override
    public boolean isCreative() {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        // No nameplate over the body.
        return false;
    }
}
