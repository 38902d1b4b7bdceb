package com.telrorix.globalsdk;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The channel asset is the game's and ships with no main code: this Robolectric shadow lets a test
 * supply it, and answers other assets as missing.
 */
@Implements(AssetManager.class)
public class ShadowChannelAsset extends ShadowArscAssetManager14 {
    static String json;

    @Implementation
    protected InputStream open(String fileName) throws FileNotFoundException {
        if (json == null || !fileName.equals("config_mysquarsdk/mysquar_sdk_config.json")) {
            throw new FileNotFoundException(fileName);
        }
        return new ByteArrayInputStream(json.getBytes());
    }
}
