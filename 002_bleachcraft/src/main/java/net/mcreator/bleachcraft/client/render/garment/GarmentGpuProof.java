package net.mcreator.bleachcraft.client.render.garment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Test-client-only, one-shot numeric runtime proof for the isolated FightPerf
 * Rhea actors.  The facade verifies exact owned opt-ins before arming and
 * reports every coverage, byte, deadline, and cleanup fact fail-closed.
 */
public final class GarmentGpuProof {
    /**
     * Read once at class load from the JVM system property, so setting the property after the
     * class is initialised has no effect on requested() or active().
     */
    private static final boolean REQUESTED =
        Boolean.getBoolean("bleachcraft.garmentGpuProof");
    /**
     * Whole-session budget of 60 seconds in nanoseconds, measured from Session.started by
     * deadline().
     */
    static final long CONTROLLER_NS = 60_000_000_000L;
    /**
     * Per-capture budget of 5 seconds in nanoseconds, measured from Capture.started in both poll
     * and settle.
     */
    static final long JOB_NS = 5_000_000_000L;
    /**
     * Ceiling for the proof's own GL buffers (64 MiB), enforced by allocate against
     * Session.gpuBytes.
     */
    static final long GPU_CAP = 64L << 20;
    /**
     * Ceiling of 28 MiB for the summed bytes of one capture's GPU snapshot, checked in dispatched
     * and again in snapshotSequentialIndices.
     */
    static final long SNAPSHOT_CAP = 28L << 20;
    /**
     * Reported as the host-buffer limit in the disarm receipt; reserveHost checks against its own
     * literal.
     */
    static final long HOST_CAP = 192L << 20;
    /**
     * Ceiling of 256 MiB for all bytes written to the evidence directory, enforced by write
     * against Session.evidenceBytes.
     */
    static final long EVIDENCE_CAP = 256L << 20;

    /**
     * The one live proof session; null before arm and after disarm, and arm refuses to run while
     * it is non-null.
     */
    private static Session session;
    /**
     * The capture whose original draw is between beginOriginal and returnedOriginal; beforeNative
     * and nativeReturned act only while it is set.
     */
    private static Capture executing;

    private GarmentGpuProof() {}

    public static boolean requested() { return REQUESTED; }
    /**
     * False once the session is terminal, so the first fail() or a successful completion stops
     * every hook from doing more work.
     */
    public static boolean active() {
        return REQUESTED && session != null && !session.terminal;
    }

    /**
     * Must run on the render thread; any failed precondition throws instead of creating a session,
     * so no state is left behind for those cases.
     */
    public static void arm(String name, String world, Path ownedWorldPath,
                           Collection<UUID> actorUUIDs, String profile) {
        RenderSystem.assertOnRenderThread();
        // Every condition must hold: the proof property set, no prior session, staging enabled,
        // the session name, world and profile matching their system properties, a profile of
        // exactly OFF or SOLAS, exactly ten UUIDs that are also ten distinct values, and a world
        // name that fits the MenuQa-FightPerf pattern.
        if (!REQUESTED || session != null || !GarmentGpuStaging.enabled()
            || name == null || name.isBlank()
            || !name.equals(System.getProperty("bleachcraft.fightPerfSession"))
            || !world.equals(System.getProperty("bleachcraft.fightPerfWorld"))
            || !("OFF".equals(profile) || "SOLAS".equals(profile))
            || !profile.equals(System.getProperty("bleachcraft.garmentGpuProof.profile"))
            || actorUUIDs.size() != 10
            || new HashSet<>(actorUUIDs).size() != 10
            || !world.matches("MenuQa-FightPerf-[A-Za-z0-9_-]+")) {
            throw new IllegalStateException(
                "Garment proof requires exact owned audit opt-ins and ten actors");
        }
        try {
            // toRealPath resolves links and requires the path to exist, so the stored root is the
            // canonical directory that verifyOwnership later compares against.
            Path root = ownedWorldPath.toRealPath();
            if (!root.getFileName().toString().equals(world)) {
                throw new IllegalStateException("Proof world path mismatch");
            }
            // The marker must name the same session and world and carry the expected owner string;
            // a missing key makes get() return null and the following call throw, which escapes as
            // an unchecked exception rather than the IOException path.
            byte[] markerBytes = marker(root);
            JsonObject marker = JsonParser.parseString(
                new String(markerBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!name.equals(marker.get("session").getAsString())
                || !world.equals(marker.get("world").getAsString())
                || !"FightPerfClientAudit".equals(marker.get("owner").getAsString())) {
                throw new IllegalStateException("Proof world ownership mismatch");
            }
            String output = System.getProperty("bleachcraft.fightPerfAudit", "");
            if (output.isBlank()) throw new IllegalStateException("Audit evidence directory absent");
            // The evidence directory is canonicalised too, so the startsWith check compares real
            // paths; evidence inside the world root is refused because the world may be deleted
            // during cleanup.
            Path evidence = Path.of(output).toRealPath();
            if (!Files.isDirectory(evidence) || evidence.startsWith(root)) {
                throw new IllegalStateException("Evidence must survive world cleanup");
            }
            // The session is created before the GL and byte-order checks so that those checks can
            // record a failure through fail(), which needs a session; the proof then stays armed
            // but terminal instead of throwing.
            session = new Session(name, world, root, Set.copyOf(actorUUIDs), profile, evidence,
                GarmentGpuPrograms.digest(markerBytes));
            if (GLFW.glfwGetCurrentContext() == 0
                || !GL.getCapabilities().OpenGL43) {
                fail("Proof requires GL4.3");
            }
            if (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN) {
                fail("Unsupported native byte order");
            }
            // Only reached when no check failed, but event still runs after a failure and records
            // the armed facts alongside the failure reason.
            event("armed_after_all_timing_windows", Map.of(
                "actors", 10, "worldPath", root.toString(), "profile", profile,
                "driver", String.valueOf(GL11C.glGetString(GL11C.GL_VERSION)),
                "renderer", String.valueOf(GL11C.glGetString(GL11C.GL_RENDERER))));
        } catch (IOException failure) {
            throw new IllegalStateException("Proof ownership/evidence verification failed", failure);
        }
    }

    /**
     * Stores the caller's frame number, which every later event carries, and enforces the
     * 60-second session deadline once per frame.
     */
    public static void frame(long frame) {
        if (active()) {
            session.frame = frame;
            deadline();
        }
    }
    public static boolean complete() { return session != null && session.terminal; }
    public static String failure() { return session == null ? null : session.failure; }

    /**
     * Any backend invalidation while the proof is running ends it with a failure; after it is
     * terminal, invalidation is ignored.
     */
    static void invalidated(String reason) {
        if (active()) {
            fail("Backend lifetime invalidated during proof: " + reason);
        }
    }

    /**
     * Forwards without checking active(), so the oracle receives finalize notifications even
     * before arm or after the session ends.
     */
    public static void irisFinalized(Object builder, int count) {
        GarmentGpuProofOracle.finalized(builder, count);
    }

    /**
     * Counts pre-admission encounters only for the session's ten actors, split by whether the
     * oracle reports a shadow pass; these counts are reported by disarm and do not affect
     * completion.
     */
    static void observed(UUID actor, Object draw) {
        if (!active() || actor == null || !session.actors.contains(actor)) return;
        if (GarmentGpuProofOracle.shadow()) session.shadowCandidateObservations++;
        else session.mainCandidateObservations++;
    }

    /**
     * Reasons a draw can be refused before capture; each reason can be reported at most once per
     * pass, which bounds the snapshots at twice the number of constants.
     */
    enum AdmissionRefusal {
        SEGMENT_CAP, LEASE_CAP, DRAW_UNSUPPORTED, DRAW_UPLOADED,
        PREPARED_ABSENT, MATERIAL_ABSENT,
        ENGINE_POLICY, FMA_POLICY, FASTMATH,
        TOPOLOGY, PIPELINE, SORT_ON_UPLOAD, SORTER, ACTIVE_PACK_BASE_FORMAT,
        IRIS_ABSENT, IRIS_PACK, IRIS_LEVEL, IRIS_BLOCK_ENTITIES, IRIS_BYPASS,
        IRIS_SKIP, IRIS_IGNORE, IRIS_TESSELLATION, IRIS_FORMAT,
        IRIS_BASE_WRAPPER, IRIS_MATERIAL_CLASS, IRIS_ENTITY_WRAPPER,
        IRIS_WRAPPER_IDENTITY, IRIS_WRAPPER_ACCESS,
        BACKEND, TOPOLOGY_CAP, EMPTY_TOPOLOGY, VERTEX_OVERFLOW, VERTEX_CAP,
        INCOMPLETE_CAPTURE
    }

    /**
     * Holds which refusal reasons have already been reported, one set for the main pass and one
     * for the shadow pass.
     */
    static final class AdmissionRefusals {
        private final Set<AdmissionRefusal> main =
            EnumSet.noneOf(AdmissionRefusal.class);
        private final Set<AdmissionRefusal> shadow =
            EnumSet.noneOf(AdmissionRefusal.class);

        /**
         * Returns true only when both flags are set and the reason was not already in the chosen
         * pass's set, since EnumSet.add returns false for a duplicate.
         */
        boolean claim(boolean active, boolean fixture, boolean shadowPass,
                      AdmissionRefusal reason) {
            return active && fixture && (shadowPass ? shadow : main).add(reason);
        }
    }

    /**
     * Returns 1 for a first shadow-pass claim, 0 for a first main-pass claim and -1 when inactive,
     * not a session actor or already claimed; admissionRefused expects that same int as its shadow
     * argument.
     */
    static int claimAdmissionRefusal(UUID actor, AdmissionRefusal reason) {
        if (!active() || actor == null || !session.actors.contains(actor)) return -1;
        boolean shadow = GarmentGpuProofOracle.shadow();
        return session.admissionRefusals.claim(true, true, shadow, reason)
            ? (shadow ? 1 : 0) : -1;
    }

    /**
     * Copies the caller's diagnostic map so the caller's map is not modified; reason and shadow
     * overwrite any same-named keys it already holds.
     */
    static Map<String, Object> admissionSnapshot(AdmissionRefusal reason, boolean shadow,
                                                 Map<String, Object> diagnostic) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>(diagnostic);
        out.put("reason", reason.name());
        out.put("shadow", shadow);
        return out;
    }

