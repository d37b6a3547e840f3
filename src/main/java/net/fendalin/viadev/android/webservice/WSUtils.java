/*
 * Static HTTP helpers for the web service. Each of the three request methods, a JSON-body POST, a
 * form POST and a GET, creates a new DefaultHttpClient, attaches credentials when they are given
 * and executes the request. Each then reads the body through getResponseBody and parses it as a
 * JSONObject. They return null when the reply has no entity, and after logging a JSONException or
 * IOException.
 */
package net.fendalin.viadev.android.webservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WSUtils {
	
	/**
	 * Returns the contents of the body of an HTTP response as a String.
	 * @param response
	 * @return
	 * @throws IOException 
	 */
	public static String getResponseBody(HttpResponse response) throws IOException {
		// Passing a null response is a caller error, reported unchecked rather than as an
		// IOException.
		if(response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		
		HttpEntity entity = response.getEntity();
		if(entity != null) {
			    // The stream is decoded with the platform default charset.
			    BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
			    StringBuilder sb = new StringBuilder();
			    String line;

			    while ((line = in.readLine()) != null) {
			        // readLine strips line terminators and a "\n" is added after each line, so
			        // "a\r\nb" comes back as "a\nb\n".
			        sb.append(line + "\n");
			    }

			    in.close();
			    return sb.toString();
			} else {
				// Callers check for an entity before calling, so they never reach this null.
				return null;
			}
	}
	
	public static JSONObject postJsonObject(String url, JSONObject jsonObject, Credentials credentials) {
		
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			HttpEntity entity = new StringEntity(jsonObject.toString());
			httpPost.setEntity(entity);
			
			authenticate(client, credentials);
			
			HttpResponse response = client.execute(httpPost);
			if (response != null && response.getEntity() != null) {
				String content = getResponseBody(response);
				// A body that is not a JSON object throws JSONException, which turns into a null
				// return.
				return new JSONObject(content);
			}
		} catch (JSONException e) {
            Log.e("UwnNotifier", "Error parsing JSON response", e);
        } catch (IOException e) {
            Log.e("UwnNotifier", "Error communicating with web service", e);
        }
		return null;
	}
	
	public static JSONObject makeJsonRequest(String url, List<NameValuePair> requestParameters, Credentials credentials) {
		JSONObject jsonResponse = null;
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
		    // UnsupportedEncodingException is an IOException, so an encoding failure is logged and
		    // gives null.
		    HttpEntity entity = new UrlEncodedFormEntity(requestParameters);
		    httpPost.setEntity(entity);
		    
		    authenticate(client, credentials);

		    HttpResponse response = client.execute(httpPost);
		    if (response != null && response.getEntity() != null) {
		    	String content = getResponseBody(response);
		    	jsonResponse = new JSONObject(content);
		    }
		    
		} catch (JSONException e) {
            Log.e("UwnNotifier", "Error parsing JSON response", e);
        } catch (IOException e) {
            Log.e("UwnNotifier", "Error communicating with web service", e);
        }
		
		return jsonResponse;
	}

	private static void authenticate(DefaultHttpClient client, Credentials credentials) {
		if (credentials != null) {
			// Credentials apply only to this one host on port 80, so requests to any other host or
			// port are sent without them.
			client.getCredentialsProvider().setCredentials(new AuthScope("json-sandbox.example", 80), credentials);
		}
	}
	
	public static JSONObject doRestGetRequest(String url, Credentials credentials) {
		JSONObject jsonResponse = null;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			// Credentials are registered before execute, so they are available if the server
			// challenges the request.
			authenticate(client, credentials);
		    HttpResponse response = client.execute(httpGet);
		    if (response != null && response.getEntity() != null) {
		    	String content = getResponseBody(response);
		    	jsonResponse = new JSONObject(content);
		    }
		    
		} catch (JSONException e) {
            Log.e("UwnNotifier", "Error parsing JSON response", e);
        } catch (IOException e) {
            Log.e("UwnNotifier", "Error communicating with web service", e);
        }
		
		return jsonResponse;
	}
}
