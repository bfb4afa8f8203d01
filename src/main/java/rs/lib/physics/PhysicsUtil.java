package rs.lib.physics;

/**
 * Small physics formulas.
 */
public class PhysicsUtil {

    /**
     * The push of the wind on a body: it grows with the square of the speed (m/s) and keeps its
     * sign, scaled by the body's factor k. For example 10 m/s with k 1.5 gives 1.5.
     */
    public static float computeWindForce(float speed, float k) {
        return k * speed * Math.abs(speed) / 100;
    }
}
