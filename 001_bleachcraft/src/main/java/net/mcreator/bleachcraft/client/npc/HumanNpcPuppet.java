package net.mcreator.bleachcraft.client.npc;

import com.mojang.authlib.GameProfile;

import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// The client-only avatar for one [HumanNpcEntity].
///
/// A [RemotePlayer] so the vanilla `AvatarRenderer` accepts it; [#getSkin] always returns the
/// default skin.
final class HumanNpcPuppet extends RemotePlayer {
    /// The entity's npc id.
    final String npcId;

    /// The entity's spawn seed.
    final long seed;

    /// Whether the entity's archetype is a Plus (a lost soul).
    final boolean lostSoul;

    /// The last weapon mirrored from the entity. [ItemStack#EMPTY] when unarmed.
    ItemStack weapon;

    /// Mirrored offhand item.
    ItemStack offhand = ItemStack.EMPTY;

    /// The entity action sequence already applied to the client stores. [Integer#MIN_VALUE] so the
    /// first observed sequence always applies.
    int appliedSequence = Integer.MIN_VALUE;

    /// Whether this puppet last started a clip, and so must stop it when the action changes.
    boolean clipActive;

    /// Whether this puppet currently drives a melee effect (see [#clipActive]).
    boolean meleeActive;

    /// Whether this puppet currently drives a weapon-guard effect (see [#clipActive]).
    boolean guardActive;

    /// Last draw state written to the weapon slot (`1` drawn, `0` sheathed), `-1` so the first sync
    /// always writes.
    int drawnShown = -1;

    /// The resurrección last applied to the puppet's look.
    @Nullable String resurreccionShown;

    /// The schrift form last handed to [NpcLookApplier]; the empty string is the base form.
    @Nullable String schriftShown;

    HumanNpcPuppet(ClientLevel level, HumanNpcEntity npc) {
        // The profile uses the entity's UUID, so UUID-keyed client stores for the puppet and the
        // entity share one key.
        super(level, new GameProfile(npc.getUUID(), profileName(npc)));
        this.npcId = npc.npcId();
        this.seed = npc.seed();
        RaceNpcArchetype archetype = npc.archetype();
        this.lostSoul = archetype != null && archetype.plus();
        this.weapon = npc.weapon();
        // The puppet takes the entity's id, so id-keyed stores and registries resolve to the same
        // NPC.
        this.setId(npc.getId());
        // Only a non-unit scale is written, leaving the attribute at its default otherwise.
        if (archetype != null && archetype.scale() != 1.0) {
            AttributeInstance scale = this.getAttribute(Attributes.SCALE);
            if (scale != null) {
                scale.setBaseValue(archetype.scale());
            }
        }
        // The puppet takes the NPC's authored look once, at creation.
        NpcLookApplier.apply(this, npc.definition().look());
    }

    private static String profileName(HumanNpcEntity npc) {
        String id = npc.npcId();
        if (id.isEmpty()) {
            return "npc";
        }
        // GameProfile names are capped at 16 chars.
        return id.length() <= 16 ? id : id.substring(0, 16);
    }

    @Override
    public PlayerSkin getSkin() {
        // Always the default skin, so no skin is looked up for the puppet's profile.
        return DefaultPlayerSkin.getDefaultSkin();
    }

    // The puppet is never a spectator or in creative mode and never shows the vanilla name tag.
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
        return false;
    }
}
