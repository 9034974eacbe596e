package WelneTo;

import java.security.SecureRandom;

/** The random source of content keys and IVs. */
class ByteAccumulator extends SecureRandom {
}
