/*
 * Builds one EDI segment in memory: setters grow the element list up to the position written, and
 * the optional schema supplies the tag and each element's definition. validate and
 * validateCrossFields report problems through an ErrorReporter. writeTo then writes the tag and
 * the elements with the given delimiters.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** A segment being written: its tag, its elements, and the schema it is checked against. */
public class Segment {
	private final List<Field> fields = new ArrayList<>();
	private String name = "";
	private String qualifier = "";
	private SegmentSchema schema;
	private int sequence;
	private boolean datatypeValidation;

	public int getFieldCount() {
		return fields.size();
	}

	/**
	 * Out-of-range positions give null rather than throwing, so getFieldValue returns an empty
	 * string for them.
	 */
	public Field getField(int index) {
		return index >= 0 && index < fields.size() ? fields.get(index) : null;
	}

	/** Makes the element at a position (and those before it). */
	public void addField(int index) {
		// Fills gaps too: setting position 3 on an empty segment creates elements 0 to 3, each
		// given its schema definition, which is null without a schema or past its end.
		while (fields.size() <= index)
			fields.add(new Field(getPosition(fields.size())));
	}

	public void setSchema(SegmentSchema schema) {
		this.schema = schema;
		// The tag is taken from the schema, replacing any name set earlier.
		name = schema.getTag();
	}

	public SegmentSchema getSchema() {
		return schema;
	}

	public ElementSchema getPosition(int index) {
		return schema == null ? null : schema.getElement(index);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public String getQualifier() {
		return qualifier;
	}

	public String getTag() {
		return name;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getFieldValue(int index) {
		Field f = getField(index);
		return f == null ? "" : f.getValue();
	}

	public void setFieldValue(int index, String value) {
		addField(index);
		fields.get(index).setValue(value);
	}

	public void setComponentValue(int index, int component, String value) {
		addField(index);
		fields.get(index).getComponents().at(component).setValue(value);
	}

	public void setSubComponentValue(int index, int component, int sub, String value) {
		addField(index);
		fields.get(index).getComponents().at(component).at(sub).setValue(value);
	}

	public void setDatatypeValidation(boolean enabled) {
		datatypeValidation = enabled;
	}

	/** Checks the elements against the schema: required ones (IK403 code 1), length (5), numeric type (6). */
	public void validate(ErrorReporter reporter, boolean all) {
		// Only elements that the schema defines are checked, with at most one error each: missing
		// before too long before non-numeric. The numeric test runs only with datatype validation
		// on, e.g. -12.5 passes while 1e3 and .5 fail.
		for (int i = 0; schema != null && i < schema.getElementCount(); i++) {
			ElementSchema e = schema.getElement(i);
			Field f = getField(i);
			String v = f == null ? "" : f.getValue();
			if (e.required && (f == null || f.isEmpty()))
				report(reporter, 40, "Required element " + e.getId() + " is missing", e, "1", i);
			else if (e.maxLength > 0 && v.length() > e.maxLength)
				report(reporter, 41, "Element " + e.getId() + " is longer than " + e.maxLength, e, "5", i);
			else if (datatypeValidation && e.numeric && !v.isEmpty() && !v.matches("-?[0-9]+(\\.[0-9]+)?"))
				report(reporter, 42, "Element " + e.getId() + " is not numeric", e, "6", i);
		}
	}

	/** Checks the paired elements of the schema (code 2: a conditional element is missing). */
	public void validateCrossFields(ErrorReporter reporter) {
		for (int[] p : schema == null ? List.<int[]>of() : schema.pairs) {
			// A pair errs when exactly one side is filled; the report points at the empty side,
			// and the message counts positions from 1.
			boolean a = getField(p[0]) != null && !getField(p[0]).isEmpty();
			boolean b = getField(p[1]) != null && !getField(p[1]).isEmpty();
			if (a != b)
				report(reporter, 43, "Elements " + (p[0] + 1) + " and " + (p[1] + 1) + " of " + name + " go together",
						schema.getElement(a ? p[1] : p[0]), "2", a ? p[1] : p[0]);
		}
	}

	private void report(ErrorReporter reporter, int code, String message, ElementSchema e, String x12Code, int position) {
		// The reporter gets the position 1-based, together with the segment sequence and tag; the
		// element id is passed in two arguments.
		reporter.reportErrorWithPosition(code, message, sequence, name, e.getId(), x12Code, e.getId(), position + 1, 0, 0);
	}

	/** Writes the segment; delimiterMode 1 is an HL7 header, whose first field is the encoding characters. */
	public void writeTo(Delimiters d, int delimiterMode, boolean includeEmpty, StringBuilder out) {
		// A segment without a tag writes nothing.
		if (name.isEmpty())
			return;
		int count = fields.size();
		// Unless includeEmpty is set, trailing empty elements are dropped, so elements A, empty,
		// empty write as TAG*A (with * as element delimiter) followed by the segment delimiter.
		while (!includeEmpty && count > 0 && fields.get(count - 1).isEmpty())
			count--;
		out.append(name);
		if (delimiterMode == 1)
			out.append(d.getElementDelimiter()).append(d.getComponentDelimiter()).append(d.getRepetitionChar())
					.append(d.getReleaseChar()).append(d.getSubComponentDelimiter());
		for (int i = 0; i < count; i++) {
			out.append(d.getElementDelimiter());
			fields.get(i).writeTo(d, out);
		}
		if (d.getSegmentDelimiter() != 0)
			out.append(d.getSegmentDelimiter());
	}
}
