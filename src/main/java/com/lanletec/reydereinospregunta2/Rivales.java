package com.lanletec.reydereinospregunta2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rivales extends AppCompatActivity {
    String user_id;
    String access_token;
    ScrollView scrollView;
    LinearLayout oponentes;
    JSONArray partidas;

    private InterstitialAd mInterstitialAd;
    private AdView mAdView;











    Bundle b;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rivales);
        b = getIntent().getExtras();
        access_token=b.getString("access_token");
        user_id=b.getString("user_id");
        scrollView=findViewById(R.id.scrollView);
        oponentes=findViewById(R.id.oponentes);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
            }


        });



    }




    public void coinslives(View view) {
        getCoins gc = new getCoins();
        gc.execute(user_id, access_token);
    }


    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        if(user_id.length()>0 && access_token.length()>0) {
            editor.putString("user_id", b.getString("user_id"));
            editor.putString("access_token", b.getString("access_token"));
            editor.commit();
        }
        else{finish(); return;}
        Toast.makeText(getBaseContext(), R.string.obtpartidas, Toast.LENGTH_LONG).show();
        oponentes.removeAllViews();//Limpia la pantalla y reinicia los ID de los botones
        getRivals call = new getRivals();
        call.execute(user_id, access_token);


        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void agregarPartida(String id_partida, String rival){
        Button bt = new Button(this);
        bt.setText(rival+" ("+id_partida+")");
        bt.setId(oponentes.getChildCount() + 1);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Button boton = (Button) v;
                    String partida=boton.getText().toString();
                    // El ID de la partida va entre paréntesis al final del texto
                    Integer posini=partida.lastIndexOf("(")+1;
                    Integer posfin=partida.indexOf(")",posini);
                    String gameId=partida.substring(posini,posfin);
                    if(gameId.equals("tm")){
                        Integer posini2=partida.indexOf(")")+1;
                        Integer posfin2=partida.indexOf(")",posini2);
                        String game=partida.substring(posini2,posfin2+1);

                        Integer posini3=game.indexOf("(")+1;
                        Integer posfin3=game.indexOf(")", posini3);
                        gameId=game.substring(posini3,posfin3);}
                    getCrown(gameId);
                }
            });
        oponentes.addView(bt);//Lo agrega
    }


    private void getCrown(String gameId){
        Integer pos=idPartida(gameId);
        try {
            String question_id=Integer.toString(partidas.getJSONObject(pos).getJSONArray("questions").getJSONObject(0).getInt("id"));
            String correct_answer=Integer.toString(partidas.getJSONObject(pos).getJSONArray("questions").getJSONObject(0).getInt("correct_answer"));
            Toast.makeText(getBaseContext(), R.string.obteniendo, Toast.LENGTH_LONG).show();
            String tileid="0";
            for(int t=0;t<=8;t++){
                if(partidas.getJSONObject(pos).getJSONObject("board").getJSONArray("tiles").getJSONObject(t).getString("type").equals("KING")){
                    tileid=Integer.toString(t);
                }
            }

            postAnswer pa = new postAnswer();
            pa.execute(user_id, access_token,question_id,correct_answer,tileid,Integer.toString(partidas.getJSONObject(pos).getInt("id")));
        } catch (Exception e) {
        }
    }

    private Boolean conectado() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void desconectar(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    public void cerrarSesion(View view) {
        desconectar();


        finish();
    }



    private class getRivals extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();
        String resultado;
        Integer posin;
        Integer posout;
        String user_id;
        String access_token;






        @Override
        protected String doInBackground(String... params) {
            if (conectado()) {

                String url = MainActivity.api()+"/api/users/"+params[0]+"/dashboard?app_config_version=437339120";


                Request request = new Request.Builder()
                        .url(url).addHeader("User-Agent", "Android/SDK-19(samsung GT-I9500)  Package:com.etermax.kingdoms/Version:1.19.3")
                        .addHeader("Connection", "Keep-Alive")
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .addHeader("Cookie", "ap_session=" + params[1])
                        .addHeader("Eter-Agent", "1|And-And|samsung GT-I9500|0|Android 19|0|2.3.3|es|es|US|11")
                        .build();
                try (Response response = client.newCall(request).execute()) {

                    return resultado = response.body().string();
                } catch (Exception e) {

                    if (e.toString().indexOf("Unable to resolve host") > 0 || e.toString().indexOf("reset by peer") > 0 || e.toString().indexOf("timed out") > 0)
                        return resultado = "Sin internet o mala conexión";
                    else
                        return resultado = "Error desconocido";

                }
            }
            return "Offline";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.matches("Offline")) {
                Toast.makeText(getBaseContext(), "Offline", Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONArray jsonArray = jsonRootObject.getJSONArray("games");
                    partidas=jsonArray;

                    Integer encontradas=0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        //Aca clasifica por estado de juego
                        String tiene_respuesta = jsonArray.getJSONObject(i).getString("my_turn");
                        String estado=jsonArray.getJSONObject(i).getString("status");
                        String id_partida=jsonArray.getJSONObject(i).getString("id");
                        if (tiene_respuesta.equals("true") && (estado.equals("ACTIVE")||estado.equals("PENDING_APPROVAL"))) {
                            String rival=jsonArray.getJSONObject(i).getJSONObject("opponent").getString("username");
                            agregarPartida(id_partida,rival);
                            encontradas++;
                        }
                    }
                    String texto=getResources().getString(R.string.encontradas);
                    Toast.makeText(getBaseContext(), texto+encontradas, Toast.LENGTH_LONG).show();
                    if(encontradas==0){
                        Button next = new Button(Rivales.this.getApplication().getApplicationContext());
                        next.setText(R.string.buscar);
                        next.setId(oponentes.getChildCount() + 1);

                        next.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                finish();
                                startActivity(getIntent());
                            }
                        });

                        oponentes.addView(next);//Lo agrega

                    }
                } catch (Exception e) {

                }
            }
        }


    }


    private class postAnswer extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();
        String resultado;
        Integer posin;
        Integer posout;
        String user_id;
        String access_token;






        @Override
        protected String doInBackground(String... params) {
            if (conectado()) {
                String url = MainActivity.api()+"/api/users/"+params[0]+"/games/"+params[5]+"/answers";

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        "{\"answers\":[{\"chosen_answer\":"+params[3]+",\"question_id\":"+params[2]+"}],\"tile_indicator\":"+params[4]+",\"type\":\"KING\"}") ;

                Request request = new Request.Builder()
                        .url(url).addHeader("User-Agent", "Android/SDK-19(samsung GT-I9500) Package:com.etermax.kingdoms/Version:1.19.3")
                        .addHeader("Connection", "Keep-Alive")
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .addHeader("Cookie", "ap_session=" + params[1])
                        .addHeader("Eter-Agent", "1|And-And|samsung GT-I9500|0|Android 19|0|1.19.3|es|es|US|11")
                        .post(body)
                        .build();
                try (Response response = client.newCall(request).execute()) {

                    return resultado = response.body().string();
                } catch (Exception e) {

                    if (e.toString().indexOf("Unable to resolve host") > 0 || e.toString().indexOf("reset by peer") > 0 || e.toString().indexOf("timed out") > 0)
                        return resultado = "Sin internet o mala conexión";
                    else
                        return resultado = "Error desconocido";

                }
            }
            return "Offline";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.matches("Offline")) {
                Toast.makeText(getBaseContext(), "Offline", Toast.LENGTH_LONG).show();
            } else if (result.equals("Sin internet o mala conexión") || result.equals("Error desconocido")) {
                Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), R.string.obtenida, Toast.LENGTH_LONG).show();
                finish();
                startActivity(getIntent());
                System.out.println(result);


            }
        }


    }




    private Integer idPartida(String IdPartida){//Buscar en el JSONArray la posición con esa ID y devolver la posición

        for (int pos=0;pos<=partidas.length();pos++) {
            try {
                if (IdPartida.equals(partidas.getJSONObject(pos).getString("id"))) {
                    return pos;
                }
            } catch (Exception e) {
            }
        }
        return -1;
    }



    private class getCoins extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();
        String resultado;
        Integer posin;
        Integer posout;
        String user_id;
        String access_token;



        @Override
        protected String doInBackground(String... params) {
            if (conectado()) {
                String url = MainActivity.api()+"/api/users/"+params[0]+"/single-challenge/reward";

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        "{\"answers\":[{\"chosen_answer\":2,\"question_id\":15678446},{\"chosen_answer\":1,\"question_id\":16730321},{\"chosen_answer\":2,\"question_id\":17065577},{\"chosen_answer\":0,\"question_id\":9400834},{\"chosen_answer\":1,\"question_id\":9401304},{\"chosen_answer\":0,\"question_id\":9401425},{\"chosen_answer\":0,\"question_id\":9400978},{\"chosen_answer\":1,\"power_up\":\"DOUBLE_CHANCE\",\"question_id\":9401326},{\"chosen_answer\":1,\"question_id\":9401247},{\"chosen_answer\":2,\"question_id\":16035631}]}") ;

                Request request = new Request.Builder()
                        .url(url).addHeader("User-Agent", "Android/SDK-19(samsung GT-I9500) Package:com.etermax.kingdoms/Version:1.19.3")
                        .addHeader("Connection", "Keep-Alive")
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .addHeader("Cookie", "ap_session=" + params[1])
                        .addHeader("Eter-Agent", "1|And-And|samsung GT-I9500|0|Android 19|0|1.19.3|es|es|US|11")
                        .put(body)
                        .build();
                try (Response response = client.newCall(request).execute()) {

                    return resultado = response.body().string();
                } catch (Exception e) {

                    if (e.toString().indexOf("Unable to resolve host") > 0 || e.toString().indexOf("reset by peer") > 0 || e.toString().indexOf("timed out") > 0)
                        return resultado = "Sin internet o mala conexión";
                    else
                        return resultado = "Error desconocido";

                }
            }
            return "Offline";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.matches("Offline")) {
                Toast.makeText(getBaseContext(), "Offline", Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONArray jsonArray = jsonRootObject.getJSONArray( "list" );
                    Log.d("Respondidos", jsonArray.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        //Aca clasifica por estado de juego
                        String tiene_respuesta = jsonArray.getJSONObject(i).getString("my_turn");
                        String estado=jsonArray.getJSONObject(i).getString("game_status");
                        String id_partida=jsonArray.getJSONObject(i).getString("id");
                        if (tiene_respuesta.equals("true") && (estado.equals("ACTIVE")||estado.equals("PENDING_APPROVAL"))) {
                            String rival="";
                            if (jsonArray.getJSONObject(i).getString("type").equals("DUEL_GAME")) {
                                rival = jsonArray.getJSONObject(i).getString("name");

                            }
                            else{
                                rival=jsonArray.getJSONObject(i).getJSONObject("opponent").getString("username");
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }


    }




}
