/*
 * Keeps at most maxParticleCount live particles: each add over the limit moves the oldest particle
 * to a dissolving list, and the tick listener lowers those particles' alpha until each reaches
 * zero and is removed. The tick listener is registered only while something is dissolving. Every
 * distinct parent container of an added particle is recorded and colored for its distance, and it
 * is colored again when the stage light changes. dispose removes both listeners and all particles.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.color.CtvUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.model.YoStageModelDelta;

/**
 * Manages particle display objects, fading out the oldest ones
 * when maxParticleCount is exceeded. Empty containers named
 * PARTICLE_CONTAINER_NAME are removed.
 */
public class ParticleManager {

    public final static String PARTICLE_CONTAINER_NAME = "particleContainer";

    /**
     * Colors all recorded containers again when the delta covers everything or the light.
     */
    private final EventListener onStageModelChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) event).delta;
            if (delta.all || delta.light)
                updateLight();
        }
    };

    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Alpha drops by alphaSpeed for each millisecond of the last tick, e.g. 0.001 × 16 ms
            // = 0.016, so a fully opaque particle fades out in about 1000 ms.
            float dt = myLandscape.getStageModel().ticker.lastDeltaMs;
            int n = myDissolvingParticles.size();
            for (int i = 0; i < n; i++) {
                DisplayObject p = myDissolvingParticles.get(i);
                float alpha = p.getAlpha() - alphaSpeed * dt;
                if (alpha <= 0) {
                    // Removing at i and stepping both i and n back keeps the loop on the next
                    // particle.
                    myDissolvingParticles.remove(i);
                    DisplayObjectContainer parent = p.parent;
                    if (parent != null) {
                        parent.removeChild(p);
                        // An emptied particle container leaves both its own parent and the
                        // recorded container list.
                        if (parent.children.size() == 0 && parent.name == PARTICLE_CONTAINER_NAME) {
                            int idx = myContainers.indexOf(parent);
                            if (idx == -1)
                                D.severe("container not found");
                            parent.parent.removeChild(parent);
                            myContainers.remove(idx);
                        }
                    }
                    n--;
                    i--;
                    alpha = 0;
                }
                p.setAlpha(alpha);
            }
            // Stops listening once nothing is dissolving; add registers the listener again when
            // needed.
            if (myDissolvingParticles.size() == 0) {
                myLandscape.getStageModel().ticker.onTick.remove(tick);
                myTicking = false;
            }
        }
    };

    public float alphaSpeed = 0.001f;

    /**
     * With the default, adding the 51st particle starts fading the oldest one.
     */
    public int maxParticleCount = 50;

    private Landscape myLandscape;

    /**
     * One color transform vector, filled again for each container.
     */
    private float[] ct = CtvUtil.createVector();
    private boolean myTicking = false;
    /**
     * Distinct parents of the added particles, each colored when first seen and again on light
     * changes.
     */
    private ArrayList<DisplayObjectContainer> myContainers = new ArrayList<>();
    private ArrayList<DisplayObject> myParticles = new ArrayList<>();
    private ArrayList<DisplayObject> myDissolvingParticles = new ArrayList<>();

    public ParticleManager(Landscape landscape) {
        myLandscape = landscape;
        myLandscape.getStageModel().onChange.add(onStageModelChange);
    }

    public void dispose() {
        // The listeners are removed before myLandscape is cleared, since they reach the stage
        // model through it; afterwards the lists are null and the manager can no longer be used.
        myLandscape.getStageModel().onChange.remove(onStageModelChange);
        if (myTicking) {
            myLandscape.getStageModel().ticker.onTick.remove(tick);
            myTicking = false;
        }
        myLandscape = null;
        clean();
        myParticles = null;
        myDissolvingParticles = null;
        myContainers = null;
    }

    public void add(DisplayObject p) {
        // Expects the particle to be in a container already, since its parent is recorded and
        // colored by its pseudoZ.
        myParticles.add(p);
        DisplayObjectContainer parent = p.parent;
        int idx = myContainers.indexOf(parent);
        if (idx == -1) {
            myContainers.add(parent);
            updateContainerLight(parent);
        }
        // Only one particle moves to dissolving per add, so the live count stays at
        // maxParticleCount.
        if (myParticles.size() > maxParticleCount) {
            p = myParticles.remove(0);
            myDissolvingParticles.add(p);
            if (!myTicking) {
                myLandscape.getStageModel().ticker.onTick.add(tick);
                myTicking = true;
            }
        }
    }

    public void clean() {
        // Removes every live and dissolving particle from its parent and empties both lists, while
        // the recorded containers stay.
        int n = myParticles.size();
        for (int i = 0; i < n; i++) {
            DisplayObject p = myParticles.get(i);
            if (p.parent != null) {
                p.parent.removeChild(p);
                D.severe("particle, removed, p=" + p.name);
            } else
                D.severe("particle, no parent, p=" + p.name);
        }
        myParticles.clear();
        n = myDissolvingParticles.size();
        for (int i = 0; i < n; i++) {
            DisplayObject p = myDissolvingParticles.get(i);
            if (p.parent != null)
                p.parent.removeChild(p);
        }
        myDissolvingParticles.clear();
    }

    private void updateLight() {
        int n = myContainers.size();
        for (int i = 0; i < n; i++) {
            DisplayObjectContainer c = myContainers.get(i);
            updateContainerLight(c);
        }
    }

    private void updateContainerLight(DisplayObject c) {
        // Distance is pseudoZ divided by pixelsPerMeter, e.g. pseudoZ 200 at 40 pixels per meter
        // gives 5 m, and the transform for that distance is set on the whole container.
        float pseudoZ = c.pseudoZ;
        float distance = pseudoZ / myLandscape.pixelsPerMeter;
        myLandscape.getStageModel().findColorTransform(ct, distance);
        c.setColorTransform(ct);
    }
}
