package syrenix.studio.game.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseProtocol {
	/**
	 * response and sb are static, so every instance shares the last response and the same buffer.
	 */
	public static HttpResponse response;
	private HttpClient httpClient = new DefaultHttpClient();  
	private HttpPost httpRequest ;  
    private List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();    
    public static StringBuilder sb = new StringBuilder();    

    BaseProtocol() {
    }

    protected  void parse() throws Exception {// 解析
	} 
	/**
	 * Creates a fresh client on every call and runs a blocking POST of the collected pairs, as a
	 * UTF-8 form, to address, overwriting the shared static response and sb with its body.
	 */
	protected void pack(String address) throws Exception {// 打包
		httpClient = new DefaultHttpClient(); 
		httpRequest = new HttpPost(address); 
		httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
		Log.i("GameSdk","pack url = "+address);
		response = httpClient.execute(httpRequest);
		Log.i("GameSdk","pack response = "+response);
		sb.setLength(0);
		sb.append(EntityUtils.toString(response.getEntity(), "UTF-8"));
	} 

	public void addNameValuePair(String param, String value) {
		 nameValuePair.add(new BasicNameValuePair(param,value));
	}

	/**
	 * Parses whatever the shared sb holds. A JSONException is thrown when its contents are not a
	 * JSON object.
	 */
	public static JSONObject getJSON() throws JSONException {
		return new JSONObject(sb.toString()); 
	}
}
