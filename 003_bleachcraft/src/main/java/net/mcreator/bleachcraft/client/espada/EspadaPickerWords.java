/*
 * Supplies EspadaPickerPainter with its text by looking up keys under one prefix. Each string is
 * resolved in the current language at the moment it is asked for.
 */
package net.mcreator.bleachcraft.client.espada;

import net.minecraft.network.chat.Component;

/** The Espada picker translated: a thin pass to the lang file for
 *  {@link EspadaPickerPainter}. */
final class EspadaPickerWords implements EspadaPickerPainter.Words {
    private static final String P = "screen.bleachcraft.espada_picker.";

    /**
     * Joins the prefix and key: t("name.3") looks up "screen.bleachcraft.espada_picker.name.3".
     */
    private static String t(String key, Object... args) {
        return Component.translatable(P + key, args).getString();
    }

    @Override public String title() { return t("title"); }
    @Override public String subtitle() { return t("subtitle"); }
    /**
     * Nests the translated ordinal as the argument of the current line.
     */
    @Override public String current(int n) { return t("current", ordinal(n)); }
    @Override public String ordinal(int n) { return t("ordinal." + n); }
    @Override public String name(int n) { return t("name." + n); }
    @Override public String pledge() { return t("pledge"); }
    /**
     * Passes the already translated name and ordinal into the confirm line.
     */
    @Override public String confirmLine(int n) { return t("confirm_line", name(n), ordinal(n)); }
    @Override public String confirm() { return t("confirm"); }
    @Override public String back() { return t("back"); }
    @Override public String pledged() { return t("pledged"); }

    @Override public String hintMove() { return t("hint.move"); }
    @Override public String hintChoose() { return t("hint.choose"); }
    @Override public String hintLeave() { return t("hint.leave"); }

    @Override public String keyMove() { return t("key.move"); }
    @Override public String keyChoose() { return t("key.choose"); }
    @Override public String keyLeave() { return t("key.leave"); }
}
