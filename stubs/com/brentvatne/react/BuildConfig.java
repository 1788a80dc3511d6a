// Stand-in for the BuildConfig that react-native-video's own Gradle build generates; the flags are those of
// its android/gradle.properties (IMA and RTSP off) and of this app (new architecture on).
package com.brentvatne.react;

public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean USE_EXOPLAYER_IMA = false;
  public static final boolean USE_EXOPLAYER_SMOOTH_STREAMING = true;
  public static final boolean USE_EXOPLAYER_DASH = true;
  public static final boolean USE_EXOPLAYER_HLS = true;
  public static final boolean USE_EXOPLAYER_RTSP = false;
}
