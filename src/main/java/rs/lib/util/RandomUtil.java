package rs.lib.util;

import java.util.List;

import rs.lib.Range;

/**
 * Random picks. Weights given to probabilityIndex() and runProbabilityCode() are relative: each
 * entry is picked with its weight divided by the sum of all weights.
 */
public class RandomUtil {

	public static Object arrayValue(Object[] array) {
		return array[(int) (Math.random() * array.length)];
	}

	public static int intArrayValue(int[] array) {
		return array[(int) (Math.random() * array.length)];
	}

	/** A value in [start, end) of the range. */
	public static float range(Range range) {
		return range2(range.getStart(), range.getEnd());
	}

	/** A value in [min, max). */
	public static float range2(float min, float max) {
		return (float) (min + Math.random() * (max - min));
	}

	/** An int in [min, max), so rangeInt(1, 4) gives 1, 2 or 3. */
	public static int rangeInt(int min, int max) {
		return min + (int) (Math.random() * (max - min));
	}

	/**
	 * Index of the weight picked. When every weight is 0 the result is 0.
	 */
	public static int probabilityIndex(float[] weights) {
		float sum = 0;
		for (float w : weights) {
			sum += w;
		}
		float r = (float) (Math.random() * sum);
		int last = 0;
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] <= 0) continue;
			last = i;
			r -= weights[i];
			if (r < 0) return i;
		}
		// float rounding can leave r at 0 after the last weight
		return last;
	}

	/** Runs the code of the entry picked by weight and returns its result. */
	public static Object runProbabilityCode(List<ProbabilityCode> codes) {
		float[] weights = new float[codes.size()];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = codes.get(i).probability;
		}
		return codes.get(probabilityIndex(weights)).code.run();
	}
}
