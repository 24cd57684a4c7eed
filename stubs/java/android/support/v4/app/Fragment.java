/*
 * Stand-in for the Android Support Library's Fragment (com.android.support), which Glide 3 names in
 * its Glide.with(...) overloads. The app uses androidx and never passes one; the real library's
 * resources clash with androidx's under aapt, so only the type is given here.
 */
package android.support.v4.app;

/**
 * Empty here, unlike the Support Library's Fragment, which carries the whole fragment lifecycle.
 */
public class Fragment {
}
