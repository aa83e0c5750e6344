/*
 * Binds each AuthRecord to a row from listview_item_customdapter, showing its IP and server name,
 * and registers the row content for long clicks and item_tv_delete for clicks.
 */
package com.elsalor.adapter;

import com.elsalor.antucontroller.R;
import com.elsalor.model.AuthRecord;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class MainAdapter extends BaseQuickAdapter<AuthRecord, BaseViewHolder> {

    public MainAdapter(List<AuthRecord> data) {
        super(R.layout.listview_item_customdapter, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, AuthRecord item) {
        // The two registered child views report through the adapter's item-child click listeners,
        // so whoever owns this adapter must set those to react.
        helper.setText(R.id.tv_ip,item.getIp())
                .setText(R.id.tv_servername,item.getServer_name())
                .addOnLongClickListener(R.id.content)
                .addOnClickListener(R.id.item_tv_delete);
    }
}
