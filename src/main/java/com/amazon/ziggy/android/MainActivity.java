// Plain stand-in for the app's main activity: the React Native screen it hosts is not part of this
// source. A tapped notification opens it with the deeplink as the intent's data.
package com.amazon.ziggy.android;

import android.app.Activity;

/**
 * Tests check only that a tap starts this class, by name.
 */
public class MainActivity extends Activity {
}
