/*
 * Lists bus lines with a favorite box, sorted by code ignoring case when the adapter is
 * constructed. Checking a line saves it as a favorite. Unchecking saves it too and also clears the
 * favorite flag on every itinerary the data manager reports as a favorite for that line.
 */
package com.calrofen.meusim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.calrofen.meusim.R;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.LinhaModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LinhasAdapter extends BaseAdapter {

    /**
     * Compares codlinha after uppercasing, so the order is by character, not by number. For
     * example, "10" sorts before "2", and "a5" sorts before "B1".
     */
    public static Comparator<LinhaModel> comparator = new Comparator<LinhaModel>() {

        @Override
        public int compare(LinhaModel lhs, LinhaModel rhs) {
            return (lhs.getCodlinha().toUpperCase()).compareTo(rhs.getCodlinha().toUpperCase());
        }
    };

    private Context ctx;
    /**
     * These view fields are reassigned on every bind and only hold the views of the last bound
     * row.
     */
    private TextView txtID, txtDesc;
    private List<LinhaModel> linhas;
    private CheckBox chkFavoriteLine;
    private CustomerDataManager dataManager;

    public LinhasAdapter(Context context, List<LinhaModel> linhas) {
        this.ctx = context;
        this.linhas = sortList(linhas);
    }

    /**
     * Sorts the given list in place and returns that same list, so the caller's list order changes
     * as well.
     */
    public List<LinhaModel> sortList(List<LinhaModel> data) {
        Collections.sort(data, comparator);
        return data;
    }

    @Override
    public int getCount() {
        return linhas.size();
    }

    @Override
    public Object getItem(int position) {
        return linhas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            final LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_linha, null);
        }

        txtID = (TextView) convertView.findViewById(R.id.txLinha);
        txtDesc = (TextView) convertView.findViewById(R.id.txDescLinha);

        chkFavoriteLine = (CheckBox)convertView.findViewById(R.id.chkFavoriteLine);

        txtID.setText(linhas.get(position).getLinha());
        txtDesc.setText(linhas.get(position).getNome());
        chkFavoriteLine.setChecked(linhas.get(position).getFavorite());

        // The listener is replaced on every bind, so a recycled box always refers to the position
        // it currently shows.
        chkFavoriteLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinhaModel line = linhas.get(position);

                CheckBox chkLine = (CheckBox) v.findViewById(R.id.chkFavoriteLine);
                // The toggle has already happened when onClick runs, so the line gets its new
                // state before it is saved.
                line.setFavorite(chkLine.isChecked());

                insertFavoriteLine(line);

                if (chkLine.isChecked())
                    Toast.makeText(ctx, "Você favoritou a linha " + (linhas.get(position).getNome()), Toast.LENGTH_SHORT).show();
                else
                    unCheckFavoriteItinerary(line);
            }
        });

        return convertView;
    }

    private void insertFavoriteLine(LinhaModel line){
        dataManager = new CustomerDataManager(ctx);
        dataManager.update(line);
    }

    /**
     * Each favorite itinerary of the line is loaded, flagged false and written back one by one. An
     * empty result does nothing.
     */
    private void unCheckFavoriteItinerary(LinhaModel line){
        dataManager = new CustomerDataManager(ctx);

        List<ItinerarioModel> favoriteList = dataManager.getFavoriteItineraries(line);

        for(ItinerarioModel itinerarioModel : favoriteList) {
            itinerarioModel.setFavorite(false);
            dataManager.update(itinerarioModel);
        }
    }
}
