package rs.lib.util;

/** A piece of code with its weight, for RandomUtil.runProbabilityCode(). */
public class ProbabilityCode {
	public final float probability;
	public final ResultRunnable code;

	public ProbabilityCode(float probability, ResultRunnable code) {
		this.probability = probability;
		this.code = code;
	}
}
