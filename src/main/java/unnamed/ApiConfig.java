package unnamed;

/** Where the HTTP API lives: operations are POSTed to serverUrl + op. */
public class ApiConfig {

	public static String serverUrl;
}
