/*
 * Runs one HTTP request on its own thread and passes the result to the callback. A request is a
 * POST only when method is exactly "POST" and body is non-null. A 200 response body goes to
 * onResponse. Any other status, or an I/O or JSON failure, goes to onError with responseCode. Set
 * callback and body before start(), because run reads the fields only once.
 */
package net.rentarex;

import com.example.alipaylibrary.PayClient.RequestCallback;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class HttpRequestTask extends Thread implements Serializable {
    /**
     * Must also implement PayClient.RequestCallback, because run casts to it before each call.
     */
    public ResponseCallback callback = null;
    public String body = "";
    public String url;
    public String method;
    public int responseCode;

    @Override
    public void run() {
        try {
            URL mURL = new URL(url);
            HttpURLConnection con = (HttpURLConnection) mURL.openConnection();

            if (con == null) {
                System.out.println("请求失败");
                return;
            }

            // 0x61a8 is 25000 ms, so connecting and reading each wait up to 25 seconds.
            con.setConnectTimeout(0x61a8);
            con.setReadTimeout(0x61a8);
            con.setUseCaches(false);
            // Any other method, including null, or a null body, falls back to GET.
            if ("POST".equals(method) && body != null) {
                con.setRequestMethod("POST");
                // The length uses the same default-charset bytes that are written below, so the
                // header matches the payload.
                con.setRequestProperty("Content-Length", "" + body.getBytes().length);
                con.setRequestProperty("Content-Type", "application/json");
                con.setDoOutput(true);
                con.setDoInput(true);
                DataOutputStream dstream = new DataOutputStream(con.getOutputStream());
                dstream.write(body.getBytes());
                dstream.flush();
                dstream.close();
            } else {
                con.setRequestMethod("GET");
                con.setDoOutput(false);
                con.setDoInput(true);
            }

            responseCode = con.getResponseCode();
            System.out.println("\n===================resp code" + responseCode);

            if (responseCode==HttpURLConnection.HTTP_OK) {
                InputStream inputStream = con.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

                StringBuffer sb = new StringBuffer();
                String str;
                // readLine drops line terminators, so a body of "a\nb" reaches the callback as
                // "ab".
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                }

                if (callback != null) {
                    ((RequestCallback) callback).onResponse(sb.toString());
                }
                inputStream.close();
            } else {
                if (callback != null) {
                    ((RequestCallback) callback).onError("请求失败", responseCode);
                }
            }

            con.disconnect();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                ((RequestCallback) callback).onError("下单接口连接失败", responseCode);
            }
        }
    }

    /**
     * Sets only url and method; callback stays null and body stays empty until the caller assigns
     * them.
     */
    public HttpRequestTask(String url, String method) {
        this.url = url;
        this.method = method;
    }
}
