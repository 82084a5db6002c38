/*
 * Sends requests to the server and turns each reply body into a JSONObject. callFunction builds
 * the URL from BASE_URL plus the function name through UtilFunctions.serverUrl, and adds a session
 * path segment when the map holds a Session key. It then either POSTs the map as a form or appends
 * it as a query string. Both paths read the whole response with a Scanner and parse it. Any
 * failure inside callFunction yields an object whose ERR is the string "-1".
 */
package com.torvonor.littlecaesars;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
	// Server configuration goes here
	private final static String BASE_URL_PROD  = "https://api.rewards-service.example/api2/user/";
	private final static String BASE_URL_DEBUG = "https://qa.api.rewards-service.example/api2/user/";
	
	/**
	 * Every URL that callFunction builds starts from this constant.
	 */
	private final static String BASE_URL = BASE_URL_PROD;

	
	private static String loadStringFromURL(String urlStr) throws MalformedURLException, IOException{
        InputStream is = UtilFunctions.fetch(urlStr);
        Scanner scanner = new Scanner(is);
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // stream as one token. An empty body makes next() throw NoSuchElementException.
        String output   = scanner.useDelimiter("\\A").next();
        scanner.close();

        return output;
	}
    /**
     * Reads through UtilFunctions.fetchSSL instead of fetch. A malformed body yields an empty
     * JSONObject, while IO errors propagate to the caller.
     */
    public static JSONObject loadJSONFromURL(String urlStr) throws MalformedURLException, IOException{
        InputStream is = UtilFunctions.fetchSSL(urlStr);
        String jsonStr = new Scanner(is).useDelimiter("\\A").next();

        UtilFunctions.logIfDebug("JSON", "URL: " + urlStr);
        UtilFunctions.logIfDebug("JSON", "JSON string: " + jsonStr);

        JSONObject json;
        try{
            json = new JSONObject(jsonStr);
        }
        catch(org.json.JSONException ex){
            ex.printStackTrace();

            json = new JSONObject();
        }

        return json;
    }

	// For POST
	private static String loadStringFromURL(String urlString, Map<String, String> param) throws MalformedURLException, IOException{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(urlString);

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String key : param.keySet()) {
			pairs.add(new BasicNameValuePair(key, param.get(key))); 
			UtilFunctions.logIfDebug("JSON", " " + key + " : " + param.get(key));
		}
		// Every key, Session included, goes into the UTF-8 form body, whereas the GET branch drops
		// Session.
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		HttpResponse response = httpClient.execute(post);

		InputStream is  = response.getEntity().getContent();
		Scanner scanner = new Scanner(is);
	    String output   = scanner.useDelimiter("\\A").next();
	    scanner.close();

		return output;
	}

	/**
	 * Two-argument form always issues a GET.
	 */
	public static JSONObject callFunction(String functionName, Map<String, String> param){
		return callFunction(functionName, param, false);
	}
	
	// Call functions
	public static JSONObject callFunction(String functionName, Map<String, String> param, boolean isPost){

		String urlStr = UtilFunctions.serverUrl(BASE_URL + functionName);

		JSONObject json = null;
        String jsonStr  = "";
		try {
            // Only the presence of the "Session" key matters. The path uses
            // TorvoNorApplicationClass.mSession, not the map value, e.g. BASE_URL + "LocateMe/"
            // + mSession.
            if(param.containsKey("Session")){
                urlStr += "/" + TorvoNorApplicationClass.mSession;
            }

            if(isPost){
                jsonStr = loadStringFromURL(urlStr, param);
            }
            else {

                // The query follows the optional session segment. For example, {Session, lat=1.5}
                // gives BASE_URL + "LocateMe/" + session + "?lat=1.5". If Session was the only
                // key, the URL ends in a bare "?".
                urlStr += "?";
                List<NameValuePair> getParams = new LinkedList<NameValuePair>();


                for (String key : param.keySet()) {
                    if(key.equals("Session")){
                        continue;
                    }

                    getParams.add(new BasicNameValuePair(key, param.get(key)));
                }
                urlStr += URLEncodedUtils.format(getParams, "utf-8");

                jsonStr = loadStringFromURL(urlStr);
            }


			UtilFunctions.logIfDebug("JSON", "URL: " + urlStr);
            UtilFunctions.logIfDebug("JSON", "JSON string: " + jsonStr);

            json = new JSONObject(jsonStr);
		} catch (Exception e) {
			// Network, Scanner and JSON parse failures all land here. Callers then see ERR as
			// "-1", which is distinct from the "0" success code that LocateMeThread checks.
			UtilFunctions.logIfDebug("JSON", "got exception!!! URL: " + urlStr);
			e.printStackTrace();
			json = new JSONObject();
			try {
				json.put("ERR", "-1");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return json;
	}
}
