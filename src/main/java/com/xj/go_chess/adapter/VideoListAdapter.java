/*
 * Feeds a list of Bean items into a RecyclerView, inflating every row from one layout resource
 * that holds both a video block and an ad container. Binding shows one block or the other: a
 * non-empty ad tag hides the video block and stores the tag on the ad container, while any other
 * item fills the video texts and cover image and makes a row click forward that Bean to the
 * registered listener. When the RecyclerView uses a grid, a span lookup installed on attach gives
 * ad rows the full row width and other rows one column. Binding and the span lookup both read the
 * current list, so replacing it through addDatas affects both.
 */
package com.xj.go_chess.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.xj.go_chess.R;
import com.xj.go_chess.tools.Bean;

import java.util.ArrayList;

/**
 * 视频列表适配器，广告项占满整行
 */

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.Holder> {

    private Context context;
    /**
     * Held by reference, not copied; getItemCount and the span lookup dereference it, so it must
     * not be null.
     */
    private ArrayList<Bean> dataList;
    /**
     * Layout id inflated for every row; layout_video and layout_ad are used without null checks
     * during binding, so this layout must provide them.
     */
    private int resource;
    
    /**
     * Read when a row is clicked, not when it is bound, so a listener set after rows are shown
     * still receives clicks; while it is null, clicks do nothing.
     */
    private OnItemClickListener mOnItemClickListener;
    
    public interface OnItemClickListener {
        void onItemClick(Bean data);
    }

    public VideoListAdapter(Context context, ArrayList<Bean> dataList, int resource) {
        this.context = context;
        this.dataList = dataList;
        this.resource = resource; 
    }
    
    /**
     * Returns null instead of throwing for an index outside the list, for example -1 or size().
     */
    public Bean getItem(int position){
        if(position < 0||position>= dataList.size()){
            return null;
        }
        return dataList.get(position);
    }
    
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        //传入父布局用于计算布局参数，但不立即附加到父布局
        final View v = LayoutInflater.from(context).inflate(resource, parent,false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if(position < 0 || position >= dataList.size()){
            return;
        }
        Bean bean = dataList.get(position);
        if(null == bean){
            return;
        }
        
        String adTag = bean.getAdTag();
        // A null and an empty tag both mean a video row; getSpanSize applies the same test, so the
        // width a row gets matches the block it shows.
        if (adTag != null && !adTag.isEmpty()) {
            // 显示广告
            holder.layout_video.setVisibility(View.GONE);
            holder.layout_ad.setVisibility(View.VISIBLE);
            holder.layout_ad.setTag(adTag);
            // A recycled video holder keeps its click listener; an ad row reports no video.
            holder.itemView.setOnClickListener(null);
        } else {
            // 显示视频
            holder.layout_video.setVisibility(View.VISIBLE);
            holder.layout_ad.setVisibility(View.GONE);
            
            if(null != holder.text1 && null != bean.getMaterialName())
                holder.text1.setText(bean.getMaterialName());
            
            if(null != holder.img&& null != bean.getMaterialCover()){
                Picasso.get().load(bean.getMaterialCover()).into(holder.img);
                holder.img.requestLayout();
            }
            
            if(null != holder.text2 && null != bean.getMaterialClickVolume())
                holder.text2.setText(bean.getMaterialClickVolume());
            
            if(null != holder.text3 && null != bean.getMaterialClickVolume())
                holder.text3.setText(bean.getMaterialClickVolume());
            
            if(null != holder.text4 && null != bean.getMaterialFavourite())
                holder.text4.setText(bean.getMaterialFavourite());

            // The lambda captures this Bean, so a click reports the item bound to the holder at
            // that moment.
            holder.itemView.setOnClickListener(v -> {
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onItemClick(bean);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Other layout managers get no span lookup, and ad rows then take an ordinary slot.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) layoutManager);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Out-of-range or null entries fall back to one column. Example: with a span
                    // count of 2, an ad row returns 2 and fills the row, while a video row returns
                    // 1, so two videos sit side by side.
                    if (position < 0 || position >= dataList.size()) {
                        return 1;
                    }
                    Bean bean = dataList.get(position);
                    if (bean == null) {
                        return 1;
                    }
                    String adTag = bean.getAdTag();
                    if (adTag != null && !adTag.isEmpty()) {
                        return gridManager.getSpanCount();
                    }
                    return 1;
                }
            });
        }
    }

    /**
     * Swaps in the given list as the whole data set rather than appending to the old one, keeps
     * that reference, then rebinds every row.
     */
    public void addDatas(ArrayList<Bean> dataList){
        this.dataList = dataList;
        notifyDataSetChanged();
    }
    
    
    public void setOnItemClickListener(OnItemClickListener listener) {  
        this.mOnItemClickListener = listener;  
    }  
    
    class Holder extends RecyclerView.ViewHolder {
        
        LinearLayout layout,layout_video;
        FrameLayout layout_ad;
        TextView text1,text2,text3,text4;
        ImageView img;
        
        /**
         * Looks up the views once per inflated row; findViewById gives null for an id the layout
         * lacks, which the text and image checks in onBindViewHolder tolerate.
         */
        public Holder(View view) {
            super(view);
            
            layout = view.findViewById(R.id.layout);
            layout_video = view.findViewById(R.id.layout_video);
            layout_ad = view.findViewById(R.id.layout_ad);

            text1 = view.findViewById(R.id.text1);
            text2 = view.findViewById(R.id.text2);
            img = view.findViewById(R.id.img);
            text3 = view.findViewById(R.id.text3);
            text4 = view.findViewById(R.id.text4);
        }

    }
}