    /**
     * The actor is dereferenced without a null check, so callers are expected to pass the actor
     * that claimAdmissionRefusal accepted.
     */
    static void admissionRefused(UUID actor, AdmissionRefusal reason, int shadow,
                                 Map<String, Object> diagnostic) {
        if (!active()) return;
        Map<String, Object> out = admissionSnapshot(reason, shadow == 1, diagnostic);
        out.put("actor", actor.toString());
        event("pre_capture_admission_refused", out);
    }

    /**
     * Returns null when no proof is running; every later hook treats a null candidate as nothing
     * to do.
     */
    static Candidate beginDraw(Object draw) {
        return active() ? new Candidate(session, draw) : null;
    }

    /**
     * Records one descriptor's CPU oracle bytes on the candidate for a draw; any runtime failure
     * is turned into a session failure instead of escaping to the renderer.
     */
    static void oracle(Candidate candidate, GarmentGpuTopology.Captured captured,
                       VertexFormat format, GarmentGpuEmissionEncoding.IrisIds ids,
                       UUID actor, PreparedRenderType prepared, RenderType material) {
        // observes ties the candidate to this exact session object, so a candidate made in an
        // earlier session, or one already released, is ignored.
        if (!active() || candidate == null
            || !candidate.descriptors.observes(session)) return;
        try {
            // requireOwner throws if the GL context or level changed; deadline may end the
            // session, which is why active() is checked again before going on.
            requireOwner(); deadline(); if (!active()) return;
            boolean fixture = fixtureActor(actor);
            boolean shadow = GarmentGpuProofOracle.shadow();
            // Shadow-pass draws are ignored under the OFF profile, and once a pass has chosen its
            // draw in frozen, later oracles for that pass are skipped.
            if ((shadow && !session.profile.equals("SOLAS"))
                || (shadow ? session.shadowChosen : session.mainChosen)) return;
            // The vertex size is pinned per profile: 56 bytes under SOLAS and 36 under OFF; any
            // other size ends the proof.
            if (format.getVertexSize() != (session.profile.equals("SOLAS") ? 56 : 36)) {
                throw new IllegalStateException("Actual original format/profile mismatch");
            }
            // The first oracle call fixes the candidate's prepared type, material, format and
            // pass; later calls must present the same identities or the proof fails.
            if (candidate.prepared == null) {
                candidate.prepared = prepared;
                candidate.material = material;
                candidate.format = format;
                candidate.shadow = shadow;
            }
            if (candidate.prepared != prepared || candidate.material != material
                || candidate.format != format || candidate.shadow != shadow) {
                throw new IllegalStateException("Original oracle Draw/material/pass identity changed");
            }
            // multiplyExact makes an int overflow throw, e.g. 200 vertices at 56 bytes gives
            // 11,200 bytes, while a huge count fails instead of wrapping negative.
            int size = Math.multiplyExact(
                captured.topology().vertices().size(), format.getVertexSize());
            // Checked before reserving host bytes so a repeated descriptor or the descriptor cap
            // fails without changing the host counter.
            candidate.descriptors.check(captured, size);
            reserveHost(size);
            // If record throws, the reservation is returned before rethrowing so hostBytes stays
            // equal to what is actually held.
            try {
                // Only actors confirmed as live fixtures are added to the candidate's actor set,
                // which frozen needs to hold at least two actors.
                candidate.descriptors.record(captured, format, ids, fixture ? actor : null);
            } catch (RuntimeException | Error failure) {
                unreserveHost(size);
                throw failure;
            }
            deadline();
        } catch (RuntimeException failure) {
            fail(diagnostic(failure));
        }
    }

    /**
     * Returns false for actors outside the session; for a session actor it scans the entities
     * being rendered and requires a matching entity that is a HumanNpcEntity with npcId rhea and
     * no AI, otherwise it throws.
     */
    private static boolean fixtureActor(UUID actor) {
        if (actor == null || !session.actors.contains(actor)) return false;
        for (Entity entity : Minecraft.getInstance().level.entitiesForRendering()) {
            if (actor.equals(entity.getUUID())) {
                if (!(entity instanceof HumanNpcEntity npc)
                    || !"rhea".equals(npc.npcId()) || !npc.isNoAi()) {
                    throw new IllegalStateException("Recorded actor is not exact live Rhea fixture");
                }
                return true;
            }
        }
        throw new IllegalStateException("Recorded actor missing from exact level");
    }

