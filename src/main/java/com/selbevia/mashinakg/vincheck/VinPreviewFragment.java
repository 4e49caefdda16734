package com.selbevia.mashinakg.vincheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.mashinakg.R;

import org.json.JSONObject;

/**
 * The car found for a VIN or plate: make, model and year, the engine, and the code that was
 * checked. It sits as a {@code <fragment>} in fragment_vin_check_results, which fills it with
 * setVinData.
 */
public class VinPreviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vin_preview, container, false);
    }

    /**
     * A 17-character code is a VIN; with maskVin only its first 3 characters are shown, as in the
     * purchase dialog. Any other code is a plate and is shown as it is. Missing fields are left
     * out of the text.
     */
    public void setVinData(JSONObject data, String vincode, boolean maskVin) {
        View view = getView();
        String title = (data.isNull("make") ? "" : data.optString("make")) + " " + (data.isNull("model") ? "" : data.optString("model"));
        if (!data.isNull("year") && !data.optString("year").isEmpty()) {
            title += ", " + data.optString("year");
        }
        ((TextView) view.findViewById(R.id.title_txt)).setText(title.trim());

        TextView desc_txt = view.findViewById(R.id.desc_txt);
        if (!data.isNull("engine") && !data.optString("engine").isEmpty()) {
            desc_txt.setText(data.optString("engine"));
            desc_txt.setVisibility(View.VISIBLE);
        } else {
            desc_txt.setVisibility(View.GONE);
        }

        String code = vincode.length() == 17 && maskVin ? vincode.substring(0, 3) + "*************" : vincode;
        ((TextView) view.findViewById(R.id.vin_txt)).setText(code);
    }
}
