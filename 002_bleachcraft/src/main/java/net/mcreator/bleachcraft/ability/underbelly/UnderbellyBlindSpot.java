package net.mcreator.bleachcraft.ability.underbelly;

import net.mcreator.bleachcraft.network.UnderbellyCuePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Blind Spot: hold to aim, release to loose a sphere at the caster's aim point (clamped to 24 blocks),
 * where it hovers. Cast again while a sphere hovers, it becomes a dash to that sphere instead.
 */
final class UnderbellyBlindSpot extends UnderbellyCast {

    private final boolean dash;   // Hirenkyaku: streak to a live flight
    private final long flightId;
    private int releaseAge = -1;  // -1 while aiming
    private Vec3 releaseLook;
    private boolean cancelled;    // aim cancelled → the caster chose not to loose it
    private final UnderbellyFlight hover;
    private Vec3 dashFrom;
    private double hoverPickupRadius; // the sphere's pickup radius before the streak
    private boolean arrived;          // the dash reached the arrival tick

    UnderbellyBlindSpot(ServerPlayer caster, int slot, UnderbellyFlight hoveringU) {
        super(caster, slot, UnderbellyCuePayload.Move.BLIND_SPOT, "underbelly_x");
        this.dash = hoveringU != null;
        this.hover = hoveringU;
        // A dash reuses the hovering sphere's id so its cues refer to that sphere. Only an aiming
        // cast takes a fresh id.
        this.flightId = dash ? hoveringU.id : UnderbellyServer.nextFlightId();
    }

    /** Still aiming (not yet fired) — the server uses this to route a release/expiry to this cast. */
    boolean aiming() {
        // This is false for a dash, after release and after a cancel. release() and cancelAim()
        // check it, so a second call does nothing.
        return !dash && releaseAge < 0 && !cancelled;
    }

    /** Releases the aim along {@code look} (or the caster's current look): starts the release
     *  animation and the cooldown; the sphere fires on a later step. */
    void release(ServerPlayer caster, Vec3 look) {
        if (!aiming()) {
            return;
        }
        this.releaseAge = age();
        // A missing or near-zero look (lengthSqr at or below 1e-6) falls back to the current look,
        // so normalize never runs on a degenerate vector.
        this.releaseLook = look != null && look.lengthSqr() > 1.0e-6 ? look.normalize() : UnderbellyServer.look(caster);
        UnderbellyServer.animate(caster, UnderbellyKitMath.BLIND_SPOT_RELEASE);
        // The cooldown starts only when the sphere is loosed. cancelAim() and cancel() while
        // aiming start none.
        UnderbellyServer.startCooldown(caster, slot, UnderbellyKitMath.X_COOLDOWN); // cooldown from loosing
        // Stretch the client's aim into a beam to the caster's aim point.
        cue(caster, UnderbellyCuePayload.Kind.AIM, caster.position(),
                UnderbellyServer.aimPoint(caster, releaseLook, 24.0),
                -1, 0, flightId, 0.0, 24.0);
    }

    /** The caster let go WITHOUT loosing: clear the aim and dissipate the conjured sphere. */
    void cancelAim(ServerPlayer caster) {
        if (!aiming()) {
            return;
        }
        cancelled = true;
        UnderbellyServer.stopAnimation(caster);
        cue(caster, UnderbellyCuePayload.Kind.AIM, caster.position(), caster.position(),
                -1, 0, flightId, 0.0, 24.0);
        cue(caster, UnderbellyCuePayload.Kind.DISSIPATE, UnderbellyServer.palm(caster),
                UnderbellyServer.palm(caster), -1, 0, flightId);
    }

    @Override
    void start(ServerPlayer caster) {
        if (dash) {
            this.dashFrom = caster.position();
            // A count this large cannot run down while stepHover decrements it during the streak.
            // The real dissipate count is set on arrival.
            hover.hoverLeft = 1073741823;        // don't dissipate mid-streak
            this.hoverPickupRadius = hover.pickupRadius;
            // boxDistance is never negative, so a radius of -1 means stepHover can never report
            // PICKUP. This keeps the caster from picking up the sphere mid-dash.
            hover.pickupRadius = -1.0;           // the streak IS the pickup
            UnderbellyServer.animate(caster, UnderbellyKitMath.HIRENKYAKU_DASH);
            cue(caster, UnderbellyCuePayload.Kind.DASH, dashFrom, landing(), -1, 0, flightId,
                    UnderbellyKitMath.DASH_ARRIVE - UnderbellyKitMath.DASH_TRAVEL);
        } else {
            // The loop runs 20 ticks past X_MAX_AIM, so the stance still holds when the forced
            // release fires.
            UnderbellyServer.animateLoop(caster, UnderbellyKitMath.BLIND_SPOT_AIM,
                    UnderbellyKitMath.X_MAX_AIM + 20); // the stance holds until release/cancel lands
            // Aim starts already pointing at the caster's aim point.
            cue(caster, UnderbellyCuePayload.Kind.AIM, caster.position(),
                    UnderbellyServer.aimPoint(caster, UnderbellyServer.look(caster), 24.0),
                    -1, 0, flightId, 1.0, 24.0);
        }
    }

