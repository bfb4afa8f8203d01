/*
 * Launches bursts of gift particles from a Moroz figure and ticks them until they settle. The
 * sprite container is created on demand and inserted just above the Moroz in its parent. It gets a
 * pseudo depth between the Moroz and the next sibling so depth sorting keeps it there. Each launch
 * draws a random count and mix of boxes, stripes and stars, then sets their speeds from a scale
 * derived from the Moroz size. Starting a particle adds it to the running list, and it removes
 * itself when it stops.
 */
package yo.lib.town.man.moroz;

import java.util.ArrayList;

import rs.lib.actor.Actor2d;
import rs.lib.display.DisplayUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.ParticleManager;

public class GiftParticleHost {
	private static final int RANDOM = 1;
	private static final int STARS = 2;
	
	private static final int STAR_YELLOW = 0xffe868;
	// pairs of body and ribbon colors
	private static final int[] GIFT_BOX_COLORS = new int[]{
		0x11c4ff,
		0x84e1ff,
		
		0xff7bb9,
		0xffccc7,
		
		0x73dc4a,
		0x9aef79,

		0xffa500,
		0xffca68,
		
		0xfee558,
		0xfff5c0,
		
		0xffffff,
		0xdc6262
	};
	private static int ourContainerId = 0;
	
	private ArrayList<GiftParticle> myParticles;
	private DisplayObjectContainer myParticleContainer;
	public ParticleManager particleManager;
	/**
	 * Shared by all particles for gravity, stop thresholds and rolling speed, and recomputed on
	 * every launch.
	 */
	public float scale;
	public float groundAcceleration;
	private Moroz myMoroz;
	private Point myTempPoint;
	
	
	public GiftParticleHost(Moroz moroz) {
		myTempPoint = new Point();
		myParticles = new ArrayList<GiftParticle>();
		myMoroz = moroz;
		// Gravity per time unit squared: 0.02 squared, or 0.0004.
		groundAcceleration = (float) Math.pow(0.02f, 2);
		scale = 1;
	}
	
	public void dispose() {
		if(myParticleContainer != null) {
			myParticleContainer = null;
		}
	}
	
	public void tick(float timeDelta) {
		//tick all particles, stopped ones remove themselves from the list
		for(int i = 0, n = myParticles.size(); i < n; i++) {
			GiftParticle particle = myParticles.get(i);
			particle.tick(timeDelta);
			// A stopped particle has already removed itself from the list, so the index and bound
			// step back to avoid skipping the next one.
			if(particle.running == false) {
				i--;
				n--;
			}
		}
	}
	
	public void launchGifts() {
		// A container that was dropped or detached from the display tree is rebuilt here.
		if(myParticleContainer == null || myParticleContainer.parent == null) {
			DisplayObjectContainer mcParent = myMoroz.parent;
			int s = mcParent.children.indexOf(myMoroz);
			
			myParticleContainer = new DisplayObjectContainer();
			myParticleContainer.name = "particleContainer";
			
			float pseudoZ = myMoroz.getZ() + 1;
			
			if(s < mcParent.children.size() - 1) {
				float nextZ = Actor2d.getDobZ(mcParent.getChildAt(s + 1));
				if(Float.isNaN(nextZ) == false)
				{
					// For example, a Moroz at z 10 with the next sibling at 14 gives 12. With no
					// usable next sibling, the container sits at z plus 1.
					pseudoZ = myMoroz.getZ() + (nextZ - myMoroz.getZ()) / 2;
				}
			}
			
			myParticleContainer.pseudoZ = pseudoZ;
			mcParent.addChildAt(myParticleContainer, s + 1);
		}
		
		myTempPoint.x = 0;
		myTempPoint.y = 0;
		
		Point point = DisplayUtil.localToGlobal(myMoroz, myTempPoint);
		// Every particle starts from the Moroz origin, converted into container coordinates.
		point = DisplayUtil.globalToLocal(myParticleContainer, point);
		
		GiftParticle particle = null;
		// A Moroz whose scale times vector scale is 0.35 gives a particle scale of 1.
		scale = myMoroz.getScale() * myMoroz.vectorScale / 0.35f;
		
		int count = (int)RandomUtil.rangeInt(8, 20);
		int mode = RANDOM;
		if(Math.random() < 0.1) mode = STARS;
		float increase = (float) (0.8 + Math.random() * 0.4);
		
		// After the base draw, 10 percent of launches become a 20-particle burst at 1.5 times the
		// speed. Of the rest, 5 percent become a 28-particle burst at 2.5 times.
		if(Math.random() < 0.1) {
			increase = 1.5f;
			count = 20;
		} else if(Math.random() < 0.05) {
			increase = 2.5f;
			count = 28;
		}
		
		for(int n = 0; n < count; n++) {
			float target = 0;
			
			float rnd = (float) Math.random();
			if (mode == RANDOM) {
				// The mixed mode gives 30 percent boxes, 60 percent stripes and 10 percent stars.
				// Only boxes get the extra base horizontal speed of 20.
				if(rnd < 0.3) {
					particle = randomiseGiftBox();
					target = 20;
				} else if (rnd < 0.9) {
					particle = randomiseGiftStripe();
				} else {
					particle = randomiseGiftStar();
				}
			} else if (mode == STARS) {
				particle = randomiseGiftStar();
			}
			
			particle.x = point.x;
			particle.y = point.y;
			
			// For example, a box with random 0.5, increase 1 and scale 1 gets (20 + 25) / 1000 =
			// 0.045, and half the time the sign is flipped.
			particle.xSpeed = (float) ((target + Math.random() * 50 * increase) / 1000 * scale);
			if(Math.random() < 0.5) particle.xSpeed = -particle.xSpeed;
			
			// The speed is negative, so particles start upward, and each lands on its own ground
			// up to 10 scaled units below the launch point.
			particle.ySpeed = (float) (-(150 + Math.random() * 200 * increase) / 1000 * scale);
			particle.yGround = (float) (point.y + Math.random() * 10 * scale);
			
			particle.rotation = (float) (Math.random() * Math.PI * 2);
			
			myParticleContainer.addChild(particle.getMc());
			
			if(particleManager != null) {
				particleManager.add(particle.getMc());
			}
			
			particle.start();
		}
	}
	
