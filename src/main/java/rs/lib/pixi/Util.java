package rs.lib.pixi;

public class Util {

    /**
     * A 4x4 identity matrix, column-major as GL takes it.
     */
    public static float[] createMat4x4() {
        float[] m = new float[16];
        m[0] = 1;
        m[5] = 1;
        m[10] = 1;
        m[15] = 1;
        return m;
    }
}
