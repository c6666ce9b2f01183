/*
 * Sends a JSON body by HTTP POST to a fixed URL and passes the reply to a listener. The
 * constructor captures the URL, the body and the listener. doInBackground opens the connection,
 * writes the body and returns the whole response text, but only when the status is 200. On an
 * exception it records the message in mErrorMessage and returns null. onPostExecute then sends a
 * non-null result to onTaskDone and a null one to onError with the stored message. mErrorMessage
 * is the only state carried between the two steps, so both must run on the same instance.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;

import com.ralrizo.truvet.truvetdmsnew.dummy.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebPost extends AsyncTask<String, Void, String> {
    //1.Declare all our member
    private Context mContext;
    private String urlStr;
    private String requestBody;
    /**
     * Starts empty and is overwritten only by a caught exception. A non-200 reply leaves it
     * unchanged, so onError then receives an empty string.
     */
    private String mErrorMessage = "";

//2. Prepare a interface for our Class obj , it will be used to notify calling class
    //regarding the task status

    private    OnTaskDoneListener onTaskDoneListener;

    public interface OnTaskDoneListener {

        /**
         * Called only with a non-null body. onError is called instead whenever doInBackground
         * returned null.
         */
        void onTaskDone(String response);
        void onError(String responseString);
    }

//3. Write a constructor
    public WebPost(Context context, String urlStr, String postRequest,OnTaskDoneListener onTaskDoneListener ) {

        mContext = context;
        this.urlStr = urlStr;
        requestBody = postRequest ;
        this.onTaskDoneListener = onTaskDoneListener ;
    }

//4. assgin task specific onPreExecute
    @Override
    protected void onPreExecute() {


    }
//5.assgin task specific onBackgroundError
    @Override
    protected void onBackgroundError(Exception e) {



    }
//6. override doinbackground
    @Override
    protected String doInBackground(String params) {
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Content-Type",
                    "application/json; charset=UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            // Both timeouts are in milliseconds: 100000 ms allows 100 seconds to connect and 100
            // seconds to wait for data.
            urlConnection.setConnectTimeout(100000);
            urlConnection.setReadTimeout(100000);


            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(

                            urlConnection.getOutputStream(),
                            "UTF-8"));
            out.write(requestBody);
            out.flush();
            out.close();
            // getOutputStream has already opened the connection, so this call has no effect. The
            // body must be written before getResponseCode, which completes the request and reads
            // the status.
            urlConnection.connect();


            int status = urlConnection.getResponseCode();
            if(status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = null;
                // No charset is given here, so the reply is decoded with the platform default, not
                // the UTF-8 used for the request.
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so a newline is added back after each
                    // line. The result therefore always ends with one, even if the body did not.
                    sb.append(line + "\n");
                }
                reader.close();
                return sb.toString();
            }

        } catch (MalformedURLException e) {
            mErrorMessage  = e.getMessage();

        } catch (IOException e) {
            mErrorMessage  = e.getMessage();

        } catch (Exception e) {
            mErrorMessage  = e.getMessage();

        } finally {
            if (urlConnection != null) {
                // Runs on every path, including the early return of the body, so the connection is
                // released after both success and failure.
                urlConnection.disconnect();
            }
        }
        // Reached when the status is not 200 or when an exception was caught. Null is the failure
        // signal that onPostExecute checks.
        return null;
    }
//      7.assgin task specific onPostExecute
    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        // A null listener means the result is dropped silently. A null response goes to onError.
        if (onTaskDoneListener != null && response!=null)
        {
            onTaskDoneListener.onTaskDone(response);
        }else if (onTaskDoneListener != null)
        {

            onTaskDoneListener.onError(mErrorMessage);
        }

    }
}
