/*
 * Sends an HTTP request built from a form map and optional files, then returns the response as
 * bytes, a JSON object, a JSON array or a success flag. Every public request method goes through
 * getConnecion, which opens the connection, writes a multipart body for methods other than GET and
 * DELETE, connects, and throws on any status of 300 or more. rawData reads the body through
 * readStream and then disconnects. addFormItem writes one multipart part into the buffer that
 * getConnecion owns.
 */
package com.norlano.totalcarcare.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VMHHTTP {

    /**
     * Sends the request before returning, so the caller only reads the response and must
     * disconnect the returned connection. Only methods other than GET and DELETE get a request
     * body.
     */
    private static HttpURLConnection getConnecion(String method, String url, HashMap<String, String> form, HashMap<String, File> files) throws Exception {
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)new URL(url).openConnection();
		    conn.setReadTimeout(10000);
		    conn.setConnectTimeout(15000);
		    conn.setRequestMethod(method);
            String boundary = null;
            ArrayList<String> authData = new ArrayList<String>();
            ByteArrayOutputStream byteOut = null;

		    if(!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("DELETE"))
            {
                conn.setDoOutput(true);
                boundary="---------------------------------------------rtbdt62h4d6bhte6rt4";
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The header carries the bare boundary, while each delimiter in the body is that
                // boundary with two leading dashes, so from here on boundary holds the delimiter
                // form.
                boundary="--"+boundary;
                byteOut = new ByteArrayOutputStream();
            }else{
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
		      
		    if(form != null)
		    {
                // Keys are walked through a TreeSet, so parts appear in sorted order whatever the
                // HashMap order is; keys "b" and "a" give the part for a first.
                for(String key : new TreeSet<String>(form.keySet()))
                {
                    // A value holding a JSON array is sent as one form item per element
                    try {
                        // A value that does not parse as a JSON array, such as "abc", falls to the
                        // catch and is sent as one part. "[1,2]" gives two parts named key,
                        // holding "1" and "2".
                        JSONArray array = new JSONArray(String.valueOf(form.get(key)));
                        for(int i=0;i<array.length(); i++) {
                            addFormItem(byteOut, authData, boundary, key, array.optString(i));
                        }
                    }catch (JSONException e){
                        addFormItem(byteOut, authData, boundary, key, form.get(key));
                    }
                }
		    }
            if(files != null)
            {
                for(Map.Entry<String, File> entry : files.entrySet())
                {
                    File file = entry.getValue();
                    // Every file part carries this same filename whatever the File is called. The
                    // whole file is read into memory before it is written.
                    String fileName = "image.jpg";
                    byte[] fileData = readStream(new FileInputStream(file));
                    byteOut.write((boundary+"\r\nContent-Disposition: form-data; name=\""+entry.getKey()+"\"; filename=\""+fileName+"\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
                    byteOut.write(fileData);
                    byteOut.write("\r\n".getBytes());
                }
            }

            if(!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("DELETE"))
            {
                // The delimiter followed by two dashes closes the multipart body.
                byteOut.write((boundary+"--").getBytes());
                byte[] data = byteOut.toByteArray();
                byteOut.close();
                // The whole body is buffered first so its exact length is known, which lets
                // fixed-length streaming send it without further buffering.
                conn.setRequestProperty("Content-Length", ""+data.length);
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out=conn.getOutputStream();
                out.write(data);
                out.flush();
                out.close();
            }

            conn.connect();
		    // getResponseCode blocks until the status line has been read.
		    System.out.println("request "+method+":"+url+" > " + conn.getResponseCode() +" : "+conn.getResponseMessage());

            // Any status of 300 or more becomes an Exception carrying the reason phrase.
            if(conn.getResponseCode()>=300) throw new Exception(conn.getResponseMessage());
		}
		catch(IOException e)
		{
			// On an I/O failure, the server's error body is printed if there is one, and the
			// original exception is still rethrown.
			try {
	            InputStream is = conn.getErrorStream();
	            if (is != null) System.out.println("\n\n "+conn.getURL().toString()+" : "+new String(readStream(is)));
	        }catch (Exception e2) {e2.printStackTrace();}
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return conn;
	}

    private static void addFormItem(OutputStream byteOut, ArrayList<String> authData, String boundary, String key, String value) throws Exception
    {
        // A null or empty value is sent as the literal text "null".
        if(value == null || value.length() == 0) value = "null";

        byteOut.write((boundary+"\r\nContent-Disposition: form-data; name=\""+key+"\"\r\n\r\n"+value+"\r\n").getBytes());
        authData.add(key + "=" + value);
    }

    /**
     * Reads the whole success body into memory and disconnects even when reading fails.
     */
    public static byte[] rawData(String method, String url, HashMap<String, String> data, HashMap<String, File> files) throws Exception{
        HttpURLConnection conn=null;
		try
		{
			conn = getConnecion(method, url, data, files);
            return readStream(conn.getInputStream());
		}finally{
			if (conn != null) conn.disconnect();
		}
    }
    /**
     * Copies in 16384-byte chunks until read returns -1; an empty stream gives an empty array.
     */
    public static byte[] readStream(InputStream is) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[16384];
        int nRead;
        while ((nRead = is.read(bytes, 0, bytes.length)) != -1) {
            buffer.write(bytes, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }
    public static boolean requestSuccess(String method, String url, HashMap<String, String> data, HashMap<String, File> files) throws Exception{
        HttpURLConnection conn=null;
        try
        {
            conn = getConnecion(method, url, data, files);
            // getConnecion already throws for codes of 300 or more, so when it returns normally
            // this is true. Failures reach the caller as exceptions.
            return (conn.getResponseCode() < 300);
        }catch (Exception e){
            throw e;
        }
        finally{try{conn.disconnect();}catch (Exception e){}}
    }

    public static JSONObject requestObject(String method, String url, HashMap<String, String> data, HashMap<String, File> files) throws Exception{
        // The bytes are decoded with the platform default charset. A body that is not a JSON
        // object throws JSONException.
        return new JSONObject(new String(rawData(method, url, data, files)));
    }
    public static JSONArray requestArray(String method, String url, HashMap<String, String> data, HashMap<String, File> files) throws Exception{
        return new JSONArray(new String(rawData(method, url, data, files)));
    }
}
