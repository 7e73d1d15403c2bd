// Stand-in for the host (net.diebuddies.physics.verlet): the members the mods call; not the real library.
package net.diebuddies.physics.verlet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import net.diebuddies.physics.verlet.constraints.VerletConstraint;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * A Verlet cloth simulation around an offset: points under gravity and friction, sticks between them, and
 * constraints told around each step and sub-step. The stand-in steps on the calling thread; {@link #task} is the
 * finished step.
 */
public class VerletSimulation {
    private final Vector3d gravity;
    private final int iterations;
    private final double friction;
    private final Vector3d offset;
    private final List<VerletPoint> points = new ArrayList<>();
    private final List<VerletStick> sticks = new ArrayList<>();
    private final List<VerletTriangle> triangles = new ArrayList<>();
    private final List<VerletQuad> quads = new ArrayList<>();
    private final List<VerletStick> lines = new ArrayList<>();
    private final List<VerletConstraint> constraints = new ArrayList<>();
    public Future<?> task;
    public boolean active;
    public boolean destroyed;

    public VerletSimulation(Vector3d gravity, int iterations, double friction, Vector3d offset) {
        this.gravity = new Vector3d(gravity);
        this.iterations = Math.max(1, iterations);
        this.friction = friction;
        this.offset = new Vector3d(offset);
    }

    public void addPoint(VerletPoint point) {
        this.points.add(point);
    }

    public void addStick(VerletStick stick) {
        this.sticks.add(stick);
    }

    public void addTriangle(VerletTriangle triangle) {
        this.triangles.add(triangle);
    }

    public void addQuad(VerletQuad quad) {
        this.quads.add(quad);
    }

    public void addConstraint(VerletConstraint constraint) {
        this.constraints.add(constraint);
    }

    public List<VerletPoint> getPoints() {
        return this.points;
    }

    public List<VerletStick> getSticks() {
        return this.sticks;
    }

    public List<VerletTriangle> getTriangles() {
        return this.triangles;
    }

    public List<VerletQuad> getQuads() {
        return this.quads;
    }

    public List<VerletStick> getLines() {
        return this.lines;
    }

    public List<VerletConstraint> getConstraints() {
        return this.constraints;
    }

    public Vector3d getOffset() {
        return this.offset;
    }

    /** Moves the simulation's origin; without {@code keepWorld} the points move along with it. */
    public void setOffset(Vector3d offset, boolean keepWorld) {
        if (keepWorld) {
            Vector3d shift = new Vector3d(this.offset).sub(offset);
            for (VerletPoint point : this.points) {
                point.position.add(shift);
                point.prevPosition.add(shift);
            }
        }
        this.offset.set(offset);
    }

    /** Copies every point's position into its buffer position. */
    public void downloadData() {
        for (VerletPoint point : this.points) {
            point.bufferPosition.set(point.position);
        }
    }

    /** Runs one step of {@code dt} seconds when active; {@link #task} completes with it. */
    public void update(Level level, double dt) {
        if (!this.active || this.destroyed) {
            return;
        }
        try {
            step(dt);
            this.task = CompletableFuture.completedFuture(null);
        } catch (RuntimeException failure) {
            this.task = CompletableFuture.failedFuture(failure);
        }
    }

    private void step(double dt) {
        for (VerletConstraint constraint : this.constraints) {
            constraint.updateBefore(dt, this);
        }
        double h = dt / this.iterations;
        Vector3d velocity = new Vector3d();
        for (int i = 1; i <= this.iterations; i++) {
            double alpha = (double) i / this.iterations;
            for (VerletConstraint constraint : this.constraints) {
                constraint.preSubStep(alpha, this);
            }
            for (VerletPoint point : this.points) {
                if (point.locked) {
                    continue;
                }
                point.position.sub(point.prevPosition, velocity).mul(this.friction);
                point.prevPosition.set(point.position);
                point.position.add(velocity).add(this.gravity.x * h * h, this.gravity.y * h * h, this.gravity.z * h * h);
                if (point.softRestriction != null && point.restriction > 0) {
                    point.position.lerp(point.softRestriction, Math.min(1, point.restriction));
                }
            }
            for (VerletStick stick : this.sticks) {
                solve(stick);
            }
            for (VerletConstraint constraint : this.constraints) {
                constraint.subStep(alpha, this);
            }
        }
        for (VerletConstraint constraint : this.constraints) {
            constraint.updateAfter(dt, this);
        }
        downloadData();
    }

    private static void solve(VerletStick stick) {
        Vector3d delta = new Vector3d(stick.b.position).sub(stick.a.position);
        double distance = delta.length();
        if (distance < 1.0E-12) {
            return;
        }
        double error = (distance - stick.length) / distance;
        boolean aFree = !stick.a.locked;
        boolean bFree = !stick.b.locked;
        if (aFree && bFree) {
            stick.a.position.fma(0.5 * error, delta);
            stick.b.position.fma(-0.5 * error, delta);
        } else if (aFree) {
            stick.a.position.fma(error, delta);
        } else if (bFree) {
            stick.b.position.fma(-error, delta);
        }
    }
}
