/*
 * Shows a list of stops with their id, their address in parentheses, a rough distance and a
 * favorite checkbox. Ticking or unticking the box saves the stop's favorite flag through
 * CustomerDataManager. Unticking also clears the favorite flag on each itinerary that the manager
 * returns for that stop.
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
import com.calrofen.meusim.model.PontoModel;

import java.text.DecimalFormat;
import java.util.List;

public class PontosAdapter extends BaseAdapter {

    private Context ctx;
    private List<PontoModel> pontos;
    /**
     * Replaced by a new CustomerDataManager on every favorite change.
     */
    private CustomerDataManager dataManager;

    public PontosAdapter(Context ctx, List<PontoModel> pontos) {
        this.ctx = ctx;
        this.pontos = pontos;
    }

    public int getCount() {
        return pontos.size();
    }

    public Object getItem(int pos) {
        return pontos.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi =
                    (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_ponto, null);

        }
        TextView txtID = (TextView) convertView.findViewById(R.id.txIdPonto);
        TextView txtDesc = (TextView) convertView.findViewById(R.id.txDescPonto);
        TextView txMeters = (TextView) convertView.findViewById(R.id.txDist);
        CheckBox chkFavoritePoint = (CheckBox) convertView.findViewById(R.id.chkFavoritePoint);

        // Set from the model on every bind, because a recycled view may still show another stop's
        // state.
        chkFavoritePoint.setChecked(pontos.get(position).getFavorite());
        // A new listener replaces the old one on each bind and captures this row's position, so a
        // recycled view acts on the stop it now shows.
        chkFavoritePoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PontoModel point = pontos.get(position);
                CheckBox chkPoint = (CheckBox) v.findViewById(R.id.chkFavoritePoint);
                // The stop is saved before the branch, so on untick it is stored as not favorite
                // before its itineraries are cleared.
                point.setFavorite(chkPoint.isChecked());
                insertFavoritePoint(point);
                if (chkPoint.isChecked())
                    Toast.makeText(ctx, "Você favoritou o ponto " + pontos.get(position).getId(), Toast.LENGTH_SHORT).show();
                else    unCheckFavoriteItinerary(point);
            }
        });
        txtID.setText(pontos.get(position).getId());
        String desc = "(" + pontos.get(position).getEndereco() + ")";
        txtDesc.setText(desc);
        String dist;
        DecimalFormat df = new DecimalFormat("###");

        // Distances are shown as metres. Above 2000 nothing is shown. From just above 1000 up to
        // 2000 the value is shown in km with no decimals, so 1500 gives 1.5, which "###" rounds to
        // "2km". Up to 1000 it stays in metres, so 750 gives "750m".
        if (pontos.get(position).getDistance() > 2000) {
            dist = "";
        } else if (pontos.get(position).getDistance() > 1000) {
            dist = df.format(pontos.get(position).getDistance() / 1000.0) + "km";
        } else {
            dist = df.format(pontos.get(position).getDistance()) + "m";
        }
        txMeters.setText(dist);

        return convertView;
    }

    private void insertFavoritePoint(PontoModel point) {

        dataManager = new CustomerDataManager(ctx);

        dataManager.update(point);
    }

    /**
     * Clears the favorite flag on each itinerary the manager links to the stop and saves each one.
     */
    private void unCheckFavoriteItinerary(PontoModel point){

        dataManager = new CustomerDataManager(ctx);

        List<ItinerarioModel> favoriteList = dataManager.getFavoriteItineraries(point);

        for (ItinerarioModel itinerarioModel : favoriteList) {
            itinerarioModel.setFavorite(false);
            dataManager.update(itinerarioModel);
        }
    }

}
