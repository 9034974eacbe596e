package WelneTo;

/** The body format of OData v2 and v3. */
public class FormatV3 extends BodyFormat {
}
