/*
 * Declares sixteen local doubles set to zero and returns at once, so a call has no observable
 * effect.
 */
package net.mcreator.bleachcraft.procedures;

public class ShikairyujinchakaehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute() {
		double xmob = 0;
		double R = 0;
		double attck = 0;
		double nokku = 0;
		double α = 0;
		double roka = 0;
		double β = 0;
		double ymob = 0;
		double zmob = 0;
		double DZ = 0;
		double attck2 = 0;
		double DX = 0;
		double loop = 0;
		double X = 0;
		double Y = 0;
		double Z = 0;
	}
}
