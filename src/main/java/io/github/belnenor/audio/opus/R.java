package io.github.belnenor.audio.opus;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int audio_device_disconnected_fallback = 0x7f0e0054;
    public static int audio_device_switch_denied = 0x7f0e0055;
    public static int audio_device_switch_failed = 0x7f0e0056;
    public static int audio_device_switch_need_bluetooth = 0x7f0e0057;
    public static int audio_device_unavailable = 0x7f0e0058;
    public static int audio_route_bluetooth = 0x7f0e0059;
    public static int audio_route_earpiece = 0x7f0e005a;
    public static int audio_route_follow_output = 0x7f0e005b;
    public static int audio_route_mic = 0x7f0e005c;
    public static int audio_route_other = 0x7f0e005f;
    public static int audio_route_speaker = 0x7f0e0061;
    public static int audio_route_system = 0x7f0e0062;
    public static int audio_route_usb = 0x7f0e0063;
    public static int audio_route_wired = 0x7f0e0064;
  }
}
