/*
 * Estimates a partner's horizontal velocity with exponential smoothing and extrapolates a lead
 * offset from it. Call sample each tick with the position, then call offset. The estimate comes
 * only from the previous sample, so a first sample or one after a stale gap just records the
 * position. Moving steadily at 0.3 per tick, the pace goes from 0 to 0.09 and then 0.153.
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.world.phys.Vec3;

/**
 * 相手の水平速度を指数平滑で推定し、先読みの水平オフセットを返す純推定器。
 * 位置の履歴は持たず、直前のサンプルとの差分だけで速度を更新する。
 */
public final class TargetLead {

	/** これ未満の速さは静止とみなして外挿しない */
	public static final double MIN_PACE = 0.06;

	/** 推定速度の上限（刻あたりのブロック数）。超えたら向きを保ったまま切り詰める */
	public static final double MAX_PACE = 0.6;

	/** これより間が空いたサンプルは速度を白紙に戻す */
	private static final int STALE_TICKS = 4;

	/** 速度の平滑係数 */
	private static final double EASE = 0.3;

	/** 先読みする刻数の上限 */
	public static final int MAX_TICKS = 30;

	/** 先読みで伸ばせる最大距離 */
	public static final double MAX_BLOCKS = 7.0;

	private double paceX, paceZ;
	private double fromX, fromZ;

	/** 最後にサンプルを受けた刻 */
	private long at = Long.MIN_VALUE / 2;

	/**
	 * 現在位置を記録して速度を更新する。前回と同じ刻以前のサンプルは無視する。
	 */
	public void sample(double px, double pz, long tick) {
		long dt = tick - at;
		// A repeated or earlier tick would divide by zero or run backward, so it changes nothing.
		if (dt <= 0) return;
		if (dt > STALE_TICKS) {
			// 長い切れ目の後は速度を捨てて読み直す
			paceX = 0;
			paceZ = 0;
		} else {
			double vx = (px - fromX) / dt;
			double vz = (pz - fromZ) / dt;
			paceX += (vx - paceX) * EASE;
			paceZ += (vz - paceZ) * EASE;
			double speed = Math.hypot(paceX, paceZ);
			if (speed > MAX_PACE) {
				// Scales both axes equally, so a pace of (0.6, 0.6), about 0.85 long, becomes
				// about (0.42, 0.42) with the same heading.
				paceX *= MAX_PACE / speed;
				paceZ *= MAX_PACE / speed;
			}
		}
		fromX = px;
		fromZ = pz;
		at = tick;
	}

	/**
	 * 相手が {@code leadTicks} 刻のうちに進む先の水平オフセットを返す（y は 0）。遅すぎるか
	 * 刻数が 0 以下なら {@link Vec3#ZERO}。
	 */
	public Vec3 offset(int leadTicks) {
		double speed = Math.hypot(paceX, paceZ);
		if (speed < MIN_PACE || leadTicks <= 0) return Vec3.ZERO;
		// Lead is capped at 30 ticks and 7 blocks. A pace of 0.5 over 30 ticks would be 15 and is
		// cut to 7.
		double travel = Math.min(speed * Math.min(leadTicks, MAX_TICKS), MAX_BLOCKS);
		return new Vec3(paceX / speed * travel, 0, paceZ / speed * travel);
	}
}
