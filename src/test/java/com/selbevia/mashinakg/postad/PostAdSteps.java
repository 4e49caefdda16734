package com.selbevia.mashinakg.postad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** What the posting and editing tests share: the rows of a form list found by their text or hint, the chooser, the photo picker's answer. */
final class PostAdSteps {

    private PostAdSteps() {
    }

    /** The list of the wizard's page (ViewPager2 keeps page n as fragment "f" + n). */
    static RecyclerView page(FragmentActivity a, int n) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("f" + n);
        return f.getView().findViewById(R.id.recycleView);
    }

    /** The row whose text or hint starts with label (the list laid out first), or null. */
    static View find(RecyclerView list, String label) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Session.row(list, i);
            if (has(row, label)) return row;
        }
        return null;
    }

    static View row(RecyclerView list, String label) {
        View row = find(list, label);
        if (row == null) throw new AssertionError("no row " + label);
        return row;
    }

    /** The first row holding a view with this id. */
    static View rowWith(RecyclerView list, int id) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Session.row(list, i);
            if (row.findViewById(id) != null) return row;
        }
        throw new AssertionError("no row with " + list.getResources().getResourceEntryName(id));
    }

    private static boolean has(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) return true;
        if (v instanceof EditText && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().startsWith(label)) return true;
        if (v instanceof TextInputLayout && ((TextInputLayout) v).getHint() != null && ((TextInputLayout) v).getHint().toString().startsWith(label)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), label)) return true;
        }
        return false;
    }

    /** Taps the row as a finger would: its select field when it has one, else the row. */
    static void tap(RecyclerView list, String label) {
        View row = row(list, label);
        View select = row.findViewById(R.id.input_txt);
        (select != null && select.hasOnClickListeners() ? select : row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the row's text field (input_txt, description_txt of a text area, title_txt of a price row). */
    static void type(RecyclerView list, String label, String text) {
        View row = row(list, label);
        EditText field = row.findViewById(R.id.input_txt) instanceof EditText ? row.findViewById(R.id.input_txt)
                : row.findViewById(R.id.description_txt) instanceof EditText ? row.findViewById(R.id.description_txt) : row.findViewById(R.id.title_txt);
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the open chooser by its name. */
    static void choose(FragmentActivity a, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        BottomSheetCustomFragment sheet = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof BottomSheetCustomFragment) sheet = (BottomSheetCustomFragment) f;
        if (sheet == null) throw new AssertionError("no chooser");
        row(sheet.getView().findViewById(R.id.recycleView), name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the photo picker the screen started with one small PNG, as the picker does (image_uris). */
    static void pickPhoto(Activity a) throws Exception {
        pickPhotos(a, 1);
    }

    /** Answers the photo picker the screen started with n small PNGs. */
    static void pickPhotos(Activity a, int n) throws Exception {
        ShadowActivity shadow = shadowOf(a);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        if (!picker.getComponent().getClassName().equals("com.gun0912.tedpicker.ImagePickerActivity")) throw new AssertionError("no picker: " + picker);
        File file = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < n; i++) uris.add(Uri.fromFile(file));
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("image_uris", uris));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grantPhotos() {
        shadowOf(Session.app()).grantPermissions(Constants.STORAGE_PERMISSIONS_33);
    }

    static void waitRows(RecyclerView list, String label) {
        Await.until(label, () -> find(list, label) != null);
    }
}
