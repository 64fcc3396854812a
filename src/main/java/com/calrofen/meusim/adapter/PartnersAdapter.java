/*
 * Supplies the rows of a partner list: each row uses the partner item layout, reused when the list
 * hands back a recycled view, and is filled with the partner's logo, name and description. The
 * logo loads through the shared Picasso instance held by MeuSimApp.
 */
package com.calrofen.meusim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrofen.meusim.MeuSimApp;
import com.calrofen.meusim.R;
import com.calrofen.meusim.model.Partner;

import java.util.List;

public class PartnersAdapter extends BaseAdapter {

    private List<Partner> partnerList;
    private LayoutInflater layoutInflater;
    private Context ctx;

    public PartnersAdapter(Context ctx, List<Partner> partnerList) {
        this.partnerList = partnerList;
        layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return partnerList.size();
    }

    @Override
    public Object getItem(int i) {
        return partnerList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids follow positions, not partners.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only new rows are inflated; a recycled view already has the layout, and every field
        // below is rebound either way.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_partners, null);
        }

        Partner currentPartner = partnerList.get(i);
        // The placeholder shows until the logo arrives; skipMemoryCache makes Picasso skip its
        // memory cache for this load.
        MeuSimApp.mPicasso.load(currentPartner.getUrlImage())
                .placeholder(R.drawable.placeholder_push)
                .skipMemoryCache()
                .into(((ImageView) view.findViewById(R.id.logo_partner)));
        ((TextView) view.findViewById(R.id.name_partner)).setText(currentPartner.getNome());
        ((TextView) view.findViewById(R.id.desc_partner)).setText(currentPartner.getDescricao());

        return view;
    }

}
