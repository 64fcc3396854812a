/*
 * Renders the stops of a route as rows, marking the stop that matches the user's own stop and any
 * stop a bus is at. Each row first gets either a plain look or a "me" look. The bus list may then
 * override the icon and background, adding a location pin when that bus stop is also the user's. A
 * ViewHolder cached in the view tag avoids repeated view lookups on recycled rows.
 */
package com.calrofen.meusim.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrofen.meusim.R;
import com.calrofen.meusim.model.PontoModel;

import java.util.ArrayList;
import java.util.List;

public class ItinerariosScreenAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * onibus drives the row count and order, while buses only supplies ids to highlight.
     */
    private List<PontoModel> onibus, buses;
    private PontoModel me;

    /**
     * getView reads both buses and me; the two-argument constructor leaves them empty.
     */
    public ItinerariosScreenAdapter(Context context, List<PontoModel> onibus, List<PontoModel> buses, PontoModel me) {
        Log.d("TAG","asd" + onibus);
        this.ctx = context;
        this.onibus = onibus;
        this.buses = buses;
        this.me = me;
    }

    public ItinerariosScreenAdapter(Context context, List<PontoModel> onibus) {
        Log.d("TAG","asd" + onibus);
        this.ctx = context;
        this.onibus = onibus;
        this.buses = new ArrayList<PontoModel>();
        this.me = new PontoModel();
    }

    @Override
    public int getCount() {
        return onibus.size();
    }

    @Override
    public Object getItem(int position) {
        return onibus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView == null){
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_itinerario_screen, null);

            holder.horario = (TextView) convertView.findViewById(R.id.txHorarioPonto);
            holder.desc = (TextView) convertView.findViewById(R.id.txDescPonto);
            holder.img = (ImageView) convertView.findViewById(R.id.imPonto);
            holder.pin = (ImageView) convertView.findViewById(R.id.pin);

            // The holder is stored in the tag so the else branch can reuse the same child views.
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Clearing the pin first keeps a recycled row from showing the pin of the stop it held
        // earlier.
        holder.pin.setImageDrawable(null);


        // A stop counts as the user's only when the ids match and the distance is not exactly
        // 99999999. With that distance value, the row falls back to the plain arrow look.
        if(onibus.get(position).getId().equals(me.getId()) && me.getDistance() != 99999999) {
            holder.img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.icon_location));
            convertView.setBackgroundColor(ctx.getResources().getColor(R.color.bg_pto_me));
            convertView.invalidate();
        }else {
            holder.img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_seta));
            convertView.setBackgroundColor(ctx.getResources().getColor(R.color.buttons_text));
            convertView.invalidate();
        }

        // Every bus in the list is checked, so duplicate ids just repeat the same result. A bus
        // match overrides the icon and background set above.
        for (PontoModel bus : buses) {
            if(onibus.get(position).getId().equals(bus.getId())){
                holder.img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.icon_bus));
                convertView.setBackgroundColor(ctx.getResources().getColor(R.color.bg_pto_onibus));

                if(onibus.get(position).getId().equals(me.getId()) && me.getDistance() != 99999999) {
                    holder.pin.setImageDrawable(ctx.getResources().getDrawable(R.drawable.icon_location));
                } else {
                    // A bus stop that is not the user's gets a white drawable as its pin.
                    holder.pin.setImageDrawable(ctx.getResources().getDrawable(android.R.color.white));
                }
                convertView.invalidate();
            }
        }

        // Each stop must carry an onibus object, because its horario is read without a null check.
        holder.horario.setText(onibus.get(position).getOnibus().getHorario());
        holder.desc.setText(onibus.get(position).getId() + " (" + onibus.get(position).getEndereco() + ")");

        return convertView;
    }

    static class ViewHolder {
        TextView desc, horario;
        ImageView img, pin;
    }
}
