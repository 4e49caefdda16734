/*
 * Shows a user's phone numbers and e-mail addresses, plus "add" rows, in one RecyclerView,
 * choosing the layout from each UserPhoneItem's type code. Types 16 and 17 inflate add-phone and
 * add-e-mail rows that hold a button. Types 15 and 18 share one input row with a text field and a
 * clear button. Every button reports its position and item to the OnItemClicked listener set
 * through setOnClick.
 */
package com.selbevia.mashinakg.userprofile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.models.UserPhoneItem;

import java.util.List;

public class UserPhoneEmailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<UserPhoneItem> cList;
    private OnItemClicked onClick;

    /**
     * The list is stored by reference, not copied, so later changes the caller makes appear once
     * the adapter is notified.
     */
    public UserPhoneEmailAdapter(Context context, List<UserPhoneItem> cList) {
        this.cList = cList;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry maps to view type 0, which matches no case in onCreateViewHolder.
        if(cList != null) {
            UserPhoneItem item = cList.get(position);
            if(item != null) {
                return item.type;
            }
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View layoutView;

        // The type code from getItemViewType picks the layout: 15 phone, 16 add phone, 17 add
        // e-mail, 18 e-mail.
        switch (viewType) {
            case 16: // add phone
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_userphone_add, parent, false);
                viewHolder = new AddUserPhoneHolder(layoutView);
                break;
            case 17: // add e-mail
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_useremail_add, parent, false);
                viewHolder = new AddUserPhoneHolder(layoutView);
                break;
            // Phones and e-mails reuse one row layout, so both are bound through UserPhoneHolder.
            case 15: // phone
            case 18: // e-mail
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_userphone_input, parent, false);
                viewHolder = new UserPhoneHolder(layoutView);
                break;
            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final UserPhoneItem item = cList.get(position);

        if(item != null) {
            switch (item.type) {
                case 16:
                    ((AddUserPhoneHolder) holder).add_btn.setOnClickListener(view -> onClick.onItemClick(position, item));
                    break;
                case 15:
                    String phone = item.data;
                    // The isEmpty check comes first so charAt(0) cannot throw on an empty number.
                    // Example: "12345" is shown as "+12345", while "+12345" stays as it is.
                    if(!phone.isEmpty() && phone.charAt(0) != '+') {
                        phone = "+" + phone;
                    }

                    ((UserPhoneHolder) holder).phone_txt.setText(phone);
                    ((UserPhoneHolder) holder).clearPhone_btn.setOnClickListener(view -> onClick.onItemClick(position, item));
                    break;
                case 17:
                    ((AddUserPhoneHolder) holder).add_btn.setOnClickListener(view -> onClick.onItemClick(position, item));
                    break;
                // E-mail addresses are shown exactly as stored, with no prefix.
                case 18:
                    ((UserPhoneHolder) holder).phone_txt.setText(item.data);
                    ((UserPhoneHolder) holder).clearPhone_btn.setOnClickListener(view -> onClick.onItemClick(position, item));
                    break;
            }
        }
    }

    public static class AddUserPhoneHolder extends RecyclerView.ViewHolder {

        private final Button add_btn;

        public AddUserPhoneHolder(View itemView) {
            super(itemView);
            add_btn = itemView.findViewById(R.id.add_btn);
        }
    }

    public static class UserPhoneHolder extends RecyclerView.ViewHolder {

        private final TextView phone_txt;
        private final ImageButton clearPhone_btn;

        public UserPhoneHolder(View itemView) {
            super(itemView);
            phone_txt = itemView.findViewById(R.id.phone_txt);
            clearPhone_btn = itemView.findViewById(R.id.clearPhone_btn);
        }
    }

    @Override
    public int getItemCount() {
        return cList.size();
    }

    /**
     * This must be called before any row button is tapped, because the click lambdas call onClick
     * directly and a null listener throws NullPointerException.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * Add and clear taps both arrive here; the handler can tell them apart through item.type.
     */
    public interface OnItemClicked {
        public void onItemClick(int position, UserPhoneItem item);
    }
}
