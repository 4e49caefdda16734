/*
 * Takes a VIN or a plate number from one text field and hands it to the results screen. onCreate
 * binds the views and calls setMode with the plate flag, and the two tab buttons call setMode
 * again. submit checks the trimmed text against the current mode, then starts
 * VinCheckResultsActivity with the text as the "vincode" extra. The isPlateChecked field is the
 * state that setMode, submit and onSaveInstanceState share, and saving it lets a recreated screen
 * keep its mode.
 */
package com.selbevia.mashinakg.vincheck;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;

/**
 * Entry screen of a car check, by VIN or by plate number. The code is checked on
 * VinCheckResultsActivity, which tells the two apart by length (17 characters is a VIN).
 * Extras: "isPlateChecked" opens the plate mode, "vincode" fills the field.
 */
public class VinCheckActivity extends RootActivity {

    private EditText input_txt;
    private TextView vin_sample_example_txt, about_vincheck_btn;
    private Button on_vin_data_btn, on_plate_data_btn;
    /**
     * True in plate mode and false in VIN mode; only setMode writes it.
     */
    private boolean isPlateChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_vin_check);
        setTitle(getResources().getString(R.string.check_car));

        input_txt = findViewById(R.id.input_txt);
        vin_sample_example_txt = findViewById(R.id.vin_sample_example_txt);
        about_vincheck_btn = findViewById(R.id.about_vincheck_btn);
        on_vin_data_btn = findViewById(R.id.on_vin_data_btn);
        on_plate_data_btn = findViewById(R.id.on_plate_data_btn);

        Intent intent = getIntent();
        // Saved state wins over the intent extra, so a recreated screen keeps the mode the user
        // picked with the tabs rather than the one it was opened with.
        setMode(savedInstanceState != null
                ? savedInstanceState.getBoolean("isPlateChecked", false)
                : intent.getBooleanExtra("isPlateChecked", false));
        // The field is filled after the mode is set, because a mode change clears it.
        if (intent.hasExtra("vincode") && intent.getStringExtra("vincode") != null) {
            input_txt.setText(intent.getStringExtra("vincode"));
        }

        // Pressing a tab, even the one already selected, clears the field through setMode.
        on_vin_data_btn.setOnClickListener(v -> setMode(false));
        on_plate_data_btn.setOnClickListener(v -> setMode(true));
        about_vincheck_btn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setView(getLayoutInflater().inflate(R.layout.dialog_about_vincode, null))
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show());
        findViewById(R.id.submit_btn).setOnClickListener(v -> submit());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPlateChecked", isPlateChecked);
    }

    /**
     * A VIN takes up to 17 characters and a plate up to 10, both upper case as on CarCheck.
     */
    private void setMode(boolean plate) {
        isPlateChecked = plate;
        input_txt.setText("");
        // The filter array is replaced each time, not added to. LengthFilter cuts longer input, so
        // a 12-character paste in plate mode keeps its first 10 characters, and AllCaps turns
        // typed letters to upper case.
        input_txt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(plate ? 10 : 17), new InputFilter.AllCaps()});
        input_txt.setHint(plate ? R.string.enter_plate : R.string.enter_vin);
        vin_sample_example_txt.setText(plate ? R.string.plate_sample_example : R.string.vin_sample_example);
        about_vincheck_btn.setVisibility(plate ? View.GONE : View.VISIBLE);
        on_vin_data_btn.setSelected(!plate);
        on_plate_data_btn.setSelected(plate);
    }

    private void submit() {
        // The text is trimmed before both checks, so spaces around the code neither count toward
        // the length nor reach the results screen.
        String code = input_txt.getText().toString().trim();
        // A plate only has to be non-empty, but a VIN must have exactly 17 characters: 16
        // characters shows the VIN message and starts nothing.
        if (isPlateChecked && code.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.please_fill_plate_input));
            return;
        }
        if (!isPlateChecked && code.length() != 17) {
            Utilities.showDialog(this, getResources().getString(R.string.please_fill_vin_input));
            return;
        }
        Utilities.hideKeyboard(this);
        Intent intent = new Intent(this, VinCheckResultsActivity.class);
        intent.putExtra("vincode", code);
        startActivity(intent);
    }
}
