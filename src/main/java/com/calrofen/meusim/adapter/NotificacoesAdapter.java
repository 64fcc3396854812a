/*
 * Lists notifications with a day and month badge taken from each item's timestamp, plus the
 * message of its first campaign.
 */
package com.calrofen.meusim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrofen.meusim.R;
import com.calrofen.meusim.model.NotificationModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificacoesAdapter extends BaseAdapter {

    private Context ctx;
    private List<NotificationModel> notifications;

    public NotificacoesAdapter(Context ctx, List<NotificationModel> notifications) {
        this.ctx = ctx;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            final LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_notificacao, null);
        }

        TextView txtDay = (TextView) convertView.findViewById(R.id.txDayNotification);
        TextView txtMonth = (TextView) convertView.findViewById(R.id.txMonthNotification);
        TextView txtNotification = (TextView) convertView.findViewById(R.id.txNotification);

        // getTm holds seconds, which are scaled to milliseconds for Date. For example, 86400
        // becomes 86400000, one day after the epoch. The long literal makes the multiplication run
        // in long arithmetic, so large values cannot overflow an int.
        Date date = new Date(notifications.get(position).getTm() * 1000L);
        // The day is shown as two digits, and the month is abbreviated in pt-BR and uppercased
        // below.
        SimpleDateFormat day = new SimpleDateFormat("dd", new Locale("pt", "BR"));
        SimpleDateFormat month = new SimpleDateFormat("MMM", new Locale("pt", "BR"));

        txtDay.setText(day.format(date).toString());
        txtMonth.setText(month.format(date).toString().toUpperCase());
        // Only the first campaign's message is shown, so each notification needs at least one
        // campaign or this call throws.
        txtNotification.setText(notifications.get(position).getCampaigns().get(0).getMessage());

        return convertView;
    }
}
