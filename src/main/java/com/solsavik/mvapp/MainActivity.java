/*
 * Lists the signed-in user's Instagram accounts and starts or stops a background bot service for
 * the selected one. onCreate runs GetAccountsTask, which builds InstagramAccount objects for the
 * RecyclerView; the selection lives in the static InstagramAccount.currentItem. startService
 * validates it and runs DoInstagramLogin, whose checks decide whether MvService starts and whether
 * "current_envoltura_uname" and "current_api_token" are saved. onResume and stopService treat a
 * live thread named "masventasthread" as the running service and use those keys to send a stop
 * event. thread_is_working chooses which menu item, stop or logout, is shown.
 */
package com.solsavik.mvapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavik.mvapp.mvbot.SolsaVikBot;
import com.solsavik.mvapp.mvbot.MvService;
import com.solsavik.mvapp.utils.SolsaVikUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{

    private EditText editTextNewPsw;
    private RecyclerView recyclerViewAccounts;
    private InstagramAccountAdapter instagramAccountAdapter;
    private ArrayList<InstagramAccount> accountsList;
    /**
     * Assigned only in onCreateOptionsMenu; DoInstagramLogin.onPostExecute and stopService toggle
     * them directly, so both rely on the menu having been created first.
     */
    private MenuItem menuItemStopService,menuItemLogout;
    private Button buttonStartService;
    private ProgressBar progressBarStartService;
    private TextView textViewMessage,textViewNextAction;
    /**
     * Set only by onResume and read by onCreateOptionsMenu, so the menu reflects whether the
     * worker thread was found at the last resume.
     */
    private boolean thread_is_working = false;
    private SolsaVikBot solsaVikBot;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        editTextNewPsw = findViewById(R.id.editTextNewPsw);
        recyclerViewAccounts = findViewById(R.id.rvAccounts);
        buttonStartService = findViewById(R.id.buttonStartService);
        progressBarStartService = findViewById(R.id.progressBarStartService);
        textViewMessage = findViewById(R.id.textViewMessage);
        textViewNextAction = findViewById(R.id.textViewNextAction);

        recyclerViewAccounts.setLayoutManager(new LinearLayoutManager(this));

        // Fires on both gaining and losing focus, but the branch depends on whether the
        // new-password field is visible, not on hasFocus. Heights are raw pixels: 290 while the
        // field shows, 870 otherwise. The cast assumes the list's parent is a ConstraintLayout and
        // throws ClassCastException otherwise.
        editTextNewPsw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(editTextNewPsw.getVisibility()== View.VISIBLE){
                    System.out.println("EditTextPassword FOCUS VISIBLE");
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) recyclerViewAccounts.getLayoutParams();
                    layoutParams.height = 290;
                    recyclerViewAccounts.setLayoutParams(layoutParams);
                    // currentItemPosition is the static index of the selected account, so the
                    // shortened list still shows it.
                    recyclerViewAccounts.scrollToPosition(InstagramAccount.currentItemPosition);
                }else{
                    System.out.println("EditTextPassword FOCUS INVISIBLE");
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) recyclerViewAccounts.getLayoutParams();
                    layoutParams.height = 870;
                    recyclerViewAccounts.setLayoutParams(layoutParams);
                }
            }
        });

        SharedPreferences prefs = getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);

        String username = prefs.getString("email", "");


        // With no stored email, username is an empty string and the request is still sent with it.
        new GetAccountsTask(this, username).execute();      // Get accounts of this mvuser
    }

    @Override
    protected void onResume() {
        super.onResume();

        System.out.println("OnResume");
        Thread t = null;

        // Buscando que se esté cumpliendo alguno de los threads
        for(Thread th : Thread.getAllStackTraces().keySet())
            if(th.getName().equals("masventasthread"))
                t = th;

        // Thread.getAllStackTraces covers every live thread in the process; a thread named
        // "masventasthread", the same name stopService interrupts, is taken as proof the service
        // runs. If several match, the last one seen is kept, which is harmless since only non-null
        // is tested.
        if(t != null){
            thread_is_working = true;
            SharedPreferences prefs = getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);

            String current_item_candymv = prefs.getString("current_envoltura_uname","");
            textViewMessage.setText("@"+current_item_candymv+" ON");
            textViewMessage.setVisibility(View.VISIBLE);

            String next_action_calendar = prefs.getString("calendar_nextaction_txt", "");
            String next_action_name = prefs.getString("next_action_name", "");



            if(next_action_calendar.length()>0){
                System.out.println(next_action_calendar);
                Calendar next_action_date = Calendar.getInstance();
                // The stored text is six comma-separated integers: year, month, day, hour, minute,
                // second. The month goes to Calendar.MONTH unchanged, so it must already be
                // zero-based, unlike the 1-based month GetAccountsTask receives. Fewer than six
                // parts or a non-number throws here.
                String str_date [] = next_action_calendar.split(",");
                next_action_date.set(Calendar.YEAR, Integer.parseInt(str_date[0]) );
                next_action_date.set(Calendar.MONTH, Integer.parseInt(str_date[1]));
                next_action_date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(str_date[2]));
                next_action_date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str_date[3]));
                next_action_date.set(Calendar.MINUTE, Integer.parseInt(str_date[4]));
                next_action_date.set(Calendar.SECOND, Integer.parseInt(str_date[5]));

                // Date.toString gives day-of-week, month, day, time, zone name and year; splitting
                // on "GMT" keeps only the text before a GMT-style zone, dropping zone and year.
                // With a zone name lacking "GMT", the whole string is kept.
                textViewNextAction.setText("Siguiente acción: "+ next_action_date.getTime().toString().split("GMT")[0] +" - "+ next_action_name);
                textViewNextAction.setVisibility(View.VISIBLE);

                Calendar now = Calendar.getInstance();
                // Shifting now back three hours makes the restart warning appear only when the
                // action is over three hours overdue: an action due at 10:00 checked at 13:30
                // gives 10:30, which is after 10:00, so the toast shows; checked at 12:30 it does
                // not.
                now.add(Calendar.HOUR, -3);

                if(now.after(next_action_date)){
                    Toast.makeText(this, "Reinicia tu servicio. Desactiva y vuelve a activar.", Toast.LENGTH_LONG).show();
                }

            }

            progressBarStartService.setVisibility(View.INVISIBLE);
            // The start button stays hidden while the service runs; stopping goes through the
            // menu.
            buttonStartService.setVisibility(View.INVISIBLE);

            // Rebuilds the menu so onCreateOptionsMenu sees the updated thread_is_working.
            invalidateOptionsMenu();


        }else{
            thread_is_working = false;
            SharedPreferences prefs = getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);
            String mvevent_uname = prefs.getString("current_envoltura_uname","");
            String mvevent_token = prefs.getString("current_api_token","");

            // A saved name and token with no live worker thread is handled as a stop: the stop
            // event is sent for that account.
            if(mvevent_uname.length()>0 && mvevent_token.length()>0){
                // Runs off the main thread and retries until send_stopservice returns true,
                // sleeping 10 seconds after every attempt, the successful one included, with no
                // cap on attempts. The lambda captured the token and name, so clearing the
                // preferences below does not affect it.
                new Thread(()->{
                    // SEND MVEVENTS REST REQUEST
                    boolean confirmation_before = false;

                    for(; !confirmation_before;){
                        confirmation_before = SolsaVikUtils.send_stopservice(mvevent_token, mvevent_uname);

                        SystemClock.sleep((10000));
                    }

                }).start();
            }

            // Cleared on every resume without a worker, so each saved pair starts the stop loop
            // only once.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_envoltura_uname","");
            editor.putString("current_api_token","");
            editor.commit();

            textViewMessage.setVisibility(View.INVISIBLE);
            textViewNextAction.setVisibility(View.INVISIBLE);
            progressBarStartService.setVisibility(View.INVISIBLE);
            buttonStartService.setVisibility(View.VISIBLE);

            invalidateOptionsMenu();       // Calling onCreateOptionsMenu
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        menuItemStopService = menu.findItem(R.id.item_stopService);
        menuItemLogout = menu.findItem(R.id.item_logout);

        // Exactly one of the stop and logout items is visible at a time.
        if(thread_is_working){
            menuItemLogout.setVisible(false);
            menuItemStopService.setVisible(true);
        }else{
            menuItemLogout.setVisible(true);
            menuItemStopService.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The logout item is consumed here without any action; other items fall through to the
        // superclass.
        if (id == R.id.item_logout) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the button first; each failure path below restores it, while the success path leaves
     * that to DoInstagramLogin.onPostExecute.
     */
    public void startService(View view) {

        progressBarStartService.setVisibility(View.VISIBLE);
        buttonStartService.setVisibility(View.INVISIBLE);

        boolean check_password;
        String new_psw = editTextNewPsw.getText().toString();
        check_password = true;

        // A password is demanded only while the new-password field is visible, which
        // DoInstagramLogin causes after an unauthenticated login.
        if(editTextNewPsw.getVisibility()== View.VISIBLE){

            if(new_psw.length()==0){
                check_password = false;
                Toast.makeText(this, "Ingresa la contraseña para activar tu servicio.", Toast.LENGTH_LONG).show();
                progressBarStartService.setVisibility(View.INVISIBLE);
                buttonStartService.setVisibility(View.VISIBLE);
            }
        }

        if(check_password){
            // The selection is the static InstagramAccount.currentItem, not a field of this
            // activity. Checks run in order: an account is selected, it has an invoice, and that
            // invoice is still active.
            InstagramAccount item = InstagramAccount.currentItem;

            if(item!=null){

                if(item.isHas_invoice()){
                    if(item.isHas_active_invoice()){
                        String envoltura_uname = InstagramAccount.currentItem.getEnvoltura_uname();

                        // The field becomes visible after a failed authentication, so the typed
                        // password is tried then; otherwise the account's stored value from
                        // getCandy() is passed.
                        if(editTextNewPsw.getVisibility()== View.VISIBLE){
                            // mandar nuevo psw
                            solsaVikBot = new SolsaVikBot(envoltura_uname,new_psw, InstagramAccount.currentItem);
                            new DoInstagramLogin(this,solsaVikBot).execute();
                        }else{
                            solsaVikBot = new SolsaVikBot(envoltura_uname,InstagramAccount.currentItem.getCandy(), InstagramAccount.currentItem);
                            new DoInstagramLogin(this,solsaVikBot).execute();
                        }
                    }else{
                        Toast.makeText(MainActivity.this, "Compra un paquete para activar tu servicio.", Toast.LENGTH_LONG).show();
                        progressBarStartService.setVisibility(View.INVISIBLE);
                        buttonStartService.setVisibility(View.VISIBLE);

                    }
                }else{
                    Toast.makeText(MainActivity.this, "Aún no has configurado los hashtags y ubicaciones. Hazlo desde un navegador.", Toast.LENGTH_LONG).show();
                    progressBarStartService.setVisibility(View.INVISIBLE);
                    buttonStartService.setVisibility(View.VISIBLE);
                }
            }else{
                Toast.makeText(MainActivity.this, "Selecciona una cuenta de Instagram", Toast.LENGTH_LONG).show();
                progressBarStartService.setVisibility(View.INVISIBLE);
                buttonStartService.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Runs the bot's account checks off the main thread and decides on the main thread whether to
     * start MvService. username and psw are copied from the bot at construction; psw is what gets
     * saved when a retried login succeeds.
     */
    private static class DoInstagramLogin extends AsyncTask<Void, Void, String>{

        private WeakReference<MainActivity> activityReference;
        private SolsaVikBot solsaVikBot;
        private String username;
        private String psw;
        private boolean is_followed;
        private InstagramAccount instagramAccount;

        DoInstagramLogin(MainActivity context,SolsaVikBot solsaVikBot){
            activityReference = new WeakReference<>(context);
            this.solsaVikBot = solsaVikBot;
            this.username = solsaVikBot.getInstagramAccount().getEnvoltura_uname();
            this.psw = solsaVikBot.getPsw();
            this.instagramAccount= solsaVikBot.getInstagramAccount();
        }

        @Override
        protected String doInBackground(Void... voids) {


            solsaVikBot.login();       // Checking old psw: Invalid password - Requires new password(invalid password, end of password validity date)
            // These calls run in this order on one bot; their outcomes stay inside solsaVikBot and
            // are read through its getters in onPostExecute, except follow's result, which is kept
            // in is_followed.
            solsaVikBot.check_is_fraud();
            solsaVikBot.get_followers_and_following();

            this.is_followed = solsaVikBot.follow("1503993613");       // Checking banned or restricted account

            return "task finished";
        }

        @Override
        protected void onPostExecute(String result) {
            MainActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Views are looked up through the activity at this point, so the task holds no view
            // references while the checks run.
            EditText editTextNewPsw = activity.findViewById(R.id.editTextNewPsw);
            TextView textViewMessage = activity.findViewById(R.id.textViewMessage);
            ProgressBar progressBarStartService = activity.findViewById(R.id.progressBarStartService);
            Button buttonStartService = activity.findViewById(R.id.buttonStartService);
            MenuItem menuItemStopService = activity.menuItemStopService;
            MenuItem menuItemLogout = activity.menuItemLogout;

            // Starts true and each failed check clears it; the checks do not stop each other, so
            // one attempt can show several toasts.
            boolean start_service = true;

            if(!this.solsaVikBot.getInstagramLoginResult().isIs_user()){
                Toast.makeText(activity, "Has cambiado tu nombre de usuario. Contacta con soporte para actualizarlo.", Toast.LENGTH_LONG).show();
                start_service = false;
            }

            if(!this.solsaVikBot.getInstagramLoginResult().isIs_authenticated()){
                start_service = false;
                editTextNewPsw.setVisibility(View.VISIBLE);

                // Marks the account so that the next authenticated login saves the typed password.
                InstagramAccount.currentItem.setFlag_need_newpsw(true);

                Toast.makeText(activity,"Ingresa tu contraseña actual de Instagram para iniciar el servicio.",Toast.LENGTH_LONG).show();
            }else{
                if(!this.is_followed){
                    Toast.makeText(activity,"Intenta nuevamente en 5 horas. Si estas baneado, activa el servicio cuando puedas seguir cuentas.",Toast.LENGTH_LONG).show();
                    start_service = false;
                }

                // Runs whenever login authenticated, even if the follow, checkpoint or fraud
                // checks block the start, so a corrected password is still saved. The one-second
                // sleep blocks the main thread.
                if(InstagramAccount.currentItem.isFlag_need_newpsw()){
                    // Actualizar psw
                    editTextNewPsw.setVisibility(View.INVISIBLE);
                    InstagramAccount.currentItem.setFlag_need_newpsw(false);
                    InstagramAccount.currentItem.update_candymv(this.psw);
                    SystemClock.sleep(1000);
                }
            }

            if(this.solsaVikBot.getInstagramLoginResult().isIs_checkpoint_required()){
                start_service = false;
                Toast.makeText(activity,"Ve a Instagram, haz click en He sido yo y vuelve a iniciar el servicio.",Toast.LENGTH_LONG).show();
            }

            if(this.solsaVikBot.isIs_fraud()){
                start_service = false;
                Toast.makeText(activity,"Ya has realizado la prueba gratis. Compra un paquete",Toast.LENGTH_LONG).show();
            }

            if(start_service){

                menuItemStopService.setVisible(true);
                menuItemLogout.setVisible(false);

                SharedPreferences prefs = activity.getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // These keys are what onResume and stopService read to send the stop event for
                // this account.
                editor.putString("current_envoltura_uname", this.username);
                editor.putString("current_api_token", this.instagramAccount.getApi_token());
                editor.commit();

                textViewMessage.setText("@" + this.username + " ON");
                Toast.makeText(activity, "Tu servicio ha sido activado correctamente :)", Toast.LENGTH_LONG).show();
                textViewMessage.setVisibility(View.VISIBLE);
                // The start button stays hidden, matching the running state onResume shows.
                progressBarStartService.setVisibility(View.INVISIBLE);

                Intent serviceIntent = new Intent(activity, MvService.class);
                // putExtra takes an object only as Serializable or Parcelable, so SolsaVikBot must
                // implement one of them.
                serviceIntent.putExtra("solsaVikBot",solsaVikBot);
                // startForegroundService obliges MvService to call startForeground soon after
                // starting, or the system stops it.
                ContextCompat.startForegroundService(activity, serviceIntent);
            }else{
                progressBarStartService.setVisibility(View.INVISIBLE);
                buttonStartService.setVisibility(View.VISIBLE);

            }

        }
    }

    /**
     * interrupt() only sets the thread's interrupt flag or wakes it from a blocking call; the
     * thread itself has to react for it to end. Returning true marks the click as handled.
     */
    public boolean stopService(MenuItem menuItem) {

        Intent serviceIntent = new Intent(this, MvService.class);
        this.stopService(serviceIntent);

        for(Thread th : Thread.getAllStackTraces().keySet()) {

            if (th.getName().equals("masventasthread")) {
                th.interrupt();
                System.out.println("masventasthread INTERRUMPTED");
            }
        }

        SharedPreferences prefs = getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);
        String mvevent_uname = prefs.getString("current_envoltura_uname","");
        String mvevent_token = prefs.getString("current_api_token","");
        // Unlike onResume, the keys are cleared only when both were present; the retry loop is the
        // same.
        if(mvevent_uname.length()>0 && mvevent_token.length()>0){
            new Thread(()->{
                // SEND MVEVENTS REST REQUEST
                boolean confirmation_before = false;

                for(; !confirmation_before;){
                    confirmation_before = SolsaVikUtils.send_stopservice(mvevent_token, mvevent_uname);

                    SystemClock.sleep((10000));
                }

            }).start();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_envoltura_uname","");
            editor.putString("current_api_token","");
            editor.commit();
        }

        // Uses the menu fields directly, so the menu must already exist.
        menuItemStopService.setVisible(false);
        menuItemLogout.setVisible(true);

        textViewMessage.setVisibility(View.INVISIBLE);
        textViewNextAction.setVisibility(View.INVISIBLE);
        progressBarStartService.setVisibility(View.INVISIBLE);
        buttonStartService.setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Only "email" is cleared, which makes LoginActivity show its form again; the service keys and
     * any worker thread are left as they are. finish() drops this screen from the back stack.
     */
    public boolean menuLogOut(MenuItem menuItem) {

        SharedPreferences prefs = getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email","");
        editor.commit();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

        return true;
    }

    /**
     * Same shape as LoginTask: response is filled only on HTTP 200 and read by onPostExecute; the
     * returned string is ignored.
     */
    private static class GetAccountsTask extends AsyncTask<Void, Void, String> {

        private String accounts_url  = SolsaVikUtils.PORTAL_URL + "/api/app/accounts";
        private StringBuffer response;
        private WeakReference<MainActivity> activityReference;
        private String username;

        GetAccountsTask(MainActivity context, String username){
            activityReference = new WeakReference<>(context);
            this.username = username;

        }

        @Override
        protected String doInBackground(Void... params) {

            try{
                URL url = new URL(accounts_url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                // send post request
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // Only the username is sent; an empty one goes out as "username=".
                String urlParameters = "username="+URLEncoder.encode(this.username, "UTF-8");
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                Integer responseCode =  conn.getResponseCode();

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

                }
                // Returned whatever the status; a non-200 reply leaves response null.
                return "task finished";

            }catch (Exception e){
                System.err.println("Exception on Requests");
            }
            return "task finished";
        }

        @Override
        protected void onPostExecute(String result) {

            MainActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            try {

                // A null response throws NullPointerException here, which the catch-all below
                // reports with the same toast as bad JSON.
                JSONObject jsonObject = new JSONObject(response.toString());
                String response_status = jsonObject.getString("response");

                // Replaced before the status check, so a non-"ok" reply leaves an empty list while
                // the adapter is set only on success.
                activity.accountsList = new ArrayList<>();

                if(response_status.equals("ok")){

                    // Each entry needs envoltura_uname, api_token, pid, profile_picture and
                    // has_invoice, plus year, month (1-based) and day when has_invoice is true;
                    // any missing key throws and aborts the whole list.
                    JSONArray jsonArray = jsonObject.getJSONArray("accounts");

                    for (int i = 0;  i< jsonArray.length(); i++){

                        String envoltura_uname = jsonArray.getJSONObject(i).getString("envoltura_uname");
                        String api_token = jsonArray.getJSONObject(i).getString("api_token");
                        Integer pid = jsonArray.getJSONObject(i).getInt("pid");
                        String profile_picture = jsonArray.getJSONObject(i).getString("profile_picture");
                        boolean has_invoice = jsonArray.getJSONObject(i).getBoolean("has_invoice");


                        boolean has_active_invoice;
                        String text_account_status;
                        Calendar calendar = null;

                        if(has_invoice){
                            Integer year = jsonArray.getJSONObject(i).getInt("year");
                            Integer month = jsonArray.getJSONObject(i).getInt("month");
                            Integer day = jsonArray.getJSONObject(i).getInt("day");

                            // Calendar month start at index 0
                            calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, year );
                            calendar.set(Calendar.MONTH, month-1);
                            calendar.set(Calendar.DAY_OF_MONTH, day);
                            // Expiry is 23:59 of the given day; seconds and milliseconds keep the
                            // current clock values.
                            calendar.set(Calendar.HOUR_OF_DAY,23);
                            calendar.set(Calendar.MINUTE,59);

                            Date calendarDate = calendar.getTime();
                            System.out.println(calendarDate);

                            Calendar calendarnow = Calendar.getInstance();

                            if(calendarnow.before(calendar)){
                                has_active_invoice = true;
                                // Integer division truncates to whole days: expiry at 23:59
                                // tomorrow seen at 10:00 today is about 37.98 hours, giving 1;
                                // anything under 24 hours gives 0 and the "ends today" text.
                                long remaining_days = (calendar.getTimeInMillis() - calendarnow.getTimeInMillis())/(1000*60*60*24);
                                if(remaining_days>0){
                                    text_account_status = "Tiempo restante : "+remaining_days+" días.";
                                }else{
                                    text_account_status = "Tu servicio finaliza hoy.";
                                }
                            }else{
                                // Now equal to or after the expiry counts as expired.
                                has_active_invoice = false;
                                text_account_status = "Compra un paquete y sigue creciendo.";
                            }

                        }else{
                            has_active_invoice = false;
                            // calendar stays null for accounts without an invoice.
                            text_account_status = "Completa la configuración desde la web.";
                        }

                        activity.accountsList.add(new InstagramAccount( pid, api_token, envoltura_uname, profile_picture, text_account_status, calendar));
                        // get(i) is the account just added, since the list starts empty and gains
                        // one entry per iteration.
                        activity.accountsList.get(i).setHas_invoice(has_invoice);
                        activity.accountsList.get(i).setHas_active_invoice(has_active_invoice);
                        activity.accountsList.get(i).calculate_candymv();


                    }
                    // The adapter is built only after every entry parsed, and it also receives the
                    // new-password field.
                    activity.instagramAccountAdapter = new InstagramAccountAdapter(activity.accountsList, activity.editTextNewPsw);
                    activity.recyclerViewAccounts.setAdapter(activity.instagramAccountAdapter);
                }else{
                    Toast.makeText(activity, "Error al cargar cuentas", Toast.LENGTH_LONG).show();
                }

            }catch (Exception e){
                System.out.println("JSONException catched "+e.toString());
                Toast.makeText(activity, "Error al cargar cuentas", Toast.LENGTH_LONG).show();
            }

        }
    }


}
