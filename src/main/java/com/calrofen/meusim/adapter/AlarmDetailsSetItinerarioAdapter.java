/*
 * Binds itinerary entries to single-choice rows for an alarm detail screen. Each row shows the
 * code and flag text next to a read-only check box. The one row whose code, as text, equals the
 * selected string is checked, and every other row is cleared.
 */
package com.calrofen.meusim.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrofen.meusim.R;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.util.customviews.InertCheckBox;

import java.util.List;

public class AlarmDetailsSetItinerarioAdapter extends BaseAdapter {

    private Context ctx;
    private List<ItinerarioModel> mItinerario;
    /**
     * Code of the preselected itinerary. getView calls equals on it, so it must not be null.
     */
    private String selected;


    public AlarmDetailsSetItinerarioAdapter(Context ctx, List<ItinerarioModel> mItinerario,String selected) {
        this.ctx = ctx;
        this.mItinerario = mItinerario;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return mItinerario.size();
    }

    @Override
    public Object getItem(int position) {
        return mItinerario.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered. A reused view keeps its old
        // check state until the branch below resets it.
        if(convertView == null){
            final LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.single_choice_items, null);


        }
        final TextView tx = (TextView) convertView.findViewById(R.id.singleitemId);
        final InertCheckBox rd = (InertCheckBox) convertView.findViewById(R.id.singleitemCheckBox);


        tx.setText(mItinerario.get(position).getCoditi() + " / " + mItinerario.get(position).getBandeira());


        // Both branches set the box explicitly, because a recycled row may still show the check of
        // the item it held before.
        if(selected.equals(mItinerario.get(position).getCoditi().toString())){
            Log.d("selected","entrou");

                rd.setChecked(true);
        }
        else{
            rd.setChecked(false);
        }

        Log.d("está lá!","position:" + position + "rd:" + rd.isChecked());
        return convertView;
    }
  }
