package rs.lib.pixi;

/**
 * A sprite that shows one texture of a sequence at a time. While playing, the frame advances
 * with the time that passes between transform updates, at frameRate frames a second, looping.
 */
public class MovieClip extends Sprite {

    public float frameRate = 24;

    private final Texture[] myFrames;
    private int myCurrentFrame = 0;
    private boolean myIsPlaying = false;
    private long myLastMs = -1;
    private float myFrameTime = 0;

    public MovieClip(Texture[] frames) {
        super(frames[0]);
        myFrames = frames;
    }

    public int getCurrentFrame() {
        return myCurrentFrame;
    }

    public int getNumFrames() {
        return myFrames.length;
    }

    public void gotoAndStop(int frame) {
        myIsPlaying = false;
        selectFrame(frame);
    }

    public void play() {
        if (myIsPlaying) return;
        myIsPlaying = true;
        myLastMs = -1;
        myFrameTime = 0;
    }

    public void stop() {
        myIsPlaying = false;
    }

    public boolean isPlaying() {
        return myIsPlaying;
    }

    /**
     * Moves the clip on by the given time; whole frames are taken, the rest is kept for later.
     */
    public void advance(long ms) {
        if (!myIsPlaying || frameRate <= 0) return;
        myFrameTime += ms * frameRate / 1000f;
        int steps = (int) myFrameTime;
        if (steps == 0) return;
        myFrameTime -= steps;
        selectFrame((myCurrentFrame + steps) % myFrames.length);
    }

    @Override
    protected void updateTransform() {
        if (myIsPlaying) {
            long now = System.currentTimeMillis();
            if (myLastMs != -1) advance(now - myLastMs);
            myLastMs = now;
        }
        super.updateTransform();
    }

    private void selectFrame(int frame) {
        myCurrentFrame = frame;
        setTexture(myFrames[frame]);
    }
}
