/*
 * Lists the buses running on one itinerary across its stops, together with how far the user and
 * the buses are from those stops. onCreateView reads the itinerary from the host activity's
 * intent, joins its stop ids into a comma-separated list and requests all of them in one call; the
 * refresh button and the menu item repeat that call after emptying onibus. onResume loads the
 * saved user location, which processFinish uses for distances. processFinish makes one stop copy
 * for each bus of this itinerary. It finds the stop nearest the user and the bus nearest its stop,
 * and for each vehicle ("carro") keeps the entry whose time is closest to now, using verifyProx
 * and checkProxHour. The results go to ItinerariosScreenAdapter.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.calrofen.meusim.MeuSimApp;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.ItinerariosScreenAdapter;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.LocationModel;
import com.calrofen.meusim.model.OnibusModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.Tools;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItinerarioScreenFragment extends Fragment implements
		OnTaskCompleted {

	private ListView list;
	private ItinerarioModel itinerario;
	private VolleyConnection conn;
	private ProgressDialog progressDialog;
	private TextView ptoOnibus, ptoMe;
	private LinearLayout lSemIti;
	/**
	 * Stop ids of the itinerary, in route order; processFinish walks them to order the result.
	 */
	private List<String> pontos;
	/**
	 * Result list: one entry per matching bus, each a copy of the stop with that bus attached; a
	 * stop appears once for every bus that matches it.
	 */
	private List<PontoModel> onibus = new ArrayList<PontoModel>();
	private ImageButton btnRefresh; 
	private int x = 0, last = 0;
    /**
     * Stop ids joined with commas, sent as the idlist parameter by every request here.
     */
    private String csv;
    /**
     * User location from the saved data file; it stays null when nothing is saved, and then every
     * distance keeps its sentinel value.
     */
    private LocationModel mLocation;
    private Map file;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		setHasOptionsMenu(true);
		
		View rootView = inflater.inflate(
				R.layout.activity_itinerario_screen, container, false);
		
		// getting the objects
		list = (ListView) rootView.findViewById(R.id.listItinerariosScreen);
		ptoOnibus = (TextView) rootView.findViewById(R.id.txPtoOnibus);
		ptoMe = (TextView) rootView.findViewById(R.id.txPtoMe);
		lSemIti = (LinearLayout) rootView.findViewById(R.id.lSemItiScreen);
		btnRefresh = (ImageButton) rootView.findViewById(R.id.btnRefreshItiScreen);
		
		// receiving the params
		if (getActivity().getIntent().hasExtra("itinerario")) {
			
			itinerario = (ItinerarioModel) getActivity().getIntent()
					.getSerializableExtra("itinerario");

			// seta o nome itinerario
			getActivity().getActionBar().setTitle(
					itinerario.getCoditi() + " - " + itinerario.getBandeira());

			Log.d("teste - - - - - ", "pontos" + itinerario.getPontos());

			// getting the points
			pontos = itinerario.getPontos();

            // ids dos pontos separados por virgula
            String idList = pontos.toString();
            // List.toString gives a form like "[10, 20, 30]"; dropping the brackets and the ", "
            // separators turns it into "10,20,30", and an empty list gives "".
            csv = idList.substring(1, idList.length()-1).replace(", ", ",");
            Log.d("TAG", csv);

			last = pontos.size();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);

            // the tab's view is created again on each return to it
            onibus = new ArrayList<PontoModel>();
            progressDialog.show();

			// making the connection
			conn = new VolleyConnection(getActivity());
			conn.delegate = this;
			conn.connAdmin(
					"http://meusim-api.example/cbchgjson.php?cidade=PK9&chave=API_KEY_PLACEHOLDER&id=-3&idlist=" + csv, Request.Method.GET,
					null, "itinerario-pontos");
			
		}
		
		// botão de recarregar
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same request as in onCreateView, after clearing the previous results.
                onibus = new ArrayList<PontoModel>();

                progressDialog.show();

                // making the connection
                conn.connAdmin(
                        "http://meusim-api.example/cbchgjson.php?cidade=PK9&chave=API_KEY_PLACEHOLDER&id=-3&idlist=" + csv, Request.Method.GET,
                        null, "itinerario-pontos");
            }
        });
		
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

		getActivity().overridePendingTransition(R.anim.activity_open_translate,
				R.anim.activity_close_scale);
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_translate);
	}
	
	@Override
    public void onResume() {
		super.onResume();

        // lendo o arquivo de dados salvos
        file = (Map) FilesUtil.readFile("data", MeuSimApp.ctx);

        // The location entry is optional; without it mLocation keeps its earlier value, which is
        // null on first use.
        if (file.get("location") != null) {
            mLocation = (LocationModel) file.get("location");
        }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.refresh, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		switch (menuItem.getItemId()) {
		
		case android.R.id.home:
			getActivity().finish();
			break;
		case R.id.action_refresh:
			
			// Same reset and request as the refresh button.
			onibus = new ArrayList<PontoModel>();

			progressDialog.show();

			// making the connection
			conn.connAdmin(
					"http://meusim-api.example/cbchgjson.php?cidade=PK9&chave=API_KEY_PLACEHOLDER&id=-3&idlist=" + csv, Request.Method.GET,
					null, "itinerario-pontos");

			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * The dialog is closed first; on a network error the empty-itinerary panel is shown and the
	 * list keeps its old adapter.
	 */
	@Override
	public void processFinish(Map<String, Object> output) {

		if (progressDialog.isShowing())
			progressDialog.dismiss();

		if (output.get("retorno") == "erro") {
			
			Toast.makeText(getActivity(),
					getResources().getString(R.string.internet_error),
					Toast.LENGTH_LONG).show();
			
			lSemIti.setVisibility(View.VISIBLE);
			
		} else {

			JSONObject retorno;
			try {

				// The response must hold the arrays "infoponto", "partidas" and "passagens"; if
				// any is missing a JSONException is thrown and handled below.
				retorno = new JSONObject(output.get("retorno").toString());
				JSONArray infoponto = new JSONArray(retorno.get("infoponto")
						.toString());
				JSONArray partidas = new JSONArray(retorno.get("partidas")
						.toString());
				JSONArray passagens = new JSONArray(retorno.get("passagens")
						.toString());

				/*
				 * Parsing dos dados.
				 */
				// lista de pontos
				List<PontoModel> listPonto = new ArrayList<PontoModel>();
				// lista de onibus (partidas e passagens)
				List<OnibusModel> listOnibus = new ArrayList<OnibusModel>();

				// lendo o json de pontos

				for (int i = 0; i < infoponto.length(); i++) {

					JSONObject obj = infoponto.getJSONObject(i);
					PontoModel ponto = null;

					ponto = new Gson().fromJson(obj.toString(), PontoModel.class);

					listPonto.add(ponto);
				}

				// lendo o json de partidas
				for (int i = 0; i < partidas.length(); i++) {

					JSONObject obj = partidas.getJSONObject(i);
					OnibusModel onibus = null;

					onibus = new Gson().fromJson(obj.toString(),
								OnibusModel.class);

					listOnibus.add(onibus);
				}

				// lendo o json de passagens
				for (int i = 0; i < passagens.length(); i++) {

					JSONObject obj = passagens.getJSONObject(i);
					OnibusModel onibus = null;

					// Departures and passing buses go into one list, so later matching treats them
					// the same way.
					onibus = new Gson().fromJson(obj.toString(),
							OnibusModel.class);

					listOnibus.add(onibus);
				}

				// adicionando a lista de onibus ao ponto se o mesmo
				// passa
				// por ele

				// passando em todos os pontos do itinerario
				for (String s : pontos) {
					for (PontoModel p : listPonto) {
						if (p.getId().equals(s)) {

							PontoModel ponto = p;

							for (OnibusModel o : listOnibus) {
								if (o.getCoditi().equals(
										itinerario.getCoditi())) {
									if (o.getId().equals(ponto.getId())) {
										Log.d("TAG", o.getCoditi() + "="
												+ itinerario.getCoditi());
										// a copy of the stop for each bus
										ponto = new Gson().fromJson(new Gson().toJson(p), PontoModel.class);
										ponto.setOnibus(o);
										double dist = 99999999;
                                        if (mLocation != null) {
                                            double distance = Tools.distFrom(
                                                    (float) mLocation.getLat(),
                                                    (float) mLocation.getLng(),
                                                    Float.valueOf(ponto.getLat()),
                                                    Float.valueOf(ponto.getLon()));
                                            if (distance < 2000) dist = distance;
                                        }

                                        ponto.setDistance(dist);

                                        // busDist is set only when the bus reports both
                                        // coordinates.
                                        if (ponto.getOnibus().getLat() != null && ponto.getOnibus().getLon() != null) {
                                            ponto.setBusDist(Tools.distFrom(Float.valueOf(ponto.getLat()),
                                                    Float.valueOf(ponto.getLon()),
                                                    Float.valueOf(ponto.getOnibus().getLat()),
                                                    Float.valueOf(ponto.getOnibus().getLon())));
                                        }
										
										onibus.add(ponto);
									}
								}
							}
						}
					}
				}

                // tempOnibus is a temporary array for finding the closest bus
                List<PontoModel> tempOnibus = new ArrayList<PontoModel>();

				// ordenando o arraylist que acabou de ser criado, para que o
				// ponto mais proximo seja selecionado

				if (onibus.isEmpty()) {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.itinerary_not_found),
							Toast.LENGTH_LONG).show();
				} else {

                    tempOnibus.addAll(onibus);

					PontoModel posMe = new PontoModel();

					// Both sorts work on a copy, so onibus keeps route order for the adapter;
					// posMe is taken after the first sort, so it is the entry whose stop is
					// nearest the user.
					Collections.sort(tempOnibus,
							new Comparator<PontoModel>() {

								@Override
								public int compare(PontoModel c1,
										PontoModel c2) {

									return Double.compare(c1.getDistance(),
											c2.getDistance());

								}
							});
					// get your closest point
					posMe = tempOnibus.get(0);

					// order to get closest bus
					Collections.sort(tempOnibus,
							new Comparator<PontoModel>() {

								@Override
								public int compare(PontoModel c1,
										PontoModel c2) {

									return Double.compare(c1.getBusDist(), c2.getBusDist());

								}
							});

					// definindo a exibicao das distancias

					String dist;
					// With pattern "###", 640.7 m shows as "641m" and 1234 m shows as "1km"; only
					// values above 1000 and below 2000 reach the km branch.
					DecimalFormat df = new DecimalFormat("###");

					if (posMe.getDistance() == 99999999) {
						dist = "Sem pontos próximos";
						Toast.makeText(
								getActivity(),
								"Infelizmente não existem pontos próximos a você. "
										+ "Talvez você esteja fora de nossa área de cobertura.",
								Toast.LENGTH_LONG).show();
                    } else if (posMe.getDistance() > 1000) {
						dist = df.format(posMe.getDistance() / 1000) + "km";
                    } else {
						dist = df.format(posMe.getDistance()) + "m";
					}

					ptoMe.setText(dist);
					
					// After the second sort the first entry has the smallest busDist, and its time
					// is shown.
					ptoOnibus.setText(tempOnibus.get(0).
							getOnibus().getHorario());

                    List<PontoModel> onibusQueDevemAparecer = new ArrayList<>();

                    List<String> arrayCarros = new ArrayList<>();

                    // Distinct vehicles, in the order each first appears in the busDist-sorted
                    // list.
                    for (PontoModel pontoModel: tempOnibus) {
                        if (!arrayCarros.contains(pontoModel.getOnibus().getCarro())) {
                            arrayCarros.add(pontoModel.getOnibus().getCarro());
                        }
                    }

                    List<PontoModel> arrayForCarros = new ArrayList<>();

                    PontoModel p;

                    // para cada carro, escolhe o ponto com o horario mais proximo
                    for (String carroName : arrayCarros) {

                        for (PontoModel pModel : tempOnibus) {
                            if (carroName.equals(pModel.getOnibus().getCarro())) {
                                arrayForCarros.add(pModel);
                            }
                        }

                        p = verifyProx(arrayForCarros);
                        onibusQueDevemAparecer.add(p);
                        arrayForCarros.clear();

                    }
                    // enviando o resultado
                    final ItinerariosScreenAdapter adapter = new ItinerariosScreenAdapter(getActivity(), onibus, onibusQueDevemAparecer,
                            posMe);

					list.setAdapter(adapter);
					lSemIti.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
				
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				Toast.makeText(getActivity(),
								"Ocorreu um erro. :( Espere alguns instantes e tente novamente.",
								Toast.LENGTH_LONG).show();
                
            } catch (Exception e) {

                e.printStackTrace();

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                lSemIti.setVisibility(View.VISIBLE);

                Toast.makeText(getActivity(),
                                "Ocorreu um erro. :( Espere alguns instantes e tente novamente.",
                                Toast.LENGTH_LONG).show();

            }
		}
	}

    /**
     * Keeps a running pick: while the pick has no bus the current entry replaces it; after that,
     * an entry replaces it only when checkProxHour finds its time closer to now. An empty list
     * returns the new blank PontoModel.
     */
    private PontoModel verifyProx(List<PontoModel> pontoModels) throws ParseException {

        PontoModel pnew = new PontoModel();

        for (PontoModel pontoModel : pontoModels) {
            if (pnew.getOnibus() == null){
                pnew = pontoModel;
            } else {
                if (checkProxHour(pontoModel.getOnibus().getHorario(), pnew.getOnibus().getHorario())) {
                    pnew = pontoModel;
                }
            }
        }

        return pnew;
    }

    /**
     * Returns true when args1 is strictly closer to the current time of day than args2, in either
     * direction. With now 10:00:00, args1 09:58:00 and args2 10:05:00, the intervals are +2 and -5
     * minutes; the last branch turns -5 into +5, and 2 < 5 gives true. If either interval is
     * exactly zero, no branch runs and the result is false.
     */
    private boolean checkProxHour(String args1, String args2) throws ParseException {

        boolean test = false;

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        // Formatting now and parsing it back drops the date, so now lies on the same base day as
        // the parsed times and the differences are times of day.
        long currentDate = formatter.parse(formatter.format(new Date())).getTime();
        long time1 = formatter.parse(args1).getTime();
        long time2 = formatter.parse(args2).getTime();
        Long intervalo1 = currentDate - time1;
        Long intervalo2 = currentDate - time2;

        if (intervalo1 > 0 && intervalo2 > 0) {
            test = intervalo1 < intervalo2;
        } else if (intervalo1 < 0 && intervalo2 < 0) {
            test = intervalo1 > intervalo2;
        } else if (intervalo1 < 0 && intervalo2 > 0) {
            // Adding twice the negated value turns a negative interval into its absolute value, so
            // a future time is compared with a past one by distance from now.
            intervalo1 = intervalo1 + (2*(intervalo1 * -1));
            test = intervalo1 < intervalo2;
        } else if (intervalo1 > 0 && intervalo2 < 0) {
            intervalo2 = intervalo2 + (2*(intervalo2 * -1));
            test = intervalo1 < intervalo2;
        }

        return test;
    }

}
