/*
 * Lists itineraries for either a stop or a line and lets the user favorite each one. The
 * constructor's third argument decides the context. A PontoModel makes rows show each itinerary's
 * codigo, while anything else is taken as a LinhaModel and rows show coditi. Favoriting saves the
 * itinerary and also marks the owning stop or line as a favorite if it was not one yet.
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
import com.calrofen.meusim.model.PontoModel;

import java.util.List;

public class ItinerariosAdapter extends BaseAdapter {

    private Context ctx;
    private LinhaModel linha;
    private PontoModel ponto;
    private List<ItinerarioModel> itinerarios;
    private CustomerDataManager dataManager;
    private CheckBox chkFavoriteItinerary;

    public ItinerariosAdapter(Context ctx, List<ItinerarioModel> itinerarios, Object o) {
        this.ctx = ctx;
        this.itinerarios = itinerarios;

        // A null argument fails instanceof and is cast to a null line, which leaves both context
        // fields null. Rows then show coditi, and no parent is updated.
        if (o instanceof PontoModel)
            ponto = (PontoModel) o;
        else
            linha = (LinhaModel) o;
    }

    @Override
    public int getCount() {
        return itinerarios.size();
    }

    @Override
    public Object getItem(int position) {
        return itinerarios.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            final LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_itinerario, null);
        }

        TextView txtItinerario = (TextView) convertView.findViewById(R.id.txItineratioList);

        // This field is overwritten on each bind and ends up holding the last bound row's box, so
        // the click handler reads the clicked view v instead.
        chkFavoriteItinerary = (CheckBox) convertView.findViewById(R.id.chkFavoriteItinerary);
        chkFavoriteItinerary.setChecked(itinerarios.get(position).getFavorite());

        chkFavoriteItinerary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItinerarioModel itinerary = itinerarios.get(position);

                CheckBox chkItinerary = (CheckBox) v.findViewById(R.id.chkFavoriteItinerary);
                itinerary.setFavorite(chkItinerary.isChecked());

                // Saves the itinerary's new state. Unchecking an itinerary does not clear the
                // parent's favorite flag.
                insertFavoriteItinerary(itinerary, ponto, linha);

                if (chkItinerary.isChecked())
                    Toast.makeText(ctx, "Você favoritou o itinerario " + (ponto != null ? itinerarios.get(position).getCodigo() :
                            itinerarios.get(position).getCoditi()), Toast.LENGTH_SHORT).show();
            }
        });

        // For example, in a stop context an itinerary whose codigo is X and bandeira is Y produces
        // the row text "X - Y".
        String desc = (ponto != null ? itinerarios.get(position).getCodigo() : itinerarios.get(position).getCoditi())
                + " - " + itinerarios.get(position).getBandeira();

        txtItinerario.setText(desc);

        return convertView;
    }

    private void insertFavoriteItinerary(ItinerarioModel itinerary, PontoModel ponto, LinhaModel linha) {
        dataManager = new CustomerDataManager(ctx);
        dataManager.update(itinerary);

        // The stop is checked first, so when a stop is set the line branch is never reached. A
        // parent is written only when its flag changes from false to true.
        if(ponto != null && !ponto.getFavorite()){
            ponto.setFavorite(true);
            dataManager.update(ponto);
        } else if(linha != null && !linha.getFavorite()) {
            linha.setFavorite(true);
            dataManager.update(linha);
        }
    }
}
