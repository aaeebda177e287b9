/*
 * Posts this device's push token, together with app, device and account details, to the app's
 * server as a JSON body on a background thread. sendRegistration starts a RegisterTask.
 * doInBackground builds the server address from a string resource, fills the JSON object from
 * AppHelper and the BiblePreferences file, sends it with the Apache HTTP client, and returns the
 * reply body. onPostExecute then hands that body, or null on any failure, to the ResponseCallback
 * on the main thread.
 */
package download.bible.commenrehea;

import download.bible.StraitHands;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import download.bible.R;
import download.bible.pabjxpity.AppHelper;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public enum PushRegistrar {
    INSTANCE;

    /**
     * Returns at once; the reply arrives later through callback.
     */
    void sendRegistration(final String registrationId, final ResponseCallback callback) {
        RegisterTask task = new RegisterTask(registrationId, callback);
        task.execute();
    }

    static class RegisterTask extends AsyncTask<String, Void, String> {

        private final String registrationId;
        private final ResponseCallback callback;

        RegisterTask(String registrationId, ResponseCallback callback) {
            this.registrationId = registrationId;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            AppHelper settings = AppHelper.INSTANCE;
            Context ctx = StraitHands.getAppContext();
            SharedPreferences prefs = ctx.getSharedPreferences("BiblePreferences", 0);
            String billingInfo = prefs.getString("purchaseInfo", "");
            int removeAds = prefs.getInt("removeAds", 0);

            String gcmServerUrl = ctx.getResources().getString(R.string.bapplesGrieved) + "push";
            if (!gcmServerUrl.endsWith("\\") && !gcmServerUrl.endsWith("/")) {
                gcmServerUrl += "/";
            }
            if (!gcmServerUrl.startsWith("http://") && !gcmServerUrl.startsWith("https://")) {
                gcmServerUrl = "https://" + gcmServerUrl;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("gcm_regid", registrationId);
                jsonObject.put("name", settings.getAppName());
                jsonObject.put("package", ctx.getPackageName());
                jsonObject.put("version", settings.getVersion());
                jsonObject.put("language", Locale.getDefault().toString());
                jsonObject.put("country", settings.getCountry(ctx));
                jsonObject.put("ver_code", settings.getVersionCode(ctx));
                jsonObject.put("ver_name", settings.getVersionName(ctx));
                jsonObject.put("source", settings.getInstallSource(ctx));
                jsonObject.put("billing", billingInfo);
                // Social states are read for indices 1 to 5, one per key. The debug and emulator
                // booleans below are sent as 1 or 0.
                jsonObject.put("fb", settings.getSocialState(1, ctx));
                jsonObject.put("tw", settings.getSocialState(2, ctx));
                jsonObject.put("ig", settings.getSocialState(3, ctx));
                jsonObject.put("wa", settings.getSocialState(4, ctx));
                jsonObject.put("ch", settings.getSocialState(5, ctx));
                jsonObject.put("ads", removeAds);
                jsonObject.put("uid", settings.getUserId(ctx));
                jsonObject.put("ref", prefs.getString("installRef", "0"));
                jsonObject.put("debug", (settings.isDebug(ctx) ? 1 : 0));
                jsonObject.put("emulator", (settings.isEmulator(ctx) ? 1 : 0));


                BasicHttpParams httpParameters = new BasicHttpParams();
                // Ten-second limits for connecting and for waiting on data; a timeout throws into
                // the outer catch, and the task then returns null.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                HttpConnectionParams.setSoTimeout(httpParameters, 10000);
                HttpClient client = new DefaultHttpClient(httpParameters);

                StringEntity entity = new StringEntity(jsonObject.toString());
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));

                String postApi = gcmServerUrl + "api-user/";
                HttpPost httpPost = new HttpPost(postApi);

                httpPost.setEntity(entity);

                HttpResponse response = client.execute(httpPost);

                String content = null;
                // A failure reading the body leaves content null, but the connection manager is
                // still shut down after it.
                try {
                    content = EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                client.getConnectionManager().shutdown();
                return content;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; result may be null.
            callback.onResult(result);
        }
    }
}
