package com.ixrovik.presencepro.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ixrovik.presencepro.alarm.ResultListener;
import com.ixrovik.presencepro.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Generic Asynchronous GET request to provided URL.
 * Pass a Handler and a String URL; the result is sent to the Handler.
 */
public class HttpFetcher implements ResultListener {

    private static String TAG = HttpFetcher.class.getSimpleName();

    private Handler handler = null;
    private FetchTask task = null;
    private String url = null;

    /**
     * Each call overwrites the handler, URL and task and starts a new fetch. The message goes to
     * the handler passed with the call that started that fetch.
     */
    @Override
    public void fetch(Handler handler, String url) {
        this.handler = handler;
        this.url = url;

        task = new FetchTask();
        task.execute(new String[]{this.url});
    }

    private class FetchTask extends AsyncTask {

        // The handler stored when this task is created; later calls do not change it.
        private Handler handler = HttpFetcher.this.handler;

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetch((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliver((Message) o);
        }

        protected Message fetch(String... urls) {

            StringBuffer responseStringBuilder = new StringBuffer();
            // The message is taken from the handler, so it targets that handler. The handler must
            // be set before the task runs.
            Message msg = handler.obtainMessage();
            HttpURLConnection con = null;
            BufferedReader bufferedReader = null;

            try {
                String urlAddr = urls[0];

                URL url = new URL(urlAddr);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");

                if (con != null) {
                    // Only a 200 response is read. Any other status sets what to 0.
                    if (con.getResponseCode() == (HttpURLConnection.HTTP_OK)) {
                        InputStreamReader isr = new InputStreamReader(con.getInputStream());
                        bufferedReader = new BufferedReader(isr);

                        String line;
                        // Lines are joined without separators, so "a" and "b" become "ab".
                        while (true) {
                            line = bufferedReader.readLine();
                            Logger.debug(TAG, "line = " + line);
                            if (line == null) {
                                break;
                            }
                            // A response containing mark-up is discarded
                            if (MarkupDetector.containsMarkup(line)) {
                                responseStringBuilder.setLength(0);
                                break;
                            }
                            responseStringBuilder.append(line);
                        }
                        bufferedReader.close();
                        con.disconnect();

                        String response = responseStringBuilder.toString();

                        // Result codes: 0 means a non-200 response, 1 means an empty or mark-up
                        // body, 2 means the body is in obj, and -1 means an exception.
                        if (response.equals("")) {
                            msg.what = 1;
                            Logger.debug(TAG,"No Strings in  file");
                        } else {
                            msg.what = 2;
                            msg.obj = response;
                        }
                    } else {
                        Logger.debug(TAG,"NO_FILE_EXISTENCE");
                        msg.what = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.what = -1;
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Exception ignored) {
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
            return msg;
        }

        protected void deliver(Message msg) {

            // The handler is cleared after sending, so each fetch delivers at most once.
            if (handler != null) {
                handler.sendMessage(msg);
                handler = null;
            }
            cancel(true);
            if (task == this) {
                task = null;
            }
        }
    }

    /**
     * Matches anywhere in the string, for example "<b>x</b>", "<br/>" or "&amp;". A lone "<br>" or
     * a numeric entity like "&#39;" does not match.
     */
    public static class MarkupDetector {

        /**
         * This pattern determines if a String contains mark-up: paired tags, self-closing tags
         * or character entities.
         */
        public static final Pattern markupPattern = Pattern
                .compile(
                        "(\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>.*\\</\\w+\\>)"
                                + "|" // or...
                                + "(\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)/\\>)"
                                + "|" // or...
                                + "(&[a-zA-Z][a-zA-Z0-9]+;)", Pattern.DOTALL
                );

        /**
         * @return true if the provided String contains any mark-up
         */
        public static boolean containsMarkup(String str) {
            boolean containsMarkup = false;
            // A null string counts as containing no mark-up.
            if (str != null) {
                containsMarkup = markupPattern.matcher(str).find();
            }
            return containsMarkup;
        }
    }
}
