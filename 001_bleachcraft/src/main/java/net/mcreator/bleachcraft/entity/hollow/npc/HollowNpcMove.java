/*
 * Holds one NPC attack as an immutable record: its kind, animation clip, timing, range, cooldown,
 * damage, area, control effect, projectile style, burst fire and selection weight. Moves are built
 * by calling of(), then any chained setters, then build(). Defaults a setter leaves alone are:
 * minRange 0 and maxRange 4.0, cooldown 120, damage 6, radius 3.0, control 0, rider NONE, null vfx
 * and cero, one shot at interval 3, and weight 10.
 */
package net.mcreator.bleachcraft.entity.hollow.npc;

import net.mcreator.bleachcraft.ability.cero.CeroStyle;

// Declarative NPC attack: timing, range, damage, control and projectile parameters in one record,
// assembled through the Builder.
public record HollowNpcMove(String id, Kind kind, String clip, int ticks, int hit,
                            double minRange, double maxRange, int cooldown,
                            float damage, double radius,
                            int control, Rider rider,      // control ticks + rider applied on contact
                            String vfx, CeroStyle cero,      // released VFX / Cero projectile style
                            int shots, int interval,    // burst fire
                            int weight) {                      // selection weight
    public enum Kind { LUNGE, SLAM, ROAR, CERO, SHOT, GRAB, PULL, BIND }
    /** Secondary effect carried by a move. */
    public enum Rider { NONE, POISON, ROOT, SIPHON, MARK, KNOCKUP }

    /**
     * True for CERO, SHOT, BIND and PULL at any range, and for any other kind whose minRange is at
     * least 3.0; a LUNGE with range(3, 6) counts as ranged, while one with the default minRange 0
     * does not.
     */
    public boolean ranged() { return minRange >= 3.0 || kind == Kind.CERO || kind == Kind.SHOT || kind == Kind.BIND || kind == Kind.PULL; }

    /**
     * Package-private, so moves can only be declared inside this package; total becomes the
     * record's ticks.
     */
    static Builder of(String id, Kind kind, String clip, int total, int hit) { return new Builder(id, kind, clip, total, hit); }

    static final class Builder {
        private final String id; private final Kind kind; private final String clip; private final int total, hit;
        /**
         * aoe ends up as the record's radius.
         */
        private double minRange, maxRange = 4.0; private int cooldown = 120; private float damage = 6f; private double aoe = 3.0;
        private int controlTicks; private Rider rider = Rider.NONE; private String vfx; private CeroStyle cero;
        private int shots = 1, interval = 3, weight = 10;
        private Builder(String id, Kind k, String clip, int total, int hit){ this.id=id; this.kind=k; this.clip=clip; this.total=total; this.hit=hit; }
        Builder range(double min, double max){ this.minRange=min; this.maxRange=max; return this; }
        Builder cooldown(int t){ this.cooldown=t; return this; }
        Builder damage(float d){ this.damage=d; return this; }
        Builder radius(double r){ this.aoe=r; return this; }
        Builder control(int t){ this.controlTicks=t; return this; }
        Builder rider(Rider r){ this.rider=r; return this; }
        Builder vfx(String v){ this.vfx=v; return this; }
        Builder cero(CeroStyle c){ this.cero=c; return this; }
        Builder shots(int n, int interval){ this.shots=n; this.interval=interval; return this; }
        Builder weight(int w){ this.weight=w; return this; }
        /**
         * Each call snapshots the builder's current values into a new record, and controlTicks
         * becomes control.
         */
        HollowNpcMove build(){ return new HollowNpcMove(id, kind, clip, total, hit, minRange, maxRange, cooldown,
                damage, aoe, controlTicks, rider, vfx, cero, shots, interval, weight); }
    }
}
