package com.lanletec.reydereinospregunta2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    EditText editpass, edituser;
    Button loginemail;
    String user_id;
    String access_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        edituser = findViewById(R.id.edituser);
        editpass = findViewById(R.id.editpass);
        loginemail = findViewById(R.id.loginemail);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        user_id = preferences.getString("user_id", "");
        access_token = preferences.getString("access_token", "");

        if (user_id.length() > 0 && access_token.length() > 0) {
            Intent intent = new Intent(this, Rivales.class);
            intent.putExtra("access_token", access_token);
            intent.putExtra("user_id", user_id);
            startActivity(intent);
        }

    }

    // The game API's base URL; the system property api.base points the app at another server
    static String api() {
        return System.getProperty("api.base", "https://api.reinospreguntados.com");
    }

    public void loginEmail(View view) {
        new LoginMail().execute(edituser.getText().toString(),editpass.getText().toString());
        Toast.makeText(getBaseContext(),"Iniciando sesión...", Toast.LENGTH_LONG).show();
    }

    public void loginFace(View view) {

        Intent intent = new Intent(getApplicationContext(), LoginFacebook.class);
        startActivity(intent);
    }

    private class LoginMail extends AsyncTask<String, Void, String> {

        String url = api() + "/api/login";
        OkHttpClient client = new OkHttpClient();
        String resultado;
        String user_id;
        String access_token;
        Integer posin;
        Integer posout;

        @Override
        protected String doInBackground(String... params) {

            final MediaType JSON
                    = MediaType.parse("application/json; charset=utf-8");

            RequestBody body = RequestBody.create(JSON,loginEmailJson(params[0],params[1]));

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("User-Agent", "Android/SDK-19(samsung GT-I9500) Package:com.etermax.kingdoms/Version:1.19.3")
                    .addHeader("Connection","Keep-Alive")
                    .addHeader("Eter-Agent","1|And-And|samsung GT-I9500|0|Android 19|0|2.3.3|es|es|US|11")
                    .build();

            //executes the request
            try (Response response = client.newCall(request).execute()) {
                resultado = response.body().string();
                Log.d("RESPUESTA", resultado);
                return resultado;
            } catch (Exception e) {
                Log.d("Problema", e.toString());
                if (e.toString().indexOf("Unable to resolve host") > 0) {
                    resultado = "Sin internet";
                } else {
                    resultado = "Error desconocido";
                }
                return resultado;
            }
        }

        protected void onPostExecute(String result) {
            Log.d("RESPUESTA", result);
            if (result.indexOf("ONLINE") > 0) {

                posin = result.indexOf("session\":\"") + 10;
                posout = result.indexOf("\",", posin);
                access_token = result.substring(posin, posout);

                posin = result.indexOf("\"id\":") + 5;
                posout = result.indexOf("\"", posin);
                user_id = result.substring(posin, posout-1);

                Intent intent = new Intent(getApplicationContext(), Rivales.class);
                intent.putExtra("access_token", access_token);
                intent.putExtra("user_id", user_id);
                startActivity(intent);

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

        String loginEmailJson(String email, String pass) {

            String json = "{" +
                    "\"autogenerate_username\":false," +
                    "\"email\":" + JSONObject.quote(email) + "," +
                    "\"guest\":false," +
                    "\"password\":" + JSONObject.quote(pass) + "," +
                    "\"user_device\":{" +
                    "\"courier_service_type\":\"GCM\"," +
                    "\"device\":\"ANDROID\"," +
                    "\"installation_id\":\"29931482ce729713\"," +
                    "\"notification_id\":\"0\"" +
                    "}," +
                    "\"validate_domain\":true" +
                    "}";
            return json;
        }
    }
}
