package com.garnovik;

/**
 * The names of the events that a session report holds, sent as they are written here.
 */
public enum EventType {
    device_wifi_on,
    device_wifi_off,
    device_data_on,
    device_data_off,
    device_battery,
    device_usb_on,
    device_usb_off,
    device_bluetooth_on,
    device_bluetooth_off,
    device_headphones_on,
    device_headphones_off,
    device_airplane_mode_on,
    device_airplane_mode_off,
    device_volume_up,
    device_volume_down,
    app_position_front,
    app_position_back,
    app_lock_screen,
    app_unlock_screen,
    player_play,
    player_pause,
    player_speed,
    player_backward,
    player_forward,
    player_ad_injected,
    player_ad_done,
    player_track_shared
}
