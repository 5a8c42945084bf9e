/*
 * Signs a user in against the portal and remembers who signed in. onCreate skips straight to
 * MainActivity when the "shared_login_data" preferences already hold a non-empty "email".
 * Otherwise doLoginMv starts a LoginTask, which posts the credentials on a background thread and
 * keeps the raw reply in its response field. Its onPostExecute then parses that reply on the main
 * thread. A successful reply writes the email into the same preferences, which is what lets later
 * launches skip this screen.
 */
package com.solsavik.mvapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solsavik.mvapp.utils.SolsaVikUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText editTextEmail, editTextPsw;
    private ProgressBar progressBar;
    private Button buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPsw = findViewById(R.id.editTextPsw);
        progressBar = findViewById(R.id.progressBarLogin);
        buttonLogin = findViewById(R.id.buttonLogin);

        // The "email" key is written by LoginTask after a successful login and reset to an empty
        // string by MainActivity.menuLogOut, so an empty value means nobody is signed in.
        SharedPreferences prefs = getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);
        String account_valid = prefs.getString("email", "");

        if(account_valid.length()>0){
            Intent intent = new Intent(this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // finish() drops the login screen from the back stack, so Back from MainActivity does
            // not return to it.
            finish();
        }

    }



    /**
     * Takes a View so it can serve as a click handler. When either field is empty, nothing happens
     * and no message is shown. Hiding the button keeps a second LoginTask from starting until
     * onPostExecute restores it.
     */
    public void doLoginMv(View view) {

        String email = editTextEmail.getText().toString();
        String psw = editTextPsw.getText().toString();

        if(email.length()>0 && psw.length()>0){

            progressBar.setVisibility(View.VISIBLE);
            buttonLogin.setVisibility(View.INVISIBLE);
            // AsyncTask user-pass login
            new LoginTask(this, email, psw).execute();


        }

    }
    /**
     * Holds the activity only through a WeakReference, so a slow request does not keep a closed
     * screen in memory; onPostExecute returns early if it is gone or finishing.
     */
    private static class LoginTask extends AsyncTask<Void, Void, String> {

        private String login_url  = SolsaVikUtils.PORTAL_URL + "/api/app/login";
        /**
         * Stays null unless the server answers HTTP 200; onPostExecute reads this field, not the
         * task's result string.
         */
        private StringBuffer response;
        private WeakReference<LoginActivity> activityReference;
        private String email;
        private String psw;

        LoginTask(LoginActivity context, String email, String psw){
            activityReference = new WeakReference<>(context);
            this.email = email;
            this.psw = psw;
        }

        @Override
        protected String doInBackground(Void... params) {

            try{
                URL url = new URL(login_url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                // send post request
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                String urlParameters = "username="+URLEncoder.encode(email, "UTF-8")+"&"+"password="+URLEncoder.encode(psw, "UTF-8");
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                Integer responseCode =  conn.getResponseCode();

                // Any other status leaves response null, which onPostExecute reports as a generic
                // login error.
                if(responseCode==200){
                    System.out.println(conn.getResponseMessage());

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    System.out.println(response.toString());
                    return "task finished";

                }


            }catch (Exception e){
                // Failures are only logged; the task still completes and onPostExecute decides
                // from response alone.
                System.err.println("Exception on Requests");
            }
            return "task finished";

        }

        @Override
        protected void onPostExecute(String result) {


            LoginActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            try {

                // No response (request failed) is parsed as empty and ends in the JSONException branch
                JSONObject jsonObject = new JSONObject(response == null ? "" : response.toString());
                String response_status = jsonObject.getString("response");

                if(response_status.equals("ok")){

                    Toast.makeText(activity, "Bievenido a SolsaVik", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(activity, MainActivity.class);

                    SharedPreferences prefs = activity.getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // commit() writes synchronously, so the stored email is in place before
                    // MainActivity reads it to fetch accounts.
                    editor.putString("email",email);
                    editor.commit();

                    activity.startActivity(intent);

                }else{

                    // Reaching here means the first parse succeeded, so response is non-null. Only
                    // these three "message" values produce a toast; any other value just restores
                    // the button.
                    String reason = (new JSONObject(response.toString())).getString("message");

                    if(reason.equals("inactive")){
                        Toast.makeText(activity, "Usuario inactivo en SolsaVik", Toast.LENGTH_LONG).show();
                    }else if(reason.equals("password")){
                        Toast.makeText(activity, "Contraseña incorrecta", Toast.LENGTH_LONG).show();
                    }else if(reason.equals("username")){
                        Toast.makeText(activity, "Usuario incorrecto", Toast.LENGTH_LONG).show();
                    }
                }

            }catch (JSONException e){
                System.out.println("JSONException catched");
                Toast.makeText(activity, "Error al iniciar sesión", Toast.LENGTH_LONG).show();
            }
            // Runs after every handled outcome, including success, so the button reappears even
            // though MainActivity has been started.
            activity.progressBar.setVisibility(View.INVISIBLE);
            activity.buttonLogin.setVisibility(View.VISIBLE);
        }
    }

    public void signUp(View v) {
        // Opens the sign-up page in whatever app handles ACTION_VIEW for web links.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.growth-portal.example/#signup")));
    }
}
