package net.mcreator.bleachcraft.ability.cero;

import java.util.Locale;

/**
 * The catalogue of Cero variants, held as flat data: colours, shape, charge animation, timings and
 * impact sizes for each one.
 *
 * <p>Times are in ticks.</p>
 */
public enum CeroStyle {

    /* ---------- palette Ceros: fixed colours ---------- */

    /** Gillian's Cero: 36 ticks of charge and 30 ticks of beam. */
    GILLIAN_PIXEL("gillian_pixel",
            0x400005, 0xC70010, 0xFF1219, 0xFFCCD6,
            Colour.PALETTE, Kind.BEAM, Charge.LIGHTNING,
            1.8f, 1.6f, 36, 30, 12, 3, 0f, 0, 6f, 7f, 1.0f, Fade.DETACH, true),

    /** A volley of pulses with a pixel impact. */
    MENOS_BARRAGE("menos_cero_barrage",
            0x400005, 0xC70010, 0xFF2A30, 0xFFD6DC,
            Colour.PALETTE, Kind.PULSE, Charge.LIGHTNING,
            1.3f, 0.9f, 16, 8, 12, 0, 8f, 8, 3.25f, 5f, 0.8f, Fade.DETACH, true),

    /** Cyclops: a short pulse from the eye. */
    CYCLOPS_EYE_BURST("cyclops_eye_burst",
            0x24083E, 0xB96BFF, 0xE0B8FF, 0xFFF6FF,
            Colour.PALETTE, Kind.PULSE, Charge.HALO,
            0.32f, 0.32f, 8, 3, 8, 0, 6f, 3, 1.4f, 1.2f, 0.0f, Fade.DETACH, false),

    /** Cyclops: a thin, long-held beam from the eye. */
    CYCLOPS_OCULAR_LOCK("cyclops_ocular_lock",
            0x1A0630, 0x9A4CFF, 0xD0A0FF, 0xF6EAFF,
            Colour.PALETTE, Kind.BEAM, Charge.HALO,
            0.26f, 0.2f, 12, 50, 8, 1, 0f, 0, 1.0f, 0.8f, 0.0f, Fade.THIN, false),

    /** Cyclops: the charged, aimed beam. */
    CYCLOPS_FOCUSED("cyclops_focused_cero",
            0x24083E, 0xB96BFF, 0xE8C8FF, 0xFFFFFF,
            Colour.PALETTE, Kind.BEAM, Charge.LIGHTNING,
            0.55f, 0.95f, 22, 14, 8, 1, 0f, 0, 3f, 3f, 1.0f, Fade.DETACH, false),

    /**
     * Adjuchas. {@link #body} is only its fallback colour: the accent comes from the caster's
     * resolved hollow form ({@link CeroVfx#adjuchasAccent}).
     */
    ADJUCHAS_CERO("adjuchas_cero",
            0x00303A, 0x6DC8D8, 0xB8F4FF, 0xF4FFFF,
            Colour.PALETTE, Kind.BEAM, Charge.NEEDLES,
            0.36f, 0.55f, 8, 12, 7, 1, 0f, 0, 2.4f, 2f, 0.0f, Fade.DETACH, false),

    /** A short fishbone micro-pulse. */
    FISHBONE_BONE("fishbone_bone_cero",
            0x3E301C, 0xE8D9B2, 0xFFF3DC, 0xFFFFFF,
            Colour.PALETTE, Kind.PULSE, Charge.NEEDLES,
            0.28f, 0.12f, 8, 1, 5, 0, 7.5f, 1, 0.6f, 1.2f, 0.0f, Fade.DETACH, false),

    /** The horned hybrid's repeatable cero: a long charge and a short pulse. */
    HORNED_BARRAGE("horned_cero_barrage",
            0x3A0E06, 0xD0502E, 0xFF9A5A, 0xFFF0E0,
            Colour.PALETTE, Kind.PULSE, Charge.CONVERGE,
            0.3f, 0.3f, 38, 3, 7, 0, 5.5f, 3, 1.3f, 4.0f, 0.6f, Fade.DETACH, false),

    /**
     * Water Vasto Lorde beam: a 24-tick charge, a 30-tick beam and a 14-tick fade, with a pixel
     * impact.
     */
    VASTO_WATER("vasto_water_cero",
            0x062C58, 0x1F9FD0, 0x7AE8FF, 0xF0FFFF,
            Colour.PALETTE, Kind.BEAM, Charge.CONVERGE,
            0.5f, 1.0f, 24, 30, 14, 3, 0f, 0, 4.0f, 3.5f, 0.0f, Fade.DETACH, true),

