package WelneTo;

/** The OAuth state of one request: its token and the store it was read from. */
public class OAuthRequest {
	private final String token;
	private DataStore dataStore;

	private OAuthRequest(String token) {
		this.token = token;
	}

	public static OAuthRequest create(ConnectionSettings settings) throws ODataException {
		return new OAuthRequest(settings.getValue("token"));
	}

	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	public String getToken() {
		return token;
	}
}
