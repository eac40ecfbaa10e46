/*
 * Reads every launcher activity from the package manager on a background thread, stores the list
 * through AppProviderApi, and shows a non-cancelable progress dialog meanwhile. With systemSync
 * false this is a first load: the list is saved, the first_app_start preference is cleared and the
 * host's onFirstLoadFinished is called. With systemSync true the list is synced against the
 * database instead. The fragment is retained, so the task and the progress counters outlive
 * activity recreation and a rebuilt dialog resumes from them. Progress comes both from the scan
 * loop and from the provider, through the ProgressCallback the provider is handed.
 */
package com.telderen.app_organizer.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.ui.AppListAdapter.AppInfo;
import com.telderen.app_organizer.ui.R;

import java.util.ArrayList;
import java.util.List;

public class LoadAppsDialogFragment extends DialogFragment {

	private static final String KEY_SYSTEM_SYNC = "systemSync";

	private boolean mSystemSync;

	/**
	 * The background task uses the application context so it does not depend on an activity that
	 * may be replaced during a rotation.
	 */
	private Context mAppContext;

	/**
	 * Progress lives in fields as well as in the dialog, so a dialog rebuilt after rotation starts
	 * from the same point.
	 */
	private int mCurrentProgress;
	private int mMaxProgress;

	private LoadAppsAsyncTask mLoadTask;
	private LoadAppsCallback mCallback;


	public interface LoadAppsCallback {
		void onFirstLoadFinished();
	}

	public static LoadAppsDialogFragment newInstance(boolean systemSync) {
		LoadAppsDialogFragment frag = new LoadAppsDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_SYSTEM_SYNC, systemSync);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user cannot back out; the dialog closes only when the task finishes.
		setCancelable(false);

		// Retention keeps mLoadTask across configuration changes, which is what stops
		// onActivityCreated from starting a second load.
		setRetainInstance(true);

		mSystemSync = getArguments().getBoolean(KEY_SYSTEM_SYNC);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every host must implement the callback, even for a system sync, or attaching fails at
		// once.
		if(activity instanceof LoadAppsCallback) {
			mCallback = (LoadAppsCallback) activity;
		} else {
			throw new RuntimeException("Activity must implement LoadAppsCallback");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a task finishing while detached does not call into a destroyed activity;
		// onPostExecute checks for null.
		mCallback = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAppContext = getActivity().getApplicationContext();

		// Starts the load only once; a retained instance attached to a new activity finds the task
		// already set.
		if(mLoadTask == null) {
			mLoadTask = new LoadAppsAsyncTask();
			mLoadTask.execute();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		ProgressDialog progress =  new ProgressDialog(getActivity());

		if(mSystemSync)	{
			progress.setTitle(R.string.progress_dialog_syncing_title);
			progress.setMessage(getString(R.string.progress_dialog_system_sync_message));
		} else {
			progress.setTitle(R.string.progress_dialog_first_time_loading_title);
			progress.setMessage(getString(R.string.progress_dialog_first_time_loading_message));
		}
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// Both values are zero on first creation, and setMaxProgress updates the dialog once the
		// task knows the count.
		progress.setMax(mMaxProgress);
		progress.setProgress(mCurrentProgress);

		return progress;
	}

	@Override
	public void onDestroyView() {
		// Keep the retained dialog from being dismissed when its view is destroyed
		if ((getDialog() != null) && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	public interface ProgressCallback {
		void onProgressIncrease(int value);
	}

	private class LoadAppsAsyncTask extends AsyncTask<Void, Integer, Void> implements ProgressCallback {
		@Override
		protected Void doInBackground(Void... params) {

			createAppListFromSystem();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the main thread, which is why the dialog can be updated from here.
			LoadAppsDialogFragment.this.increaseProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(!mSystemSync) {
				// if this was the first loading, set first start to false
				SharedPreferences pref = mAppContext.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putBoolean("first_app_start", false);
				editor.apply();

				if(mCallback != null) {
					mCallback.onFirstLoadFinished();
				}
			}

			// The load can end after the activity saved its state, or while no activity holds
			// this fragment, which then goes without a dismiss
			if (isAdded()) {
				dismissAllowingStateLoss();
			}
		}

		public void onProgressIncrease(int value) {
			// Lets AppProviderApi report its own steps through publishProgress, so they reach the
			// dialog on the main thread like the loop's steps.
			publishProgress(value);
		}

		private ArrayList<AppInfo> createAppListFromSystem() {

			PackageManager pm = mAppContext.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
			int count = pkgAppsList.size();

			// Each app counts once in this loop and once more in the provider step, minus one:
			// with 40 apps the maximum is 79. A sync adds the apps already in the database, so
			// with 30 stored it becomes 109.
			int progressItemCount = 2 * count - 1;
			if(mSystemSync) {
				progressItemCount = 2 * count - 1 + AppProviderApi.getAppsInDB(mAppContext);
			}

			setMaxProgress(progressItemCount);

			ArrayList<AppInfo> appList = new ArrayList<AppInfo>();

			PackageInfo pi;
			AppInfo app;
			for (int i = 0; i < count; i++) {
				ResolveInfo info = pkgAppsList.get(i);

				app = new AppInfo();
				app.mAppName = info.loadLabel(pm).toString();
				app.mPackageName = info.activityInfo.packageName;
				app.mActivityName = info.activityInfo.name;
				// True when the FLAG_SYSTEM bit is set in the application's flags.
				app.mIsSystemApp = (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

				// Get date when installed
				try {
					// If the package disappears between the query and this call, the install date
					// keeps its default and the app is still added.
					pi = pm.getPackageInfo(info.activityInfo.packageName, 0);
					app.mInstallDate = pi.firstInstallTime;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				// This app leaves itself out of the list, but progress is still published for it,
				// so the loop advances exactly count steps.
				if(!app.mPackageName.equalsIgnoreCase("com.telderen.app_organizer.ui")) {
					appList.add(app);
				}

				publishProgress(1);
			}

			// Both provider calls run on this background thread and receive this task so they can
			// report further progress.
			if(mSystemSync)	{
				AppProviderApi.systemSyncAppList(mAppContext, appList, this);
			} else {
				AppProviderApi.saveAppList(mAppContext, appList, this);
			}

			return appList;
		}
	}

	private void increaseProgress(int value) {
		// getDialog is null while no dialog exists, for example during a rotation, yet the counter
		// still advances.
		mCurrentProgress += value;
		if(getDialog() != null) {
			((ProgressDialog)getDialog()).setProgress(mCurrentProgress);
		}
	}

	private void setMaxProgress(int value) {
		mMaxProgress = value;
		if(getDialog() != null) {
			((ProgressDialog)getDialog()).setMax(mMaxProgress);
		}
	}
}
