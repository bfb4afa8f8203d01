package yo.lib.animals.horse;

/**
 * The animation tracks of the grazing animals (horse and cow): each track is a run of atlas frames
 * named by the track name, an underscore and the zero-padded frame index.
 */
public class Horse {

	public static class TrackInfo {
		public String name;
		public int nframes;

		public TrackInfo(String name, int nframes) {
			this.name = name;
			this.nframes = nframes;
		}
	}

	public static final TrackInfo[] HORSE_TRACKS_INFO = {
		new TrackInfo("walk", 8),
		new TrackInfo("turn", 4),
		new TrackInfo("graze", 6)
	};

	public static final TrackInfo[] COW_TRACKS_INFO = {
		new TrackInfo("walk", 8),
		new TrackInfo("turn", 4),
		new TrackInfo("graze", 6)
	};
}
