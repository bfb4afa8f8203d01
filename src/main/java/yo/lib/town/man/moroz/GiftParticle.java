/*
 * Moves one gift sprite as a falling, bouncing and rolling particle and writes its position and
 * rotation to the sprite each tick. Start registers the particle with its host and stop removes
 * it, so the host ticks only running particles. A particle stops itself once both speeds have
 * settled to zero, and its speeds and thresholds are multiplied by the host's scale.
 */
package yo.lib.town.man.moroz;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

public class GiftParticle {
	private static long ourId = 0;

	public float x = 0f, y = 0f, xSpeed = 0f, ySpeed = 0f;
	public float rotation = 0f;
	public float elasticity = 0.4f;
	
	public float stripeRotation = 0f, stripeRotationSpeed = 0.6f;
	
	public float yGround = 0f;
	
	public boolean box = false;
	public boolean stripe = false;
	public boolean running = false;
	
	private GiftParticleHost myHost;
	private long myId;
	protected DisplayObject myMc;
	
	public GiftParticle(GiftParticleHost host, DisplayObjectContainer mc) {
		// Ids come from a static counter and only serve to give each sprite a distinct name.
		myId = ourId++;
		myHost = host;
		myMc = mc;
		mc.name = "particle-" + myId;
		
		mc.setInteractive(false);
	}
	
	private float myStartScaleX;
	private float myStartScaleY;
	
	public void start() {
		running = true;
		myStartScaleX = myMc.getScaleX();
		myStartScaleY = myMc.getScaleY();
		myHost.particleStarted(this);
	}
	
	public void stop() {
		myHost.particleStopped(this);
		running = false;
	}
	
	public void tick(float deltaTime) {
		float targetRotationSpeed = 0;
		
		// Long frames are cut to 50 so one step cannot carry the particle far past the ground.
		if(deltaTime > 50) deltaTime = 50;
		
		// vertical speed
		float ySpeedAcceleration = y < yGround ? myHost.groundAcceleration * myHost.scale : 0f;
		
		// horizontal speed
		float xSpeedAcceleration = 0;
		if (y == yGround && xSpeed != 0) {
			// Friction acts only while the particle lies on the ground line. If a step would flip
			// the sign of the speed, the particle stops sliding instead.
			xSpeedAcceleration = -1.5f * xSpeed / 1000;
			if ((xSpeed + xSpeedAcceleration * deltaTime) * xSpeed < 0) {
				// stop as soon as the speed would change direction
				xSpeed = 0;
				xSpeedAcceleration = 0;
			}
		}
		
		xSpeed += xSpeedAcceleration * deltaTime;
		
		// vertical component
		float acc = ySpeedAcceleration * deltaTime;
		if(ySpeed * (ySpeed + acc) == -1) acc = 0;
		// y grows downward, so acceleration is dropped for any step that would end below the
		// ground, and the bounce below catches the landing.
		if(y + (ySpeed + acc) * deltaTime > yGround) acc = 0;
		ySpeed += acc;
		
		// particle update
		x += xSpeed * deltaTime;
		y += ySpeed * deltaTime;
		
		// bounce on floor
		if (ySpeed > 0 && y > yGround) {
			y = yGround;
			xSpeed *= 0.75;
			// For example, a downward speed of 0.2 with elasticity 0.4 comes back up at -0.08, and
			// the horizontal speed loses a quarter.
			ySpeed *= elasticity;
			ySpeed = -ySpeed;
			
			float minSpeed = 0.01f * myHost.scale;
			if(Math.abs(ySpeed) < minSpeed) {
				ySpeed = 0;
				
				if(xSpeed == 0) {
					stop();
					return;
				}
			}
		}
		
		// horizontal stop
		float minXSpeed = 0.005f * myHost.scale;
		if(Math.abs(xSpeed) < minXSpeed) {
			xSpeed = 0;
			
			if(ySpeed == 0) {
				stop();
				return;
			}
		}
		
		// update rotation
		float xRotationSpeed = xSpeed * 0.15f / myHost.scale;
		
		float minRotationSpeed = 0.0055f;
		// A box rolling slowly keeps turning at the minimum rate until it comes round past 0 or
		// 2π, and then rests upright at 0.
		if (box && xSpeed != 0 && Math.abs(xRotationSpeed) < minRotationSpeed) {
			if (rotation != 0) {
				float dir = xSpeed > 0 ? 1 : -1;
				float newRotation = rotation + minRotationSpeed * dir * deltaTime;
				if (dir > 0 && newRotation > Math.PI * 2 || dir < 0 && newRotation < 0) {
					rotation = 0;
				} else {
					targetRotationSpeed = minRotationSpeed * dir;
				}
			}
		} else {
			targetRotationSpeed = xRotationSpeed;
		}
		
		rotation += targetRotationSpeed * deltaTime;	
		// Keeps the rotation within 0 to 2π.
		rotation = (float) ((rotation + Math.PI * 2) % (Math.PI * 2));
			
		myMc.setX(x);
		myMc.setY(y);
		myMc.setRotation(rotation);
	}
	
	public DisplayObject getMc() {
		return myMc;
	}
}
