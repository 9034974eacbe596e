package WelneTo;

import java.io.File;

/** A folder on disk. */
class Folder extends File {
	Folder(String path) {
		super(path);
	}
}
