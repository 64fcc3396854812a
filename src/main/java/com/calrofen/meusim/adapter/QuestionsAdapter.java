package com.calrofen.meusim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrofen.meusim.R;
import com.calrofen.meusim.model.Question;

import java.util.List;

/**
 * Lists the surveys' questions, one description per row.
 */
public class QuestionsAdapter extends BaseAdapter {

	private Context ctx;
	private List<Question> questions;

	public QuestionsAdapter(Context ctx, List<Question> questions) {
		this.ctx = ctx;
		this.questions = questions;
	}

	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public Object getItem(int position) {
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		TextView txt = (TextView) view.findViewById(android.R.id.text1);
		txt.setText(questions.get(position).getDescricao());
		txt.setTextColor(ctx.getResources().getColor(R.color.content_text));
		return view;
	}
}
