package com.calrofen.meusim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrofen.meusim.R;
import com.calrofen.meusim.model.Card;

import java.util.List;

/**
 * Lists the user's transit cards: logo by card kind (CodEspecie), card number (PAN) and balance.
 */
public class MasterCardAdaper extends BaseAdapter {

	private Context context;
	private List<Card> cards;

	public MasterCardAdaper(Context context, List<Card> cards) {
		this.context = context;
		this.cards = cards;
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_mastercard_list, parent, false);
		}

		Card card = cards.get(position);
		((TextView) convertView.findViewById(R.id.id_card)).setText(card.getPAN());
		((TextView) convertView.findViewById(R.id.card_saldo1)).setText("Saldo: " + card.getSaldo());

		ImageView logoCard = (ImageView) convertView.findViewById(R.id.logo_card);
		if (card.getCodEspecie().equals(Card.CONST_ESPECIE_CIDADAO))
			logoCard.setImageResource(R.drawable.meucartao_cidadao);
		else if (card.getCodEspecie().equals(Card.CONST_ESPECIE_TRANSP))
			logoCard.setImageResource(R.drawable.meucartao_transporte);
		else
			logoCard.setImageResource(R.drawable.meucartao);

		return convertView;
	}
}
