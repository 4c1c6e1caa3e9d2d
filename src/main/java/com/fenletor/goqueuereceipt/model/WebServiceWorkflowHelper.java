/*
 * Runs the kiosk's server calls and receipt printing as background work that reports through
 * shared singletons. Startup code fetches the global config and the UI customization with static
 * AsyncTasks. These parse the JSON replies and store the results in WebserviceState; the config
 * task also pushes its result into ConfigManager and releases the startup activity's config lock.
 * A Timer polls the ticket panel every few seconds, ticket requests go through QueueWebServiceTask
 * back to MainActivity, and printing runs in a Handler on the print thread that waits on
 * PrinterGlobalState's lock until a printer is ready. QueueWebServiceTask, the panel processor and
 * the print handler read the helper's current context, so getInstance must be called with the live
 * activity before they run.
 */
package com.fenletor.goqueuereceipt.model;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenletor.common.RequestTicketResponse;
import com.fenletor.common.Sound;
import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.R;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;
import com.fenletor.goqueuereceipt.webservice.WebServiceFacade;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;
import com.fenletor.receiptprinter.core.PrinterHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton. The instance fields are the context and the polling timer, while
 * configManager and the prefix arrays are static and shared with the static task classes.
 */
public class WebServiceWorkflowHelper {
    static String TAG = "WorkflowHelper :: ";
    /**
     * Created once by getInstance and never cleared; later calls replace the context, not the
     * object.
     */
    private static WebServiceWorkflowHelper instance = null;
    /**
     * Period in milliseconds between panel polls. The timer also fires at delay 0, so the first
     * poll is immediate.
     */
    static int UPDATE_TICKET_PANEL_REPEAT_INTERVAL = 3000;
    /**
     * Set by the start method and nulled by the stop method; null means no polling is scheduled
     * from this field.
     */
    Timer updateTicketPanelTimer = null;

    /**
     * Last context handed to getInstance or to the polling task. The print handler, the panel
     * processor and the queue task check that it is a MainActivity before touching the UI or
     * printer, and skip that work otherwise.
     */
    private Context context;

    /**
     * Static so that static members such as initWorkflowConfig can reach it; filled by the
     * constructor and refilled in getInstance if still null.
     */
    private static ConfigManager configManager ;

    /**
     * Private so that getInstance is the only way to build the helper.
     */
    private WebServiceWorkflowHelper(Context context) {
        this.context = context;
        configManager = ConfigManager.getInstance(context);
    }

    /**
     * Synchronized so two threads cannot both create the instance. Each call swaps in the given
     * context even when the instance already exists, so later tasks act on whichever context was
     * passed last.
     */
    public static synchronized WebServiceWorkflowHelper getInstance(Context context) {
        if (null == instance) {
            instance = new WebServiceWorkflowHelper(context);
        }
        instance.context = context;
        if (null == configManager){
            configManager = ConfigManager.getInstance(context);
        }
        return instance;
    }


    // external
    public static void getGlobalAppsConfigFromServer(GlobalAppsConfigRequest _globalAppsConfigRequest) {

        // A new task is built on each call because an AsyncTask can be executed only once; the
        // reply is parsed off the UI thread and this method returns at once.
        GetGlobalAppsConfigWebServiceTask getGlobalAppsConfigWebServiceTask = new GetGlobalAppsConfigWebServiceTask();
        getGlobalAppsConfigWebServiceTask.execute(_globalAppsConfigRequest);

    }

    /**
     * Copies ticket prefix labels and IDs from ConfigManager into the static arrays. configManager
     * is set only through getInstance or the constructor, so one of those must have run first or
     * this throws a NullPointerException.
     */
    public static void initWorkflowConfig(GlobalAppsConfigResponse _globalAppsConfigResponse) {
        TABLE_GROUP_PREFIX = configManager.getTicketPrefixList();
        TABLE_GROUP_PREFIX_ID = configManager.getTicketPrefixIDList();
    }

    public static void getGlobalAppsCustomizationFromServer(GlobalAppsCustomizationRequest _globalAppsCustomizationRequest) {

        // Same pattern as the config fetch: a new task per call, returning at once while the
        // customization JSON loads in the background.
        GetGlobalAppsCustomizationWebServiceTask getGlobalAppsCustomizationWebServiceTask = new GetGlobalAppsCustomizationWebServiceTask();
        getGlobalAppsCustomizationWebServiceTask.execute(_globalAppsCustomizationRequest);

    }

    /**
     * Parallel arrays filled by initWorkflowConfig; entry i of the labels goes with entry i of the
     * IDs.
     */
    static String[] TABLE_GROUP_PREFIX;
    static String[] TABLE_GROUP_PREFIX_ID;

    /**
     * Polls at once and then every UPDATE_TICKET_PANEL_REPEAT_INTERVAL ms on the Timer's own
     * thread. With 3000 ms, polls start at 0, 3 and 6 seconds, and so on, until the timer is
     * cancelled. Timer.schedule is fixed-delay on a single thread, so a slow web call pushes back
     * the next tick rather than overlapping it.
     */
    public void startUpdateTicketPanelAsynchronousTask(MainActivity _context) {
        //set a new Timer
        updateTicketPanelTimer = new Timer();
        //schedule the timer to run immediately and then every UPDATE_TICKET_PANEL_REPEAT_INTERVAL ms
        TimerTask updateTicketPanelTask = new TimerTask() {
            public void run() {
                try {
                    // Reassigns the shared context on every tick, so the processor's MainActivity
                    // check sees the activity given to this method even if getInstance was since
                    // called with another context.
                    context = _context;

                    // Despite the execute name this is not an AsyncTask: the web call runs
                    // synchronously on the Timer thread, and only the completion callback is
                    // posted to the UI handler.
                    UpdateTicketPanelProcessor updateTicketPanelProcessor = new UpdateTicketPanelProcessor();
                    updateTicketPanelProcessor.execute(new UpdateTicketPanelRequestDAO(context));

                } catch (Exception _ex) {
                    // Catching here keeps one failed poll from ending the schedule; an exception
                    // escaping a TimerTask kills the Timer thread and cancels every later tick.
                    Log.d(TAG, _ex.toString());
                }
            }
        };
        updateTicketPanelTimer.schedule(updateTicketPanelTask, 0, UPDATE_TICKET_PANEL_REPEAT_INTERVAL);

    }

    /**
     * Cancelling stops future ticks, while a tick already running finishes its call. Nulling the
     * field makes a second stop call do nothing.
     */
    public void stopUpdateTicketPanelAsynchronousTask() {
        if (null != updateTicketPanelTimer) {
            updateTicketPanelTimer.cancel();
            updateTicketPanelTimer = null;
        }
    }

