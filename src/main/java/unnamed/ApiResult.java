package unnamed;

import org.json.JSONObject;

/** The API's answer envelope {"success", "status", "errorCode", "message", "data"}. */
public class ApiResult {

	protected final JSONObject json;

	public ApiResult(JSONObject json) {
		this.json = json != null ? json : new JSONObject();
	}

	public boolean isSuccess() { return json.optBoolean("success"); }

	/** 0 when the answer has none. */
	public Integer getStatus() { return json.optInt("status"); }

	/** 0 when the answer has none. */
	public Integer getErrorCode() { return json.optInt("errorCode"); }

	public String getMessage() { return json.optString("message", null); }

	public String getData() { return json.optString("data", null); }

	public JSONObject getJson() { return json; }
}
