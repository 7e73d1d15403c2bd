/*
 * Chooses the Gillian boss's next attack and keeps its per-instance cooldowns. It also provides
 * static rules for timing, damage, geometry, armor and crowd control. The caller runs tick once
 * per game tick, calls choose, then calls started when an action begins and finished when a cero
 * ends. restore reloads saved state. The static helpers map elapsed ticks to cero phases and
 * barrage hits, and they place the mouth and feet from the render scale.
 */
package net.mcreator.bleachcraft.entity.gillian;

import net.mcreator.bleachcraft.combat.armor.CombatArmorType;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.minecraft.world.phys.Vec3;

public final class GillianCombatPlanner {
	public enum Action{NONE,STOMP,BARRAGE,CERO}
	public enum CeroPhase{CHARGE,BEAM,END,DONE}

	public static final double WALK_SPEED_MODIFIER=1.6;
	public static final float WALK_TURN_DEGREES=3.5f,PLANTED_TURN_DEGREES=2.5f,WALK_ALIGN_DEGREES=70f;
	public static final double STOP_DISTANCE=6.5;
	public static final int RETARGET_INTERVAL_TICKS=20,PATH_REFRESH_TICKS=10;
	public static final float PATH_NODE_SHARE=0.18f;
	public static final int PATH_RETRY_TICKS=40,PATH_MIN_GAP_TICKS=5;
	public static final double PATH_TARGET_SLACK=2.0;

	public static final double STOMP_RADIUS=9.1,STOMP_VERTICAL_REACH=3.5;
	public static final int CLIP_BLEND_TICKS=2,TELL_LEAD_TICKS=14,FINISHER_TELL_LEAD_TICKS=20;
	/**
	 * This gives 3+11 = 14 ticks from the start of the stomp to its impact.
	 */
	public static final int STOMP_CONTACT_IN_CLIP=11,STOMP_CLIP_DELAY_TICKS=3,STOMP_IMPACT_TICK=STOMP_CLIP_DELAY_TICKS+STOMP_CONTACT_IN_CLIP;
	public static final int STOMP_ACTION_TICKS=43;
	public static final int STOMP_SOUND_LEAD_TICKS=1;
	public static final int STOMP_INTERVAL_TICKS=70;
	public static final float STOMP_DAMAGE_MULTIPLIER=1.0f;
	public static final int STOMP_HITSTUN_TICKS=4;
	public static final float TUTORIAL_STOMP_DAMAGE_SCALE=0.35f;

	/**
	 * Contact ticks inside the barrage clip, one per hit; the last entry is the finisher.
	 */
	private static final int[] BARRAGE_CONTACTS_IN_CLIP={11,21,31,41,51,73};
	public static final int BARRAGE_COUNT=BARRAGE_CONTACTS_IN_CLIP.length;
	/**
	 * 14-11 = 3, so the first barrage hit lands at elapsed 14, the same as the stomp impact.
	 */
	public static final int BARRAGE_CLIP_DELAY_TICKS=14-BARRAGE_CONTACTS_IN_CLIP[0];
	/**
	 * 3+90+2 = 95 ticks.
	 */
	public static final int BARRAGE_ACTION_TICKS=BARRAGE_CLIP_DELAY_TICKS+90+2;
	/**
	 * These work out to 7.0 and 11.0 blocks.
	 */
	public static final double BARRAGE_RADIUS=5.25*4/3,BARRAGE_FINISHER_RADIUS=8.25*4/3;
	public static final float BARRAGE_DAMAGE_MULTIPLIER=0.60f,BARRAGE_FINISHER_DAMAGE_MULTIPLIER=1.25f,
		FORCED_BARRAGE_HEALTH_FRACTION=0.25f;
	public static final int BARRAGE_INTERVAL_TICKS=600,BARRAGE_FIRST_DELAY_TICKS=400;
	public static final int BARRAGE_STOMP_REST_TICKS=30,CERO_INTERVAL_TICKS=300,CERO_FIRST_DELAY_TICKS=100;

	public static final double CERO_MAX_RANGE=64.0,CERO_BEAM_RADIUS=11.4,CERO_BEAM_LENGTH=123.2;
	public static final int CERO_HOLD_TICKS=6;
	public static final float CERO_AIM_TOLERANCE_DEGREES=12.0f,CERO_PITCH_MIN=-64,CERO_PITCH_MAX=80,
		CERO_DAMAGE_PER_PROC=1.5f,TUTORIAL_CERO_DAMAGE_SCALE=0.5f;
	public static final int CERO_END_TICKS=16,CERO_DAMAGE_INTERVAL_TICKS=4,
		HARD_CC_GRACE_TICKS=60;
	public static final double MOUTH_HEIGHT_PX=58.6,MOUTH_FORWARD_PX=6.0,FOOT_SIDE_PX=4.5,
		FOOT_FORWARD_PX=5.67,FINISHER_FOOT_FORWARD_PX=5.2;

