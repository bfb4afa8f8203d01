/*
 * Stores a float interval as a start and an end. It can be set directly or grown with expand(),
 * and yields its center, a random value inside it, or a comparison with another Range. A NaN end
 * passed to set() collapses the range to a single point.
 */
package rs.lib;

public class Range {

   private float myStart, myEnd;

   public Range(float value) {
      set(value, Float.NaN);
   }

   public Range(float start, float end) {
      set(start, end);
   }

   public void set(Range other) {
      set(other.getStart(), other.getEnd());
   }

   public void set(float start, float end) {
      myStart = start;
      // So new Range(5) and set(5, NaN) both give [5, 5].
      myEnd = Float.isNaN(end) ? start : end;
   }

   public float getCenter() {
      return getStart() + (getEnd() - getStart()) / 2;
   }

   /**
    * NaN values are ignored, and a NaN bound is replaced by the value; [2, 5] expanded with 7
    * becomes [2, 7].
    */
   public void expand(float value) {
      if (Float.isNaN(value))
         return;

      if (Float.isNaN(myStart) || value < myStart)
         myStart = value;
      if (Float.isNaN(myEnd) || value > myEnd)
         myEnd = value;

   }

   public float getStart() {
      return myStart;
   }

   public void setStart(float start) {
      myStart = start;
   }

   public float getEnd() {
      return myEnd;
   }

   public void setEnd(float end) {
      myEnd = end;
   }

   /**
    * Overloads rather than overrides Object.equals, so it applies only when the argument's static
    * type is Range; NaN bounds never compare equal.
    */
   public boolean equals(Range range) {
      return range != null && getStart() == range.getStart() && getEnd() == range.getEnd();
   }

   /**
    * Math.random is in [0, 1), so the result lies in [start, end), or is exactly start when start
    * equals end.
    */
   public float randomise() {
      return (float)(getStart() + Math.random() * (getEnd() - getStart()));
   }

   @Override
   public String toString() {
      return "getStart()=" + getStart() + ", getEnd()=" + getEnd();
   }
}
