package net.mcreator.bleachcraft.client.npc;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class NpcLookApplier {
    /** The unset Schrift marker. */
    static final String NO_SCHRIFT = "\"\"";

    private NpcLookApplier() {}

    /** Set the body glow from the look's raw reiatsu colour. */
    public static void applyReiatsu(LivingEntity npc, NpcLook look) {
        applyReiatsu(npc, look.reiatsuRgb());
    }

    /** Set the body glow to a raw colour; -1 leaves it untouched. */
    public static void applyReiatsu(LivingEntity npc, int reiatsuRgb) {
        // -1 is the "no colour" sentinel, so the glow keeps whatever it had before.
        if (reiatsuRgb == -1) return;
        AppearanceVariables look = AppearanceVariables.get(npc);
        look.ReiatsuR = Maiden.Look.red(reiatsuRgb);
        look.ReiatsuG = Maiden.Look.green(reiatsuRgb);
        look.ReiatsuB = Maiden.Look.blue(reiatsuRgb);
        // Re-derive the visual profile from the colour just written.
        look.setReiatsuVisualProfile(look.migrateLegacyReiatsuProfile());
    }

    /**
     * Put a puppet into a Resurrección form by the story's state name. Sets
     * {@code CurrentResurreccion} and the per-form active / sword-mode flags, and clears each
     * form's transform-visual latch.
     */
    public static void applyResurreccion(AbstractClientPlayer puppet, String state) {
        BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(puppet);
        if (v == null) return;
        // A null state is read as empty: no form matches, so all three forms go inactive while
        // CurrentResurreccion keeps its old value.
        String s = state == null ? "" : state;
        // The part before ':' picks the form; a ":sword" suffix marks Los Lobos sword mode.
        int colon = s.indexOf(':');
        String form = colon < 0 ? s : s.substring(0, colon);
        // An empty form leaves CurrentResurreccion as it was; only the active flags are cleared.
        if (!form.isEmpty()) v.CurrentResurreccion = form;
        v.PanteraActive = "pantera".equals(form);
        v.TiburonActive = "tiburon".equals(form);
        v.LosLobosActive = "loslobos".equals(form);
        // Sword mode needs both the loslobos form and the suffix; "pantera:sword" sets no sword
        // mode.
        v.LosLobosSwordMode = v.LosLobosActive && s.endsWith(":sword");
        v.PanteraTransformVisuals = false;
        v.TiburonTransformVisuals = false;
        v.LosLobosTransformVisuals = false;
    }

    /** Put a puppet into the Schrift form described by an authored token. */
    public static void applySchriftForm(AbstractClientPlayer puppet, String token) {
        BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(puppet);
        if (v == null) return;
        // A null or blank token parses to NONE, which clears every Schrift flag below rather than
        // leaving the old ones.
        SchriftForm form = SchriftForm.parse(token);
        v.Schrift = form.shown();
        // An unshown form writes the NO_SCHRIFT marker instead of the empty letter.
        v.CurrentSchrift = form.shown() ? form.letter() : NO_SCHRIFT;
        v.VollstandigTransformVisuals = form.visuals();
        v.Vollstandig = form.vollstandig();
        v.GiftBallDeluxeActive = form.hasshein();
        v.VisionaryLimitlessActive = form.limitless();
    }

    /** A Schrift token: the letter, the +visuals flag, whether Vollständig is unleashed, the
     *  +hasshein Gift-Ball flag, and the Visionary limitless flag. */
    public record SchriftForm(String letter, boolean visuals, boolean vollstandig, boolean hasshein, boolean limitless) {
        public static final SchriftForm NONE = new SchriftForm("", false, false, false, false);

        /** Parse an authored Schrift token: a letter with optional {@code +visuals} and
         *  {@code +hasshein} suffixes. A blank token or letter reads as no Schrift. */
        public static SchriftForm parse(String token) {
            if (token == null || token.isBlank()) return NONE;
            // Splits on a literal '+'; "v+visuals" gives ["v", "visuals"], and unknown flags are
            // ignored.
            String[] parts = token.trim().split("\\+");
            // Root locale keeps the upper-casing the same on every system, so "v" always becomes
            // "V".
            String letter = parts[0].trim().toUpperCase(Locale.ROOT);
            if (letter.isEmpty()) return NONE;
            boolean visuals = false;
            boolean hasshein = false;
            for (int i = 1; i < parts.length; i++) {
                String flag = parts[i].trim();
                if (flag.equalsIgnoreCase("visuals")) {
                    visuals = true;
                } else if (flag.equalsIgnoreCase("hasshein")) {
                    hasshein = true;
                }
            }
            // Vollständig unleashes only without the +visuals suffix.
            boolean vollstandig = !visuals;
            return new SchriftForm(letter, visuals, vollstandig, hasshein,
                    // Limitless only for a full Vollständig on V.
                    vollstandig && "V".equals(letter));
        }

        /** The Schrift shows at all: any non-empty letter. */
        public boolean shown() {
            return !letter.isEmpty();
        }
    }

    /**
     * Apply the full NPC look onto a passive client puppet. The look's race / rank / squad / mask
     * are also mirrored onto the {@link BleachcraftModVariables.PlayerVariables} caps so the
     * puppet's gear gates on them like a real player's.
     */
    public static void apply(AbstractClientPlayer puppet, NpcLook look) {
        AppearanceVariables v = AppearanceVariables.get(puppet);
        v.Gender = look.female() ? "Female" : "Male";
        v.HairType = look.hair();
        // The second hair layer is always cleared, so no earlier look's layer carries over.
        v.HairType2 = -1;
        v.HairR = Maiden.Look.red(look.hairRgb());
        v.HairG = Maiden.Look.green(look.hairRgb());
        v.HairB = Maiden.Look.blue(look.hairRgb());
        v.EyeType = look.eyes();
        v.EyeR = Maiden.Look.red(look.eyeRgb());
        v.EyeG = Maiden.Look.green(look.eyeRgb());
        v.EyeB = Maiden.Look.blue(look.eyeRgb());
        v.MouthType = look.mouth();
        v.Markings = look.marking();
        v.MarkingSize = look.markingSize();
        v.SkinR = Maiden.Look.red(look.skinRgb());
        v.SkinG = Maiden.Look.green(look.skinRgb());
        v.SkinB = Maiden.Look.blue(look.skinRgb());
        // Goes through the raw-colour overload so a -1 reiatsu leaves the current glow and profile
        // alone.
        applyReiatsu(puppet, look.reiatsuRgb());
        // Never inherit a stale chest hide.
        v.ChestHidden = false;
        v.GearType = look.gear();
        // A quincy bow override wins; otherwise a Quincy shows no sheathe and everyone else the base one.
        boolean quincyBow = look.weapon() == Maiden.Look.Weapon.QUINCY_BOW;
        // The bow check comes first, so a Quincy holding a bow gets "bow", not "none".
        v.SheatheType = quincyBow ? "bow" : "Quincy".equalsIgnoreCase(look.race()) ? "none" : "base";
        v.SheatheLayout = look.backSheath() ? "back" : "waist";
        // Tint overrides: each slot applies independently; -1 leaves the slot as it is.
        if (look.sheatheBaseRgb() != -1) {
            v.SheatheBaseR = Maiden.Look.red(look.sheatheBaseRgb());
            v.SheatheBaseG = Maiden.Look.green(look.sheatheBaseRgb());
            v.SheatheBaseB = Maiden.Look.blue(look.sheatheBaseRgb());
        }
        if (look.sheatheHighlightRgb() != -1) {
            v.SheatheHighlightR = Maiden.Look.red(look.sheatheHighlightRgb());
            v.SheatheHighlightG = Maiden.Look.green(look.sheatheHighlightRgb());
            v.SheatheHighlightB = Maiden.Look.blue(look.sheatheHighlightRgb());
        }
        if (look.sheatheWrapRgb() != -1) {
            v.SheatheWrapR = Maiden.Look.red(look.sheatheWrapRgb());
            v.SheatheWrapG = Maiden.Look.green(look.sheatheWrapRgb());
            v.SheatheWrapB = Maiden.Look.blue(look.sheatheWrapRgb());
        }
        v.ArrancarHollowHole = look.hole();
        // Mirror the caps so the gear re-gates correctly on this render copy.
        BleachcraftModVariables.PlayerVariables ability = BleachcraftModVariables.get(puppet);
        // With no ability caps the appearance is still applied; only the mirrored race, rank,
        // squad, mask and wear are skipped.
        if (ability != null) {
            ability.Race = look.race();
            ability.Rank = look.rank();
            ability.Squad = look.squad();
            ability.ArrancarMask = look.mask();
            // A gear wear override lays its stage onto every listed piece.
            if (!look.worn().isEmpty()) {
                // Stages are rebuilt from empty, so pieces not listed lose any earlier stage.
                String stages = "";
                for (String piece : look.worn()) {
                    stages = GearDamageState.setStage(stages, piece, look.wornStage());
                }
                ability.GearDamageStages = stages;
            }
        }
    }
}
