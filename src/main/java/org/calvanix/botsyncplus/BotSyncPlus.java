/*
 * Holds the app-wide singleton built on Baron. The constructor installs a process-wide crash
 * handler, creates the database handler and lets a system property replace the server URL. Other
 * code reaches shared state through getInstance(): dbh for stored options, API() for server calls,
 * isPremium() for the premium flag and t() for translated text. initLanguage must run with a
 * Context before t() translates anything; until then t() returns its argument unchanged. A crash
 * is reported to the server once, through the blocking sendLogWait, before the process exits.
 */
package org.calvanix.botsyncplus;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.calvanix.baron.Baron;
import org.calvanix.baron.Misc;
import org.calvanix.baron.models.MO;
import org.calvanix.baron.network.UniAPI;
import org.calvanix.botsyncplus.models.bspDBH;

public class BotSyncPlus extends Baron {

    /**
     * Sent to the server by the version check in InitActivity and by PurchaseActivity. Keep these
     * in step with BuildConfig.VERSION_NAME, e.g. 0 and 15 for "0.15".
     */
    static final public int versionMajor = 0;
    static final public int versionMinor = 15;


    /**
     * Values for currentMode; only the starting MODE_READY is assigned in this class.
     */
    public final static int MODE_READY=1;
	public final static int MODE_SYNCING=2;
    public final static int MODE_COMPLETED=3;

    /**
     * Read and incremented under the class lock, so only the first crash is logged and reported.
     */
    private int uncaughtCount=0;




    // Globalne premenne aplikacie
	public int currentMode=MODE_READY;

	// URL na UniAPI tejto aplikacie
    private String UniAPIURL="https://app-home.example/";

    private String UniAPIPassword="YOUR_UNIAPI_PASSWORD"; // Heslo do UniAPI tejto aplikacie



    // Handler databazy aplikacie
	public bspDBH dbh;


	static final public String LAST_PREMIUM_ORDER_ID="last_premium_order_id";


    // Tu je ulozeny Single Binder
	protected static BotSyncPlus ourInstance = new BotSyncPlus();
	public static BotSyncPlus getInstance() {
		return ourInstance;
	}
	
	private BotSyncPlus() {
		Log.d("Baron", "Inicializacia BotSyncPlus");
        initUncaught();




        // Inicializacia databazoveho handlera
		dbh=new bspDBH();
        // Runs after the field initializers, so a set system property replaces the default URL
        // given at the field.
        initBotSyncPlusUniAPI();
	}

    private void initUncaught(){
        // Replaces the default handler for every thread in the process: it logs the trace, reports
        // it to the server and then exits with status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {

                synchronized (BotSyncPlus.class) {
                    // If two threads crash at once, only the first passes this check; the second
                    // returns without logging or reporting.
                    if(BotSyncPlus.getInstance().uncaughtCount>0)return;
                    BotSyncPlus.getInstance().uncaughtCount++;
                }
                Log.d("Baron", "zachytene Exception: "+e.getMessage()+"; String:"+e.toString());
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String stackTrace = sw.toString();
                Log.d("Baron", stackTrace);
                e.printStackTrace();
                // sendLogWait waits for the server's answer, so the report goes out before
                // System.exit ends the process.
                BotSyncPlus.getInstance().sendLogWait("Exception: "+e.getMessage()+"; String:"+e.toString()+"; Stack = "+ Misc.buildStackTraceString(e.getStackTrace())+"; Trace = "+stackTrace);
                Log.d("Baron", "Ukoncujem");
                System.exit(2);
            }
        });
    }



    public UniAPI API(){
        // A new client is built on each call, so every call uses the current UniAPIURL.
        return new UniAPI(UniAPIURL,UniAPIPassword);
    }


    /**
     * Returns true only when the "Update"/"log" call yields a non-null object; the caller's thread
     * waits for the answer.
     */
    public boolean sendLogWait(String content){
        return API().c("Update").m("log").
                param("device_id", Misc.deviceId()).
                param("content", content).
                getObject()!=null;
    }




    // Premium haky
    public boolean isPremium(){
        // Any non-empty stored order id counts as premium; InitActivity stores "" when the server
        // sends disable_premium, which makes this false.
        String premium=dbh.option(LAST_PREMIUM_ORDER_ID);
        return (premium!=null && premium.length()>0);
    }


    public MO dict;
    /**
     * On first run the stored "language" option is empty, so the device's ISO 639-2 code picks it:
     * "slk" gives "1", "ces" gives "2", anything else "0". The choice is stored, so later runs
     * skip detection even if the device locale changes.
     */
    public void initLanguage(Context context){
        String language=dbh.option("language");
        if(language==null || language.length()<=0){
            language="0"; // English
            String defaultLang= Locale.getDefault().getISO3Language();
            if(defaultLang.equals("eng"))language="0";
            if(defaultLang.equals("slk"))language="1";
            if(defaultLang.equals("ces"))language="2";
            dbh.option("language",language);
        }

        // Preset for codes outside 0..2, which match no case and so load the English dictionary.
        int resourceId=R.raw.en_;
        switch (Integer.parseInt(language)){
            case 0:resourceId=R.raw.en_;break;
            case 1:resourceId=R.raw.sk_;break;
            case 2:resourceId=R.raw.cs_;break;
        }
        dict=new MO(context,resourceId);
    }


    public static String t(String what){
        // Without a dictionary the key itself is shown, so screens opened before initLanguage read
        // in English.
        if(BotSyncPlus.getInstance().dict==null)return what;
        return BotSyncPlus.getInstance().dict.translate(what);
    }


    public void initBotSyncPlusUniAPI(){
        // The system property "botsyncplus.uniapi", when given, points the app at another server.
        UniAPIURL=System.getProperty("botsyncplus.uniapi",UniAPIURL);
    }



}
