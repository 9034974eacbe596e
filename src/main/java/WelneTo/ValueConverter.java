package WelneTo;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

/**
 * Converts a value given as text to the raw form of its column's type: a number (DECIMAL, DOUBLE, FLOAT) read in the
 * connection's locale without its prefix and suffix, a date, time or timestamp read as ISO (yyyy-MM-dd, HH:mm[:ss],
 * with T or a space between them and an optional offset) or as M/d/yyyy.
 */
class ValueConverter {
	private static final DateTimeFormatter TEXT = new DateTimeFormatterBuilder().appendPattern("[yyyy-MM-dd][M/d/yyyy]['T'][' '][HH:mm[:ss]][XXX]")
			.toFormatter();
	private final ConverterOptions numberOptions;
	private final int type;

	ValueConverter(ConverterOptions numberOptions, ConverterOptions dateOptions, ConverterOptions timeOptions, int type, int size) {
		this.numberOptions = numberOptions;
		this.type = type;
	}

	/** A number literal: a number as it is written, or a date or time read as text. */
	String convertNumber(String text) throws ODataException {
		return isNumber() ? new BigDecimal(text).toPlainString() : convertText(text);
	}

	String convertText(String text) throws ODataException {
		String s = text.trim();
		if (isNumber()) {
			s = StringUtils.isBlank(numberOptions.prefix) || !s.startsWith(numberOptions.prefix) ? s : s.substring(numberOptions.prefix.length()).trim();
			s = StringUtils.isBlank(numberOptions.suffix) || !s.endsWith(numberOptions.suffix) ? s : s.substring(0, s.length() - numberOptions.suffix.length()).trim();
			DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(numberOptions.getLocale());
			format.setParseBigDecimal(true);
			ParsePosition position = new ParsePosition(0);
			Number number = format.parse(s, position);
			if (number == null || position.getIndex() < s.length()) {
				throw QueryException.create(393218, "The value [{0}] is not a number.", text);
			}
			return ((BigDecimal) number).toPlainString();
		}
		TemporalAccessor value;
		try {
			value = TEXT.parse(s);
		} catch (RuntimeException e) {
			throw QueryException.create(393218, "The value [{0}] is not a date or time.", text);
		}
		LocalDate date = value.query(TemporalQueries.localDate());
		LocalTime time = value.query(TemporalQueries.localTime());
		ZoneOffset offset = value.query(TemporalQueries.offset());
		if (type == Types.TIME || date == null) {
			return time == null ? s : DateTimeFormatter.ISO_LOCAL_TIME.format(time);
		}
		return type == Types.DATE ? date.toString()
				: date + "T" + DateTimeFormatter.ISO_LOCAL_TIME.format(time == null ? LocalTime.MIDNIGHT : time) + (offset == null ? "Z" : offset.getId());
	}

	private boolean isNumber() {
		return type == Types.DECIMAL || type == Types.DOUBLE || type == Types.FLOAT;
	}
}
