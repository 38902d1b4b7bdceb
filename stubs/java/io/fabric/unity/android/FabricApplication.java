/*
 * Stand-in for the game engine plug-in's application class, which is not served here. The real one
 * belongs to the engine that hosts the game; App only extends it, so this is a plain Application.
 */
package io.fabric.unity.android;

import android.app.Application;

public class FabricApplication extends Application {
}
