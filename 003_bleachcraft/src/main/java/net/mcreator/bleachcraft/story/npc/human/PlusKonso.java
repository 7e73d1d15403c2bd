/*
 * Handles Konso, a Shinigami sending a Plus soul on. interact runs its checks in a fixed order:
 * the soul must be alive on a server level and not already sent on, it must not be another
 * player's extra, the player must be a Shinigami, and a Zanpakuto must be at hand. The first
 * failed check sends the player an action-bar message and stops. When all checks pass, the soul
 * faces the player, the player swings, two sounds play, and the soul is marked sent on. A dissolve
 * packet then goes to everyone tracking the soul, and a KonsoEvent is posted. othersExtra and
 * zanpakutoAtHand are the check helpers, and zanpakutoAtHand relies on isZanpakuto.
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.progression.ShinigamiProgressionService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Konso: a Shinigami player with a Zanpakuto at hand sends a Plus soul on; it dissolves and a
 * {@link KonsoEvent} is posted.
 */
public final class PlusKonso {
    /** Ticks the soul takes to dissolve once sent on. */
    static final int DISSOLVE_TICKS = 22;

    private PlusKonso() {}

    /** Sends the soul on with {@code player}'s blade. */
    static void interact(ServerPlayer player, HumanNpcEntity soul) {
        // The sentOn check stops a second interaction from sending the same soul on twice while it
        // is still dissolving.
        if (!(soul.level() instanceof ServerLevel level) || !soul.isAlive() || soul.sentOn()) return;
        // Ownership is checked before Shinigami status, so a player clicking someone else's extra
        // is told that first.
        if (othersExtra(player, soul)) {
            player.sendSystemMessage(Component.literal("This soul is another student's to send on."), true);
            return;
        }
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (!ShinigamiProgressionService.isShinigami(vars)) {
            player.sendSystemMessage(Component.translatable("bleachcraft.konso.not_shinigami"), true);
            return;
        }
        if (!zanpakutoAtHand(player)) {
            // The keybind component shows whichever key the player has bound to sheathing, so the
            // hint stays correct after rebinding.
            player.sendSystemMessage(Component.translatable("bleachcraft.konso.draw",
                    Component.keybind("key.bleachcraft.WeaponSheath")), true);
            return;
        }
        soul.face(player);
        player.swing(InteractionHand.MAIN_HAND, true);
        // The sounds play at 60% of the soul's height; a body 1.8 blocks tall gives y + 1.08.
        double x = soul.getX(), y = soul.getY() + soul.getBbHeight() * 0.6, z = soul.getZ();
        level.playSound(null, x, y, z, BleachSounds.SOULS_PICKUP.get(), SoundSource.NEUTRAL, 0.9f, 0.8f);
        level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.0f, 1.2f);
        // Mark it sent on and show the dissolve to everyone tracking it.
        soul.sendOn(DISSOLVE_TICKS);
        // The payload takes the soul's id, the top of its bounding box, the player's id, a random
        // float and the current game time. Because it goes to players tracking the soul and to the
        // soul itself, every nearby client sees the same dissolve.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(soul,
                new DeathDissolvePayload(soul.getId(),
                        5, (float) soul.getX(), (float) (soul.getY() + soul.getBbHeight()), (float) soul.getZ(),
                        0f, 1f, 0f, player.getId(), 0,
                        soul.getRandom().nextFloat(), level.getGameTime()), new CustomPacketPayload[0]);
        // The event is posted after sendOn and the packet, so listeners see a soul already marked
        // sent on.
        NeoForge.EVENT_BUS.post(new KonsoEvent(player, soul));
    }

    /** Whether {@code soul} is another player's Academy or trainee extra. */
    static boolean othersExtra(ServerPlayer player, HumanNpcEntity soul) {
        // Owners are stored as UUID strings, so the player's UUID is compared in that same string
        // form.
        String me = player.getUUID().toString();
        CompoundTag data = soul.getPersistentData();
        // An owner key counts only when the matching tag is present. A missing tag or a missing
        // key yields "", which means the soul has no owner of that kind.
        String academyOwner = soul.entityTags().contains("bc_academy_extra")
                ? data.getStringOr("bc_academy_owner", "") : "";
        String traineeOwner = soul.entityTags().contains("bc_trainee_extra")
                ? data.getStringOr("bc_trainee_owner", "") : "";
        // This returns true only when a non-empty owner differs from the player. Unowned souls and
        // the player's own extras both pass.
        return (!academyOwner.isEmpty() && !academyOwner.equals(me))
                || (!traineeOwner.isEmpty() && !traineeOwner.equals(me));
    }

    /** Whether the player has a Zanpakuto drawn or in the main hand. */
    static boolean zanpakutoAtHand(ServerPlayer player) {
        // The drawn weapon is read only while the draw state says drawn. Otherwise EMPTY stands
        // in, and isZanpakuto rejects it.
        ItemStack drawn = WeaponDrawStateManager.isDrawn(player.getUUID())
                ? WeaponDrawStateManager.getDrawnWeapon(player.getUUID()) : ItemStack.EMPTY;
        return isZanpakuto(drawn) || isZanpakuto(player.getMainHandItem());
    }

    /**
     * Custom Zanpakuto data wins first; otherwise the item's registry id decides.
     */
    static boolean isZanpakuto(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (CustomZanpakutoData.isCustomItem(stack)
                || CustomZanpakutoData.isCustomEncoded(stack)) return true;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The id must be in the bleachcraft namespace and match a name pattern. For example,
        // bleachcraft:shikai_x and bleachcraft:x_asauchi pass, while minecraft:iron_sword and
        // bleachcraft:katana fail.
        if (id == null || !"bleachcraft".equals(id.getNamespace())) return false;
        String path = id.getPath();
        return path.startsWith("zanpakuto_") || path.startsWith("shikai_") || path.startsWith("bankai_")
                || path.startsWith("asauchi") || path.endsWith("asauchi");
    }
}
