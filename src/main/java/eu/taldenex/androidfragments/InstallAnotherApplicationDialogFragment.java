/*
 * Builds a two-button alert that names another application's package and, on Install, opens a view
 * intent for marketLinkString with that package name appended. The name travels in the fragment's
 * arguments, so setInstallPackageName must run before the dialog is shown, and onCreateDialog
 * reads it back from there.
 */
package eu.taldenex.androidfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Offers the store page of another application (setInstallPackageName).
 */
public class InstallAnotherApplicationDialogFragment extends DialogFragment {
	private static final String INSTALL_PACKAGE_NAME = "installPackageName";

	/**
	 * Replaces any earlier arguments with a new Bundle that holds only the package name, so a
	 * second call overwrites the first.
	 */
	public void setInstallPackageName(String installPackageName) {
		Bundle arguments = new Bundle();
		arguments.putString(INSTALL_PACKAGE_NAME, installPackageName);
		setArguments(arguments);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String installPackageName = getArguments().getString(INSTALL_PACKAGE_NAME);
		return new AlertDialog.Builder(getActivity())
				.setTitle("More Free Options")
				.setMessage("Get our other free application: " + installPackageName)
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(getString(R.string.marketLinkString) + installPackageName)));
					}
				})
				.setNegativeButton("Not now", null)
				.create();
	}
}
