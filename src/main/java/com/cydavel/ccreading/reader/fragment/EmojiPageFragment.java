/*
 * Shows one page of an emoji grid inside a ViewPager and reports taps to an EmojiSelectListener.
 * The adapter draws one cell per drawable id in the supplied array. The click handler uses the
 * pager's current item to tell the delete cell apart from emoji cells and to turn a cell position
 * into a global emoji index. Only the four-argument constructor supplies the array, listener,
 * context and pager; the no-argument one leaves them null.
 */
package com.cydavel.ccreading.reader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cydavel.ccreader.R;

public class EmojiPageFragment extends Fragment {

    private GridView gridView;
    private int[] emojis;
    private EmojiSelectListener listener;
    private Context context;
    private ViewPager viewPager;
    public EmojiPageFragment() {
    }

    /**
     * The context is used by the adapter to inflate cells, and the pager is read on every click to
     * learn which page is showing.
     */
    public EmojiPageFragment(Context context, int[] resources, EmojiSelectListener listener, ViewPager viewPager) {
        emojis = resources;
        this.listener = listener;
        this.context = context;
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(),R.layout.emoji_viewpage_layout,null);
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        EmojiAdapter adapter = new EmojiAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The fourth page (current item 3) has its delete cell at position 15, and cells
                // after it are ignored. Every other page has its delete cell at position 20.
                if (viewPager.getCurrentItem() + 1 == 4) {
                    if(position == 15) {
                        listener.onDeleteClick();
                    } else if(position<15){
                        // The index is currentItem * 21 + position. For example, page 3 at
                        // position 4 gives 3 * 20 + 4 + 3 = 67.
                        listener.onEmojiSelected(viewPager.getCurrentItem() * 20 + position+viewPager.getCurrentItem() );
                    }
                } else {
                    if (position + 1 == 21) {
                        listener.onDeleteClick();
                    } else {
                        // On page 1 at position 5 this gives 1 * 20 + 5 + 1 = 26.
                        listener.onEmojiSelected(viewPager.getCurrentItem() * 20 + position+viewPager.getCurrentItem() );
                    }
                }
            }
        });
        return rootView;
    }


    static class EmojiViewHolder {
        ImageView faceImage;
    }

    class EmojiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null array gives an empty grid instead of failing.
            return emojis != null ? emojis.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return emojis[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EmojiViewHolder holder;
            // Recycled cells reuse the holder kept in their tag, so findViewById runs only once
            // per inflated cell.
            if (convertView == null) {
                holder = new EmojiViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.emoji_gridview_item, null);
                holder.faceImage = (ImageView) convertView
                        .findViewById(R.id.item_iv_face);
                convertView.setTag(holder);
            } else {
                holder = (EmojiViewHolder) convertView.getTag();
            }
            holder.faceImage.setImageResource(emojis[position]);
            return convertView;
        }
    }

    /**
     * Callbacks raised by the grid click handler: onDeleteClick for the delete cell, and
     * onEmojiSelected with the computed global index.
     */
    public interface EmojiSelectListener {
        void onDeleteClick();

        void onEmojiSelected(int position);
    }


}
