/*
 * Lists events with a thumbnail, a day and month badge, and a title, and lets the user mark each
 * event as a favorite. A click on a row's box copies the new state into the Event, saves it
 * through a freshly built CustomerDataManager, and shows a toast only when the event became a
 * favorite. The constructor flag picks which of the event's dates the badge shows.
 */
package com.calrofen.meusim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrofen.meusim.MeuSimApp;
import com.calrofen.meusim.R;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventAdapter extends BaseAdapter {

    private Context ctx;
    private List<Event> events;
    private CustomerDataManager dataManager;
    /**
     * When true, the badge shows the event's final date; otherwise it shows the initial date.
     */
    private boolean flag;

    public EventAdapter(Context ctx, List<Event> events, boolean flag) {
        this.ctx = ctx;
        this.events = events;
        this.flag = flag;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            final LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_event, null);
        }

        TextView txtDay = (TextView) convertView.findViewById(R.id.txDayNotification);
        TextView txtMonth = (TextView) convertView.findViewById(R.id.txMonthNotification);
        TextView txtNotification = (TextView) convertView.findViewById(R.id.txNotification);

        // The thumbnail loads with a placeholder and skips the memory cache, so each bind requests
        // the image again instead of reusing a cached copy.
        MeuSimApp.mPicasso
                .load(events.get(position).getUrlThumnail())
                .placeholder(R.drawable.placeholder_push)
                .skipMemoryCache()
                .into((ImageView) convertView.findViewById(R.id.img_tumb));

        final CheckBox chkFavoriteEvent = (CheckBox) convertView.findViewById(R.id.chkFavoriteEvent);
        chkFavoriteEvent.setChecked(events.get(position).getFavorite());

        // A fresh listener replaces the old one on every bind, so a recycled box acts on the
        // position it now shows. That captured position must still be valid in events when the
        // click arrives.
        chkFavoriteEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Event event = events.get(position);

                CheckBox chkEvent = (CheckBox) v.findViewById(R.id.chkFavoriteEvent);
                // The box has already toggled when onClick runs, so isChecked returns the new
                // state.
                event.setFavorite(chkEvent.isChecked());

                insertFavoriteEvent(event);

                if (chkEvent.isChecked())
                    Toast.makeText(ctx, "Voce favoritou o evento " + events.get(position).getTituloEvento(),
                            Toast.LENGTH_SHORT).show();
            }
        });

        Date date = null;
        if(flag) {
            date = new Date(events.get(position).getDataFinal());
        }
        else {
            date = new Date(events.get(position).getDataInicial());
        }

        // The formatters are built on each bind with a pt-BR locale, and the month abbreviation is
        // uppercased before display.
        SimpleDateFormat day = new SimpleDateFormat("dd", new Locale("pt" , "BR"));
        SimpleDateFormat month = new SimpleDateFormat("MMM", new Locale("pt" , "BR"));


        txtDay.setText(day.format(date).toString());
        txtMonth.setText(month.format(date).toString().toUpperCase());
        txtNotification.setText(events.get(position).getTituloEvento());


        return convertView;
    }

    /**
     * Builds a new data manager on every call and keeps it in the field. update then stores the
     * event together with its current favorite flag.
     */
    private void insertFavoriteEvent(Event event){
        dataManager = new CustomerDataManager(ctx);
        dataManager.update(event);
    }
}
