/*
 * Lists the read-permission levels for a forum, lets the user pick one, and opens PubPostActivity
 * with the choice. onCreate starts a ReadPermListEntity request and sets up an initially empty
 * list. On success the result callback swaps in the server's list; on error the list is replaced
 * by a single fallback entry with an empty readaccess. selectedIndex starts at 0, so the first
 * entry is preselected.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.entity.ReadPermListEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.view.LoadingDialog;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 选择阅读权限activity
 */
@ContentView(R.layout.activity_selectperm)
public class SelectPermActivity extends BaseActivity {

    @ViewInject(R.id.a_s_lv)
    ListView listView;


    ReadPermListEntity permListEntity;

    /**
     * The list that onConfirmClick reads. Both request callbacks replace or refill it and hand it
     * to the adapter.
     */
    ArrayList<ReadPermListEntity.Info> permissions;

    PermAdapter adapter;

    //当前选择的项
    int selectedIndex = 0;

    //发帖版块id
    String forumId = "";
    /**
     * Name from the "fname" extra, passed on to PubPostActivity unchanged.
     */
    String forumName = "";

    LoadingDialog loadingDialog = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forumId = getIntent().getStringExtra("fid");
        forumName = getIntent().getStringExtra("fname");


        permListEntity = new ReadPermListEntity(this);

        if (loadingDialog == null) loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // Request type 0 loads the permission list for this forum. The list starts empty until
        // onRequestResult or onRequestError fills it.
        permListEntity.request(0, forumId);

        // Creates the adapter that the request callbacks later update.
        initList();

    }

    private void initList() {
        permissions = new ArrayList<>();
        adapter = new PermAdapter(permissions);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the index is stored; notifyDataSetChanged redraws the highlight.
                selectedIndex = position;
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Event(R.id.a_s_cancel)
    private void onCancelClick(View view) {
        this.finish();
    }


    @Event(R.id.a_s_ok)
    private void onConfirmClick(View view) {
        if (this.permissions != null && this.permissions.size() > 0) {
            // Forwards the chosen entry's readaccess and grouptitle along with the forum id and
            // name. This activity stays open after starting PubPostActivity.
            ReadPermListEntity.Info info = permissions.get(selectedIndex);

            Intent intent = new Intent();

            intent.setClass(this, PubPostActivity.class);

            intent.putExtra("fid", forumId);
            intent.putExtra("fname", forumName);
            intent.putExtra("readPerm", info.readaccess);
            intent.putExtra("readTitle", info.grouptitle);
            startActivity(intent);

        } else {

            Toast.makeText(this, "没有权限列表,请返回重新进入", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestResult(Result result, int type) {
        super.onRequestResult(result, type);

        if (loadingDialog != null) loadingDialog.dismiss();

        // The result is cast to ReadPermListEntity.Entity. Its data list becomes both the field
        // and the adapter's items, so confirm reads exactly what is displayed.
        permissions = ((ReadPermListEntity.Entity) result).data;


        adapter.setItems(permissions);
        adapter.notifyDataSetChanged();

    }


    @Override
    public void onRequestError(com.rallevel.zuanke8.entity.Error error, int type) {
        if (loadingDialog != null) loadingDialog.dismiss();

        // Fallback after a failed request: one entry titled "无限" with an empty readaccess, so
        // confirm still has something to pass on.
        ReadPermListEntity.Info info = permListEntity.new Info();
        info.grouptitle = "无限";
        info.readaccess = "";
        this.permissions.clear();
        this.permissions.add(info);

        adapter.setItems(permissions);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        super.finish();
    }


    /**
     * Holds a reference to the caller's list, not a copy, and setItems only swaps that reference.
     * getItem returns the position rather than the Info object.
     */
    class PermAdapter extends BaseAdapter {

        private ArrayList<ReadPermListEntity.Info> items;

        public PermAdapter(ArrayList<ReadPermListEntity.Info> items) {
            this.items = items;
        }

        public void setItems(ArrayList<ReadPermListEntity.Info> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused when Android passes one in; their child views are looked up
            // again on every call.
            if (convertView == null)
                convertView = View.inflate(SelectPermActivity.this, R.layout.item_selectplat, null);

            TextView nameView = convertView.findViewById(R.id.item_s_name);
            ImageView iconView = convertView.findViewById(R.id.item_s_iv);


            nameView.setText(items.get(position).grouptitle);

            // The selected row gets the title colour and a visible check icon; every other row
            // gets the primary text colour and a hidden icon.
            if (selectedIndex == position) {
                nameView.setTextColor(getResources().getColor(R.color.color_common_title));
                iconView.setVisibility(View.VISIBLE);
            } else {
                nameView.setTextColor(getResources().getColor(R.color.color_text_primary));
                iconView.setVisibility(View.GONE);
            }


            return convertView;
        }
    }
}
