package com.cylelia.picturequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric plays the phone. It is told about the music files (a phone plays them),
 * starts Pictures as the launcher does, and prints the texts that the screen then shows.
 * Run it with: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Pictures activity = Robolectric.buildActivity(Pictures.class).setup().get();
		for (String text : AppTestBase.texts(activity.findViewById(android.R.id.content))) {
			System.out.println(text);
		}
	}
}