    /**
     * The only style for which fireImpact() holds; its beam is charged with a halo.
     */
    VASTO_WHITE("vasto_white_cero",
            0x14052A, 0x6A24E0, 0xC25CFF, 0xFFE8FF,
            Colour.PALETTE, Kind.BEAM, Charge.HALO,
            1.15f, 1.05f, 36, 26, 10, 2, 0f, 0, 6.0f, 3.5f, 0.8f, Fade.DETACH, true),

    /* ---------- reiatsu Ceros: recoloured per caster ---------- */

    /** Base Arrancar cero, a narrow pulse. */
    ARRANCAR_CERO("arrancar_cero",
            0x2A1440, 0xB88AFF, 0xE6D0FF, 0xFFFFFF,
            Colour.REIATSU, Kind.PULSE, Charge.CONVERGE,
            0.32f, 0.38f, 8, 5, 7, 0, 10f, 5, 1.6f, 1.8f, 0.0f, Fade.DETACH, false),

    /** Vizard Cero: a wider, harder-hitting pulse than the Arrancar one. */
    VIZARD_CERO("vizard_cero",
            0x2A1440, 0xB88AFF, 0xE6D0FF, 0xFFFFFF,
            Colour.REIATSU, Kind.PULSE, Charge.CONVERGE,
            0.5f, 1.3f, 10, 6, 9, 0, 8f, 6, 3.0f, 3.0f, 0.6f, Fade.DETACH, false),

    /** The double cero: an amber beam with a thin fade. */
    CERO_DOBLE("vizard_doble",
            0x3A2800, 0xF0C010, 0xFFE85A, 0xFFFBE6,
            Colour.PALETTE, Kind.BEAM, Charge.CONVERGE,
            0.5f, 0.8f, 8, 24, 10, 2, 0f, 0, 4.0f, 3.0f, 0.0f, Fade.THIN, false),

    /** Cornea: a fast pulse with a large impact. */
    CERO_CORNEA("vizard_cornea",
            0x2A1440, 0xB88AFF, 0xEAD8FF, 0xFFFFFF,
            Colour.REIATSU, Kind.PULSE, Charge.HALO,
            0.3f, 0.45f, 14, 2, 18, 0, 12f, 2, 6.0f, 1.6f, 1.2f, Fade.DETACH, false),

    /** La Mirada: a pulse with a long charge. */
    LA_MIRADA("vizard_mirada",
            0x2A1440, 0xB88AFF, 0xE6D0FF, 0xFFFFFF,
            Colour.REIATSU, Kind.PULSE, Charge.HALO,
            0.36f, 0.34f, 60, 7, 6, 0, 7f, 7, 1.0f, 2.0f, 0.6f, Fade.DETACH, false),

    /** La Mirada's slice: a beam with no charge and a thin fade. */
    LA_MIRADA_SLICE("vizard_mirada_slice",
            0x2A1440, 0xB88AFF, 0xE6D0FF, 0xFFFFFF,
            Colour.REIATSU, Kind.BEAM, Charge.HALO,
            0.36f, 0.5f, 0, 20, 6, 1, 0f, 0, 1.0f, 2.0f, 0.0f, Fade.THIN, false),

    /** Cero Oscuras: a wide dark beam charged with petals. */
    CERO_OSCURAS("vizard_oscuras",
            0x2A1440, 0xB88AFF, 0xE6D0FF, 0xF8F0FF,
            Colour.REIATSU, Kind.BEAM, Charge.PETALS,
            0.8f, 2.4f, 30, 40, 12, 3, 0f, 0, 8f, 6f, 0f, Fade.DETACH, true),

    /** Cero Oscuras' slash: a narrower beam with no charge. */
    CERO_OSCURAS_SLASH("vizard_oscuras_slash",
            0x2A1440, 0xB88AFF, 0xE6D0FF, 0xF8F0FF,
            Colour.REIATSU, Kind.BEAM, Charge.PETALS,
            0.8f, 1.6f, 0, 30, 10, 2, 0f, 0, 5f, 5f, 0f, Fade.THIN, true),

    /** Mashiro's super cero: a slow slash projectile. */
    MASHIRO("mashiro_super_cero",
            0x1A3A00, 0x9AFF3A, 0xD8FF9A, 0xFBFFF0,
            Colour.PALETTE, Kind.SLASH, Charge.NEEDLES,
            0.25f, 0.92f, 4, 24, 5, 0, 2.5f, 0, 4.0f, 1.6f, 0.0f, Fade.DETACH, false);

    /**
     * Where a style's beam colour comes from: its own {@link #body} ({@link #PALETTE}) or the caster's
     * reiatsu colour ({@link #REIATSU}). Adjuchas is the exception (see {@link CeroVfx#adjuchasAccent}).
     */
    public enum Colour { PALETTE, REIATSU }

