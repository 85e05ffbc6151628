package com.briletor.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the JSON object at a URL by HTTP GET.
 */
public class JsonFetcher
{
	private static final int TIMEOUT = 15000;

	/**
	 * Throws IOException when the server can't be reached or answers with an error, and
	 * JSONException when the answer is not a JSON object.
	 */
	public static JSONObject fetch(String url) throws IOException, JSONException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try
			{
				byte[] chunk = new byte[1024];
				int count;
				while ((count = input.read(chunk)) != -1)
				{
					buffer.write(chunk, 0, count);
				}
			}
			finally
			{
				input.close();
			}
			return new JSONObject(buffer.toString("UTF-8"));
		}
		finally
		{
			connection.disconnect();
		}
	}
}
