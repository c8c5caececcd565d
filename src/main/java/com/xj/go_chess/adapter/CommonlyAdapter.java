/*
 * A general RecyclerView adapter that binds rows from a map of column name to a list of values,
 * with an optional header view at position 0. Row i reads index i from every list present. The
 * "id" list is required and sets the row count; "text1" to "text4", "picture" (loaded by Picasso
 * from a path or URL) and "img" (a drawable resource id stored as a decimal string) are bound only
 * when their key exists. Setting a header adds one to the count, and getRealPosition shifts
 * positions back by one. Clicking a row gives the listener a per-row map of the values bound.
 */
package com.xj.go_chess.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.xj.go_chess.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonlyAdapter extends RecyclerView.Adapter<CommonlyAdapter.Holder> {
    private Context context;
    private HashMap<String, ArrayList<String>> map;
    private int resource;
    private OnItemClickListener mOnItemClickListener;

    /**
     * View-type values returned by getItemViewType. HEAD is used only while a header view is set.
     */
    public static final int ITEM = 0;
    public static final int HEAD = 1;
    private View rowView;
    public boolean shadow;
    private View mHeaderView;

    /**
     * notifyItemInserted(0) tells the RecyclerView that every data row moved down by one, matching
     * the larger getItemCount.
     */
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyItemInserted(0);
    }

    public String suffix;

    /**
     * Full constructor. The shorter constructors call this one with suffix "" and shadow false
     * where those arguments are omitted.
     */
    public CommonlyAdapter(Context context, HashMap<String, ArrayList<String>> map, int resource, String suffix,boolean shadow) {
        this.context = context;
        this.map = map;
        this.resource = resource;
        this.suffix = suffix;
        this.shadow=shadow;
    }
    public CommonlyAdapter(Context context, HashMap<String, ArrayList<String>> map, int resource,boolean shadow) {
       this(context,map,resource,"",shadow);
    }
    public CommonlyAdapter(Context context, HashMap<String, ArrayList<String>> map, int resource, String suffix) {
        this(context,map,resource,suffix,false);
    }

    public CommonlyAdapter(Context context, HashMap<String, ArrayList<String>> map, int resource) {
      this(context,map,resource,"");
    }

    @NonNull
    @Override
    public CommonlyAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The header holder wraps the single mHeaderView instance instead of inflating resource.
        if (mHeaderView != null && viewType == HEAD) {
            return new CommonlyAdapter.Holder(mHeaderView);
        }
        rowView = LayoutInflater.from(context).inflate(resource, parent, false);
        return new CommonlyAdapter.Holder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull CommonlyAdapter.Holder holder, int position) {
        // Takes the index from the holder's layout position. For example, with a header set,
        // layout position 3 maps to data index 2. The header row itself is skipped below before
        // any data is read.
        int realPosition = getRealPosition(holder);
        if (getItemViewType(position) == HEAD) {
            return;
        }
        // A fresh map is built on each bind and captured by this row's click listener. The "img"
        // value is not added to it.
        HashMap<String, String> hashMap = new HashMap();
        hashMap.put("id", map.get("id").get(realPosition));
        if (map.containsKey("text1")) {
            holder.text1.setText(map.get("text1").get(realPosition));
            hashMap.put("text1", map.get("text1").get(realPosition));
        }
        if (map.containsKey("picture")) {
            Picasso.get()
                    .load(map.get("picture").get(realPosition))
                    .into(holder.img);
            holder.img.requestLayout();
            hashMap.put("picture", map.get("picture").get(realPosition));
        }
        if (map.containsKey("img")) {
            // Integer.parseInt throws NumberFormatException if an "img" entry is not a decimal
            // integer.
            holder.img.setImageResource(Integer.parseInt(map.get("img").get(realPosition)));
        }
        if (map.containsKey("text2")) {
            // The suffix is added only to the displayed text. With value "12" and suffix "px", the
            // row shows "12px" while the click map keeps "12".
            holder.text2.setText(map.get("text2").get(realPosition)+suffix);
            hashMap.put("text2", map.get("text2").get(realPosition));
        }
        if (map.containsKey("text3")) {
            holder.text3.setText(map.get("text3").get(realPosition));
            hashMap.put("text3", map.get("text3").get(realPosition));
        }
        if (map.containsKey("text4")) {
            holder.text4.setText(map.get("text4").get(realPosition));
            hashMap.put("text4", map.get("text4").get(realPosition));
        }
        holder.itemView.setOnClickListener(v -> {
            mOnItemClickListener.onItemClick(hashMap);
        });

    }

    @Override
    public int getItemCount() {
        // With 5 ids and a header, the count is 6.
        return mHeaderView == null ? map.get("id").size() : map.get("id").size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderView == null) {
            return ITEM;
        }
        if (position == 0) {
            return HEAD;
        }
        return ITEM;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) manager);
            // The span lookup is installed only if the GridLayoutManager is set before the adapter
            // is attached. It makes the header span the full row, while data rows take one column
            // each.
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == HEAD ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Replaces the whole map and redraws every row. The new map must also contain an "id" list,
     * since the count and binding read it.
     */
    public void addDatas(HashMap hashMap) {
        this.map = hashMap;
        notifyDataSetChanged();

    }

    public int getRealPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getLayoutPosition();
        return mHeaderView == null ? position : position - 1;
    }

    class Holder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView text1, text2, text3, text4;
        LinearLayout layout;

        public Holder(@NonNull View itemView) {
            super(itemView);
            // The header view has no row fields, so its lookups are skipped and those fields stay
            // null. onBindViewHolder returns before using them.
            if (itemView == mHeaderView)
                return;
            layout = itemView.findViewById(R.id.layout);
            text1 = itemView.findViewById(R.id.text1);
            text2 = itemView.findViewById(R.id.text2);
            img = itemView.findViewById(R.id.img);
            text3 = itemView.findViewById(R.id.text3);
            text4 = itemView.findViewById(R.id.text4);
        }
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(HashMap data);
    }
}
