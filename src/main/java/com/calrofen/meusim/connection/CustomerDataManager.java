/*
 * Persists and reads the app's transit lines, stops, itineraries, cities and events through
 * ORMLite DAOs obtained from a fresh ConnectionFactory on each call, with most reads filtered by
 * the city chosen at construction. Batch inserts run inside one transaction and mostly use an
 * update-then-create pattern: match the row by its key columns, update it, and insert it when the
 * update does not change exactly one row. Before lines, stops or events are written, the stored
 * favorites are read back and copied onto the incoming objects so that a refresh keeps the user's
 * favorite flags. Errors are logged and swallowed, so callers get an empty list or a partial
 * result instead of an exception.
 */
package com.calrofen.meusim.connection;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.calrofen.meusim.model.City;
import com.calrofen.meusim.model.Event;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.LinhaModel;
import com.calrofen.meusim.model.PontoModel;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class CustomerDataManager {

	private final static String TAG = CustomerDataManager.class.getSimpleName();
	/**
	 * Replaced with a new ConnectionFactory at the start of every public method; the transaction
	 * callables read this field when they run, which is after the assignment in their own method.
	 */
	private ConnectionFactory connectionFactory;
	/**
	 * Scratch result shared by getAllLines and getFavoriteLines; each call overwrites it, so
	 * callers should keep the returned list rather than rely on this field.
	 */
	private List<LinhaModel> allLines;
	private List<ItinerarioModel> allItineraries;
	private List allPoints;
	private Context context;
	private List<City> allCities;
	/**
	 * Read once in the constructor and never refreshed, so updateCurrentCity does not change which
	 * city this instance filters by; a new instance is needed to see a new selection.
	 */
	private City currentCity;
	private List allEvents;
	
	public CustomerDataManager(Context context) {
		this.context = context;
		currentCity = getCurrentCity();
	}
	
	public void insertLines(final List<LinhaModel> lines) {
		
		// Must run before the transaction so that lines already stored as favorites arrive with
		// favorite=true and the update below does not clear the flag.
		removeFavoritesLine(lines);
		
		try {
			connectionFactory = new ConnectionFactory(context);
			
			Callable<Void> callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (LinhaModel linhas: lines) {

						UpdateBuilder<LinhaModel, String> ub = connectionFactory.getLineConnectionSource()
								.updateBuilder();
						// A line is identified by city plus codlinha; only nome, linha and
						// favorite are overwritten on an existing row.
						ub.where().eq("cidade_id", linhas.getCityID()).and().eq("codlinha", linhas.getCodlinha());	
						ub.updateColumnValue("nome", linhas.getNome());
						ub.updateColumnValue("linha", linhas.getLinha());
						ub.updateColumnValue("favorite", linhas.getFavorite());
						int update = ub.update();
						// Zero matched rows means the line is new, so the full object is created;
						// any count other than one takes this branch.
						if (update != 1) {
							connectionFactory.getLineConnectionSource().create(linhas);
						}
					}					
					return null;
				}
			};
			
			// ORMLite commits when the callable returns and rolls back when it throws, so one
			// failing line discards the whole batch, and the error is then only logged.
			TransactionManager.callInTransaction(
					connectionFactory.getDataBaseORM().getConnectionSource(),
					callable);
			
		} catch (Exception e) {
			Log.e(TAG, "Error insertLines -> " + e.getMessage());
		}	
	}
	
	/**
	 * Dispatches on the runtime type to the matching DAO's createOrUpdate; any other type,
	 * including City, is ignored without a log entry.
	 */
	public void update(Object objects) {	
		
		try {
			connectionFactory = new ConnectionFactory(context);
			
  			if (objects instanceof LinhaModel) {
  				LinhaModel linha = (LinhaModel) objects; 	
  				connectionFactory.getLineConnectionSource().createOrUpdate(linha);
  			} else if (objects instanceof PontoModel) {
				PontoModel ponto = (PontoModel) objects; 	
  				connectionFactory.getPointConnectionSource().createOrUpdate(ponto);
  			} else if (objects instanceof ItinerarioModel) {
  				ItinerarioModel itinerario = (ItinerarioModel) objects; 	
  				connectionFactory.getItineraryConnectionSource().createOrUpdate(itinerario);
  			} else if (objects instanceof Event) {
  				Event event = (Event) objects; 			
  				connectionFactory.getEventConnectionSource().createOrUpdate(event);
  			} 
			
		} catch (Exception e) {
			Log.e(TAG, "Error update -> " + e.getMessage());
		}	
	}
	
	public List<LinhaModel> getAllLines() {
		
		allLines = new ArrayList<LinhaModel>();

		try {
			connectionFactory = new ConnectionFactory(context);
			// Returns every stored line of the current city; on error the empty list created above
			// is returned.
			allLines = connectionFactory.getLineConnectionSource()
					.queryBuilder().where().eq("cidade_id", currentCity.getID()).query();
			
		} catch (Exception e) {
			Log.e(TAG, "Error getAllLinhes -> " + e.getMessage());
		}	
		
		return allLines;
	}
	
	public List<PontoModel> getAllPoints() {
		
		allPoints = new ArrayList<PontoModel>();

		try {
			connectionFactory = new ConnectionFactory(context);
			QueryBuilder<PontoModel, String> pointQB =  
					connectionFactory.getPointConnectionSource().queryBuilder();
			pointQB.where().eq("cidade_id", currentCity.getID());
			// Ascending by the stored distance column, so the nearest stop comes first as long as
			// distance was filled in at insert time.
			pointQB.orderBy("distance", true);
			allPoints = pointQB.query();
		} catch (Exception e) {
			Log.e(TAG, "Error getAllPoints -> " + e.getMessage());
		}	
		
		return allPoints;
	}
	
	public List<LinhaModel> getFavoriteLines() {
		
		allLines = new ArrayList<LinhaModel>();
		
		try {
			connectionFactory = new ConnectionFactory(context);
			allLines = connectionFactory.getLineConnectionSource()
					.queryBuilder().where().eq("cidade_id", currentCity.getID()).and().eq("favorite", true).query();
			
		} catch (Exception e) {
			Log.e(TAG, "Error getFavoriteLines -> " + e.getMessage());
		}	
		
		return allLines;
	}
	
	public List<Event> getFavoriteEvents() {
		allEvents = new ArrayList<Event>();
		
		try {
			connectionFactory = new ConnectionFactory(context);
			allEvents = connectionFactory.getEventConnectionSource()
					.queryBuilder().where().eq("cidade_id", currentCity.getID()).and().eq("favorite", true).query();
			
		} catch (Exception e) {
			Log.e(TAG, "Error getFavoriteEvents -> " + e.getMessage());
		}	
		return allEvents;
	}

	public List<PontoModel> getFavoritePoints() {
		
		allPoints = new ArrayList<PontoModel>();

		try {
			connectionFactory = new ConnectionFactory(context);
			allPoints = connectionFactory.getPointConnectionSource().queryBuilder().where().eq("cidade_id", currentCity.getID()).and()
					.eq("favorite", true).query();
		} catch (Exception e) {
			Log.e(TAG, "Error getFavoritePoints -> " + e.getMessage());
		}	
		
		return allPoints;
	}
	
	public List<ItinerarioModel> getFavoriteItineraries(Object objects) {
		
		allItineraries = new ArrayList<ItinerarioModel>();

		try {
			connectionFactory = new ConnectionFactory(context);

			// Stops and lines keep separate itinerary rows: stop itineraries carry ponto_id, line
			// itineraries have it null; an argument of another type yields an empty list.
			if (objects instanceof PontoModel) {
				//Coloca a lista de itinerarios de cada ponto persistido...
				PontoModel ponto = (PontoModel) objects; 
				allItineraries = connectionFactory.getItineraryConnectionSource()
						.queryBuilder().where().eq("favorite", true).and().eq("cidade_id", ponto.getCityID()).and()
						.eq("ponto_id", ponto.getId()).query();
			} else if (objects instanceof LinhaModel) {
				//Coloca a lista de itinerarios de cada linha persistida...
				LinhaModel linha = (LinhaModel) objects; 
				allItineraries = connectionFactory.getItineraryConnectionSource()
						.queryBuilder().where().eq("favorite", true).and().eq("cidade_id", linha.getCityID()).and()
						.eq("codlinha", linha.getCodlinha()).and().isNull("ponto_id").query();
				
				// Rebuilds the transient fields from the stored ones: codigo back into coditi, and
				// the comma-joined points string split into a list, e.g. "12,34" becomes
				// ["12","34"]; an empty string yields a single empty element.
				for(ItinerarioModel itinerarioModel: allItineraries) {
					itinerarioModel.setCoditi(itinerarioModel.getCodigo());
					itinerarioModel.setPontos(Arrays.asList(itinerarioModel.getPoints().split(",")));
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Error getFavoriteItineraries -> " + e.getMessage());
		}	
		
		return allItineraries;
	}
	
	/**
	 * Matches on codlinha and city; it only ever sets favorite to true and removes nothing, so
	 * incoming lines that are not stored favorites keep whatever flag they came with.
	 */
	private void removeFavoritesLine(List<LinhaModel> lines) {
		List<LinhaModel> linhasFavorites = getFavoriteLines();
		
	 	//Coloca o favorito na linha listada
		for(LinhaModel favorite: linhasFavorites) {
			for(Iterator<LinhaModel> iterator = lines.iterator(); iterator.hasNext();) {
				LinhaModel iteratorLine = iterator.next();

				if (iteratorLine.getCodlinha().equals(favorite.getCodlinha()) &&
						iteratorLine.getCityID().equals(favorite.getCityID())) {
					iteratorLine.setFavorite(true);
				}
			}
		}		
	}
	
	private void removeFavoritesPoint(List<PontoModel> pontos) {
		List<PontoModel> pontoFavorites = getFavoritePoints();
		
		//Coloca o favorito no ponto listado
		for(PontoModel favorite: pontoFavorites) {
			for(Iterator<PontoModel> iterator = pontos.iterator(); iterator.hasNext();) {
				PontoModel iteratorPonto = iterator.next();

				// Stops are matched by id and city, as in the stops' update key below.
				if (iteratorPonto.getId().equals(favorite.getId()) &&
						iteratorPonto.getCityID().equals(favorite.getCityID())) {
					iteratorPonto.setFavorite(true);
				}
			}
		}	
	}
	
	private void removeFavoritesEvents(List<Event> objects) {
		List<Event> eventosFavorites = getFavoriteEvents();
		
	 	//Coloca o favorito no evento listado
		for(Event favorite: eventosFavorites) {
			for(Iterator<Event> iterator = objects.iterator(); iterator.hasNext();) {
				Event iteratorEvent = iterator.next();

				if (iteratorEvent.getID().equals(favorite.getID()) &&
						iteratorEvent.getIDCidade().equals(favorite.getIDCidade())) {
					iteratorEvent.setFavorite(true);
				}
			}
		}			
	}
	
	public void insertPoints(final List<PontoModel> points) {
		
		removeFavoritesPoint(points);
		
		try {
			connectionFactory = new ConnectionFactory(context);
			
			Callable<Void> callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for(PontoModel ponto: points) {	
						//Coloca a lista de itinerarios de cada ponto persistido...
						ponto.setItinerariosPersist(ponto.getItinerarios());

						UpdateBuilder<PontoModel, String> ub = connectionFactory.getPointConnectionSource().updateBuilder();
						// Selects the stop by city and id; the same values are written back into
						// those columns along with the rest.
						ub.where().eq("cidade_id", ponto.getCityID()).and().eq("id", ponto.getId());
						
						ub.updateColumnValue("referencia", ponto.getReferencia());
						ub.updateColumnValue("cidade_id", ponto.getCityID());
						ub.updateColumnValue("codponto", ponto.getCodponto());
						ub.updateColumnValue("endereco", ponto.getEndereco());
						ub.updateColumnValue("lon", ponto.getLon());
						ub.updateColumnValue("id", ponto.getId());
						ub.updateColumnValue("lat", ponto.getLat());
						ub.updateColumnValue("distance", ponto.getDistance());
						ub.updateColumnValue("favorite", ponto.getFavorite());
						
						int update = ub.update();

						if (update != 1) {
							connectionFactory.getPointConnectionSource().create(ponto);
							
							//Coloca a lista de itinerarios de cada ponto persistido...
							for (ItinerarioModel i: ponto.getItinerariosPersist()) {
								i.setPonto(ponto);
								i.setPontoID(ponto.getId());
								i.setCityID(ponto.getCityID());
								
								connectionFactory.getItineraryConnectionSource().createOrUpdate(i);
							}
						}
					}
					
					return null;
				}
			};
			
			TransactionManager.callInTransaction(
					connectionFactory.getDataBaseORM().getConnectionSource(),
					callable);
			
		} catch (Exception e) {
			Log.e(TAG, "Error insertPoints -> " + e.getMessage());
		}	
	}

	public void insertItinerary(final List<ItinerarioModel> itineraryList) {
		try {
			connectionFactory = new ConnectionFactory(context);
			
			Callable<Void> callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for(ItinerarioModel itinerario: itineraryList) {
						
						String pointStr = itinerario.getPontos().toString();
						// Turns the list's toString form into a plain comma list, e.g. [12, 34]
						// prints as "[12, 34]", drops the brackets to "12, 34" and becomes
						// "12,34"; an empty list gives "". The read methods split this string
						// again.
						String points = pointStr.substring(1, pointStr.length() - 1).replace(", ", ",");
						itinerario.setPoints(points);
						itinerario.setCodigo(itinerario.getCoditi());
						// The itinerary is always tagged with the instance's current city,
						// whatever city the caller had in mind.
						itinerario.setCityID(currentCity.getID());
						
						UpdateBuilder<ItinerarioModel, ?> ub = connectionFactory.getItineraryConnectionSource().updateBuilder();
						// An itinerary is keyed by codigo, codlinha, bandeira and city; only its
						// pontos column is refreshed on a match.
						ub.where().eq("codigo", itinerario.getCodigo()).and().eq("codlinha", itinerario.getCodlinha())
								.and().eq("bandeira", itinerario.getBandeira()).and().eq("cidade_id", currentCity.getID());
						ub.updateColumnValue("pontos", itinerario.getPoints());							
						
						int update = ub.update();

						if (update != 1) {
							connectionFactory.getItineraryConnectionSource().createOrUpdate(itinerario);
						}
					}
					
					return null;
				}
			};
			
			TransactionManager.callInTransaction(
					connectionFactory.getDataBaseORM().getConnectionSource(),
					callable);
			
		} catch (Exception e) {
			Log.e(TAG, "Error insertItinerary -> " + e.getMessage());
		}
	}
	
	/**
	 * Same two cases as getFavoriteItineraries without the favorite filter; only SQLException is
	 * caught here, so other runtime errors reach the caller.
	 */
	public List<ItinerarioModel> getItinery(Object objects) {
		allItineraries = new ArrayList<ItinerarioModel>();

		try {
			connectionFactory = new ConnectionFactory(context);
			
			if (objects instanceof PontoModel) {			
				PontoModel ponto = (PontoModel) objects;
				allItineraries = connectionFactory.getItineraryConnectionSource().queryBuilder()
						.where().eq("cidade_id", ponto.getCityID()).and().eq("ponto_id", ponto.getId()).query();
			} else if (objects instanceof LinhaModel) {
				LinhaModel linha = (LinhaModel) objects;
				
				QueryBuilder<ItinerarioModel, ?> itineraryQB = connectionFactory.getItineraryConnectionSource().queryBuilder();
				itineraryQB.where().eq("codlinha", linha.getCodlinha()).and().eq("cidade_id", linha.getCityID()).and().isNull("ponto_id");
				// Grouping by codigo returns one row per itinerary code for the line.
				itineraryQB.groupBy("codigo");
				allItineraries = itineraryQB.query();
				
				for(ItinerarioModel itinerario: allItineraries) {
					itinerario.setCoditi(itinerario.getCodigo());
					itinerario.setPontos(Arrays.asList(itinerario.getPoints().split(",")));					
				}
			}
			
		} catch (SQLException e) {
				e.printStackTrace();
		}	
		
		return allItineraries;
	} 
	
	public void insertCity(final List<City> cityList) {
		try {
			connectionFactory = new ConnectionFactory(context);
			
			Callable<Void> callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for(City city: cityList) {
						// The city with ID "pk9", in any letter case, is marked selected and given
						// fixed coordinates on every insert, overwriting what came in.
						if (city.getID().equalsIgnoreCase("pk9")){
							city.setSelected(true);
							city.setLatitude(-23.667707);
							city.setLongitude(-46.458932);
						}
						
						// createOrUpdate keys on the City id, so reinserting the list replaces
						// existing rows instead of duplicating them.
						connectionFactory.getCityConnectionSource().createOrUpdate(city);
					}
					
					return null;
				}
			};
			
			TransactionManager.callInTransaction(
					connectionFactory.getDataBaseORM().getConnectionSource(), callable);
			
		} catch (Exception e) {
			Log.e(TAG, "Error insertCity -> " + e.getMessage());
		}
	}
	
	public List<City> getAllCities () {
		allCities = new ArrayList<City>();

		try {
			connectionFactory = new ConnectionFactory(context);
			allCities = connectionFactory.getCityConnectionSource().queryForAll();
		} catch (Exception e) {
			Log.e(TAG, "Error getAllCities -> " + e.getMessage());
		}	
		
		return allCities;
	}
	
	public City getCurrentCity() {
		City c = null;
		
		try {
			connectionFactory = new ConnectionFactory(context);
			// The first city with selecionado set is current; with none selected, or on error, an
			// unsaved City with ID "PK9" is built instead, so this method never returns null.
			c = connectionFactory.getCityConnectionSource().queryBuilder().where().eq("selecionado", true).queryForFirst();
		} catch (Exception e) {
			Log.e(TAG, "Error getCurrentCity -> " + e.getMessage());
		}
		if (c == null) {
			//TODO retornar cidade padrão atual, FIXO!!!!
			c = new City();
			c.setID("PK9");
			c.setNome("Mauá");
			c.setDistance("5Km");
		}
		
		return c;
	}
	
	/**
	 * Each city is written as given, so the caller must clear selecionado on the old city itself;
	 * this instance's currentCity stays as it was.
	 */
	public void updateCurrentCity(List<City> cities) {
		try {
			connectionFactory = new ConnectionFactory(context);
		
			for (City city: cities) {
				connectionFactory.getCityConnectionSource().createOrUpdate(city);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Error getCurrentCity -> " + e.getMessage());
		}
	}
	
	public void insertEvent(final List<Event> eventList) {
		
		// Copies stored favorite flags onto matching incoming events (same ID and city) before
		// createOrUpdate replaces the rows.
		removeFavoritesEvents(eventList);
		
		try {
			connectionFactory = new ConnectionFactory(context);
			
			Callable<Void> callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for(Event event: eventList) {
						connectionFactory.getEventConnectionSource().createOrUpdate(event);
					}
					
					return null;
				}
			};
			
			TransactionManager.callInTransaction(
					connectionFactory.getDataBaseORM().getConnectionSource(), callable);
			
		} catch (Exception e) {
			Log.e(TAG, "Error insertEvent -> " + e.getMessage());
		}
	}

	public List<Event> getPastEvents() {
		List<Event> pastEvents = new ArrayList<Event>();
		
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Formatting today's date without its time and parsing it back gives midnight at the
			// start of today in the default time zone, e.g. 15:30 becomes 00:00 of the same day.
			long milliseconds = simpleDateFormat.parse(simpleDateFormat.format(new Date())).getTime();
			
			connectionFactory = new ConnectionFactory(context);
			QueryBuilder<Event, String> queryBuilder = connectionFactory.getEventConnectionSource().queryBuilder();
			// Past events are those whose data_final is before the start of today, listed with the
			// most recent end first.
			queryBuilder.where().lt("data_final", milliseconds).and().eq("cidade_id", currentCity.getID());	
			queryBuilder.orderBy("data_final", false);
			pastEvents = queryBuilder.query();
			
			
		} catch (SQLException | ParseException e) {
			Log.e(TAG, "Error getPastEvents -> " + e.getMessage());
		}
		
		return pastEvents;
	}

	public List<Event> getNextEvents() {
		List<Event> nextEvents = new ArrayList<Event>();
		
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			long milliseconds = simpleDateFormat.parse(simpleDateFormat.format(new Date())).getTime();
			
			connectionFactory = new ConnectionFactory(context);
			QueryBuilder<Event, String> queryBuilder = connectionFactory.getEventConnectionSource().queryBuilder();
			// Compares data_inicial and data_final against the start of today and cidade_id
			// against the current city, sorted by earliest start.
			queryBuilder.where().ge("data_inicial", milliseconds).or().ge("data_final", milliseconds).and().eq("cidade_id", currentCity.getID());
			queryBuilder.orderBy("data_inicial", true);
			nextEvents = queryBuilder.query();
			
		} catch (SQLException | ParseException e) {
			Log.e(TAG, "Error getNextEvents -> " + e.getMessage());
		}
		
		return nextEvents;
	}

}
