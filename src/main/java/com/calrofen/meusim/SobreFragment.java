/*
 * Shows a fixed "about" page: the fragment inflates its layout and fills one text view with an
 * HTML string converted into styled text by the platform's Html parser.
 */
package com.calrofen.meusim;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrolin.fontify.TextView;

public class SobreFragment extends Fragment{
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; attaching it here too would add it twice.
		View rootView = inflater.inflate(R.layout.fragment_sobre, container, false);
		
		// Html.fromHtml treats the embedded newlines as ordinary whitespace, so visible line
		// breaks come only from the br and p tags; the b and a tags become bold and link spans in
		// the resulting text.
		String strAbout = "<html>\n" +
				"<body>\n" +
				"<b>MEU SIM</b> é o aplicativo ideal para você que usa o transporte público e quer sempre ter informações rápidas, precisas e de forma simples em suas mãos. Com o <b>MEU SIM</b> você escolhe as melhores opções de itinerários e linhas de ônibus sempre recebendo informações em tempo real.\n" +
				"Confira linhas, itinerários, horários, pontos de ônibus e programe alertas conforme suas necessidades. Receba também em tempo real notificações sobre transito, ocorrências de sua cidade e de seus " +
				"itinerários favoritos.\n" +
				"<br>\n" +
				"<p align=\"left\"><b>Principais funcionalidades:</b><br>\n" +
				"<b>Linhas:</b> pesquise todas as linhas de ônibus de sua cidade, seus itinerários e horários que os ônibus passam nos pontos. Descubra qual o ponto mais próximo e quanto tempo seu ônibus chegará nele.<br>\n" +
				"<b>Pontos:</b> descubra quais os pontos mais próximo de sua localização, as linhas que passam neles e o horário do próximo veículo.<br>\n" +
				"<b>Mapas:</b> veja seus itinerários, pontos e posicionamento dos ônibus em mapas de fácil visualização e em tempo real.<br>\n" +
				"<b>Favoritos:</b> escolha suas linhas, pontos e itinerários favoritos e receba alertas e informações uteis em tempo real.<br>\n" +
				"<b>Alertas:</b> não fique esperando seu ônibus no ponto. Programe alertas para seu ponto e itinerário e saiba quando seu ônibus estará disponível.<br>\n" +
				"<b>Notificações:</b> receba informações sobre sua cidade, condições do transporte coletivo e atualizações de seus itinerários favoritos.<br>\n<br>\n"+
				"<b>Como funciona:</b><br>\n" +
				"<b>MEU SIM</b> está conectado com sistema de Localização dos ônibus de sua cidade, com isto garantimos as informações, posicionamento e horários reais da circulação dos ônibus.<br>\n<br>\n" +
				"<b>Estamos com você em todas as mídias</b><br>\n"+
				"<b>Viste nosso site:</b>\n"+
				"<br>\n"+
				"<a href=\"www.busapp.example\">www.busapp.example</a>\n"+
				"<br>\n"+
				"<b>Curta nossa página no Facebook:</b>\n"+
				"<br>\n"+
				"<a href=\"www.facebook.com/busapp\">www.facebook.com/busapp</a>\n"+
				"<br>\n"+
				"<b>Siga-nos no Twitter: <br></b><a href=\"www.twitter.com/@busapp\">www.twitter.com/@busapp</a></body>\n" +
				"</html>";
		// The view with id txAbout in fragment_sobre must be the library TextView subclass, or
		// this cast throws ClassCastException when the fragment is created.
		TextView about = (TextView)rootView.findViewById(R.id.txAbout);
		about.setText(Html.fromHtml(strAbout));
		return rootView;
	}

}
