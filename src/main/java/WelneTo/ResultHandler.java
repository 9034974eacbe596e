package WelneTo;

import java.util.ArrayList;

/** Handles the settings collected from a run's requests. */
interface ResultHandler {
	void handle(ArrayList<ConnectionSettings> sources) throws RequestException;
}
