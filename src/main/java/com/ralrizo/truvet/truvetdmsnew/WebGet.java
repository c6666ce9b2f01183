/*
 * Performs one HTTP GET of a fixed URL as a task on the project's AsyncTask class and hands the
 * response body, or an error message, to an OnTaskDoneListener. doInBackground returns the body
 * for status 200 and null otherwise, and onPostExecute chooses the listener method by checking for
 * that null.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;

import com.ralrizo.truvet.truvetdmsnew.dummy.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebGet extends AsyncTask<String, Void, String> {
    private String urlStr;
    private String mErrorMessage = "";
    private Context mContext;
    private WebGet.OnTaskDoneListener onTaskDoneListener;

    public WebGet(Context context, String urlStr, WebGet.OnTaskDoneListener onTaskDoneListener) {
        this.mContext = context;
        this.urlStr = urlStr;
        this.onTaskDoneListener = onTaskDoneListener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String str) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(this.urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty( "Content-length", "0" );
            urlConnection.setUseCaches( false );
            urlConnection.setAllowUserInteraction( false );
            // Both timeouts are 100000 ms, which is 100 seconds each.
            urlConnection.setConnectTimeout( 100000 );
            urlConnection.setReadTimeout( 100000 );
            urlConnection.connect();
            int status = urlConnection.getResponseCode();

            // Any status other than 200 skips the switch and returns null. mErrorMessage stays
            // empty unless an exception set it, so onError then receives an empty message.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // A newline is appended after each line, so a non-empty body ends with
                        // one; JSONObject parsing ignores that trailing whitespace.
                        sb.append(line + "\n");
                    }
                    br.close();
                    return sb.toString();
            }

        }
        catch (MalformedURLException ex) {
            mErrorMessage = ex.getMessage();
        }
        catch (IOException ex) {
            mErrorMessage = ex.getMessage();
        }
        catch (Exception ex) {
            mErrorMessage = ex.getMessage();
        }
        finally {
            // The connection is closed after the body has been read and before the return value
            // reaches onPostExecute.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if ((onTaskDoneListener == null) || (result == null))
            onTaskDoneListener.onError(mErrorMessage);
        else
            onTaskDoneListener.onTaskDone(result);
    }

    @Override
    protected void onBackgroundError(Exception e) {
    }

    public interface OnTaskDoneListener {
        void onTaskDone(String connStatus);
        void onError(String errorMessage);
    }
}