	/**
	 * Cooldowns are in ticks and each counts down to zero in tick.
	 */
	private int stompCooldown,barrageCooldown,ceroCooldown;
	private boolean engaged,forcedBarrageDone,ceroRunning;

	public void tick(){
		if(stompCooldown>0) stompCooldown--;
		if(barrageCooldown>0) barrageCooldown--;
		// The cero cooldown pauses while a cero is running.
		if(ceroCooldown>0&&!ceroRunning) ceroCooldown--;
	}
	/** Sets the first cero and barrage delays on first engagement; later calls do nothing. */
	public void engage(){
		if(engaged) return;
		engaged=true;
		// Math.max keeps any longer cooldown that is already set, for example one from restore.
		ceroCooldown=Math.max(ceroCooldown,CERO_FIRST_DELAY_TICKS);
		barrageCooldown=Math.max(barrageCooldown,BARRAGE_FIRST_DELAY_TICKS);
	}
	public boolean engaged(){ return engaged; }
	public boolean forcedBarrageDue(float hp){ return !forcedBarrageDone&&hp<=FORCED_BARRAGE_HEALTH_FRACTION; }
	public boolean ceroReady(){ return ceroCooldown<=0&&!ceroRunning; }
	/** Priority: forced low-health barrage, lined-up cero, timed barrage, then timed stomp. */
	public Action choose(float hp,boolean stompInRange,boolean ceroLaneReady){
		// A forced barrage still needs stomp range; when out of range, the choice falls through to
		// a cero.
		if(stompInRange&&forcedBarrageDue(hp)) return Action.BARRAGE;
		if(ceroLaneReady&&ceroReady()) return Action.CERO;
		// A ready barrage wins over a ready stomp.
		if(stompInRange&&barrageCooldown<=0) return Action.BARRAGE;
		if(stompInRange&&stompCooldown<=0) return Action.STOMP;
		return Action.NONE;
	}
	public void started(Action action,float hp){
		switch(action){
			case STOMP->stompCooldown=STOMP_INTERVAL_TICKS;
			case BARRAGE->{
				// Any barrage started at or below 25% health sets the flag, whether it was forced
				// or timed.
				if(hp<=FORCED_BARRAGE_HEALTH_FRACTION) forcedBarrageDone=true;
				// 95+600 = 695 ticks until the next timed barrage.
				barrageCooldown=BARRAGE_ACTION_TICKS+BARRAGE_INTERVAL_TICKS;
				// The stomp is held for at least 95+30 = 125 ticks, so the barrage's action time
				// counts as rest.
				stompCooldown=Math.max(stompCooldown,BARRAGE_ACTION_TICKS+BARRAGE_STOMP_REST_TICKS);
			}
			// The cero cooldown is only set in finished; until then tick leaves it paused.
			case CERO->ceroRunning=true;
			default->{}
		}
	}
	/** Starts the cero cooldown once a running cero ends. */
	public void finished(Action action){
		// Calling this without a running cero does nothing. After a cero, the stomp waits at least
		// 10 ticks.
		if(action==Action.CERO&&ceroRunning){ ceroRunning=false;ceroCooldown=CERO_INTERVAL_TICKS;stompCooldown=Math.max(stompCooldown,10); }
	}
	public boolean forcedBarrageDone(){ return forcedBarrageDone; }
	public boolean ceroRunning(){ return ceroRunning; }
	/** Restores saved cooldowns, clamped to their maximums. An interrupted cero restarts its full
	 * cooldown; without a saved forced-barrage flag, health decides whether it already happened. */
	public void restore(int stompTicks,int barrageTicks,int ceroTicks,boolean engaged,
		boolean forcedBarrageDone,boolean hasForcedBarrage,boolean castWasInterrupted,float health){
		// Saved values are clamped to these ranges: stomp 0..125, barrage 0..695, cero 0..300.
		stompCooldown=clampCooldown(stompTicks,BARRAGE_ACTION_TICKS+BARRAGE_STOMP_REST_TICKS);
		barrageCooldown=clampCooldown(barrageTicks,BARRAGE_ACTION_TICKS+BARRAGE_INTERVAL_TICKS);
		ceroCooldown=castWasInterrupted?CERO_INTERVAL_TICKS:clampCooldown(ceroTicks,CERO_INTERVAL_TICKS);
		this.engaged=engaged;
		// This reads as forcedBarrageDone || (!hasForcedBarrage && health <= 0.25), because &&
		// binds tighter than ||.
		this.forcedBarrageDone=forcedBarrageDone||!hasForcedBarrage&&health<=FORCED_BARRAGE_HEALTH_FRACTION;
		// A cero that was running is not resumed.
		ceroRunning=false;
	}
	private static int clampCooldown(int ticks,int maximum){ return Math.max(0,Math.min(ticks,maximum)); }
	public String debugState(){
		return "cd[stomp="+stompCooldown+" barrage="+barrageCooldown+" cero="+ceroCooldown+
			(ceroRunning?" ceroRunning":"")+(engaged?"":" unengaged")+(forcedBarrageDone?" forcedDone":"")+"]";
	}
	public int stompCooldown(){ return stompCooldown; }
	public int barrageCooldown(){ return barrageCooldown; }
	public int ceroCooldown(){ return ceroCooldown; }

