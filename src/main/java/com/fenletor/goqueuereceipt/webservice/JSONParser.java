/*
 * Wraps HTTP calls to a web service and returns the reply body as text or as a parsed JSONObject.
 * The four instance methods each build a DefaultHttpClient with 6-second connect and read timeouts
 * and send a GET or a form-encoded POST. They turn transport failures into a WebServiceException
 * with a user-facing message, then read the body line by line into a string, which the JSON
 * variants parse. The client, response, stream, reader and last parsed text live in instance
 * fields, so concurrent calls on one instance would share them. The two static methods use
 * HttpURLConnection instead, to post a JSON body and read the reply.
 */
package com.fenletor.goqueuereceipt.webservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	/**
	 * Used by every method here as both the connect timeout and the read timeout, in milliseconds,
	 * so a server that sends nothing for 6000 ms ends the call.
	 */
	final static int REQUEST_TIMEOUT_ms = 6000;// 6 sec
	static String TAG = "JSONParser :: ";
	/**
	 * Per-call state kept on the instance: each request method overwrites these, and the finally
	 * blocks set httpResponse, httpPost and httpClient back to null after the body is read.
	 */
	DefaultHttpClient httpClient = null;
	HttpPost httpPost = null;
	HttpGet httpGet = null;
	HttpResponse httpResponse = null;
	BufferedReader reader = null;
	InputStream is = null;
	/**
	 * jObj and json hold the last parsed object and its text; the JSON methods return jObj, which
	 * the next successful parse replaces.
	 */
	JSONObject jObj = null;
	String json = "";

	public JSONParser() {
		
	}

	public String getStringFromUrlUsingGET(String url, List<NameValuePair> params) throws ConnectTimeoutException,
			SocketTimeoutException, UnsupportedEncodingException, ClientProtocolException, IOException, JSONException,
			Exception {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT_ms);
			// Set the timeout in milliseconds while waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, REQUEST_TIMEOUT_ms);
			httpClient = new DefaultHttpClient(httpParameters);
			httpGet = null;
			if (params != null) {// If ParametricGET, parameter is not empty
				String paramString = URLEncodedUtils.format(params, "utf-8");
				httpGet = new HttpGet(url + "&" + paramString);
				Log.d("FULL URL ==> ", url + "&" + paramString);

			} else {
				httpGet = new HttpGet(url);
				Log.d("FULL URL ==> ", httpGet.getURI().toString());
			}

			// execute blocks until the response headers arrive, so on Android this method has to
			// run off the main thread.
			httpResponse = httpClient.execute(httpGet);
			is = httpResponse.getEntity().getContent();
		} 
		catch (ConnectTimeoutException e) {
			// The timeout, encoding and protocol exceptions are all IOException subclasses, so
			// they must be caught before the IOException clause for their own messages to apply.
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Connection timeout, please try again later ! " + e.toString());
		} 
		catch (SocketTimeoutException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Network timeout, please try again later !" + e.toString());
		} 
		catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Server encoding error !" + e.toString());
		} 
		catch (ClientProtocolException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Client protocol error !" + e.toString());
		} 
		catch (IOException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Connection closed, please try again !" + e.toString());
		}
		catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			// Anything else ends here with its text in the message, for example a runtime
			// exception from HttpGet when the built string is not a valid URI.
			throw new WebServiceException("Error occurred [" + e.toString() + "]");
		}

		// The status is only logged, not checked, so the body of an error page is read and
		// returned just like a success.
		if (httpResponse != null) {
			Log.d(TAG, "" + httpResponse.getStatusLine());
		}

		if (is != null) {
			try {
				// The 8-char buffer only limits how much is read per refill, and readLine still
				// returns whole lines. Each line gets a '\n', so a body "ok" without a trailing
				// newline comes back as "ok\n", and CRLF endings become LF.
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				Log.d(TAG, "StringBuilder != NULL..." + sb.toString());

				return sb.toString();
			} 
			catch (Exception e) {
				Log.d(TAG, e.toString());
				Log.e("Buffer Error", "Error converting result " + e.toString());
				throw e;
			}
			finally {
				
				// Close errors are only logged, so they cannot replace the returned body or an
				// exception thrown by the read. Closing the reader also closes is, so the second
				// close normally has nothing left to do.
				try { reader.close(); } catch (Exception e) {Log.d("JSON", e.toString());}
				try { is.close(); } catch (Exception e) {Log.d("JSON", e.toString()); }
				// httpGet is not reset here and keeps this call's request.
				httpResponse = null; httpPost = null; httpClient = null; 
			}

		} else {
			// Null means the entity gave no content stream; callers need to check for it before
			// using the result.
			return null;
		}

	}

	public JSONObject getJSONFromUrlUsingGET(String url, List<NameValuePair> params) throws ConnectTimeoutException,
			SocketTimeoutException, UnsupportedEncodingException, ClientProtocolException, IOException, JSONException,
			Exception {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT_ms);
			// Set the timeout in milliseconds while waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, REQUEST_TIMEOUT_ms);
			httpClient = new DefaultHttpClient(httpParameters);
			httpGet = null;
			if (params != null) {
				String paramString = URLEncodedUtils.format(params, "utf-8");
				httpGet = new HttpGet(url + "?" + paramString);
				Log.d("FULL URL ==> ", httpGet.getURI().toString());
			} else {
				httpGet = new HttpGet(url);
				Log.d("FULL URL ==> ", httpGet.getURI().toString());
			}
			
			httpResponse = httpClient.execute(httpGet);
			is = httpResponse.getEntity().getContent();
		} 
		catch (ConnectTimeoutException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Connection timeout, please try again later ! " + e.toString());
		} 
		catch (SocketTimeoutException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Network timeout, please try again later !" + e.toString());
		} 
		catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Server encoding error !" + e.toString());
		} 
		catch (ClientProtocolException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Client protocol error !" + e.toString());
		} 
		catch (IOException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Connection closed, please try again !" + e.toString());
		}
		catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Error occurred [" + e.toString() + "]");
		}

		// The numbered log markers show how far a call got before a failure.
		Log.d(TAG, " ......!!!!!!......1 ");
		
		if (httpResponse != null) {
			Log.d(TAG, "" + httpResponse.getStatusLine());
		}

		if (is != null) {
			try {
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					Log.d(TAG, "reader.readLine().......[ " + line + " ] ");
					sb.append(line + "\n");
				}
				Log.d(TAG, "StringBuilder != NULL");
				// json is kept on the instance so that the error message built below can quote it.
				json = sb.toString();
				Log.e("JSON", json);

				
			} 
			catch (Exception e) {
				Log.d(TAG, e.toString());
				Log.e("Buffer Error", "Error converting result " + e.toString());
				throw e;
			}
			finally {
				try { reader.close(); } catch (Exception e) { Log.d("JSON", e.toString()); }
				try { is.close(); } catch (Exception e) { Log.d("JSON", e.toString()); }
				httpResponse = null; httpPost = null; httpClient = null; 
			}
			
			Log.d(TAG, " ......!!!!!!......2");


			try {
				// JSONObject accepts the trailing '\n' added to each line. A body that is not an
				// object, such as an array or an HTML page, raises JSONException, which is
				// rethrown as it is rather than wrapped.
				jObj = new JSONObject(json);
			} 
			catch (JSONException e) {
				Log.d("JSON Parser", "Error parsing data " + e.toString());
				throw e;
			} 
			catch (Exception e) {
				Log.d("JSON Parser", "Error parsing data " + e.toString());
				
				// Other failures are wrapped with the request URI and either the body or a note
				// that it was empty, so the log shows which call failed.
				String msg = "Error occurred [" + e.toString() + "]";
				if ( json == null || json.length() == 0) { msg += " json content is EMPTY from : " + httpGet.getURI().toString(); }
				else { msg += " json content from : " + httpGet.getURI().toString() + " == [ " + json + " ] "; }
				
				if(httpResponse != null) msg += " -- [ httpResponse Status == " + httpResponse.getStatusLine() + " ] ";
				throw new WebServiceException(msg);
			}
			Log.d(TAG, " ......!!!!!!......3");
		}

		// When is was null nothing is parsed, and the jObj field is returned as it stands: from an
		// earlier call, or null.
		return jObj;
	}
	
	

	/**
	 * Posts params as a UTF-8 form body and returns the raw reply, or null without a content
	 * stream. Unlike the GET methods, its error messages leave out the exception text, which only
	 * goes to the log. With null params the POST is sent with no entity.
	 */
	public String getStringFromUrlUsingPOST(String url, List<NameValuePair> params) throws ConnectTimeoutException,
			SocketTimeoutException, UnsupportedEncodingException, ClientProtocolException, IOException, JSONException,
			Exception {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT_ms);
			// Set the timeout in milliseconds while waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, REQUEST_TIMEOUT_ms);
			httpClient = new DefaultHttpClient(httpParameters);
			// This local httpPost hides the field of the same name, so the finally block below
			// nulls the field, not this request.
			HttpPost httpPost = new HttpPost(url);
			if (params != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				Log.d("FULL URL ==> ", httpPost.getURI() + "&" + EntityUtils.toString(httpPost.getEntity()));
			} else {
				Log.d("FULL URL ==> ", httpPost.getURI().toString());
			}
			httpResponse = httpClient.execute(httpPost);
			is = httpResponse.getEntity().getContent();
		} 
		catch (ConnectTimeoutException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Connection timeout, please try again later !");
		}
		catch (SocketTimeoutException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Network timeout, please try again later !");
		}
		catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Server encoding error !");
		}
		catch (ClientProtocolException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Client protocol error !");
		}
		catch (IOException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Connection closed, please try again !");
		}
		catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Error occurred [" + e.toString() + "]");
		}

		if (is != null) {
			try {
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) 
					sb.append(line + "\n");

				return sb.toString();
			}
			catch (Exception e) {
				Log.d(TAG, e.toString());
				Log.e("Buffer Error", "Error converting result " + e.toString());
				throw e;
			} 
			finally {
				try {
					reader.close();
				} catch (Exception e) {
					Log.d("JSON", e.toString());
				}
				try {
					is.close();
				} catch (Exception e) {
					Log.d("JSON", e.toString());
				}
				httpResponse = null;
				httpPost = null;
				httpClient = null;
			}

		}
		else {
			return null;
		}

	}

	/**
	 * Form-encoded POST whose reply is parsed into jObj. Unlike getStringFromUrlUsingPOST, params
	 * goes to UrlEncodedFormEntity without a null check, and any exception from that path reaches
	 * the catch-all and becomes a WebServiceException.
	 */
	public JSONObject getJSONFromUrlUsingPOST(String url, List<NameValuePair> params) throws ConnectTimeoutException,
			SocketTimeoutException, UnsupportedEncodingException, ClientProtocolException, IOException, JSONException,
			Exception {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT_ms);
			// Set the timeout in milliseconds while waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, REQUEST_TIMEOUT_ms);
			httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(url);
			
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			Log.d("FULL URL ==> ", httpPost.getURI() + "&" + EntityUtils.toString(httpPost.getEntity()));
			
			httpResponse = httpClient.execute(httpPost);
			is = httpResponse.getEntity().getContent();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Connection timeout, please try again later !");
		} catch (SocketTimeoutException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Network timeout, please try again later !");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Server encoding error !");
		} catch (ClientProtocolException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Client protocol error !");
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Connection closed, please try again !");
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			throw new WebServiceException("Error occurred [" + e.toString() + "]");
		}

		// httpResponse is non-null here, because reaching this line means execute returned.
		Log.d(TAG, " ......!!!!!!......1 " + httpResponse.getStatusLine());
		if (is != null) {
			try {
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					Log.d(TAG, "reader.readLine().......[ " + line + " ] ");
					sb.append(line + "\n");
				}
				Log.d(TAG, "StringBuilder != NULL");
				json = sb.toString();
				Log.e("JSON", json);
			} 
			catch (Exception e) {
				Log.d(TAG, e.toString());
				Log.e("Buffer Error", "Error converting result " + e.toString());
				throw e;
			}
			finally {
				try { reader.close(); } catch (Exception e) { Log.d("JSON", e.toString()); }
				try { is.close(); } catch (Exception e) { Log.d("JSON", e.toString()); }
				httpResponse = null; httpPost = null; httpClient = null; 
			}
			
			
			Log.d(TAG, " ......!!!!!!......2");

			try {
				// Only JSONException is caught, so any other exception from parsing leaves the
				// method unwrapped.
				jObj = new JSONObject(json);
			} 
			catch (JSONException e) {
				Log.d("JSON Parser", "Error parsing data " + e.toString());
				throw e;
			}
			Log.d(TAG, " ......!!!!!!......3");
		}

		return jObj;
	}

	/**
	 * Posts postObj as JSON and parses the reply. A non-200 reply yields an empty string, and new
	 * JSONObject("") throws JSONException, so a failed status surfaces as that exception rather
	 * than a WebServiceException.
	 */
	public static JSONObject fetchJSONFromUrlUsingPOST(String url, JSONObject postObj) throws Exception {
		return new JSONObject(fetchStringFromUrlUsingPOST(url, postObj));
	}
	
	// Escaped slashes ("\/") are unescaped in both the posted JSON and the response; other escapes
	// stay.
	public static String fetchStringFromUrlUsingPOST(String url, JSONObject postObj) throws Exception {
		
		// openConnection does not connect yet; all the settings below must be made before
		// getOutputStream, which starts the request.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		Log.d(TAG, "url: " + url);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Accept", "application/json");
		con.setRequestMethod("POST");
		con.setConnectTimeout(REQUEST_TIMEOUT_ms);
		con.setReadTimeout(REQUEST_TIMEOUT_ms);
		// The writer uses the platform default charset, which is UTF-8 on Android, matching how
		// the reply is read.
		OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
		
		if (postObj != null) {
			// org.json writes "/" as "\/", and unescaping gives "a/b" back.
			writer.write(postObj.toString().replace("\\/", "/"));
		}
		
		// Closing the writer finishes the request body; getResponseCode then waits for the reply.
		// With a null postObj an empty POST is still sent.
		writer.flush();
		writer.close();

		StringBuilder sb = new StringBuilder();

		// Only a 200 body is read; any other code, for example 201 or 500, leaves sb empty and the
		// error stream unread.
		if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// try-with-resources closes the reader and the input stream before disconnect runs,
			// even when readLine throws.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
			}
		}
		con.disconnect();

		// The log shows the posted and received text with the same unescaping that callers get.
		if (postObj != null) {
			Log.d(TAG, postObj.toString().replace("\\/", "/"));
		}
		Log.d(TAG, "getStringFromUrlUsingPOST: " + sb.toString().replace("\\/", "/"));

		// The reply is unescaped the same way, so a "\/" in the response comes back as "/".
		return sb.toString().replace("\\/", "/");
	}
}
