/*
 * Binds a JSONArray of notification objects to single-line rows built from the platform's
 * simple_list_item_1 layout. Each row gets a click listener at bind time that forwards the row's
 * current position and the bound object to the listener set through setOnClick, so setOnClick must
 * be called before any row can be tapped.
 */
package com.selbevia.mashinakg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the older notifications list: each shows the notification's message. A tap reports the
 * row and its item to the OnItemClicked listener.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * setData only replaces this array; the caller has to notify the adapter for the rows to
     * redraw.
     */
    private JSONArray dataArray;
    private OnItemClicked onClick;

    public interface OnItemClicked {
        void onItemClick(int p, JSONObject obj);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View view) {
            super(view);
            // text1 is the single TextView of simple_list_item_1, which onCreateViewHolder
            // inflates.
            text = view.findViewById(android.R.id.text1);
        }
    }

    public NotificationsAdapter(Context context, JSONArray dataArray) {
        this.inflater = LayoutInflater.from(context);
        this.dataArray = dataArray;
    }

    public void setOnClick(OnItemClicked onItemClicked) {
        onClick = onItemClicked;
    }

    public void setData(JSONArray dataArray) {
        this.dataArray = dataArray;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final JSONObject item = dataArray.optJSONObject(position);
        holder.text.setText(item.optString("message"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, so it reflects any moves since binding,
                // while item is the object captured when the row was bound.
                onClick.onItemClick(holder.getAdapterPosition(), item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataArray.length();
    }
}
