/*
 * Static helpers that check and request one of three runtime permissions from an activity or a
 * fragment. When the system says a rationale is due, they show a rationale dialog that links to
 * the app settings screen instead of requesting. The enum ordinal indexes the entry array from
 * buildPermissionEntries and also serves as the request code. The result therefore reaches
 * onRequestPermissionsResult with that code. All shown members are static even though the class
 * extends AppCompatActivity.
 */
package com.mitanix.dimelosdk.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

public class PermissionRequester extends androidx.appcompat.app.AppCompatActivity
{
	/**
	 * Order matters: the ordinal is both the entry index and the request code, giving CAMERA 0,
	 * LOCATION 1 and WRITE_EXTERNAL_STORAGE 2.
	 */
	public enum Permission
	{
		CAMERA,
		LOCATION,
		WRITE_EXTERNAL_STORAGE
	}

	private static class PermissionEntry
	{
		String permission;
		/**
		 * String resource id shown as the dialog message, as returned by getRemoteExplanation.
		 */
		int    rationaleResId;

		PermissionEntry(String permission, int rationaleResId)
		{
			this.permission = permission;
			this.rationaleResId = rationaleResId;
		}
	}

	// Returns true if the permission is already granted
	public static Boolean requestPermission(final Activity activity, Permission permission)
	{
		// For example, LOCATION gives 1, which selects the ACCESS_FINE_LOCATION entry and request
		// code 1.
		final int permissionId = permission.ordinal();
		// Entries are rebuilt on each call.
		final PermissionEntry entry = buildPermissionEntries(activity)[permissionId];

		if (androidx.core.content.ContextCompat.checkSelfPermission(activity, entry.permission) == PackageManager.PERMISSION_GRANTED)
			return true;

		// On the rationale path nothing is requested. The user can only grant the permission from
		// settings via the dialog.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, entry.permission))
		{
			// Permission has been denied before
			// explain the user why we need the permission
			showRationaleDialog(activity, permission, entry);

		} else
		{
			// Ask for the permission
			ActivityCompat.requestPermissions(activity, new String[] { entry.permission }, permissionId);
		}

		// Also returns false when a request was just launched, because its outcome arrives later
		// through the result callback.
		return false;
	}

   public static Boolean requestPermissionFromFragment(final Fragment fragment, Permission permission)
   {
      final int permissionId = permission.ordinal();
      // The fragment's activity serves as the context for the entry lookup, the permission check
      // and the dialog.
      final PermissionEntry entry = buildPermissionEntries(fragment.getActivity())[permissionId];

      if (androidx.core.content.ContextCompat.checkSelfPermission(fragment.getActivity(), entry.permission) == PackageManager.PERMISSION_GRANTED)
         return true;

      if (fragment.shouldShowRequestPermissionRationale(entry.permission))
      {
         // Permission has been denied before
         // explain the user why we need the permission
         showRationaleDialog(fragment.getActivity(), permission, entry);

      } else
      {
      	// A nested fragment sends the request through its parent, so the parent receives the
      	// result callback.
      	if(fragment.getParentFragment() != null)
	      {
		      fragment.getParentFragment().requestPermissions(new String[]{entry.permission}, permissionId);
	      }
	      else
	      {
	      	// No enclosing fragment, the fragment requests the permission itself
		      fragment.requestPermissions(new String[]{ entry.permission }, permissionId);
	      }
      }

      return false;
   }

	/**
	 * The title is localized through ChatSdk and the button labels come from local resources. The
	 * positive button opens app settings and the negative button only cancels.
	 */
	private static void showRationaleDialog(final Activity activity, Permission permission, final PermissionEntry entry)
	{
		new AlertDialog.Builder(activity)
				.setTitle(ChatSdk.getInstance().getLocalizedString(activity, "permission_explanation_title", R.string.permission_explanation_title))
				.setMessage(activity.getResources().getString(entry.rationaleResId))
				.setPositiveButton(activity.getResources().getString(R.string.permission_settings_button), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						openAppSettings(activity);
					}
				})
				.setNegativeButton(activity.getResources().getString(R.string.permission_cancel_button), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * One entry per enum constant.
	 */
	private static PermissionEntry[] buildPermissionEntries(Context context)
	{
		// The order must be the same as enum Permission
		return new PermissionEntry[]{
				new PermissionEntry(Manifest.permission.CAMERA, ChatSdk.getInstance().getRemoteExplanation(context, "permission_camera_explanation", R.string.permission_camera_explanation)),
				new PermissionEntry(Manifest.permission.ACCESS_FINE_LOCATION, ChatSdk.getInstance().getRemoteExplanation(context, "permission_location_explanation", R.string.permission_location_explanation)),
				new PermissionEntry(Manifest.permission.WRITE_EXTERNAL_STORAGE, ChatSdk.getInstance().getRemoteExplanation(context, "permission_library_explanation", R.string.permission_library_explanation)),
		};
	}

   /**
    * Open the App Settings screen (the one you get to when you select the Application Info from the installed apps menu)
    */
	private static void openAppSettings(final android.app.Activity activity)
	{
		if (activity == null)
			return;

		// Opens the details screen for this app's package. NEW_TASK, NO_HISTORY and
		// EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and recents.
		Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		myAppSettings.setData(uri);
		activity.startActivity(myAppSettings);
	}
}
