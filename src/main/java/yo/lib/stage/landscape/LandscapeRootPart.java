package yo.lib.stage.landscape;

/**
 * The top of a landscape's part tree: it has no display object of its own, and its children
 * place theirs straight into the landscape.
 */
public class LandscapeRootPart extends LandscapePart {

	LandscapeRootPart(Landscape landscape) {
		setLandscape(landscape);
		myContentDob = landscape;
	}
}
