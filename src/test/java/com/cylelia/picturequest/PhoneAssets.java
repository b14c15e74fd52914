package com.cylelia.picturequest;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The phone's part: Android lists an asset folder's own entries, a sub-folder by its name.
 * Robolectric lists the files of sub-folders too, as "sub/file", so this shadow keeps the part
 * before the first "/" of each name, once.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class PhoneAssets extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		Set<String> names = new LinkedHashSet<String>();
		for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
			names.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
		}
		return names.toArray(new String[0]);
	}
}
