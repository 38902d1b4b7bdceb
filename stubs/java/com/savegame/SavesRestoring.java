/*
 * Stand-in for the game's save-restoring hook, which is not served here. App calls it first thing in
 * onCreate; the real one belongs to the game, so this one does nothing.
 */
package com.savegame;

import android.content.Context;

public class SavesRestoring {
    public static void DoSmth(Context context) {
    }
}
