/*
 * Reuses SplashScreenActivity unchanged under a class of its own.
 */
package com.talbeto.twit.tv;

import com.talbeto.twit.SplashScreenActivity;

public class SplashScreenActivityTV extends SplashScreenActivity {

}
