/*
 * Runs an opt-in client audit, switched on by the bleachcraft.zanpakutoNetworkAudit system
 * property, that follows a server-driven fixture and writes a JSON report. Each client tick lazily
 * creates one Run and advances it. The victim client sends guard and attack inputs and holds
 * movement keys, while the observer client aims its camera at the victim and takes screenshots.
 * Render hooks feed bone evidence and a root-correction counter into the shared active Run. When
 * the server reports done, tick checks the evidence and finish writes the report, and any failure
 * stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.network.MeleeCombatInputPayload;
import net.mcreator.bleachcraft.network.WeaponGuardInputPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * renderFailure keeps the first exception from render-side observation, because observePlayer
 * returns early once it is set; the next tick rethrows it so the run fails.
 */
@EventBusSubscriber(modid="bleachcraft",value=Dist.CLIENT)
public final class ZanpakutoClientAudit{private static final boolean ENABLED=Boolean.getBoolean("bleachcraft.zanpakutoNetworkAudit");private static Run active;private static Throwable renderFailure;private ZanpakutoClientAudit(){}

/**
 * The counter only grows while a run is active and unfinished, and the victim client requires it
 * to be positive when the phase reaches done.
 */
public static void observeRootCorrection(){if(ENABLED&&active!=null&&!active.finished)active.rootCorrections++;}

/**
 * Any throwable from creating or ticking the run goes to finish, which records the failure and
 * stops the client. If the Run constructor threw, active stays null, so the error is only logged
 * and the client stops directly.
 */
@SubscribeEvent public static void tick(ClientTickEvent.Post e){if(!ENABLED)return;var mc=Minecraft.getInstance();try{if(active==null)active=new Run();active.tick(mc);}catch(Throwable x){if(active!=null)active.finish(mc,x);else{BleachcraftMod.LOGGER.error("Zanpakuto QA initialization",x);mc.stop();}}}

/**
 * Frames are recorded only for the player named ZanpakutoVictim, keyed "phase:clip", with clip
 * "locomotion" when no action is playing. Each of the five bones must exist and be finite, or
 * orElseThrow throws. lastSeconds turns ticks into seconds at 20 ticks each: an action started at
 * tick 100 and seen at 130 gives 1.5. Exceptions are stored rather than thrown into rendering.
 */
public static void observePlayer(UUID id,BoneSnapshots bones,HumanoidWeaponAnimations.Input input,double gameTime){if(!ENABLED||active==null||active.finished||renderFailure!=null)return;try{var mc=Minecraft.getInstance();if(mc.level==null)return;var p=mc.level.getPlayerByUUID(id);if(p==null||!p.getScoreboardName().equals("ZanpakutoVictim"))return;var clip=input.action()==null?"locomotion":input.action().name();var f=active.frames.computeIfAbsent(active.phase+":"+clip,k->new Evidence());f.frames++;for(var name:List.of("biped","bipedRightArm","bipedLeftArm","bipedRightLeg","bipedLeftLeg")){var b=bones.get(name).orElseThrow();require(Float.isFinite(b.getRotX())&&Float.isFinite(b.getRotY())&&Float.isFinite(b.getRotZ())&&Float.isFinite(b.getTranslateY()),"Nonfinite bone "+name);}var leg=bones.get("bipedRightLeg").orElseThrow();f.minLeg=Math.min(f.minLeg,leg.getRotX());f.maxLeg=Math.max(f.maxLeg,leg.getRotX());if(input.action()!=null)f.lastSeconds=Math.max(0,gameTime-input.action().startTick())/20;}catch(Throwable x){renderFailure=x;}}

/**
 * The bounds 100 and -100 make the first right-leg rotation replace both. The done check counts
 * legs as moving when maxLeg minus minLeg exceeds 0.1.
 */
private static final class Evidence{int frames;double minLeg=100,maxLeg=-100;double lastSeconds;}

/**
 * tick times out after 900 seconds, with 900_000_000_000 nanoseconds measured from wall, and does
 * nothing until the connection matches the expected endpoint and name. The victim client sends
 * attack input on every tick from age 6 to 147 of combo phases. The observer waits until the phase
 * is older than 12 ticks, or, for combo attacks, until 4 ticks after the action started (12 for
 * combo 6). pending allows only one screenshot in flight, and each capture key is shot once. After
 * finish, tick only releases keys, and it stops a passed client once it is disconnected.
 */
private static final class Run{final String name=System.getProperty("bleachcraft.zanpakutoNetworkName","");final String endpoint=System.getProperty("bleachcraft.zanpakutoNetworkEndpoint","");final Path output=Path.of(System.getProperty("bleachcraft.zanpakutoNetworkOutput",""));final Map<String,Evidence>frames=new LinkedHashMap<>();final Map<String,String>screenshots=new LinkedHashMap<>();final long wall=System.nanoTime();String phase="waiting";boolean finished,passed;boolean pending,guard;int inputCount,rootCorrections;
Run()throws Exception{require(endpoint.matches("127\\.0\\.0\\.1:[0-9]{4,5}")&&Set.of("ZanpakutoVictim","ZanObserver").contains(name),"Unexpected QA endpoint/identity");require(Files.readString(Path.of(System.getProperty("bleachcraft.zanpakutoNetworkMarker"))).trim().equals("BleachCraft isolated Zanpakuto network audit v1"),"Wrong QA marker");Files.createDirectories(output.resolve("screenshots"));}

// The server publishes its fixture state in the victim's custom name as "Zanpakuto QA|phase|phaseStartTick".
void tick(Minecraft mc)throws Exception{if(finished){release(mc);if(passed&&mc.getConnection()==null)mc.stop();return;}require(System.nanoTime()-wall<900_000_000_000L,"Client audit timeout");if(renderFailure!=null)throw new IllegalStateException("Render fixture failed",renderFailure);if(mc.level==null||mc.player==null||mc.getCurrentServer()==null)return;require(endpoint.equals(mc.getCurrentServer().ip)&&name.equals(mc.player.getScoreboardName()),"Unexpected connection");mc.gui.setScreen(null);mc.options.pauseOnLostFocus=false;release(mc);var actor=(AbstractClientPlayer)mc.level.players().stream().filter(p->p.getScoreboardName().equals("ZanpakutoVictim")).findFirst().orElse(null);if(actor==null||actor.getCustomName()==null)return;var marker=actor.getCustomName().getString().split("\\|",-1);if(marker.length!=3||!marker[0].equals("Zanpakuto QA"))return;phase=marker[1];long age=mc.level.getGameTime()-Long.parseLong(marker[2]);if(phase.equals("failed"))throw new IllegalStateException("Server fixture failed");if(phase.equals("done")){if(name.equals("ZanObserver")){for(int i=1;i<=7;i++){var clip="shikai_combo_"+i;require(frames.entrySet().stream().anyMatch(e->e.getKey().equals("combo_idle:"+clip)&&e.getValue().frames>=3),"Missing rendered attack "+clip);}require(frames.entrySet().stream().anyMatch(e->e.getKey().startsWith("combo_walk:")&&e.getValue().maxLeg-e.getValue().minLeg>0.1),"No moving legs during melee");for(int i=1;i<=7;i++)for(var dest:List.of("katana_idle","idle","fresh_walk","fresh_run")){var key="recovery_"+i+"_"+dest+":shikai_combo_"+i+"_to_"+dest;var prefix="recovery_"+i+"_"+dest+":shikai_combo_"+i+"_to_";require(frames.entrySet().stream().anyMatch(e->e.getKey().startsWith(prefix)&&e.getValue().frames>=3),"Recovery never rendered "+key);}}if(name.equals("ZanpakutoVictim"))require(rootCorrections>0,"Native root interpolation hook never applied");finish(mc,null);return;}if(name.equals("ZanpakutoVictim")){mc.player.setYRot(0);mc.player.setXRot(0);boolean requestedGuard=phase.equals("guard_walk");if(requestedGuard!=guard){ClientPacketDistributor.sendToServer(new WeaponGuardInputPayload(requestedGuard));guard=requestedGuard;}if(phase.startsWith("combo_")&&age>=6&&age<148){ClientPacketDistributor.sendToServer(new MeleeCombatInputPayload(true));inputCount++;}if(phase.equals("baseline_walk")||phase.equals("combo_walk")||phase.equals("guard_walk")||phase.endsWith("fresh_walk"))mc.options.keyRight.setDown(true);if(phase.equals("combo_sprint")||phase.endsWith("fresh_run")){mc.options.keyUp.setDown(true);mc.options.keySprint.setDown(true);}}else{mc.player.setPos(actor.position().add(4.2,2.0,5.2));mc.player.setDeltaMovement(Vec3.ZERO);var look=actor.position().add(0,1.3,0).subtract(mc.player.getEyePosition());mc.player.setYRot((float)Math.toDegrees(Math.atan2(-look.x,look.z)));mc.player.setXRot((float)-Math.toDegrees(Math.atan2(look.y,look.horizontalDistance())));var action=MeleeCombatClient.action(actor.getUUID());var captureKey=phase;boolean poseReady=age>12;if(phase.startsWith("combo_")&&action!=null&&action.name().matches("shikai_combo_[1-7]")){captureKey=captureKey+"_"+action.name();poseReady=mc.level.getGameTime()-action.startGameTime()>=(action.name().endsWith("_6")?12:4);}if(poseReady&&!pending&&!screenshots.containsKey(captureKey)){pending=true;var capture=captureKey;Screenshot.grab(output.toFile(),capture+".png",mc.gameRenderer.mainRenderTarget(),1,m->mc.execute(()->{screenshots.put(capture,output.resolve("screenshots").resolve(capture+".png").toString());pending=false;}));}}}

/**
 * finished makes repeat calls no-ops, and passed is true only without a throwable. A report write
 * error is only logged and leaves the status unchanged. A failed run stops at once.
 */
void finish(Minecraft mc,Throwable x){if(finished)return;finished=true;passed=x==null;release(mc);LinkedHashMap<String,Object>report=new LinkedHashMap<>();report.put("status",passed?"passed":"failed");report.put("name",name);report.put("phase",phase);report.put("frames",frames);report.put("screenshots",screenshots);report.put("attack_intents",inputCount);report.put("interpolated_root_corrections",rootCorrections);if(x!=null){report.put("failure",x.toString());BleachcraftMod.LOGGER.error("Zanpakuto client audit",x);}try{Files.writeString(output.resolve("zanpakuto-client-audit.json"),new GsonBuilder().setPrettyPrinting().create().toJson(report));}catch(Exception e){BleachcraftMod.LOGGER.error("QA report",e);}if(!passed)mc.stop();}}

/**
 * Clears the three keys that tick may hold. tick calls it before pressing keys for the current
 * phase, so a key stays down only while its phase asks for it.
 */
private static void release(Minecraft mc){if(mc.options==null)return;mc.options.keyUp.setDown(false);mc.options.keyRight.setDown(false);mc.options.keySprint.setDown(false);}
/**
 * The thrown IllegalStateException reaches the tick handler, which turns it into a failed report.
 */
private static void require(boolean b,String s){if(!b)throw new IllegalStateException(s);}}