    /**
     * Builds a new Handler on the print thread's Looper, so handleMessage runs on that thread and
     * a blocking printer wait never stalls the UI. Senders put the serializable queue response
     * under "queueResponseDAO" in the Message's data Bundle, and messages are handled one at a
     * time in send order.
     */
    public Handler getPrintTicketHandler() {
        return new Handler(PrintingReceiptThreadFacade.getInstance(context).getPrintTicketThread().getLooper()) {

            @Override
            public void handleMessage(Message inputMessage) {
                // The key must match the sender's; a missing key yields null and the next line
                // then throws. The people count is a string parsed here, so a non-numeric value
                // throws NumberFormatException and nothing is printed.
                final QueueResponseDAO queueResponseDAO = (QueueResponseDAO) inputMessage.getData().getSerializable("queueResponseDAO");
                configManager.getTicketGroup(Integer.parseInt(queueResponseDAO.getPpl()));
                // A party size with no matching ticket group gets the last group, never null.
                TicketGroupDAO ticketGroupDAO = configManager.getTicketGroupFromNumberOfPeople(Integer.parseInt(queueResponseDAO.getPpl()));
                Log.d(TAG, "ticketGroupDAO : " + ticketGroupDAO.getTicketPrefixHeaderID() + " : " + ticketGroupDAO.getTicketPrefixHeaderLabel());
                // Only a MainActivity can supply the printing helper and re-initialize the
                // printer; with any other context the message is dropped without printing.
                if (context instanceof MainActivity) {

                    // keep re-initializing the printer until it is ready
                    while ((((MainActivity) context).getAppsPrintingReceiptHelper() == null || PrinterUtilsHelper.getInstance().getPrinter() == null || PrinterHandler.getPrinter() == null)) {

                        // First phase claims the shared printer flag. It waits until no other
                        // holder has it, then marks it taken, all inside the monitor so the check
                        // and the claim cannot interleave with another thread. initializePrinter
                        // then runs outside the monitor, with only the flag marking the printer as
                        // taken.
                        synchronized (PrinterGlobalState.printerLock) {


                            // A timed wait rather than wait() re-checks the flag at least every
                            // 100 ms even if nobody calls notify, and the loop also absorbs
                            // spurious wakeups.
                            while (!PrinterGlobalState.isPrinterAvailable) {
                                try {
                                    PrinterGlobalState.printerLock.wait(100);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            Log.d(TAG, "KEEP ALIVE THREAD AFTER WAITING FOR LOCK...");
                            PrinterGlobalState.lockPrinter();
                            Log.d(TAG, "KEEP ALIVE THREAD BEGIN HOLDING LOCK...");
                        }
                        ((MainActivity) context).initializePrinter();

                        // Gives the re-initialization up to PRINTER_RE_INITIALIZE_TIME_WAIT ms to
                        // take effect; a notify on printerLock ends the wait early. The flag is
                        // then released and the outer condition re-tested, so the cycle repeats
                        // until the helper and both printer references are non-null.
                        synchronized (PrinterGlobalState.printerLock) {
                            try {
                                PrinterGlobalState.printerLock.wait(ConfigManager.PRINTER_RE_INITIALIZE_TIME_WAIT);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            try {
                                // Runs even when the wait was interrupted, so the flag is released
                                // on each pass and threads waiting in the first phase can proceed.
                                PrinterGlobalState.unLockPrinter();
                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }
                        }
                    }

                    ((MainActivity)context).getAppsPrintingReceiptHelper().printReceiptAction(queueResponseDAO.getTicketPrintableDAO(configManager));

                    // Reached only on the MainActivity path, after printReceiptAction has
                    // returned.
                    super.handleMessage(inputMessage);
                }
            }
        };
    }

    /**
     * Runs the ticket panel call on whatever thread calls execute, which is the Timer thread in
     * this file. It then hands the response to MainActivity's handler, which runs onPostExecute.
     */
    public class UpdateTicketPanelProcessor {

        /**
         * Always returns a non-null response. A failed call is recorded as a wrapped exception
         * rather than thrown, so each tick ends normally.
         */
        public UpdateTicketPanelResponseDAO execute(UpdateTicketPanelRequestDAO updateTicketPanelRequestDAO) {
            final UpdateTicketPanelResponseDAO updateTicketPanelResponseDAO = new UpdateTicketPanelResponseDAO();
            updateTicketPanelResponseDAO.setException(null);

            // Takes the overload given configManager, while the other tasks here use the
            // no-argument getInstance.
            WebServiceFacade webServiceFacade = WebServiceFacade.getInstance(configManager);

            try {

                webServiceFacade.getUpdateTicketPanel(updateTicketPanelRequestDAO);
            } catch (Exception _ex) {
                Log.d(TAG, _ex.toString());
                updateTicketPanelResponseDAO.setException(new Exception(_ex));
            }
            // Diagnostic logging only; neither this check nor the handler check below changes the
            // flow.
            if (context == null) {
                Log.d(TAG, "context IS NULL !!!");
            } else {
                Log.d(TAG, "context IS NOT NULL !!!");
            }
            // The post happens only for a MainActivity context. onPostExecute then runs on the
            // thread of that handler, after execute has already returned the same response object.
            if (context instanceof MainActivity) {
                if (((MainActivity) context).getHandler() == null) {
                    Log.d(TAG, "context.getHandler() IS NULL !!!");
                } else {
                    Log.d(TAG, "context.getHandler() IS NOT NULL !!!");

                }

                ((MainActivity) context).getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(updateTicketPanelResponseDAO);
                    }
                });
            }

            return updateTicketPanelResponseDAO;
        }

        /**
         * Empty hook reached through the posted Runnable. Override it to react to each poll
         * result, keeping in mind which thread the handler belongs to.
         */
        public void onPostExecute(UpdateTicketPanelResponseDAO result) {
        }

    }

    /**
     * AsyncTask form of the same panel call. doInBackground makes the call on a worker thread and
     * returns a response whose exception slot is null on success.
     */
    public class UpdateTicketPanelWebServiceTask extends
            AsyncTask<UpdateTicketPanelRequestDAO, Void, UpdateTicketPanelResponseDAO> {

        // doInBackground executes the updateTicketPanel webservice.
        @Override
        protected UpdateTicketPanelResponseDAO doInBackground(UpdateTicketPanelRequestDAO... _updateTicketPanelRequestDAO) {

            // Only the first request is used; executing with no arguments throws
            // ArrayIndexOutOfBoundsException.
            UpdateTicketPanelRequestDAO updateTicketPanelRequestDAO = _updateTicketPanelRequestDAO[0];
            final UpdateTicketPanelResponseDAO updateTicketPanelResponseDAO = new UpdateTicketPanelResponseDAO();
            updateTicketPanelResponseDAO.setException(null);

            WebServiceFacade webServiceFacade = WebServiceFacade.getInstance(configManager);

            try {

                webServiceFacade.getUpdateTicketPanel(updateTicketPanelRequestDAO);
            } catch (Exception _ex) {
                Log.d(TAG, _ex.toString());
                updateTicketPanelResponseDAO.setException(new Exception(_ex));
            }
            return updateTicketPanelResponseDAO;
        }

        @Override
        protected void onPostExecute(UpdateTicketPanelResponseDAO result) {
        }

    }

    /**
     * Status request with no result. Exceptions are printed, and the task completes with null
     * either way.
     */
    public class GetSystemStatusWebServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                WebServiceFacade webServiceFacade = WebServiceFacade.getInstance();
                webServiceFacade.getServiceStatusRequest();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * params[0] is passed to the printer status request, so execute must receive at least one
     * Integer. Any failure is only printed.
     */
    public class UpdatePrinterStatusWebServiceTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {

