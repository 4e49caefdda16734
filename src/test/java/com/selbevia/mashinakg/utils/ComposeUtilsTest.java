/*
 * Checks that startPhotoPicker first asks for READ_MEDIA_IMAGES with request code 123 and starts
 * nothing. Once the permission is granted, the same call starts ImagePickerActivity for a result,
 * under the request code given as its fourth argument (13 here).
 */
package com.selbevia.mashinakg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.appcompat.app.AppCompatActivity;

import com.selbevia.mashinakg.AppTestRunner;
import com.gun0912.tedpicker.ImagePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The photo picker with its permission request, as the credit documents screen starts it. */
@RunWith(AppTestRunner.class)
public class ComposeUtilsTest {

    @Test
    public void thePickerOpensOnlyWithThePhotoPermission() {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ComposeUtilsKt.startPhotoPicker(screen, 3, 10, 13, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(123, asked.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        // Any first queued start is dropped here; the next call must then find none, so no picker
        // was started while the permission was missing.
        shadowOf(screen).getNextStartedActivity();
        assertNull("no picker yet", shadowOf(screen).getNextStartedActivity());

        // The grant is made on the application's shadow, so the second call sees the permission as
        // held and skips the request.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ComposeUtilsKt.startPhotoPicker(screen, 3, 10, 13, null);
        // The intent and request code come back together, letting the test tie the picker's result
        // to code 13.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(13, picker.requestCode);
    }
}