    /**
     * Runs when a candidate's draw plan is final; it either discards the candidate or makes it the
     * one selected draw for its pass, building the CPU reference image and, for sorted ordering,
     * the CPU sort.
     */
    static void frozen(Candidate candidate, GarmentGpuDrawPlan plan, VertexFormat format,
                       VertexSorting sorting,
                       RenderType material, GarmentGpuDrawOrdering actualOrdering) {
        if (!active() || candidate == null || !candidate.descriptors.observes(session)) return;
        try {
            // The plan must belong to the same draw object the candidate was created for.
            if (candidate.draw != plan.originalDraw()) {
                throw new IllegalStateException("Original oracle Draw identity changed");
            }
            // Only plans that mix CPU and GPU segments in the pattern mixed() accepts, and that
            // cover at least two fixture actors, are kept; others release their oracle bytes.
            if (!mixed(plan) || candidate.actors.size() < 2) {
                discard(candidate); return;
            }
            if (candidate.prepared != plan.originalPrepared()
                || candidate.material != material || candidate.format != format) {
                throw new IllegalStateException("Original complete Draw identity mismatch");
            }
            // A pass that already has its selected draw discards every later candidate for that
            // pass.
            if (candidate.shadow ? session.shadowChosen : session.mainChosen) {
                discard(candidate); return;
            }
            // At most two candidates can be selected, one main and one shadow, and the same draw
            // cannot be frozen twice.
            if (session.candidates.size() >= 2
                || session.candidates.putIfAbsent(candidate.draw, candidate) != null) {
                throw new IllegalStateException("More than two selected original oracle Draws or repeated freeze");
            }
            // The reference image is accounted before it is built; referenceBytes keeps the total
            // so discard can return it later.
            reserveHost(plan.vertexBytes());
            candidate.referenceBytes += plan.vertexBytes();
            byte[] bytes = candidate.descriptors.reference(plan);
            // Records each segment's kind, first vertex and count in plan order for the selection
            // event.
            List<Map<String, Object>> chronology = new ArrayList<>();
            for (GarmentGpuDrawPlan.Segment segment : plan.segments()) {
                chronology.add(Map.of("kind", segment instanceof GarmentGpuDrawPlan.CpuSlice
                        ? "CPU" : "GPU",
                    "first", segment.firstVertex(), "count", segment.vertexCount()));
            }
            GarmentGpuDrawOrdering tableOrdering =
                GarmentGpuDrawOrdering.pipeline(material.pipeline());
            // The ordering derived from the material's pipeline must equal the ordering the caller
            // saw, the prepared type must use the same pipeline, and sort-on-upload must agree
            // with that ordering.
            if (tableOrdering != actualOrdering
                || candidate.prepared.pipeline() != material.pipeline()
                || material.sortOnUpload() != actualOrdering.sortOnUpload()) {
                throw new IllegalStateException("Original complete Draw ordering/pipeline mismatch");
            }
            // SEQUENTIAL carries no VertexSorting; SORTED needs a known sorter.
            GarmentGpuSortPolicy.Selection sortSelection = actualOrdering
                    == GarmentGpuDrawOrdering.SORTED
                ? GarmentGpuSortPolicy.select(sorting) : null;
            // SORTED needs select() to recognise the sorter, and SEQUENTIAL must arrive with a
            // null sorting; either mismatch ends the proof.
            if (actualOrdering == GarmentGpuDrawOrdering.SORTED
                ? sortSelection == null
                : sorting != null) {
                throw new IllegalStateException(
                    "Unknown actual original Draw sorter implementation");
            }
            candidate.plan = plan;
            candidate.sorting = sorting;
            candidate.reference = bytes;
            if (actualOrdering == GarmentGpuDrawOrdering.SORTED) {
                // Builds the CPU-side expected sort from the reference vertices in native byte
                // order, using the same projection and policy the sorter selection reports.
                candidate.sort = GarmentGpuProofComparator.sort(
                    ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()),
                    plan.vertexCount(), format, sorting,
                    sortSelection.projection(), sortSelection.policy());
                // Host accounting for the sort: one byte per index byte plus four bytes per
                // permutation entry and per key, e.g. 1,200 index bytes, 100 quads and 100 keys
                // give 2,000 bytes.
                long sortBytes = candidate.sort.indices().length
                    + candidate.sort.permutation().length * 4L
                    + candidate.sort.keys().length * 4L;
                reserveHost(sortBytes);
                candidate.referenceBytes += sortBytes;
            }
            // Marking the pass as chosen is what makes oracle and frozen ignore later candidates
            // for this pass.
            if (candidate.shadow) session.shadowChosen = true;
            else session.mainChosen = true;
            // Identity hash codes stand in for the draw and prepared objects so the receipt can
            // show which objects were selected.
            event("complete_original_draw_selected", Map.of(
                "shadow", candidate.shadow,
                "draw", System.identityHashCode(plan.originalDraw()),
                "prepared", System.identityHashCode(plan.originalPrepared()),
                "actors", candidate.actors.stream().map(UUID::toString).toList(),
                "segments", chronology,
                "material", material.toString(),
                "preparedClass", ((Object) candidate.prepared).getClass().getName(),
                "ordering", actualOrdering.name(),
                "sorter", sortSelection == null ? Map.of(
                    "policy", "NATIVE_SEQUENTIAL", "sorterClass", "absent")
                    : sortSelection.receipt()));
        } catch (RuntimeException failure) {
            fail(diagnostic(failure));
        }
    }

    /**
     * Returns true only when a non-empty CPU slice appears after a GPU range that itself follows
     * an earlier non-empty CPU slice; e.g. CPU(3), GPU, CPU(2) is true, while CPU, GPU or GPU,
     * CPU(2) is false. Empty CPU slices are ignored.
     */
    static boolean mixed(GarmentGpuDrawPlan plan) {
        boolean cpuBefore = false;
        boolean gpu = false;
        for (GarmentGpuDrawPlan.Segment segment : plan.segments()) {
            if (segment instanceof GarmentGpuDrawPlan.CpuSlice && segment.vertexCount() > 0) {
                if (gpu) return true;
                cpuBefore = true;
            } else if (segment instanceof GarmentGpuDrawPlan.GpuRange && cpuBefore) {
                gpu = true;
            }
        }
        return false;
    }

    /**
     * A refusal of a draw that was already selected ends the proof, since its capture can then
     * never happen; refusals of unselected draws are ignored.
     */
    static void refused(Object draw, String why) {
        if (!active()) return;
        Candidate candidate = session.candidates.get(draw);
        if (candidate != null && candidate.plan != null) fail("Selected complete original Draw refused: " + why);
    }

    /**
     * A candidate without a capture gives its oracle and reference bytes back when its draw is
     * retired; once captured, its bytes stay accounted.
     */
    static void retired(Candidate candidate) {
        if (candidate != null && candidate.capture == null) discard(candidate);
    }

    /**
     * Removes the candidate only if the map still maps its draw to this exact candidate, then
     * returns both the oracle bytes and the reference and sort bytes to the owning session's host
     * counter.
     */
    private static void discard(Candidate candidate) {
        candidate.owner.candidates.remove(candidate.draw, candidate);
        candidate.owner.hostBytes -= candidate.descriptors.release()
            + candidate.referenceBytes;
        candidate.referenceBytes = 0;
    }

    /**
     * Called after the backend has run a request; for a selected draw it builds the CPU-expected
     * skin values and flags, then copies the GPU outputs into proof-owned buffers before the
     * backend can reuse its slots.
     */
    static void dispatched(GarmentGpuBackend.Request request,
                           GarmentGpuSkinEncoding.Packet skin,
                           GarmentGpuEmissionEncoding.Packet emission,
                           GarmentGpuBackend.Output output,
                           int written, int vertices, int pairs, int indices) {
        if (!active()) return;
        try {
            // Requests whose draw was never selected, or not yet frozen with a plan, are ignored.
            Candidate candidate = session.candidates.get(request.plan().originalDraw());
            if (candidate == null || candidate.plan == null) return;
            // At most two captures exist in total, and each selected candidate gets at most one.
            if (session.captures.size() >= 2 || candidate.capture != null) {
                throw new IllegalStateException("Actual capture reuse/capacity");
            }
            List<GarmentGpuSkinLease.Value> expected = new ArrayList<>();
            List<Integer> flags = new ArrayList<>();
            // Each domain's lease supplies the oracle values for the prefix of its occurrences;
            // only that many occurrences get an expected value and a flag.
            for (GarmentGpuSkinEncoding.Domain domain : request.domains()) {
                List<GarmentGpuSkinLease.Value> optional =
                    domain.lease().oraclePrefix(domain.occurrences());
                // Holds the first ordinals of cache chains whose first successful value has been
                // seen, so later links in the same chain are flagged as cached.
                Set<Integer> successfulChains = new HashSet<>();
                for (int i = 0; i < optional.size(); i++) {
                    GarmentGpuSkinLease.Occurrence occurrence =
                        domain.occurrences().get(i);
                    GarmentGpuSkinLease.Input in = occurrence.input();
                    GarmentGpuSkinLease.Value value = optional.get(i);
                    GarmentGpuSkinLease.CacheLink link = occurrence.cacheLink();
                    boolean cached = link != null
                        && successfulChains.contains(link.firstOrdinal());
                    // Flag words: a host-cached input gives 4, plus 1 if successful; otherwise a
                    // cache hit on a known chain gives 3; otherwise a BOUND input gives 1 on
                    // success or 8 on failure; anything else gives 0. E.g. a successful BOUND
                    // first link of chain 7 gives 1, then 16 is added below for 17; a later link
                    // of chain 7 gives 3.
                    int f = in.hostCached() != null
                        ? ((value.successful() ? 1 : 0) | 4)
                        : cached ? 3
                            : in.kind() == GarmentGpuSkinLease.Kind.BOUND
                                ? (value.successful() ? 1 : 8) : 0;
                    // Only the first successful occurrence of each chain gets bit 16, because the
                    // set's add returns false after that.
                    if (link != null && value.successful()
                        && successfulChains.add(link.firstOrdinal())) f |= 16;
                    expected.add(value);
                    flags.add(f);
                }
            }
            // Each encoded packet is limited to 16 MiB, checked before any host bytes are reserved
            // for them.
            if (skin.inputBytes() > 16 << 20 || emission.inputBytes() > 16 << 20) {
                throw new IllegalStateException("Encoded proof packet cap");
            }
            // Reserves both packets plus 36 bytes for each expected value; the capture keeps these
            // bytes until disarm.
            reserveHost(skin.inputBytes() + emission.inputBytes() + expected.size() * 36L);
            Capture capture = new Capture(candidate, request, skin, emission, output,
                List.copyOf(expected), flags.stream().mapToInt(Integer::intValue).toArray());
            candidate.capture = capture;
            session.captures.add(capture);
            // The five snapshot sizes are skin output, plan vertices, 8 bytes per quad of pairs,
            // index bytes and a 128-byte matrix block; sequential draws have no pairs and their
            // indices are sized later.
            boolean sequential = request.ordering() == GarmentGpuDrawOrdering.SEQUENTIAL;
            int[] sizes = {skin.outputBytes(), request.plan().vertexBytes(),
                sequential ? 0 : request.plan().quadCount() * 8,
                sequential ? 0 : request.plan().indexBytes(), 128};
            // The extra 4 bytes count the minimum allocation made for the empty sequential pair
            // buffer. E.g. sequential with 1,000 skin bytes and 3,600 vertex bytes totals 1,000 +
            // 3,600 + 0 + 0 + 128 + 4 = 4,732.
            long total = sequential ? 4 : 0;
            for (int size : sizes) total += size;
            if (total > SNAPSHOT_CAP) throw new IllegalStateException("Actual GPU snapshot exceeds 28MiB");
            capture.buffers = new Copy[5];
            // The barrier makes earlier shader writes to these buffers visible to the buffer
            // copies that follow.
            GL42C.glMemoryBarrier(GL42C.GL_BUFFER_UPDATE_BARRIER_BIT);
            int[] sources = {written, vertices, pairs, indices};
            for (int i = 0; i < 4; i++) {
                // Sequential Draws have no pairs; their native indices are
                // copied when the original draw executes.
                if (sequential && i >= 2) {
                    // Index 3 is left null here; snapshotSequentialIndices fills it and treats a
                    // non-null slot as a repeated snapshot.
                    if (i == 2) capture.buffers[i] = allocate(0);
                } else {
                    capture.buffers[i] = copy(sources[i], 0, sizes[i]);
                }
            }
            // Empty until beforeNative copies the projection matrix into bytes 0 to 63 and the
            // model transform into bytes 64 to 127.
            capture.buffers[4] = allocate(128);
            // The source vertex handle is how beginOriginal later matches the native draw to this
            // capture; sequential draws keep a zero index handle until their snapshot.
            capture.sourceVertices = vertices;
            capture.sourceIndices = sequential ? 0 : indices;
            event("actual_gpu_output_copied_before_slot_reuse", Map.of(
                "shadow", candidate.shadow, "skinBytes", sizes[0],
                "vertexBytes", sizes[1], "pairBytes", sizes[2], "indexBytes", sizes[3],
                "gpuBytes", total, "ordering", request.ordering().name()));
        } catch (RuntimeException failure) {
            fail(diagnostic(failure));
        }
    }

    /**
     * Matches a wrapped original draw to a pending capture and makes it the executing capture, so
     * the next native call can be checked against it.
     */
    public static void beginOriginal(PreparedRenderType prepared,
                                     StagedVertexBuffer.ExecuteInfo info) {
        if (!active()) return;
        try {
            // The owned world root and marker are rechecked before any original draw is accepted.
            verifyOwnership();
            if (executing != null) throw new IllegalStateException("Nested original garment proof consumer");
            Capture selected = null;
            // The first capture that has not returned or settled, whose backend output owns this
            // execution and whose source vertex buffer is the one being drawn, is selected; if
            // none match, this draw is not part of the proof.
            for (Capture capture : session.captures) {
                if (!capture.nativeReturned && !capture.settled && capture.output.ownsExecution(info)
                    && ((GlBuffer) (Object) info.vertexBuffer()).handle() == capture.sourceVertices) {
                    selected = capture; break;
                }
            }
            if (selected == null) return;
            // The draw must use the candidate's prepared type, the plan's full index count, zero
            // base vertex and zero first index, and run in the same pass the capture was made in.
            if (selected.nativeReturned || selected.candidate.prepared != prepared
                || info.indexCount() != selected.request.plan().indexCount()
                || info.baseVertex() != 0 || info.firstIndex() != 0
                || selected.candidate.shadow != GarmentGpuProofOracle.shadow()) {
                throw new IllegalStateException("Original native consumer identity/count/pass mismatch");
            }
            if (selected.request.ordering() == GarmentGpuDrawOrdering.SEQUENTIAL) {
                // Sequential draws get their native indices snapshotted now; sorted draws must
                // already be drawing from the copied index buffer with a type matching the plan's
                // index width, 2 bytes meaning SHORT and otherwise INT.
                snapshotSequentialIndices(selected, info);
            } else if (((GlBuffer) (Object) info.indexBuffer()).handle() != selected.sourceIndices
                || info.indexType() != (selected.request.plan().indexWidth().bytes == 2
                    ? IndexType.SHORT : IndexType.INT)) {
                throw new IllegalStateException("Original sorted native index mapping mismatch");
            }
            selected.indexType = info.indexType();
            executing = selected;
        } catch (RuntimeException failure) {
            fail(diagnostic(failure));
        }
    }

    /**
     * Copies the index buffer that a sequential draw is actually using and builds the expected
     * sequential sort for it; it may run only once per capture.
     */
    private static void snapshotSequentialIndices(
        Capture capture, StagedVertexBuffer.ExecuteInfo info) {
        if (capture.sourceIndices != 0 || capture.buffers[3] != null
            || capture.candidate.sort != null) {
            throw new IllegalStateException("Repeated native sequential snapshot");
        }
        // Index bytes are count times type width, e.g. 600 SHORT indices give 1,200 bytes;
        // multiplyExact turns an overflow into an exception.
        int bytes = Math.multiplyExact(info.indexCount(), info.indexType().bytes);
        // The 28 MiB check is repeated because the index size was unknown when dispatched summed
        // the snapshot.
        long total = (long) capture.skin.outputBytes()
            + capture.request.plan().vertexBytes()
            + bytes + 128L + 4L;
        if (total > SNAPSHOT_CAP) {
            throw new IllegalStateException("Actual GPU snapshot exceeds 28MiB");
        }
        // Reserves the index bytes plus 8 bytes per quad for the sequential reference sort,
        // counted in referenceBytes so discard would return them.
        long sortBytes = bytes + capture.request.plan().quadCount() * 8L;
        reserveHost(sortBytes);
        capture.candidate.referenceBytes += sortBytes;
        capture.candidate.sort = GarmentGpuProofComparator.sequentialNative(
            capture.request.plan().vertexCount(), info.indexType());
        // The copy runs inside a GarmentGpuBackend.State scope, and the barrier again makes
        // earlier shader writes visible to the copy.
        try (GarmentGpuBackend.State ignored = new GarmentGpuBackend.State()) {
            capture.sourceIndices = ((GlBuffer) (Object) info.indexBuffer()).handle();
            GL42C.glMemoryBarrier(GL42C.GL_BUFFER_UPDATE_BARRIER_BIT);
            capture.buffers[3] = copy(capture.sourceIndices, 0, bytes);
        }
        event("actual_native_sequential_indices_copied", Map.of(
            "shadow", capture.candidate.shadow, "indexType", info.indexType().name(),
            "indexBytes", bytes, "indexCount", info.indexCount(),
            "buffer", capture.sourceIndices,
            "first", info.firstIndex(), "base", info.baseVertex()));
    }

    /**
     * Checks the executing capture's single native draw call against the GL state actually bound,
     * then snapshots the matrices and viewport it will use.
     */
    public static void beforeNative(int mode, int count, int type, long offset,
                                    int instances, int base, int first) {
        if (!active() || executing == null) return;
        try {
            Capture capture = executing;
            // The post-increment makes any second native call fail; the call itself must be
            // indexed triangles over the plan's full index count, with the capture's index type,
            // zero offsets, one instance and the copied index buffer bound.
            if (capture.nativeCalls++ != 0
                || mode != GL11C.GL_TRIANGLES || count != capture.request.plan().indexCount()
                || type != (capture.indexType == IndexType.SHORT
                    ? GL11C.GL_UNSIGNED_SHORT : GL11C.GL_UNSIGNED_INT)
                || offset != 0 || instances != 1 || base != 0 || first != 0
                || GL11C.glGetInteger(GL15C.GL_ELEMENT_ARRAY_BUFFER_BINDING)
                    != capture.sourceIndices) {
                throw new IllegalStateException("Actual original native draw mapping mismatch");
            }
            int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            if (program == 0 || GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING) == 0) {
                throw new IllegalStateException("Native program/VAO missing");
            }
            // Attribute 0 is checked as the position input: it must be enabled and read from the
            // source vertex buffer at the plan's stride with zero binding and relative offsets.
            int binding = GL20C.glGetVertexAttribi(0, GL43C.GL_VERTEX_ATTRIB_BINDING);
            if (GL20C.glGetVertexAttribi(0, GL20C.GL_VERTEX_ATTRIB_ARRAY_ENABLED) == 0
                || GL30C.glGetIntegeri(GL43C.GL_VERTEX_BINDING_BUFFER, binding)
                    != capture.sourceVertices
                || GL30C.glGetIntegeri(GL43C.GL_VERTEX_BINDING_STRIDE, binding)
                    != capture.request.plan().vertexStride()
                || GL32C.glGetInteger64i(GL43C.GL_VERTEX_BINDING_OFFSET, binding) != 0
                || GL20C.glGetVertexAttribi(0, GL43C.GL_VERTEX_ATTRIB_RELATIVE_OFFSET) != 0) {
                throw new IllegalStateException("Actual original Position binding mismatch");
            }
            try (GarmentGpuBackend.State ignored = new GarmentGpuBackend.State()) {
                GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
                GpuBufferSlice model = capture.candidate.prepared.dynamicTransforms();
                // SOLAS looks up the iris_-prefixed uniform block names and OFF the plain names;
                // in both cases the bound buffer range must equal the slice being reported.
                if (session.profile.equals("SOLAS")) {
                    requireUniform(program, matrixUniformBlock("SOLAS", "Projection"),
                        projection);
                    requireUniform(program, matrixUniformBlock("SOLAS", "DynamicTransforms"),
                        model);
                } else if (session.profile.equals("OFF")) {
                    requireUniform(program, "Projection", projection);
                    requireUniform(program, "DynamicTransforms", model);
                } else {
                    throw new IllegalStateException(
                        "Unknown native matrix profile " + session.profile);
                }
                // Each matrix slice must hold at least 64 bytes, the size of one 4x4 float matrix
                // copied below.
                if (projection.length() < 64 || model.length() < 64) {
                    throw new IllegalStateException("Native matrix uniform truncated");
                }
                // Projection goes to bytes 0 to 63 and the model transform to bytes 64 to 127 of
                // the capture's matrix buffer, which settle reads back in that layout.
                GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, capture.buffers[4].name);
                GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER,
                    ((GlBuffer) (Object) projection.buffer()).handle());
                GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER,
                    GL31C.GL_COPY_WRITE_BUFFER, projection.offset(), 0, 64);
                GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER,
                    ((GlBuffer) (Object) model.buffer()).handle());
                GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER,
                    GL31C.GL_COPY_WRITE_BUFFER, model.offset(), 64, 64);
            }
            // Reads the viewport's width and height; settle passes them to the vertex comparison.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer viewport = stack.mallocInt(4);
                GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
                capture.width = viewport.get(2);
                capture.height = viewport.get(3);
            }
            // The main pass must render at 1920x1080; shadow passes accept any viewport.
            if (!capture.candidate.shadow && (capture.width != 1920 || capture.height != 1080)) {
                throw new IllegalStateException("Main viewport is not 1920x1080");
            }
            event("actual_original_native_call", Map.of(
                "shadow", capture.candidate.shadow, "program", program,
                "target", GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING),
                "vao", GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING),
                "count", count, "indexType", type, "first", offset, "base", base,
                "width", capture.width, "height", capture.height));
        } catch (RuntimeException failure) {
            fail(diagnostic(failure));
        }
    }

    /**
     * The named block must exist in the program, and the buffer, start and size bound at its
     * binding point must equal the slice exactly.
     */
    private static void requireUniform(int program, String name, GpuBufferSlice slice) {
        int block = GL31C.glGetUniformBlockIndex(program, name);
        if (block == GL31C.GL_INVALID_INDEX || slice == null) {
            throw new IllegalStateException("Missing native uniform " + name);
        }
        int binding = GL31C.glGetActiveUniformBlocki(
            program, block, GL31C.GL_UNIFORM_BLOCK_BINDING);
        if (GL30C.glGetIntegeri(GL31C.GL_UNIFORM_BUFFER_BINDING, binding)
                != ((GlBuffer) (Object) slice.buffer()).handle()
            || GL32C.glGetInteger64i(GL31C.GL_UNIFORM_BUFFER_START, binding) != slice.offset()
            || GL32C.glGetInteger64i(GL31C.GL_UNIFORM_BUFFER_SIZE, binding) != slice.length()) {
            throw new IllegalStateException("Actual native uniform range mismatch " + name);
        }
    }

    /**
     * Maps a matrix uniform to the block name used by a profile, e.g. SOLAS with Projection gives
     * iris_Projection and OFF with Projection gives Projection; other uniforms or profiles throw.
     */
    static String matrixUniformBlock(String profile, String uniform) {
        if (!"Projection".equals(uniform) && !"DynamicTransforms".equals(uniform)) {
            throw new IllegalStateException("Unknown native matrix uniform " + uniform);
        }
        return switch (profile) {
            case "SOLAS" -> "iris_" + uniform;
            case "OFF" -> uniform;
            default -> throw new IllegalStateException(
                "Unknown native matrix profile " + profile);
        };
    }

    /**
     * Records whether the native GL call returned normally; a thrown call ends the proof, and
     * returnedOriginal checks this flag as well.
     */
    public static void nativeReturned(boolean returned) {
        if (executing != null) {
            executing.nativeGlReturned = returned;
            if (!returned) fail("Original native GL call threw");
        }
    }

    /**
     * Always clears executing first, so a failed or unmatched draw cannot leave a stale capture
     * for the next draw.
     */
    public static void returnedOriginal(boolean returned) {
        Capture capture = executing;
        executing = null;
        if (capture == null) return;
        capture.nativeReturned = returned;
        // The wrapped draw must have returned, made exactly one native call and had that call
        // return; otherwise the proof fails and no fence is made.
        if (!returned || capture.nativeCalls != 1 || !capture.nativeGlReturned) {
            fail("Original wrapped consumer missing/failed native return"); return;
        }
        if (!active()) return;
        try {
            if (GL11C.glGetError() != GL11C.GL_NO_ERROR) {
                throw new IllegalStateException("Original consumer/proof GL error");
            }
            // The fence marks the point after the original draw; poll settles the capture only
            // once this fence has signalled.
            capture.fence = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            if (capture.fence == 0) throw new IllegalStateException("Null original-consumer proof fence");
            event("original_wrapped_draw_returned_and_fenced", Map.of(
                "shadow", capture.candidate.shadow, "fence", capture.fence));
        } catch (RuntimeException failure) {
            fail(diagnostic(failure));
        }
    }

    /**
     * Called repeatedly; it settles signalled captures, then, once each required pass has one
     * settled capture, drives the corpus until it reports 44 completed jobs.
     */
    public static void poll() {
        if (!active()) return;
        try {
            requireOwner(); verifyOwnership(); deadline(); if (!active()) return;
            for (Capture capture : session.captures) {
                if (capture.settled) continue;
                // A capture that stays unsettled longer than 5 seconds after its creation ends the
                // proof, even when it has no fence yet.
                if (System.nanoTime() - capture.started > JOB_NS) {
                    throw new IllegalStateException("Actual capture 5s completion deadline");
                }
                if (capture.fence != 0 && signaled(capture.fence)) settle(capture);
                if (!active()) return;
            }
            // Needs one main capture, plus one shadow capture under SOLAS and none under OFF,
            // before the corpus starts.
            if (session.mainCaptured != 1 || session.shadowCaptured
                != (session.profile.equals("SOLAS") ? 1 : 0)) return;
            if (session.corpus == null) {
                session.corpus = new GarmentGpuProofCorpus();
            }
            session.corpus.poll(); deadline(); if (!active()) return;
            // Completion is the only path that makes the session terminal without a failure.
            if (session.corpus.completed() == 44) {
                session.terminal = true;
                event("numeric_controller_complete", Map.of(
                    "coverageComplete", true, "corpusCompleted", 44));
            }
        } catch (IOException | RuntimeException failure) {
            fail(diagnostic(failure));
        }
    }

    /**
     * Polls with zero timeout so the render thread never blocks; a timeout result simply reads as
     * not yet signalled.
     */
    static boolean signaled(long fence) {
        int status = GL32C.glClientWaitSync(fence, 0, 0);
        if (status == GL32C.GL_WAIT_FAILED) {
            throw new IllegalStateException("Zero-time proof fence wait failed");
        }
        return status == GL32C.GL_ALREADY_SIGNALED
            || status == GL32C.GL_CONDITION_SATISFIED;
    }

    /**
     * Reads back all five snapshots, compares them in a fixed order keeping only the first
     * mismatch, writes every artifact and a comparison event, then either fails or counts the
     * capture; the finally block frees the readbacks and deletes the fence and proof buffers in
     * every case.
     */
    private static void settle(Capture capture) throws IOException {
        ByteBuffer[] raw = new ByteBuffer[5];
        try {
            for (int i = 0; i < raw.length; i++) raw[i] = read(capture.buffers[i]);
            String prefix = "garment-" + (capture.candidate.shadow ? "shadow" : "main");
            // The skin readback is checked first against the expected values and flags built in
            // dispatched.
            String mismatch = GarmentGpuProofComparator.skin(
                capture.skin, capture.expected, capture.flags, raw[0]);
            // Every original CPU slice must appear unchanged in the copied
            // GPU vertices of the complete Draw.
            for (GarmentGpuDrawPlan.Segment segment : capture.request.plan().segments()) {
                if (segment instanceof GarmentGpuDrawPlan.CpuSlice cpu) {
                    ByteBuffer original = cpu.bytes();
                    int offset = cpu.firstVertex() * capture.request.plan().vertexStride();
                    // Each CPU slice's bytes must appear unchanged at its vertex offset, e.g.
                    // first vertex 4 at stride 36 starts at byte 144.
                    for (int i = 0; i < original.remaining(); i++) {
                        if (original.get(i) != raw[1].get(offset + i) && mismatch == null) {
                            mismatch = "Original CPU slice changed at complete Draw byte "
                                + (offset + i);
                        }
                    }
                }
            }
            // JOML reads each 64-byte half as a column-major matrix; mul changes the projection
            // matrix in place, so clip is projection times model.
            Matrix4f perspective = new Matrix4f().set(raw[4].duplicate()
                .order(ByteOrder.nativeOrder()));
            ByteBuffer modelBytes = raw[4].duplicate().order(ByteOrder.nativeOrder());
            modelBytes.position(64);
            Matrix4f clip = perspective.mul(new Matrix4f().set(modelBytes));
            if (mismatch == null) {
                mismatch = GarmentGpuProofComparator.vertices(ByteBuffer.wrap(
                        capture.candidate.reference).order(ByteOrder.nativeOrder()),
                    raw[1], capture.request.plan().vertexStride(), clip,
                    capture.width, capture.height);
            }
            // Compared only after the vertex check passes; the copied indices must equal the CPU
            // reference sort's indices byte for byte.
            if (mismatch == null) {
                mismatch = GarmentGpuProofComparator.bytes(
                    capture.candidate.sort.indices(), raw[3], "Complete native indices");
            }
            boolean sequential =
                capture.request.ordering() == GarmentGpuDrawOrdering.SEQUENTIAL;
            // The actual sort is rebuilt from GPU data: sequential draws read ordinals from the
            // copied native indices, while sorted draws recompute keys from the GPU vertex
            // positions with the request's projection and policy.
            GarmentGpuProofComparator.Sort gpuSort = sequential
                ? GarmentGpuProofComparator.sequentialActual(raw[3],
                    capture.request.plan().vertexCount(), capture.indexType)
                : GarmentGpuProofComparator.sort(raw[1],
                    capture.request.plan().vertexCount(), capture.candidate.format,
                    capture.candidate.sorting, capture.request.projection(),
                    capture.request.sortPolicy());
            if (sequential) {
                if (mismatch == null) {
                    mismatch = finalSequentialOrdinals(gpuSort,
                        capture.request.plan().quadCount());
                }
                // Sequential draws must have an empty pairs readback, matching the 0-byte copy
                // made in dispatched.
                if (raw[2].hasRemaining()) {
                    throw new IllegalStateException("Sequential Draw unexpectedly has sorted keys/pairs");
                }
            } else {
                if (mismatch == null) {
                    // Indices rebuilt from the GPU positions must equal the native indices
                    // actually drawn, then the pairs written by the GPU must match that rebuilt
                    // sort.
                    mismatch = GarmentGpuProofComparator.bytes(
                        gpuSort.indices(), raw[3], "Identical final-Position native indices");
                }
                if (mismatch == null) {
                    mismatch = finalSortedPairs(raw[2], gpuSort,
                        capture.request.plan().quadCount(), capture.request.sortPolicy());
                }
            }
            // Each GPU range is listed with its descriptor identity, vertex span and oracle
            // witness, serialised to JSON and limited to 4 MiB.
            ArrayList<Map<String, Object>> witnesses = new ArrayList<>();
            for (GarmentGpuDrawPlan.Segment segment : capture.request.plan().segments()) {
                if (segment instanceof GarmentGpuDrawPlan.GpuRange range) {
                    GarmentGpuProofOracle.Emitted oracle =
                        capture.candidate.oracles.get(range.descriptor());
                    witnesses.add(Map.of(
                        "descriptorIdentity",
                        System.identityHashCode(range.descriptor()),
                        "firstVertex", range.firstVertex(),
                        "count", range.vertexCount(),
                        "witness", oracle.witness()));
                }
            }
            byte[] witnessBytes = new Gson().toJson(witnesses)
                .getBytes(StandardCharsets.UTF_8);
            if (witnessBytes.length > (4 << 20)) {
                throw new IllegalStateException("Oracle witness artifact 4MiB cap");
            }
            // Artifacts are written even when a mismatch was found, so the failing bytes stay
            // available as evidence.
            write(prefix + "-oracle-witness-json",
                ByteBuffer.wrap(witnessBytes));
            write(prefix + "-skin-input", capture.skin.input());
            write(prefix + "-emission-input", capture.emission.input());
            write(prefix + "-cpu-vertices", ByteBuffer.wrap(capture.candidate.reference));
            // Rebuilds the expected skin buffer as seven floats and one flag int per value in
            // native order, allocated at the GPU skin output size.
            ByteBuffer cpuSkin = ByteBuffer.allocate(capture.skin.outputBytes())
                .order(ByteOrder.nativeOrder());
            for (int i = 0; i < capture.expected.size(); i++) {
                GarmentGpuSkinLease.Value value = capture.expected.get(i);
                cpuSkin.putFloat(value.x()).putFloat(value.y()).putFloat(value.z())
                    .putFloat(value.qx()).putFloat(value.qy()).putFloat(value.qz())
                    .putFloat(value.qw()).putInt(capture.flags[i]);
            }
            write(prefix + "-cpu-skin-values", cpuSkin.flip());
            write(prefix + "-cpu-indices", ByteBuffer.wrap(capture.candidate.sort.indices()));
            write(prefix + "-cpu-permutation", ints(capture.candidate.sort.permutation()));
            if (sequential) {
                write(prefix + "-native-sequential-reference-indices",
                    ByteBuffer.wrap(capture.candidate.sort.indices()));
                write(prefix + "-actual-native-index-ordinals", ints(gpuSort.permutation()));
            } else {
                write(prefix + "-gpu-position-engine-indices", ByteBuffer.wrap(gpuSort.indices()));
                write(prefix + "-gpu-position-permutation", ints(gpuSort.permutation()));
                write(prefix + "-cpu-key-words", floats(capture.candidate.sort.keys()));
                write(prefix + "-gpu-position-key-words", floats(gpuSort.keys()));
            }
            // The five raw readbacks are written in buffer order, so each name follows the index
            // layout used in dispatched.
            String[] names = {"gpu-skin", "gpu-vertices", "gpu-pairs", "gpu-indices", "native-matrices"};
            for (int i = 0; i < names.length; i++) write(prefix + "-" + names[i], raw[i]);
            event("actual_capture_comparison", Map.of(
                "shadow", capture.candidate.shadow,
                "match", mismatch == null,
                "firstMismatch", mismatch == null ? "" : mismatch,
                "projection", sequential
                    ? "NONE" : capture.request.projection().name(),
                "fma", capture.request.fusedMultiplyAdd(),
                "quads", capture.request.plan().quadCount(),
                "nearTiePolicy", sequential
                    ? "native quad chronology; no keys"
                    : "exact implementation rank/global ordinal; no epsilon",
                "sortPolicy", sequential
                    ? "NATIVE_SEQUENTIAL"
                    : capture.request.sortPolicy().name(),
                "firstPermutationDifference", sequential
                    ? Map.of("identityOrdinals",
                        finalSequentialOrdinals(gpuSort,
                            capture.request.plan().quadCount()) == null)
                    : sortDifference(capture.candidate.sort, gpuSort),
                "ordering", Map.of("mode", capture.request.ordering().name(),
                    "indexType", capture.indexType.name())));
            // The capture is not counted after a mismatch; the finally block still frees its
            // resources.
            if (mismatch != null) { fail(mismatch); return; }
            // The processing time also counts against the 5-second capture budget, measured from
            // the capture's creation.
            if (System.nanoTime() - capture.started > JOB_NS) {
                throw new IllegalStateException("Actual capture 5s completion processing deadline");
            }
            deadline(); if (!active()) return;
            capture.settled = true;
            if (capture.candidate.shadow) session.shadowCaptured++;
            else session.mainCaptured++;
        } finally {
            for (ByteBuffer buffer : raw) freeRead(buffer);
            delete(capture);
        }
    }

    /**
     * Sequential draws must yield no keys and a permutation that is exactly 0, 1, 2 and so on up
     * to quadCount; returns a message for the first break or null.
     */
    static String finalSequentialOrdinals(GarmentGpuProofComparator.Sort actual,
                                          int quadCount) {
        if (actual.keys().length != 0 || actual.permutation().length != quadCount) {
            return "Native sequential ordinal/key count";
        }
        for (int q = 0; q < quadCount; q++) {
            if (actual.permutation()[q] != q) return "Native sequential quad ordinal " + q;
        }
        return null;
    }

    /**
     * Each 8-byte pair holds a rank int then a quad ordinal int; the ordinal must equal the
     * rebuilt permutation at that slot, lie in the key range, and its rank must equal the policy's
     * descending rank for that quad's key.
     */
    static String finalSortedPairs(ByteBuffer pairs,
                                   GarmentGpuProofComparator.Sort sort, int quadCount,
                                   GarmentGpuSortPolicy policy) {
        for (int i = 0; i < quadCount; i++) {
            int ordinal = pairs.getInt(i * 8 + 4);
            if (ordinal != sort.permutation()[i]) return "Final sorted pair ordinal " + i;
            if (ordinal < 0 || ordinal >= sort.keys().length) {
                return "Final pair out-of-range ordinal " + i;
            }
            if (pairs.getInt(i * 8) != policy.descendingRank(sort.keys()[ordinal], quadCount)) {
                return "Final sorted pair rank " + i;
            }
        }
        return null;
    }

    /**
     * Reports the first slot where the CPU and GPU permutations differ, with both quads' key bits
     * and separations from each side, or identical when every slot matches.
     */
    private static Map<String, Object> sortDifference(
        GarmentGpuProofComparator.Sort cpu, GarmentGpuProofComparator.Sort gpu) {
        for (int i = 0; i < cpu.permutation().length; i++) {
            if (cpu.permutation()[i] != gpu.permutation()[i]) {
                int old = cpu.permutation()[i];
                int now = gpu.permutation()[i];
                return Map.of(
                    "at", i, "oldQuad", old, "gpuQuad", now,
                    "cpuOldKeyBits", Integer.toHexString(Float.floatToRawIntBits(cpu.keys()[old])),
                    "cpuGpuQuadKeyBits", Integer.toHexString(Float.floatToRawIntBits(cpu.keys()[now])),
                    "gpuOldKeyBits", Integer.toHexString(Float.floatToRawIntBits(gpu.keys()[old])),
                    "gpuGpuQuadKeyBits", Integer.toHexString(Float.floatToRawIntBits(gpu.keys()[now])),
                    "cpuSeparation", Double.toString((double) cpu.keys()[old] - cpu.keys()[now]),
                    "gpuSeparation", Double.toString((double) gpu.keys()[old] - gpu.keys()[now]));
            }
        }
        return Map.of("identical", true);
    }

    /**
     * Serialises ints in native byte order and flips the buffer so it is ready for writing.
     */
    static ByteBuffer ints(int[] values) {
        ByteBuffer out = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
        for (int value : values) out.putInt(value);
        return out.flip();
    }
    /**
     * Floats are stored by their raw bit patterns, keeping NaN payloads exactly as they are.
     */
    static ByteBuffer floats(float[] values) {
        ByteBuffer out = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
        for (float value : values) out.putInt(Float.floatToRawIntBits(value));
        return out.flip();
    }

    /**
     * Allocates at least 4 bytes, so a 0-byte request reserves 4; the Copy keeps the requested
     * size, which release turns back into the same 4-byte minimum.
     */
    static Copy allocate(int bytes) {
        int allocation = Math.max(bytes, 4);
        if (bytes < 0 || allocation > GPU_CAP - session.gpuBytes) {
            throw new IllegalStateException("Diagnostic GPU 64MiB cap");
        }
        int name = GL15C.glGenBuffers();
        if (name == 0) throw new IllegalStateException("Null proof buffer");
        session.gpuBytes += allocation;
        // If the data allocation throws, the buffer name and its accounted bytes are given back
        // before rethrowing.
        try {
            GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, name);
            GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, allocation, GL15C.GL_STREAM_READ);
        } catch (RuntimeException | Error failure) {
            GL15C.glDeleteBuffers(name);
            session.gpuBytes -= allocation;
            throw failure;
        }
        return new Copy(name, bytes);
    }
    /**
     * Leaves the new buffer bound to the copy-write target from allocate and copies the source
     * range into it from offset 0.
     */
    static Copy copy(int source, long offset, int bytes) {
        Copy copy = allocate(bytes);
        try {
            GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, source);
            GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER,
                GL31C.GL_COPY_WRITE_BUFFER, offset, 0, bytes);
            return copy;
        } catch (RuntimeException | Error failure) {
            release(copy);
            throw failure;
        }
    }
    /**
     * Restores the prior copy-read binding on every path and undoes the host reservation and
     * native allocation when the readback throws.
     */
    static ByteBuffer read(Copy copy) {
        int prior = GL11C.glGetInteger(GL31C.GL_COPY_READ_BUFFER);
        reserveHost(copy.bytes);
        ByteBuffer out = null;
        try {
            // LWJGL's memAlloc memory is outside the Java heap and must be given back with
            // memFree, which freeRead does.
            out = MemoryUtil.memAlloc(copy.bytes).order(ByteOrder.nativeOrder());
            GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, copy.name);
            GL15C.glGetBufferSubData(GL31C.GL_COPY_READ_BUFFER, 0, out);
            return out;
        } catch (RuntimeException | Error failure) {
            session.hostBytes -= copy.bytes;
            if (out != null) MemoryUtil.memFree(out);
            throw failure;
        } finally {
            GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, prior);
        }
    }
    /**
     * Null-tolerant so that delete can release a buffers array with empty slots.
     */
    static void release(Copy copy) {
        if (copy != null) {
            GL15C.glDeleteBuffers(copy.name);
            session.gpuBytes -= Math.max(copy.bytes, 4);
        }
    }
    /**
     * Subtracts the buffer's remaining size, which equals the reserved size as long as the
     * buffer's position has not been moved.
     */
    static void freeRead(ByteBuffer buffer) {
        if (buffer != null) {
            session.hostBytes -= buffer.remaining();
            MemoryUtil.memFree(buffer);
        }
    }
    /**
     * Safe to call twice: the fence and buffers are zeroed or nulled after release, so disarm's
     * second pass over a settled capture does nothing.
     */
    private static void delete(Capture capture) {
        if (capture.fence != 0) {
            GL32C.glDeleteSync(capture.fence); capture.fence = 0;
        }
        if (capture.buffers != null) {
            for (Copy copy : capture.buffers) release(copy);
            capture.buffers = null;
        }
    }

    /**
     * Negative sizes and requests that would push hostBytes past the literal limit both throw;
     * peakHost keeps the highest total for the receipt.
     */
    static void reserveHost(long bytes) {
        if (bytes < 0 || bytes > 184_549_376L - session.hostBytes) {
            throw new IllegalStateException("Diagnostic host-buffer 192MiB cap");
        }
        session.hostBytes += bytes;
        session.peakHost = Math.max(session.peakHost, session.hostBytes);
    }
    static void unreserveHost(long bytes) { session.hostBytes -= bytes; }
    /**
     * CREATE_NEW makes an existing file with the same name an error, so each artifact name can be
     * written once per evidence directory.
     */
    static void write(String name, ByteBuffer bytes) throws IOException {
        if (bytes.remaining() > EVIDENCE_CAP - session.evidenceBytes) {
            throw new IllegalStateException("Diagnostic evidence 256MiB cap");
        }
        Path path = session.evidence.resolve(name + ".bin");
        try (SeekableByteChannel channel = Files.newByteChannel(path,
            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            // Writes from a duplicate so the caller's buffer position is unchanged for the size
            // and hash that follow.
            ByteBuffer view = bytes.duplicate();
            while (view.hasRemaining()) channel.write(view);
        }
        session.evidenceBytes += bytes.remaining(); session.files.add(Map.of(
            "path", path.toString(), "bytes", bytes.remaining(), "sha256", sha256(bytes)));
    }
    /**
     * Hashes a duplicate so the buffer's position is left as it was.
     */
    private static String sha256(ByteBuffer bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes.duplicate());
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * Adds kind and frame after the caller's fields, replacing any same-named keys; going over 256
     * events or 16,384 JSON bytes ends the proof instead of recording the event.
     */
    static void event(String kind, Map<String, Object> fields) {
        if (session == null) return;
        if (session.events.size() >= 256) { fail("Receipt event 256 cap"); return; }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>(fields);
        out.put("kind", kind);
        out.put("frame", session.frame);
        if (new Gson().toJson(out).getBytes(StandardCharsets.UTF_8).length > 16_384) {
            fail("Receipt event 16KiB cap");
            return;
        }
        session.events.add(out);
    }
    /**
     * Only the first reason is kept; every later failure is dropped.
     */
    static void fail(String reason) {
        if (session != null && session.failure == null) {
            session.failure = reason;
            session.terminal = true;
        }
    }
    /**
     * Ends the proof when 60 seconds have passed since the session was created and it is still not
     * terminal.
     */
    private static void deadline() {
        if (active() && System.nanoTime() - session.started > CONTROLLER_NS) {
            fail("60s controller deadline: missing natural complete main/shadow or corpus coverage");
        }
    }
    /**
     * Compares the context, capabilities, render device and level captured when the session was
     * created with the current ones, by identity.
     */
    private static void requireOwner() {
        if (session.context != GLFW.glfwGetCurrentContext()
            || session.capabilities != GL.getCapabilities()
            || session.device != RenderSystem.getDevice()
            || session.level != Minecraft.getInstance().level) {
            throw new IllegalStateException("Garment proof GL/device/level owner changed");
        }
    }
    /**
     * Reads at most one byte past the limit so an oversized marker is told apart from one of
     * exactly 65,536 bytes.
     */
    private static byte[] marker(Path root) throws IOException {
        try (InputStream input = Files.newInputStream(root.resolve(
            ".bleachcraft-fightperf-qa"))) {
            byte[] bytes = input.readNBytes(65537);
            if (bytes.length > 65536) throw new IOException("Oversized proof ownership marker");
            return bytes;
        }
    }
    /**
     * The root must still be a real directory, not a symlink, resolve to itself, keep the identity
     * read at arm, and hold a marker whose digest has not changed.
     */
    private static void verifyOwnership() {
        try {
            Object rootIdentity = GarmentGpuProofRootIdentity.read(session.root);
            if (!Files.isDirectory(session.root, LinkOption.NOFOLLOW_LINKS)
                || !session.root.toRealPath().equals(session.root)
                || !Objects.equals(session.rootIdentity, rootIdentity)
                || !session.markerHash.equals(
                    GarmentGpuPrograms.digest(marker(session.root)))) {
                throw new IllegalStateException("Proof owned root/marker identity changed");
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Proof ownership became unavailable", failure);
        }
    }
    /**
     * String.valueOf turns a null message into the text null; the message is cut to 2,048
     * characters.
     */
    private static String diagnostic(Throwable failure) {
        String message = String.valueOf(failure.getMessage());
        return failure.getClass().getSimpleName() + ": "
            + message.substring(0, Math.min(2048, message.length()));
    }

    /**
     * Compares the current program, buffer bindings and each saved shader-storage binding's
     * buffer, start and size with the saved state; a mismatch or a pending GL error is recorded as
     * a failure rather than thrown.
     */
    static void verifyRestored(GarmentGpuBackend.State saved) {
        boolean match = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM) == saved.program
            && GL11C.glGetInteger(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING) == saved.storage
            && GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING) == saved.array
            && GL11C.glGetInteger(GL31C.GL_UNIFORM_BUFFER_BINDING) == saved.uniform
            && GL11C.glGetInteger(GL31C.GL_COPY_READ_BUFFER) == saved.copyRead
            && GL11C.glGetInteger(GL31C.GL_COPY_WRITE_BUFFER) == saved.copyWrite;
        for (int i = 0; i < saved.buffers.length; i++) {
            match &= GL30C.glGetIntegeri(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING, i)
                    == saved.buffers[i]
                && GL32C.glGetInteger64i(GL43C.GL_SHADER_STORAGE_BUFFER_START, i)
                    == saved.starts[i]
                && GL32C.glGetInteger64i(GL43C.GL_SHADER_STORAGE_BUFFER_SIZE, i)
                    == saved.sizes[i];
        }
        if (!match) fail("Proof raw GL state restoration mismatch");
        if (GL11C.glGetError() != GL11C.GL_NO_ERROR) fail("Proof raw GL state/error failure");
    }

    /**
     * Builds the final receipt and clears the static state, so arm may run again; cleanup of GL
     * objects happens only while the same context, capabilities and device are current.
     */
    public static Map<String, Object> disarm(String reason) {
        if (session == null) {
            return Map.of("schema", "garment-runtime-proof-1",
                "requested", REQUESTED, "armed", false,
                "complete", false, "coverageComplete", false);
        }
        // Disarming before completion turns the session into a failure, so a report is never
        // complete without either success or a recorded reason.
        if (!session.terminal) fail("Disarmed before numeric coverage closure: " + reason);
        boolean owned = session.context == GLFW.glfwGetCurrentContext()
            && session.capabilities == GL.getCapabilities()
            && session.device == RenderSystem.getDevice();
        if (owned) {
            try (GarmentGpuBackend.State ignored = new GarmentGpuBackend.State()) {
                if (session.corpus != null) {
                    session.corpus.close();
                }
                for (Capture capture : session.captures) delete(capture);
            } catch (RuntimeException failure) {
                fail("Proof cleanup failed: " + diagnostic(failure));
            }
            // After cleanup every proof buffer must be released, which shows as gpuBytes back at
            // zero, and no GL error may be pending.
            if (session.gpuBytes != 0 || GL11C.glGetError() != GL11C.GL_NO_ERROR) {
                fail("Proof cleanup retained buffers or GL error");
            }
        } else {
            fail("Proof cleanup GL owner unavailable; names quarantined until context destruction");
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("schema", "garment-runtime-proof-1");
        out.put("requested", REQUESTED);
        out.put("armed", true);
        out.put("session", session.name);
        out.put("world", session.world);
        out.put("profile", session.profile);
        out.put("complete", session.terminal);
        out.put("failure", session.failure);
        out.put("reason", reason);
        out.put("mainCaptured", session.mainCaptured);
        out.put("shadowCaptured", session.shadowCaptured);
        out.put("corpusCompleted", session.corpus == null ? 0 : session.corpus.completed());
        // Coverage is complete only with no failure, one main capture, one shadow capture under
        // SOLAS or none under OFF, and 44 completed corpus jobs.
        out.put("coverageComplete", session.failure == null && session.mainCaptured == 1
            && session.shadowCaptured == (session.profile.equals("SOLAS") ? 1 : 0)
            && session.corpus != null && session.corpus.completed() == 44);
        // Marks the run as excluded from measurements in every case, whatever the proof outcome.
        out.put("measurementValid", false);
        out.put("exclusion", "EXCLUDED_ALL_WINDOWS");
        out.put("events", List.copyOf(session.events));
        out.put("artifacts", List.copyOf(session.files));
        out.put("limits", Map.of("actualCaptures", 2, "corpusJobs", 44,
            "controllerSeconds", 60, "jobSeconds", 5,
            "gpuBytes", GPU_CAP, "hostBufferBytes", HOST_CAP,
            "evidenceBytes", EVIDENCE_CAP, "events", 256, "eventBytes", 16_384,
            "admissionReasonSnapshots",
            2 * GarmentGpuProof.AdmissionRefusal.values().length));
        out.put("remainingGpuBytes", session.gpuBytes);
        out.put("peakAccountedHostBufferBytes", session.peakHost);
        out.put("originalCandidateObservations", Map.of(
            "main", session.mainCandidateObservations,
            "shadow", session.shadowCandidateObservations,
            "scope", "pre-admission actual plain wardrobe encounters; CPU shadow is not GPU proof"));
        out.put("unproved", List.of(
            "ordinary main/shadow images", "pixel/depth/attachment fidelity",
            "FPS/performance goal", "alternate FMA/offset2/byte-swap policies"));
        session = null; executing = null; return out;
    }

    /**
     * name is the GL buffer name; bytes is the requested size, which may be less than the 4-byte
     * minimum actually allocated.
     */
    record Copy(int name, int bytes) {}
    /**
     * Mutable state for one arm-to-disarm run; the device, capabilities, level, context and start
     * time are captured at construction and used for the ownership and deadline checks.
     */
    private static final class Session {
    final String name, world, profile, markerHash; final Path root, evidence;
    final Set<UUID> actors; final Object rootIdentity, device = RenderSystem.getDevice();
    final Object capabilities = GL.getCapabilities(), level = Minecraft.getInstance().level;
    final long context = GLFW.glfwGetCurrentContext(), started = System.nanoTime();
    /**
     * Keyed by draw object identity, so equal but distinct draw objects never share a candidate.
     */
    final Map<Object, Candidate> candidates =
        new IdentityHashMap<>();
    final List<Capture> captures = new ArrayList<>(2); final List<Map<String, Object>> events = new ArrayList<>(), files = new ArrayList<>();
    final AdmissionRefusals admissionRefusals = new AdmissionRefusals();
    long frame, gpuBytes, hostBytes, peakHost, evidenceBytes;
    long mainCandidateObservations, shadowCandidateObservations;
    boolean terminal, mainChosen, shadowChosen;
    String failure; int mainCaptured, shadowCaptured;
    GarmentGpuProofCorpus corpus;

    Session(String name, String world, Path root, Set<UUID> actors,
            String profile, Path evidence, String markerHash) throws IOException {
        this.name = name; this.world = world; this.root = root; this.actors = actors;
        this.profile = profile; this.evidence = evidence; this.markerHash = markerHash;
        this.rootIdentity = GarmentGpuProofRootIdentity.read(root);
    }
}
    /**
     * Per-candidate oracle store tied to one session object; release empties it and marks it so
     * later use throws or is ignored.
     */
    static final class DescriptorOracles {
        private final Object epoch; final Set<UUID> actors = new HashSet<>();
        final Map<GarmentGpuTopology.Captured, GarmentGpuProofOracle.Emitted> oracles =
            new IdentityHashMap<>();
        private long bytes; private boolean released;
        DescriptorOracles(Object epoch) { this.epoch = Objects.requireNonNull(epoch); }
        /**
         * True only for the exact session object it was made with, and only until release.
         */
        boolean observes(Object current) { return !released && epoch == current; }
        void check(GarmentGpuTopology.Captured captured, int size) {
            if (released || oracles.containsKey(captured)) {
                throw new IllegalStateException("Released/repeated descriptor oracle");
            }
            // At most 2,048 descriptors and 16 MiB of oracle bytes per candidate; the subtraction
            // keeps the comparison from overflowing.
            if (oracles.size() >= 2048 || size > (16L << 20) - bytes) {
                throw new IllegalStateException("Oracle descriptor byte/count cap");
            }
        }
        void record(GarmentGpuTopology.Captured captured, VertexFormat format,
                    GarmentGpuEmissionEncoding.IrisIds ids, UUID fixtureActor) {
            // Re-checks the size and cap itself, so the store stays consistent even if a caller
            // skips check.
            int size = Math.multiplyExact(captured.topology().vertices().size(),
                format.getVertexSize());
            check(captured, size);
            oracles.put(captured, GarmentGpuProofOracle.emit(captured, format, ids));
            bytes += size;
            if (fixtureActor != null) actors.add(fixtureActor);
        }
        /**
         * Builds the expected vertex image for a plan: segments must be contiguous from vertex 0,
         * CPU slices copy their own bytes and each GPU range copies its whole oracle. E.g. stride
         * 36 with CPU(first 0, count 4) and GPU(first 4, count 6) fills bytes 0 to 143 and 144 to
         * 359 of a 360-byte image.
         */
        byte[] reference(GarmentGpuDrawPlan plan) {
            if (released) throw new IllegalStateException("Released descriptor oracles");
            byte[] dst = new byte[plan.vertexBytes()];
            int vertex = 0, gpuRanges = 0;
            for (GarmentGpuDrawPlan.Segment segment : plan.segments()) {
                if (segment.firstVertex() != vertex) {
                    throw new IllegalStateException("Missing original chronology");
                }
                int offset = segment.firstVertex() * plan.vertexStride(),
                    length = segment.vertexCount() * plan.vertexStride();
                if (segment instanceof GarmentGpuDrawPlan.CpuSlice cpu) {
                    // Absolute get copies into dst without moving the slice buffer's position.
                    cpu.bytes().get(dst, offset, length);
                } else {
                    GarmentGpuDrawPlan.GpuRange range = (GarmentGpuDrawPlan.GpuRange) segment;
                    GarmentGpuProofOracle.Emitted oracle = oracles.get(range.descriptor());
                    if (oracle == null) {
                        throw new IllegalStateException(
                            "Missing original descriptor oracle at vertex " + vertex);
                    }
                    if (oracle.bytes().length != length) {
                        throw new IllegalStateException(
                            "Original descriptor oracle byte length mismatch at vertex " + vertex);
                    }
                    // A GPU range must start at its descriptor's first vertex, since the oracle is
                    // copied from its start.
                    if (range.descriptorFirstVertex() != 0) {
                        throw new IllegalStateException(
                            "Split original descriptor oracle at vertex " + vertex);
                    }
                    System.arraycopy(oracle.bytes(), 0, dst, offset, length);
                    gpuRanges++;
                }
                vertex += segment.vertexCount();
            }
            // The number of GPU ranges must equal the number of recorded oracles and the segments
            // must cover every vertex of the plan.
            if (gpuRanges != oracles.size() || vertex != plan.vertexCount()) {
                throw new IllegalStateException("Incomplete oracle chronology");
            }
            return dst;
        }
        /**
         * Returns the oracle bytes that were accounted so the caller can subtract them, then
         * clears both maps and blocks further use.
         */
        long release() {
            long out = bytes; bytes = 0; released = true; oracles.clear(); actors.clear(); return out;
        }
    }
    /**
     * One original draw being followed; actors and oracles are the same collections as the
     * descriptor store's, so release also empties them.
     */
    static final class Candidate {
        final Session owner; final Object draw; final DescriptorOracles descriptors;
        final Set<UUID> actors;
        final Map<GarmentGpuTopology.Captured, GarmentGpuProofOracle.Emitted> oracles;
        PreparedRenderType prepared; RenderType material;
        VertexFormat format;
        boolean shadow; long referenceBytes; GarmentGpuDrawPlan plan; VertexSorting sorting;
        byte[] reference; GarmentGpuProofComparator.Sort sort; Capture capture;
        Candidate(Session owner, Object draw) {
            this.owner = owner; this.draw = draw; this.descriptors = new DescriptorOracles(owner);
            this.actors = descriptors.actors; this.oracles = descriptors.oracles;
        }
    }
    /**
     * GPU snapshot and progress of one selected draw: buffers hold the five copies in dispatched's
     * order, and the flags track the native call, fence and settlement that poll and settle rely
     * on.
     */
    private static final class Capture {
        final Candidate candidate; final GarmentGpuBackend.Request request;
        final GarmentGpuSkinEncoding.Packet skin; final GarmentGpuEmissionEncoding.Packet emission;
        final GarmentGpuBackend.Output output;
        final List<GarmentGpuSkinLease.Value> expected;
        final int[] flags; final long started = System.nanoTime();
        Copy[] buffers; int sourceVertices, sourceIndices, nativeCalls, width, height;
        IndexType indexType;
        long fence; boolean nativeGlReturned, nativeReturned, settled;
        Capture(Candidate candidate, GarmentGpuBackend.Request request,
                GarmentGpuSkinEncoding.Packet skin, GarmentGpuEmissionEncoding.Packet emission,
                GarmentGpuBackend.Output output,
                List<GarmentGpuSkinLease.Value> expected, int[] flags) {
            this.candidate = candidate;
            this.request = request; this.skin = skin; this.emission = emission;
            this.output = output;
            this.expected = expected; this.flags = flags;
        }
    }
}
