package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import rs.lib.locale.RsLocale;

import yo.host.model.options.OptionsGeneral;

/**
 * Dialogs that several activities open.
 */
public class YoActivityUtil {

	/**
	 * Tells that the free edition is installed beside this one, unless the user asked not to be told again.
	 */
	public static void openUnlimitedVsFreeConflictAlert(Activity activity) {
		if (!OptionsGeneral.isShowUnlimitedVsFreeAlert()) return;
		final CheckBox checkBox = new CheckBox(activity);
		checkBox.setChecked(true);
		checkBox.setText(RsLocale.get("Show again"));
		new AlertDialog.Builder(activity)
				.setTitle(RsLocale.get("Free version installed"))
				.setMessage(RsLocale.get("The free version is installed as well. You may uninstall it: this version has all it has."))
				.setView(checkBox)
				.setCancelable(true)
				.setPositiveButton(RsLocale.get("OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OptionsGeneral.setShowUnlimitedVsFreeAlert(checkBox.isChecked());
					}
				})
				.show();
	}
}
