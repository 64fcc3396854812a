// Backend replacement for the app's servers (every *.example host and maps.googleapis.com, mapped to
// this machine by stubs/hosts): HTTP on port 80 and HTTPS on 443 (key in stubs/backend.p12). It serves
// bus lines, stops and timetables (cbchgjson.php, see Transit), banners and their images, cities,
// events, partners, surveys, user registration, transit cards and statements, route planning and
// the Places autocomplete/details, from the JSON files in stubs/data (a card whose statement there is
// text answers with that text, as an error page). The host is ignored.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	static final char[] PASSWORD = "meusim".toCharArray();
	static final Locale PT = new Locale("pt", "BR");
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("d/M/yyyy");
	static final DateTimeFormatter EXTRATO = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
	static final Pattern PATH = Pattern.compile("/api/(agendacultural/cidade|parceiro/cidade|enquete/obter|enquete/resposta)/([^/]+)(?:/([^/]+))?");
	static final Map<String, Set<String>> answered = new ConcurrentHashMap<>();
	static final AtomicInteger users = new AtomicInteger();
	static File dir;

	/** Starts both servers once per JVM, on daemon threads. */
	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperty("meusim.backend.started") != null)
				return;
			dir = new File(System.getProperty("meusim.backend.data", "stubs/data")).getAbsoluteFile();
			Exception[] failure = new Exception[1];
			Thread starter = new Thread(() -> {
				try {
					listen();
				} catch (Exception e) {
					failure[0] = e;
				}
			});
			// The servers' dispatcher threads inherit this daemon flag.
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// Ports taken by another JVM's replacement (a second build running): that one answers, and
			// the next start tries again, as that JVM may end first.
			if (failure[0] != null && !(failure[0] instanceof java.net.BindException))
				throw new IllegalStateException("backend not started", failure[0]);
			if (failure[0] == null)
				System.setProperty("meusim.backend.started", "true");
		}
	}

	private static void listen() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir.getParentFile(), "backend.p12"))) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, PASSWORD);
		// The default provider: with Conscrypt installed (Robolectric) SunJSSE's server handshake fails to initialise.
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", Backend::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/img/")) {
				File f = new File(dir, "img/" + new File(path).getName());
				body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
				type = "image/png";
			} else {
				JsonElement r = route(path, q);
				if (r != null && r.isJsonPrimitive())
					type = "text/html; charset=utf-8";
				body = r == null ? null : (r.isJsonPrimitive() ? r.getAsString() : GSON.toJson(r)).getBytes(StandardCharsets.UTF_8);
			}
			if (body == null) {
				code = 404;
				body = "{\"status\":\"erro\",\"message\":\"não encontrado\"}".getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			}
		} catch (Exception e) {
			code = 500;
			body = ("{\"status\":\"erro\",\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static JsonElement route(String path, Map<String, String> q) throws IOException {
		JsonObject dados = q.containsKey("dados") ? JsonParser.parseString(q.get("dados")).getAsJsonObject() : new JsonObject();
		switch (path) {
			case "/cbchgjson.php":
				return new Transit(q.get("cidade")).answer(q);
			case "/api/banner":
				return data("banners.json");
			case "/api/cidade":
				return data("cidades.json");
			case "/api/usuario":
				dados.addProperty("id", String.valueOf(users.incrementAndGet()));
				dados.addProperty("id_inbound", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
				return dados;
			case "/api/responder/enquete":
				return answer(str(dados, "idenqueteresposta"), str(dados, "idusuario"));
			case "/api/comochegar":
				return new Transit("PK9").plan(dados.get("latitude_origem").getAsDouble(), dados.get("longitude_origem").getAsDouble(),
						dados.get("latitude_destino").getAsDouble(), dados.get("longitude_destino").getAsDouble());
			case "/api/consultarcartao":
			case "/api/consultarextratocartao":
				return card(path.endsWith("extratocartao"), dados);
			case "/maps/api/place/autocomplete/json":
			case "/maps/api/place/details/json":
				return places(q);
		}
		Matcher m = PATH.matcher(path);
		if (!m.matches())
			return null;
		switch (m.group(1)) {
			case "agendacultural/cidade":
				return events(m.group(2));
			case "parceiro/cidade":
				return byCity(data("parceiros.json"), m.group(2));
			case "enquete/obter":
				return questions(m.group(2), m.group(3));
			default:
				return answers(m.group(2));
		}
	}

	static JsonArray events(String city) throws IOException {
		JsonArray out = new JsonArray();
		LocalDate today = LocalDate.now();
		for (JsonElement e : byCity(data("agenda.json"), city)) {
			JsonObject ev = e.getAsJsonObject().deepCopy();
			LocalTime hora = LocalTime.parse(ev.remove("hora").getAsString());
			LocalDateTime inicio = today.plusDays(ev.remove("inicio").getAsInt()).atTime(hora);
			JsonElement fim = ev.remove("fim");
			boolean single = fim == null;
			ev.addProperty("Data", single ? inicio.format(ISO) : null);
			ev.addProperty("DataInicial", single ? null : inicio.format(ISO));
			ev.addProperty("DataFinal", single ? null : today.plusDays(fim.getAsInt()).atTime(hora).format(ISO));
			ev.addProperty("Horario", hora.toString());
			ev.addProperty("DiaSemana", inicio.getDayOfWeek().getDisplayName(TextStyle.FULL, PT));
			out.add(ev);
		}
		return out;
	}

	/** Surveys of the city that the user has not answered yet. */
	static JsonArray questions(String user, String city) throws IOException {
		JsonArray out = new JsonArray();
		Set<String> done = answered.getOrDefault(user, new HashSet<>());
		for (JsonElement e : byCity(data("enquetes.json"), city)) {
			JsonObject s = e.getAsJsonObject().deepCopy();
			s.remove("respostas");
			if (!done.contains(str(s, "ID")))
				out.add(s);
		}
		return out;
	}

	static JsonElement answers(String question) throws IOException {
		for (JsonElement e : data("enquetes.json").getAsJsonArray()) {
			if (!str(e.getAsJsonObject(), "ID").equals(question))
				continue;
			JsonArray out = new JsonArray();
			for (JsonElement a : e.getAsJsonObject().getAsJsonArray("respostas")) {
				JsonObject r = a.getAsJsonObject().deepCopy();
				r.addProperty("IDEnquete", question);
				out.add(r);
			}
			return out;
		}
		return null;
	}

	static JsonObject answer(String answerId, String user) throws IOException {
		for (JsonElement e : data("enquetes.json").getAsJsonArray())
			for (JsonElement a : e.getAsJsonObject().getAsJsonArray("respostas"))
				if (str(a.getAsJsonObject(), "ID").equals(answerId)) {
					answered.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet()).add(str(e.getAsJsonObject(), "ID"));
					return status("ok", null);
				}
		return status("erro", "Resposta inválida.");
	}

	/** The holder's cards, or one card's statement over the asked period. */
	static JsonElement card(boolean statement, JsonObject dados) throws IOException {
		JsonObject holder = null;
		for (JsonElement e : data("cartoes.json").getAsJsonArray()) {
			JsonObject h = e.getAsJsonObject();
			if (str(h, "login").equals(str(dados, "login")) && str(h, "password").equals(str(dados, "password"))
					&& str(h, "cpf").equals(str(dados, "cpf").replaceAll("\\D", "")))
				holder = h;
		}
		if (holder == null)
			return status("erro", "Login, CPF ou senha inválidos.");
		JsonArray out = new JsonArray();
		for (JsonElement e : holder.getAsJsonArray("cartoes")) {
			JsonObject c = e.getAsJsonObject().deepCopy();
			JsonElement extrato = c.remove("extrato");
			if (!statement) {
				out.add(c);
			} else if (str(c, "Numero").equals(str(dados, "cartao"))) {
				if (extrato.isJsonPrimitive())
					return extrato;
				LocalDate today = LocalDate.now(), from, to = today;
				String tipo = str(dados, "tipo");
				if (tipo.matches("\\d+D")) {
					from = today.minusDays(Integer.parseInt(tipo.substring(0, tipo.length() - 1)));
				} else if (tipo.equals("D") || tipo.equals("M")) {
					from = LocalDate.parse(str(dados, "periodoinicial"), DIA);
					to = LocalDate.parse(str(dados, "periodofinal"), DIA);
					if (tipo.equals("M")) {
						from = from.withDayOfMonth(1);
						to = YearMonth.from(to).atEndOfMonth();
					}
				} else {
					return status("erro", "Período inválido.");
				}
				for (JsonElement t : extrato.getAsJsonArray()) {
					JsonObject tr = t.getAsJsonObject();
					LocalDate day = today.plusDays(tr.get("dia").getAsInt());
					if (day.isBefore(from) || day.isAfter(to))
						continue;
					JsonObject item = new JsonObject();
					item.addProperty("DataTransacao", day.atTime(LocalTime.parse(str(tr, "hora"))).format(EXTRATO));
					item.addProperty("Estabelecimento", str(tr, "Estabelecimento"));
					item.addProperty("Valor", str(tr, "Valor"));
					out.add(item);
				}
				return out;
			}
		}
		return statement ? status("erro", "Cartão não encontrado.") : out;
	}

	/** Places autocomplete by the typed text, or a place's details by its reference. */
	static JsonObject places(Map<String, String> q) throws IOException {
		// Any API key in the query is ignored here, whereas Google's Places web service answers
		// REQUEST_DENIED to a request without a valid key.
		JsonObject out = new JsonObject();
		JsonArray predictions = new JsonArray();
		String input = q.containsKey("input") ? plain(q.get("input")) : null;
		for (JsonElement e : data("lugares.json").getAsJsonArray()) {
			JsonObject p = e.getAsJsonObject();
			if (input != null && plain(str(p, "description")).contains(input)) {
				JsonObject pr = new JsonObject();
				pr.addProperty("description", str(p, "description"));
				pr.addProperty("reference", str(p, "reference"));
				predictions.add(pr);
			} else if (input == null && str(p, "reference").equals(q.get("reference"))) {
				JsonObject location = new JsonObject(), geometry = new JsonObject(), result = new JsonObject();
				location.add("lat", p.get("lat"));
				location.add("lng", p.get("lng"));
				geometry.add("location", location);
				result.addProperty("formatted_address", str(p, "description"));
				result.add("geometry", geometry);
				out.add("result", result);
			}
		}
		if (input != null)
			out.add("predictions", predictions);
		out.addProperty("status", input != null && predictions.size() > 0 || out.has("result") ? "OK" : "ZERO_RESULTS");
		return out;
	}

	static JsonArray byCity(JsonElement list, String city) {
		JsonArray out = new JsonArray();
		for (JsonElement e : list.getAsJsonArray())
			if (str(e.getAsJsonObject(), "IDCidade").equalsIgnoreCase(city))
				out.add(e);
		return out;
	}

	static JsonObject status(String status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		if (message != null)
			o.addProperty("message", message);
		return o;
	}

	static JsonElement data(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
	}

	static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	static String plain(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null || raw.isEmpty() || raw.startsWith("{"))
			return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
