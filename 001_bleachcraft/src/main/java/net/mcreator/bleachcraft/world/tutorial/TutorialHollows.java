/*
 * Turns on tutorial tuning for a procedural hollow entity by setting its tutorial flag to true.
 */
package net.mcreator.bleachcraft.world.tutorial;

import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;

/**
 * Tutorial-specific setup for the tutorial's hollow.
 */
final class TutorialHollows {

    private TutorialHollows() {
    }

    static void tune(ProceduralHollowEntity.CustomEntity gillian) {
        gillian.setTutorialTuning(true);
    }
}
