/*
 * Stand-in for a third-party home app (none can be had here): its MAIN/HOME activity. It is not
 * part of the module.
 */
package org.example.targethome;

import android.app.Activity;

/** The target home app's home screen. */
public class TargetHomeActivity extends Activity {
}
