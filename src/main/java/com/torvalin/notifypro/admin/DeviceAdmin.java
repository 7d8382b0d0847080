package com.torvalin.notifypro.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * Used to implement uninstall feature
 */
public class DeviceAdmin extends DeviceAdminReceiver {

    /**
     * A blank receiver
     */
    public DeviceAdmin() {
    }
}
