/*
 * One test of the photo viewer. It is opened with three photo URLs, a starting position and a
 * title, much as the ad page passes them. The test lets two seconds of main-looper time pass
 * before checking the slider's position and the title, then checks that the close button finishes
 * the screen.
 */
package com.selbevia.mashinakg.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Shell;
import com.daimajia.slider.library.SliderLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The full-screen photo viewer, opened as the ad page opens it. */
@RunWith(AppTestRunner.class)
public class FullScreenViewTest {

    @Test
    public void opensAtTheTappedPhotoAndCloses() throws Exception {
        JSONArray images = new JSONArray();
        for (int i = 1; i <= 3; i++) images.put(new JSONObject().put("big", BuildConfig.SITE_URL + "/static/big/photo_" + i + ".png"));
        // The position is passed as the string "2", not an int, as the ad page sends it.
        Intent intent = new Intent(Shell.app(), FullScreenView.class).putExtra("position", "2")
                .putExtra("images", images.toString()).putExtra("title", "Toyota Camry, 2018");
        FullScreenView viewer = Robolectric.buildActivity(FullScreenView.class, intent).setup().get();

        // idleFor advances the looper clock by two seconds and runs the tasks that fall due, so
        // the slider has settled on the requested photo.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        SliderLayout slider = viewer.findViewById(R.id.image_slider);
        assertEquals(2, slider.getCurrentPosition());
        assertEquals("Toyota Camry, 2018", viewer.getTitle().toString());

        viewer.findViewById(R.id.closeBtn).performClick();
        // Idling runs the work posted by the click before the finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
    }
}
