/*
 * Holds the app's configuration: fixed local storage paths, timing and retry constants, preference
 * keys with their defaults, and a singleton that reads and writes those settings in the default
 * SharedPreferences. Most getters follow one pattern: if the key is absent they first commit a
 * default, then read it back, so the first read seeds storage. initGlobalConfig takes a server
 * config response, stores each setting, rebuilds the ticket groups held by TicketFacade, and then
 * refreshes the static prefix arrays from those groups. The group lookups map a party size to the
 * first group whose people range contains it, falling back to the last group.
 */
package com.fenletor.goqueuereceipt.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenletor.goqueuereceipt.R;
import com.fenletor.goqueuereceipt.model.GlobalAppsConfigResponse;
import com.fenletor.goqueuereceipt.model.TicketFacade;
import com.fenletor.goqueuereceipt.model.TicketGroupDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConfigManager {
	static String TAG = "ConfigManager :: ";
	/**
	 * Resolved once when the class loads, from the external storage root; every LOCAL_*_DIR below
	 * appends to it, so LOCAL_APK_DIR, for example, is <root>/goQueue/apk.
	 */
	public static final String LOCAL_BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String LOCAL_PROJECT_FOLDER = File.separator + "goQueue";
	public static final String LOCAL_PROJECT_DIR = LOCAL_BASE_DIR + LOCAL_PROJECT_FOLDER;
	
	public static final String LOCAL_APK_FOLDER = File.separator + "apk";
	/**
	 * The remote APK folder reuses the local folder name, so the server paths for the APK and the
	 * revision file both sit under <base URL>/apk.
	 */
	public static final String REMOTE_APK_FOLDER = LOCAL_APK_FOLDER;
	public static final String LOCAL_APK_DIR = LOCAL_PROJECT_DIR + LOCAL_APK_FOLDER;
	
	public static final String LOCAL_DOWNLOAD_FOLDER = File.separator + "dl";
	public static final String LOCAL_DOWNLOAD_DIR = LOCAL_PROJECT_DIR + LOCAL_DOWNLOAD_FOLDER;
	
	public static final String LOCAL_SPECIALREQUEST_FOLDER = File.separator + "specialrequest";
	public static final String LOCAL_SPECIALREQUEST_DIR = LOCAL_PROJECT_DIR + LOCAL_SPECIALREQUEST_FOLDER;
	
	public static final String REMOTE_IMAGE_FOLDER = File.separator + "conf-images";
	
	public static final String LOCAL_LOGS_FOLDER = File.separator + "logs";
	public static final String LOCAL_LOGS_DIR = LOCAL_PROJECT_DIR + LOCAL_LOGS_FOLDER;
	
	public static final String REMOTE_LOGS_FOLDER = File.separator + "logs";
	
	public static final String LOCAL_TEMPORARY_BITMAP_PRINT_JOB_FOLDER = File.separator + "printJob";
	public static final String LOCAL_TEMPORARY_BITMAP_PRINT_JOB_DIR = LOCAL_PROJECT_DIR + LOCAL_TEMPORARY_BITMAP_PRINT_JOB_FOLDER;

	public static final String IMAGE_PROMOTION = File.separator + "promotion.bmp";
	public static final String IMAGE_PROMOTION_DIR = LOCAL_PROJECT_DIR + IMAGE_PROMOTION;
	
	public static final String IMAGE_RECEIPT_FOOTER = File.separator + "footer_receipt.bmp";
	public static final String IMAGE_RECEIPT_FOOTER_DIR = LOCAL_PROJECT_DIR + IMAGE_RECEIPT_FOOTER;
	
	public static final String WIFI_CONFIG_FILE_NAME = File.separator + "wificonfig.xml";
	public static final String APK_FILE_NAME = File.separator + "goQueue_receipt.apk";
	public static final String REVISION_FILE_NAME = File.separator + "revision.txt";
	public static final String IMAGE_RECEIPT = File.separator + "logo_receipt.bmp";
	public static final String IMAGE_RECEIPT_DIR = LOCAL_PROJECT_DIR + IMAGE_RECEIPT;
	public static final String IMAGE_MAIN = File.separator + "logo_main.png";
	public static final String IMAGE_MAIN_DIR = LOCAL_PROJECT_DIR + IMAGE_MAIN;
	public static final String IMAGE_SQUARE = File.separator + "logo_square.png";
	public static final String IMAGE_SQUARE_DIR = LOCAL_PROJECT_DIR + IMAGE_SQUARE;
	public static final String IMAGE_BACKGROUND = File.separator + "background.png";
	public static final String IMAGE_BACKGROUND_DIR = LOCAL_PROJECT_DIR + IMAGE_BACKGROUND;
	
	/**
	 * Intervals here are in milliseconds: 3 * 60 * 1000 gives 180000 ms.
	 */
	public static final int PRINTER_RECONNECT_INTERVAL = 3 * 60 * 1000;// 3 mins
	public static final int APK_VERSION_CHECKER_TIMER_INTERVAL = 10 * 60 * 1000;// 10 mins
	public static final int MAX_NUM_OF_SR_ICONS = 20;
	public static final int LISTVIEW_NUM_OF_ITEMS_SCROLL_PER_PAGE = 10;

	public static String HTTP_HEADER = "http://";
	public static final String BACKUP_IP_HOST_PART = ".37";
	
	/**
	 * Chooses how initTicketGroupList numbers group IDs: the decimal index when true, letters from
	 * 'A' when false.
	 */
	public static boolean isNewServerMode = true; //default to true
	
	/**
	 * initTicketGroupList reads only the first entry, so every group it builds gets the same
	 * background.
	 */
	public static int TABLE_GROUP_BG_DRAWABLE_RESOURCE[] = {
		R.drawable.group_a_bg, 
		R.drawable.group_b_bg, 
		R.drawable.group_c_bg
	};

	/**
	 * Both stay null until initGlobalConfig fills them from the ticket groups, so readers before
	 * that see null. The two arrays are parallel: index i of each describes group i.
	 */
	public static String TABLE_GROUP_PREFIX[] = null;
	public static String TABLE_GROUP_PREFIX_ID[] = null;
	
	public static final int DOWNLOAD_RETRY_COUNT = 6;
	public static final int PRINTER_RETRY_COUNT = 3;
	
	/**
	 * Waits in milliseconds: 1 * 1000 gives 1000 ms.
	 */
	public static final int PRINTER_RETRY_TIME_WAIT = 1 * 1000;
	public static final int PRINTER_RE_INITIALIZE_TIME_WAIT = 1 * 1000;

	public static final int ASYNC_WEBSERVICE_CALL_TIMEOUT = 10 * 1000; // 10 seconds

	public static final int PRINTER_PRINTING_TIME_WAIT = 300; // 300 millisecond
	/**
	 * Shared Preferences Keys
	 */	
	public static final String KEY_URL_PREFIX = "KEY_server_url_prefix";
	public static final String KEY_printer_ip = "KEY_printer_ip";
	public static final String KEY_shop_id = "KEY_shop_id";
	public static final String KEY_shop_code = "KEY_shop_code";
	public static final String KEY_shop_address = "KEY_shop_address";
	public static final String KEY_shop_address_en = "KEY_shop_address_en";
	public static final String KEY_printer = "KEY_printer";
	public static final String KEY_max_num_of_people = "KEY_max_num_of_people";
	public static final String KEY_MaxNumberOfPeopleAlertMsg = "KEY_MaxNumberOfPeopleAlertMsg";
	
	public static final String KEY_ticket_column = "KEY_ticket_column";
	/**
	 * The key string keeps its own spelling, "KEY_sound_volumn"; changing it would leave volumes
	 * already stored under the old key unread.
	 */
	public static final String KEY_sound_volume = "KEY_sound_volumn";

    private static String default_printer_ip = "10.206.1.105";
    private static String default_url_prefix = "http://10.206.1.104";

	public static String default_shop_id = "99";
    public static String default_shop_code = "099";
    public static String default_max_num_of_people = "30";
    public static String default_MaxNumberOfPeopleAlertMsg = "人數太多了 !";
    public static String default_receipt_alert_num_of_people = "20";
	public static String default_receipt_alert_num_of_people_msg = "大枱數量有限, 等待的時間會比較長, \n深表歉意 !";
	public static String default_admin_password = "0";
	public static String default_lockscreen_password = "0";
	public static String default_skipall_password = "0";
	public static String default_clientsettings_password = "0";
	public static String default_ushersettings_password = "0";
	public static boolean default_local_setting = false;
	public static boolean default_use_backup_ip = false;
	public static float default_sound_volume = 10.0f;
	public static float max_sound_volume = 10.0f;
	private static String default_usher_CallNumber = "1";
	private static String default_usher_ScreenSaver = "300"; 
	public static boolean default_queue_interruptable = false;
	public static String master_password = "5889";
	
	
    // Sharedpref file name
    public static final String PREF_NAME = "AndroidConfigPref";
     
    // All Shared Preferences Keys
    public static String KEY_mqtt_broker_url = "KEY_mqtt_broker_url";
    public static String KEY_local_settings = "KEY_local_settings";
    public static String KEY_use_backup_ip = "KEY_backup_ip";
    public static String KEY_receipt_alert_num_of_people = "KEY_receipt_alert_num_of_people";
    public static String KEY_receipt_alert_num_of_people_msg = "KEY_receipt_alert_num_of_people_msg";
    public static String KEY_receipt_alert_num_of_people_msg_en = "KEY_receipt_alert_num_of_people_msg_en";
    public static String KEY_admin_password = "KEY_admin_password";
    public static String KEY_lockscreen_password = "KEY_lockscreen_password";
    public static String KEY_skipall_password = "KEY_skipall_password";
	public static String KEY_clientsettings_password = "KEY_clientsettings_password";
	public static String KEY_ushersettings_password = "KEY_ushersettings_password";
	public static String KEY_ushersettings_CallNumber = "KEY_ushersettings_CallNumber";
	public static String KEY_ushersettings_ScreenSaver = "KEY_ushersettings_ScreenSaver";
	public static String KEY_queue_interruptable = "KEY_queue_interruptable";
	public static String KEY_layout = "KEY_layout";
	public static String KEY_print_from = "KEY_print_from";
	public static String default_print_from = "c";
	public static String KEY_niu_ji_full_ticket = "KEY_niu_ji_full_ticket";

    public static String default_mqtt_broker_url = "tcp://10.0.1.31:1889";
     
    /**
     * Rebound on every getInstance call; used for resources in initTicketGroupList, getURL and
     * saveNiuJiFullTicket.
     */
    Context _context;

    static int PRIVATE_MODE = 0;
    /**
     * Replaced on every getInstance call. Each save method puts one value and commits at once, so
     * no edit is left pending on an editor when it is swapped.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    
    /**
     * Fixed path <root>/goQueue/wificonfig.xml; static, so it needs no instance.
     */
    public static String getWifiFilePath() {
    	return LOCAL_PROJECT_DIR + WIFI_CONFIG_FILE_NAME;
    }
    
    /**
     * Built from the stored server URL, so a base of <base> gives <base>/apk/goQueue_receipt.apk;
     * calling it may seed the URL preference through getURL.
     */
    public String getRemoteApkURL() {
    	return getURL() + REMOTE_APK_FOLDER + APK_FILE_NAME;
    }
    
    public String getRemoteRevisionURL() {
    	return getURL() + REMOTE_APK_FOLDER + REVISION_FILE_NAME;
    }
    
    /**
     * Gives <base>/logs, the folder only, with no file name appended.
     */
    public String getRemoteLogsFileURL() {
    	return getURL() + REMOTE_LOGS_FOLDER;
    }

	private static ConfigManager instance = null;
	/**
	 * Only cleared by initTicketGroupList; the groups themselves are added to TicketFacade's list,
	 * which every lookup below reads.
	 */
	private List<TicketGroupDAO> ticketGroupList = null;

	/**
	 * Synchronized so two threads cannot both create the instance. Every call, not only the first,
	 * rebinds the context and re-reads the default SharedPreferences for it, so the instance
	 * always works with the context passed last.
	 */
	public static synchronized ConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigManager(context);
		}
		instance._context = context;
		instance.pref = PreferenceManager.getDefaultSharedPreferences(context);
		instance.editor = instance.pref.edit();
		return instance;
	}
	
	/**
	 * Empty on purpose: getInstance sets the context, preferences and editor right after creation.
	 */
	private ConfigManager(Context context) {}
    
    public SharedPreferences getConfigPref() {
    	return pref;
    }

	/**
	 * Stores each field of the server response, then rebuilds the ticket groups. The prefix arrays
	 * must be computed after initTicketGroupList, because they read the groups it adds to
	 * TicketFacade.
	 */
	public void initGlobalConfig(GlobalAppsConfigResponse globalAppsConfigResponse) {
		setVersion(globalAppsConfigResponse.getVersion());
		saveShopAddress(globalAppsConfigResponse.getShopAddress());
		saveShopAddressEN(globalAppsConfigResponse.getShopAddressEN());
		saveShopCode(globalAppsConfigResponse.getShopCode());
		// If reading the value throws NumberFormatException, the default string is stored instead;
		// the save method itself stores the string without parsing it.
		try {
			saveReceiptAlertNumOfPeople(globalAppsConfigResponse.getPaxWarning());
		} catch (NumberFormatException e) {
			saveReceiptAlertNumOfPeople(ConfigManager.default_receipt_alert_num_of_people);
		}
		saveReceiptAlertNumOfPeopleMsg(globalAppsConfigResponse.getPaxWarningMsg());
		saveReceiptAlertNumOfPeopleMsgEN(globalAppsConfigResponse.getPaxWarningMsgEN());
		try {
			saveMaxNumOfPeople(globalAppsConfigResponse.getMaxRequest());
		} catch (NumberFormatException e) {
			saveMaxNumOfPeople(ConfigManager.default_max_num_of_people);
		}
		saveMaxNumberOfPeopleAlertMsg(globalAppsConfigResponse.getMaxRequestMsg());
		saveAdminPassword(globalAppsConfigResponse.getAdminPassword());
		saveClientsettingsPassword(globalAppsConfigResponse.getClientsettingsPassword());
		saveLockscreenPassword(globalAppsConfigResponse.getLockscreenPassword());
		saveSkipallPassword(globalAppsConfigResponse.getSkipallPassword());
		saveUshersettingsPassword(globalAppsConfigResponse.getUshersettingsPassword());
		saveUshersettingsCallNumber(globalAppsConfigResponse.getUshersettingsCallNumber());
		saveUshersettingScreenSaver(globalAppsConfigResponse.getUshersettingsScreenSaver());
		saveQueueInterruptable(globalAppsConfigResponse.getQueueInterruptable());
		savePrintFrom(globalAppsConfigResponse.getPrintFrom());
		saveNiuJiFullTicket(globalAppsConfigResponse.getNiuJiFullTicket());
		
		initTicketGroupList(globalAppsConfigResponse);
		TABLE_GROUP_PREFIX = getTicketPrefixList();
		TABLE_GROUP_PREFIX_ID = getTicketPrefixIDList();
	}
	
	/**
	 * Empties TicketFacade's group list, then adds one group per queue type in response order, so
	 * group index i matches queue type i.
	 */
	public void initTicketGroupList(GlobalAppsConfigResponse globalAppsConfigResponse) {
		if (ticketGroupList == null) {
			ticketGroupList = new ArrayList<TicketGroupDAO>();
		}
		ticketGroupList.clear();
		TicketFacade.getInstance();
		TicketFacade.getTicketGroupList().clear(); // Clear list
		for (int i = 0; i < globalAppsConfigResponse.getQueueTypeList().size(); i++) {
			Log.d(TAG, "initTicketGroup : " + i);
			TicketGroupDAO ticketGroup = new TicketGroupDAO();
			ticketGroup.setInReviewMode(false);
			ticketGroup.setBackgroundDrawable(_context.getResources().getDrawable(ConfigManager.TABLE_GROUP_BG_DRAWABLE_RESOURCE[0]));
			ticketGroup.setTicketPrefixHeaderLabel(globalAppsConfigResponse.getQueueTypeList().get(i).getPrefixLabel());
			// Example with three queue types: new server mode gives the IDs "0", "1", "2";
			// otherwise (char)(i+'A') gives "A", "B", "C".
			if (isNewServerMode) {
				ticketGroup.setTicketPrefixHeaderID("" + i);
			} else {
				ticketGroup.setTicketPrefixHeaderID("" + (char) (i+'A'));
			}
			ticketGroup.setTicketGroupHeaderLabel(globalAppsConfigResponse.getQueueTypeList().get(i).getDescription());
			// min and max are parsed as ints. A non-numeric value throws NumberFormatException out
			// of this method and leaves the groups added so far in the list. The lookups below
			// treat a max of -1 as no upper bound.
			ticketGroup.setNumberOfPeopleFrom(Integer.parseInt(globalAppsConfigResponse.getQueueTypeList().get(i).getMin()));
			ticketGroup.setNumberOfPeopleTo(Integer.parseInt(globalAppsConfigResponse.getQueueTypeList().get(i).getMax()));
			ticketGroup.setTicketList(new ArrayList<>());
			TicketFacade.getInstance().addTicketGroup(ticketGroup);
		}
	}

	/**
	 * Returns a new array of group IDs in list order; it is empty when no groups are loaded.
	 */
	public String[] getTicketPrefixIDList() {
		List<TicketGroupDAO> list = getTicketGroupList();
		String[] ids = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ids[i] = list.get(i).getTicketPrefixHeaderID();
		}
		return ids;
	}

	/**
	 * Same walk as getTicketPrefixIDList, but collects the prefix labels instead of the IDs.
	 */
	public String[] getTicketPrefixList() {
		List<TicketGroupDAO> list = getTicketGroupList();
		String[] prefix = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			prefix[i] = list.get(i).getTicketPrefixHeaderLabel();
		}
		return prefix;
	}

	/**
	 * Parses the count, so non-numeric input throws NumberFormatException; returns the matched
	 * group's prefix label, not its ID.
	 */
	public String getTicketColumn(String numberOfPeople) {
		return getTicketGroupFromNumberOfPeople(Integer.parseInt(numberOfPeople)).getTicketPrefixHeaderLabel();
	}
	
	/**
	 * Scans groups in order and returns the index of the first whose range holds the count; a
	 * group with upper bound -1 accepts any count at or above its lower bound. Example with ranges
	 * 1-2, 3-4 and 5 to -1: 4 gives 1, 9 gives 2, and 0 matches nothing, so it falls back to the
	 * last index, 2. An empty list returns -1.
	 */
	public int getTicketGroup(int numberOfPeople) {
		List<TicketGroupDAO> groupList = getTicketGroupList();
		for (int i = 0; i < groupList.size(); i++) {
			TicketGroupDAO group = groupList.get(i);
			if (numberOfPeople >= group.getNumberOfPeopleFrom() &&
					(numberOfPeople <= group.getNumberOfPeopleTo() || 
					 group.getNumberOfPeopleTo() == -1)) {
				return i;
			}
		}
		return groupList.size()-1;
	}

	/**
	 * Same matching as getTicketGroup, but returns the group itself; with no groups loaded, the
	 * fallback get(-1) throws IndexOutOfBoundsException.
	 */
	public TicketGroupDAO getTicketGroupFromNumberOfPeople(int numberOfPeople) {
		List<TicketGroupDAO> groupList = getTicketGroupList();
		for (int i = 0; i < groupList.size(); i++) {
			TicketGroupDAO group = groupList.get(i);
			if (numberOfPeople >= group.getNumberOfPeopleFrom() &&
					(numberOfPeople <= group.getNumberOfPeopleTo() || 
					 group.getNumberOfPeopleTo() == -1)) {
				return group;
			}
		}
		return groupList.get(groupList.size()-1);
	}

	/**
	 * Reads the list held by TicketFacade, so results reflect the last initTicketGroupList call.
	 */
	public List<TicketGroupDAO> getTicketGroupList() {
		return TicketFacade.getInstance().getTicketGroupList();
	}

	/**
	 * Returns an empty string and reads no preference.
	 */
	public String getPrinterIp() {
	    return "";
	}
	
	public void savePrinterIp(String printerIp) {
	}

	// saves the max num of people
	public void saveMaxNumOfPeople(String maxNumOfPeople) {
		editor.putString(KEY_max_num_of_people, maxNumOfPeople);
	    editor.commit();
	}
	
	/**
	 * Seeds the default on first read, so the read below finds the stored value; its second
	 * argument is used only if the key is still absent.
	 */
	public String getMaxNumOfPeople() {
		if (pref.getString(KEY_max_num_of_people, null) == null) {
			saveMaxNumOfPeople(default_max_num_of_people);
		}
		
	    return pref.getString(KEY_max_num_of_people, default_max_num_of_people);
	}

	public void saveMQTTBrokerUrl(String url) {
		editor.putString(KEY_mqtt_broker_url, url);
	    editor.commit();
	}
	
	public String getMQTTBrokerURL() {
		if (pref.getString(KEY_mqtt_broker_url, null) == null) {
			saveMQTTBrokerUrl(default_mqtt_broker_url);
		}
	    return pref.getString(KEY_mqtt_broker_url, null);
	}
	
	public void saveBackupIp(boolean isUseBackupIp) {
		editor.putBoolean(KEY_use_backup_ip, isUseBackupIp);
	    editor.commit();
	}
	
	/**
	 * Parses the stored string; for a value such as "abc" the exception is printed and the parsed
	 * default, 30, is returned.
	 */
	public int getMaxNumOfPeopleAsInt() {
		int numOfPeople = Integer.parseInt(default_max_num_of_people);
		try {
			numOfPeople = Integer.parseInt(getMaxNumOfPeople());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return numOfPeople;
	}
	
	public void saveMaxNumberOfPeopleAlertMsg(String msg) {
		editor.putString(KEY_MaxNumberOfPeopleAlertMsg, msg);
	    editor.commit();
	}
	
	public String getMaxNumberOfPeopleAlertMsg() {
		if (pref.getString(KEY_MaxNumberOfPeopleAlertMsg, null) == null) {
			saveMaxNumberOfPeopleAlertMsg(default_MaxNumberOfPeopleAlertMsg);
		}
		
	    return pref.getString(KEY_MaxNumberOfPeopleAlertMsg, null);
	}
	
	public void savePrinter(String printer) {
		editor.putString(KEY_printer, printer);
	    editor.commit();
	}
	
	/**
	 * An absent printer is seeded as an empty string.
	 */
	public String getPrinter() {
		if (pref.getString(KEY_printer, null) == null) {
			savePrinter("");
		}
	    return pref.getString(KEY_printer, "");
	}
	
	// saves the url for server
	public void saveURL(String url) {
		editor.putString(KEY_URL_PREFIX, url);
	    editor.commit();
	}
	
	/**
	 * The default comes from the def_server_ip string resource of the current context; the remote
	 * URL helpers build on this value.
	 */
	public String getURL() {
		if (pref.getString(KEY_URL_PREFIX, null) == null) {
			saveURL(_context.getString(R.string.def_server_ip));
		}
	    return pref.getString(KEY_URL_PREFIX, null);
	}

	public void saveShopId(String shopId) {
		editor.putString(KEY_shop_id, shopId);
	    editor.commit();
	}
	
	public String getShopId() {
		if (pref.getString(KEY_shop_id, null) == null) {
			saveShopId(default_shop_id);
		}
	    return pref.getString(KEY_shop_id, null);
	}

	public void saveShopCode(String shopCode) {
		editor.putString(KEY_shop_code, shopCode);
	    editor.commit();
	}
	
	public String getShopCode() {
		if (pref.getString(KEY_shop_code, null) == null) {
			saveShopCode(default_shop_code);
		}
	    return pref.getString(KEY_shop_code, null);
	}
	
	/**
	 * Returns 0 when no version has been stored; initGlobalConfig writes it from the server
	 * response.
	 */
	public int getVersion() {
		return pref.getInt("version", 0);
	}
	public void setVersion(int version) {
		editor.putInt("version", version);
		editor.commit();
	}
	
    public void saveShopAddress(String address) {
		editor.putString(KEY_shop_address, address);
	    editor.commit();
	}

    public String getShopAddress() {
		if (pref.getString(KEY_shop_address, null) == null) {
			saveShopAddress("");
		}
	    return pref.getString(KEY_shop_address, null);
	}

    public void saveShopAddressEN(String address_en) {
		editor.putString(KEY_shop_address_en, address_en);
	    editor.commit();
	}	

	public String getShopAddressEN() {
		if (pref.getString(KEY_shop_address_en, null) == null) {
			saveShopAddressEN("");
		}
	    return pref.getString(KEY_shop_address_en, null);
	}
	
	public void saveReceiptAlertNumOfPeople(String maxNumOfPeople) {
		editor.putString(KEY_receipt_alert_num_of_people, maxNumOfPeople);
	    editor.commit();
	}
	
	/**
	 * Same fallback as getMaxNumOfPeopleAsInt: a non-numeric stored value prints the exception and
	 * returns the parsed default, 20.
	 */
	public int getReceiptAlertNumOfPeopleAsInt() {
		int numOfPeople = Integer.parseInt(default_receipt_alert_num_of_people);
		try {
			numOfPeople = Integer.parseInt(getReceiptAlertNumOfPeople());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return numOfPeople;
	}
	
	public String getReceiptAlertNumOfPeople() {
		if (pref.getString(KEY_receipt_alert_num_of_people, null) == null) {
			saveReceiptAlertNumOfPeople(default_receipt_alert_num_of_people);
		}	    	
	    return pref.getString(KEY_receipt_alert_num_of_people, default_receipt_alert_num_of_people);
	}
	
	public void saveReceiptAlertNumOfPeopleMsg(String msg) {
		editor.putString(KEY_receipt_alert_num_of_people_msg, msg);
	    editor.commit();
	}
	
	public String getReceiptAlertNumOfPeopleMsg() {
		if (pref.getString(KEY_receipt_alert_num_of_people_msg, null) == null) {
			saveReceiptAlertNumOfPeopleMsg(default_receipt_alert_num_of_people_msg);
		}
		
	    return pref.getString(KEY_receipt_alert_num_of_people_msg, null);
	}

	public void saveReceiptAlertNumOfPeopleMsgEN(String msg) {
		editor.putString(KEY_receipt_alert_num_of_people_msg_en, msg);
	    editor.commit();
	}
	
	/**
	 * A missing English message is seeded with the same default text as the non-English message.
	 */
	public String getReceiptAlertNumOfPeopleMsgEN() {
		if (pref.getString(KEY_receipt_alert_num_of_people_msg_en, null) == null) {
			saveReceiptAlertNumOfPeopleMsgEN(default_receipt_alert_num_of_people_msg);
		}
		
	    return pref.getString(KEY_receipt_alert_num_of_people_msg_en, null);
	}

	public void saveAdminPassword(String password) {
		editor.putString(KEY_admin_password, password);
	    editor.commit();
	}
	
	public String getAdminPassword() {
		if (pref.getString(KEY_admin_password, null) == null) {
			saveAdminPassword(default_admin_password);
		}
	    return pref.getString(KEY_admin_password, default_admin_password);
	}
	
	public void saveLockscreenPassword(String password) {
		editor.putString(KEY_lockscreen_password, password);
	    editor.commit();
	}
	
	public String getLockscreenPassword() {
		if (pref.getString(KEY_lockscreen_password, null) == null) {
			saveLockscreenPassword(default_lockscreen_password);
		}
	    return pref.getString(KEY_lockscreen_password, default_lockscreen_password);
	}

	public void saveSkipallPassword(String password) {
		editor.putString(KEY_skipall_password, password);
	    editor.commit();
	}
	
	public String getSkipallPassword() {
		if (pref.getString(KEY_skipall_password, null) == null) {
			saveSkipallPassword(default_skipall_password);
		}
	    return pref.getString(KEY_skipall_password, default_skipall_password);
	}
	
	public void saveClientsettingsPassword(String password) {
		editor.putString(KEY_clientsettings_password, password);
	    editor.commit();
	}
	
	public String getClientsettingsPassword() {
		if (pref.getString(KEY_clientsettings_password, null) == null) {
			saveClientsettingsPassword(default_clientsettings_password);
		}
	    return pref.getString(KEY_clientsettings_password, default_clientsettings_password);
	}
	
	public void saveUshersettingsPassword(String password) {
		editor.putString(KEY_ushersettings_password, password);
	    editor.commit();
	}
	
	public String getUshersettingsPassword() {
		if (pref.getString(KEY_ushersettings_password, null) == null) {
			saveUshersettingsPassword(default_ushersettings_password);
		}
	    return pref.getString(KEY_ushersettings_password, default_ushersettings_password);
	}

	public void saveSoundVolume(float volume) {
		editor.putFloat(KEY_sound_volume, volume);
	    editor.commit();
	}

	/**
	 * A missing key and a stored false both read as false here, so both cause
	 * default_queue_interruptable to be written. With that default at false, the result is true
	 * only if true was stored.
	 */
	public boolean getQueueInterruptable() {
		if (pref.getBoolean(KEY_queue_interruptable, false) == false) {
			saveQueueInterruptable(default_queue_interruptable);
		}
		return pref.getBoolean(KEY_queue_interruptable, default_queue_interruptable);
	}

	/**
	 * Private: only initGlobalConfig and the getter write this key.
	 */
	private void saveQueueInterruptable(boolean interruptable) {
		editor.putBoolean(KEY_queue_interruptable, interruptable);
		editor.commit();
	}

	/**
	 * -1 marks a missing key, so a stored -1 would also be replaced by the default of 10.0. Values
	 * are not checked against max_sound_volume here.
	 */
	public float getSoundVolume() {		
		if (pref.getFloat(KEY_sound_volume, -1) == -1) {
			saveSoundVolume(default_sound_volume);
		}
	    return pref.getFloat(KEY_sound_volume, default_sound_volume);
	}
	
	public void saveUshersettingsCallNumber(String callNumber) {
		editor.putString(KEY_ushersettings_CallNumber, callNumber);
	    editor.commit();
	}
	
	public String getUshersettingsCallNumber() {
		if (pref.getString(KEY_ushersettings_CallNumber, null) == null) {
			saveUshersettingsCallNumber(default_usher_CallNumber);
		}
	    return pref.getString(KEY_ushersettings_CallNumber, default_usher_CallNumber);
	}
	
	/**
	 * Reads the stored string without seeding it; any exception, including one from a non-numeric
	 * value, gives the default, 1.
	 */
	public int getUshersettingsCallNumberAsInt() {
		int CallNumber = Integer.parseInt(default_usher_CallNumber);
		try {
			CallNumber = Integer.parseInt(pref.getString(KEY_ushersettings_CallNumber, default_usher_CallNumber));
		} catch (Exception e) {
			CallNumber = Integer.parseInt(default_usher_CallNumber);
		}
		return CallNumber;
	}
	
	public void saveUshersettingScreenSaver(String screenSaver) {
		editor.putString(KEY_ushersettings_ScreenSaver, screenSaver);
	    editor.commit();
	}
	
	/**
	 * Seeds the default "300" on first read and returns it as a string; callers parse it
	 * themselves.
	 */
	public String getUshersettingScreenSaver() {
		if (pref.getString(KEY_ushersettings_ScreenSaver, null) == null) {
			saveUshersettingScreenSaver(default_usher_ScreenSaver);
		}
	    return pref.getString(KEY_ushersettings_ScreenSaver, default_usher_ScreenSaver);
	}
	
	/**
	 * Layout defaults to "0" when unset.
	 */
	public String getLayout() {
		if (pref.getString(KEY_layout, null) == null) {
			saveLayout("0");
		}
	    return pref.getString(KEY_layout, "0");
	}
	
	public void saveLayout(String layout) {
		editor.putString(KEY_layout, layout);
	    editor.commit();
	}

	/**
	 * Defaults to "c" when unset; only initGlobalConfig and this getter write the key.
	 */
	public String getPrintFrom() {
		if (pref.getString(KEY_print_from, null) == null) {
			savePrintFrom(default_print_from);
		}
	    return pref.getString(KEY_print_from, default_print_from);
	}
	
	private void savePrintFrom(String printFrom) {
		editor.putString(KEY_print_from, printFrom);
		editor.commit();
	}

	/**
	 * Uses contains rather than a null check, because a boolean read has no null. When the key is
	 * unset it tries to store true, and it still returns true if the resource flag blocked the
	 * write.
	 */
	public boolean getNiuJiFullTicket() {
		if (!pref.contains(KEY_niu_ji_full_ticket)) {
			saveNiuJiFullTicket(true);
		}
		return pref.getBoolean(KEY_niu_ji_full_ticket, true);
	}

	// only stored when the niuji resource flag is set
	private void saveNiuJiFullTicket(boolean niuji) {
		// The flag is read from resources on each call, so the current context's configuration
		// decides whether anything is written.
		if (_context.getResources().getBoolean(R.bool.niuji)) {
			editor.putBoolean(KEY_niu_ji_full_ticket, niuji);
			editor.commit();
		}
	}
}
