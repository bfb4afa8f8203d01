package yo.app;

public final class BuildConfig {
	// Is this a debug build?
	public static final boolean DEBUG = false;
	
	// Version name.
	public static final String VERSION_NAME = "1.33.11";
	
	// Version code.
	public static final int VERSION_CODE = 368;
	
	// Application ID.
	public static final String APPLICATION_ID = "yo.app";
	
	// Content provider authority.
	public static final String AUTHORITY = "yo.app.deskclock.provider";
	
	// Build type.
	public static final String BUILD_TYPE = "release";
	
	// Flavor name.
	public static final String FLAVOR = "unlimitedBeta";
	
	// Flavor for platform/store.
	public static final String FLAVOR_store = "beta";
	
	// Flavor for edition.
	public static final String FLAVOR_edition = "unlimited";
	
}
