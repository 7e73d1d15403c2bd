package net.mcreator.bleachcraft.client.kido.aim;

import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.mcreator.bleachcraft.client.ShoulderAim;
import net.mcreator.bleachcraft.client.hotbar.BattleHotbarClientState;
import net.mcreator.bleachcraft.client.telegraph.GroundMesh;
import net.mcreator.bleachcraft.network.KidoCuePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Client half of kido aiming. While an aim key is held over a spell, the ground under the
 * spell's cast zone is draped with a {@link GroundMesh}; releasing the key or a matching cue
 * from the server disarms it.
 */
public final class KidoAimClient {

    /**
     * Colours are packed ARGB, so the fill is mostly transparent and the edge nearly opaque.
     */
    private static final int FILL = 0x47FF1E1E;
    private static final int EDGE = 0xD8FF3A2A;
    private static final double EDGE_WIDTH = 0.28;
    private static final double MIN_CELL = 0.75;
    private static final double SAMPLE_ABOVE = 1.5;
    private static final int MAX_CELLS = 26;
    private static final int RING_SEGMENTS = 64;

    /**
     * -1 means no aim key is armed; spell and level are set together with slot and cleared
     * together by cancel().
     */
    private static int slot = -1;
    private static String spell;
    private static ClientLevel level;
    private static final GroundMesh MESH = new GroundMesh();

    private KidoAimClient() {
    }

    /** The local player pressed an aim key over the equipped {@code spellId}. */
    public static void press(LocalPlayer player, int slot1to9, String spellId) {
        Minecraft mc = Minecraft.getInstance();
        if (player == null || mc.level == null) return;
        KidoAim.Spec spec = KidoAim.spec(spellId);
        if (spec == null) return;
        // A slot still cooling down cannot arm, so no zone shows for a spell that cannot be cast
        // yet.
        if (BattleHotbarClientState.remainingTicks(slot1to9) > 0) return;
        slot = slot1to9;
        spell = spellId;
        level = mc.level;
        rebuild(player, 1.0F);
    }

    /** The key was freed. */
    public static void release(int slot1to9) {
        // Only the key that armed the aim disarms it, so letting go of some other slot's key
        // leaves the zone up.
        if (slot1to9 == slot) cancel();
    }

    /** Disarm. */
    public static void cancel() {
        slot = -1;
        spell = null;
        level = null;
        MESH.reset();
    }

    /** A cue for the local player's cast arrived -- disarm only the armed spell. */
    public static void onCue(KidoCuePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (payload == null || mc.player == null) return;
        // Cues for other casters, or arriving while nothing is armed, are ignored.
        if (payload.casterId() != mc.player.getId() || spell == null) return;
        if (payload.kind() == 4 || payload.kind() == 1) {
            // A cue for a different spell leaves the current aim armed.
            if (spell.equals(payload.spell())) cancel();
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (spell == null) return;
        // A level change (dimension switch or reconnect) disarms, because the mesh was sampled
        // against the old level.
        if (mc.level == null || mc.player == null || mc.level != level) {
            cancel();
            return;
        }
        rebuild(mc.player, 1.0F);
    }

    private static void rebuild(LocalPlayer player, float partial) {
        // The spec is looked up again on each rebuild, and the aim disarms once the spell id no
        // longer resolves.
        KidoAim.Spec spec = KidoAim.spec(spell);
        if (spec == null) {
            cancel();
            return;
        }
        Vec3 look = ShoulderAim.look(player, partial);
        Vec3 eye = player.getEyePosition(partial);
        KidoAim.Aim aim = KidoAim.resolve(player.level(), player, player.position(), eye, look, spec);
        KidoAim.Zone zone = KidoAim.zone(spec, aim);

        // Ground is sampled from SAMPLE_ABOVE blocks over the zone centre, so the mesh can follow
        // terrain slightly above the caster.
        MESH.begin(player.level(), player, zone.centre(), SAMPLE_ABOVE);
        if (zone.round()) {
            MESH.circle(zone.radius(), FILL, EDGE, EDGE_WIDTH, MIN_CELL, MAX_CELLS, RING_SEGMENTS);
        } else {
            MESH.rect(zone.halfLength(), zone.halfWidth(), zone.yaw(), FILL, EDGE, EDGE_WIDTH,
                    MIN_CELL, MAX_CELLS);
        }
    }

    /** Whether a zone is draped this frame. */
    public static boolean showing() {
        Minecraft mc = Minecraft.getInstance();
        // The zone counts as showing only if the mesh produced quads and the level is still the
        // one it was built for.
        return spell != null && MESH.quads() > 0 && mc.level != null && mc.level == level;
    }

    /** Emit the draped zone. */
    public static void emit() {
        if (!showing()) return;
        MESH.emitZone();
    }
}
