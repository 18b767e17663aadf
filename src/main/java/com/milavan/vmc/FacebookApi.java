/*
 * Talks to the Facebook REST video methods over HttpURLConnection. checkUploadLimit sends a GET
 * carrying the token and returns the raw reply body. uploadVideo builds form fields and hands them
 * to postMultipart, which streams them with the compressed video file as a multipart POST. System
 * properties can override both endpoint URLs. The public methods catch their own errors and return
 * a message string in place of the body, so callers must tell JSON apart from error text.
 */
package com.milavan.vmc;

import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class FacebookApi {

	/**
	 * Joins every key in the bundle as key=value pairs with '&' between them, in key-set order,
	 * URL-encoding both sides; a null bundle gives an empty string. Example: format=json and
	 * access_token=a b give format=json&access_token=a+b.
	 */
	private static String encodeParams(Bundle parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			if (first)
				first = false;
			else
				sb.append("&");
			sb.append(URLEncoder.encode(key) + "="
					+ URLEncoder.encode(parameters.getString(key)));
		}
		return sb.toString();
	}

	private static String readStream(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();

		// Lines are read without their terminators and appended back to back, so any line breaks
		// in the body are dropped.
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);

		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}

	public static String checkUploadLimit(String token) {
		String response = null;
		Bundle parameters = new Bundle();
		parameters.putString("format", "json");
		parameters.putString("access_token", token);
		String url = System.getProperty("vmc.fb_limits_url", "https://api.facebook.com/method/video.getUploadLimits") + "?"
				+ encodeParams(parameters);
		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(30000);
			conn.setRequestProperty(
					"User-Agent",
					System.getProperties().getProperty("http.agent")
							+ " FacebookAndroidSDK");
			// An HTTP error status makes getInputStream throw, so the body is read from the error
			// stream instead, keeping the server's error reply for the caller.
			try {
				response = readStream(conn.getInputStream());
			} catch (Exception ex) {
				response = readStream(conn.getErrorStream());
			}
			if (response == null)
				response = "Check Facebook limit failed, please try again later";
		} catch (Exception e) {
			e.printStackTrace();
			// On a network failure the exception message is returned in place of a body.
			response = e.getMessage();
		}
		return response;
	}

	private static String postMultipart(String url, Bundle parameters,
			String filePath) throws IOException {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(30000);
		conn.setRequestProperty(
				"User-Agent",
				System.getProperties().getProperty("http.agent")
						+ " FacebookAndroidSDK");

		// The token is URL-decoded before it is written, since form-part values go out without any
		// encoding.
		if (!parameters.containsKey("method"))
			parameters.putString("method", "video.upload");

		if (parameters.containsKey("access_token")) {
			String decoded_token = URLDecoder.decode(parameters
					.getString("access_token"));
			parameters.putString("access_token", decoded_token);
		}
		conn.setRequestMethod("POST");
		// The boundary must not occur in any field value or in the file bytes, or the server would
		// split the body in the wrong place.
		String boundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
				+ boundary);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestProperty("Connection", "Keep-Alive");

		conn.connect();
		OutputStream os = new BufferedOutputStream(conn.getOutputStream());

		// Body layout: a boundary line, then each field followed by a boundary line, then the file
		// part and the closing boundary.
		os.write(("--" + boundary + "\r\n").getBytes());
		writeParts(os, parameters, boundary, filePath);
		os.write(("--\r\n").getBytes());

		os.flush();

		String response = "";
		// parse content stream from server
		try {
			response = readStream(conn.getInputStream());
		} catch (FileNotFoundException e) {
			response = readStream(conn.getErrorStream());
		}

		return response;
	}

	/**
	 * Privacy is wrapped as a JSON object, so a value p is sent as {"value":"p"}. Returns the
	 * server body, or an exception message on failure.
	 */
	public static String uploadVideo(String token, VMItem source, String appId,
			String title, String description, String privacy) {
		String result = null;
		Bundle parameters = new Bundle();
		parameters.putString("app_id", appId);
		parameters.putString("format", "json");
		parameters.putString("access_token", token);
		parameters.putString("title", title);
		parameters.putString("description", description);
		parameters.putString("privacy", "{\"value\":\"" + privacy + "\"}");
		try {
			result = postMultipart(System.getProperty("vmc.fb_upload_url", "https://api-video.facebook.com/method/video.upload"),
					parameters, source.compressedPath);
		} catch (Exception e) {
			result = e.getMessage();
		}
		return result;
	}

	/**
	 * Writes each field as a form-data part that ends in a boundary line, then the file part
	 * copied in 1 KB chunks. The last boundary is left without its trailing dashes so that
	 * postMultipart can close it. A missing file throws before any file bytes are written.
	 */
	private static void writeParts(OutputStream os, Bundle parameters,
			String boundary, String filePath) throws IOException {
		for (String key : parameters.keySet()) {
			String disposition = "Content-Disposition: form-data; name=\""
					+ key + "\"\r\n\r\n" + parameters.getString(key);
			os.write(disposition.getBytes());
			os.write(("\r\n--" + boundary + "\r\n").getBytes());
		}

		File file = new File(filePath);
		FileInputStream fileIn = new FileInputStream(file);
		String disposition = "Content-Disposition: form-data; filename=\"videocompress.mp4\"\r\n";
		os.write(disposition.getBytes());
		os.write(("Content-Type: application/octet-stream\r\n\r\n").getBytes());
		byte[] buffer = new byte[1024];
		int size = 0;
		while ((size = fileIn.read(buffer)) >= 0) {
			os.write(buffer, 0, size);
			os.flush();
		}
		fileIn.close();
		os.write(("\r\n--" + boundary).getBytes());
	}
}
