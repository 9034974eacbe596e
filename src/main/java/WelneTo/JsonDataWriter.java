package WelneTo;

/** A response writer that writes JSON. */
public interface JsonDataWriter {
}
