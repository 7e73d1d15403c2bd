/*
 * Handles a player's use of a plus-soul NPC. A server-side, live soul that has not already been
 * sent on passes the first check. The player must then be a shinigami and have a zanpakutō drawn
 * or in the main hand; each failed check sends an overlay message and stops. If both pass, the
 * soul faces the player, the player swings, two sounds play, the soul is sent on, a dissolve
 * payload goes to nearby clients, and a KonsoEvent is posted. zanpakutoAtHand and isZanpakuto make
 * the weapon check.
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.progression.ShinigamiProgressionService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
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

/** Konso: a shinigami with a zanpakutō at hand sends a plus soul on. The send-off plays sounds,
 *  starts the dissolve effect and posts a {@link KonsoEvent}. */
final class PlusKonso {
    /** 22 ticks ≈ 1.1 s of dissolve. */
    static final int DISSOLVE_TICKS = 22;

    /**
     * Private constructor: this class only holds static helpers.
     */
    private PlusKonso() {
    }

    static void interact(ServerPlayer player, HumanNpcEntity soul) {
        // The sentOn() check stops a soul that is already sent on from being sent on again.
        if (!(soul.level() instanceof ServerLevel level) || !soul.isAlive() || soul.sentOn()) return;
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (!ShinigamiProgressionService.isShinigami(vars)) {
            player.sendSystemMessage(Component.translatable("bleachcraft.konso.not_shinigami"), true);
            return;
        }
        if (!zanpakutoAtHand(player)) {
            // Hint to draw the blade; the keybind component shows the player's current sheath key.
            player.sendSystemMessage(Component.translatable("bleachcraft.konso.draw",
                    Component.keybind("key.bleachcraft.WeaponSheath")), true);
            return;
        }
        soul.face(player);
        player.swing(InteractionHand.MAIN_HAND, true);
        // The sounds play at 60% of the soul's height; the payload below uses the top of its
        // bounding box.
        double cx = soul.getX(), cy = soul.getY() + soul.getBbHeight() * 0.6, cz = soul.getZ();
        level.playSound(null, cx, cy, cz, (SoundEvent) BleachSounds.SOULS_PICKUP.get(), SoundSource.NEUTRAL,
                0.9f, 0.8f);
        level.playSound(null, cx, cy, cz, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.0f, 1.2f);
        // The soul is sent on before the payload and the event, so listeners on the event see it
        // already sent on.
        soul.sendOn(DISSOLVE_TICKS);
        // The payload is sent to every client tracking the soul. It carries the soul's id, its
        // position, the acting player's id, a random float and the current game time.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(soul,
                new DeathDissolvePayload(soul.getId(), 5,
                        (float) soul.getX(), (float) (soul.getY() + soul.getBbHeight()), (float) soul.getZ(),
                        0.0f, 1.0f, 0.0f, player.getId(), 0, soul.getRandom().nextFloat(),
                        level.getGameTime()));
        // The event is posted last, after all effects have started, with both the player and the
        // soul.
        NeoForge.EVENT_BUS.post(new KonsoEvent(player, soul));
    }

    /** True if the drawn weapon or the main-hand item is a zanpakutō. */
    static boolean zanpakutoAtHand(ServerPlayer player) {
        // The drawn weapon is read only while the draw-state manager reports the player as drawn;
        // otherwise EMPTY stands in, and isZanpakuto rejects it.
        ItemStack drawn = WeaponDrawStateManager.isDrawn(player.getUUID())
                ? WeaponDrawStateManager.getDrawnWeapon(player.getUUID()) : ItemStack.EMPTY;
        return isZanpakuto(drawn) || isZanpakuto(player.getMainHandItem());
    }

    /** A zanpakutō is a custom one or a registered bleachcraft blade item. */
    static boolean isZanpakuto(ItemStack stack) {
        // A null or empty stack is never a zanpakutō.
        if (stack == null || stack.isEmpty()) return false;
        // Custom zanpakutō, in item or encoded form, pass before any registry check.
        if (CustomZanpakutoData.isCustomItem(stack) || CustomZanpakutoData.isCustomEncoded(stack)) return true;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only items in the bleachcraft namespace qualify. For example, bleachcraft:shikai_x and
        // bleachcraft:asauchi pass, while minecraft:iron_sword fails here.
        if (id == null || !"bleachcraft".equals(id.getNamespace())) return false;
        String path = id.getPath();
        return path.startsWith("zanpakuto_") || path.startsWith("shikai_")
                || path.startsWith("bankai_") || path.startsWith("asauchi") || path.endsWith("asauchi");
    }
}
