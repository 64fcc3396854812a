/*
 * Binds stop entries to single-choice rows the same way as the itinerary variant. Each row shows
 * the stop id and address, and the box is checked only where the selected string equals the stop
 * id.
 */
package com.calrofen.meusim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrofen.meusim.R;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.util.customviews.InertCheckBox;

import java.util.List;

public class AlarmDetailsSetPontoAdapter extends BaseAdapter {

    private Context ctx;
    private List<PontoModel> mPonto;
    /**
     * Compared with each stop's id in getView, and equals is called on this value, so it must not
     * be null.
     */
    private String selected;


    public AlarmDetailsSetPontoAdapter(Context ctx, List<PontoModel> mPonto, String selected) {
        this.ctx = ctx;
        this.mPonto = mPonto;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return mPonto.size();
    }

    @Override
    public Object getItem(int position) {
        return mPonto.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            final LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false for attachToRoot with a null root just returns the inflated row
            // without attaching it to any parent.
            convertView = mInflater.inflate(R.layout.single_choice_items, null, false);


        }
        final TextView tx = (TextView) convertView.findViewById(R.id.singleitemId);
        final InertCheckBox rd = (InertCheckBox) convertView.findViewById(R.id.singleitemCheckBox);

        tx.setText(mPonto.get(position).getId() + " / " + mPonto.get(position).getEndereco());


        // The else branch clears the box, so a recycled row never keeps a check from the stop it
        // showed before.
        if(selected.equals(mPonto.get(position).getId())){
            rd.setChecked(true);
        }
        else{
            rd.setChecked(false);
        }

        return convertView;
    }

}
