/*
 * Binds menu rows from a list of titles and a parallel list of drawable resource ids, showing an
 * icon, a title and a divider in each row. The row count comes from the title list, so iconList
 * must be at least as long. Tapping a row passes its title to the listener registered through
 * setOnItemClickListener, which must be set before rows are tapped.
 */
package com.xj.go_chess.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xj.go_chess.R;

import java.util.ArrayList;

public class F5ListAdapter extends RecyclerView.Adapter<F5ListAdapter.MyViewHolder> {
    private OnItemClickListener mOnItemClickListener;
    private Context context;
    private ArrayList<String> list;
    private View rowView;
    private ArrayList iconList;


    public F5ListAdapter(Context context, ArrayList list,ArrayList iconList ) {
        this.context = context;
        this.list = list;
        this.iconList=iconList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        rowView = LayoutInflater.from(context).inflate(R.layout.recy_f5_list, parent, false);

        return new MyViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.title.setText(list.get(position));
        // The cast unboxes the element, so each iconList entry must be an Integer resource id.
        holder.icon.setImageResource( (int)iconList.get(position));
        holder.itemView.setTag(position);
        // The divider is hidden on the final row, so no line is drawn below the last item; a
        // recycled holder shows it again on any other row.
        if (position==list.size()-1){
            holder.line.setVisibility(View.GONE);
        }else {
            holder.line.setVisibility(View.VISIBLE);
        }
      // The position is captured when the row is bound, which matches the row as long as the list
      // is not changed without a rebind.
      holder.itemView.setOnClickListener(v -> {
          mOnItemClickListener.onItemClick(list.get(position));
      });

    }

    public interface OnItemClickListener {
        void onItemClick(String title);
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        View line;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
            line=itemView.findViewById(R.id.line);
        }
    }
}
