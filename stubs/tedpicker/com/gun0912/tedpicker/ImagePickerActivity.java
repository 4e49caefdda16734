// Stand-in for TedPicker (library not served here): opens the system image picker and returns the picked images as
// "image_uris": a copy of each in the app's cache, as a file:// URI, since the callers read files as the library hands them.
package com.gun0912.tedpicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImagePickerActivity extends Activity {
    private static final int REQUEST_PICK_IMAGES = 1;

    private static Config config;

    public static void setConfig(Config config) {
        ImagePickerActivity.config = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.getSelectionLimit() > 1);
            startActivityForResult(pick, REQUEST_PICK_IMAGES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGES) return;

        // Several images come in the ClipData, a single one in getData(). Images past the
        // selection limit are dropped; fewer than the selection minimum cancel the pick.
        ArrayList<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        int limit = Math.max(config.getSelectionLimit(), 0);
        if (uris.size() > limit) {
            uris = new ArrayList<>(uris.subList(0, limit));
        }
        // An image that can't be read is left out; a copy is handed back only once it is written and both streams are closed.
        ArrayList<Uri> files = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            File copy = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + "_" + i);
            try (InputStream in = getContentResolver().openInputStream(uris.get(i)); OutputStream out = new FileOutputStream(copy)) {
                in.transferTo(out);
            } catch (IOException | RuntimeException e) {
                copy.delete();
                continue;
            }
            files.add(Uri.fromFile(copy));
        }
        uris = files;

        if (uris.isEmpty() || uris.size() < config.getSelectionMin()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putParcelableArrayListExtra("image_uris", uris);
            // The caller's "type" comes back with the images (the company screens read it to tell a logo from a cover).
            result.putExtra("type", getIntent().getIntExtra("type", 0));
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
