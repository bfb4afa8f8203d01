package yo.app;

/**
 * Hears the answer to a permission request: isGranted tells whether the user (or an earlier grant) allowed it.
 */
public interface PermissionCallback {
	void onResult(boolean isGranted);
}
