package net.mcreator.bleachcraft.client.npc;

import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;

/**
 * Paints an {@link NpcLook} onto a {@link net.minecraft.client.player.AbstractClientPlayer} puppet:
 * its {@link AppearanceVariables} and the gameplay variables the renderers read.
 */
public final class NpcLookApplier {
    private NpcLookApplier() {
    }

    /**
     * Paints a character's reiatsu tint onto an entity's appearance variables.
     * {@code -1} (none) is ignored so an entity with no explicit tint keeps its current colour.
     */
    public static void applyReiatsu(final net.minecraft.world.entity.LivingEntity npc, final NpcLook look) {
        applyReiatsu(npc, look.reiatsuRgb());
    }

    /** {@link #applyReiatsu(net.minecraft.world.entity.LivingEntity, NpcLook)} for a bare RGB value. */
    public static void applyReiatsu(final net.minecraft.world.entity.LivingEntity entity, final int reiatsuRgb) {
        // -1 means "no tint" and leaves the current channels untouched. Because this sentinel is
        // the all-bits-set int, no other packed value can stand in for it.
        if (reiatsuRgb == -1) return;
        final var appearance = AppearanceVariables.get(entity);
        appearance.ReiatsuR = Maiden.Look.red(reiatsuRgb);
        appearance.ReiatsuG = Maiden.Look.green(reiatsuRgb);
        appearance.ReiatsuB = Maiden.Look.blue(reiatsuRgb);
        // This runs after the three channel writes, so the migration sees the new tint if it reads
        // them.
        appearance.setReiatsuVisualProfile(appearance.migrateLegacyReiatsuProfile());
    }

    /**
     * Mirrors a stored resurreccion value onto the puppet's variables. The release name is the part
     * before the first colon; {@code loslobos:...:sword} also turns on the sword mode. An empty release
     * keeps the current {@code CurrentResurreccion}, and the transform visuals are always switched off.
     */
    public static void applyResurreccion(final net.minecraft.client.player.AbstractClientPlayer puppet, final String storedValue) {
        final var replicated = net.mcreator.bleachcraft.BleachcraftModVariables.get(puppet);
        // Without a variables attachment nothing is written, not even the flags below.
        if (replicated == null) return;
        // Null is treated as empty. Empty yields no release name, so every Active flag clears
        // while CurrentResurreccion is kept.
        final String storedOrEmpty = storedValue == null ? "" : storedValue;
        final int colonIndex = storedOrEmpty.indexOf(':');
        // "loslobos:x:sword" gives "loslobos". A value with no colon is taken whole.
        final String releaseName = colonIndex < 0 ? storedOrEmpty : storedOrEmpty.substring(0, colonIndex);
        if (!releaseName.isEmpty()) replicated.CurrentResurreccion = releaseName;
        // Each flag compares against one name, so at most one is true. An unknown name still sets
        // CurrentResurreccion but no flag.
        replicated.PanteraActive = "pantera".equals(releaseName);
        replicated.TiburonActive = "tiburon".equals(releaseName);
        replicated.LosLobosActive = "loslobos".equals(releaseName);
        // Both conditions are needed. "loslobos:sword" turns sword mode on, but "tigre:sword" does
        // not.
        replicated.LosLobosSwordMode = replicated.LosLobosActive && storedOrEmpty.endsWith(":sword");
        replicated.TigreActive = "tigre".equals(releaseName);
        replicated.GiraldaActive = "giralda".equals(releaseName);
        // Transform visuals are cleared regardless of the release name.
        replicated.PanteraTransformVisuals = false;
        replicated.TiburonTransformVisuals = false;
        replicated.LosLobosTransformVisuals = false;
        replicated.TigreTransformVisuals = false;
        replicated.GiraldaTransformVisuals = false;
    }

    /**
     * A parsed Schrift form. vollstandig is always the opposite of visuals, and limitless is true
     * only for a full "V".
     */
    public record SchriftForm(String letter, boolean visuals, boolean vollstandig, boolean hasshein, boolean limitless) {
        public static final SchriftForm NONE = new SchriftForm("", false, false, false, false);

        /** Parses {@code LETTER[+visuals][+hasshein]}; without {@code visuals} the form is a full Vollständig. */
        public static SchriftForm parse(final String storedLetter) {
            if (storedLetter == null || storedLetter.isBlank()) return NONE;
            // Splits on '+' after trimming. Trailing empty parts are dropped, empty middle parts
            // and unknown flags are ignored, and flags are case-insensitive.
            final String[] parts = storedLetter.trim().split("\\+");
            final String letter = parts[0].trim().toUpperCase(java.util.Locale.ROOT);
            // A leading '+', as in "+visuals", leaves no letter and yields NONE.
            if (letter.isEmpty()) return NONE;
            boolean visuals = false;
            boolean hasshein = false;
            for (int i = 1; i < parts.length; i++) {
                final String flag = parts[i].trim();
                if (flag.equalsIgnoreCase("visuals")) visuals = true;
                else if (flag.equalsIgnoreCase("hasshein")) hasshein = true;
            }
            final boolean vollstandig = !visuals;
            // " v+hasshein " gives letter "V", vollstandig, hasshein and limitless. "V+visuals"
            // gives visuals only.
            return new SchriftForm(letter, visuals, vollstandig, hasshein, vollstandig && "V".equals(letter));
        }

        public boolean shown() {
            return !this.letter.isEmpty();
        }
    }

