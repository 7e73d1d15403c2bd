// Stand-in for the host (com.mojang.math): the members the mods call; not the real library.
package com.mojang.math;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A translation, a left rotation, a scale and a right rotation, applied in that order. */
public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
    private static final Codec<Vector3f> VECTOR = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 3 ? DataResult.success(new Vector3f(list.get(0), list.get(1), list.get(2)))
                    : DataResult.error(() -> "Expected 3 numbers, got " + list.size()),
            vector -> List.of(vector.x(), vector.y(), vector.z()));
    /**
     * This stub keeps the four numbers as given, while Minecraft's rotation codec normalizes the
     * quaternion and also accepts an axis-angle object.
     */
    private static final Codec<Quaternionf> QUATERNION = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 4 ? DataResult.success(new Quaternionf(list.get(0), list.get(1), list.get(2), list.get(3)))
                    : DataResult.error(() -> "Expected 4 numbers, got " + list.size()),
            rotation -> List.of(rotation.x(), rotation.y(), rotation.z(), rotation.w()));
    public static final Codec<Transformation> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            VECTOR.fieldOf("translation").forGetter(Transformation::translation),
            QUATERNION.fieldOf("left_rotation").forGetter(Transformation::leftRotation),
            VECTOR.fieldOf("scale").forGetter(Transformation::scale),
            QUATERNION.fieldOf("right_rotation").forGetter(Transformation::rightRotation)).apply(instance, Transformation::new));

    public Matrix4f getMatrix() {
        return new Matrix4f().translation(translation).rotate(leftRotation).scale(scale).rotate(rightRotation);
    }
}
