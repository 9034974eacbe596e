package WelneTo;

import java.util.zip.CRC32;

/** The CRC-32 of the bytes written so far. */
class RunningChecksum extends CRC32 {
}
