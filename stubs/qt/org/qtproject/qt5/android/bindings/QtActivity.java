package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's QtActivity, which no registry serves: the real one loads the Qt (C++) side and
 * shows its view. Here it is a plain Activity, so the app's activity runs its own Java.
 */
public class QtActivity extends Activity
{
}
