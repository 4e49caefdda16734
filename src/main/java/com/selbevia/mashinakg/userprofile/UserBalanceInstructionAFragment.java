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

    private String instructions;

    private String userId;

    /** The system re-creates the tab through this after a rotation or a restore. */
    public UserBalanceInstructionAFragment() {
    }

    public UserBalanceInstructionAFragment(String instructions, String userId) {
        Bundle args = new Bundle();
        args.putString("instructions", instructions);
        args.putString("userId", userId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in the arguments, so a re-created tab shows the same values.
        instructions = getArguments().getString("instructions");
        userId = getArguments().getString("userId");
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
