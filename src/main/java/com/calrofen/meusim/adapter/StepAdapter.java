/*
 * Lists the steps of a route. Each row shows the step's instruction as plain text, its duration
 * and distance texts, and a walk or bus icon. The time and distance container is hidden only when
 * a step has neither value.
 */
package com.calrofen.meusim.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrofen.meusim.R;
import com.calrofen.meusim.model.Steps;
import com.calrofen.meusim.util.Tools;

import java.util.Date;
import java.util.List;

public class StepAdapter extends BaseAdapter {

    private List<Steps> stepsList;
    private LayoutInflater layoutInflater;
    /**
     * These view fields hold the views of the row bound most recently; every getView call
     * reassigns them.
     */
    private TextView txtDesc;
    private TextView fullTime;
    private TextView distance;
    private ImageView displacement;
    private LinearLayout timePlace;
    private long currentDate;
    private long lastDate;
    private Context context;

    public StepAdapter(Context context, List<Steps> stepsList) {
        this.stepsList = stepsList;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Taken once, when the adapter is built.
        currentDate = new Date().getTime();
        this.context = context;
    }

    @Override
    public int getCount() {
        return stepsList.size();
    }

    @Override
    public Object getItem(int i) {
        return stepsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_step_list, null);
        }
        Steps step = (Steps) getItem(position);

        txtDesc = (TextView) view.findViewById(R.id.txt_desc);
        fullTime = (TextView) view.findViewById(R.id.full_time_step);
        distance = (TextView) view.findViewById(R.id.distance);
        displacement = (ImageView) view.findViewById(R.id.icon_displacement);
        timePlace = (LinearLayout) view.findViewById(R.id.container_time_place);

        // Html.fromHtml parses the instruction markup and toString drops its formatting, leaving
        // plain text.
        txtDesc.setText(Html.fromHtml(step.getHtml_instructions()).toString());
        // When only one of the two values is present, the container stays visible and the missing
        // one shows as an empty string.
        if (step.getDuration() == null && step.getDistance() == null) {
            timePlace.setVisibility(View.GONE);
        } else {
            timePlace.setVisibility(View.VISIBLE);
        }

        fullTime.setText(step.getDuration() == null ? "" : step.getDuration().getText());
        distance.setText(step.getDistance() == null ? "" : step.getDistance().getText());

        // Only WALK gets the walking icon; any other displacement, null included, gets the bus
        // icon.
        displacement.setImageDrawable(Tools.getDrawable(context, step.getDisplacement() == Steps.Displacement.WALK ? R.drawable.icon_walk : R.drawable.icon_bus));

        return view;
    }
}
