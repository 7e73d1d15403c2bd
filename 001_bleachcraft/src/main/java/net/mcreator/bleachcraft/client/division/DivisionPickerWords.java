/*
 * Supplies every string the painter shows by resolving translation keys in the current language at
 * each call, so a language change takes effect on the next frame. Most keys share the picker
 * prefix; the recruiter's name and title come from their own keys.
 */
package net.mcreator.bleachcraft.client.division;

import net.minecraft.network.chat.Component;

/**
 * The live {@link DivisionPickerPainter.Words}, backed by translation keys. Kept out of the
 * painter so it can run without a game.
 */
final class DivisionPickerWords implements DivisionPickerPainter.Words {

    private static final String P = "screen.bleachcraft.division_picker.";

    /**
     * Prefixes the key and resolves it with the given arguments to a plain string.
     */
    private static String t(String key, Object... args) {
        return Component.translatable(P + key, args).getString();
    }

    @Override public String title() { return t("title"); }
    @Override public String subtitle() { return t("subtitle"); }
    @Override public String recruiter() { return Component.translatable("bleachcraft.npc.gotei_recruiter.name").getString(); }
    @Override public String recruiterTitle() { return Component.translatable("bleachcraft.npc.gotei_recruiter.title").getString(); }
    @Override public String ordinal(int n) { return t("ordinal." + n); }
    @Override public String name(int n) { return t("division." + n); }
    @Override public String role(int n) { return t("role." + n); }
    @Override public String blurb(int n) { return t("blurb." + n); }
    /**
     * Resolves the Division's flower first and passes it as the argument of the insignia template.
     */
    @Override public String insignia(int n) { return t("insignia", t("flower." + n)); }
    @Override public String sign() { return t("sign"); }
    /**
     * Resolves the Division's name first and fills it into the confirmation template.
     */
    @Override public String confirmLine(int n) { return t("confirm_line", name(n)); }
    @Override public String confirm() { return t("confirm"); }
    @Override public String back() { return t("back"); }
    @Override public String signed() { return t("signed"); }
    @Override public String hintMove() { return t("hint.move"); }
    @Override public String hintChoose() { return t("hint.choose"); }
    @Override public String hintLeave() { return t("hint.leave"); }
    @Override public String keyMove() { return t("key.move"); }
    @Override public String keyChoose() { return t("key.choose"); }
    @Override public String keyLeave() { return t("key.leave"); }
}
