/*
 * Shows card statement entries as rows with the transaction date, merchant and amount, each taken
 * as is from the Extract at that position.
 */
package com.calrofen.meusim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrofen.meusim.R;
import com.calrofen.meusim.model.Extract;

import java.util.List;

public class MasterCardManagementAdapter extends BaseAdapter {
    private Context context;
    private List<Extract> extractList;

    /**
     * These fields are shared across binds and reassigned each time, so they point at the views of
     * the last row bound.
     */
    private TextView extractData, extractDesc, extractValue;

    public MasterCardManagementAdapter(Context context, List<Extract> extractList) {
        this.context = context;
        this.extractList = extractList;
    }

    @Override
    public int getCount() {
        return extractList.size();
    }

    @Override
    public Object getItem(int position) {
        return extractList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is given. Otherwise the old row's texts
        // are overwritten below.
        if(convertView == null){
            final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_mastercard_management_list, null);
        }

        extractData = (TextView) convertView.findViewById(R.id.extract_data);
        extractDesc = (TextView) convertView.findViewById(R.id.extract_description);
        extractValue = (TextView) convertView.findViewById(R.id.extract_value);

        extractData.setText(extractList.get(position).getDataTransacao());
        extractDesc.setText(extractList.get(position).getEstabelecimento());
        // The value is passed directly to setText, so no formatting is applied to the amount here.
        extractValue.setText(extractList.get(position).getValor());

        return convertView;
    }
}
