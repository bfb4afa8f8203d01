/*
 * Builds a cinema facade whose featured film changes weekly. On attach it picks one entry from a
 * fixed poster list using the day's date code, writes that film's title onto the marquee, and puts
 * the matching poster art into the poster frame. Later light updates go to both the marquee and
 * the poster, so attach must run first.
 */
package yo.lib.landscape.americana.secondLine;

import rs.lib.D;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.TimeUtil;

import yo.lib.town.house.SimpleHousePart;

public class Cinema extends SimpleHousePart {
	
	private static final MoviePoster[] POSTERS = new MoviePoster[] {
		new MoviePoster("American Sniper", "PosterAmericanSniper"),
		new MoviePoster("Avatar", "PosterAvatar"),
		new MoviePoster("Star Wars", "PosterStarWars"),
		new MoviePoster("85 Minutes", "Poster85Minutes"),
		new MoviePoster("Anchorman", "PosterAnchorman"),
		new MoviePoster("Pulp Fiction", "PosterPulpFiction"),
		new MoviePoster("Legend", "PosterLegend"),
		new MoviePoster("Casablanca", "PosterCasablanca"),
		new MoviePoster("Pulp Fiction", "PosterPulpFiction2"),
		new MoviePoster("Terminator", "PosterTerminator"),
		new MoviePoster("Some Like It Hot", "PosterSomeLikeItHot"),
		new MoviePoster("Rocky", "PosterRocky"),
		new MoviePoster("Forrest Gump", "PosterForrestGump"),
		new MoviePoster("Jaws", "PosterJaws")
	};
	
	/**
	 * Must match the position of the Casablanca entry in POSTERS; screen shooting and video
	 * capture always show this film.
	 */
	private static int CASABLANCA_INDEX = 7;

	private Marquee myMarquee = new Marquee(this);
	private DisplayObject myPoster;
	
	
	public Cinema(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAttach() {
		int dateCode = TimeUtil.computeDateCode(stageModel.getDay().getDate());
		// Integer division by 7 gives a week number, and the remainder by the list length cycles
		// through the films; e.g. date code 100 gives week 14, and 14 % 14 selects entry 0.
		int weekNumber = dateCode / 7;
		int movieNum = weekNumber % POSTERS.length;
		if (D.SCREEN_SHOOTING || D.VIDEO_CAPTURE) {
			movieNum = CASABLANCA_INDEX;
		}
		
		MoviePoster mp = POSTERS[movieNum];
		DisplayObjectContainer marqueeDob = (DisplayObjectContainer)getContentDob().getChildByName("marquee");
		myMarquee.attach(marqueeDob, mp);
		
		DisplayObjectContainer posterCon = (DisplayObjectContainer)getContentDob().getChildByName("posterFrame_container");
		myPoster = getLandscape().getLand().spriteTree.buildDobForKey(mp.symbolName);
		if (myPoster == null) {
			D.severe("myPoster is null, symbol=" + mp.symbolName);
		} else {
			posterCon.addChild(myPoster);
			super.doAttach();
		}
	}

	@Override
	protected void doUpdateLight(float[] day, float[] night, boolean isGlobal) {
		myMarquee.updateLight(day, night, isGlobal);
		myPoster.setColorTransform(isGlobal ? night : day);
	}

}
