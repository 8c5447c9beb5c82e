package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's OpenGL ES binding, which no machine here has. The JVM loads the
 * javax.microedition EGL classes outside Robolectric's sandbox, where the real binding's native
 * setup can't run; this one has nothing to set up.
 */
public class GLImpl implements GL {
}
