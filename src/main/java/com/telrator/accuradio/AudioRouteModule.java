/*
 * Exposes Android audio output and Bluetooth state to React Native JavaScript, both as
 * promise-returning queries and as pushed events. The constructor looks up the audio and Bluetooth
 * services and registers two broadcast receivers at once. These receivers call sendEvent whenever
 * a Bluetooth link or headset state changes, and onCatalystInstanceDestroy unregisters them. The
 * route query and the route-change event share one builder, getCurrentAudioRouteInfo, so both
 * carry the same keys and the same priority order. The device query scans the listed output
 * devices first and falls back to the route flags.
 */
package com.telrator.accuradio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class AudioRouteModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "AudioRouteModule";
    
    /**
     * This can be null if the system service lookup returns null, so each method that reads it
     * checks for null first.
     */
    private AudioManager audioManager;
    /**
     * This is null when getDefaultAdapter finds no adapter. Only isBluetoothEnabled reads it, and
     * it treats null as disabled.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver audioRouteReceiver;

    public AudioRouteModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Registration happens during construction, so events can flow before JavaScript calls
        // anything. They stay registered until onCatalystInstanceDestroy.
        setupReceivers();
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    private void setupReceivers() {
        // Bluetooth connection state receiver
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only link-level connect and disconnect are acted on, and any other action
                // reaching this receiver is ignored.
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || 
                    BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    boolean isConnected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);
                    
                    WritableMap params = Arguments.createMap();
                    params.putBoolean("connected", isConnected);
                    // Without a device extra, the event still fires but carries only the connected
                    // flag, so listeners must not assume deviceName or deviceAddress are present.
                    if (device != null) {
                        params.putString("deviceName", device.getName());
                        params.putString("deviceAddress", device.getAddress());
                    }
                    
                    sendEvent("BluetoothConnectionChanged", params);
                }
            }
        };

        // Audio route change receiver
        audioRouteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Both actions produce the same payload. The route is re-read from AudioManager
                // instead of taken from the intent, so the event reports the state at delivery
                // time.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action) ||
                    Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    
                    // Get current audio route and send event
                    WritableMap routeInfo = getCurrentAudioRouteInfo();
                    sendEvent("AudioRouteChanged", routeInfo);
                }
            }
        };

        // Register receivers
        ReactApplicationContext context = getReactApplicationContext();
        // Without a context, neither receiver is registered and no broadcast events are ever sent,
        // although both receiver objects were still created above.
        if (context != null) {
            // Bluetooth connection state
            IntentFilter bluetoothFilter = new IntentFilter();
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(bluetoothReceiver, bluetoothFilter);

            // Audio route changes
            IntentFilter audioFilter = new IntentFilter();
            audioFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            audioFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(audioRouteReceiver, audioFilter);
        }
    }

    @ReactMethod
    public void getCurrentAudioRoute(Promise promise) {
        try {
            // Unlike getAudioDeviceInfo, this never inspects device lists. Failures inside the
            // builder come back as an error key in a resolved map, not as a rejection.
            WritableMap routeInfo = getCurrentAudioRouteInfo();
            promise.resolve(routeInfo);
        } catch (Exception e) {
            promise.reject("AUDIO_ROUTE_ERROR", "Failed to get current audio route", e);
        }
    }

    @ReactMethod
    public void getAudioDeviceInfo(Promise promise) {
        try {
            WritableMap deviceInfo = Arguments.createMap();
            
            if (audioManager != null) {
                // Get current output device
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                // Outputs are scanned in the order AudioManager returns them, stopping at the
                // first A2DP or SCO device, so with two Bluetooth outputs only the first is
                // reported.
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || 
                        device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        deviceInfo.putString("deviceName", device.getProductName().toString());
                        deviceInfo.putString("deviceType", "bluetooth");
                        deviceInfo.putBoolean("isConnected", true);
                        break;
                    }
                }
            }
            
            // If no Bluetooth device found, check for other audio outputs
            if (!deviceInfo.hasKey("deviceName")) {
                // Check if Bluetooth is connected
                if (isBluetoothAudioConnected()) {
                    deviceInfo.putString("deviceName", "Bluetooth Device");
                    deviceInfo.putString("deviceType", "bluetooth");
                    deviceInfo.putBoolean("isConnected", true);
                } else {
                    deviceInfo.putString("deviceName", "Phone Speaker");
                    deviceInfo.putString("deviceType", "speaker");
                    // Here isConnected false means no Bluetooth device was found, not that the
                    // speaker is unavailable.
                    deviceInfo.putBoolean("isConnected", false);
                }
            }
            
            promise.resolve(deviceInfo);
        } catch (Exception e) {
            promise.reject("DEVICE_INFO_ERROR", "Failed to get audio device info", e);
        }
    }

    @ReactMethod
    public void isBluetoothEnabled(Promise promise) {
        try {
            // A device with no adapter resolves false instead of rejecting.
            boolean enabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            promise.resolve(enabled);
        } catch (Exception e) {
            promise.reject("BLUETOOTH_ERROR", "Failed to check Bluetooth status", e);
        }
    }

    /**
     * Builds the flag map shared by getCurrentAudioRoute and the AudioRouteChanged event. With a
     * null audioManager the map comes back empty. If one of the four AudioManager reads throws,
     * nothing has been put yet, so the map holds only an error entry with the exception message.
     */
    private WritableMap getCurrentAudioRouteInfo() {
        WritableMap routeInfo = Arguments.createMap();
        
        try {
            if (audioManager != null) {
                boolean isBluetoothA2dpOn = audioManager.isBluetoothA2dpOn();
                boolean isBluetoothScoOn = audioManager.isBluetoothScoOn();
                boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
                boolean isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
                // Check if audio is routed to Bluetooth
                boolean isBluetoothOn = isBluetoothA2dpOn || isBluetoothScoOn;
                
                routeInfo.putBoolean("isBluetoothA2dpOn", isBluetoothA2dpOn);
                routeInfo.putBoolean("isBluetoothScoOn", isBluetoothScoOn);
                routeInfo.putBoolean("isWiredHeadsetOn", isWiredHeadsetOn);
                routeInfo.putBoolean("isSpeakerphoneOn", isSpeakerphoneOn);
                
                // Determine the primary output device
                String outputDevice;
                // Priority is Bluetooth, then wired headset, then speakerphone, with earpiece as
                // the default. For example, SCO on together with a wired headset gives bluetooth,
                // and all four flags off gives earpiece.
                if (isBluetoothOn) {
                    outputDevice = "bluetooth";
                } else if (isWiredHeadsetOn) {
                    outputDevice = "wired_headset";
                } else if (isSpeakerphoneOn) {
                    outputDevice = "speaker";
                } else {
                    outputDevice = "earpiece";
                }
                
                routeInfo.putString("outputDevice", outputDevice);
                // This mirrors isBluetoothOn, meaning A2DP or SCO routing, not whether any
                // Bluetooth link exists.
                routeInfo.putBoolean("isBluetoothConnected", isBluetoothOn);
            }
        } catch (Exception e) {
            routeInfo.putString("error", e.getMessage());
        }
        
        return routeInfo;
    }

    /**
     * Uses the same A2DP-or-SCO test as getCurrentAudioRouteInfo, but any exception becomes false,
     * so the device-info fallback always reaches a branch.
     */
    private boolean isBluetoothAudioConnected() {
        if (audioManager == null) return false;
        
        try {
            // Check if Bluetooth audio is actually connected
            return audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn();
        } catch (Exception e) {
            return false;
        }
    }

    private void sendEvent(String eventName, WritableMap params) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        // Events are dropped silently while no JavaScript instance is active, and a change that
        // happens then is not replayed later.
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        
        // Unregister receivers
        ReactApplicationContext context = getReactApplicationContext();
        if (context != null) {
            try {
                if (bluetoothReceiver != null) {
                    context.unregisterReceiver(bluetoothReceiver);
                }
                if (audioRouteReceiver != null) {
                    context.unregisterReceiver(audioRouteReceiver);
                }
            } catch (Exception e) {
                // Receivers might not be registered
            }
        }
    }
}
