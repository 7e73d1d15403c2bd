/*
 * Catalogues every roof-ridge piece as an enum constant carrying a shape, an axis, an edge, two
 * piece counts, a half flag and an end-cap. It also maps any combination of those seven values
 * back to a constant. Class initialisation builds a string-keyed lookup table from all declared
 * constants. of first rewrites the fields that the requested shape ignores and then consults that
 * table, so callers may pass loose values and still land on a declared constant. withEnd reuses of
 * to swap only the end-cap and falls back to the current constant, while getSerializedName gives
 * StringRepresentable users the lower-cased constant name.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.block.furniture.RoofRidgeBlock.Axis;
import net.mcreator.bleachcraft.block.furniture.RoofRidgeBlock.Edge;
import net.mcreator.bleachcraft.block.furniture.RoofRidgeBlock.End;
import net.mcreator.bleachcraft.block.furniture.RoofRidgeBlock.Shape;
import net.minecraft.util.StringRepresentable;

/**
 * All roof-ridge pieces, each identified by shape, axis, edge, pieces, half flag and end-cap.
 *
 * Naming: {@code <SHAPE>_<AXIS>_<EDGE>_A<a>[_B<b>][_HALF][_END_NEG|_END_POS]}. For
 * STRAIGHT pieces b == a.
 */
