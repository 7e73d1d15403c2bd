/*
 * Holds, per player, the latest melee attack animation sent from the server and triggers the
 * matching client visual effects when a new one arrives. Incoming payloads pass through Store,
 * which validates them and rejects stale or repeated tokens. Only an accepted, non-cancel payload
 * reaches the effect dispatch in accept. Other code reads the current Action by player id and can
 * test a combo displacement against its root-motion clip. All state belongs to the current client
 * level and is wiped when that level object changes.
 */
package net.mcreator.bleachcraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraShukeiSlashClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraShukeiSlashMotion;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.network.MeleeCombatStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class MeleeCombatClient {
    /**
     * level records which client level STATE belongs to, and ensureLevel compares it by identity.
     */
    private static final Store STATE=new Store(); private static ClientLevel level;
    private MeleeCombatClient(){}
    public record Action(String name,long startGameTime,int durationTicks,double speed,long token){}
    /**
     * With no level loaded, the payload is dropped before Store sees it, so its token is not
     * recorded. Each effect client below is checked in turn, and more than one may fire for the
     * same name.
     */
    public static void accept(MeleeCombatStatePayload payload){ensureLevel();if(level==null||!STATE.accept(payload))return;
        int shukeiStroke=net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalsClient.strokeOf(payload.name());
        if(shukeiStroke>=0){Entity petalCaster=caster(payload.playerId());if(petalCaster!=null)
            net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalsClient.stroke(petalCaster,shukeiStroke,payload.startGameTime()+3L);}
        if(net.mcreator.bleachcraft.combat.melee.KatanaMelee.isAnySlash(payload.name()))
            net.mcreator.bleachcraft.client.vfx.KatanaMeleeVfxClient.swing(payload.playerId(),payload.name(),payload.startGameTime());
        if(net.mcreator.bleachcraft.client.vfx.ZangetsuVfxClient.hasCues(payload.name()))
            net.mcreator.bleachcraft.client.vfx.ZangetsuVfxClient.play(payload.playerId(),payload.name(),payload.startGameTime());
        if(net.mcreator.bleachcraft.client.vfx.TiburonMovesClient.swingOf(payload.name())>=0)
            net.mcreator.bleachcraft.client.vfx.TiburonMovesClient.swing(payload.playerId(),payload.name(),payload.startGameTime());
        if(net.mcreator.bleachcraft.client.vfx.LosLobosMovesClient.swingOf(payload.name())>=0)
            net.mcreator.bleachcraft.client.vfx.LosLobosMovesClient.swing(payload.playerId(),payload.name(),payload.startGameTime());
        int slash=SenbonzakuraShukeiSlashMotion.strokeOf(payload.name());
        if(slash>=0){Entity slashCaster=caster(payload.playerId());if(slashCaster!=null)
            SenbonzakuraShukeiSlashClient.stroke(slashCaster,slash,payload.startGameTime());}
    }

    /** Resolves the caster: player first, humanoid puppet fallback. */
    private static Entity caster(UUID id){Player p=level.getPlayerByUUID(id);if(p!=null)return p;
        // A puppet is found by UUID, then its live entity is fetched from the level by numeric id.
        // A puppet absent from this level yields null.
        net.minecraft.client.player.AbstractClientPlayer pp=net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets.byUuid(id);
        return pp==null?null:level.getEntity(pp.getId());}
    public static Action action(UUID playerId){ensureLevel();return level==null?null:STATE.action(playerId,level.getGameTime());}
    /** The client accepts only known attack animation names. */
    public static boolean supportedAnimation(String name){
        // Example: shikai_combo_3 and shikai_combo_3_to_idle pass but shikai_combo_6 does not.
        // Other names must be known to MeleeProfiles or have a parried set in KatanaMelee.
        return name!=null && (MeleeProfiles.isSupportedAnimation(name) || MeleeProfiles.isNpcAnimation(name)
                || name.matches("shikai_combo_[1-5]")
                || name.matches("shikai_combo_[1-5]_to_(katana_idle|idle|fresh_walk|fresh_run)")
                || KatanaMelee.parriedSet(name)!=null);
    }
    public static void clear(UUID playerId){STATE.clear(playerId);}
    /**
     * Setting level to null makes the next ensureLevel call clear the store again and adopt the
     * live level.
     */
    public static void clearAll(){STATE.clear();level=null;}
    /** Whether an observed displacement fits the combo's root-motion increments around this tick. */
    public static boolean smoothRootIncrement(Action action,long tick,Vec3 delta){
        // Only plain combo names qualify. A non-finite displacement, or one with squared length
        // under 1e-12, is rejected.
        if(action==null||!action.name().matches("shikai_combo_[1-5]")||delta==null||!Double.isFinite(delta.lengthSqr())||delta.lengthSqr()<1.0E-12)return false;
        // Ticks up to three past the clip's duration are still checked.
        long local=tick-action.startGameTime();if(local<0||local>action.durationTicks()+3)return false;
        net.mcreator.bleachcraft.combat.melee.ZanpakutoRootMotion.Clip clip=net.mcreator.bleachcraft.combat.melee.ZanpakutoRootMotion.get(action.name());
        if(clip==null)return false;double horizontal=0.0,min=0.0,max=0.0;
        // Scans clip ticks local-3 to local+3, clamped to 1..duration, and each increment k spans
        // seconds (k-1)/20 to k/20. Example: start 100, tick 105 and duration 20 give local 5 and
        // k from 2 to 8. The bounds are the largest horizontal step and the lowest and highest
        // vertical step, with 0 always inside the vertical range.
        for(long k=Math.max(1L,local-3);k<=Math.min(action.durationTicks(),local+3);k++){
            net.mcreator.bleachcraft.combat.melee.ZanpakutoRootMotion.Vector v=clip.increment((k-1L)/20.0,k/20.0,0.0);
            horizontal=Math.max(horizontal,Math.hypot(v.x(),v.z()));min=Math.min(min,v.y());max=Math.max(max,v.y());}
        // The 1e-5 margin absorbs floating-point rounding.
        return delta.horizontalDistance()<=horizontal+1.0E-5 && delta.y>=min-1.0E-5 && delta.y<=max+1.0E-5;
    }
    private static void ensureLevel(){ClientLevel current=Minecraft.getInstance().level;if(current!=level){STATE.clear();level=current;}}

    /** Per-player action and token memory. */
    static final class Store {
        private final Map<UUID,Action> actions=new HashMap<>();
        private final Map<UUID,Long> tokens=new HashMap<>();

        boolean accept(MeleeCombatStatePayload p){
            if(p.playerId()==null||p.name()==null)return false;
            // An empty name is a cancel. It skips validation but must still carry a newer token.
            boolean cancel=p.name().isEmpty();
            // Duration must be 1 to 1200 ticks, and speed must be finite, above 0 and at most 100.
            if(!cancel && (!MeleeCombatClient.supportedAnimation(p.name()) || p.durationTicks()<=0 || p.durationTicks()>1200 || !Double.isFinite(p.speed()) || p.speed()<=0 || p.speed()>100))return false;
            // Tokens must rise strictly per player, so an equal or lower token is ignored. A
            // player's first token is compared with Long.MIN_VALUE, so any other value passes.
            if(p.token()<=tokens.getOrDefault(p.playerId(),Long.MIN_VALUE))return false;
            tokens.put(p.playerId(),p.token());
            if(cancel)actions.remove(p.playerId());
            else actions.put(p.playerId(),new Action(p.name(),p.startGameTime(),p.durationTicks(),p.speed(),p.token()));
            // A cancel returns false, so accept triggers no effects.
            return !cancel;
        }
        Action action(UUID playerId,long tick){
            Action current=actions.get(playerId);
            // An action whose start tick is still ahead is hidden but kept.
            if(current==null||tick<current.startGameTime())return null;
            // Katana combos stay active for a recovery window after their duration.
            int combo=current.name().matches("shikai_combo_[1-5]")?24:0;
            // Example: a combo starting at 100 with duration 20 stays active through tick 143 and
            // is removed at 144. Other actions with those numbers end at tick 120.
            if(tick-current.startGameTime()>=current.durationTicks()+combo){actions.remove(playerId);return null;}
            return current;
        }
        /**
         * Forgetting the token as well means the next payload for this player is accepted whatever
         * its token.
         */
        void clear(UUID playerId){actions.remove(playerId);tokens.remove(playerId);}
        void clear(){actions.clear();tokens.clear();}
    }
}
