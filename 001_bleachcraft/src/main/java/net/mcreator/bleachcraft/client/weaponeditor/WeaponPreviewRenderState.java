/*
 * Snapshot of everything needed to draw one weapon preview into a picture-in-picture texture: the
 * resolved item state, screen corners, scale, rotation, model center, pose and scissor. Equality
 * decides texture reuse: keyed states compare by cache key, size and scale, while unkeyed states
 * equal only themselves.
 */
package net.mcreator.bleachcraft.client.weaponeditor;

import java.util.Objects;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

public record WeaponPreviewRenderState(
        TrackingItemStackRenderState stackState,
        int x0,
        int y0,
        int x1,
        int y1,
        float scale,
        float yawDegrees,
        float pitchDegrees,
        float centerX,
        float centerY,
        float centerZ,
        Matrix3x2f pose,
        @Nullable ScreenRectangle scissorArea,
        @Nullable String cacheKey
) implements PictureInPictureRenderState {
    public WeaponPreviewRenderState {
        // Copies the pose so later changes to the caller's matrix do not move this preview; null
        // becomes identity.
        pose = pose == null ? new Matrix3x2f() : new Matrix3x2f(pose);
    }

    @Override
    public boolean equals(Object object) {
        // Unkeyed states match only by identity, so a later frame's state never counts as equal.
        if (cacheKey == null) return this == object;
        // Position is left out, so the same preview moved on screen still matches.
        return object instanceof WeaponPreviewRenderState other
                && cacheKey.equals(other.cacheKey)
                && (x1 - x0) == (other.x1 - other.x0)
                && (y1 - y0) == (other.y1 - other.y0)
                && Float.compare(scale, other.scale) == 0;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: identity hash without a key, otherwise a hash of the four values equals
        // compares.
        return cacheKey == null
                ? System.identityHashCode(this)
                : Objects.hash(cacheKey, x1 - x0, y1 - y0, scale);
    }

    public @Nullable ScreenRectangle bounds() {
        // Clipped against the scissor area by the library helper.
        return PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea);
    }
}
