package WelneTo;

/** A set of Attributes: signed attributes [0], unsigned [1], or a plain SET. */
class AttributeTable extends ElementSequence {
	AttributeTable() {
	}

	AttributeTable(int tag, boolean present) {
		super(tag, present);
	}

	boolean contains(String oid) {
		return find(oid) != null;
	}

	Attribute getOrCreate(String oid) {
		Attribute a = find(oid);
		if (a == null) {
			a = new Attribute();
			a.type.value = oid;
			add(a);
		}
		return a;
	}

	/** Puts the attributes in DER order (by their encodings), the order in which the SET is written. */
	void rebuild() {
		elements.sort((a, b) -> java.util.Arrays.compareUnsigned(a.encode(), b.encode()));
	}

	private Attribute find(String oid) {
		for (PublicKeyInfo e : elements)
			if (e instanceof Attribute && oid.equals(((Attribute) e).type.value))
				return (Attribute) e;
		return null;
	}
}
