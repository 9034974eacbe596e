package WelneTo;

/** An enumeration or a type definition: a named type that holds a single value. */
public class SimpleType extends StructType {
}