public enum RidgeVariant implements StringRepresentable {
		// --- STRAIGHT, axis X, center edge ---
		STRAIGHT_X_CENTER_A0(Shape.STRAIGHT, Axis.X, Edge.CENTER, 0, 0, false, End.NONE),
		/**
		 * Each straight group lists the plain piece first and then its NEG and POS end-capped
		 * forms; withEnd moves between these three siblings by changing only the end value, so it
		 * finds a different constant only because all three are declared for every edge, count and
		 * half flag.
		 */
		STRAIGHT_X_CENTER_A0_END_NEG(Shape.STRAIGHT, Axis.X, Edge.CENTER, 0, 0, false, End.NEG), STRAIGHT_X_CENTER_A0_END_POS(Shape.STRAIGHT, Axis.X, Edge.CENTER, 0, 0, false, End.POS),
		/**
		 * The HALF rows repeat the same three end-cap forms with half set to true; STRAIGHT is the
		 * only shape declared with half true, and of keeps the half flag as given only for
		 * STRAIGHT or for a shape outside its switch.
		 */
		STRAIGHT_X_CENTER_A0_HALF(Shape.STRAIGHT, Axis.X, Edge.CENTER, 0, 0, true, End.NONE),
		STRAIGHT_X_CENTER_A0_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.CENTER, 0, 0, true, End.NEG), STRAIGHT_X_CENTER_A0_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.CENTER, 0, 0, true, End.POS),
		/**
		 * Counts step from 0 to 3, and for straight pieces b is always written equal to a; this
		 * matches of forcing pb to pa, so a straight lookup with any pb still reaches these rows.
		 */
		STRAIGHT_X_CENTER_A1(Shape.STRAIGHT, Axis.X, Edge.CENTER, 1, 1, false, End.NONE),
		STRAIGHT_X_CENTER_A1_END_NEG(Shape.STRAIGHT, Axis.X, Edge.CENTER, 1, 1, false, End.NEG), STRAIGHT_X_CENTER_A1_END_POS(Shape.STRAIGHT, Axis.X, Edge.CENTER, 1, 1, false, End.POS),
		STRAIGHT_X_CENTER_A1_HALF(Shape.STRAIGHT, Axis.X, Edge.CENTER, 1, 1, true, End.NONE),
		STRAIGHT_X_CENTER_A1_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.CENTER, 1, 1, true, End.NEG), STRAIGHT_X_CENTER_A1_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.CENTER, 1, 1, true, End.POS),
		STRAIGHT_X_CENTER_A2(Shape.STRAIGHT, Axis.X, Edge.CENTER, 2, 2, false, End.NONE),
		STRAIGHT_X_CENTER_A2_END_NEG(Shape.STRAIGHT, Axis.X, Edge.CENTER, 2, 2, false, End.NEG), STRAIGHT_X_CENTER_A2_END_POS(Shape.STRAIGHT, Axis.X, Edge.CENTER, 2, 2, false, End.POS),
		STRAIGHT_X_CENTER_A2_HALF(Shape.STRAIGHT, Axis.X, Edge.CENTER, 2, 2, true, End.NONE),
		STRAIGHT_X_CENTER_A2_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.CENTER, 2, 2, true, End.NEG), STRAIGHT_X_CENTER_A2_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.CENTER, 2, 2, true, End.POS),
		STRAIGHT_X_CENTER_A3(Shape.STRAIGHT, Axis.X, Edge.CENTER, 3, 3, false, End.NONE),
		STRAIGHT_X_CENTER_A3_END_NEG(Shape.STRAIGHT, Axis.X, Edge.CENTER, 3, 3, false, End.NEG), STRAIGHT_X_CENTER_A3_END_POS(Shape.STRAIGHT, Axis.X, Edge.CENTER, 3, 3, false, End.POS),
		STRAIGHT_X_CENTER_A3_HALF(Shape.STRAIGHT, Axis.X, Edge.CENTER, 3, 3, true, End.NONE),
		STRAIGHT_X_CENTER_A3_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.CENTER, 3, 3, true, End.NEG), STRAIGHT_X_CENTER_A3_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.CENTER, 3, 3, true, End.POS),
		// --- STRAIGHT, axis X, negative edge ---
		STRAIGHT_X_NEG_A0(Shape.STRAIGHT, Axis.X, Edge.NEG, 0, 0, false, End.NONE),
		/**
		 * The negative-edge group repeats the centre layout exactly: six constants per count and
		 * four counts, so twenty-four constants per edge and axis.
		 */
		STRAIGHT_X_NEG_A0_END_NEG(Shape.STRAIGHT, Axis.X, Edge.NEG, 0, 0, false, End.NEG), STRAIGHT_X_NEG_A0_END_POS(Shape.STRAIGHT, Axis.X, Edge.NEG, 0, 0, false, End.POS),
		STRAIGHT_X_NEG_A0_HALF(Shape.STRAIGHT, Axis.X, Edge.NEG, 0, 0, true, End.NONE),
		STRAIGHT_X_NEG_A0_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.NEG, 0, 0, true, End.NEG), STRAIGHT_X_NEG_A0_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.NEG, 0, 0, true, End.POS),
		STRAIGHT_X_NEG_A1(Shape.STRAIGHT, Axis.X, Edge.NEG, 1, 1, false, End.NONE),
		STRAIGHT_X_NEG_A1_END_NEG(Shape.STRAIGHT, Axis.X, Edge.NEG, 1, 1, false, End.NEG), STRAIGHT_X_NEG_A1_END_POS(Shape.STRAIGHT, Axis.X, Edge.NEG, 1, 1, false, End.POS),
		STRAIGHT_X_NEG_A1_HALF(Shape.STRAIGHT, Axis.X, Edge.NEG, 1, 1, true, End.NONE),
		STRAIGHT_X_NEG_A1_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.NEG, 1, 1, true, End.NEG), STRAIGHT_X_NEG_A1_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.NEG, 1, 1, true, End.POS),
		STRAIGHT_X_NEG_A2(Shape.STRAIGHT, Axis.X, Edge.NEG, 2, 2, false, End.NONE),
		STRAIGHT_X_NEG_A2_END_NEG(Shape.STRAIGHT, Axis.X, Edge.NEG, 2, 2, false, End.NEG), STRAIGHT_X_NEG_A2_END_POS(Shape.STRAIGHT, Axis.X, Edge.NEG, 2, 2, false, End.POS),
		STRAIGHT_X_NEG_A2_HALF(Shape.STRAIGHT, Axis.X, Edge.NEG, 2, 2, true, End.NONE),
		STRAIGHT_X_NEG_A2_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.NEG, 2, 2, true, End.NEG), STRAIGHT_X_NEG_A2_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.NEG, 2, 2, true, End.POS),
		STRAIGHT_X_NEG_A3(Shape.STRAIGHT, Axis.X, Edge.NEG, 3, 3, false, End.NONE),
		STRAIGHT_X_NEG_A3_END_NEG(Shape.STRAIGHT, Axis.X, Edge.NEG, 3, 3, false, End.NEG), STRAIGHT_X_NEG_A3_END_POS(Shape.STRAIGHT, Axis.X, Edge.NEG, 3, 3, false, End.POS),
		STRAIGHT_X_NEG_A3_HALF(Shape.STRAIGHT, Axis.X, Edge.NEG, 3, 3, true, End.NONE),
		STRAIGHT_X_NEG_A3_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.NEG, 3, 3, true, End.NEG), STRAIGHT_X_NEG_A3_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.NEG, 3, 3, true, End.POS),
		// --- STRAIGHT, axis X, positive edge ---
		STRAIGHT_X_POS_A0(Shape.STRAIGHT, Axis.X, Edge.POS, 0, 0, false, End.NONE),
		/**
		 * Positive-edge rows complete the three edges for axis X, so a straight lookup with axis
		 * X, edge CENTER, NEG or POS, a count from 0 to 3, either half flag and end NONE, NEG or
		 * POS resolves to one of these constants.
		 */
		STRAIGHT_X_POS_A0_END_NEG(Shape.STRAIGHT, Axis.X, Edge.POS, 0, 0, false, End.NEG), STRAIGHT_X_POS_A0_END_POS(Shape.STRAIGHT, Axis.X, Edge.POS, 0, 0, false, End.POS),
		STRAIGHT_X_POS_A0_HALF(Shape.STRAIGHT, Axis.X, Edge.POS, 0, 0, true, End.NONE),
		STRAIGHT_X_POS_A0_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.POS, 0, 0, true, End.NEG), STRAIGHT_X_POS_A0_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.POS, 0, 0, true, End.POS),
		STRAIGHT_X_POS_A1(Shape.STRAIGHT, Axis.X, Edge.POS, 1, 1, false, End.NONE),
		STRAIGHT_X_POS_A1_END_NEG(Shape.STRAIGHT, Axis.X, Edge.POS, 1, 1, false, End.NEG), STRAIGHT_X_POS_A1_END_POS(Shape.STRAIGHT, Axis.X, Edge.POS, 1, 1, false, End.POS),
		STRAIGHT_X_POS_A1_HALF(Shape.STRAIGHT, Axis.X, Edge.POS, 1, 1, true, End.NONE),
		STRAIGHT_X_POS_A1_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.POS, 1, 1, true, End.NEG), STRAIGHT_X_POS_A1_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.POS, 1, 1, true, End.POS),
		STRAIGHT_X_POS_A2(Shape.STRAIGHT, Axis.X, Edge.POS, 2, 2, false, End.NONE),
		STRAIGHT_X_POS_A2_END_NEG(Shape.STRAIGHT, Axis.X, Edge.POS, 2, 2, false, End.NEG), STRAIGHT_X_POS_A2_END_POS(Shape.STRAIGHT, Axis.X, Edge.POS, 2, 2, false, End.POS),
		STRAIGHT_X_POS_A2_HALF(Shape.STRAIGHT, Axis.X, Edge.POS, 2, 2, true, End.NONE),
		STRAIGHT_X_POS_A2_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.POS, 2, 2, true, End.NEG), STRAIGHT_X_POS_A2_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.POS, 2, 2, true, End.POS),
		STRAIGHT_X_POS_A3(Shape.STRAIGHT, Axis.X, Edge.POS, 3, 3, false, End.NONE),
		STRAIGHT_X_POS_A3_END_NEG(Shape.STRAIGHT, Axis.X, Edge.POS, 3, 3, false, End.NEG), STRAIGHT_X_POS_A3_END_POS(Shape.STRAIGHT, Axis.X, Edge.POS, 3, 3, false, End.POS),
		STRAIGHT_X_POS_A3_HALF(Shape.STRAIGHT, Axis.X, Edge.POS, 3, 3, true, End.NONE),
		STRAIGHT_X_POS_A3_HALF_END_NEG(Shape.STRAIGHT, Axis.X, Edge.POS, 3, 3, true, End.NEG), STRAIGHT_X_POS_A3_HALF_END_POS(Shape.STRAIGHT, Axis.X, Edge.POS, 3, 3, true, End.POS),
		// --- STRAIGHT, axis Z, center edge ---
		STRAIGHT_Z_CENTER_A0(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 0, 0, false, End.NONE),
		/**
		 * Axis Z mirrors the X straight groups constant for constant; a straight lookup with a
		 * diagonal axis finds nothing, because no straight row uses NW_SE or NE_SW and of does not
		 * rewrite the axis for STRAIGHT.
		 */
		STRAIGHT_Z_CENTER_A0_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 0, 0, false, End.NEG), STRAIGHT_Z_CENTER_A0_END_POS(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 0, 0, false, End.POS),
		STRAIGHT_Z_CENTER_A0_HALF(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 0, 0, true, End.NONE),
		STRAIGHT_Z_CENTER_A0_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 0, 0, true, End.NEG), STRAIGHT_Z_CENTER_A0_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 0, 0, true, End.POS),
		STRAIGHT_Z_CENTER_A1(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 1, 1, false, End.NONE),
		STRAIGHT_Z_CENTER_A1_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 1, 1, false, End.NEG), STRAIGHT_Z_CENTER_A1_END_POS(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 1, 1, false, End.POS),
		STRAIGHT_Z_CENTER_A1_HALF(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 1, 1, true, End.NONE),
		STRAIGHT_Z_CENTER_A1_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 1, 1, true, End.NEG), STRAIGHT_Z_CENTER_A1_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 1, 1, true, End.POS),
		STRAIGHT_Z_CENTER_A2(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 2, 2, false, End.NONE),
		STRAIGHT_Z_CENTER_A2_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 2, 2, false, End.NEG), STRAIGHT_Z_CENTER_A2_END_POS(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 2, 2, false, End.POS),
		STRAIGHT_Z_CENTER_A2_HALF(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 2, 2, true, End.NONE),
		STRAIGHT_Z_CENTER_A2_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 2, 2, true, End.NEG), STRAIGHT_Z_CENTER_A2_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 2, 2, true, End.POS),
		STRAIGHT_Z_CENTER_A3(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 3, 3, false, End.NONE),
		STRAIGHT_Z_CENTER_A3_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 3, 3, false, End.NEG), STRAIGHT_Z_CENTER_A3_END_POS(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 3, 3, false, End.POS),
		STRAIGHT_Z_CENTER_A3_HALF(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 3, 3, true, End.NONE),
		STRAIGHT_Z_CENTER_A3_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 3, 3, true, End.NEG), STRAIGHT_Z_CENTER_A3_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.CENTER, 3, 3, true, End.POS),
		// --- STRAIGHT, axis Z, negative edge ---
		STRAIGHT_Z_NEG_A0(Shape.STRAIGHT, Axis.Z, Edge.NEG, 0, 0, false, End.NONE),
		STRAIGHT_Z_NEG_A0_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.NEG, 0, 0, false, End.NEG), STRAIGHT_Z_NEG_A0_END_POS(Shape.STRAIGHT, Axis.Z, Edge.NEG, 0, 0, false, End.POS),
		STRAIGHT_Z_NEG_A0_HALF(Shape.STRAIGHT, Axis.Z, Edge.NEG, 0, 0, true, End.NONE),
		STRAIGHT_Z_NEG_A0_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.NEG, 0, 0, true, End.NEG), STRAIGHT_Z_NEG_A0_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.NEG, 0, 0, true, End.POS),
		STRAIGHT_Z_NEG_A1(Shape.STRAIGHT, Axis.Z, Edge.NEG, 1, 1, false, End.NONE),
		STRAIGHT_Z_NEG_A1_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.NEG, 1, 1, false, End.NEG), STRAIGHT_Z_NEG_A1_END_POS(Shape.STRAIGHT, Axis.Z, Edge.NEG, 1, 1, false, End.POS),
		STRAIGHT_Z_NEG_A1_HALF(Shape.STRAIGHT, Axis.Z, Edge.NEG, 1, 1, true, End.NONE),
		STRAIGHT_Z_NEG_A1_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.NEG, 1, 1, true, End.NEG), STRAIGHT_Z_NEG_A1_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.NEG, 1, 1, true, End.POS),
		STRAIGHT_Z_NEG_A2(Shape.STRAIGHT, Axis.Z, Edge.NEG, 2, 2, false, End.NONE),
		STRAIGHT_Z_NEG_A2_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.NEG, 2, 2, false, End.NEG), STRAIGHT_Z_NEG_A2_END_POS(Shape.STRAIGHT, Axis.Z, Edge.NEG, 2, 2, false, End.POS),
		STRAIGHT_Z_NEG_A2_HALF(Shape.STRAIGHT, Axis.Z, Edge.NEG, 2, 2, true, End.NONE),
		STRAIGHT_Z_NEG_A2_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.NEG, 2, 2, true, End.NEG), STRAIGHT_Z_NEG_A2_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.NEG, 2, 2, true, End.POS),
		STRAIGHT_Z_NEG_A3(Shape.STRAIGHT, Axis.Z, Edge.NEG, 3, 3, false, End.NONE),
		STRAIGHT_Z_NEG_A3_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.NEG, 3, 3, false, End.NEG), STRAIGHT_Z_NEG_A3_END_POS(Shape.STRAIGHT, Axis.Z, Edge.NEG, 3, 3, false, End.POS),
		STRAIGHT_Z_NEG_A3_HALF(Shape.STRAIGHT, Axis.Z, Edge.NEG, 3, 3, true, End.NONE),
		STRAIGHT_Z_NEG_A3_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.NEG, 3, 3, true, End.NEG), STRAIGHT_Z_NEG_A3_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.NEG, 3, 3, true, End.POS),
		// --- STRAIGHT, axis Z, positive edge ---
		STRAIGHT_Z_POS_A0(Shape.STRAIGHT, Axis.Z, Edge.POS, 0, 0, false, End.NONE),
		STRAIGHT_Z_POS_A0_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.POS, 0, 0, false, End.NEG), STRAIGHT_Z_POS_A0_END_POS(Shape.STRAIGHT, Axis.Z, Edge.POS, 0, 0, false, End.POS),
		STRAIGHT_Z_POS_A0_HALF(Shape.STRAIGHT, Axis.Z, Edge.POS, 0, 0, true, End.NONE),
		STRAIGHT_Z_POS_A0_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.POS, 0, 0, true, End.NEG), STRAIGHT_Z_POS_A0_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.POS, 0, 0, true, End.POS),
		STRAIGHT_Z_POS_A1(Shape.STRAIGHT, Axis.Z, Edge.POS, 1, 1, false, End.NONE),
		STRAIGHT_Z_POS_A1_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.POS, 1, 1, false, End.NEG), STRAIGHT_Z_POS_A1_END_POS(Shape.STRAIGHT, Axis.Z, Edge.POS, 1, 1, false, End.POS),
		STRAIGHT_Z_POS_A1_HALF(Shape.STRAIGHT, Axis.Z, Edge.POS, 1, 1, true, End.NONE),
		STRAIGHT_Z_POS_A1_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.POS, 1, 1, true, End.NEG), STRAIGHT_Z_POS_A1_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.POS, 1, 1, true, End.POS),
		STRAIGHT_Z_POS_A2(Shape.STRAIGHT, Axis.Z, Edge.POS, 2, 2, false, End.NONE),
		STRAIGHT_Z_POS_A2_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.POS, 2, 2, false, End.NEG), STRAIGHT_Z_POS_A2_END_POS(Shape.STRAIGHT, Axis.Z, Edge.POS, 2, 2, false, End.POS),
		STRAIGHT_Z_POS_A2_HALF(Shape.STRAIGHT, Axis.Z, Edge.POS, 2, 2, true, End.NONE),
		STRAIGHT_Z_POS_A2_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.POS, 2, 2, true, End.NEG), STRAIGHT_Z_POS_A2_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.POS, 2, 2, true, End.POS),
		STRAIGHT_Z_POS_A3(Shape.STRAIGHT, Axis.Z, Edge.POS, 3, 3, false, End.NONE),
		STRAIGHT_Z_POS_A3_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.POS, 3, 3, false, End.NEG), STRAIGHT_Z_POS_A3_END_POS(Shape.STRAIGHT, Axis.Z, Edge.POS, 3, 3, false, End.POS),
		STRAIGHT_Z_POS_A3_HALF(Shape.STRAIGHT, Axis.Z, Edge.POS, 3, 3, true, End.NONE),
		STRAIGHT_Z_POS_A3_HALF_END_NEG(Shape.STRAIGHT, Axis.Z, Edge.POS, 3, 3, true, End.NEG), STRAIGHT_Z_POS_A3_HALF_END_POS(Shape.STRAIGHT, Axis.Z, Edge.POS, 3, 3, true, End.POS),

		// --- VERGE, axis X ---
		VERGE_X_CENTER_A0_B0(Shape.VERGE, Axis.X, Edge.CENTER, 0, 0, false, End.NONE), VERGE_X_CENTER_A0_B1(Shape.VERGE, Axis.X, Edge.CENTER, 0, 1, false, End.NONE),
		/**
		 * Verge pieces vary a and b independently from 0 to 3, giving sixteen per edge, and are
		 * declared only with half false and end NONE; of forces those two values for VERGE, so a
		 * verge request with half true or an end-cap still resolves here, e.g. (VERGE, X, CENTER,
		 * 0, 2, true, POS) becomes VERGE_X_CENTER_A0_B2.
		 */
		VERGE_X_CENTER_A0_B2(Shape.VERGE, Axis.X, Edge.CENTER, 0, 2, false, End.NONE), VERGE_X_CENTER_A0_B3(Shape.VERGE, Axis.X, Edge.CENTER, 0, 3, false, End.NONE),
		VERGE_X_CENTER_A1_B0(Shape.VERGE, Axis.X, Edge.CENTER, 1, 0, false, End.NONE), VERGE_X_CENTER_A1_B1(Shape.VERGE, Axis.X, Edge.CENTER, 1, 1, false, End.NONE),
		VERGE_X_CENTER_A1_B2(Shape.VERGE, Axis.X, Edge.CENTER, 1, 2, false, End.NONE), VERGE_X_CENTER_A1_B3(Shape.VERGE, Axis.X, Edge.CENTER, 1, 3, false, End.NONE),
		VERGE_X_CENTER_A2_B0(Shape.VERGE, Axis.X, Edge.CENTER, 2, 0, false, End.NONE), VERGE_X_CENTER_A2_B1(Shape.VERGE, Axis.X, Edge.CENTER, 2, 1, false, End.NONE),
		VERGE_X_CENTER_A2_B2(Shape.VERGE, Axis.X, Edge.CENTER, 2, 2, false, End.NONE), VERGE_X_CENTER_A2_B3(Shape.VERGE, Axis.X, Edge.CENTER, 2, 3, false, End.NONE),
		VERGE_X_CENTER_A3_B0(Shape.VERGE, Axis.X, Edge.CENTER, 3, 0, false, End.NONE), VERGE_X_CENTER_A3_B1(Shape.VERGE, Axis.X, Edge.CENTER, 3, 1, false, End.NONE),
		VERGE_X_CENTER_A3_B2(Shape.VERGE, Axis.X, Edge.CENTER, 3, 2, false, End.NONE), VERGE_X_CENTER_A3_B3(Shape.VERGE, Axis.X, Edge.CENTER, 3, 3, false, End.NONE),
		/**
		 * Negative- and positive-edge verges list the four b values for one a on each line; every
		 * verge tuple is distinct, so their order has no effect on what of returns.
		 */
		VERGE_X_NEG_A0_B0(Shape.VERGE, Axis.X, Edge.NEG, 0, 0, false, End.NONE), VERGE_X_NEG_A0_B1(Shape.VERGE, Axis.X, Edge.NEG, 0, 1, false, End.NONE), VERGE_X_NEG_A0_B2(Shape.VERGE, Axis.X, Edge.NEG, 0, 2, false, End.NONE), VERGE_X_NEG_A0_B3(Shape.VERGE, Axis.X, Edge.NEG, 0, 3, false, End.NONE),
		VERGE_X_NEG_A1_B0(Shape.VERGE, Axis.X, Edge.NEG, 1, 0, false, End.NONE), VERGE_X_NEG_A1_B1(Shape.VERGE, Axis.X, Edge.NEG, 1, 1, false, End.NONE), VERGE_X_NEG_A1_B2(Shape.VERGE, Axis.X, Edge.NEG, 1, 2, false, End.NONE), VERGE_X_NEG_A1_B3(Shape.VERGE, Axis.X, Edge.NEG, 1, 3, false, End.NONE),
		VERGE_X_NEG_A2_B0(Shape.VERGE, Axis.X, Edge.NEG, 2, 0, false, End.NONE), VERGE_X_NEG_A2_B1(Shape.VERGE, Axis.X, Edge.NEG, 2, 1, false, End.NONE), VERGE_X_NEG_A2_B2(Shape.VERGE, Axis.X, Edge.NEG, 2, 2, false, End.NONE), VERGE_X_NEG_A2_B3(Shape.VERGE, Axis.X, Edge.NEG, 2, 3, false, End.NONE),
		VERGE_X_NEG_A3_B0(Shape.VERGE, Axis.X, Edge.NEG, 3, 0, false, End.NONE), VERGE_X_NEG_A3_B1(Shape.VERGE, Axis.X, Edge.NEG, 3, 1, false, End.NONE), VERGE_X_NEG_A3_B2(Shape.VERGE, Axis.X, Edge.NEG, 3, 2, false, End.NONE), VERGE_X_NEG_A3_B3(Shape.VERGE, Axis.X, Edge.NEG, 3, 3, false, End.NONE),
		VERGE_X_POS_A0_B0(Shape.VERGE, Axis.X, Edge.POS, 0, 0, false, End.NONE), VERGE_X_POS_A0_B1(Shape.VERGE, Axis.X, Edge.POS, 0, 1, false, End.NONE), VERGE_X_POS_A0_B2(Shape.VERGE, Axis.X, Edge.POS, 0, 2, false, End.NONE), VERGE_X_POS_A0_B3(Shape.VERGE, Axis.X, Edge.POS, 0, 3, false, End.NONE),
		VERGE_X_POS_A1_B0(Shape.VERGE, Axis.X, Edge.POS, 1, 0, false, End.NONE), VERGE_X_POS_A1_B1(Shape.VERGE, Axis.X, Edge.POS, 1, 1, false, End.NONE), VERGE_X_POS_A1_B2(Shape.VERGE, Axis.X, Edge.POS, 1, 2, false, End.NONE), VERGE_X_POS_A1_B3(Shape.VERGE, Axis.X, Edge.POS, 1, 3, false, End.NONE),
		VERGE_X_POS_A2_B0(Shape.VERGE, Axis.X, Edge.POS, 2, 0, false, End.NONE), VERGE_X_POS_A2_B1(Shape.VERGE, Axis.X, Edge.POS, 2, 1, false, End.NONE), VERGE_X_POS_A2_B2(Shape.VERGE, Axis.X, Edge.POS, 2, 2, false, End.NONE), VERGE_X_POS_A2_B3(Shape.VERGE, Axis.X, Edge.POS, 2, 3, false, End.NONE),
		VERGE_X_POS_A3_B0(Shape.VERGE, Axis.X, Edge.POS, 3, 0, false, End.NONE), VERGE_X_POS_A3_B1(Shape.VERGE, Axis.X, Edge.POS, 3, 1, false, End.NONE), VERGE_X_POS_A3_B2(Shape.VERGE, Axis.X, Edge.POS, 3, 2, false, End.NONE), VERGE_X_POS_A3_B3(Shape.VERGE, Axis.X, Edge.POS, 3, 3, false, End.NONE),
		// --- VERGE, axis Z ---
		VERGE_Z_CENTER_A0_B0(Shape.VERGE, Axis.Z, Edge.CENTER, 0, 0, false, End.NONE), VERGE_Z_CENTER_A0_B1(Shape.VERGE, Axis.Z, Edge.CENTER, 0, 1, false, End.NONE),
		/**
		 * Z-axis verges mirror the X set, so the verge block holds 96 constants: two axes, three
		 * edges and sixteen count pairs.
		 */
		VERGE_Z_CENTER_A0_B2(Shape.VERGE, Axis.Z, Edge.CENTER, 0, 2, false, End.NONE), VERGE_Z_CENTER_A0_B3(Shape.VERGE, Axis.Z, Edge.CENTER, 0, 3, false, End.NONE),
		VERGE_Z_CENTER_A1_B0(Shape.VERGE, Axis.Z, Edge.CENTER, 1, 0, false, End.NONE), VERGE_Z_CENTER_A1_B1(Shape.VERGE, Axis.Z, Edge.CENTER, 1, 1, false, End.NONE),
		VERGE_Z_CENTER_A1_B2(Shape.VERGE, Axis.Z, Edge.CENTER, 1, 2, false, End.NONE), VERGE_Z_CENTER_A1_B3(Shape.VERGE, Axis.Z, Edge.CENTER, 1, 3, false, End.NONE),
		VERGE_Z_CENTER_A2_B0(Shape.VERGE, Axis.Z, Edge.CENTER, 2, 0, false, End.NONE), VERGE_Z_CENTER_A2_B1(Shape.VERGE, Axis.Z, Edge.CENTER, 2, 1, false, End.NONE),
		VERGE_Z_CENTER_A2_B2(Shape.VERGE, Axis.Z, Edge.CENTER, 2, 2, false, End.NONE), VERGE_Z_CENTER_A2_B3(Shape.VERGE, Axis.Z, Edge.CENTER, 2, 3, false, End.NONE),
		VERGE_Z_CENTER_A3_B0(Shape.VERGE, Axis.Z, Edge.CENTER, 3, 0, false, End.NONE), VERGE_Z_CENTER_A3_B1(Shape.VERGE, Axis.Z, Edge.CENTER, 3, 1, false, End.NONE),
		VERGE_Z_CENTER_A3_B2(Shape.VERGE, Axis.Z, Edge.CENTER, 3, 2, false, End.NONE), VERGE_Z_CENTER_A3_B3(Shape.VERGE, Axis.Z, Edge.CENTER, 3, 3, false, End.NONE),
		VERGE_Z_NEG_A0_B0(Shape.VERGE, Axis.Z, Edge.NEG, 0, 0, false, End.NONE), VERGE_Z_NEG_A0_B1(Shape.VERGE, Axis.Z, Edge.NEG, 0, 1, false, End.NONE), VERGE_Z_NEG_A0_B2(Shape.VERGE, Axis.Z, Edge.NEG, 0, 2, false, End.NONE), VERGE_Z_NEG_A0_B3(Shape.VERGE, Axis.Z, Edge.NEG, 0, 3, false, End.NONE),
		VERGE_Z_NEG_A1_B0(Shape.VERGE, Axis.Z, Edge.NEG, 1, 0, false, End.NONE), VERGE_Z_NEG_A1_B1(Shape.VERGE, Axis.Z, Edge.NEG, 1, 1, false, End.NONE), VERGE_Z_NEG_A1_B2(Shape.VERGE, Axis.Z, Edge.NEG, 1, 2, false, End.NONE), VERGE_Z_NEG_A1_B3(Shape.VERGE, Axis.Z, Edge.NEG, 1, 3, false, End.NONE),
		VERGE_Z_NEG_A2_B0(Shape.VERGE, Axis.Z, Edge.NEG, 2, 0, false, End.NONE), VERGE_Z_NEG_A2_B1(Shape.VERGE, Axis.Z, Edge.NEG, 2, 1, false, End.NONE), VERGE_Z_NEG_A2_B2(Shape.VERGE, Axis.Z, Edge.NEG, 2, 2, false, End.NONE), VERGE_Z_NEG_A2_B3(Shape.VERGE, Axis.Z, Edge.NEG, 2, 3, false, End.NONE),
		VERGE_Z_NEG_A3_B0(Shape.VERGE, Axis.Z, Edge.NEG, 3, 0, false, End.NONE), VERGE_Z_NEG_A3_B1(Shape.VERGE, Axis.Z, Edge.NEG, 3, 1, false, End.NONE), VERGE_Z_NEG_A3_B2(Shape.VERGE, Axis.Z, Edge.NEG, 3, 2, false, End.NONE), VERGE_Z_NEG_A3_B3(Shape.VERGE, Axis.Z, Edge.NEG, 3, 3, false, End.NONE),
		VERGE_Z_POS_A0_B0(Shape.VERGE, Axis.Z, Edge.POS, 0, 0, false, End.NONE), VERGE_Z_POS_A0_B1(Shape.VERGE, Axis.Z, Edge.POS, 0, 1, false, End.NONE), VERGE_Z_POS_A0_B2(Shape.VERGE, Axis.Z, Edge.POS, 0, 2, false, End.NONE), VERGE_Z_POS_A0_B3(Shape.VERGE, Axis.Z, Edge.POS, 0, 3, false, End.NONE),
		VERGE_Z_POS_A1_B0(Shape.VERGE, Axis.Z, Edge.POS, 1, 0, false, End.NONE), VERGE_Z_POS_A1_B1(Shape.VERGE, Axis.Z, Edge.POS, 1, 1, false, End.NONE), VERGE_Z_POS_A1_B2(Shape.VERGE, Axis.Z, Edge.POS, 1, 2, false, End.NONE), VERGE_Z_POS_A1_B3(Shape.VERGE, Axis.Z, Edge.POS, 1, 3, false, End.NONE),
		VERGE_Z_POS_A2_B0(Shape.VERGE, Axis.Z, Edge.POS, 2, 0, false, End.NONE), VERGE_Z_POS_A2_B1(Shape.VERGE, Axis.Z, Edge.POS, 2, 1, false, End.NONE), VERGE_Z_POS_A2_B2(Shape.VERGE, Axis.Z, Edge.POS, 2, 2, false, End.NONE), VERGE_Z_POS_A2_B3(Shape.VERGE, Axis.Z, Edge.POS, 2, 3, false, End.NONE),
		VERGE_Z_POS_A3_B0(Shape.VERGE, Axis.Z, Edge.POS, 3, 0, false, End.NONE), VERGE_Z_POS_A3_B1(Shape.VERGE, Axis.Z, Edge.POS, 3, 1, false, End.NONE), VERGE_Z_POS_A3_B2(Shape.VERGE, Axis.Z, Edge.POS, 3, 2, false, End.NONE), VERGE_Z_POS_A3_B3(Shape.VERGE, Axis.Z, Edge.POS, 3, 3, false, End.NONE),

		// --- HIP, diagonal axes NW_SE and NE_SW ---
		HIP_NW_SE_A0_B0(Shape.HIP, Axis.NW_SE, Edge.CENTER, 0, 0, false, End.NONE), HIP_NW_SE_A0_B1(Shape.HIP, Axis.NW_SE, Edge.CENTER, 0, 1, false, End.NONE), HIP_NW_SE_A0_B2(Shape.HIP, Axis.NW_SE, Edge.CENTER, 0, 2, false, End.NONE), HIP_NW_SE_A0_B3(Shape.HIP, Axis.NW_SE, Edge.CENTER, 0, 3, false, End.NONE),
		/**
		 * Hip rows exist only for the two diagonal axes and only with edge CENTER; of forces the
		 * edge to CENTER but leaves the axis alone, so a hip request on axis X or Z returns null.
		 * Unlike straight pieces, pb is kept, so (HIP, NW_SE, NEG, 1, 3, true, POS) resolves to
		 * HIP_NW_SE_A1_B3.
		 */
		HIP_NW_SE_A1_B0(Shape.HIP, Axis.NW_SE, Edge.CENTER, 1, 0, false, End.NONE), HIP_NW_SE_A1_B1(Shape.HIP, Axis.NW_SE, Edge.CENTER, 1, 1, false, End.NONE), HIP_NW_SE_A1_B2(Shape.HIP, Axis.NW_SE, Edge.CENTER, 1, 2, false, End.NONE), HIP_NW_SE_A1_B3(Shape.HIP, Axis.NW_SE, Edge.CENTER, 1, 3, false, End.NONE),
		HIP_NW_SE_A2_B0(Shape.HIP, Axis.NW_SE, Edge.CENTER, 2, 0, false, End.NONE), HIP_NW_SE_A2_B1(Shape.HIP, Axis.NW_SE, Edge.CENTER, 2, 1, false, End.NONE), HIP_NW_SE_A2_B2(Shape.HIP, Axis.NW_SE, Edge.CENTER, 2, 2, false, End.NONE), HIP_NW_SE_A2_B3(Shape.HIP, Axis.NW_SE, Edge.CENTER, 2, 3, false, End.NONE),
		HIP_NW_SE_A3_B0(Shape.HIP, Axis.NW_SE, Edge.CENTER, 3, 0, false, End.NONE), HIP_NW_SE_A3_B1(Shape.HIP, Axis.NW_SE, Edge.CENTER, 3, 1, false, End.NONE), HIP_NW_SE_A3_B2(Shape.HIP, Axis.NW_SE, Edge.CENTER, 3, 2, false, End.NONE), HIP_NW_SE_A3_B3(Shape.HIP, Axis.NW_SE, Edge.CENTER, 3, 3, false, End.NONE),
		HIP_NE_SW_A0_B0(Shape.HIP, Axis.NE_SW, Edge.CENTER, 0, 0, false, End.NONE), HIP_NE_SW_A0_B1(Shape.HIP, Axis.NE_SW, Edge.CENTER, 0, 1, false, End.NONE), HIP_NE_SW_A0_B2(Shape.HIP, Axis.NE_SW, Edge.CENTER, 0, 2, false, End.NONE), HIP_NE_SW_A0_B3(Shape.HIP, Axis.NE_SW, Edge.CENTER, 0, 3, false, End.NONE),
		HIP_NE_SW_A1_B0(Shape.HIP, Axis.NE_SW, Edge.CENTER, 1, 0, false, End.NONE), HIP_NE_SW_A1_B1(Shape.HIP, Axis.NE_SW, Edge.CENTER, 1, 1, false, End.NONE), HIP_NE_SW_A1_B2(Shape.HIP, Axis.NE_SW, Edge.CENTER, 1, 2, false, End.NONE), HIP_NE_SW_A1_B3(Shape.HIP, Axis.NE_SW, Edge.CENTER, 1, 3, false, End.NONE),
		HIP_NE_SW_A2_B0(Shape.HIP, Axis.NE_SW, Edge.CENTER, 2, 0, false, End.NONE), HIP_NE_SW_A2_B1(Shape.HIP, Axis.NE_SW, Edge.CENTER, 2, 1, false, End.NONE), HIP_NE_SW_A2_B2(Shape.HIP, Axis.NE_SW, Edge.CENTER, 2, 2, false, End.NONE), HIP_NE_SW_A2_B3(Shape.HIP, Axis.NE_SW, Edge.CENTER, 2, 3, false, End.NONE),
		HIP_NE_SW_A3_B0(Shape.HIP, Axis.NE_SW, Edge.CENTER, 3, 0, false, End.NONE), HIP_NE_SW_A3_B1(Shape.HIP, Axis.NE_SW, Edge.CENTER, 3, 1, false, End.NONE), HIP_NE_SW_A3_B2(Shape.HIP, Axis.NE_SW, Edge.CENTER, 3, 2, false, End.NONE), HIP_NE_SW_A3_B3(Shape.HIP, Axis.NE_SW, Edge.CENTER, 3, 3, false, End.NONE),
		// --- JOINT, axes X and Z ---
		JOINT_X_NEG_A0(Shape.JOINT, Axis.X, Edge.NEG, 0, 0, false, End.NONE), JOINT_X_NEG_A1(Shape.JOINT, Axis.X, Edge.NEG, 1, 1, false, End.NONE), JOINT_X_NEG_A2(Shape.JOINT, Axis.X, Edge.NEG, 2, 2, false, End.NONE), JOINT_X_NEG_A3(Shape.JOINT, Axis.X, Edge.NEG, 3, 3, false, End.NONE),
		/**
		 * Joints are declared only for NEG and POS edges, and of does not rewrite the edge for
		 * JOINT, so a request with edge CENTER yields null. Because pb, half and end are
		 * normalised, (JOINT, X, POS, 2, 0, true, NEG) resolves to JOINT_X_POS_A2.
		 */
		JOINT_X_POS_A0(Shape.JOINT, Axis.X, Edge.POS, 0, 0, false, End.NONE), JOINT_X_POS_A1(Shape.JOINT, Axis.X, Edge.POS, 1, 1, false, End.NONE), JOINT_X_POS_A2(Shape.JOINT, Axis.X, Edge.POS, 2, 2, false, End.NONE), JOINT_X_POS_A3(Shape.JOINT, Axis.X, Edge.POS, 3, 3, false, End.NONE),
		JOINT_Z_NEG_A0(Shape.JOINT, Axis.Z, Edge.NEG, 0, 0, false, End.NONE), JOINT_Z_NEG_A1(Shape.JOINT, Axis.Z, Edge.NEG, 1, 1, false, End.NONE), JOINT_Z_NEG_A2(Shape.JOINT, Axis.Z, Edge.NEG, 2, 2, false, End.NONE), JOINT_Z_NEG_A3(Shape.JOINT, Axis.Z, Edge.NEG, 3, 3, false, End.NONE),
		JOINT_Z_POS_A0(Shape.JOINT, Axis.Z, Edge.POS, 0, 0, false, End.NONE), JOINT_Z_POS_A1(Shape.JOINT, Axis.Z, Edge.POS, 1, 1, false, End.NONE), JOINT_Z_POS_A2(Shape.JOINT, Axis.Z, Edge.POS, 2, 2, false, End.NONE), JOINT_Z_POS_A3(Shape.JOINT, Axis.Z, Edge.POS, 3, 3, false, End.NONE),
		// --- TEE, axes X and Z ---
		TEE_X_NEG_A0(Shape.TEE, Axis.X, Edge.NEG, 0, 0, false, End.NONE), TEE_X_NEG_A1(Shape.TEE, Axis.X, Edge.NEG, 1, 1, false, End.NONE), TEE_X_NEG_A2(Shape.TEE, Axis.X, Edge.NEG, 2, 2, false, End.NONE), TEE_X_NEG_A3(Shape.TEE, Axis.X, Edge.NEG, 3, 3, false, End.NONE),
		/**
		 * Tee rows follow the joint layout exactly, and TEE shares the joint branch in of, so only
		 * the shape field separates a tee key from the matching joint key.
		 */
		TEE_X_POS_A0(Shape.TEE, Axis.X, Edge.POS, 0, 0, false, End.NONE), TEE_X_POS_A1(Shape.TEE, Axis.X, Edge.POS, 1, 1, false, End.NONE), TEE_X_POS_A2(Shape.TEE, Axis.X, Edge.POS, 2, 2, false, End.NONE), TEE_X_POS_A3(Shape.TEE, Axis.X, Edge.POS, 3, 3, false, End.NONE),
		TEE_Z_NEG_A0(Shape.TEE, Axis.Z, Edge.NEG, 0, 0, false, End.NONE), TEE_Z_NEG_A1(Shape.TEE, Axis.Z, Edge.NEG, 1, 1, false, End.NONE), TEE_Z_NEG_A2(Shape.TEE, Axis.Z, Edge.NEG, 2, 2, false, End.NONE), TEE_Z_NEG_A3(Shape.TEE, Axis.Z, Edge.NEG, 3, 3, false, End.NONE),
		TEE_Z_POS_A0(Shape.TEE, Axis.Z, Edge.POS, 0, 0, false, End.NONE), TEE_Z_POS_A1(Shape.TEE, Axis.Z, Edge.POS, 1, 1, false, End.NONE), TEE_Z_POS_A2(Shape.TEE, Axis.Z, Edge.POS, 2, 2, false, End.NONE), TEE_Z_POS_A3(Shape.TEE, Axis.Z, Edge.POS, 3, 3, false, End.NONE),
		// --- CROSS, always axis X, center edge ---
		CROSS_A0(Shape.CROSS, Axis.X, Edge.CENTER, 0, 0, false, End.NONE), CROSS_A1(Shape.CROSS, Axis.X, Edge.CENTER, 1, 1, false, End.NONE),
		/**
		 * All four cross constants use axis X and edge CENTER, and of rewrites any cross request
		 * to those values; for example, (CROSS, Z, NEG, 3, 0, true, POS) resolves to CROSS_A3,
		 * while a count outside 0 to 3 still gives null.
		 */
		CROSS_A2(Shape.CROSS, Axis.X, Edge.CENTER, 2, 2, false, End.NONE), CROSS_A3(Shape.CROSS, Axis.X, Edge.CENTER, 3, 3, false, End.NONE);

	/**
	 * The constructor sets these public final fields once, and together they form the key that
	 * BY_KEY indexes, so two constants with identical values would share one table slot.
	 */
	public final Shape shape;
	public final Axis axis;
	public final Edge edge;
	/**
	 * Every declared constant uses piece counts from 0 to 3; b equals a for every shape except
	 * VERGE and HIP, where the two counts vary independently.
	 */
	public final int a, b;
	/**
	 * True only on STRAIGHT constants; of clears it for every other shape in its switch.
	 */
	public final boolean half;
	/**
	 * Values other than NONE appear only on STRAIGHT constants, and withEnd relies on those
	 * sibling rows to switch end-caps.
	 */
	public final End end;

	public String getSerializedName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Maps the string that key builds to the constant holding those fields; the static block below
	 * fills it once, and after that of only reads it. A HashMap keeps no order, and lookups do not
	 * need one.
	 */
	private static final Map<String, RidgeVariant> BY_KEY = new HashMap<>();
	static {
		// Registration happens here rather than in the constructor because an enum constructor
		// cannot refer to this non-constant static field; Java initialises the enum constants
		// before later static fields, so values() is complete when this loop runs. putIfAbsent
		// keeps the earliest-declared constant if two ever produce the same key.
		for (RidgeVariant v : values())
			BY_KEY.putIfAbsent(key(v.shape, v.axis, v.edge, v.a, v.b, v.half, v.end), v);
	}

	/**
	 * Stores the seven values unchanged, with no range or consistency check; for of to find a
	 * constant, its fields must already be in the normalised form that of produces for its shape.
	 */
	RidgeVariant(Shape shape, Axis axis, Edge edge, int a, int b, boolean half, End end) {
		this.shape = shape;
		this.axis = axis;
		this.edge = edge;
		this.a = a;
		this.b = b;
		this.half = half;
		this.end = end;
	}

	/**
	 * Joins the seven values with slashes, using the string form of each value, so counts 1 and 1
	 * with half false contribute 1/1/false between edge and end. Both the table build and of go
	 * through this method, so the two always agree on the key format.
	 */
	private static String key(Shape s, Axis a, Edge e, int pa, int pb, boolean h, End r) {
		return s + "/" + a + "/" + e + "/" + pa + "/" + pb + "/" + h + "/" + r;
	}

	/**
	 * Returns the constant matching the given combination, or null when none is declared, e.g. a
	 * count above 3, a straight piece on a diagonal axis, or a joint with edge CENTER. The
	 * parameters are only reassigned locally, so the caller's variables are unchanged, and a null
	 * shape makes the switch throw NullPointerException.
	 */
	public static RidgeVariant of(Shape shape, Axis axis, Edge edge, int pa, int pb, boolean half, End end) {
		// Normalise the fields that don't apply to the given shape before the lookup.
		switch (shape) {
			// Straight pieces keep axis, edge, half and end but always store b equal to a, so
			// (STRAIGHT, Z, NEG, 2, 0, true, POS) is looked up with counts 2 and 2 and yields
			// STRAIGHT_Z_NEG_A2_HALF_END_POS.
			case STRAIGHT -> pb = pa;
			// Joints and tees have no second count, half form or end-cap among the declared
			// constants; axis and edge are kept as given and must match a declared row.
			case JOINT, TEE -> {
				pb = pa;
				half = false;
				end = End.NONE;
			}
			// Cross pieces are declared with a single axis and edge, so every field except pa is
			// overwritten and only the count chooses among CROSS_A0 to CROSS_A3.
			case CROSS -> {
				axis = Axis.X;
				edge = Edge.CENTER;
				pb = pa;
				half = false;
				end = End.NONE;
			}
			// Hips keep the axis and both counts but lose edge, half and end, matching their
			// declarations on edge CENTER only.
			case HIP -> {
				edge = Edge.CENTER;
				half = false;
				end = End.NONE;
			}
			// Verges keep axis, edge and both counts; only half and end are cleared.
			case VERGE -> {
				half = false;
				end = End.NONE;
			}
			// Any other shape value is looked up with its fields exactly as given.
			default -> {
			}
		}
		// A miss returns null rather than throwing; withEnd turns that null into the current
		// constant, while other callers receive it as is.
		return BY_KEY.get(key(shape, axis, edge, pa, pb, half, end));
	}

	/** Same shape/axis/edge/pieces with a different end-cap (self if no such variant exists). */
	public RidgeVariant withEnd(End e) {
		// Rebuilds the lookup from this constant's own fields with only the end replaced; those
		// fields are already in normalised form, so of changes nothing else. For every shape
		// except STRAIGHT, of resets the end to NONE, so the lookup lands back on this constant.
		RidgeVariant v = of(shape, axis, edge, a, b, half, e);
		// Falls back to this when no sibling exists, so the method does not return null; e.g.
		// STRAIGHT_X_POS_A3.withEnd(End.NEG) gives STRAIGHT_X_POS_A3_END_NEG, while
		// VERGE_Z_NEG_A1_B2.withEnd(End.POS) returns VERGE_Z_NEG_A1_B2 itself.
		return v == null ? this : v;
	}
}
