package net.mcreator.bleachcraft.client.render.entity.yume;

import com.mojang.authlib.GameProfile;

import net.mcreator.bleachcraft.client.npc.NpcLookApplier;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.entity.yume.YumeZanpakuto;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritIdentity;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritLooks;
import net.mcreator.bleachcraft.story.npc.NpcLookCodec;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

/**
 * A client-only player stand-in that renders Yume with her look, her held item and, while mirroring a look, her worn
 * gear.
 */
final class YumePuppet extends RemotePlayer {
    //Sheathe recolour bases, unpacked to RGB components
    static final int[] SHEATHE_BASE_RGB = rgb(StoryNpcs.YUME_LOOK.sheatheBaseRgb());
    static final int[] SHEATHE_HIGHLIGHT_RGB = rgb(StoryNpcs.YUME_LOOK.sheatheHighlightRgb());
    static final int[] SHEATHE_WRAP_RGB = rgb(StoryNpcs.YUME_LOOK.sheatheWrapRgb());

    /**
     * Unpacks 0xRRGGBB into {red, green, blue}; bits above the low 24 are dropped. Example:
     * 0x123456 gives {18, 52, 86}.
     */
    private static int[] rgb(int packed) {
        return new int[]{packed >> 16 & 0xFF, packed >> 8 & 0xFF, packed & 0xFF};
    }

    final ItemStack zanpakuto;
    int appliedSequence = Integer.MIN_VALUE;
    boolean clipActive;
    boolean meleeActive;
    boolean guardActive;
    long restoreAt = Long.MIN_VALUE;
    int restoredSequence = Integer.MIN_VALUE;

    YumePuppet(ClientLevel level, YumeEntity yume) {
        super(level, new GameProfile(yume.getUUID(), "Yume"));
        this.zanpakuto = YumeZanpakuto.create();
        // The puppet takes Yume's entity id rather than getting a new one.
        setId(yume.getId());
        //The look follows Yume's element, or her mirrored look when one is set
        applyLook(yume.spiritElement(), yume.mirroredLook());
        // The stack is copied so the puppet never holds the same ItemStack object as Yume.
        setItemSlot(EquipmentSlot.MAINHAND, yume.getMainHandItem().copy());
        // This must run after applyLook, which sets lookMirror; with an empty mirror, wearLike
        // copies nothing.
        wearLike(yume);
    }

    String lookElement = "";
    String lookMirror = "";

    /**
     * A mirrored look wins; otherwise the Yume look is dressed for the element, or left plain without one.
     */
    private void applyLook(String element, String mirror) {
        // Null becomes "" so the isEmpty checks here and the equals checks in lookLike have a
        // string to compare.
        this.lookElement = element == null ? "" : element;
        this.lookMirror = mirror == null ? "" : mirror;
        if (!lookMirror.isEmpty()) {
            NpcLookApplier.apply(this, NpcLookCodec.decode(lookMirror));
            return;
        }
        NpcLookApplier.apply(this, lookElement.isEmpty()
                ? StoryNpcs.YUME_LOOK
                : SpiritLooks.dress(StoryNpcs.YUME_LOOK, SpiritIdentity.of(lookElement)));
    }

    /** Re-dresses her when Yume's element or mirrored look has changed. */
    void lookLike(YumeEntity yume) {
        String element = yume.spiritElement();
        String mirror = yume.mirroredLook();
        // The look is re-applied, and a mirror re-decoded, only when the element or mirror string
        // differs from the last one applied.
        if (!element.equals(lookElement) || !mirror.equals(lookMirror)) {
            applyLook(element, mirror);
        }
    }

    /**
     * Copies Yume's armour and offhand items onto the puppet, but only while a look is mirrored.
     */
    void wearLike(YumeEntity yume) {
        // Without a mirror, gear already on the puppet is left as it is.
        if (lookMirror.isEmpty()) {
            return; //Only a mirrored look wears Yume's gear
        }
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFFHAND}) {
            ItemStack worn = yume.getItemBySlot(slot);
            // A slot is replaced only when its stack no longer matches Yume's, so unchanged gear
            // keeps its existing copy.
            if (!ItemStack.matches(getItemBySlot(slot), worn)) {
                setItemSlot(slot, worn.copy());
            }
        }
    }

    /**
     * Keeps the main hand in step with Yume whether or not a look is mirrored, copying only when
     * the stacks differ.
     */
    void holdLike(YumeEntity yume) {
        ItemStack held = yume.getMainHandItem();
        if (!ItemStack.matches(getMainHandItem(), held)) {
            setItemSlot(EquipmentSlot.MAINHAND, held.copy());
        }
    }

    @Override
    public PlayerSkin getSkin() {
        // Always the default skin, whatever UUID the profile carries.
        return DefaultPlayerSkin.getDefaultSkin();
    }

    @Override
    public boolean isSpectator() {
        // Fixed to false so the puppet never takes on spectator or creative player behaviour.
        return false;
    }

    @Override
    public boolean isCreative() {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        // Fixed to false so no name tag is drawn over the puppet.
        return false;
    }
}
