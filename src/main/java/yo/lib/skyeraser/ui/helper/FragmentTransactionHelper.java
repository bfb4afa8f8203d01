package yo.lib.skyeraser.ui.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import yo.lib.R;
import yo.lib.skyeraser.ui.fragment.CropFragment;
import yo.lib.skyeraser.ui.fragment.HorizonLevelFragment;
import yo.lib.skyeraser.ui.fragment.LandscapePropertiesFragment;
import yo.lib.skyeraser.ui.fragment.NewLandscapeConfirmationFragment;
import yo.lib.skyeraser.ui.fragment.SkyEraserFragment;

/**
 * Helper class for fragment transaction operations
 */
public class FragmentTransactionHelper {

	/**
	 * Every fragment opened by this helper replaces whatever is in this single container, so only
	 * one screen is shown at a time.
	 */
	private static final int       CONTAINER_ID      = R.id.sky_eraser_fragment_container;
	/**
	 * Back stack entry name that toStart pops back to; only transactions opened with
	 * isFirstFragment and useBackStack carry it.
	 */
	private static final String    FIRST_FRAGMENT	 = "first_fragment";
	
	/**
	 * Replaces active fragment with {@link CropFragment} 
	 * @param supportFragmentManager
	 */
	public static void toCropFragment(FragmentManager supportFragmentManager, boolean isFirstFragment, boolean useBackStack, boolean saveOnExit) {
		CropFragment  fragment = new CropFragment();	
		Bundle args = new Bundle();
		// CropFragment reads this flag from its arguments, so the key must match the one it looks
		// up.
		args.putBoolean("arg_save_on_exit", saveOnExit);
		fragment.setArguments(args);
		openFragment(supportFragmentManager, fragment, useBackStack, isFirstFragment);
	}
	
	/**
	 * Replaces active fragment with {@link HorizonLevelFragment} 
	 * @param fragmentManager
	 */
	public static void toCutHorizonFragment(FragmentManager fragmentManager) {
		HorizonLevelFragment  fragment = new HorizonLevelFragment();
		openFragment(fragmentManager, fragment, true, false);
	}
	
	/**
	 * Replaces active fragment with {@link SkyEraserFragment} 
	 * @param fragmentManager
	 */
	public static void toSkyEraserFragment(FragmentManager fragmentManager, boolean addBack) {
		SkyEraserFragment  fragment = new SkyEraserFragment();
		openFragment(fragmentManager, fragment, addBack, false);
	}
	
	/**
	 * Replaces active fragment with {@link LandscapePropertiesFragment} 
	 * @param fragmentManager
	 */
	public static void toPropertiesFragment(FragmentManager fragmentManager) {
		LandscapePropertiesFragment  fragment = new LandscapePropertiesFragment();
		openFragment(fragmentManager, fragment, true, false);
	}
	
	public static void toNewLandscapeConfirmationFragment(FragmentManager fragmentManager, boolean isFromFirstFragment) {
		NewLandscapeConfirmationFragment  fragment = new NewLandscapeConfirmationFragment();
		// The back stack is used only when coming from the first fragment, so back returns there;
		// otherwise the confirmation replaces the screen with no way back.
		openFragment(fragmentManager, fragment, isFromFirstFragment, false);
	}
	
	/**
	 * Replaces active fragment with the new one and optionally adds this transaction to the back stack
	 * @param fragmentManager
	 * @param fragmentToOpen will be used to replace attached to the Activity fragment
	 */
	private static void openFragment(FragmentManager fragmentManager, Fragment fragmentToOpen, boolean useBackStack, boolean isFirstFragment) {
		// A new transaction is begun for each call; nothing is shared between calls.
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Animations must be set before the replace so that they apply to it.
		setupAnimation(fragmentTransaction);
		fragmentTransaction.replace(CONTAINER_ID, fragmentToOpen);

		if (useBackStack) {
			// A null name still adds the entry but makes it unreachable by name; only the first
			// fragment gets a name, so toStart has one fixed target.
			fragmentTransaction.addToBackStack(isFirstFragment ? FIRST_FRAGMENT : null);   
		}
		
	    // Nothing takes effect until commit; without it the replace is silently dropped.
	    fragmentTransaction.commit();
	}
		
	/**
	 * Pops the back stack down to the transaction marked as the first fragment
	 * @param fragmentManager
	 */
	public static void toStart(FragmentManager fragmentManager) {
		// Flag 0 pops everything above the named entry but keeps that entry itself; if no entry
		// has the name, nothing is popped.
		fragmentManager.popBackStack(FIRST_FRAGMENT, 0);
	}
	
	private static void setupAnimation(FragmentTransaction fragmentTransaction) {
		// Only enter and exit animations are set, so pop transitions use the default.
		fragmentTransaction.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right);
	}
}
