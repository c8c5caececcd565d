/*
 * Renders one text row per entry from parallel lists and colours the row whose id equals mid with
 * the accent colour, leaving the rest grey. The row count comes from numList, while the text and
 * ids come from nameList and idList, so those two must be at least as long as numList. A click
 * passes the row's id and position to the listener, then rebinds every row. Because mid is public,
 * a listener that updates mid during the click sees the highlight move on that rebind.
 */
package com.xj.go_chess.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xj.go_chess.R;

import java.util.ArrayList;

public class AnthologyAdapder extends RecyclerView.Adapter<AnthologyAdapder.ButViewHolder> {
    private Context context;
    private ArrayList<String> numList;
    private ArrayList<String> idList;
    private ArrayList<String> nameList;
    public String mid;
    private OnItemClickListener mOnItemClickListener;
    private View butView;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(String id, int num);
    }

    public AnthologyAdapder(Context context, ArrayList numList, ArrayList idList, ArrayList nameList, String mid) {
        this.context = context;
        this.numList = numList;
        this.idList = idList;
        this.nameList = nameList;
        this.mid = mid;
    }

    @NonNull
    @Override
    public ButViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        butView = LayoutInflater.from(context).inflate(R.layout.recy_video_anthology_v, parent, false);
        return new ButViewHolder(butView);
    }

    @Override
    public void onBindViewHolder(@NonNull ButViewHolder holder, int position) {
        String id = idList.get(position);
        holder.text.setText(nameList.get(position));

        holder.itemView.setTag(position);
        // The colour is reset on every bind because recycled holders may still carry the highlight
        // from an earlier row.
        holder.text.setTextColor(Color.parseColor("#666666"));
        if(this.mid.equals(idList.get(position))){
            holder.text.setTextColor(Color.parseColor("#419DE4"));
        }
        holder.itemView.setOnClickListener(v -> {
            // The listener is called without a null check, so setOnItemClickListener must be
            // called before any row can be tapped.
            mOnItemClickListener.onItemClick(id, position);
            notifyDataSetChanged();
        });
    }


    @Override
    public int getItemCount() {
        return numList.size();
    }

    public class ButViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        ImageView img;

        public ButViewHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            img = itemView.findViewById(R.id.vip);
        }
    }
}