    /** Just below the hovering sphere: where the dash ends. */
    private Vec3 landing() {
        Vec3 p = hover.pos();
        return new Vec3(p.x, p.y - 0.9, p.z);
    }

    @Override
    boolean slowed(int age) {
        // Slowed while aiming and for a short tail after release; never after a cancel.
        return !dash && !cancelled
                && (releaseAge < 0 || age < releaseAge + UnderbellyKitMath.X_SLOW_AFTER_RELEASE);
    }

    @Override
    boolean step(ServerPlayer caster, int age) {
        if (dash) {
            return stepDash(caster, age);
        }
        if (cancelled) {
            return true;
        }
        if (releaseAge < 0) {
            // Equality, not >=: the sphere is conjured once, on that exact age.
            if (age == UnderbellyKitMath.BLIND_SPOT_AIM.uAppear()) {
                conjure(caster, flightId, 0, 1.0, -1); // the sphere appears in the palm while aiming
            }
            // Passing null makes release() use the caster's current look.
            if (age >= UnderbellyKitMath.X_MAX_AIM) {
                release(caster, null); // held too long: loose it where he looks
            }
            return false;
        }

        // r counts ticks since release. The sphere launches once when r equals release(), and the
        // cast ends once r reaches length().
        int r = age - releaseAge;
        if (r == UnderbellyKitMath.BLIND_SPOT_RELEASE.release()) {
            Vec3 from = UnderbellyServer.palm(caster);
            // The goal is clamped to 24 blocks from the palm, not from the caster's feet.
            Vec3 aim = UnderbellyKitMath.clampRange(
                    from, UnderbellyServer.aimPoint(caster, releaseLook, 24.0), 24.0);
            UnderbellyFlight f = new UnderbellyFlight(flightId, casterId, skillId, 0, 1.0, 0.5, from, aim,
                    UnderbellyKitMath.perTick(72.0), -1, true, 0, UnderbellyKitMath.X_HOVER, 1.2);
            f.tag = slot;
            UnderbellyServer.launch(caster, f, move, 72.0);
            released(caster, 0);
        }
        return r >= UnderbellyKitMath.BLIND_SPOT_RELEASE.length();
    }

    private boolean stepDash(ServerPlayer caster, int age) {
        int travel = UnderbellyKitMath.DASH_TRAVEL;
        int arrive = UnderbellyKitMath.DASH_ARRIVE;
        // t runs over (0, 1]. Example: travel 4 and arrive 8 give t = 0.25 at age 5 and t = 1 (the
        // landing point) at age 8. landing() is recomputed from the sphere each tick.
        if (age > travel && age <= arrive) { // the server-owned streak — the model moves
            double t = (double) (age - travel) / (arrive - travel);
            Vec3 goal = dashFrom.add(landing().subtract(dashFrom).scale(t));
            UnderbellyServer.moveTo(caster, goal);
        }
        if (age == arrive) {
            // On arrival the sphere's hover timer is replaced by the dissipate delay. Clearing
            // xHover means the next cast aims again instead of dashing.
            hover.hoverLeft = UnderbellyKitMath.X_DISSIPATE_AFTER_ARRIVAL;
            UnderbellyServer.state(caster).xHover = null;
            arrived = true;
        }
        return age >= UnderbellyKitMath.HIRENKYAKU_DASH.length();
    }

    @Override
    void cancel(ServerPlayer caster) {
        super.cancel(caster);
        // A dash cut short before arrival: give the sphere back a finite life and its pickup radius.
        if (dash && !arrived) {
            hover.hoverLeft = UnderbellyKitMath.X_DISSIPATE_AFTER_ARRIVAL;
            hover.pickupRadius = hoverPickupRadius;
        }
        // Still aiming: nothing is in flight yet — just clear the aim.
        if (aiming()) {
            cancelled = true;
            cue(caster, UnderbellyCuePayload.Kind.AIM, caster.position(), caster.position(),
                    -1, 0, flightId, 0.0, 24.0);
        }
    }
}