	/**
	 * 36+30+max(12,16) = 82 ticks.
	 */
	public static int ceroTotalTicks(){ return GillianCeroVfx.CHARGE_TICKS+GillianCeroVfx.ACTIVE_TICKS+Math.max(GillianCeroVfx.FADE_TICKS,CERO_END_TICKS); }
	/**
	 * 36+30+12 = 78 ticks, which is shorter than ceroTotalTicks because it uses FADE_TICKS instead
	 * of CERO_END_TICKS.
	 */
	public static int ceroHoldTicks(){ return GillianCeroVfx.CHARGE_TICKS+GillianCeroVfx.ACTIVE_TICKS+GillianCeroVfx.FADE_TICKS; }
	/**
	 * Elapsed 0–35 is CHARGE, 36–65 is BEAM, 66–81 is END, and 82 or more is DONE.
	 */
	public static CeroPhase ceroPhase(int elapsed){
		if(elapsed<GillianCeroVfx.CHARGE_TICKS) return CeroPhase.CHARGE;
		if(elapsed<GillianCeroVfx.CHARGE_TICKS+GillianCeroVfx.ACTIVE_TICKS) return CeroPhase.BEAM;
		if(elapsed<ceroTotalTicks()) return CeroPhase.END;
		return CeroPhase.DONE;
	}
	public static float ceroDamagePerProc(boolean tutorial){
		return CERO_DAMAGE_PER_PROC*(tutorial?TUTORIAL_CERO_DAMAGE_SCALE:1f);
	}
	public static int ceroProcCount(int activeTicks,int interval){
		// (30-1)/4 = 7 procs. The interval is floored at 1 and the active time at 0, so the result
		// is never negative and never divides by zero.
		return Math.max(0,activeTicks-1)/Math.max(1,interval);
	}
	public static float ceroTotalDamage(boolean tutorial){
		// 7 × 1.5 = 10.5 damage, or 7 × 0.75 = 5.25 in the tutorial.
		return ceroProcCount(GillianCeroVfx.ACTIVE_TICKS,CERO_DAMAGE_INTERVAL_TICKS)*ceroDamagePerProc(tutorial);
	}
	public static float stompDamage(float fullHealthAttackDamage,boolean tutorial){
		return fullHealthAttackDamage*STOMP_DAMAGE_MULTIPLIER*(tutorial?TUTORIAL_STOMP_DAMAGE_SCALE:1f);
	}

	public static boolean barrageFinisher(int index){ return index==BARRAGE_COUNT-1; }
	/**
	 * Even indices use the left foot (0, 2, 4) and odd indices the right (1, 3, 5).
	 */
	public static boolean barrageLeftFoot(int index){ return (index&1)==0; }
	public static double barrageRadius(int index){
		return barrageFinisher(index)?BARRAGE_FINISHER_RADIUS:BARRAGE_RADIUS;
	}
	public static float barrageDamage(float fullHealthAttackDamage,int index,boolean tutorial){
		float multiplier=barrageFinisher(index)?BARRAGE_FINISHER_DAMAGE_MULTIPLIER:BARRAGE_DAMAGE_MULTIPLIER;
		// The tutorial scale is the stomp's 0.35. For example, the finisher at 10 attack damage
		// deals 10 × 1.25 × 0.35 = 4.375.
		return fullHealthAttackDamage*multiplier*(tutorial?TUTORIAL_STOMP_DAMAGE_SCALE:1f);
	}
	public static int barrageWindupLead(int index){
		return barrageFinisher(index)?FINISHER_TELL_LEAD_TICKS:TELL_LEAD_TICKS;
	}
	/**
	 * The impact ticks are 14, 24, 34, 44, 54 and 76.
	 */
	public static int barrageImpactTick(int index){ return BARRAGE_CLIP_DELAY_TICKS+BARRAGE_CONTACTS_IN_CLIP[index]; }
	public static int barrageImpactAt(int elapsed){
		// Returns -1 when no hit lands on this tick.
		for(int i=0;i<BARRAGE_COUNT;i++) if(barrageImpactTick(i)==elapsed) return i;
		return -1;
	}
	/** The impact sound plays one tick before the impact itself. */
	public static int barrageSoundAt(int elapsed){ return barrageImpactAt(elapsed+1); }
	public static int barrageWindupAt(int elapsed){
		// Windups start at 0, 10, 20, 30, 40 and 56, since the finisher uses a 20-tick lead:
		// 76-20.
		for(int i=0;i<BARRAGE_COUNT;i++) if(barrageImpactTick(i)-barrageWindupLead(i)==elapsed) return i;
		return -1;
	}
	public static boolean shockwaveHits(double horizontal,double verticalOffset,double filledBoxWidth,double radius){
		// Adding half the box width lets wide targets be hit at their edge.
		return horizontal<=radius+filledBoxWidth*0.5&&Math.abs(verticalOffset)<=STOMP_VERTICAL_REACH;
	}
	/**
	 * Horizontal reach matches STOMP_RADIUS, but the 5.5 vertical allowance is wider than the 3.5
	 * STOMP_VERTICAL_REACH that shockwaveHits uses.
	 */
	public static boolean inStompReach(double horizontal,double verticalOffset,double filledBoxWidth){
		// Range in which a stomp or barrage may start.
		return horizontal<=STOMP_RADIUS+filledBoxWidth*0.5&&Math.abs(verticalOffset)<=5.5;
	}

