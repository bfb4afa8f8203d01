package rs.lib.util;

/** A piece of code that gives back a result. */
public interface ResultRunnable {
	Object run();
}
