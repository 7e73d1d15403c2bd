/*
 * Names every part of the Arrancar kendo moves as an enum constant and stores what is needed to
 * play each one: the move id, the clip name built from move and part, its length in seconds, when
 * it starts fading, whether it loops with its fade-in and fade-out, and an optional table that
 * remaps time. Callers convert the part's local time with clipTime and feed the result to fade to
 * get an opacity. DIA_DE_LA_LUNA_CHARGE and FILO_DEL_CERO_TAKE also expose a blade anchor.
 * diaSteel and byOrdinal are static helpers, the latter turning an index back into a part with a
 * fallback.
 */
package net.mcreator.bleachcraft.ability.arrancar.kendo;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Cada parte nombrada de un movimiento kendo del Arrancar: su clip de animación, duración
 * y fundido. {@link #byOrdinal} degrada a {@link #WILD_CUT_HIT}.
 */
public enum ArrancarKendoPart {
    WILD_CUT_CUT1("wild_cut", "cut1", 0.334F),
    WILD_CUT_CUT2("wild_cut", "cut2", 0.354F),
    WILD_CUT_CUT3("wild_cut", "cut3", 0.354F),
    WILD_CUT_CHOP("wild_cut", "chop", 1.1F, 0.7F),
    WILD_CUT_HIT("wild_cut", "hit", 0.32F),
    WILD_CUT_STEP("wild_cut", "step", 0.4F),

    COLMILLO_GRAB("colmillo", "grab", 0.3F),
    COLMILLO_BITE("colmillo", "bite", 0.55F),
    COLMILLO_BLEED("colmillo", "bleed", 3.2F, 2.85F),
    COLMILLO_FEED("colmillo", "feed", 0.55F),

    EL_RECHAZO_STANCE("el_rechazo", "stance", 1.8F, 1.45F),
    EL_RECHAZO_CATCH("el_rechazo", "catch", 0.45F),
    EL_RECHAZO_PIERCE("el_rechazo", "pierce", 0.45F),
    EL_RECHAZO_SHOVE("el_rechazo", "shove", 0.5F),

    LA_FLEBOTOMIA_BLOOD("la_flebotomia", "blood", 0.7F),
    LA_FLEBOTOMIA_FLOOD("la_flebotomia", "flood", 0.24F),
    LA_FLEBOTOMIA_CUT("la_flebotomia", "cut", 0.42F),
    LA_FLEBOTOMIA_HIT("la_flebotomia", "hit", 0.7F),

    /**
     * Local time 0 to 0.12 plays the clip from 0.06 to 0.20, then at 0.1201 it jumps to 4.20 and
     * runs to 5.08 by local 1; local 0.5 gives about 4.20 + 0.88 × 0.3799 / 0.8799 ≈ 4.58.
     */
    LA_ESTOCADA_GARGANTA("la_estocada", "garganta", 4.45F, Float.NaN, false, 0F, 0F,
            new float[][] {{0F, 0.06F}, {0.12F, 0.20F}, {0.1201F, 4.20F}, {1F, 5.08F}}),
    LA_ESTOCADA_VANISH("la_estocada", "vanish", 0.35F),
    LA_ESTOCADA_WAKE("la_estocada", "wake", 0.42F),
    LA_ESTOCADA_PIERCE("la_estocada", "pierce", 0.40F),
    LA_ESTOCADA_ARRIVE("la_estocada", "arrive", 0.40F),
    LA_ESTOCADA_PLANT("la_estocada", "plant", 0.50F),
    /**
     * Looping parts carry their own fade-in and fade-out, leave fadeFrom as NaN and have no
     * remapping table.
     */
    LA_ESTOCADA_SWORD("la_estocada", "sword", 1.2F, Float.NaN, true, 0.10F, 0.12F, null),
    LA_ESTOCADA_TETHER("la_estocada", "tether", 0.60F, Float.NaN, true, 0.08F, 0.08F, null),
    LA_ESTOCADA_DEPART("la_estocada", "depart", 0.35F),
    LA_ESTOCADA_RETURN("la_estocada", "return", 0.60F),

    DIA_DE_LA_LUNA_LEAP("dia_de_la_luna", "leap", 0.5F),
    DIA_DE_LA_LUNA_CHARGE("dia_de_la_luna", "charge", 2.6F),
    DIA_DE_LA_LUNA_CUT("dia_de_la_luna", "cut", 0.50F),
    DIA_DE_LA_LUNA_CRESCENT("dia_de_la_luna", "crescent", 0.37F),
    DIA_DE_LA_LUNA_IMPACT("dia_de_la_luna", "impact", 1.0F),
    DIA_DE_LA_LUNA_FISSURE("dia_de_la_luna", "fissure", 1.4F, 1.0F),
    DIA_DE_LA_LUNA_LAND("dia_de_la_luna", "land", 0.5F),

    CORTE_DEL_SILENCIO_SILENCE("corte_del_silencio", "silence", 2.3F),
    CORTE_DEL_SILENCIO_VANISH("corte_del_silencio", "vanish", 0.3F),
    CORTE_DEL_SILENCIO_GHOST("corte_del_silencio", "ghost", 1.3F),
    CORTE_DEL_SILENCIO_FLICK("corte_del_silencio", "flick", 1.0F),
    CORTE_DEL_SILENCIO_LAND("corte_del_silencio", "land", 4.2F, 3.7F),
    CORTE_DEL_SILENCIO_BREAK("corte_del_silencio", "break", 0.7F),

    DESGARRO_CARMESI_RAKE1("desgarro_carmesi", "rake1", 0.35F),
    DESGARRO_CARMESI_RAKE2("desgarro_carmesi", "rake2", 0.35F),
    DESGARRO_CARMESI_RAKE3("desgarro_carmesi", "rake3", 0.37F),
    DESGARRO_CARMESI_RIP("desgarro_carmesi", "rip", 0.55F),
    DESGARRO_CARMESI_HIT("desgarro_carmesi", "hit", 0.45F),

    FILO_DEL_CERO_CHARGE("filo_del_cero", "charge", 0.42F),
    FILO_DEL_CERO_TAKE("filo_del_cero", "take", 0.82F),
    FILO_DEL_CERO_AURA("filo_del_cero", "aura", 2.0F, Float.NaN, true, 0.25F, 0.30F, null),
    FILO_DEL_CERO_HIT("filo_del_cero", "hit", 0.60F, 0.40F),
    FILO_DEL_CERO_RIBBON("filo_del_cero", "ribbon", 0.42F);

    public final String move, animation;
    public final float seconds, fadeFrom, fadeIn, fadeOut;
    public final boolean loop;
    /**
     * When present, the table needs at least two rows and strictly increasing local times, because
     * clipTime reads the last two rows and divides by the gap between local times.
     */
    private final float[][] clock; // {tiempo_local, tiempo_de_clip}; null = identidad

    ArrancarKendoPart(String move, String part, float seconds) {
        // A NaN fadeFrom makes fade return 1 for the whole clip.
        this(move, part, seconds, Float.NaN);
    }

    ArrancarKendoPart(String move, String part, float seconds, float fadeFrom) {
        this(move, part, seconds, fadeFrom, false, 0F, 0F, null);
    }

    ArrancarKendoPart(String move, String part, float seconds, float fadeFrom, boolean loop, float fadeIn,
            float fadeOut, float[][] clock) {
        this.move = move;
        // For example, WILD_CUT_CHOP gets the clip name "arrancar_kendo_wild_cut_chop".
        this.animation = "arrancar_kendo_" + move + "_" + part;
        this.seconds = seconds;
        this.fadeFrom = fadeFrom;
        this.loop = loop;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.clock = clock;
    }

    /** Textura del movimiento en el paquete (textures/vfx/arrancar_kendo_&lt;move&gt;.png). */
    public String texture() {
        return "textures/vfx/arrancar_kendo_" + move + ".png";
    }

    /**
     * Tiempo del clip desde el reloj local de la parte. Interpolación lineal por los cortes
     * {@code [[local, clip], ...]}; más allá del último proyecta la última pendiente. Sin
     * tabla es identidad.
     */
    public float clipTime(float local) {
        if (clock == null)
            return local;
        // Before the first breakpoint the clip time is held at the first row's clip value.
        if (local <= clock[0][0])
            return clock[0][1];
        for (int i = 1; i < clock.length; i++) {
            if (local <= clock[i][0]) {
                float[] a = clock[i - 1], b = clock[i];
                // Linear interpolation between the two breakpoints around local; for
                // LA_ESTOCADA_GARGANTA, local 0.06 gives 0.06 + 0.14 × 0.5 = 0.13.
                return a[1] + (b[1] - a[1]) * (local - a[0]) / (b[0] - a[0]);
            }
        }
        // Past the last row the last segment's slope continues; with the garganta table, local 1.1
        // gives about 5.08 + 1.0001 × 0.1 ≈ 5.18.
        float[] a = clock[clock.length - 2], b = clock[clock.length - 1];
        return b[1] + (b[1] - a[1]) / (b[0] - a[0]) * (local - b[0]);
    }

    /**
     * Fundido de la parte (0 = invisible, 1 = opaco). Desde {@link #fadeFrom} baja en curva
     * suave hasta 0 al final del clip.
     */
    public float fade(float clip) {
        // The negated comparison also sends NaN clip times to 0, as well as negative times and
        // times at or past the end.
        if (!(clip >= 0F) || clip >= seconds)
            return 0F;
        // A fadeFrom at or past seconds would give a zero or negative span, so such parts stay
        // fully opaque.
        if (Float.isNaN(fadeFrom) || clip <= fadeFrom || fadeFrom >= seconds)
            return 1F;
        float u = (clip - fadeFrom) / (seconds - fadeFrom);
        // Smoothstep falloff: WILD_CUT_CHOP (1.1 s, fadeFrom 0.7) at clip 0.9 gives u = 0.5 and an
        // opacity of 0.5.
        return 1F - u * u * (3F - 2F * u);
    }

    /**
     * Ancla de la hoja en un clip: los huesos que la forman y dos marcadores con su reparto.
     */
    public record BladeAnchor(Pattern bones, String markerA, float shareA, String markerB, float shareB) {
    }

    /** El ancla de la hoja de esta parte, o null si no tiene. */
    public BladeAnchor bladeAnchor() {
        // Every other part returns null.
        return switch (this) {
            case DIA_DE_LA_LUNA_CHARGE ->
                DIA_CHARGE_BLADE;
            case FILO_DEL_CERO_TAKE ->
                FILO_TAKE_BLADE;
            default ->
                null;
        };
    }

    private static final BladeAnchor DIA_CHARGE_BLADE =
            new BladeAnchor(Pattern.compile("blade"), "bg00_body", 0.083333336F, "bg05_body", 0.9166667F);
    private static final BladeAnchor FILO_TAKE_BLADE = new BladeAnchor(
            Pattern.compile("st[0-9]{2}_body|pt_flame_[0-9]{2}|pt_burst"), "st00_body", 0.1F, "st11_body", 0.98F);

    /**
     * Curva de amplitud del acero del Día de la Luna, en pares {tiempo, amplitud}.
     */
    public static final float[][] DIA_STEEL =
            {{0F, 0F}, {0.05F, 0.12F}, {0.35F, 0.30F}, {0.75F, 0.50F}, {1.30F, 0.75F}, {2.20F, 0.90F}, {2.40F, 0.90F}, {2.44F, 1.00F}, {2.50F, 0.00F}};
    public static final float DIA_BEAT_FROM = 1.45F, DIA_BEAT_EVERY = 0.30F, DIA_BEAT = 0.15F;

    /** Amplitud del acero en un instante del clip: la curva más latidos entre 1.45 s y 2.3 s. */
    public static float diaSteel(float clip) {
        // Outside the open interval from 0 to the last curve time (2.50 s) the amplitude is 0.
        if (clip <= 0F || clip >= DIA_STEEL[DIA_STEEL.length - 1][0])
            return 0F;
        float v = 0F;
        // Linear interpolation on DIA_STEEL; the last segment drops from 1.0 at 2.44 s to 0 at
        // 2.50 s.
        for (int i = 1; i < DIA_STEEL.length; i++) {
            if (clip <= DIA_STEEL[i][0]) {
                float[] a = DIA_STEEL[i - 1], b = DIA_STEEL[i];
                v = a[1] + (b[1] - a[1]) * (clip - a[0]) / (b[0] - a[0]);
                break;
            }
        }
        // Every 0.30 s a beat ramps up over 0.05 s and back down over 0.07 s. At clip 1.80, in ≈
        // 0.05, so beat ≈ 1 and the curve value 0.833 gains about 0.15.
        if (clip >= DIA_BEAT_FROM && clip < 2.30F) {
            float in = (clip - DIA_BEAT_FROM) % DIA_BEAT_EVERY;
            float beat = in < 0.05F ? in / 0.05F
                    : in < 0.12F ? 1F - (in - 0.05F) / 0.07F : 0F;
            v += DIA_BEAT * beat;
        }
        // Beats near the curve's 0.90 plateau could push the sum above 1, so it is capped.
        return Math.min(1F, v);
    }

    /**
     * Any index outside 0 to values().length − 1, such as −1, returns WILD_CUT_HIT instead of
     * throwing.
     */
    public static ArrancarKendoPart byOrdinal(int ordinal) {
        ArrancarKendoPart[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : WILD_CUT_HIT;
    }

    @Override
    public String toString() {
        // Uses Locale.ROOT so that, for example, LA_ESTOCADA_SWORD becomes "la_estocada_sword"
        // whatever the default locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
