package WelneTo;

/** The body format of OData v4. */
public class FormatV4 extends BodyFormat {
}