	private GiftParticle randomiseGiftBox() {
		
		DisplayObjectContainer mc = (DisplayObjectContainer)myMoroz.getStreetLife().getActorsSpriteTree().buildDobForKey("GiftBox");
		DisplayObject ribbon = mc.getChildByName("ribbon");
		DisplayObject body = mc.getChildByName("body");
		
		int[] colors = GIFT_BOX_COLORS;
		// Picks a pair index from 0 to 5; the body takes the even entry and the ribbon takes the
		// odd one after it.
		int c = (int) Math.floor(Math.random() * colors.length / 2);
		
		body.setColor(colors[c * 2]);
		ribbon.setColor(colors[c * 2 + 1]);
		
		float scale = (float) ((0.4 * Math.random() + 0.4) * myMoroz.getScale());
		
		mc.setScaleX(scale);
		mc.setScaleY(scale);
		
		GiftParticle particle = new GiftParticle(this, mc);
		particle.box = true;
		particle.elasticity = (float) (0 * Math.random() + 0.4);
		
		return particle;
	}
	
	private GiftParticle randomiseGiftStar() {
		DisplayObjectContainer mc = (DisplayObjectContainer)myMoroz.getStreetLife().getActorsSpriteTree().buildDobForKey("GiftStar");

		mc.setColor(STAR_YELLOW);
		
		float scale = (float) ((0.3 + Math.random() * 0.4) * myMoroz.getScale());
		
		mc.setScaleX(scale);
		mc.setScaleY(scale);
		
		GiftParticle particle = new GiftParticle(this, mc);
		particle.box = false;
		particle.elasticity = (float) (0.4 + 0.1 * Math.random());
		
		return particle;
	}
	
	private GiftParticle randomiseGiftStripe() {
		DisplayObjectContainer mc = (DisplayObjectContainer)myMoroz.getStreetLife().getActorsSpriteTree().buildDobForKey("GiftStripe");
		
		// A stripe takes any single entry, whether a body or a ribbon colour.
		mc.setColor(RandomUtil.intArrayValue(GIFT_BOX_COLORS));
		
		float scale = (float) ((0.3 + Math.random() * 0.2) * myMoroz.getScale());
		
		mc.setScaleX(scale);
		mc.setScaleY(scale);
		
		GiftParticle particle = new GiftParticle(this, mc);
		particle.stripe = true;
		particle.elasticity = (float) (0.2);
		particle.stripeRotationSpeed = 0.0f;
		
		return particle;
	}
	
	public void dropParticleContainer() {
		myParticleContainer = null;
	}
	
	public void particleStarted(GiftParticle particle) {
		myParticles.add(particle);
	}
	
	public void particleStopped(GiftParticle particle) {
		int index = myParticles.indexOf(particle);
		// The particle must already be in the list, which start ensures before any stop.
		myParticles.remove(index);
	}
}
