/*
 * Shows four status rows that are refreshed on every resume: notification-listener access, whether
 * NotificationListener is running, device-admin state and the lock-screen option.
 * updateNotifAccess sets notifAccessGranted and updateServiceStatus reads it, so the call order in
 * onResume matters. Taps on the rows open system settings, toggle preferences or show warning
 * dialogs, and each handler is attached again on every refresh.
 */
package com.torvalin.notifypro.appui.dashboard;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.AppPreferences;
import com.torvalin.notifypro.admin.DeviceAdmin;
import com.torvalin.notifypro.services.NotificationListener;

import java.util.List;

public class DashboardFragment extends Fragment {

	private View rootView;
	/**
	 * Written only by updateNotifAccess.
	 */
	private boolean notifAccessGranted;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must run before updateServiceStatus, which picks its help text from the flag set here.
		updateNotifAccess();
		updateServiceStatus();
		updateAdmin();
		updateLockscreen();
	}
	
	private void updateNotifAccess() {
		final ImageView permissionIcon = (ImageView) rootView.findViewById(R.id.permissionImg);
		final TextView permissionText = (TextView) rootView.findViewById(R.id.permissionText);

		// This secure setting is a single string listing the enabled listener components. The
		// check is a substring match on this app's package name, and a null value means none are
		// enabled.
		String enabledListeners = Settings.Secure.getString(rootView.getContext().getContentResolver(), "enabled_notification_listeners");
		if (enabledListeners != null && enabledListeners.contains(getActivity().getPackageName())) {
			permissionIcon.setImageResource(R.drawable.lines);
			permissionText.setText(getString(R.string.notif_access_grant));
			notifAccessGranted = true;
		} else {
			permissionIcon.setImageResource(R.drawable.lines_inactive);
			permissionText.setText(getString(R.string.notif_access_not_grant));
			notifAccessGranted = false;
		}

		rootView.findViewById(R.id.permLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row is refreshed by onResume when the user comes back from the system
				// screen.
				rootView.getContext().startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));				
			}
		});
	}
	
	private void updateServiceStatus() {
		final ImageView runningIcon = (ImageView) rootView.findViewById(R.id.runningImg);
		final TextView runningText = (TextView) rootView.findViewById(R.id.runningText);
		final TextView runningHelp = (TextView) rootView.findViewById(R.id.runningHelp);

		// Running with access granted shows the "working" text, and running without access shows
		// the permission message. When not running, the help text depends on access: with access
		// it shows a settings path joined by " > ", and without access it shows the permission
		// message.
		if (isServiceRunning()) {
			runningIcon.setImageResource(R.drawable.gear);
			runningText.setText(getString(R.string.service_active));
			if (notifAccessGranted){
				runningHelp.setText(getString(R.string.working_correct));
			} else {
				runningHelp.setText(getString(R.string.perm_not_grant));
			}
		} else {
			runningIcon.setImageResource(R.drawable.gear_inactive);
			runningText.setText(getString(R.string.service_inactive));
			if (notifAccessGranted){
				runningHelp.setText(getString(R.string.permission_again) + "\n" + getString(R.string.title_section3) + " > "
						+ getString(R.string.troubleshoot_header) + " > " + getString(R.string.run_foreground_title));
			} else {
				runningHelp.setText(getString(R.string.perm_not_grant));
			}
		}
	}

	private void updateLockscreen(){
		final View lockLayout = rootView.findViewById(R.id.lockLayout);
		// Below KitKat, the whole row is hidden.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			final TextView lockText = (TextView) lockLayout.findViewById(R.id.lockscreenText);
			final ImageView lockIcon = (ImageView) lockLayout.findViewById(R.id.lockscreen_img);
			final SwitchCompat lockSwitch = (SwitchCompat) lockLayout.findViewById(R.id.lockscreenSwitch);
			
			// A new AppPreferences is made on each refresh, and the handlers below capture this
			// instance.
			final AppPreferences prefs = new AppPreferences(getActivity());

			// When this theme is selected, the lock-screen setting is forced off on every refresh,
			// so the row always shows as disabled.
			if(prefs.getDisplayTheme().equals("NotifyMe legacy")){
				// don't support this theme
				prefs.setLockscreenEnabled(false);
			}

			// The switch shows the saved value but can only be changed while the lock screen is
			// enabled.
			lockSwitch.setChecked(prefs.isShowLsIfNotif());
			if(prefs.isLockscreenEnabled()){
				lockText.setText(R.string.lockscreen_enabled);
				lockIcon.setImageResource(R.drawable.lockscreen_active);
				lockSwitch.setEnabled(true);
			} else {
				lockText.setText(R.string.lockscreen_disabled);
				lockIcon.setImageResource(R.drawable.lockscreen_inactive);
				lockSwitch.setEnabled(false);
			}

			lockLayout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(prefs.getDisplayTheme().equals("NotifyMe legacy")){
						// explain why the lockscreen option can't be turned on
						new AlertDialog.Builder(rootView.getContext()).setTitle(R.string.theme_unsupported).setMessage(R.string.theme_unsupported_msg)
						.setPositiveButton(getString(R.string.got_it), null).show();
					} else {
						// Flips the setting, then calls updateLockscreen to redraw the row and
						// attach the handlers again.
						prefs.setLockscreenEnabled(!prefs.isLockscreenEnabled());
						rootView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						updateLockscreen();
					}
				}

			});

			// Each change of the switch is saved straight away.
			lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					prefs.setShowLsIfNotif(isChecked);
				}

			});
		} else {
			lockLayout.setVisibility(View.GONE);
		}
	}
	
	private void updateAdmin(){
		final ImageView adminIcon = (ImageView) rootView.findViewById(R.id.adminImg);
		final TextView adminText = (TextView) rootView.findViewById(R.id.adminText);
		final TextView adminHelp = (TextView) rootView.findViewById(R.id.adminHelp);
		final DevicePolicyManager policyManager = (DevicePolicyManager) rootView.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		final ComponentName adminComponent = new ComponentName(rootView.getContext(), DeviceAdmin.class);
		
		// When admin is active, a tap removes it and redraws the row as inactive at once, without
		// waiting for onResume.
		if(policyManager.isAdminActive(adminComponent)){
			adminIcon.setImageResource(R.drawable.permission_active);
			adminText.setText(getString(R.string.lock_perm_ok));
			adminHelp.setText(getString(R.string.disable_admin));
			rootView.findViewById(R.id.adminLayout).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					policyManager.removeActiveAdmin(adminComponent);
					rootView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					showAdminInactive();
				}
				
			});
		} else {
			showAdminInactive();
		}
	}
	
	/**
	 * Puts the row into the inactive state. A short tap only shows a warning, and a long press
	 * opens the system device-admin request.
	 */
	private void showAdminInactive(){
		final ImageView adminIcon = (ImageView) rootView.findViewById(R.id.adminImg);
		final TextView adminText = (TextView) rootView.findViewById(R.id.adminText);
		final TextView adminHelp = (TextView) rootView.findViewById(R.id.adminHelp);
		adminIcon.setImageResource(R.drawable.permission_inactive);
		adminText.setText(getString(R.string.lock_permission_not_grant));
		adminHelp.setText(getString(R.string.lock_msg_2));
		
		// Replaces any tap handler set earlier on this row by updateAdmin.
		rootView.findViewById(R.id.adminLayout).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(rootView.getContext()).setTitle(R.string.warning)
				.setMessage(getString(R.string.uninstall_warning_condition) + " If you read and understood what it means, use long press instead of click to go to the Device Admin screen.\n\n" +
						"Device Admin permission declaration : \"Force Lock\" permission is used to turn off the screen when all notifications are dismissed.")
				.setPositiveButton(getString(R.string.got_it), null).show();
			}

		});
		rootView.findViewById(R.id.adminLayout).setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				requestDeviceAdmin();
				// Returning true consumes the long press, so the tap handler's warning dialog does
				// not open as well.
				return true;
			}

		});
	}
	
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) rootView.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. A match is made by comparing class
		// names with NotificationListener.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(NotificationListener.class.getName())) {
				return true;
			}
		}
		return false;
	}
	
	private void requestDeviceAdmin(){
		// Opens the system screen for granting this app's DeviceAdmin component, showing the
		// explanation text added below.
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(rootView.getContext(), DeviceAdmin.class));
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, this.getString(R.string.lock_msg_big));
		startActivity(intent);
	}
}
