/*
 * Projects 2D points that carry a depth z onto the screen and maps screen points back. x is scaled
 * by focalLength / z, and y moves toward an eye line myEyeY as z grows past the focal length. A
 * constant Z scale, when set, replaces the perspective in every projection and inverse. X and Y
 * projection can each be turned off, which makes that axis pass through unchanged.
 */
package rs.lib;

import rs.lib.event.Signal;

public class Projector2d {
   public Signal onYProjectionChange = new Signal();

   /**
    * NaN means unset; any other value wins over the focal length in the four projection methods.
    */
   private float myConstantZScale = Float.NaN;
   private float myFocalLength = 0, myEyeY = 0;
   private float myIdentityScaleZ = 0;
   private boolean myIsXProjectionEnabled = true;
   private boolean myIsYProjectionEnabled = true;

   public void dispose() {
   }

   /**
    * Fits the focal length and eye line so that screen y minY maps to depth minZ and maxY to maxZ.
    * Example: (1,1,2,2) gives F = 2/3 and eyeY = 3; then getZForScreenY(1) = 1 and
    * getZForScreenY(2) = 2. The medium projector has Y projection off, so minYMedium equals minY.
    */
   public void initFromYZLine(float minY, float minZ, float maxY, float maxZ) {
      float F = (maxY - minY) * minZ * maxZ / (maxY * maxZ - minY * minZ);
      Projector2d medium = new Projector2d();
      medium.setFocalLength(F);
      medium.setYProjectionEnabled(false);
      float minYMedium = medium.projectY(minY, minZ);
      float eyeY1 = minYMedium * minZ / (minZ - F);

      setFocalLength(F);
      myEyeY = eyeY1;
   }

   public float projectX(float x, float z) {
      if (!myIsXProjectionEnabled)
         return x;

      if (!Float.isNaN(myConstantZScale))
         return x * myConstantZScale;
      else if (!Float.isNaN(myFocalLength))
         return x * myFocalLength / z;

      return x;
   }

   public float projectY(float y, float z) {
      if (!myIsYProjectionEnabled)
         return y;

      if (!Float.isNaN(myConstantZScale))
         return y * myConstantZScale;
      else if (z != 0 && !Float.isNaN(myFocalLength))
         return y + (myEyeY - y) * (z - myFocalLength) / z;
      else
         return y;
   }

   public float getXForScreenX(float x, float z) {
      if (!myIsXProjectionEnabled)
         return x;

      if (!Float.isNaN(myConstantZScale))
         return x / myConstantZScale;
      else if (!Float.isNaN(myFocalLength))
         return x * z / myFocalLength;

      return x;
   }

   public float getYForScreenYAndZ(float y, float z) {
      if (!myIsYProjectionEnabled)
         return y;

      if (!Float.isNaN(myConstantZScale))
         return y / myConstantZScale;
      else if (!Float.isNaN(myFocalLength)) {
         // Solves projectY for the original y at a known depth z.
         float factor = (z - myFocalLength) / z;
         return (y - myEyeY * factor) / (1 - factor);
      }

      return y;
   }

   public float getZForScreenY(float y) {
      // Inverse of the projectY line: screen y 0 gives the focal length, and y approaching myEyeY
      // sends z to infinity.
      return myFocalLength / (1 - y / myEyeY);
   }

   public void setConstantZScale(float value) {
      myConstantZScale = value;
   }

   /**
    * Ignores the focal length. An identity depth of 100 at z = 200 gives 0.5, and the result is 1
    * when either value is 0.
    */
   public float getZScale(float z) {
      if (!Float.isNaN(myConstantZScale))
         return myConstantZScale;
      else
         return (myIdentityScaleZ != 0 && z != 0) ? myIdentityScaleZ / z : 1;
   }

   public void setXProjectionEnabled(boolean value) {
      myIsXProjectionEnabled = value;
   }

   public void setYProjectionEnabled(boolean value) {
      myIsYProjectionEnabled = value;
   }

   public float getIdentityScaleZ() {
      return myIdentityScaleZ;
   }

   public void setIdentityScaleZ(float z) {
      myIdentityScaleZ = z;
   }

   public void setFocalLength(float focalLength) {
      myFocalLength = focalLength;
   }
}
