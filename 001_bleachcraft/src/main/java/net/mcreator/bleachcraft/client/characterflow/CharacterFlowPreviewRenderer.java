/*
 * Draws a character-slot preview by temporarily rewriting the local player's appearance, race,
 * gear and rotation from a slot summary, extracting a render state, stripping its equipment and
 * drawing it into a clipped rectangle. Both entry points funnel into the private render:
 * renderLarge can magnify around the clip centre and plays the selection animation, while the
 * small render uses a fixed front-facing pose with bottom padding. Every value the private render
 * changes on the player is saved first and restored in its finally block, so the live player is
 * unchanged after each call. The returned UUID is the player's whenever a draw was attempted, even
 * one that failed, and null when nothing could be drawn.
 */
package net.mcreator.bleachcraft.client.characterflow;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.hollowform.HollowFormPlayerRenderer;
import net.mcreator.bleachcraft.client.render.item.SpiritBowDrawAnimation;
import net.mcreator.bleachcraft.client.render.player.CharacterSelectionAnimation;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderLayer;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders sanitized character-slot previews through the player renderer. */
final class CharacterFlowPreviewRenderer {
    private CharacterFlowPreviewRenderer() {
    }

    /**
     * Magnification at or below 1.001 skips the pose push entirely. Otherwise the translate,
     * scale, translate sequence scales about the clip centre: for a clip at x=100 with width 200
     * the anchor is 200, and at scale 2 a point at x=150 maps to 100 while x=200 stays fixed. This
     * path always uses the ground pose, so a selection animation clip can play.
     */
    static UUID renderLarge(
            GuiGraphicsExtractor graphics,
            CharacterFlowSnapshotPayload.SlotSummary summary,
            long previewInstanceId,
            CharacterFlowLayout.Rect clip,
            int footprintPixels,
            float magnification,
            float yawDegrees,
            double selectionSeconds,
            boolean singleCharacter) {
        if (magnification <= 1.001F) {
            return render(
                    graphics, summary, previewInstanceId, clip, footprintPixels,
                    0, yawDegrees, true, selectionSeconds, singleCharacter);
        }
        float anchorX = clip.x() + clip.width() / 2.0F;
        float anchorY = clip.y() + clip.height() / 2.0F;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(anchorX, anchorY);
            pose.scale(magnification, magnification);
            pose.translate(-anchorX, -anchorY);
            return render(
                    graphics, summary, previewInstanceId, clip, footprintPixels,
                    0, yawDegrees, true, selectionSeconds, singleCharacter);
        } finally {
            // Popping in finally keeps the pose stack balanced even if render throws.
            pose.popMatrix();
        }
    }

    /**
     * Front-facing slot thumbnail: yaw 180, no animation clip, and singleCharacter true, so the
     * summary's gear type and damage stages are not applied.
     */
    static UUID render(
            GuiGraphicsExtractor graphics,
            CharacterFlowSnapshotPayload.SlotSummary summary,
            long previewInstanceId,
            CharacterFlowLayout.Rect clip,
            int footprintPixels,
            int bottomPadPixels) {
        return render(
                graphics, summary, previewInstanceId, clip, footprintPixels,
                bottomPadPixels, 180.0F, false, 0.0D, true);
    }

    private static UUID render(
            GuiGraphicsExtractor graphics,
            CharacterFlowSnapshotPayload.SlotSummary summary,
            long previewInstanceId,
            CharacterFlowLayout.Rect clip,
            int footprintPixels,
            int bottomPadPixels,
            float yawDegrees,
            boolean ground,
            double selectionSeconds,
            boolean singleCharacter) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // A null result tells the caller nothing was drawn: there is no player, no summary, or the
        // slot is empty.
        if (player == null || summary == null || !summary.occupied()) {
            return null;
        }
        AppearanceVariables appearance = AppearanceVariables.get(player);
        // Snapshot taken before any mutation; the finally block writes it back with copyFrom.
        AppearanceVariables savedAppearance = appearance.copy();
        BleachcraftModVariables.PlayerVariables race = BleachcraftModVariables.get(player);
        // When race data is absent, race fields are neither changed nor restored.
        String savedRace = race == null ? null : race.Race;
        boolean savedVizard = race != null && race.VizardActive;
        String savedWear = race == null ? null : race.GearDamageStages;
        // Both current and previous (O) rotations are saved and later overwritten, so
        // interpolation between them yields the forced angle whatever the partial tick.
        float savedYaw = player.getYRot();
        float savedPreviousYaw = player.yRotO;
        float savedHeadYaw = player.yHeadRot;
        float savedPreviousHeadYaw = player.yHeadRotO;
        float savedBodyYaw = player.yBodyRot;
        float savedPreviousBodyYaw = player.yBodyRotO;
        float savedPitch = player.getXRot();
        float savedPreviousPitch = player.xRotO;
        // Tracks whether this call enabled the scissor, so finally disables only a scissor it
        // opened.
        boolean scissorStarted = false;
        try {
            apply(appearance, summary);
            if (!singleCharacter) {
                appearance.GearType = summary.gearType();
            }
            if (race != null) {
                // The race is forced to one of a fixed set of humanoid names and the Vizard flag
                // cleared, so the preview renders a plain humanoid body.
                race.Race = safeHumanoidRace(summary.race());
                race.VizardActive = false;
                if (!singleCharacter) {
                    race.GearDamageStages = summary.gearDamageStages();
                }
            }
            player.setYRot(yawDegrees);
            player.yRotO = yawDegrees;
            player.yHeadRot = yawDegrees;
            player.yHeadRotO = yawDegrees;
            player.yBodyRot = yawDegrees;
            player.yBodyRotO = yawDegrees;
            player.setXRot(0.0F);
            player.xRotO = 0.0F;
            EntityRenderState extracted = minecraft.getEntityRenderDispatcher().extractEntity(player, 1.0F);
            if (extracted instanceof AvatarRenderState avatar) {
                HumanoidPlayerRenderer.orientPreview(avatar, yawDegrees);
                // Only the Hollow race resolves a form, from the rank index and the summary's form
                // type; a null result leaves the body humanoid.
                HollowForm hollowBody = "hollow".equalsIgnoreCase(summary.race())
                        ? HollowForms.resolve(
                        RankData.getRankIndex("Hollow", summary.rank()),
                        summary.hollowFormType())
                        : null;
                if (hollowBody != null) {
                    HollowFormPlayerRenderer.previewForm(avatar, hollowBody);
                }
                // Equipment and held items copied from the live player are blanked, so the preview
                // shows only the appearance taken from the summary.
                avatar.headEquipment = ItemStack.EMPTY;
                avatar.chestEquipment = ItemStack.EMPTY;
                avatar.legsEquipment = ItemStack.EMPTY;
                avatar.feetEquipment = ItemStack.EMPTY;
                avatar.rightHandItemStack = ItemStack.EMPTY;
                avatar.leftHandItemStack = ItemStack.EMPTY;
                avatar.rightHandItemState.clear();
                avatar.leftHandItemState.clear();
                avatar.heldOnHead.clear();
                HumanoidPlayerRenderer.markIdlePreview(avatar, previewInstanceId);
                HumanoidPlayerRenderer.setPreviewReiatsuColor(avatar, summary.reiatsuRgb());
                // Only the ground path asks for a clip; an empty string means no animation,
                // whether from the non-ground path or from the clip lookup.
                String animation = ground ? CharacterSelectionAnimation.clip(summary.previewWeapon()) : "";
                // Main-menu previews (not single character) without a clip hide sheathed weapons.
                boolean sheathedForMainMenuPreview = !singleCharacter && animation.isEmpty();
                if (sheathedForMainMenuPreview) {
                    SheathedWeaponRenderLayer.setPreviewSnapshot(
                            avatar,
                            SheathedWeaponRenderSnapshot.hidden(
                                    player.getUUID(), player.getId(),
                                    SheathedWeaponRenderSnapshot.Suppression.NO_SUPPORTED_WEAPON));
                }
                if (!animation.isEmpty()) {
                    // Sheathed weapons are hidden while the clip puts the preview weapon in the right hand.
                    SheathedWeaponRenderSnapshot hidden = SheathedWeaponRenderSnapshot.hidden(
                            player.getUUID(), player.getId(),
                            SheathedWeaponRenderSnapshot.Suppression.NO_SUPPORTED_WEAPON);
                    SheathedWeaponRenderLayer.setPreviewSnapshot(avatar, hidden);
                    HumanoidPlayerRenderer.markCharacterSelectionPreview(
                            avatar, previewInstanceId, animation, selectionSeconds);
                    avatar.mainArm = HumanoidArm.RIGHT;
                    // The preview weapon id is parsed into an item; any RuntimeException from this
                    // lookup reaches the catch below and is logged.
                    ItemStack displayedWeapon = new ItemStack(BuiltInRegistries.ITEM.getValue(
                            Identifier.parse(summary.previewWeapon())));
                    SpiritBowItem.storeProfile(displayedWeapon, summary.previewReiatsuProfile());
                    avatar.rightHandItemStack = displayedWeapon;
                    // The model is resolved inside the selection frame so the held weapon's model
                    // matches the animation phase at selectionSeconds.
                    SpiritBowDrawAnimation.withCharacterSelectionFrame(
                            animation,
                            CharacterSelectionAnimation.phase(selectionSeconds),
                            () -> minecraft.getItemModelResolver().updateForTopItem(
                            avatar.rightHandItemState,
                            displayedWeapon,
                            ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                            minecraft.level, null, 0));
                }
            }
            // The ground pose centres on half the bounding box height. Otherwise the padding, in
            // pixels, is converted to model units by dividing by the footprint: height 1.8, pad 4,
            // footprint 40 gives 0.9 − 0.1 = 0.8. Both values are floored at 1, so a pad of 0
            // still subtracts 1/40.
            float centerY = ground
                    ? extracted.boundingBoxHeight / 2.0F
                    : extracted.boundingBoxHeight / 2.0F
                    - Math.max(1, bottomPadPixels) / (float) Math.max(1, footprintPixels);
            // Clipping keeps a magnified or tall model inside the slot rectangle.
            graphics.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
            scissorStarted = true;
            // The π rotation about Z turns the model upright in GUI space, where y grows downward.
            graphics.entity(
                    extracted,
                    footprintPixels,
                    new Vector3f(0.0F, centerY, 0.0F),
                    new Quaternionf().rotateZ((float) Math.PI),
                    new Quaternionf(),
                    clip.x(), clip.y(), clip.right(), clip.bottom());
            return player.getUUID();
        } catch (RuntimeException exception) {
            // Failures are logged with the slot index and still return the UUID, so the caller
            // treats the preview as attempted.
            BleachcraftMod.LOGGER.warn(
                    "Unable to render sanitized character-slot preview {}.",
                    summary.slotIndex(), exception);
            return player.getUUID();
        } finally {
            if (scissorStarted) {
                graphics.disableScissor();
            }
            // Restoration runs on success, failure and early exceptions alike, undoing every field
            // changed above.
            appearance.copyFrom(savedAppearance);
            if (race != null) {
                race.Race = savedRace;
                race.VizardActive = savedVizard;
                race.GearDamageStages = savedWear;
            }
            player.setYRot(savedYaw);
            player.yRotO = savedPreviousYaw;
            player.yHeadRot = savedHeadYaw;
            player.yHeadRotO = savedPreviousHeadYaw;
            player.yBodyRot = savedBodyYaw;
            player.yBodyRotO = savedPreviousBodyYaw;
            player.setXRot(savedPitch);
            player.xRotO = savedPreviousPitch;
        }
    }

    /**
     * Gender is normalised to Female or Male, with any other value, null included, becoming Male.
     * Eye height is clamped to between 0.95 and 1.0.
     */
    private static void apply(
            AppearanceVariables appearance,
            CharacterFlowSnapshotPayload.SlotSummary summary) {
        appearance.Gender = "Female".equalsIgnoreCase(summary.gender()) ? "Female" : "Male";
        appearance.ChestHidden = summary.chestHidden();
        appearance.HairType = summary.hairType();
        appearance.HairType2 = summary.hairType2();
        appearance.EyeType = summary.eyeType();
        appearance.MouthType = summary.mouthType();
        appearance.Markings = summary.markingType();
        appearance.MarkingSize = summary.markingSize();
        applyRgb(summary.hairRgb(), (r, g, b) -> {
            appearance.HairR = r;
            appearance.HairG = g;
            appearance.HairB = b;
        });
        applyRgb(summary.hair2Rgb(), (r, g, b) -> {
            appearance.Hair2R = r;
            appearance.Hair2G = g;
            appearance.Hair2B = b;
        });
        applyRgb(summary.eyeRgb(), (r, g, b) -> {
            appearance.EyeR = r;
            appearance.EyeG = g;
            appearance.EyeB = b;
        });
        applyRgb(summary.skinRgb(), (r, g, b) -> {
            appearance.SkinR = r;
            appearance.SkinG = g;
            appearance.SkinB = b;
        });
        appearance.EyeHeight = Math.clamp(summary.eyeHeight(), 0.95F, 1.0F);
    }

    private static void applyRgb(int rgb, RgbConsumer consumer) {
        // Unpacks 0xRRGGBB into channels, so 0x336699 gives 51, 102, 153; bits above the low 24
        // are ignored.
        consumer.accept(rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255);
    }

    /**
     * A case-insensitive match returns the canonical spelling; null, Hollow and any unlisted value
     * fall back to Shinigami.
     */
    private static String safeHumanoidRace(String value) {
        for (String race : new String[]{"Quincy", "Arrancar", "Vizard", "Human", "Fullbringer"}) {
            if (race.equalsIgnoreCase(value)) {
                return race;
            }
        }
        return "Shinigami";
    }

    /**
     * Lets applyRgb write the three unpacked channels into whichever trio of fields the lambda
     * targets.
     */
    @FunctionalInterface
    private interface RgbConsumer {
        void accept(int red, int green, int blue);
    }
}
