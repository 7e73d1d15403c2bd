package net.mcreator.bleachcraft.story.trainee;

import com.mojang.math.Transformation;
import com.mojang.serialization.DynamicOps;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestRules;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The clickable nodes of the Quincy-trainee quests.
 * A node is a glowing <b>item display</b> hovering above an
 * {@link net.minecraft.world.entity.Interaction Interaction} hitbox: the
 * display is what the player sees, the box is what catches the click and
 * hands it to {@link QuestService}. Both entities carry the trainee-world tag.
 */
public final class TraineeNodes {
    /** PersistentData key on the box: the objective a click on it fires. */
    public static final String KEY = "bc_trainee_node";
    /** PersistentData key on the box: its display entity's UUID. */
    private static final String DISPLAY = "bc_trainee_node_display";

    private TraineeNodes() {
    }

    /** Places one node for {@code owner}: an item display of {@code item}
     *  (amethyst shard if unknown) hovering above a response-enabled hitbox on the surface. */
    public static boolean place(ServerPlayer owner, ServerLevel level, Vec3 at, String item, String key, int scene) {
        // A null item lookup falls back to the amethyst shard, so an unknown item id still yields
        // a visible node instead of failing.
        Item held = QuestService.itemOf(item);
        ItemStack shard = new ItemStack(held != null ? held : Items.AMETHYST_SHARD);
        // Both entities are placed relative to the surface at the given x/z; the y of at is
        // ignored, so nodes never float at the caller's height.
        double hoverY = AcademyWorld.surface(level, at.x, at.z);
        try {
            // Registry-aware ops are needed because encoding an ItemStack can reference registry
            // entries; the plain NbtOps suffice for brightness and transformation below.
            RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            CompoundTag displayNbt = new CompoundTag();
            // getOrThrow turns an encode failure into a RuntimeException, which the catch below
            // logs before returning false.
            displayNbt.put("item", ItemStack.CODEC.encodeStart(ops, shard).getOrThrow());
            displayNbt.putString("item_display", "ground");
            displayNbt.putString("billboard", "vertical");
            displayNbt.put("brightness",
                    Brightness.CODEC.encodeStart(NbtOps.INSTANCE, Brightness.FULL_BRIGHT).getOrThrow());
            displayNbt.put("transformation", Transformation.CODEC.encodeStart(NbtOps.INSTANCE,
                    new Transformation(new Vector3f(0, 0, 0), new Quaternionf(), new Vector3f(1.6f, 1.6f, 1.6f),
                            new Quaternionf())).getOrThrow());
            // Glow colour of the display.
            displayNbt.putInt("glow_color_override", 0x40B6F4);
            Entity display = EntityType.loadEntityRecursive(EntityTypes.ITEM_DISPLAY, displayNbt, level,
                    EntitySpawnReason.EVENT, entity -> {
                        // The display hovers 0.55 above the box's base, within the box's 1.2
                        // height, so what the player sees sits inside what catches the click.
                        entity.snapTo(at.x, hoverY + 0.55, at.z, 0, 0);
                        return entity;
                    });

            CompoundTag boxNbt = new CompoundTag();
            boxNbt.putFloat("width", 0.9f);
            boxNbt.putFloat("height", 1.2f);
            // Without response enabled the Interaction does not report the click as handled to the
            // client, so the player's swing would not register as a use.
            boxNbt.putBoolean("response", true);
            Entity box = EntityType.loadEntityRecursive(EntityTypes.INTERACTION, boxNbt, level,
                    EntitySpawnReason.EVENT, entity -> {
                        entity.snapTo(at.x, hoverY, at.z, 0, 0);
                        return entity;
                    });
            // Neither entity has been added yet, so returning here leaves nothing half-placed in
            // the world.
            if (display == null || box == null) {
                return false;
            }
            display.setGlowingTag(true);
            TraineeWorld.tag(display, owner, scene);
            TraineeWorld.tag(box, owner, scene);
            box.getPersistentData().putString(KEY, key);
            // The display's UUID is kept on the box because the click only reaches the box;
            // onClicked uses it to find and discard the display too.
            box.getPersistentData().putString(DISPLAY, display.getUUID().toString());
            // The display goes in first; if adding the box then fails, the display stays in the
            // world and the method reports false.
            level.addFreshEntity(display);
            return level.addFreshEntity(box);
        } catch (RuntimeException couldNotPlace) {
            BleachcraftMod.LOGGER.warn("Trainee node '{}' of {} could not be placed", key, item, couldNotPlace);
            return false;
        }
    }

    /** How many of {@code player}'s own nodes for {@code objectiveKey} are
     *  alive in the trainee world. */
    public static int count(ServerPlayer player, String objectiveKey) {
        // Counts only boxes; displays carry no KEY, and a box missing KEY reads as "" and never
        // matches a real objective key.
        return TraineeWorld.extras(player, entity -> entity instanceof Interaction && entity.isAlive()
                && objectiveKey.equals(entity.getPersistentData().getStringOr(KEY, ""))).size();
    }

    /**
     * Handles a right-click on an entity: a node owned by the player
     * satisfies its objective and takes display and box out of the world.
     *
     * @return whether the event is consumed (it was one of ours)
     */
    public static boolean onClicked(ServerPlayer player, Entity clicked) {
        // Only live Interaction boxes on the server are handled; anything else returns false so
        // other handlers still see the event.
        if (!(clicked instanceof Interaction) || clicked.isRemoved()
                || !(clicked.level() instanceof ServerLevel level)) {
            return false;
        }
        String objectiveKey = clicked.getPersistentData().getStringOr(KEY, "");
        if (objectiveKey.isEmpty() || !TraineeWorld.ownedBy(clicked, player.getUUID())) {
            // Someone else's node, or a foreign entity: hands off.
            return false;
        }
        // A refused interaction still consumes the click, so a node that is not yet due is neither
        // removed nor passed on.
        if (!QuestService.onInteract(player, objectiveKey)) {
            // Not yet the current step: show what is next instead.
            tellNotYet(player);
            return true;
        }
        try {
            // A missing DISPLAY entry reads as "", which UUID.fromString rejects and the catch
            // below absorbs.
            Entity display = level.getEntity(UUID.fromString(
                    clicked.getPersistentData().getStringOr(DISPLAY, "")));
            if (display != null) {
                display.discard();
            }
        } catch (IllegalArgumentException e) {
            // Malformed uuid: only the box leaves.
        }
        // The box is discarded after the display lookup because the display's UUID is read from
        // the box's persistent data.
        clicked.discard();
        // Position is read after discard; the entity keeps its coordinates, so the chime plays
        // where the node stood.
        level.playSound(null, clicked.getX(), clicked.getY(), clicked.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.2f);
        return true;
    }

    private static void tellNotYet(ServerPlayer player) {
        QuestDefinition quest = QuestRegistry.get("quincy_trainee/traces");
        QuestLog.Progress traces = QuestService.log(player).get("quincy_trainee/traces");
        // A missing quest, no progress entry, or no current objective all end with no message
        // sent.
        QuestDefinition.Objective now = quest == null || traces == null ? null : QuestRules.current(quest, traces);
        if (now == null) {
            return;
        }
        player.sendSystemMessage(Component.translatable("quest.bleachcraft.next",
                Component.translatable(now.text())), true);
    }
}
