/*
 * Binds navigation menu entries to rows of a layout the caller chooses, setting each row's icon
 * and title from the NavigationContent at that position.
 */
package com.calrofen.meusim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selrolin.fontify.TextView;
import com.calrofen.meusim.R;
import com.calrofen.meusim.menu.NavigationContent;

import java.util.ArrayList;

public class NavigationAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * Layout resource inflated for each new row. It must contain views with the ids imIconMenu and
     * txtItemMenu, the latter a fontify TextView, or the casts and setters below fail.
     */
    private int layoutContent;
    private ArrayList<NavigationContent> menuItens;

    public NavigationAdapter(Context ctx, ArrayList<NavigationContent> menuItens, int layoutContent){
        this.ctx = ctx;
        this.menuItens = menuItens;
        this.layoutContent = layoutContent;
    }

    @Override
    public int getCount() {
        return menuItens.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItens.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows keep the same layout, so only the icon and title change per position.
        if(convertView == null){
            LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(layoutContent, null);
        }

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imIconMenu);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.txtItemMenu);

        // getIcon is used as a drawable resource id.
        imgIcon.setImageResource(menuItens.get(position).getIcon());
        txtTitle.setText(menuItens.get(position).getMenuItem());

        return convertView;
    }
}
