// Stand-in for ExoPlayer's Cast extension (extension-cast), which needs Google Play services
// Cast and is not served here. The app only declares a field of this type, so it is empty.
package com.google.android.exoplayer2.ext.cast;

public class CastPlayer {
}
