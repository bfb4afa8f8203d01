package rs.lib.display;

import rs.lib.pixi.MovieClip;

/**
 * A set of movie clips (e.g. the tracks of one animal) handed out once their atlas is loaded.
 */
public class MovieClipSetSource {

    public interface Callback {
        /**
         * source is null when it could not be built.
         */
        void onReady(MovieClipSetSource source);
    }

    private MovieClip[] myClips;

    public MovieClipSetSource(MovieClip[] clips) {
        myClips = clips;
    }

    /**
     * The clip with the name, or null.
     */
    public MovieClip findMovieClip(String name) {
        for (MovieClip clip : myClips) {
            if (name.equals(clip.name)) return clip;
        }
        return null;
    }

    public void dispose() {
        for (MovieClip clip : myClips) {
            clip.dispose();
        }
        myClips = null;
    }
}
