package WelneTo;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date expression: now or today, then steps such as + 1d or - 2M (s, m, h, d, w, M for months, y). Evaluated against a
 * clock in a time zone (the clock's when none is given): today gives yyyy-MM-dd, now yyyy-MM-ddTHH:mm:ss.
 */
public class Expression {
	private static final Pattern STEP = Pattern.compile("\\s*([+-])\\s*(\\d+)\\s*([smhdwMy])");
	private static final ChronoUnit[] UNITS = { ChronoUnit.SECONDS, ChronoUnit.MINUTES, ChronoUnit.HOURS, ChronoUnit.DAYS, ChronoUnit.WEEKS, ChronoUnit.MONTHS, ChronoUnit.YEARS };
	private final String text;
	private final String timeZone;

	private Expression(String text, String timeZone) {
		this.text = text.trim();
		this.timeZone = timeZone;
	}

	static Expression parse(String text, ClockProvider clock, String timeZone) throws ODataException {
		Expression e = new Expression(text, timeZone);
		e.evaluate(clock);
		return e;
	}

	public String evaluate(ClockProvider clock) throws ODataException {
		boolean today = text.startsWith("today");
		if (!today && !text.startsWith("now")) {
			throw new ODataException("393218", "A date expression starts with now or today: " + text);
		}
		ZonedDateTime time = clock.time().withZoneSameInstant(timeZone == null ? clock.time().getZone() : ZoneId.of(timeZone));
		Matcher step = STEP.matcher(text).region(today ? 5 : 3, text.length());
		for (; step.lookingAt(); step.region(step.end(), text.length())) {
			long n = Long.parseLong(step.group(2)) * (step.group(1).equals("-") ? -1 : 1);
			time = time.plus(n, UNITS["smhdwMy".indexOf(step.group(3))]);
		}
		if (step.regionStart() < text.length()) {
			throw new ODataException("393218", "Could not read the date expression from: " + text.substring(step.regionStart()));
		}
		return today ? time.toLocalDate().toString() : java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(time);
	}
}
