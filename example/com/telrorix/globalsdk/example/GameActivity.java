/*
 * The game's part of the app that loads the SDK, and no more: its main activity starts the SDK.
 */
package com.telrorix.globalsdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.telrorix.globalsdk.SDKManager;

public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKManager.initialize(this);
    }
}
