package app.ui;

/**
 * VpnPermissionWaiter passes its callback on once VPN consent exists.
 */
public interface PermissionGrantedCallback {
    // Called on the main thread once the VPN permission has been granted
    public void onVpnPermissionGranted();
}