    public static void applySchriftForm(final net.minecraft.client.player.AbstractClientPlayer puppet, final String storedSchriftForm) {
        final var replicated = net.mcreator.bleachcraft.BleachcraftModVariables.get(puppet);
        if (replicated == null) return;
        final SchriftForm form = SchriftForm.parse(storedSchriftForm);
        replicated.Schrift = form.shown();
        // With no letter, CurrentSchrift gets NO_SCHRIFT rather than an empty string.
        replicated.CurrentSchrift = form.shown() ? form.letter() : NO_SCHRIFT;
        replicated.VollstandigTransformVisuals = form.visuals();
        replicated.Vollstandig = form.vollstandig();
        replicated.GiftBallDeluxeActive = form.hasshein();
        replicated.VisionaryLimitlessActive = form.limitless();
    }

    /**
     * This is the two characters "" and not an empty string.
     */
    static final String NO_SCHRIFT = "\"\"";

    /**
     * Overwrites most appearance fields outright. Reiatsu and sheathe colours equal to -1 keep
     * their current values, and gear stages change only when pieces are listed.
     */
    public static void apply(final net.minecraft.client.player.AbstractClientPlayer puppet, final NpcLook look) {
        final AppearanceVariables appearance = AppearanceVariables.get(puppet);
        appearance.Gender = look.female() ? "Female" : "Male";

        appearance.HairType = look.hair();
        // Always reset, so a second hair type from an earlier look does not carry over.
        appearance.HairType2 = -1.0;
        appearance.HairR = Maiden.Look.red(look.hairRgb());
        appearance.HairG = Maiden.Look.green(look.hairRgb());
        appearance.HairB = Maiden.Look.blue(look.hairRgb());

        // Eye type and iris colour.
        appearance.EyeType = look.eyes();
        appearance.EyeR = Maiden.Look.red(look.eyeRgb());
        appearance.EyeG = Maiden.Look.green(look.eyeRgb());
        appearance.EyeB = Maiden.Look.blue(look.eyeRgb());

        // Cube face from the classic eye id and gender, plus a lash colour derived from eyes and hair.
        appearance.CubeFace = net.mcreator.bleachcraft.customization.CubeFaces.fromClassicEyes(look.eyes(), look.female());
        // The lash colour depends on both the eye id and the hair colour, so a change in either
        // changes it.
        final int lash = net.mcreator.bleachcraft.customization.CubeFaces.lashFor(look.eyes(), look.hairRgb());
        appearance.LashR = Maiden.Look.red(lash);
        appearance.LashG = Maiden.Look.green(lash);
        appearance.LashB = Maiden.Look.blue(lash);

        appearance.MouthType = look.mouth();
        appearance.Markings = look.marking();
        appearance.MarkingSize = look.markingSize();

        appearance.SkinR = Maiden.Look.red(look.skinRgb());
        appearance.SkinG = Maiden.Look.green(look.skinRgb());
        appearance.SkinB = Maiden.Look.blue(look.skinRgb());

        // Reiatsu tint; ignored when the look has none.
        applyReiatsu(puppet, look.reiatsuRgb());

        // Dressed body and gear type.
        appearance.ChestHidden = false;
        appearance.GearType = look.gear();

        // A bow-wielder shows a bow, a Quincy no sheathe, everyone else the base sheathe.
        final boolean bow = look.showsBackBow();
        // The bow takes precedence over race. The race match ignores case.
        appearance.SheatheType =
            bow ? "bow"
            : "Quincy".equalsIgnoreCase(look.race()) ? "none" : "base";
        // Sheathe worn on the back or at the waist.
        appearance.SheatheLayout = look.backSheath() ? "back" : "waist";
        // Sheathe colours; -1 keeps the current value.
        if (look.sheatheBaseRgb() != -1) {
            appearance.SheatheBaseR = Maiden.Look.red(look.sheatheBaseRgb());
            appearance.SheatheBaseG = Maiden.Look.green(look.sheatheBaseRgb());
            appearance.SheatheBaseB = Maiden.Look.blue(look.sheatheBaseRgb());
        }
        if (look.sheatheHighlightRgb() != -1) {
            appearance.SheatheHighlightR = Maiden.Look.red(look.sheatheHighlightRgb());
            appearance.SheatheHighlightG = Maiden.Look.green(look.sheatheHighlightRgb());
            appearance.SheatheHighlightB = Maiden.Look.blue(look.sheatheHighlightRgb());
        }
        if (look.sheatheWrapRgb() != -1) {
            appearance.SheatheWrapR = Maiden.Look.red(look.sheatheWrapRgb());
            appearance.SheatheWrapG = Maiden.Look.green(look.sheatheWrapRgb());
            appearance.SheatheWrapB = Maiden.Look.blue(look.sheatheWrapRgb());
        }
        // The hollow hole shown on the body.
        appearance.ArrancarHollowHole = look.hole();

        // Gameplay fields the renderers read.
        final var replicated = net.mcreator.bleachcraft.BleachcraftModVariables.get(puppet);
        // Without a variables attachment the appearance above is still painted, but the gameplay
        // fields are skipped.
        if (replicated != null) {
            replicated.Race = look.race();
            replicated.Rank = look.rank();
            replicated.Squad = look.squad();
            replicated.ArrancarMask = look.mask();
            // Gear damage stage for each worn piece; left as is when nothing is listed.
            if (!look.worn().isEmpty()) {
                // Starts empty, so stages already on the puppet are replaced rather than merged.
                // Every listed piece gets the same wornStage.
                String stages = "";
                for (final String piece : look.worn()) stages = GearDamageState.setStage(stages, piece, look.wornStage());
                replicated.GearDamageStages = stages;
            }
        }
    }
}
