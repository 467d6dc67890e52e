/*
 * Posts form strings to a URL on a new thread and hands the response body to an IRequestCallback,
 * either with a loading dialog and error toasts or silently; it also sends GET requests whose
 * result is ignored. Callbacks run on the worker thread, not the UI thread, so callers that touch
 * views must switch threads themselves. Only HTTP 200 counts as success, and its body is read
 * fully and decoded as UTF-8.
 */
package com.almevia.platform;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class HttpRequest {
    /**
     * Holds the dialog created by the latest doPost; the finally block dismisses whichever dialog
     * it references at the moment it runs.
     */
    private static BekkoProgressDialog mProgressDialog;

    public static void doPost(final Activity activity, final String requestUrl, final String params, final IRequestCallback cb) {
        // The dialog is shown through runOnUiThread, while the request thread below starts without
        // waiting for it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int dialog_id = BekkoResourcesManager.getStyleId(activity,"loading_dialog");
                mProgressDialog = new BekkoProgressDialog(activity,dialog_id);
                mProgressDialog.show();
            }
        });
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                PrintWriter printWriter = null;
                try {
                    URL url = new URL(requestUrl);
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Connecting may take up to 6 s, and each read may wait up to 7 s before a
                    // SocketTimeoutException.
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(7000);
                    // The body is written as-is with no encoding, so callers must already
                    // form-encode values, as the recovery dialogs do with Uri.encode.
                    printWriter = new PrintWriter(conn.getOutputStream());
                    printWriter.print(params);
                    printWriter.flush();
                    int statusCode = conn.getResponseCode();
                    // Any other status, such as 500, produces "Error http code:500" as both the
                    // toast text and the onError argument.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        String result = changeInputStream(in, "UTF-8");
                        // onSuccess is inside the try, so an exception it throws, such as a
                        // JSONException, lands in the catch below and also triggers a toast and
                        // onError.
                        cb.onSuccess(result);
                    } else {
                        BekkoUtils.showToast(activity, String.format("Error http code:%d",statusCode));
                        cb.onError(String.format("Error http code:%d",statusCode));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMsg = e.toString();
                    // This matches the class name inside toString, so
                    // "java.net.SocketTimeoutException: ..." becomes "Connection timeout"; other
                    // errors are shown as raw text.
                    if (errorMsg.contains("SocketTimeoutException")) {
                        errorMsg = "Connection timeout";
                    }
                    BekkoUtils.showToast(activity, errorMsg);
                    // The callback receives getMessage rather than the shortened toast text; a
                    // null message is formatted as "null".
                    cb.onError(String.format("%s",e.getMessage()));
                } finally {
                    if (conn != null) conn.disconnect();
                    if (printWriter != null) printWriter.close();
                    if (mProgressDialog != null) {
                        // The request thread cannot touch views, so the dismissal is posted to the
                        // UI thread after the connection is closed.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                            }
                        });
                    }
                }
            }
        }.start();
    }


    /**
     * Sends the same POST as doPost but without the loading dialog or toasts, so failures reach
     * the caller only through onError.
     */
    public static void doPostWithNoDialog(final Activity activity, final String requestUrl, final String params, final IRequestCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                PrintWriter printWriter = null;
                try {
                    URL url = new URL(requestUrl);
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(7000);
                    printWriter = new PrintWriter(conn.getOutputStream());
                    printWriter.print(params);
                    printWriter.flush();
                    int statusCode = conn.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        String result = changeInputStream(in, "UTF-8");
                        cb.onSuccess(result);
                    } else {
                        cb.onError(String.format("Error http code:%d",statusCode));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError(String.format("%s",e.getMessage()));
                } finally {
                    if (conn != null) conn.disconnect();
                    if (printWriter != null) printWriter.close();
                }
            }
        }).start();
    }

    /**
     * 在新线程GET url?params; params中URL不允许的字符(如堆栈里的空格、换行)会被转义
     */
    public static void sendGet(final String url, final String params) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL base = new URL(url);
                    URL getUrl = new URI(base.getProtocol(), base.getAuthority(), base.getPath(), params, null).toURL();
                    conn = (HttpURLConnection) getUrl.openConnection();
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(7000);
                    // The body is read and discarded; there is no callback, and errors are only
                    // printed.
                    changeInputStream(conn.getInputStream(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }.start();
    }

    /**
     * All bytes are buffered and decoded once at the end, so a multi-byte UTF-8 character split
     * across two 1024-byte reads still decodes correctly.
     */
    private static String changeInputStream(InputStream is, String encode) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        String result = "";
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        byte[] data = bos.toByteArray();
        result = new String(data, encode);
        // The stream is closed only on a normal return; after a read error, only disconnect in the
        // caller's finally block runs.
        is.close();
        return result;
    }
}
