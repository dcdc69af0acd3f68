package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AppConfig {
 
    public static String lastKey = "";
    
    public static String getLastValue() {
		return lastValue;
	}

	public static String lastValue = "";
	
	public Context context = null;
 
	public static int version;
	public static String format = "xml";
	public static AppConfig instance;

	/**
	 * Uses the default locale, so 3.5 prints as "3,50" where a comma is the decimal separator.
	 */
	public static String formatMoney(double e) {
		return String.format("%.2f", e);
	}

	public static void saveKey3(String value, Context context) {
		SharedPreferences settings = context.getSharedPreferences("iTaxi", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit(); 
		
		editor.putString("KEY3", value);
		
		editor.apply();
		editor.commit();
	}

	/**
	 * The service address as written, or, when the "ServerHost" setting (host:port, default
	 * preferences) is set, the same path on that host over plain HTTP.
	 */
	public static String serviceUrl(Context context, String url) {
		String host = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("ServerHost", "");
		return host.equals("") ? url : url.replaceFirst("^https?://[^/]+", "http://" + host);
	}

	/**
	 * Escapes only for the active format. In XML, '&' is replaced first so later entities are not
	 * escaped twice, e.g. "a<b" becomes "a&lt;b". Any other format returns the text unchanged.
	 */
	public static String escapeForFormat(String text) {
		if(format.equals("xml")) {
			text = text.replace("&", "&amp;");
			text = text.replace("<", "&lt;");
			text = text.replace(">", "&gt;");
			text = text.replace("\"", "&quot;");
			text = text.replace("'", "&apos;");
		}
		if(format.equals("json")) {
			text = text.replace("\\", "\\\\");
			text = text.replace("\"", "\\\"");
			text = text.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\\r\\n");
		}
		return text;
	}

	/**
	 * Returns true if any character differs from the first, e.g. "aab" is true and "aaa" is false.
	 * Null and "" both give false.
	 */
	public final Boolean hasMixedChars(String hex) {
		if (TextUtils.isEmpty(hex))
	        return false;

	    char lastChar = hex.charAt(0);
	    for (int index = 1; index < hex.length(); index++) {
	        if (lastChar != hex.charAt(index))
	            return true;
	    }

	    return false;
	}
    
}
