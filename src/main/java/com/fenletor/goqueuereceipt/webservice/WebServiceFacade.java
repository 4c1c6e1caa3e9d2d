/*
 * Builds request URLs for a queue-ticket web service and sends ticket, configuration,
 * customization, log-upload, status and printer-status requests to it. Each URL starts from the
 * base address held by the shared static ConfigManager, and HTTP_HEADER is added in front when
 * that address does not already start with it. The appropriate relative path or query is then
 * appended. A ticket request changes both its endpoint and its parameter set depending on the
 * configured version number. Every network call goes through JSONParser. The config manager must
 * be set, through getInstance(ConfigManager) or setConfigManager, before any URL or request method
 * runs, since all of them dereference it.
 */
package com.fenletor.goqueuereceipt.webservice;

import android.text.TextUtils;
import android.util.Log;

import com.fenletor.common.DataHelper;
import com.fenletor.goqueuereceipt.model.GlobalAppsConfigRequest;
import com.fenletor.goqueuereceipt.model.GlobalAppsCustomizationRequest;
import com.fenletor.goqueuereceipt.model.QueueRequestDAO;
import com.fenletor.goqueuereceipt.model.UpdateTicketPanelRequestDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceFacade {
    /**
     * Log tag, used only by getAppsGlobalConfig in this class.
     */
    static String TAG = "WebServiceFacade :: ";

    /**
     * These public static fields are not final, so any class can reassign them. The URL strings
     * below copy their values once, at class initialisation, so a later change would not reach
     * those URLs.
     */
    public static String KEY_action = "action";
    public static String KEY_QUEUE_response = "response";
    public static String KEY_QUEUE_request = "request";
    public static String KEY_QUEUE_code = "code";
    public static String KEY_QUEUE_ticket_column = "ticket_column";
    public static String KEY_QUEUE_ticket_number = "ticket_number";
    public static String KEY_QUEUE_shopCode = "shopCode";
    public static String KEY_QUEUE_shopName = "shopName";
    public static String KEY_QUEUE_shopTel = "shopTel";
    public static String KEY_QUEUE_shopAddress = "shopAddress";
    public static String KEY_QUEUE_prefix = "ticket_prefix";
    public static String KEY_QUEUE_date = "date";
    public static String KEY_QUEUE_time = "time";
    /**
     * KEY_QUEUE_numberX, KEY_number_x and KEY_QUEUE_id-style keys can share text with other
     * groups. For example, "number" appears here and under KEY_number_x, and "code" appears under
     * three different names.
     */
    public static String KEY_QUEUE_numberX = "number";
    public static String KEY_QUEUE_numberC = "numberC";
    public static String KEY_QUEUE_tel = "tel";
    public static String KEY_QUEUE_ppl = "ppl";
    public static String KEY_QUEUE_category = "category";
    public static String KEY_QUEUE_lateDuration = "lateDuration";
    public static String KEY_QUEUE_specialrequest = "specialrequest";
    public static String KEY_QUEUE_ivrs = "ivrsLang";
    public static String KEY_QUEUE_ticketnumber = "ticketnumber";
    public static String KEY_QUEUE_id = "id";

    /**
     * Sent as the action query value in queueURL. It is used only for configured versions below
     * 3020000.
     */
    public static String KEY_QUEUE_action_value = "requestTicket";

    public static String KEY_UpdateTicketPanel_action_value = "updateTicketPanel";

    /**
     * Keys prefixed KEY_globalConfig_ name fields by convention and are not read in this class.
     * The period keys reuse the same strings as code, category and label.
     */
    public static String KEY_globalConfig_code = "code";
    public static String KEY_globalConfig_shopcode = "shopcode";
    public static String KEY_globalConfig_input_tel = "inputTel";
    public static String KEY_globalConfig_input_tel_msg = "inputTelMsg";
    public static String KEY_globalConfig_serverip = "serverip";
    public static String KEY_globalConfig_backupip = "backupip";
    public static String KEY_globalConfig_printerip = "printerip";
    public static String KEY_globalConfig_input_tel_pattern = "inputTelPattern";
    public static String KEY_globalConfig_password = "password";
    public static String KEY_globalConfig_ushersettings_password = "ushersettings";
    public static String KEY_globalConfig_clientsettings_password = "clientsettings";
    public static String KEY_globalConfig_lockscreen_password = "lockscreen";
    public static String KEY_globalConfig_skipall_password = "skipall";
    public static String KEY_globalConfig_ushersettings_ScreenSaver = "ScreenSaver";
    public static String KEY_globalConfig_ushersettings_CallNumber = "CallNumber";
    public static String KEY_globalConfig_maxrequest = "maxrequest";
    public static String KEY_globalConfig_maxrequestmsg = "maxrequestmsg";
    public static String KEY_globalConfig_paxwarning = "paxwarning";
    public static String KEY_globalConfig_paxwarningmsg = "paxwarningmsg";
    public static String KEY_globalConfig_paxwarningmsg_en = "paxwarningmsgEN";
    public static String KEY_globalConfig_shopaddress = "shopaddress";
    public static String KEY_globalConfig_shopaddress_en = "shopaddressEN";
    public static String KEY_globalConfig_min = "min";
    public static String KEY_globalConfig_max = "max";
    public static String KEY_globalConfig_prefix = "prefix";
    public static String KEY_globalConfig_queue_interruptable = "queueInterruptable";
    public static String KEY_globalConfig_category = "category";
    public static String KEY_globalConfig_label = "label";
    public static String KEY_globalConfig_period = "period";
    public static String KEY_globalConfig_period_code = "code";
    public static String KEY_globalConfig_period_category = "category";
    public static String KEY_globalConfig_period_label = "label";
    public static String KEY_globalConfig_period_from = "from";
    public static String KEY_globalConfig_period_to = "to";
    public static String KEY_globalConfig_queueDisplayFile = "queueDisplayFile";
    public static String KEY_globalConfig_sound_from = "soundFrom";
    public static String KEY_globalConfig_print_from = "printFrom";
    public static String KEY_globalConfig_shop_tel = "shopTel";
    public static String KEY_globalConfig_printer_always_open = "printerAlwaysOpen";
    public static String KEY_globalConfig_ticketLayout = "printTicketLayout";
    public static String KEY_globalConfig_has_ivrs = "hasIvrs";
    public static String KEY_globalConfig_niuJiFullTicket = "ngauKeeFullTicket";
    public static String KEY_globalConfig_queueCategory = "queueCategory";
    public static String KEY_globalConfig_queuetype = "queuetype";
    public static String KEY_globalConfig_service_enabled = "serviceEnable";
    public static String KEY_globalConfig_specialrequest = "specialrequest";

    /**
     * Customization keys, likewise not read here. Reading them is left to other callers.
     */
    public static String KEY_globalCustomization_number_button = "numberButton";
    public static String KEY_globalCustomization_ticket = "ticket";
    public static String KEY_globalCustomization_size = "size";
    public static String KEY_globalCustomization_alertZh = "alertZh";
    public static String KEY_globalCustomization_alertEn = "alertEn";
    public static String KEY_globalCustomization_ticketAlertHeight = "alertHeight";
    public static String KEY_globalCustomization_ticketHeight = "height";
    public static String KEY_globalCustomization_sizeZh = "sizeZh";
    public static String KEY_globalCustomization_sizeEn = "sizeEn";
    public static String KEY_globalCustomization_textZh = "textZh";
    public static String KEY_globalCustomization_textEn = "textEn";
    public static String KEY_globalCustomization_queuegroup = "queue_group";
    public static String KEY_globalCustomization_background = "background";
    public static String KEY_globalCustomization_service_type_button = "serviceTypeButton";
    public static String KEY_globalCustomization_ticketNoZh = "ticketNoZh";
    public static String KEY_globalCustomization_ticketNoEn = "ticketNoEn";
    public static String KEY_globalCustomization_sub_background = "subBackground";
    public static String KEY_globalCustomization_sufficientMode = "sufficientMode";
    public static String KEY_globalCustomization_button_selected = "button_selected";
    public static String KEY_globalCustomization_buttons_default = "buttons_default";
    public static String KEY_globalCustomization_numOfPplZh = "numOfPplZh";
    public static String KEY_globalCustomization_numOfPplEn = "numOfPplEn";
    public static String KEY_globalCustomization_expiredZh = "expiredZh";
    public static String KEY_globalCustomization_expiredEn = "expiredEn";
    public static String KEY_globalCustomization_ticketNoFontSize = "ticketNoFontSize";
    public static String KEY_globalCustomization_numberOfPeopleFontSize = "numberOfPeopleFontSize";

    public static String KEY_globalCustomization_serviceDisabled = "serviceDisabled";
    public static String KEY_globalCustomization_instructions = "instructions";
    public static String KEY_globalCustomization_tel_instructions = "telInstructions";
    public static String KEY_globalCustomization_terms_field = "termsField";
    public static String KEY_globalCustomization_waiting_number_field = "waitingNumberField";
    public static String KEY_globalCustomization_your_number_field = "yourNumberField";
    public static String KEY_globalCustomization_num_of_ppl_field = "numOfPplField";
    public static String KEY_globalCustomization_breakTime = "breakTime";

    public static String KEY_globalCustomization_top = "top";
    public static String KEY_globalCustomization_bottom = "bottom";
    public static String KEY_globalCustomization_font = "font";

    /**
     * Form field names used by uploadLogFile for the file's name and its full text.
     */
    public static String KEY_file_name = "file_name";
    public static String KEY_file_content = "file_content";

    public static String KEY_number_x = "number";
    public static String KEY_table_x = "table";
    public static String KEY_pax = "pax";
    public static String KEY_group = "group";
    public static String KEY_called = "called";
    public static String KEY_timestamp = "timestamp";
    public static String KEY_specialrequest = "specialrequest";
    public static String KEY_ticket = "ticket";
    public static String KEY_lateDuration = "lateDuration";
    public static String KEY_requeue = "requeue";
    /**
     * KEY_showLate_x and KEY_showLate hold the same string. getUpdateTicketPanel posts under
     * KEY_showLate.
     */
    public static String KEY_showLate_x = "showLate";
    public static String KEY_showLate = "showLate";

    public static String KEY_seated = "seated";
    public static String KEY_current_x = "current";



    /**
     * Result keys for success and error flags and their messages. They are not read in this class.
     */
    public static String KEY_SUCCESS = "success";
    public static String KEY_SUCCESS_MSG = "success_msg";
    public static String KEY_ERROR = "error";
    public static String KEY_ERROR_MSG = "error_msg";

    public static String KEY_globalCustomization_menuitemcalled = "menu_item_called";
    public static String KEY_globalCustomization_nextLineSpace = "nextLineSpace";
    public static String KEY_globalCustomization_nextSectionSpace = "nextSectionSpace";
    public static String KEY_globalCustomization_normalTextSize = "normalTextSize";
    public static String KEY_globalCustomization_normalTextSizeEn = "normalTextSizeEn";

    /**
     * Eagerly created singleton. The private constructor means getInstance is the only way to
     * obtain it.
     */
    private static WebServiceFacade ourInstance = new WebServiceFacade();

    /**
     * Shared by every caller of the singleton. Whichever getInstance(ConfigManager) or
     * setConfigManager call ran last decides the server that all later requests go to.
     */
    private static ConfigManager configManager = null;

    private static String globalConfigURL = "/goqueue.json";
    private static String globalCustomizationURL = "/goqueue_customization.json";
    /**
     * Static fields initialise in textual order, so KEY_action and KEY_QUEUE_action_value are
     * already set here, and the result is "/service.ashx?action=requestTicket".
     */
    private static String queueURL = "/service.ashx?" + KEY_action + "=" + KEY_QUEUE_action_value;
    private static String updateTicketPanelURL = "/service.ashx?" + KEY_action + "=" + KEY_UpdateTicketPanel_action_value;
    private static String uploadLogURL = "/service.ashx?" + KEY_action + "=uploadLog";
    /**
     * The version parameter is a fixed literal, so this gives
     * "/service.ashx?action=checkSystemStatus&version=3.0.0" whatever getVersion returns.
     */
    private static String checkSystemStatusURL = "/service.ashx?" + KEY_action + "=checkSystemStatus" + "&version=" + "3.0.0";

    private static String updatePrinterStatusURL = "/service.ashx?" + KEY_action + "=updatePrinterStatus";
    public static WebServiceFacade getInstance() {
        return ourInstance;
    }

    /**
     * This overload also replaces the config manager for every existing holder of the instance,
     * not only this caller.
     */
    public static WebServiceFacade getInstance(ConfigManager configManager) {
        WebServiceFacade.configManager = configManager;
        return ourInstance;
    }

    private WebServiceFacade() {
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        WebServiceFacade.configManager = configManager;
    }

    /**
     * Adds HTTP_HEADER only when the base URL lacks it. For a base "X" that does not start with
     * HTTP_HEADER, the result is HTTP_HEADER + "X" + "/service.ashx?action=updateTicketPanel". A
     * base that already starts with it is used unchanged.
     */
    private String getUpdateTicketPanelURL() {
        String prefix = "";
        if (!configManager.getURL().startsWith(ConfigManager.HTTP_HEADER)) {
            prefix = ConfigManager.HTTP_HEADER;
        }
        return prefix + configManager.getURL() + updateTicketPanelURL;
    }

    private String getNextQueueNumberURL() {
        String prefix = "";
        if (!configManager.getURL().startsWith(ConfigManager.HTTP_HEADER)) {
            prefix = ConfigManager.HTTP_HEADER;
        }
        // A version of 3020000 or above switches to the "/api/v3/requestTicket" path.
        // getNextQueueNumber reads the same getVersion value to choose matching parameters, so
        // endpoint and parameters stay paired while the version stays fixed between the two reads.
        if (configManager.getVersion() >= 3020000) {
            return prefix + configManager.getURL() + "/api/v3/requestTicket";
        }
        return prefix + configManager.getURL() + queueURL;
    }

    /**
     * Same prefix rule as the other URL builders, with "/goqueue.json" appended.
     */
    public String getGlobalConfigURL() {
        String prefix = "";
        if (!configManager.getURL().startsWith(ConfigManager.HTTP_HEADER)) {
            prefix = ConfigManager.HTTP_HEADER;
        }
        return prefix + configManager.getURL() + globalConfigURL;
    }

    /**
     * Same prefix rule, with "/goqueue_customization.json" appended.
     */
    public String getGlobalCustomizationURL() {
        String prefix = "";
        if (!configManager.getURL().startsWith(ConfigManager.HTTP_HEADER)) {
            prefix = ConfigManager.HTTP_HEADER;
        }
        return prefix + configManager.getURL() + globalCustomizationURL;
    }

    /**
     * Same prefix rule, with the uploadLog action query appended.
     */
    public String getUploadLogURL() {
        String prefix = "";
        if (!configManager.getURL().startsWith(ConfigManager.HTTP_HEADER)) {
            prefix = ConfigManager.HTTP_HEADER;
        }
        return prefix + configManager.getURL() + uploadLogURL;
    }

    /**
     * Posts a single form field, showLate, and returns the raw response text without parsing it.
     * Network and parse exceptions are declared and passed to the caller.
     */
    public String getUpdateTicketPanel(UpdateTicketPanelRequestDAO requestDAO) throws ConnectTimeoutException, SocketTimeoutException, UnsupportedEncodingException, ClientProtocolException, IOException, JSONException, Exception {
        JSONParser jsonParser = new JSONParser();

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(KEY_showLate, requestDAO.getShowLate()));

        return jsonParser.getStringFromUrlUsingPOST(getUpdateTicketPanelURL(), params);
    }

    /**
     * Posts the ticket request as form fields and returns the parsed JSON reply. Any exception
     * from JSONParser reaches the caller.
     */
    public JSONObject getNextQueueNumber(QueueRequestDAO requestDAO) throws ConnectTimeoutException, SocketTimeoutException, UnsupportedEncodingException, ClientProtocolException, IOException, JSONException, Exception {
        JSONParser jsonParser = new JSONParser();

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // These six fields are always added, in this order, with whatever values the request
        // object holds.
        params.add(new BasicNameValuePair(KEY_QUEUE_id, requestDAO.getId()));
        params.add(new BasicNameValuePair(KEY_QUEUE_shopCode, requestDAO.getShopCode()));
        params.add(new BasicNameValuePair(KEY_QUEUE_tel, requestDAO.getTel()));
        params.add(new BasicNameValuePair(KEY_QUEUE_ppl, requestDAO.getPpl()));
        params.add(new BasicNameValuePair(KEY_QUEUE_ticket_column, requestDAO.getTicket_column()));
        params.add(new BasicNameValuePair(KEY_QUEUE_specialrequest, requestDAO.getSpecialRequestString()));
        // TextUtils.isEmpty is true for both null and "", so ivrsLang and category are left out
        // entirely when unset rather than sent blank.
        if (!TextUtils.isEmpty(requestDAO.getIvrsLang())) {
            params.add(new BasicNameValuePair(KEY_QUEUE_ivrs, requestDAO.getIvrsLang()));
        }
        if (!TextUtils.isEmpty(requestDAO.getCategory())) {
            params.add(new BasicNameValuePair(KEY_QUEUE_category, requestDAO.getCategory()));
        }

        // Newer servers, at 3020000 or above, receive source=client. Older ones instead receive
        // the app's version and agent codes from DataHelper. The branch must agree with the one in
        // getNextQueueNumberURL.
        if (configManager.getVersion() >= 3020000) {
            params.add(new BasicNameValuePair("source", "client"));
        } else {
            params.add(new BasicNameValuePair("version", DataHelper.getVersionCode()));
            params.add(new BasicNameValuePair("agent", DataHelper.getAgentCode()));
        }

        return jsonParser.getJSONFromUrlUsingPOST(getNextQueueNumberURL(), params);
    }

    /**
     * Fetches the global configuration JSON by GET with no query parameters. The URL is built
     * afresh on each getGlobalConfigURL call.
     */
    public JSONObject getAppsGlobalConfig(GlobalAppsConfigRequest request) throws ConnectTimeoutException, SocketTimeoutException, UnsupportedEncodingException, ClientProtocolException, IOException, JSONException, Exception {
        Log.d(TAG, getGlobalConfigURL());
        JSONParser jsonParser = new JSONParser();

        Log.d(TAG, getGlobalConfigURL());
        return jsonParser.getJSONFromUrlUsingGET(getGlobalConfigURL(), null);
    }

    /**
     * Fetches the customization JSON by GET with no parameters, returning whatever JSONParser
     * parses.
     */
    public JSONObject getAppsGlobalCustomization(GlobalAppsCustomizationRequest request) throws ConnectTimeoutException, SocketTimeoutException, UnsupportedEncodingException, ClientProtocolException, IOException, JSONException, Exception {
        JSONParser jsonParser = new JSONParser();

        return jsonParser.getJSONFromUrlUsingGET(getGlobalCustomizationURL(), null);
    }

    /**
     * Reads the whole file into memory and posts its name and text to the upload endpoint. Any
     * failure, in reading or in sending, is swallowed and reported only as a null return, so
     * callers must check for null.
     */
    public JSONObject uploadLogFile(File file) {
        JSONParser jsonParser = new JSONParser();
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The resources also close the file when reading it fails partway.
        try (FileInputStream fs = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fs))) {
            StringBuilder sb = new StringBuilder();

            String line = null;
            // readLine strips line terminators, and each line then gets "\n". A file using "\r\n"
            // is therefore sent with "\n" endings, and the text always ends with "\n" when the
            // file has at least one line. An empty file is sent as "".
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            String input = sb.toString();

            fs.close();

            // getName gives only the last path segment, so the server never receives the
            // directory.
            params.add(new BasicNameValuePair(KEY_file_name, file.getName()));
            params.add(new BasicNameValuePair(KEY_file_content, input));

            return jsonParser.getJSONFromUrlUsingPOST(getUploadLogURL(), params);
        } catch (Exception ex) {
            // reading or uploading the log failed
            return null;
        }
    }

    /**
     * Same prefix rule, with the checkSystemStatus query and its fixed version appended.
     */
    private String getServiceStatusRequestURL() {
        String prefix = "";
        if (!configManager.getURL().startsWith(ConfigManager.HTTP_HEADER)) {
            prefix = ConfigManager.HTTP_HEADER;
        }
        return prefix + configManager.getURL() + checkSystemStatusURL;
    }

    /**
     * Uses JSONParser's static POST helper with a null body and returns the reply text. Exceptions
     * are not caught here.
     */
    public String getServiceStatusRequest() throws Exception {
        String url = getServiceStatusRequestURL();
        String message = JSONParser.fetchStringFromUrlUsingPOST(url, null);
        return message;
    }


    /**
     * Same prefix rule, with the updatePrinterStatus action query appended.
     */
    public String getUpdatePrinterStatusURL() {
        String prefix = "";
        if (!configManager.getURL().startsWith(ConfigManager.HTTP_HEADER)) {
            prefix = ConfigManager.HTTP_HEADER;
        }
        return prefix + configManager.getURL() + updatePrinterStatusURL;
    }

    /**
     * Wraps the status in a one-field JSON object {"status": status} and posts it through the
     * static helper, returning the reply text. Exceptions propagate to the caller.
     */
    public String getUpdatePrinterStatusRequest(Integer status) throws Exception {
        String url = getUpdatePrinterStatusURL();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", status);
        String message = JSONParser.fetchStringFromUrlUsingPOST(url, jsonObject);
        return message;
    }

}
