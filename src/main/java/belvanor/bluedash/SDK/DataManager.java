package belvanor.bluedash.SDK;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Class that manages the main variables of the application, selecting OBD and CAN messages
 * this is the only class that the app should use at any time in order to get OBD or CAN messages
 * 
 * an "obdiitable" resource must be located in "raw" folder of the main application folder
 * the .dbc files must be located in "raw" folder of the main application folder
 * 
 * The fields of the raw resource class must be given as input
 *
 */
public class DataManager {
	
	private Context 								context_;

	private Field[] 								rawFields_;

	private CANEntities.CANdb					 	selectedCANdb_;

	private static OBDEntities.OBDdb 				obd_;
	
	private static DataManager						data_;
	
	private static CANEntities.canDbReader 			can_;
	
	private static int 								numSelectedMessage_;
	
	/**
	 * Limit on CAN, K-Line and OBD selections counted together.
	 */
	private static final int 						MAX_MESSAGES = 18;
	/**
	 * Instantiates a new data manager.
	 *
	 * @param context the context
	 * @param rawFields the raw fields
	 */
	public DataManager(Context context, Field[] rawFields) {
		numSelectedMessage_	= 0;
		context_			= context;
		rawFields_ 			= rawFields;
		obd_ = OBDEntities.OBDdb.get();
		can_ = CANEntities.canDbReader.getDatabase();
		can_.registerMainContext(context_);
		can_.loadDatabase(rawFields);
		obd_.registerMainContext(context_);
		obd_.loadDatabase(rawFields);
		obd_.clearPidSelection();
		selectedCANdb_ = null;
		KLineEntities.clearRliSelection();
	}

	/**
	 * Get CAN Database(s) name(s)
	 * @return Database(s) name(s)
	 */
	public String[] getDbcNames(){
		return can_.getDbFiles();
	}
	
	/**
	 * Select a specific database to read
	 * @param dbName the database name to read
	 * @return true if the database was selected
	 */
	public boolean selectDbc(String dbName){
		selectedCANdb_ = null;
		selectedCANdb_ = can_.getDbc(dbName);
		
		return selectedCANdb_ != null;
	}
	
	/**
	 * Select the CAN messages containing a signal
	 * @param messageName The CAN signal name; every message containing it is selected
	 * @return true if message was selected
	 * 
	 * a database must be selected with selectDbc before this operation
	 */
	public boolean selectCANMessage(String messageName){
		// Counts as one selection even when no message contains the signal.
		if (selectedCANdb_ != null){
			selectedCANdb_.selectMessage(messageName);
			messageAdded();
			return true;
		}
		else{

			return false;
		}
	}
	
	/**
	 * Select K-Line RLI to read
	 * @param high The RLI high byte
	 * @param low The RLI low byte
	 * @param position The RLI position in the response string (without counting the payload length byte)
	 */
	public void selectKRLI(byte high, byte low, int position)
	{
		KLineEntities.selectRLI(high, low, position); 
		messageAdded();
	}
	
	/**
	 * Select an OBD PID to read with a specified update period
	 * @param mode The OBD mode of the PID to read
	 * @param pidName The PID name to read
	 * @param delay The PID read delay (update period)
	 */
	public void selectOBDPid(int mode, String pidName, int delay){
		obd_.selectPid(mode, pidName, delay);	
		messageAdded();
	}
	
	/**
	 * Select an OBD PID to read with a specified update period
	 * @param mode The OBD mode of the PID to read
	 * @param pidName The PID name to read
	 * @param delay The PID read delay (update period)
	 * @param bitST passed on to the OBD database selection
	 */
	public void selectOBDPid (int mode, String pidName, int delay, int bitST){
		obd_.selectPid(mode, pidName, delay, bitST);
		messageAdded();
	}

	/**
	 * The selection that reaches MAX_MESSAGES reports error 407 and rebuilds the manager, so that
	 * selection is dropped as well.
	 */
	private void messageAdded(){
		numSelectedMessage_++;
		if(numSelectedMessage_>= MAX_MESSAGES){
			reportSelectionError();
			resetSelection();		
		}
	}
	
	/**
	 * Static state is shared, so this old object sees the new readers; its selectedCANdb_ moves to
	 * the same database in the new reader. getInstance returns the new manager.
	 */
	public void resetSelection(){
		deleteInstance();
		data_ = new DataManager(context_, rawFields_);
		if(selectedCANdb_ != null) selectedCANdb_ = can_.getDbc(selectedCANdb_.getDbFileName());
	}
	
	private void reportSelectionError(){
		BluetoothManager.getInstance().reportError(407, "too many messages selected");
	}
	
	
	public boolean obdInfoLoaded(){
		return obd_.obdDataLoaded(); 
	}
	
	public String[] obdGetAvailablePIDSForMode(int mode){
		return obd_.getAvailablePIDSForMode(mode);
	}
	
	/**
	 * Deletes all the data in the manager
	 */
	public static void deleteInstance(){
		data_ = null;
		obd_ = null;
		CANEntities.canDbReader.deleteDatabase();
		can_ = null;
		numSelectedMessage_ = 0;
	}
	
	
	/**
	 * Gets the single instance of DataManager.
	 *
	 * @param context the context
	 * @param rawFields the raw fields
	 * @return single instance of DataManager
	 * @throws Exception the exception
	 */
	public static DataManager getInstance(Context context, Field[] rawFields) throws Exception {

		if(rawFields == null) throw new Exception("Raw resources needed");
		
		boolean plist = false;
		for(Field field:rawFields){
			if(field.getName().equals("obdiitable")){
				plist = true;
				break;
			}
		}
		
		if(!plist) throw new Exception("obdPlist not found");
		
		if(data_ == null){
			data_ =  new DataManager(context, rawFields);
		}

		return data_;
	}
}
