/*
 * Binds a list of strings to a RecyclerView, inflating item_error_message for each row and setting
 * its tv_message text from the string at that position.
 */
package com.miverel.neoprotect.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miverel.neoprotect.R;

import java.util.List;

/**
 * One text row per error message of the PTI state card.
 */
public class ErrorMessageAdapter extends RecyclerView.Adapter<ErrorMessageAdapter.ViewHolder> {

    /**
     * Held, not copied: the row count and texts follow this list, so a later change to it shows
     * only after one of the adapter's notify calls.
     */
    private final List<String> messages;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView message;

        public ViewHolder(View view) {
            super(view);
            message = view.findViewById(R.id.tv_message);
        }
    }

    public ErrorMessageAdapter(List<String> messages) {
        this.messages = messages;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, while the parent
        // still supplies the layout params used to inflate it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_error_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.message.setText(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
