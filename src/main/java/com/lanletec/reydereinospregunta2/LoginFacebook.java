package com.lanletec.reydereinospregunta2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginFacebook extends AppCompatActivity {

    private WebView webView;
    private Integer posin;
    private Integer posout;
    private String user_id;
    private String access_token;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_facebook);

        webView = findViewById(R.id.facebookview);
        CookieManager.getInstance().removeAllCookie();
        access_token = "";

        webView.setWebViewClient(new WebViewClient(){
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
                if(errorCode == 200){
                    Toast.makeText(getBaseContext(),"Permisos cancelados", Toast.LENGTH_LONG).show();
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public void onPageFinished(WebView view, String url) {
                // The OAuth redirect carries the token in the URL fragment
                if (url.indexOf("access_token") > 0 && access_token.length() < 1) {
                    posin = url.indexOf("access_token") + 13;
                    posout = url.indexOf("&", posin);
                    access_token = url.substring(posin, posout);
                    new Facebook().execute(access_token);
                    view.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(),"Iniciando sesión...", Toast.LENGTH_LONG).show();
                }
                else if (url.indexOf("error_code=200") > 0) {
                    webView.clearFormData();
                    webView.clearCache(true);
                    view.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(),"Permisos cancelados", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://m.facebook.com/dialog/oauth?response_type=token&type=user_agent&e2e=%7B%22init%22%3A1400117896079%7D&local_client_id=free&return_scopes=true&redirect_uri=fbconnect%3A%2F%2Fsuccess&client_id=YOUR_FACEBOOK_APP_ID&state=%7B%22is_open_session%22%3Atrue%2C%22is_active_session%22%3Atrue%2C%22com.facebook.sdk_client_state%22%3Atrue%2C%223_method%22%3A%22fb_application_web_auth%22%2C%220_auth_logger_id%22%3A%223f8f9758-288f-4ffd-8d01-72ec96edcabb%22%7D&sdk=ios&display=touch&scope=email%2Cbasic_info&sso_key=com.etermax.kingdoma");

    }

    private class Facebook extends AsyncTask<String, Void, String> {

        String url = System.getProperty("graph.url", "https://graph.facebook.com");
        OkHttpClient client = new OkHttpClient();
        String resultado;
        String access_token;
        String user_id;
        Integer posin;
        Integer posout;
        String batch;

        @Override
        protected String doInBackground(String... params) {

            access_token = params[0];

            batch = "[{\"method\":\"GET\",\"relative_url\":\"me?sdk=ios&migration_bundle=fbsdk%3A20131212&format=json&access_token="+access_token+"\"}]";



            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("batch_app_id","YOUR_FACEBOOK_APP_ID")
                    .addFormDataPart("batch",batch)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("User-Agent","FBiOSSDK.3.13.0")
                    .addHeader("Connection","Keep-Alive")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                resultado = response.body().string();
                return resultado;
            } catch (Exception e) {
                if (e.toString().indexOf("Unable to resolve host") > 0) {
                    resultado = "Sin internet";
                } else {
                    resultado = "Error desconocido";
                }
                return resultado;
            }
        }

        protected void onPostExecute(String result) {

            if (result.indexOf("200") > 0) {
                posin = result.indexOf("id\\\":\\\"") + 7;
                posout = result.indexOf("\\", posin);
                user_id = result.substring(posin, posout);
                System.out.println("USERID: "+user_id);

                new LoginSocial().execute(user_id,access_token);

            } else if (result.indexOf("Invalid Password") > 0) {
                Toast.makeText(getBaseContext(), "Password incorrecto.", Toast.LENGTH_LONG).show();
            } else if (result.indexOf("User not found") > 0) {
                Toast.makeText(getBaseContext(), "Usuario incorrecto", Toast.LENGTH_LONG).show();
            } else if (result.indexOf("ERR_UNKNOWN_URL_SCHEME") > 0) {
                Toast.makeText(getBaseContext(),"Permisos cancelados", Toast.LENGTH_LONG).show();
            } else if (result.indexOf("Sin internet") >= 0) {
                Toast.makeText(getBaseContext(), "Sin internet", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), "Error desconocido", Toast.LENGTH_LONG).show();
            }
        }


    }

    private class LoginSocial extends AsyncTask<String, Void, String> {

        String url = MainActivity.api() + "/api/social-login";
        OkHttpClient client = new OkHttpClient();
        String resultado;
        String access_token;
        String user_id;
        Integer posin;
        Integer posout;
        String batch;

        @Override
        protected String doInBackground(String... params) {

            access_token = params[0];

            batch = "[{\"method\":\"GET\",\"relative_url\":\"me?sdk=ios&migration_bundle=fbsdk%3A20131212&format=json&access_token="+access_token+"\"}]";

            String json = "{\"id\":\""+params[0]+"\",\"user\":{\"language\":\"es\",\"user_device\":{\"device\":\"iphone\",\"notification_id\":\"0\",\"account_type\":\"default\",\"installation_id\":\"E1\"}},\"network\":\"facebook\",\"email\":\"\",\"access_token\":\""+params[1]+"\"}";


            final MediaType JSON
                    = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON,json);

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("User-Agent", "Android/SDK-19(samsung GT-I9500) Package:com.etermax.kingdoma/Version:2.3.3")
                    .addHeader("Content-Type","application/json; charset=utf-8")
                    .addHeader("Eter-Agent","1|And-And|samsung GT-I9500|0|Android 19|0|2.3.3|es|es|US|11")
                    .addHeader("Connection","Keep-Alive")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                resultado = response.body().string();
                return resultado;
            } catch (Exception e) {
                System.out.println("Error: "+e.toString());
                if (e.toString().indexOf("Unable to resolve host") > 0) {
                    resultado = "Sin internet";
                } else {
                    resultado = "Error desconocido";
                }
                return resultado;
            }
        }

        protected void onPostExecute(String result) {

            if (result.indexOf("ONLINE") > 0) {
                posin = result.indexOf("\"id\":") + 5;
                posout = result.indexOf(",", posin);
                user_id = result.substring(posin, posout);
                posin = result.indexOf("session\":\"") + 10;
                posout = result.indexOf("\",", posin);
                access_token = result.substring(posin, posout);

                webView.clearFormData();
                webView.clearCache(true);

                Intent intent = new Intent(getApplicationContext(), Rivales.class);
                intent.putExtra("access_token", access_token);
                intent.putExtra("user_id", user_id);
                startActivity(intent);
                finish();

            } else if (result.indexOf("Invalid Password") > 0) {
                Toast.makeText(getBaseContext(), "Password incorrecto.", Toast.LENGTH_LONG).show();
            } else if (result.indexOf("User not found") > 0) {
                Toast.makeText(getBaseContext(), "Usuario incorrecto", Toast.LENGTH_LONG).show();
            } else if (result.indexOf("Invalid mail") > 0) {
                Toast.makeText(getBaseContext(), "Mail invalido", Toast.LENGTH_LONG).show();
            } else if (result.indexOf("Sin internet") >= 0) {
                Toast.makeText(getBaseContext(), "Sin internet", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), "Error desconocido", Toast.LENGTH_LONG).show();
            }
        }

    }
}
