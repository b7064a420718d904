package unnamed;

import org.json.JSONObject;

/** The API's answer envelope {"success", "status", "errorCode", "message", "data"}. */
public class ApiResult {

	protected final JSONObject json;

	public ApiResult(JSONObject json) {
		this.json = json != null ? json : new JSONObject();
	}

	public boolean isSuccess() { return json.optBoolean("success"); }

	public Integer getStatus() { return json.has("status") ? json.optInt("status") : null; }

	public Integer getErrorCode() { return json.has("errorCode") ? json.optInt("errorCode") : null; }

	public String getMessage() { return json.optString("message", null); }

	public String getData() { return json.optString("data", null); }

	public JSONObject getJson() { return json; }
}