    /** How the shot behaves once it exists. */
    public enum Kind {
        /** A beam held for {@code activeTicks}. */
        BEAM,
        /** A pulse whose active time depends on its length and speed. */
        PULSE,
        /** A projectile. */
        SLASH
    }

    /** What is drawn in front of the muzzle while the cast charges. */
    public enum Charge { NONE, NEEDLES, LIGHTNING, HALO, CONVERGE, PETALS }

    /** How the spent beam disappears. */
    public enum Fade { THIN, DETACH }

    /**
     * Lookup key for byId, which compares it to a trimmed, lower-cased input, so it must stay
     * lower case and be unique among styles.
     */
    public final String id;
    /**
     * RGB colours from darkest to brightest; body is the column colour for palette styles and the
     * Adjuchas fallback.
     */
    public final int deep, body, hot, core;
    public final Colour colour;
    public final Kind kind;
    public final Charge charge;

    /**
     * Orb radius is kept in proportion to beam radius when fire() rescales a beam, so changing
     * either changes the other's effective size.
     */
    public final float orbRadius, beamRadius;
    /**
     * Charge ticks of 0 mean the shot starts at once; for pulses activeTicks is replaced by
     * pulseActiveTicks and fadeTicks by boomTicks.
     */
    public final int chargeTicks, activeTicks, fadeTicks;
    /**
     * Every pulse and slash style has this at 0.
     */
    public final int travelTicks;
    /** Distance per tick, used by pulses and projectiles. */
    public final float speed;
    /** Ticks a pulse stays active after covering its length (see {@link #pulseActiveTicks}). */
    public final int holdTicks;

    /**
     * Impact size, ring size and flash strength of the hit.
     */
    public final float impact, ring, flash;
    public final Fade fade;
    public final boolean pixelImpact;

    /**
     * Argument order must match every constant above; the data is positional, so swapping two
     * same-typed values compiles silently.
     */
    CeroStyle(String id,
              int deep, int body, int hot, int core,
              Colour colour, Kind kind, Charge charge,
              float orbRadius, float beamRadius,
              int chargeTicks, int activeTicks, int fadeTicks,
              int travelTicks, float speed, int holdTicks,
              float impact, float ring, float flash,
              Fade fade, boolean pixelImpact) {
        this.id = id;
        this.deep = deep; this.body = body; this.hot = hot; this.core = core;
        this.colour = colour; this.kind = kind; this.charge = charge;
        this.orbRadius = orbRadius; this.beamRadius = beamRadius;
        this.chargeTicks = chargeTicks; this.activeTicks = activeTicks; this.fadeTicks = fadeTicks;
        this.travelTicks = travelTicks; this.speed = speed; this.holdTicks = holdTicks;
        this.impact = impact; this.ring = ring; this.flash = flash;
        this.fade = fade; this.pixelImpact = pixelImpact;
    }

    /** Petal-charged styles count as dark. */
    public boolean dark() {
        // Compares the charge animation, so any style switched to petals becomes dark and one
        // switched away stops being dark.
        return charge == Charge.PETALS;
    }

    /** Only the Vasto white cero uses the fire impact. */
    public boolean fireImpact() {
        // Tied to the constant itself rather than to a field, so no other style can get the fire
        // impact through data alone.
        return this == VASTO_WHITE;
    }

    /** Length of a pulse's boom tail: the style's fade, but at least 12 ticks. */
    public int boomTicks() {
        // Example: Cornea's fade of 18 gives 18; the Arrancar cero's 7 is raised to 12.
        return Math.max(12, fadeTicks);
    }

    /**
     * Ticks a pulse stays active: the time to cover {@code length} at its speed, plus its hold.
     *
     * @param length the distance it covers, usually already clipped by {@code blockClippedLength}
     */
    public int pulseActiveTicks(double length) {
        // Speed is floored at 0.1 so a zero-speed style never divides by zero; such a style covers
        // 10 blocks in 100 ticks.
        float v = Math.max(0.1f, speed);
        // Example: Arrancar cero over 20 blocks at 10 per tick gives 2 ticks plus a hold of 5, so
        // 7; a length of 0 with no hold is raised to 1.
        return Math.max(1, (int) Math.ceil(length / v) + holdTicks);
    }

    /**
     * Looks up a style by its id, ignoring case and surrounding whitespace.
     *
     * @return {@code null} for a null, empty or unknown id
     */
    public static CeroStyle byId(String id) {
        // Checked before trimming, so a whitespace-only id reaches the loop, trims to empty and
        // matches nothing.
        if (id == null || id.isEmpty()) return null;
        String key = id.trim().toLowerCase(Locale.ROOT);
        for (CeroStyle s : values()) {
            // Linear scan; fine for this small, fixed set.
            if (s.id.equals(key)) return s;
        }
        return null;
    }
}
