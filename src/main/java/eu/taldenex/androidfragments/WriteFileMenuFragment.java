/*
 * Adds a save-file options menu from a fragment that has no view and sends its items to three
 * subclass hooks: isWritting decides which of the start and stop items is visible, and startSaving
 * or stopSaving runs when one is chosen. After any handled item the host's menu is invalidated, so
 * onPrepareOptionsMenu runs again and swaps start and stop to match the new state.
 */
package eu.taldenex.androidfragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import eu.taldenex.androidfragments.utils.WriteSettingsActivity;

/**
 * Menu fragment with no view: the save-file submenu (menu_save_file_master) starts or stops saving,
 * as isWritting says, and opens the file settings.
 */
public abstract class WriteFileMenuFragment extends Fragment {
	protected Activity activity;

	protected abstract boolean isWritting();

	protected abstract void startSaving();

	protected abstract void stopSaving();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the subclass's fields across configuration changes, and
		// setHasOptionsMenu is what makes the menu callbacks below run at all.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = getActivity();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_save_file, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean writing = isWritting();
		menu.findItem(R.id.menu_save_file_start).setVisible(!writing);
		menu.findItem(R.id.menu_save_file_stop).setVisible(writing);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_save_file_start) {
			startSaving();
		} else if (id == R.id.menu_save_file_stop) {
			stopSaving();
		} else if (id == R.id.menu_save_file_settings) {
			startActivity(new Intent(activity, WriteSettingsActivity.class));
		} else {
			// Unknown ids go to the default handling and skip the menu invalidation below.
			return super.onOptionsItemSelected(item);
		}
		activity.invalidateOptionsMenu();
		return true;
	}
}