	public static Vec3 forward(float yawDegrees){
		double yaw=Math.toRadians(yawDegrees);
		// Yaw 0 faces +Z, and yaw 90 gives (-1, 0, 0).
		return new Vec3(-Math.sin(yaw),0,Math.cos(yaw));
	}
	public static Vec3 left(float yawDegrees){
		double yaw=Math.toRadians(yawDegrees);
		// This is perpendicular to forward: yaw 0 gives (1, 0, 0).
		return new Vec3(Math.cos(yaw),0,Math.sin(yaw));
	}
	public static Vec3 mouth(Vec3 feet,float yawDegrees,float renderScale){
		// renderScale/16 converts model pixels to blocks. At scale 1 the mouth sits 58.6/16 ≈ 3.66
		// blocks up.
		double worldPerPixel=renderScale/16.0;
		return feet.add(0,MOUTH_HEIGHT_PX*worldPerPixel,0)
			.add(forward(yawDegrees).scale(MOUTH_FORWARD_PX*worldPerPixel));
	}
	public static Vec3 foot(Vec3 feet,float yawDegrees,float renderScale,boolean left,boolean finisher){
		double worldPerPixel=renderScale/16.0;
		double forwardDistance=(finisher?FINISHER_FOOT_FORWARD_PX:FOOT_FORWARD_PX)*worldPerPixel;
		return feet.add(forward(yawDegrees).scale(forwardDistance))
			.add(left(yawDegrees).scale((left?1:-1)*FOOT_SIDE_PX*worldPerPixel));
	}
	/** Recompute when the refresh timer runs out, or early once a finished route exists. */
	public static boolean wantsRoute(int retargetTicks,boolean noRoute,boolean navigationDone){
		// An early refresh needs navigation done, an existing route, and a timer at or below 5.
		return retargetTicks<=0||navigationDone&&!noRoute&&retargetTicks<=PATH_MIN_GAP_TICKS;
	}
	/** A route stays valid while unfinished and the target has not moved beyond the slack. */
	public static boolean routeStillGood(boolean navigationDone,double targetAdvanceSqr){
		// Squared distances are compared, so the slack is 2.0² = 4.0.
		return !navigationDone&&targetAdvanceSqr<=PATH_TARGET_SLACK*PATH_TARGET_SLACK;
	}

	/** Tutorial barrage gets hyper armor and cero super armor; otherwise barrage, cero and
	 * an armored stomp get hyper armor. */
	public static CombatArmorType armorFor(Action action,boolean armoredStomp,boolean tutorial){
		if(tutorial) return switch(action){
			case BARRAGE->CombatArmorType.HYPER_ARMOR;case CERO->CombatArmorType.SUPER_ARMOR;
			default->CombatArmorType.NONE;
		};
		// && binds tighter than ||, so a stomp gets hyper armor only when armoredStomp is true.
		return action==Action.BARRAGE||action==Action.CERO||action==Action.STOMP&&armoredStomp?CombatArmorType.HYPER_ARMOR:CombatArmorType.NONE;
	}
	/** boss_critical sources always get through; hard CC is rejected while committed or in grace. */
	public static boolean rejectsControl(CombatControlType type,String trace,boolean commitment,boolean hardCommitGrace){
		// A null trace skips the prefix check and falls to the type rules.
		if(trace!=null&&trace.startsWith("boss_critical")) return false;
		return switch(type){
			// Hitstun and stagger are always rejected unless the trace is boss_critical.
			case HITSTUN,STAGGER->true;
			case HARD_CC->commitment||hardCommitGrace;
			case SOFT_CC->false;
		};
	}
}
