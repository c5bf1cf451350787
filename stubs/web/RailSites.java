// Stand-in for the three web sites the app reads, which can't be reached here: runningstatus.in
// (train suggestions, running status), erail.in (routes, fares, trains between stations) and
// www.railyatri.in (PNR status). Every page is computed from rail-data.txt beside this file.
// Run from the project's root: java stubs/web/RailSites.java   (listens on 127.0.0.1 port 80;
// stubs/web/hosts points the three names at this machine).
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RailSites {

	static class Stop {
		String code, arr, dep;
		int day, km;
	}

	static class Train {
		// erail.in: "route" lists it with its route page, "search" only in its searches, "none" not at all
		String no, name, classes, erail;
		List<DayOfWeek> runs = new ArrayList<>();
		List<Stop> stops = new ArrayList<>();

		boolean runsOn(LocalDate start) {
			return runs.contains(start.getDayOfWeek());
		}

		int indexOf(String code) {
			for (int i = 0; i < stops.size(); i++) {
				if (stops.get(i).code.equals(code)) {
					return i;
				}
			}
			return -1;
		}
	}

	static final Map<String, String> stations = new LinkedHashMap<>();
	static final Map<String, double[]> fares = new LinkedHashMap<>();
	static final Map<String, Train> trains = new LinkedHashMap<>();
	// train and days back -> stop code -> {actual arrival, actual departure}
	static final Map<String, Map<String, String[]>> reports = new HashMap<>();
	static final Map<String, String[]> bookings = new HashMap<>();
	static final Map<String, List<String[]>> passengers = new HashMap<>();

	static final Pattern STATUS = Pattern.compile("/status/(\\w+)-(today|yesterday|on-\\d{8})");
	static final Pattern ROUTE = Pattern.compile("/(\\w+)/route");
	static final Pattern BETWEEN = Pattern.compile("/([a-z.-]+)-to-([a-z.-]+)");
	static final Pattern PNR = Pattern.compile("/pnr-status/(\\w+)");
	static final DateTimeFormatter RUN_DATE = DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.ENGLISH);

	private static HttpServer server;
	/** Requests answered so far. */
	public static volatile int served;

	public static void main(String[] args) throws IOException {
		start();
	}

	/** Loads the data and starts serving, once; when the port is taken, the stand-in already up serves. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		if (trains.isEmpty()) {
			load();
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", RailSites::handle);
		server.start();
	}

	/** Stops serving, as when the sites can't be reached; start() serves again. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	static void load() throws IOException {
		Train train = null;
		String pnr = null;
		for (String line : Files.readAllLines(Paths.get("stubs/web/rail-data.txt"))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String kind = line.substring(0, line.indexOf(' '));
			String[] f = line.substring(kind.length() + 1).split(" \\| ");
			switch (kind) {
			case "station":
				stations.put(f[0], f[1]);
				break;
			case "fare":
				fares.put(f[0], new double[] { Double.parseDouble(f[1]), Double.parseDouble(f[2]) });
				break;
			case "train":
				train = new Train();
				train.no = f[0];
				train.name = f[1];
				for (String day : f[2].split(" ")) {
					for (DayOfWeek d : DayOfWeek.values()) {
						if (d.getDisplayName(TextStyle.SHORT, Locale.ENGLISH).equals(day)) {
							train.runs.add(d);
						}
					}
				}
				train.classes = f[3];
				train.erail = f[4];
				trains.put(train.no, train);
				break;
			case "stop":
				Stop stop = new Stop();
				stop.code = f[0];
				stop.day = Integer.parseInt(f[1]);
				stop.km = Integer.parseInt(f[2]);
				stop.arr = f[3];
				stop.dep = f[4];
				train.stops.add(stop);
				break;
			case "report":
				reports.computeIfAbsent(f[0] + "/" + f[1], k -> new HashMap<>()).put(f[2], new String[] { f[3], f[4] });
				break;
			case "booking":
				pnr = f[0];
				bookings.put(pnr, f);
				passengers.put(pnr, new ArrayList<>());
				break;
			case "passenger":
				passengers.get(pnr).add(f);
				break;
			default:
				throw new IOException("Unknown line: " + line);
			}
		}
	}

	static void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		boolean post = exchange.getRequestMethod().equals("POST");
		Matcher m;
		String body = null;
		if (path.equals("/trainsuggest.php")) {
			body = suggest(query.getOrDefault("q", ""));
		} else if ((m = STATUS.matcher(path)).matches()) {
			body = status(m.group(1), m.group(2));
		} else if ((m = ROUTE.matcher(path)).matches()) {
			body = route(m.group(1));
		} else if (path.equals("/data.aspx") && "GetTrainFare".equals(query.get("Action"))) {
			body = fare(query.get("train"), query.get("from"), query.get("to"));
		} else if (post && (m = PNR.matcher(path)).matches()) {
			body = pnr(m.group(1));
		} else if (post && (m = BETWEEN.matcher(path)).matches()) {
			body = between(m.group(1), m.group(2), query.get("sclass"),
					LocalDate.parse(query.get("rundate"), RUN_DATE));
		}
		byte[] out = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
		served++;
	}

	/** One "NUMBER-Name" line per train whose number or name holds every word of the query. */
	static String suggest(String q) {
		StringBuilder out = new StringBuilder();
		for (Train t : trains.values()) {
			String line = t.no + "-" + t.name;
			boolean all = true;
			for (String word : q.trim().split("[+ ]+")) {
				all &= line.toLowerCase().contains(word.toLowerCase());
			}
			if (all) {
				out.append(line).append("\n");
			}
		}
		return out.toString();
	}

	/**
	 * The run that started on the given day: reported stops, then the others expected with the latest delay.
	 * A train the site doesn't know has no page.
	 */
	static String status(String no, String when) {
		LocalDate today = LocalDate.now();
		LocalDate start = when.equals("today") ? today
				: when.equals("yesterday") ? today.minusDays(1)
						: LocalDate.parse(when.substring(3), DateTimeFormatter.BASIC_ISO_DATE);
		Train t = trains.get(no);
		if (t == null) {
			return null;
		}
		StringBuilder rows = new StringBuilder(
				"<tr><th>Station</th><th>Day</th><th>Sch Arr</th><th>Sch Dep</th><th>Actual / Expected</th></tr>\n");
		String update = "Train " + no + " does not run on " + start;
		if (t.runsOn(start)) {
			Map<String, String[]> seen = reports.getOrDefault(no + "/" + ChronoUnit.DAYS.between(start, today),
					Map.of());
			int delay = 0;
			update = "Yet to start from " + label(t.stops.get(0).code);
			for (int i = 0; i < t.stops.size(); i++) {
				Stop s = t.stops.get(i);
				boolean first = i == 0, last = i == t.stops.size() - 1;
				String[] actual = seen.get(s.code);
				String position;
				if (actual != null) {
					// a departure of "-": the train stands at the stop
					boolean arrived = last || actual[1].equals("-");
					position = first ? "Source/" + actual[1] : last ? actual[0] + "/Destination" : actual[0] + "/" + actual[1];
					delay = arrived ? minutes(actual[0]) - minutes(s.arr) : minutes(actual[1]) - minutes(s.dep);
					delay = Math.floorMod(delay + 720, 1440) - 720;
					update = (arrived ? "Arrived at " + label(s.code) + " at " + actual[0]
							: "Departed from " + label(s.code) + " at " + actual[1]);
				} else {
					position = "E.T.A Arr: " + (first ? "-" : shift(s.arr, delay)) + " / Dep: "
							+ (last ? "-" : shift(s.dep, delay));
				}
				rows.append(row("td", label(s.code), "Day " + s.day, first ? "Source" : s.arr,
						last ? "Destination" : s.dep, position));
			}
		}
		rows.append("<tr><th colspan=\"5\">").append(update).append("</th></tr>\n");
		return page(t.no + " " + t.name + " Running Status", "<table>\n" + rows + "</table>");
	}

	/** The route site's schedule: a table of stops, then a table giving the running days. */
	static String route(String no) {
		Train t = trains.get(no);
		if (t == null || !t.erail.equals("route")) {
			return page("Train not found", "<p>No train " + no + " in our records.</p>");
		}
		StringBuilder rows = new StringBuilder(row("th", "#", "Station", "Code", "Day", "Km", "Arrival", "Departure"));
		for (int i = 0; i < t.stops.size(); i++) {
			Stop s = t.stops.get(i);
			rows.append(row("td", String.valueOf(i + 1), stations.get(s.code), s.code, String.valueOf(s.day),
					String.valueOf(s.km), s.arr, s.dep));
		}
		return page(t.no + " " + t.name + " Route", "<table>\n" + rows + "</table>\n<table>\n"
				+ row("td", "Runs on: " + days(t)) + "</table>");
	}

	/** One adult's fare in each class of the train, for the distance between the two stops. */
	static String fare(String no, String from, String to) {
		Train t = trains.get(no);
		boolean known = t != null && t.erail.equals("route");
		int a = known ? t.indexOf(from) : -1, b = known ? t.indexOf(to) : -1;
		int km = a < 0 || b < 0 ? 0 : Math.abs(t.stops.get(b).km - t.stops.get(a).km);
		StringBuilder rows = new StringBuilder(row("th", "Class", "Distance", "Base fare", "Reservation", "Total"));
		if (km > 0) {
			for (String c : t.classes.split(" ")) {
				long base = Math.round(km * fares.get(c)[0]);
				long reservation = (long) fares.get(c)[1];
				rows.append(row("td", c, km + " km", String.valueOf(base), String.valueOf(reservation),
						String.valueOf(base + reservation)));
			}
		}
		return page("Fare", "<table>\n" + row("td", "Train", no, "From", from, "To", to, "Distance", km + " km")
				+ "</table>\n<table>\n" + rows + "</table>");
	}

	/**
	 * Trains from one station to the other: first those that run on that date in that class, then,
	 * under a heading, the others, each train as one row of cells and two rows of details.
	 */
	static String between(String fromSlug, String toSlug, String cls, LocalDate date) {
		String from = codeOf(fromSlug), to = codeOf(toSlug);
		if (from == null || to == null) {
			return page("Trains", "<p>Unknown station.</p>");
		}
		StringBuilder running = new StringBuilder(), others = new StringBuilder();
		int count = 0;
		for (Train t : trains.values()) {
			int a = t.indexOf(from), b = t.indexOf(to);
			if (t.erail.equals("none") || a < 0 || b <= a) {
				continue;
			}
			Stop s = t.stops.get(a), e = t.stops.get(b);
			boolean runs = t.runsOn(date.minusDays(s.day - 1)) && (" " + t.classes + " ").contains(" " + cls + " ");
			(runs ? running : others).append(row("td", String.valueOf(++count), (e.km - s.km) + " km",
					"Day " + s.day, String.valueOf(b - a), t.stops.get(0).code,
					t.stops.get(t.stops.size() - 1).code, t.classes, t.no, t.name, from, to, s.dep, e.arr))
					.append(row("td", "Runs on: " + days(t))).append(row("td", "Classes: " + t.classes));
		}
		StringBuilder rows = new StringBuilder(row("th", "#", "Distance", "Day", "Stops", "Origin", "End",
				"Classes", "Number", "Name", "From", "To", "Departs", "Arrives")).append(running);
		if (running.length() == 0) {
			rows.append(row("td", "No direct trains in " + cls + " on " + date.format(RUN_DATE)));
		}
		if (others.length() > 0 || running.length() > 0) {
			rows.append(row("td", "")).append(row("th", "Other trains between " + label(from) + " and " + label(to)))
					.append(others);
		}
		return page("Trains between " + label(from) + " and " + label(to),
				"<table>\n" + row("td", "From", label(from), "To", label(to), "Class", cls, "Date",
						date.format(RUN_DATE)) + "</table>\n<table>\n" + rows + "</table>");
	}

	/** A booking: the train line, the journey details and one list item per passenger, in the third list. */
	static String pnr(String pnr) {
		String lists = "<ul><li>Home</li><li>Trains</li></ul>\n<ul><li>PNR Status</li></ul>\n";
		String[] b = bookings.get(pnr);
		if (b != null) {
			Train t = trains.get(b[1]);
			StringBuilder items = new StringBuilder("<ul>\n<li class=\"schedule\">" + t.no + " " + t.name + ", "
					+ label(b[3]) + " to " + label(b[4]) + ", " + b[2] + "</li>\n");
			items.append("<li class=\"schedule\"><div>PNR ").append(pnr).append("</div><div>From : ")
					.append(label(b[3])).append("</div><div>To : ").append(label(b[4]))
					.append("</div><div>Journey Date : ").append(b[2]).append("</div><div>Class : ").append(b[5])
					.append("</div><div>Chart : ").append(b[6]).append("</div></li>\n");
			int n = 0;
			for (String[] p : passengers.get(pnr)) {
				items.append("<li class=\"schedule\"><div>Passenger ").append(++n).append("</div><div>")
						.append(b[5]).append("</div><div><span>").append(p[0]).append("</span><span>").append(p[1])
						.append("</span><span>").append(p[2]).append("</span></div></li>\n");
			}
			lists += items + "</ul>\n";
		}
		return page("PNR " + pnr, lists);
	}

	static String page(String title, String body) {
		return "<html>\n<head><title>" + title + "</title></head>\n<body>\n" + body + "\n</body>\n</html>\n";
	}

	static String row(String tag, String... cells) {
		StringBuilder out = new StringBuilder("<tr>");
		for (String cell : cells) {
			out.append('<').append(tag).append('>').append(cell).append("</").append(tag).append('>');
		}
		return out.append("</tr>\n").toString();
	}

	static String label(String code) {
		return stations.get(code) + " (" + code + ")";
	}

	/** The station whose name the app turned into this slug: trimmed, spaces to hyphens, lower case. */
	static String codeOf(String slug) {
		for (Map.Entry<String, String> s : stations.entrySet()) {
			if (s.getValue().trim().replace(" ", "-").toLowerCase().equals(slug)) {
				return s.getKey();
			}
		}
		return null;
	}

	static String days(Train t) {
		StringBuilder out = new StringBuilder();
		for (DayOfWeek d : t.runs) {
			out.append(out.length() == 0 ? "" : " ").append(d.getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
		}
		return out.toString();
	}

	static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	static String shift(String hhmm, int delay) {
		int m = Math.floorMod(minutes(hhmm) + delay, 1440);
		return String.format("%02d:%02d", m / 60, m % 60);
	}
}
