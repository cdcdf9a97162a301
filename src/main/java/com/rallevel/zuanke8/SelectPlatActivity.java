/*
 * Shows a list of boards fetched through PubPlatListEntity, lets the user mark one row and, on
 * confirm, opens SelectPermActivity for that board. onCreate starts the request, then builds the
 * list view over an empty list. The fetched list comes back through onRequestResult, which swaps
 * it into both the activity and the adapter. selectedPosition is the shared state: the row click
 * writes it, getView reads it to highlight a row, and onConfirmClick reads it to pick the board.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.entity.PubPlatListEntity;
import com.rallevel.zuanke8.entity.Result;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_selectplat)
public class SelectPlatActivity extends BaseActivity
{
    @ViewInject(R.id.a_s_lv)
    ListView listView;
    
    /**
     * -1 means no row has been chosen yet, and onConfirmClick checks for exactly this value before
     * indexing plats.
     */
    int selectedPosition = -1;
    
    PlatAdapter adapter;
    /**
     * Starts as an empty list from initList and is replaced wholesale, not appended to, each time
     * onRequestResult runs.
     */
    ArrayList<PubPlatListEntity.Info> plats;
    
    PubPlatListEntity platListEntity;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.v("111", "SelectPlatActivity--" + getTaskId());
        
        platListEntity = new PubPlatListEntity(this);
        platListEntity.request(0);
        
        // onRequestResult dereferences adapter, so the adapter and list view built here must exist
        // before a result is delivered.
        initList();
    }
    
    private void initList()
    {
        plats = new ArrayList<>();
        
        adapter = new PlatAdapter(plats);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
                
                selectedPosition = position;
                // Every row is redrawn so that getView can clear the highlight on the old row and
                // draw it on the new one.
                adapter.notifyDataSetChanged();
            }
        });
    }
    
    @Event(R.id.a_base_back)
    private void onBackClick(View view)
    {
        finish();
    }

    @Event(R.id.a_s_confirm)
    private void onConfirmClick(View view)
    {
        if(selectedPosition != -1)
        {
            // selectedPosition indexes plats, the same list the adapter draws, because onRequestResult
            // hands that list to both; a row position from the list view always lines up with it.
            PubPlatListEntity.Info info = plats.get(selectedPosition);
            
            Intent intent = new Intent(SelectPlatActivity.this, SelectPermActivity.class);
            // The board's ID is sent as a String under "fid" and its Title under "fname".
            intent.putExtra("fid", String.valueOf(info.ID));
            intent.putExtra("fname", info.Title);
            startActivity(intent);
        }
        else
        {
            Toast.makeText(this, "请先选择版块", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onRequestResult(Result result, int from)
    {
        super.onRequestResult(result, from);

        // The cast assumes the result is a PubPlatListEntity.Entity, and its data list becomes the
        // new backing list.
        plats = ((PubPlatListEntity.Entity) result).data;
        adapter.setPlats(plats);
        adapter.notifyDataSetChanged();
    }
    
    class PlatAdapter extends BaseAdapter
    {
        private ArrayList<PubPlatListEntity.Info> plats;
        
        public PlatAdapter(ArrayList<PubPlatListEntity.Info> plats)
        {
            this.plats = plats;
        }

        public void setPlats(ArrayList<PubPlatListEntity.Info> plats)
        {
            this.plats = plats;
        }

        @Override
        public int getCount()
        {
            return plats.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself rather than the Info, and nothing in this class reads
            // it.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            
            // Rows are recycled, so both branches below must set the text colour and the icon
            // visibility. Otherwise a reused row would keep the previous row's highlight.
            if(convertView == null)
            {
                convertView = View.inflate(SelectPlatActivity.this, R.layout.item_selectplat,
                        null);
            }
            
            TextView nameView = convertView.findViewById(R.id.item_s_name);
            ImageView iconView = convertView.findViewById(R.id.item_s_iv);
            nameView.setText(plats.get(position).Title);
            
            if(selectedPosition == position)
            {
                nameView.setTextColor(getResources().getColor(R.color.color_common_title));
                iconView.setVisibility(View.VISIBLE);
            }
            else
            {
                nameView.setTextColor(getResources().getColor(R.color.color_text_primary));
                iconView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
