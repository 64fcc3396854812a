// Backend replacement, transit part: answers cbchgjson.php (lines, itineraries, stops, next
// departures and passages computed from stubs/data/transit.json's timetables and the clock) and
// plans routes for api/comochegar (walking, or nearest stops on a shared itinerary).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Transit {

	static final double BUS_SPEED = 5, WALK_SPEED = 1.3, WALK_ONLY = 800;
	static final int DWELL = 20, DAY = 86400;
	static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");

	final Map<String, JsonObject> stops = new LinkedHashMap<>();
	final List<JsonObject> lines = new ArrayList<>();
	final List<JsonObject> itineraries = new ArrayList<>();

	/** The transit data of the city (any city when null). */
	Transit(String city) throws IOException {
		JsonObject d = Backend.data("transit.json").getAsJsonObject();
		if (city != null && !Backend.str(d, "cidade").equalsIgnoreCase(city))
			return;
		for (JsonElement p : d.getAsJsonArray("pontos"))
			stops.put(Backend.str(p.getAsJsonObject(), "id"), p.getAsJsonObject());
		for (JsonElement l : d.getAsJsonArray("linhas")) {
			lines.add(l.getAsJsonObject());
			for (JsonElement i : l.getAsJsonObject().getAsJsonArray("itinerarios")) {
				i.getAsJsonObject().addProperty("codlinha", Backend.str(l.getAsJsonObject(), "codlinha"));
				itineraries.add(i.getAsJsonObject());
			}
		}
	}

	JsonElement answer(Map<String, String> q) {
		String id = q.getOrDefault("id", "");
		JsonObject out = new JsonObject();
		if (id.equals("-2")) {
			JsonArray linhas = new JsonArray();
			for (JsonObject l : lines)
				linhas.add(pick(l, "codlinha", "linha", "nome"));
			out.add("linhas", linhas);
		} else if (id.equals("-1")) {
			List<String> codlinhas = list(q.get("acodlinhas")), coditis = list(q.get("coditis"));
			JsonArray its = new JsonArray();
			for (JsonObject i : itineraries)
				if ((codlinhas == null || codlinhas.contains(Backend.str(i, "codlinha")))
						&& (coditis == null || coditis.contains(Backend.str(i, "coditi"))))
					its.add(pick(i, "coditi", "codlinha", "bandeira", "tipo", "pontos"));
			out.add("itinerarios", its);
		} else if (id.equals("0")) {
			JsonArray pontos = new JsonArray();
			for (JsonObject p : stops.values())
				if (!q.containsKey("dist") || distance(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")),
						lat(p), lon(p)) <= Double.parseDouble(q.get("dist")))
					pontos.add(stop(p));
			out.add("pontos", pontos);
		} else {
			List<String> ids = id.equals("-3") ? list(q.getOrDefault("idlist", "")) : Arrays.asList(id);
			JsonArray info = new JsonArray(), partidas = new JsonArray(), passagens = new JsonArray();
			for (String s : ids) {
				if (!stops.containsKey(s))
					continue;
				info.add(stop(stops.get(s)));
				for (JsonObject i : itineraries) {
					int k = pontos(i).indexOf(s);
					if (k >= 0)
						(Backend.str(i, "tipo").equals("2") ? passagens : partidas).add(bus(i, k));
				}
			}
			if (!id.equals("-3") && info.size() == 0)
				return null;
			out.add("infoponto", id.equals("-3") ? info : info.get(0));
			out.add("partidas", partidas);
			out.add("passagens", passagens);
		}
		return out;
	}

	/** A stop with the itineraries that pass through it. */
	JsonObject stop(JsonObject p) {
		JsonObject s = p.deepCopy();
		JsonArray its = new JsonArray();
		for (JsonObject i : itineraries)
			if (pontos(i).contains(Backend.str(p, "id"))) {
				JsonObject it = pick(i, "coditi", "codlinha", "bandeira", "tipo");
				it.add("codigo", i.get("coditi"));
				its.add(it);
			}
		s.add("itinerarios", its);
		return s;
	}

	/** The next bus of the itinerary at its k-th stop, placed where it is now on the route. */
	JsonObject bus(JsonObject i, int k) {
		int[] off = offsets(i);
		JsonObject h = i.getAsJsonObject("horarios");
		int first = LocalTime.parse(Backend.str(h, "inicio")).toSecondOfDay();
		int last = LocalTime.parse(Backend.str(h, "fim")).toSecondOfDay();
		int step = h.get("intervalo").getAsInt() * 60;
		int now = LocalTime.now().toSecondOfDay();
		int n = 0;
		while (first + n * step <= last && first + n * step + off[k] < now)
			n++;
		if (first + n * step > last)
			n = 0;
		int departure = first + n * step + (first + n * step + off[k] < now ? DAY : 0);
		JsonArray carros = i.getAsJsonArray("carros");
		JsonObject b = pick(i, "coditi", "bandeira");
		b.addProperty("id", pontos(i).get(k));
		b.addProperty("horario", LocalTime.ofSecondOfDay((departure + off[k]) % DAY).format(HORA));
		b.addProperty("carro", carros.get(n % carros.size()).getAsString());
		int elapsed = now - departure;
		String lat = null, lon = null;
		for (int m = 0; elapsed >= 0 && m < off.length; m++) {
			JsonObject a = stops.get(pontos(i).get(m)), z = stops.get(pontos(i).get(Math.min(m + 1, off.length - 1)));
			if (m == off.length - 1 || elapsed < off[m + 1]) {
				double f = m == off.length - 1 ? 0 : Math.min(1, (double) (elapsed - off[m] - DWELL) / (off[m + 1] - off[m] - DWELL));
				lat = String.format(Locale.ROOT, "%.6f", lat(a) + (lat(z) - lat(a)) * Math.max(0, f));
				lon = String.format(Locale.ROOT, "%.6f", lon(a) + (lon(z) - lon(a)) * Math.max(0, f));
				break;
			}
		}
		b.addProperty("lat", lat);
		b.addProperty("lon", lon);
		b.addProperty("nolocal", lat == null ? "0" : "1");
		return b;
	}

	/** Seconds from departure to each stop of the itinerary, at bus speed plus a stop at each. */
	int[] offsets(JsonObject i) {
		List<String> p = pontos(i);
		int[] off = new int[p.size()];
		for (int k = 1; k < off.length; k++)
			off[k] = off[k - 1] + DWELL + (int) (distance(lat(stops.get(p.get(k - 1))), lon(stops.get(p.get(k - 1))),
					lat(stops.get(p.get(k))), lon(stops.get(p.get(k)))) / BUS_SPEED);
		return off;
	}

	/**
	 * Walking only when close, else by the itinerary whose stops nearest to origin and destination
	 * (in that order) leave the least walking.
	 */
	JsonObject plan(double lat1, double lon1, double lat2, double lon2) {
		JsonObject best = null;
		int bi = 0, bj = 0;
		double walk = distance(lat1, lon1, lat2, lon2);
		for (JsonObject it : itineraries) {
			List<String> p = pontos(it);
			int i = nearest(p, lat1, lon1), j = nearest(p, lat2, lon2);
			double w = distance(lat1, lon1, lat(stops.get(p.get(i))), lon(stops.get(p.get(i))))
					+ distance(lat(stops.get(p.get(j))), lon(stops.get(p.get(j))), lat2, lon2);
			if (i < j && w < walk) {
				best = it;
				bi = i;
				bj = j;
				walk = w;
			}
		}
		JsonObject out = new JsonObject();
		if (best == null || distance(lat1, lon1, lat2, lon2) <= WALK_ONLY) {
			out.add("GoogleOrigemDestino", leg(lat1, lon1, lat2, lon2, "Caminhe até o destino"));
			return out;
		}
		JsonObject board = stops.get(pontos(best).get(bi)), alight = stops.get(pontos(best).get(bj));
		out.add("GoogleOrigemPonto", leg(lat1, lon1, lat(board), lon(board), "Caminhe até o ponto <b>" + Backend.str(board, "endereco") + "</b>"));
		JsonArray route = new JsonArray();
		for (int k = 0; k < pontos(best).size(); k++) {
			JsonObject s = stops.get(pontos(best).get(k)), r = new JsonObject();
			r.add("IDPonto", s.get("id"));
			r.add("Endereco", s.get("endereco"));
			r.add("Lat", s.get("lat"));
			r.add("Lon", s.get("lon"));
			r.addProperty("onRoute", k >= bi && k <= bj);
			r.add("onibus", k >= bi && k <= bj ? bus(best, k) : JsonNull.INSTANCE);
			route.add(r);
		}
		JsonArray rotas = new JsonArray();
		rotas.add(route);
		out.add("RotaUltran", rotas);
		out.add("GooglePontoDestino", leg(lat(alight), lon(alight), lat2, lon2, "Caminhe até o destino"));
		return out;
	}

	/** A walking leg as one Directions-like step. */
	static JsonArray leg(double lat1, double lon1, double lat2, double lon2, String text) {
		double d = distance(lat1, lon1, lat2, lon2);
		int secs = (int) (d / WALK_SPEED);
		JsonObject step = new JsonObject(), distance = new JsonObject(), duration = new JsonObject(), polyline = new JsonObject();
		step.addProperty("html_instructions", text);
		distance.addProperty("text", d < 1000 ? Math.round(d) + " m" : String.format(Locale.ROOT, "%.1f km", d / 1000));
		distance.addProperty("value", Math.round(d));
		duration.addProperty("text", Math.max(1, Math.round(secs / 60.0)) + " min");
		duration.addProperty("value", secs);
		// The polyline holds only the two end points, the second as its offset from the first, as
		// the encoded-polyline format stores each point after the first, so the leg draws as one
		// straight segment in a single step. Google Directions instead returns walking legs whose
		// steps follow the streets, usually several per leg.
		polyline.addProperty("points", encode(lat1, lon1) + encode(lat2 - lat1, lon2 - lon1));
		step.add("distance", distance);
		step.add("duration", duration);
		step.add("polyline", polyline);
		step.add("start_location", location(lat1, lon1));
		step.add("end_location", location(lat2, lon2));
		JsonArray steps = new JsonArray();
		steps.add(step);
		JsonObject l = new JsonObject();
		l.add("steps", steps);
		JsonArray legs = new JsonArray();
		legs.add(l);
		return legs;
	}

	static JsonObject location(double lat, double lon) {
		JsonObject o = new JsonObject();
		o.addProperty("lat", lat);
		o.addProperty("lng", lon);
		o.addProperty("latitude", lat);
		o.addProperty("longitude", lon);
		return o;
	}

	/** Encoded-polyline form of a point (or of the difference to the previous one). */
	static String encode(double lat, double lon) {
		StringBuilder sb = new StringBuilder();
		for (double v : new double[] {lat, lon}) {
			long e = Math.round(v * 1e5);
			e = e < 0 ? ~(e << 1) : e << 1;
			while (e >= 0x20) {
				sb.append((char) ((0x20 | (e & 0x1f)) + 63));
				e >>= 5;
			}
			sb.append((char) (e + 63));
		}
		return sb.toString();
	}

	int nearest(List<String> ids, double lat, double lon) {
		int n = 0;
		for (int k = 1; k < ids.size(); k++)
			if (distance(lat, lon, lat(stops.get(ids.get(k))), lon(stops.get(ids.get(k))))
					< distance(lat, lon, lat(stops.get(ids.get(n))), lon(stops.get(ids.get(n)))))
				n = k;
		return n;
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static List<String> pontos(JsonObject i) {
		List<String> p = new ArrayList<>();
		for (JsonElement e : i.getAsJsonArray("pontos"))
			p.add(e.getAsString());
		return p;
	}

	static JsonObject pick(JsonObject o, String... keys) {
		JsonObject r = new JsonObject();
		for (String k : keys)
			r.add(k, o.get(k).deepCopy());
		return r;
	}

	static List<String> list(String csv) {
		return csv == null ? null : Arrays.asList(csv.split(","));
	}

	static double lat(JsonObject p) {
		return Double.parseDouble(Backend.str(p, "lat"));
	}

	static double lon(JsonObject p) {
		return Double.parseDouble(Backend.str(p, "lon"));
	}
}
