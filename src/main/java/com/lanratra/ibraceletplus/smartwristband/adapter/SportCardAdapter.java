/*
 * Adapts a list of string maps to RecyclerView cards inflated from item_sport_card, each showing
 * the map's "tvName" and "tvValue" entries. The holder looks up both text views once, so binding
 * only sets text.
 */
package com.lanratra.ibraceletplus.smartwristband.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sport cards of the home panel: one small card per sport with its name ("tvName") and the
 * day's calories ("tvValue").
 */
public class SportCardAdapter extends RecyclerView.Adapter<SportCardAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> list;

    public SportCardAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the card the parent's layout parameters
        // while leaving attachment to the RecyclerView.
        return new ViewHolder(inflater.inflate(R.layout.item_sport_card, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> item = list.get(position);
        holder.tvName.setText(item.get("tvName"));
        // A map without one of the keys gives null, which setText shows as empty text.
        holder.tvValue.setText(item.get("tvValue"));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvValue;

        ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvValue = (TextView) view.findViewById(R.id.tvValue);
        }
    }
}
