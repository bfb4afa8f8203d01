/*
 * Adds gift bursts to a man figure. Each tap gives the usual reaction and then launches gifts, and
 * the particle host is ticked after the figure. When the figure exits, the container is dropped so
 * a later launch builds a new one.
 */
package yo.lib.town.man.moroz;

import rs.lib.pixi.RsMotionEvent;

import yo.lib.town.creature.CreatureContext;
import yo.lib.town.man.NewMan;

public class Moroz extends NewMan {
	private GiftParticleHost myParticleHost;
	
	public Moroz(CreatureContext localContext) {
		super(localContext);
		profileProjection = true;
		canBeBig = false;
		myParticleHost = new GiftParticleHost(this);
	}
	
	@Override
	protected void doDispose() {
		myParticleHost.dispose();
	}
	
	@Override
	public void tick(float timeDelta) {
		super.tick(timeDelta);
		myParticleHost.tick(timeDelta);
		
	}
	
	
	@Override
	protected void doTap(RsMotionEvent event) {
		super.doTap(event);
		launchGifts();
	}
	
	public void launchGifts() {
		myParticleHost.launchGifts();
	}
	
	@Override
	protected boolean doNeedUmbrellaHand() {
		// Only the MOROZ role asks for the umbrella hand.
		return role == MOROZ;
	}
	
	@Override
	public void exited() {
		super.exited();
		myParticleHost.dropParticleContainer();
	}

	public GiftParticleHost getParticleHost() {
		return myParticleHost;
	}
}
