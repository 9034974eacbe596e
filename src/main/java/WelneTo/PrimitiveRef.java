package WelneTo;

/** An enum type of the service: a property of it is one column of the enum's values. */
public class PrimitiveRef extends ComplexTypeDef {
}