            try {
                WebServiceFacade webServiceFacade = WebServiceFacade.getInstance();
                webServiceFacade.getUpdatePrinterStatusRequest(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Static, so it holds no reference to the helper and reaches shared state through
     * ConfigManager and WebserviceState. doInBackground turns the config reply into a
     * GlobalAppsConfigResponse, and onPostExecute reports any error on the UI thread.
     */
    public static class GetGlobalAppsConfigWebServiceTask extends AsyncTask<GlobalAppsConfigRequest, Void, GlobalAppsConfigResponse> {
        /**
         * Kept as a field because onPostExecute needs the request's startup activity for its
         * toast.
         */
        GlobalAppsConfigRequest globalAppsConfigRequest;
        ConfigManager cm;

        @Override
        protected GlobalAppsConfigResponse doInBackground(GlobalAppsConfigRequest... _globalAppsConfigRequests) {
            Log.d(TAG, "GlobalAppsConfigResponse :  1");
            // Cleared before the request, so WebserviceState never shows success left over from an
            // earlier run while this one is in flight or after it fails.
            WebserviceState.getInstance().setGetGlobalAppsConfigSuccess(false);
            globalAppsConfigRequest = _globalAppsConfigRequests[0];
            final GlobalAppsConfigResponse globalAppsConfigResponse = new GlobalAppsConfigResponse();
            globalAppsConfigResponse.setException(null);
            cm = ConfigManager.getInstance(globalAppsConfigRequest.getStartUpActivity());
            // Makes sure the local special-request directory exists before the call, whether or
            // not the fetch then succeeds.
            CommonUtils.getInstance().checkToMkDirIfNotExists(ConfigManager.LOCAL_SPECIALREQUEST_DIR);
            JSONObject globalAppsConfigJSONObject;
            Log.d(TAG, "GlobalAppsConfigResponse :  2");
            WebServiceFacade webServiceFacade = WebServiceFacade.getInstance();

            try {
                // Any exception from here to the end of the try aborts the whole parse, whether it
                // comes from the network, a missing required key or a bad number. The catch
                // records failure, and the finally still notifies the startup activity.
                globalAppsConfigJSONObject = webServiceFacade.getAppsGlobalConfig(globalAppsConfigRequest);
                Log.d(TAG, "GlobalAppsConfigResponse :  3");
                String version = globalAppsConfigJSONObject.getString("version");
                String[] versions = version.split("\\.");
                // encode "x.y.z" as x * 1000000 + y * 10000 + z * 100
                int v = 0;
                // Trace: "2.5.13" splits into "2", "5", "13", giving 2 * 1000000 + 5 * 10000 + 13
                // * 100 = 2051300. Parts beyond the third are parsed but add nothing, and a
                // non-numeric part throws NumberFormatException. Minor and patch keep their places
                // distinct only below 100: 1.100.0 and 2.0.0 both give 2000000.
                for (int i = 0; i < versions.length; i++) {
                    int curInteger = Integer.parseInt(versions[i]);

                    if (i == 0) {
                        curInteger = curInteger * 1000000;
                        v = v + curInteger;
                    } else if (i == 1) {
                        curInteger = curInteger * 10000;
                        v = v + curInteger;
                    } else if (i == 2) {
                        curInteger = curInteger * 100;
                        v = v + curInteger;
                    }
                }
                globalAppsConfigResponse.setVersion(v);
                globalAppsConfigResponse.setShopAddress(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_shopaddress));
                Log.d(TAG, "ShopAddress : " + globalAppsConfigResponse.getShopAddress());
                globalAppsConfigResponse.setShopAddressEN(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_shopaddress_en));
                Log.d(TAG, "ShopAddressEN : " + globalAppsConfigResponse.getShopAddressEN());
                globalAppsConfigResponse.setShopCode(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_shopcode));
                Log.d(TAG, "ShopCode : " + globalAppsConfigResponse.getShopCode());
                globalAppsConfigResponse.setShopTel(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_shop_tel));
                globalAppsConfigResponse.setServerIp(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_serverip));
                Log.d(TAG, "ServerIp : " + globalAppsConfigResponse.getServerIp());
                globalAppsConfigResponse.setMaxRequest(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_maxrequest));
                Log.d(TAG, "MaxRequest : " + globalAppsConfigResponse.getMaxRequest());
                globalAppsConfigResponse.setMaxRequestMsg(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_maxrequestmsg));
                Log.d(TAG, "MaxRequestMsg : " + globalAppsConfigResponse.getMaxRequestMsg());
                globalAppsConfigResponse.setPaxWarning(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_paxwarning));
                Log.d(TAG, "PaxWarning : " + globalAppsConfigResponse.getPaxWarning());
                globalAppsConfigResponse.setPaxWarningMsg(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_paxwarningmsg));
                Log.d(TAG, "PaxWarningMsg : " + globalAppsConfigResponse.getPaxWarningMsg());
                globalAppsConfigResponse.setPaxWarningMsgEN(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_paxwarningmsg_en));
                Log.d(TAG, "PaxWarningMsgEN : " + globalAppsConfigResponse.getPaxWarningMsgEN());
                globalAppsConfigResponse.setAdminPassword(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_password));
                Log.d(TAG, "Password : ***");
                globalAppsConfigResponse.setLockscreenPassword(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_lockscreen_password));
                Log.d(TAG, "LockscreenPassword : ***");
                globalAppsConfigResponse.setClientsettingsPassword(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_clientsettings_password));
                Log.d(TAG, "ClientsettingsPassword : ***");
                globalAppsConfigResponse.setSkipallPassword(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_skipall_password));
                Log.d(TAG, "SkipallPassword : ***");
                globalAppsConfigResponse.setUshersettingsPassword(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_ushersettings_password));
                Log.d(TAG, "UshersettingsPassword : ***");
                // Read with optString, so this key may be absent; a missing call number becomes
                // the string "null", not a Java null. The keys read with getString are required.
                globalAppsConfigResponse.setUshersettingsCallNumber(globalAppsConfigJSONObject.optString(WebServiceFacade.KEY_globalConfig_ushersettings_CallNumber, "null"));
                Log.d(TAG, "UshersettingsCallNumber : " + globalAppsConfigResponse.getUshersettingsCallNumber());
                globalAppsConfigResponse.setUshersettingsScreenSaver(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_ushersettings_ScreenSaver));
                Log.d(TAG, "UshersettingsScreenSaver : " + globalAppsConfigResponse.getUshersettingsScreenSaver());
                // org.json's getBoolean also accepts the strings "true" and "false"; any other
                // value throws and fails the whole config.
                globalAppsConfigResponse.setQueueInterruptable(globalAppsConfigJSONObject.getBoolean(WebServiceFacade.KEY_globalConfig_queue_interruptable));
                Log.d(TAG, "QueueInterruptable : " + globalAppsConfigResponse.getQueueInterruptable());
                globalAppsConfigResponse.setBackupIp(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_backupip));
                // A missing printer-always-open key defaults to false.
                globalAppsConfigResponse.setPrinterAlwaysOpen(globalAppsConfigJSONObject.optBoolean(WebServiceFacade.KEY_globalConfig_printer_always_open, false));
                globalAppsConfigResponse.setPrintFrom(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_print_from));
                // Keeps only the first character, upper-cased, so "client" becomes "C". An empty
                // string throws StringIndexOutOfBoundsException and fails the config. The sound
                // block below overwrites this value.
                globalAppsConfigResponse.setSoundFromClient(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_sound_from).substring(0, 1).toUpperCase());

                // -1 stands for no ticket layout sent by the server.
                globalAppsConfigResponse.setTicketLayout(globalAppsConfigJSONObject.optInt(WebServiceFacade.KEY_globalConfig_ticketLayout, -1));

                // The key is read only when the build's niuji boolean resource is true, and then
                // it is required. Otherwise the value is false whatever the reply holds.
                globalAppsConfigResponse.setNiuJiFullTicket(globalAppsConfigRequest.getStartUpActivity().getResources().getBoolean(R.bool.niuji) ? globalAppsConfigJSONObject.getBoolean(WebServiceFacade.KEY_globalConfig_niuJiFullTicket): false);
                // check whether the service is enabled
                globalAppsConfigResponse.setServiceEnabled(globalAppsConfigJSONObject.optBoolean(WebServiceFacade.KEY_globalConfig_service_enabled, true));
                // tel number input settings
                globalAppsConfigResponse.setInputTel(globalAppsConfigJSONObject.optBoolean(WebServiceFacade.KEY_globalConfig_input_tel));
                // Missing pattern or message keys come back from optString as empty strings, and a
                // missing input-tel flag as false.
                globalAppsConfigResponse.setInputTelPattern(globalAppsConfigJSONObject.optString(WebServiceFacade.KEY_globalConfig_input_tel_pattern));
                globalAppsConfigResponse.setInputTelMsg(globalAppsConfigJSONObject.optString(WebServiceFacade.KEY_globalConfig_input_tel_msg));
                // check whether the ivrs is enabled for the branch
                globalAppsConfigResponse.setHasIvrs(globalAppsConfigJSONObject.optBoolean(WebServiceFacade.KEY_globalConfig_has_ivrs));
                // filename of the queue display
                try {
                    // the global config may not include this key
                    globalAppsConfigResponse.setQueueDisplayFile(globalAppsConfigJSONObject.getString(WebServiceFacade.KEY_globalConfig_queueDisplayFile));
                }catch (Exception ex){
                    // A missing key leaves an empty file name instead of failing the whole config.
                    globalAppsConfigResponse.setQueueDisplayFile("");
                }

                // handle the ticketgroup
                // "prefix":"A","min":"1","max":"99"
                JSONArray queueArray = globalAppsConfigJSONObject.getJSONArray(WebServiceFacade.KEY_globalConfig_queuetype);
                // One TicketGroupRangeDAO per queue entry, in array order. min and max stay
                // strings as sent, and the category is optional, empty when absent.
                for (int i = 0; i < queueArray.length(); i++) {
                    JSONObject curQueueJSONObj = queueArray.getJSONObject(i);
                    TicketGroupRangeDAO tgrdao = new TicketGroupRangeDAO(globalAppsConfigRequest.getStartUpActivity());
                    // The prefix ID is the entry's position, so entries A, B and C get IDs "0",
                    // "1" and "2"; reordering the server array renumbers the groups.
                    tgrdao.setPrefixID(i + "");
                    tgrdao.setPrefixLabel(curQueueJSONObj.getString(WebServiceFacade.KEY_globalConfig_prefix));
                    tgrdao.setMin(curQueueJSONObj.getString(WebServiceFacade.KEY_globalConfig_min));
                    tgrdao.setMax(curQueueJSONObj.getString(WebServiceFacade.KEY_globalConfig_max));
                    tgrdao.setCategory(curQueueJSONObj.optString(WebServiceFacade.KEY_globalConfig_category));
                    globalAppsConfigResponse.getQueueTypeList().add(tgrdao);
                    Log.d(TAG, "ticketGroupRangeDAO : " + tgrdao.getPrefixID() + " -- " + tgrdao.getMin() + " -- " + tgrdao.getMax() + " -- " + tgrdao.getDescription());
                }


                // get queue category info.
                JSONArray jsonQueueCategory = globalAppsConfigJSONObject.optJSONArray(WebServiceFacade.KEY_globalConfig_queueCategory);
                // Optional; when absent, the response keeps whatever category map and list it
                // already had. The map gives a label by code and the list keeps server order, so a
                // repeated code keeps its last label in the map but appears twice in the list.
                if (jsonQueueCategory != null) {
                    HashMap<String, String> queueCategory = new HashMap<String, String>();
                    List<String> categoryList = new ArrayList<String>();

                    for (int i = 0; i < jsonQueueCategory.length(); i++) {
                        JSONObject jcate = jsonQueueCategory.getJSONObject(i);
                        String code = jcate.getString(WebServiceFacade.KEY_globalConfig_code);
                        String label = jcate.getString(WebServiceFacade.KEY_globalConfig_label);
                        queueCategory.put(code, label);
                        categoryList.add(code);
                    }
                    globalAppsConfigResponse.setQueueCategory(queueCategory);
                    globalAppsConfigResponse.setCategoryList(categoryList);

                }

                // get period info.
                JSONArray jsonPeriod = globalAppsConfigJSONObject.optJSONArray(WebServiceFacade.KEY_globalConfig_period);
                // Also optional. Each period needs code, label, from, to and a category array of
                // string arrays, or the whole config fails.
                if (jsonPeriod != null) {
                    ArrayList<Period> periodList = new ArrayList<Period>();
                    for (int i = 0; i < jsonPeriod.length(); i++) {
                        JSONObject jperiod = jsonPeriod.getJSONObject(i);
                        Period period = new Period();
                        period.setCode(jperiod.getString(WebServiceFacade.KEY_globalConfig_period_code));
                        period.setLabel(jperiod.getString(WebServiceFacade.KEY_globalConfig_period_label));
                        period.setFrom(jperiod.getString(WebServiceFacade.KEY_globalConfig_period_from));
                        period.setTo(jperiod.getString(WebServiceFacade.KEY_globalConfig_period_to));
                        // Eight fixed slots: inner array j lands in slot j and unused slots stay
                        // null. For example, three inner arrays fill slots 0 to 2 and leave 3 to 7
                        // null. A ninth inner array throws ArrayIndexOutOfBoundsException and
                        // fails the whole config.
                        ArrayList<String>[] category = new ArrayList[8];
                        JSONArray jCategory = jperiod.getJSONArray(WebServiceFacade.KEY_globalConfig_period_category);
                        for (int j = 0; j < jCategory.length(); j++) {
                            ArrayList<String> timeList = new ArrayList<String>();
                            JSONArray jcate = jCategory.getJSONArray(j);
                            for (int k = 0; k < jcate.length(); k++) {
                                timeList.add(jcate.getString(k));
                            }
                            category[j] = timeList;
                        }
                        period.setCategory(category);
                        periodList.add(period);
                    }
                    globalAppsConfigResponse.setPeriodList(periodList);
                }

                // getJSONObject throws rather than returning null when "sound" is absent, so a
                // config without it fails as a whole.
                JSONObject jsonSound = globalAppsConfigJSONObject.getJSONObject("sound");
                if (jsonSound != null) {
                    // Overrides the sound-from value taken from the top-level key, with the same
                    // first-letter rule.
                    globalAppsConfigResponse.setSoundFromClient(jsonSound.getString("soundFrom").substring(0, 1).toUpperCase());
                    ArrayList<Sound> soundList = new ArrayList<Sound>();
                    JSONArray jLocale = jsonSound.getJSONArray("locale");
                    for (int i = 0; i < jLocale.length(); i++) {
                        JSONObject jlocale = jLocale.getJSONObject(i);
                        String code = jlocale.getString("code");
                        String location = jlocale.getString("location");
                        // rate arrives as a string and is parsed, so "1.0" works but a non-numeric
                        // rate fails the config.
                        float rate = Float.parseFloat(jlocale.getString("rate"));
                        boolean spacing = jlocale.getBoolean("spacing");
                        Sound sound = new Sound(code, location, rate, spacing);
                        soundList.add(sound);
                    }
                    globalAppsConfigResponse.setSoundList(soundList);
                }

                // Reached only after every required key has parsed. The response is published to
                // WebserviceState before the finally pushes it into ConfigManager.
                WebserviceState.getInstance().setGetGlobalAppsConfigSuccess(true);
                WebserviceState.getInstance().setGlobalAppsConfigResponse(globalAppsConfigResponse);


            } catch (Exception _ex) {
                _ex.printStackTrace();
                globalAppsConfigResponse.setException(new Exception(_ex));
                WebserviceState.getInstance().setGetGlobalAppsConfigSuccess(false);
            } finally {
                // Success is read back from WebserviceState, so ConfigManager is updated only when
                // the try ran to its end and a partial parse never reaches initGlobalConfig.
                if (WebserviceState.getInstance().isGetGlobalAppsConfigSuccess()) {
                    cm.initGlobalConfig(globalAppsConfigResponse);
                }
                // Runs after both success and failure of the parse, so a startup activity waiting
                // on the config lock is woken. It runs on the worker thread, before onPostExecute
                // shows any error.
                globalAppsConfigRequest.getStartUpActivity().notifyConfigLock();
            }
            return globalAppsConfigResponse;
        }

        @Override
        protected void onPostExecute(final GlobalAppsConfigResponse result) {
            // Runs on the UI thread. The error goes to the log file and a toast, and nothing is
            // retried here.
            if (null != result.getException()) {
                LogWriter.getInstance().appendErrorToLog(result.getException().toString());
                CommonUtils.getInstance().printToast(globalAppsConfigRequest.getStartUpActivity(), result.getException().toString());
            }
        }
    }

    /**
     * Non-static so that onPostExecute can use the helper's current context. doInBackground asks
     * the server for the next queue number, and onPostExecute routes the outcome to MainActivity.
     */
    public class QueueWebServiceTask extends AsyncTask<QueueRequestDAO, Void, RequestTicketResponse> {
        /**
         * Carries a failure from the worker thread to onPostExecute, because doInBackground can
         * only return the response, which stays null on error.
         */
        Exception exception = null;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected RequestTicketResponse doInBackground(QueueRequestDAO... _queueRequestDAO) {

            QueueRequestDAO queueRequestDAO = _queueRequestDAO[0];

            WebServiceFacade webServiceFacade = WebServiceFacade.getInstance();
            RequestTicketResponse requestTicketResponse = null;
            JSONObject queueJSONObj;
            try {
                // If the request or the RequestTicketResponse constructor throws, the result stays
                // null and the exception field is set.
                queueJSONObj = webServiceFacade.getNextQueueNumber(queueRequestDAO);
                requestTicketResponse = new RequestTicketResponse(queueJSONObj);
            } catch (Exception _ex) {
                exception = _ex;
            }

            return requestTicketResponse;
        }

        @Override
        protected void onPostExecute(RequestTicketResponse result) {
            if (context instanceof MainActivity) {
                // Checked before the result is used, so a null result from a failed request is
                // never dereferenced. The screen is re-enabled so the user can try again.
                if (null != exception) {
                    ((MainActivity) context).enableWholeScreen();
                    LogWriter.getInstance().appendErrorToLog(exception.toString());
                    CommonUtils.getInstance().printToast(context, context.getResources().getString(R.string.queue_response_error));
                } else {
                    // matches tests the whole string as a regex; these words hold no special
                    // characters, so it acts as an exact, case-sensitive comparison, and "Success"
                    // does not match.
                    if (result.getResponse().matches("success")) {
                        ((MainActivity) context).requestTicketCallback(result);

                    } else {
                        // "servicedisabled" and "breakTime" log and toast their own texts and
                        // leave the screen disabled. Any other response appends the server message
                        // to the toast and re-enables the screen.
                        if (result.getResponse().matches("servicedisabled")) {

                            LogWriter.getInstance().appendErrorToLog(context.getResources().getString(R.string.queue_service_disabled));
                            CommonUtils.getInstance().printToast(context, context.getResources().getString(R.string.queue_service_disabled));
                        } else if (result.getResponse().matches("breakTime")) {
                            LogWriter.getInstance().appendErrorToLog(context.getResources().getString(R.string.queue_break_time_enabled));
                            CommonUtils.getInstance().printToast(context, context.getResources().getString(R.string.queue_break_time_enabled));
                        }else {
                            LogWriter.getInstance().appendErrorToLog(result.getMsg());
                            CommonUtils.getInstance().printToast(context, context.getResources().getString(R.string.queue_response_error) + "\n" + result.getMsg());
                        }

                        // resume the screen after a ticket request error
                        if (!result.getResponse().matches("servicedisabled") && !result.getResponse().matches("breakTime")) {
                            ((MainActivity) context).enableWholeScreen();
                        }
                    }
                }
            }

        }
    }

    /**
     * Static downloader that copies a remote URL to a local path, skipping the copy when the
     * remote last-modified time equals the known one and retrying failed attempts. The request's
     * optional post-execute hook runs its background part on the worker thread and its foreground
     * part on the UI thread, both only after success.
     */
    public static class AsnycDownloadUrlWebServiceTask extends AsyncTask<DownloadUrlRequest, Void, DownloadUrlResponse> {
        DownloadUrlRequest downloadUrlRequest;
        File file;
        InputStream inputStream;
        /**
         * -1, from the no-argument constructor, stands for no known time, so any server time other
         * than -1 triggers a download.
         */
        long curModifiedDate = -1;

        public AsnycDownloadUrlWebServiceTask() {

        }

        /**
         * Takes the local file's last-modified time so that a download can be skipped when the
         * server reports the same value.
         */
        public AsnycDownloadUrlWebServiceTask(long curModifiedDate) {
            this.curModifiedDate = curModifiedDate;
        }

        @Override
        protected DownloadUrlResponse doInBackground(DownloadUrlRequest... _downloadUrlRequest) {

            downloadUrlRequest = _downloadUrlRequest[0];

            DownloadUrlResponse downloadUrlResponse = null;

            InputStream input = null;
            OutputStream output = null;
            boolean finishCurrentRequest = false;
            int downloadRetryCount = 0;
            // Each pass builds a fresh response, so the exception checked after the loop comes
            // from the last attempt only. Attempts follow one another with no pause.
            while (!finishCurrentRequest) {
                input = null;
                output = null;
                downloadUrlResponse = new DownloadUrlResponse();
                downloadUrlResponse.setException(null);
                URLConnection connection = null;
                try {
                    URL url = new URL(downloadUrlRequest.getRemoteFullURLPath());
                    connection = url.openConnection();
                    connection.setConnectTimeout(ConfigManager.ASYNC_WEBSERVICE_CALL_TIMEOUT);
                    connection.setReadTimeout(ConfigManager.ASYNC_WEBSERVICE_CALL_TIMEOUT);
                    connection.connect();
                    long remoteModifiedDate = connection.getLastModified();
                    boolean needToDownload = false;
                    // Zero forces a download whatever the server reports.
                    if (curModifiedDate == 0L) {
                        needToDownload = true;

                    } else {
                        // Example: with a current time of 5000 and a server time of 5000 nothing
                        // is read. The response keeps a null path and no exception, which counts
                        // as success, so the loop ends and the hook still runs. A server time of
                        // 6000 would download.
                        needToDownload = (remoteModifiedDate != curModifiedDate);

                    }
                    if (needToDownload) {
                        connection.getContentLength();
                        input = new BufferedInputStream(connection.getInputStream());
                        // FileOutputStream without append truncates any existing file, so a failed
                        // attempt can leave a partial file until a later attempt succeeds.
                        output = new FileOutputStream(downloadUrlRequest.getLocalFullDestinationPath());
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        // Stamps the file with the server's time, so the value the file reports
                        // afterwards can be passed back as curModifiedDate to skip an unchanged
                        // file.
                        new File(downloadUrlRequest.getLocalFullDestinationPath()).setLastModified(remoteModifiedDate);
                        downloadUrlResponse.setLocalFullDestinationPath(downloadUrlRequest.getLocalFullDestinationPath());
                    }
                } catch (Exception e) {
                    downloadUrlResponse.setException(e);
                    Log.d(TAG, e.toString());
                } finally {
                    // Counted in finally, so every attempt counts whether it succeeded or failed.
                    // Flush and each close sit in separate try blocks so one failure does not skip
                    // the others.
                    downloadRetryCount++;
                    try {
                        if (output != null) {
                            output.flush();
                        }

                    } catch (IOException _ex) {
                        Log.d(TAG, _ex.toString());
                    }
                    try {
                        if (output != null) {
                            output.close();
                        }

                    } catch (IOException _ex) {
                        Log.d(TAG, _ex.toString());
                    }
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignored) {
                        Log.d(TAG, ignored.toString());
                    }
                    // A skipped download never reads the reply, so the connection is ended here.
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }

                if (null == downloadUrlResponse.getException()) {
                    finishCurrentRequest = true;
                    Log.d(TAG, "finished to download..." + downloadUrlResponse.getLocalFullDestinationPath());
                } else {
                    // The count is checked after it is incremented, so a failing URL is tried
                    // DOWNLOAD_RETRY_COUNT + 1 times; a value of 3 gives four attempts. The last
                    // exception stays in the returned response.
                    if ((downloadRetryCount > ConfigManager.DOWNLOAD_RETRY_COUNT)) {
                        finishCurrentRequest = true;
                        Log.d(TAG, "MAX RETRY COUNT REACHED !!!..." + downloadUrlResponse.getLocalFullDestinationPath());

                    } else {
                        Log.d(TAG, "retrying to download..." + downloadUrlResponse.getLocalFullDestinationPath());
                    }

                }
            }
            // The background hook runs on this worker thread only when the final attempt
            // succeeded, including when no download was needed.
            if (null == downloadUrlResponse.getException()) {
                if (null != downloadUrlRequest.getDownloadUrlPostExecute()) {
                    downloadUrlRequest.getDownloadUrlPostExecute().executeBackground();
                }

            }

            return downloadUrlResponse;
        }

        @Override
        protected void onPostExecute(DownloadUrlResponse result) {
            // The foreground hook runs on the UI thread after the background hook, under the same
            // success rule.
            if (null == result.getException()) {
                if (null != downloadUrlRequest.getDownloadUrlPostExecute()) {
                    downloadUrlRequest.getDownloadUrlPostExecute().executeForeground();
                }
            }
        }
    }

    /**
     * Uploads the first given file through the web service facade; errors are only logged.
     */
    public static class AsyncUploadLogFileTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {

            WebServiceFacade webServiceFacade = WebServiceFacade.getInstance();
            try {
                webServiceFacade.uploadLogFile(params[0]);

            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
            }
            return null;
        }
    }

    /**
     * Static task that reads the UI customization reply into a GlobalAppsCustomizationResponse and
     * stores that object in WebserviceState on both success and failure.
     */
    public static class GetGlobalAppsCustomizationWebServiceTask extends AsyncTask<GlobalAppsCustomizationRequest, Void, GlobalAppsCustomizationResponse> {
        GlobalAppsCustomizationRequest globalAppsCustomizationRequest;
        ConfigManager cm;
        @Override
        protected GlobalAppsCustomizationResponse doInBackground(GlobalAppsCustomizationRequest... _globalAppsCustomizationRequests) {


            globalAppsCustomizationRequest = _globalAppsCustomizationRequests[0];
            final GlobalAppsCustomizationResponse globalAppsCustomizationResponse = new GlobalAppsCustomizationResponse();
            globalAppsCustomizationResponse.setException(null);
            cm = ConfigManager.getInstance(globalAppsCustomizationRequest.getStartUpActivity());
            JSONObject appsGlobalCustomizationJSONObject;
            WebServiceFacade webServiceFacade = WebServiceFacade.getInstance();

            try {
                // The sections below use getJSONObject, getString or getInt, so each of those keys
                // is required. The first missing key or wrong type jumps to the catch, with
                // earlier setters already applied to the same response.
                appsGlobalCustomizationJSONObject = webServiceFacade.getAppsGlobalCustomization(globalAppsCustomizationRequest);
                String MenuItemCalledBG;
                String MenuItemCalledFont;
                String ButtonsDefaultBG;
                String ButtonsDefaultFont;
                String ButtonSelectedBG;
                String ButtonSelectedFont;
                String NumOfPplFieldTop;
                String NumOfPplFieldBottom;
                String NumOfPplFieldFont;
                String NumberButtonTop;
                String NumberButtonBottom;
                String NumberButtonFont;
                String Background;
                String SubBackground;
                String Font;
                String ServiceDisabledTextZh;
                String ServiceDisabledTextEn;
                String BreakTimeEnabledTextZh;
                String BreakTimeEnabledTextEn;

                // Each of these sections is a nested object with background and font strings. They
                // stay strings here, unlike the your-number, terms and instruction fonts, which
                // are parsed into colour ints.
                JSONObject menuItemCalledJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_menuitemcalled);
                MenuItemCalledBG = menuItemCalledJSONObject.getString(WebServiceFacade.KEY_globalCustomization_background);
                MenuItemCalledFont = menuItemCalledJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font);

                JSONObject buttonsDefaultJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_buttons_default);
                ButtonsDefaultBG = buttonsDefaultJSONObject.getString(WebServiceFacade.KEY_globalCustomization_background);
                ButtonsDefaultFont = buttonsDefaultJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font);

                JSONObject buttonSelectedJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_button_selected);
                ButtonSelectedBG = buttonSelectedJSONObject.getString(WebServiceFacade.KEY_globalCustomization_background);
                ButtonSelectedFont = buttonSelectedJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font);
                globalAppsCustomizationResponse.setMenuItemCalledBG(MenuItemCalledBG);
                globalAppsCustomizationResponse.setMenuItemCalledFont(MenuItemCalledFont);
                globalAppsCustomizationResponse.setButtonsDefaultBG(ButtonsDefaultBG);
                globalAppsCustomizationResponse.setButtonsDefaultFont(ButtonsDefaultFont);
                globalAppsCustomizationResponse.setButtonSelectedBG(ButtonSelectedBG);
                globalAppsCustomizationResponse.setButtonSelectedFont(ButtonSelectedFont);

                JSONObject numOfPplFieldJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_num_of_ppl_field);
                NumOfPplFieldTop = numOfPplFieldJSONObject.getString(WebServiceFacade.KEY_globalCustomization_top);
                NumOfPplFieldBottom = numOfPplFieldJSONObject.getString(WebServiceFacade.KEY_globalCustomization_bottom);
                NumOfPplFieldFont = numOfPplFieldJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font);
                globalAppsCustomizationResponse.setNumOfPplFieldTop(NumOfPplFieldTop);
                globalAppsCustomizationResponse.setNumOfPplFieldBottom(NumOfPplFieldBottom);
                globalAppsCustomizationResponse.setNumOfPplFieldFont(NumOfPplFieldFont);

                JSONObject numberButtonJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_number_button);
                NumberButtonTop = numberButtonJSONObject.getString(WebServiceFacade.KEY_globalCustomization_top);
                NumberButtonBottom = numberButtonJSONObject.getString(WebServiceFacade.KEY_globalCustomization_bottom);
                NumberButtonFont = numberButtonJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font);
                globalAppsCustomizationResponse.setNumberButtonTop(NumberButtonTop);
                globalAppsCustomizationResponse.setNumberButtonBottom(NumberButtonBottom);
                globalAppsCustomizationResponse.setNumberButtonFont(NumberButtonFont);

                JSONObject serviceModeButtonJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_service_type_button);
                String ServiceModeButtonTop = serviceModeButtonJSONObject.getString(WebServiceFacade.KEY_globalCustomization_top);
                String ServiceModeButtonBottom = serviceModeButtonJSONObject.getString(WebServiceFacade.KEY_globalCustomization_bottom);
                globalAppsCustomizationResponse.setServiceModeButtonTop(ServiceModeButtonTop);
                globalAppsCustomizationResponse.setServiceModeButtonBottom(ServiceModeButtonBottom);

                Background = appsGlobalCustomizationJSONObject.getString(WebServiceFacade.KEY_globalCustomization_background);
                SubBackground = appsGlobalCustomizationJSONObject.getString(WebServiceFacade.KEY_globalCustomization_sub_background);
                Font = appsGlobalCustomizationJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font);
                globalAppsCustomizationResponse.setBackground(Background);
                globalAppsCustomizationResponse.setSubBackground(SubBackground);
                globalAppsCustomizationResponse.setFont(Font);

                // patch queuegroup array
                JSONArray queuegroupArray = appsGlobalCustomizationJSONObject.getJSONArray(WebServiceFacade.KEY_globalCustomization_queuegroup);
                // Appended in array order to the response's lists, so background i and font i
                // belong to queue group i. A failure partway leaves the lists holding the groups
                // read so far.
                for (int i = 0; i < queuegroupArray.length(); i++) {
                    JSONObject curQueuegroup = queuegroupArray.getJSONObject(i);
                    globalAppsCustomizationResponse.getQueueGroupBG().add(curQueuegroup.getString(WebServiceFacade.KEY_globalCustomization_background));
                    globalAppsCustomizationResponse.getQueueGroupFont().add(curQueuegroup.getString(WebServiceFacade.KEY_globalCustomization_font));
                }

                JSONObject yourNumberJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_your_number_field);
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException on anything it cannot parse, which sends the whole
                // parse to the fallback.
                globalAppsCustomizationResponse.setYourNumberFieldFontColor(Color.parseColor(yourNumberJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font)));
                globalAppsCustomizationResponse.setYourNumberFieldTextZh(yourNumberJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textZh));
                globalAppsCustomizationResponse.setYourNumberFieldTextEn(yourNumberJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textEn));
                globalAppsCustomizationResponse.setYourNumberFieldSizeZh(yourNumberJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_sizeZh));
                globalAppsCustomizationResponse.setYourNumberFieldSizeEn(yourNumberJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_sizeEn));

                JSONObject waitingNumberJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_waiting_number_field);
                globalAppsCustomizationResponse.setWaitingNumFont(waitingNumberJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font));
                globalAppsCustomizationResponse.setWaitingNumSize(waitingNumberJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_size));

                JSONObject termsJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_terms_field);
                globalAppsCustomizationResponse.setTermsFieldFontColor(Color.parseColor(termsJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font)));
                globalAppsCustomizationResponse.setTermsFieldTextZh(termsJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textZh));
                globalAppsCustomizationResponse.setTermsFieldTextEn(termsJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textEn));
                globalAppsCustomizationResponse.setTermsFieldSizeZh(termsJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_sizeZh));
                globalAppsCustomizationResponse.setTermsFieldSizeEn(termsJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_sizeEn));

                JSONObject instructionJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_instructions);
                globalAppsCustomizationResponse.setInstructionsFontColor(Color.parseColor(instructionJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font)));
                globalAppsCustomizationResponse.setInstructionsTextZh(instructionJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textZh));
                globalAppsCustomizationResponse.setInstructionsTextEn(instructionJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textEn));
                globalAppsCustomizationResponse.setInstructionsSizeZh(instructionJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_sizeZh));
                globalAppsCustomizationResponse.setInstructionsSizeEn(instructionJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_sizeEn));

                JSONObject ticketJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_ticket);
                globalAppsCustomizationResponse.setTicketHeight(ticketJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_ticketHeight));
                globalAppsCustomizationResponse.setTicketAlertHeight(ticketJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_ticketAlertHeight));
                globalAppsCustomizationResponse.setTicketNoZh(ticketJSONObject.getString(WebServiceFacade.KEY_globalCustomization_ticketNoZh));
                globalAppsCustomizationResponse.setTicketNoEn(ticketJSONObject.getString(WebServiceFacade.KEY_globalCustomization_ticketNoEn));
                globalAppsCustomizationResponse.setNumOfPplZh(ticketJSONObject.getString(WebServiceFacade.KEY_globalCustomization_numOfPplZh));
                globalAppsCustomizationResponse.setNumOfPplEn(ticketJSONObject.getString(WebServiceFacade.KEY_globalCustomization_numOfPplEn));
                globalAppsCustomizationResponse.setAlertZh(ticketJSONObject.getString(WebServiceFacade.KEY_globalCustomization_alertZh));
                globalAppsCustomizationResponse.setAlertEn(ticketJSONObject.getString(WebServiceFacade.KEY_globalCustomization_alertEn));
                globalAppsCustomizationResponse.setExpiredZh(ticketJSONObject.getString(WebServiceFacade.KEY_globalCustomization_expiredZh));
                globalAppsCustomizationResponse.setExpiredEn(ticketJSONObject.getString(WebServiceFacade.KEY_globalCustomization_expiredEn));
                // Optional layout numbers, used only when the keys are absent: normal text 28,
                // English text 24, line spacing 0, section spacing 40, ticket number 176 and
                // people count 60.
                globalAppsCustomizationResponse.setNormalTextSize(ticketJSONObject.optInt(WebServiceFacade.KEY_globalCustomization_normalTextSize, 28));
                globalAppsCustomizationResponse.setNormalTextSizeEn(ticketJSONObject.optInt(WebServiceFacade.KEY_globalCustomization_normalTextSizeEn, 24));
                globalAppsCustomizationResponse.setNextLineSpace(ticketJSONObject.optInt(WebServiceFacade.KEY_globalCustomization_nextLineSpace, 0));
                globalAppsCustomizationResponse.setNextSectionSpace(ticketJSONObject.optInt(WebServiceFacade.KEY_globalCustomization_nextSectionSpace, 40));
                globalAppsCustomizationResponse.setTicketNoFontSize(ticketJSONObject.optInt(WebServiceFacade.KEY_globalCustomization_ticketNoFontSize, 176));
                globalAppsCustomizationResponse.setNumberOfPeopleFontSize(ticketJSONObject.optInt(WebServiceFacade.KEY_globalCustomization_numberOfPeopleFontSize, 60));


                JSONObject sufficientModeJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_sufficientMode);
                globalAppsCustomizationResponse.setSufficientModeTextZh(sufficientModeJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textZh));
                globalAppsCustomizationResponse.setSufficientModeTextEn(sufficientModeJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textEn));
                globalAppsCustomizationResponse.setSufficientModeSizeZh(sufficientModeJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_sizeZh));
                globalAppsCustomizationResponse.setSufficientModeSizeEn(sufficientModeJSONObject.getInt(WebServiceFacade.KEY_globalCustomization_sizeEn));
                globalAppsCustomizationResponse.setSufficientModeBG(sufficientModeJSONObject.getString(WebServiceFacade.KEY_globalCustomization_background));
                globalAppsCustomizationResponse.setSufficientModeFont(sufficientModeJSONObject.getString(WebServiceFacade.KEY_globalCustomization_font));

                // service disabled text
                JSONObject serviceDisabledJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_serviceDisabled);
                ServiceDisabledTextZh = serviceDisabledJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textZh);
                ServiceDisabledTextEn = serviceDisabledJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textEn);
                globalAppsCustomizationResponse.setServiceDisabledTextZh(ServiceDisabledTextZh);
                globalAppsCustomizationResponse.setServiceDisabledTextEn(ServiceDisabledTextEn);

                // break time text
                JSONObject breakTimeJSONObject = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_breakTime);
                BreakTimeEnabledTextZh = breakTimeJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textZh);
                BreakTimeEnabledTextEn = breakTimeJSONObject.getString(WebServiceFacade.KEY_globalCustomization_textEn);
                globalAppsCustomizationResponse.setBreakTimeEnabledTextZh(BreakTimeEnabledTextZh);
                globalAppsCustomizationResponse.setBreakTimeEnabledTextEn(BreakTimeEnabledTextEn);

                // A literal string matched against itself, so the condition is always true and the
                // tel-instruction section is required like the others.
                if ("kabu".matches("kabu")) {
                    JSONObject telInstructionJSON = appsGlobalCustomizationJSONObject.getJSONObject(WebServiceFacade.KEY_globalCustomization_tel_instructions);
                    globalAppsCustomizationResponse.setTelInstructionTextZh(telInstructionJSON.getString(WebServiceFacade.KEY_globalCustomization_textZh));
                    globalAppsCustomizationResponse.setTelInstructionTextEn(telInstructionJSON.getString(WebServiceFacade.KEY_globalCustomization_textEn));
                    globalAppsCustomizationResponse.setTelInstructionSizeZh(telInstructionJSON.getInt(WebServiceFacade.KEY_globalCustomization_sizeZh));
                    globalAppsCustomizationResponse.setTelInstructionSizeEn(telInstructionJSON.getInt(WebServiceFacade.KEY_globalCustomization_sizeEn));
                    globalAppsCustomizationResponse.setTelInstructionFont(telInstructionJSON.getString(WebServiceFacade.KEY_globalCustomization_font));
                }
                // Reached only when every section parsed; otherwise the catch stores the same
                // object.
                WebserviceState.getInstance().setGlobalAppsCustomizationResponse(globalAppsCustomizationResponse);
            } catch (Exception ex) {
                ex.printStackTrace();
                // The fallback colours overwrite only these fields plus the waiting-number font
                // and size. Texts and other sizes keep whatever the failed parse had set, or the
                // response's own defaults.
                globalAppsCustomizationResponse.setMenuItemCalledBG("#00FF00");
                globalAppsCustomizationResponse.setMenuItemCalledFont("#000000");
                globalAppsCustomizationResponse.setButtonsDefaultBG("#990000");
                globalAppsCustomizationResponse.setButtonsDefaultFont("#FFFFFF");
                globalAppsCustomizationResponse.setButtonSelectedBG("#FFFF00");
                globalAppsCustomizationResponse.setButtonSelectedFont("#000000");

                globalAppsCustomizationResponse.setNumOfPplFieldTop("#B00000");
                globalAppsCustomizationResponse.setNumOfPplFieldBottom("#FF0000");
                globalAppsCustomizationResponse.setNumOfPplFieldFont("#FFFFFF");

                globalAppsCustomizationResponse.setNumberButtonTop("#BF2F2C");
                globalAppsCustomizationResponse.setNumberButtonBottom("#461111");
                globalAppsCustomizationResponse.setNumberButtonFont("#FFFFFF");

                globalAppsCustomizationResponse.setServiceModeButtonTop("#BF2F2C");
                globalAppsCustomizationResponse.setServiceModeButtonBottom("#461111");

                globalAppsCustomizationResponse.setBackground("#FFFFFF");
                globalAppsCustomizationResponse.setSubBackground("#FFFFFF");
                globalAppsCustomizationResponse.setFont("#000000");
                globalAppsCustomizationResponse.setWaitingNumFont("#FFFF00");
                globalAppsCustomizationResponse.setWaitingNumSize(200);


                // Stored after failure as well, so readers of WebserviceState find a customization
                // object on both paths.
                WebserviceState.getInstance().setGlobalAppsCustomizationResponse(globalAppsCustomizationResponse);
            }
            return globalAppsCustomizationResponse;
        }


        @Override
        protected void onPostExecute(final GlobalAppsCustomizationResponse result) {

        }
    }


}
