/*
 * Turns a tree id into a lookup from skill id to stat requirement, reading the kendo requirement
 * for kendo trees and the kido requirement for kido and cero trees. req wraps that lookup and
 * returns the caller's fallback when the tree is unknown or the skill is not in it.
 */
package net.mcreator.bleachcraft.progression;

import java.util.function.ToIntFunction;

import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.kendo.KendoSkills;
import net.mcreator.bleachcraft.ability.kido.ArrancarKidoSkills;
import net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoSkills;
import net.mcreator.bleachcraft.ability.quincy.QuincyKendoSkills;

import org.jspecify.annotations.Nullable;

/**
 * Maps a skill id to the stat requirement of its tree. {@code -1} means the id is not in that tree.
 */
public final class SkillGates {

    private SkillGates() {}

    /**
     * The id→requirement lookup for a tree, or {@code null} for an unknown tree.
     */
    public static @Nullable ToIntFunction<String> of(String treeId) {
        // A null tree id becomes "" so the switch does not throw; it then falls through to the
        // default case.
        return switch (treeId == null ? "" : treeId) {
            case "shinigami_kendo" -> id -> {
                KendoSkills.Skill s = KendoSkills.byId(id); return s == null ? -1 : s.reqKendo; };
            // Hado and bakudo share one lookup, so either tree resolves ids against the same
            // Shinigami kido table.
            case "shinigami_hado", "shinigami_bakudo" -> id -> {
                ShinigamiKidoSkills.Skill s = ShinigamiKidoSkills.byId(id); return s == null ? -1 : s.reqKido; };
            case "quincy_kendo" -> id -> {
                QuincyKendoSkills.Skill s = QuincyKendoSkills.byId(id); return s == null ? -1 : s.reqKendo; };
            case "quincy_kido" -> id -> {
                QuincyKidoSkills.Skill s = QuincyKidoSkills.byId(id); return s == null ? -1 : s.reqKido; };
            case "arrancar_kendo" -> id -> {
                ArrancarKendoSkills.Skill s = ArrancarKendoSkills.byId(id); return s == null ? -1 : s.reqKendo; };
            case "arrancar_kido" -> id -> {
                ArrancarKidoSkills.Skill s = ArrancarKidoSkills.byId(id); return s == null ? -1 : s.reqKido; };
            // Cero skills are gated on the kido stat, not kendo.
            case "cero" -> id -> {
                CeroSkills.Skill s = CeroSkills.byId(id); return s == null ? -1 : s.reqKido; };
            default -> null;
        };
    }

    /** The skill's requirement in its tree, else {@code fallback}. */
    public static int req(String treeId, String skillId, int fallback) {
        ToIntFunction<String> gate = of(treeId);
        // An unknown tree and an unknown skill both yield -1 here.
        int real = gate == null ? -1 : gate.applyAsInt(skillId);
        // Any negative value counts as absent. For example, req("cero", id, 30) returns 30 when
        // CeroSkills has no such id, while a real requirement of 0 is returned as 0.
        return real >= 0 ? real : fallback;
    }
}
