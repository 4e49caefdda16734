package com.selbevia.mashinakg.userprofile;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.mashinakg.R;

/**
 * First instruction tab: the payment instructions (HTML) and the user's account number, which is
 * the user id to enter at the terminal.
 */
public class UserBalanceInstructionAFragment extends Fragment {

    private final String instructions;

    private final String userId;

    public UserBalanceInstructionAFragment(String instructions, String userId) {
        this.instructions = instructions;
        this.userId = userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_balance_instruction_a, container, false);
        TextView desc_txt = view.findViewById(R.id.desc_txt);
        desc_txt.setText(Html.fromHtml(instructions));
        TextView id_txt = view.findViewById(R.id.id_txt);
        id_txt.setText(userId);
        return view;
    }
}
