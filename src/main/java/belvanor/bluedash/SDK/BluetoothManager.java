package belvanor.bluedash.SDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * @brief Class that manages the bluetooth comunication
 * <p/>
 * <p/>
 * This class allows the application to manage a Bluetooth connection with the modules.
 * It uses a singleton pattern and it takes care of the correct managment of the connection, 
 * the incoming packets correctness and the data extraction from them. 
 * The class provides a pool of commands that can be used to correctly communicate with the 
 * module and it hides the Bluetooth low level details to the developer.
 */
public class BluetoothManager {
    
    /**
     * Static flag for thread-level and status logs. It is separate from the per-instance
     * debugManager, which gates manager-level logs.
     */
    static boolean debug = false;

    /**
     * Created lazily by getInstance; after deleteInstance, the next call builds a new manager with
     * a fresh adapter lookup.
     */
    private static BluetoothManager btManager_ = null;
    /**
     * Written by ConnectedThread through setStatus and its constructor; read through getSTATUS.
     */
    private int STATUS = ProtocolUtils.STATUS_INITIAL;

    // Member fields
    private BluetoothAdapter mBluetoothAdapter_ = null;
    /**
     * Both lists are filled in parallel by getPairedDevices, so entry i of the returned strings
     * matches getDevice(i).
     */
    private List<String> pairedDeviceList_     = new ArrayList<String>();
    private List<BluetoothDevice> connectableDevices_ = new ArrayList<BluetoothDevice>();

    
    private Context appContext_  = null;

    // Handler e strings per getire gli eventi
    private Handler eventHandler_ = null;
    /**
     * Body text sent with plain events in place of an error message.
     */
    private static final String EVENT_BODY = "empty";

    /**
     * At most one of each thread is kept; connect() and connected() cancel both before starting a
     * new one.
     */
    private ConnectedThread connectedThread_;
    private ConnectThread connectThread_;
    
    private boolean debugManager;
    
    /** @brief Generic event */
    public static final int EVENT = 0;
    /** @brief Event on connection with a module */
    public static final int EVENT_CONNECTION = 1;
    /** @brief Event on disconnection from the module */
    public static final int EVENT_DISCONNECTION = 2;
    /** @brief Event on the success of data reciving */
    public static final int EVENT_DATA_RECIEVED = 3;
    /** @brief Event on the start of a connection attempt */
    public static final int EVENT_CONNECTING = 4;
    /** @brief Event on the success of packet acknowledge */
    public static final int EVENT_ACK_RECIEVED = 6;
    
    /** @brief Generic Error */
    public static final int ERROR = 400;
    /** @brief The address of the Bluetooth device is not valid */
    public static final int ERROR_INVALID_ADDRESS = 401;
    /** @brief No device connected at the time */
    public static final int ERROR_NOT_CONNECTED = 402;
    /** @brief Connection was interapted */
    public static final int ERROR_INTERRUPTED_CONNECTION = 403;
    /** @brief Error while doing IO with the Bluetooth device */
    public static final int ERROR_IO = 404;
    /** @brief The connection with the Bluetooth device could not be established */
    public static final int ERROR_CONNECTION = 405;
    /** @brief A packet sent has not been received correctly */
    public static final int ERROR_NACK_RECIEVED = 406;
    /** @brief Setting error */
    public static final int ERROR_SETTING = 407;


    
    /**
     * Bundle key used for both errors and events; receivers read the text with it.
     */
    public static final String ERROR_BODY = "error";

    /**
     * @brief Method to get the status of the BT Manager 
	 * @return STATUS
	 */
    public int getSTATUS() {
        return STATUS;
    }
    /**
     * @brief Method to get an instance of the BluetoothManager
	 * @return instance
	 */
    public static BluetoothManager getInstance() {
    	// Creates the instance (Singleton)
        if(btManager_ == null) {
            btManager_ = new BluetoothManager();
        }
        return btManager_;
    }
    /**
     * @brief Method to annul the instance
	 */
    public static void deleteInstance() {
    	// Annuls the instance
        btManager_ = null;
    }
    
    //Constructor
    /**
     *  Constructer which initializes all variables to their default state
     */
    public BluetoothManager() {
    	// Retriving the bluetooth adapter
        mBluetoothAdapter_ = BluetoothAdapter.getDefaultAdapter();
        // Initializes all the instances to NULL
        connectedThread_ = null;
        connectedThread_ = null;
        // Dont't show the debug prints
        debugManager = false;
    }
    
    //getPairedDevices
    /**
     * @brief Method to get paired devices
	 * @return an array of strings containing the name and the address of each device
	 */
    public String[] getPairedDevices(){
    	// Retrives the paired devices set
        Set<BluetoothDevice> devices = mBluetoothAdapter_.getBondedDevices();
        
        //Reset arrays
        pairedDeviceList_ = new ArrayList<String>();
        connectableDevices_ = new ArrayList<BluetoothDevice>();
        pairedDeviceList_.clear();
        connectableDevices_.clear();

        //Save device names and set
        if (devices.size() > 0) {
             for (BluetoothDevice device : devices) {
                // Each entry holds the device name and its address on two lines.
                pairedDeviceList_.add(device.getName() + "\n" + device.getAddress());
                connectableDevices_.add(device);
             }
        }

        // Creates the string to be returned
        String[] title = pairedDeviceList_.toArray(new String[0]);

        return title;
    }
    //getDevices
    /**
     * @brief Method to get a paired device by its index
     */
    public synchronized BluetoothDevice getDevice(int i){
        // Indexes follow the last getPairedDevices call. Before any call the list is empty, and an
        // out-of-range index throws IndexOutOfBoundsException.
        return connectableDevices_.get(i);
    }
    
    //Methods for connections
    /**
     * @brief Method to connect the device 
     * @param device interested device
     */
    public synchronized void connect(BluetoothDevice device) {
        // Discards any thread currently active
        if (connectThread_ != null) {
            // Closing the pending socket makes a blocked connect() in that thread throw, so the
            // old attempt ends.
            connectThread_.cancel(); 
            connectThread_ = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread_ != null) {
        	connectedThread_.cancel();
        	connectedThread_ = null;
        }

        // Starts a new thread to connect to the given device
        connectThread_ = new ConnectThread(device);
        connectThread_.start();

        // Sets the status to Connecting
        reportEvent(EVENT_CONNECTING);
    }

    /**
     * This thread runs while attempting an outgoing connection with a remote device.
     * On success it hands the socket over to the connected thread.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
        	// Sets the private variables
            BluetoothSocket tmp = null;
            mmDevice = device;

            // Creates the socket
            try {
                // Build.VERSION.SDK holds the API level as a string. Above 7 the socket is opened
                // directly on RFCOMM channel 1 through reflection. Older levels look up the serial
                // port service by the UUID in ProtocolUtils.
                if (Integer.parseInt(Build.VERSION.SDK) > 7) {
                    Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
                    tmp = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
                } else {
                    tmp = device.createRfcommSocketToServiceRecord(ProtocolUtils.serialPortServiceClass_UUID_);
                }
            }
            catch (NoSuchMethodException  e) {
            	reportError(ERROR_CONNECTION, e.getMessage());
            }
            catch (InvocationTargetException  e) {
            	reportError(ERROR_CONNECTION, e.getMessage());
            }
            catch (IllegalAccessException e) {
            	reportError(ERROR_CONNECTION, e.getMessage());
            }
            catch (IOException e) {
            	// Reports the error to the user
            	reportError(ERROR_CONNECTION, e.getMessage());
            }
            // mmSocket is final, so it is assigned once here from tmp. It stays null if socket
            // creation threw.
            mmSocket = tmp;
        }

        private void cancel() {
            try {if (mmSocket != null) mmSocket.close();} catch (IOException e) {}
        }

        public void run() {            
            // Cancel discovery because it will slow down the connection
            mBluetoothAdapter_.cancelDiscovery();

            // Socket creation failed and was already reported in the constructor.
            if (mmSocket == null) {
                return;
            }

            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
            }
            catch (IOException e) {
            	// Reports the error to the user
            	reportError(ERROR_CONNECTION, e.getMessage());
                try {
                    mmSocket.close();
                }
                catch (IOException close) {
                	// Reports the error to the user
                	reportError(ERROR_CONNECTION, e.getMessage());
                }
                // Returning here keeps a failed socket from reaching connected().
                return;
            }

            // Start the connected thread
            synchronized (BluetoothManager.this) {
                // Clears this field under the manager lock before handing over, so that
                // connected() does not cancel this thread and close the very socket it is about to
                // receive.
                connectThread_ = null;
            }

            // Called after the lock above is released; connected() is synchronized and takes the
            // manager lock again.
            connected(mmSocket, mmDevice);
        }
    }

    /**
     * @brief A method to connect the service after connection 
     * @param socket BlueTooth socket
     * @param iboxedDevice BlueTooth device
     * */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice iboxedDevice) {
    	
        // Cancel the thread that completed the connection
        if (connectThread_ != null) {
        	connectThread_.cancel();
        	connectThread_ = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread_ != null) {
        	connectedThread_.cancel();
        	connectedThread_ = null;
        }
        
        if(debugManager)Log.d("CONNECTED()","CONNECTED()");
        
        // Start the thread to manage the connection and perform transmissions
        connectedThread_ = new ConnectedThread(socket);
		// The open-data-session request is written before the reader loop starts. Its DEV_ACK is
		// what later raises EVENT_CONNECTION.
		connectedThread_.openDataSession();
        connectedThread_.start();
    }

    /**
     * @brief Method for forced disconnection of the module
     */
    public synchronized void disconnect() {
        IncomingMessages.clearData();
        if(connectedThread_!=null){
	        // Disconnecting takes two stages. If a session close was already requested, the
	        // close-data-session request goes out and its ack tears the link down. Otherwise only
	        // the session is closed, and a later call closes the link. New connections start with
	        // the flag set, so they go straight to the first branch.
	        if(connectedThread_.isBelvanorSessionCloseRequested()){
	            connectedThread_.setStatus(ProtocolUtils.STATUS_WAIT_FOR_DISCONNECT_ACK);
	            if(debug)Log.d("CONNECTEDTHREAD -> RUN()","STATUS_WAIT_FOR_DISCONNECT_ACK");
	            connectedThread_.closeConnection();
	        }
	        else{
	            // Only the session is closed here; the link stays up until disconnect() is called
	            // again.
	            closeBelvanorSession();
	        }
        }
    }
    
    //Force reset of connection close connection and close session
    /**
     * @brief ForceConnectionClose When it is called the session and the connection are closed
     */
    public void forceConnectionClose(){
       // Skips the session close and requires an established connection.
       connectedThread_.setStatus(ProtocolUtils.STATUS_WAIT_FOR_DISCONNECT_ACK);
       connectedThread_.closeConnection();
    }
    
    
    //Open belvanor session 
    /**
     * @brief Method to OpenBelvanorSession
     */    
    public void openBelvanorSession(){
        if(debugManager)Log.d("BLUETOOTHMANAGER -> OPENRELABSESSION()","OPENRELABSESSION()");
        if(connectedThread_!=null){
        // With the flag cleared, the next disconnect() closes the session before the link.
        connectedThread_.setBelvanorSessionCloseRequested(false);
        connectedThread_.setStatus(ProtocolUtils.STATUS_BELVANOR_SESS_OPEN_REQUESTED);
        if(debug)Log.d("CONNECTEDTHREAD -> RUN()","STATUS_BELVANOR_SESS_OPEN_REQUESTED");
        IncomingMessages.clearData();
        // Status and stored data are reset before the open message, so replies for the new session
        // land in cleared state.
        write(OutgoingMessages.getOpenMessage());
        }else{
            reportError(ERROR_NOT_CONNECTED, "Not connected to a device");
            toastOut("Connect to a device first");
        }
    }
    
    //Close belvanor session
    /**
     * @brief Method to closeBELVANORSession
     */   
    public void closeBelvanorSession(){
        if(debugManager)Log.d("BLUETOOTHMANAGER -> CLOSERELABSESSION()","CLOSERELABSESSION()");
        if(connectedThread_!=null){
        connectedThread_.setBelvanorSessionCloseRequested(true);
        connectedThread_.setStatus(ProtocolUtils.STATUS_QUEUE_DRAINING);
        if(debug)Log.d("CONNECTEDTHREAD -> RUN()","STATUS_QUEUE_DRAINING");
        connectedThread_.closeBelvanorSessionFromThread();
        }else{
            reportError(ERROR_NOT_CONNECTED, "Not connected to a device");
            toastOut("Connect to a device first");
        }
    }
    
    //Send BTname to the module
    /**
     * @brief Method for Setting the device Name 
     * @param btName
     */  
    public void sendBtName(String btName){
        if(connectedThread_!=null){
            if(debugManager)Log.d("BLUETOOTHMANAGER -> SENDBTNAME()","SENDBTNAME() - btName: "+btName );
            write(OutgoingMessages.getSetNameMessage(btName));
        }else{
            reportError(ERROR_NOT_CONNECTED, "Not connected to a device");
            toastOut("Connect to a device first");
        }
    }
    
    //Send Passkey to the module
    /**
     * @brief Method for Setting the pass key
     * @param passkey
     */ 
    public void sendPasskey(ByteArray passkey){
        if(connectedThread_!=null){
            if(debugManager)Log.d("BLUETOOTHMANAGER -> SENDPASSKEY()","SENDPASSKEY() - passkey: "+passkey );
            // Passkeys longer than 10 bytes are dropped without a report. The check uses the count
            // of bytes added, not the capacity.
            if(passkey.length()>10)return;
            write(OutgoingMessages.getSetPskeyMessage(passkey.toByteArray()));
        }else{
            reportError(ERROR_NOT_CONNECTED, "Not connected to a device");
            toastOut("Connect to a device first");
        }
    }
    
    //Send authorization message to the module
    /**
     * @brief Method to Authorize the sending message
     * @param passkeyString
     */ 
    public void sendAuth(ByteArray passkeyString){
        if(debugManager){
            try {
                Log.d("BLUETOOTHMANAGER -> SENDAUTH()","SENDAUTH() - Passkey: "+ HexUtilities.getHexString(passkeyString.toByteArray()));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        
        if(connectedThread_!=null){
            write(OutgoingMessages.getAuth(passkeyString == null ? null : passkeyString.toByteArray()));
        }else{
            reportError(ERROR_NOT_CONNECTED, "Not connected to a device");
            toastOut("Connect to a device first");
        }
        
    }
    
    //Send filters to the module
    /**
     * @brief Method to send filters to the module
     * @param K_LINE_FILTER
     * @param OBD_FILTER
     * @param ME3_FILTER
     * @param ME7_FILTER
     * @param SAE_FILTER
     * @param UART3_FILTER
     * @param UART4_FILTER
     * @param UART5_FILTER 
     */
    public void sendFiltersMsg(String K_LINE_FILTER,String OBD_FILTER,String ME3_FILTER,String ME7_FILTER,String SAE_FILTER,String UART3_FILTER,String UART4_FILTER,String UART5_FILTER){
        if(debugManager)Log.d("SENDFILTERSMSG()","SENDFILTERSMSG()");
        if(connectedThread_!= null){
            // Status is set to AUTHORIZED before the message is written; the two data-setting
            // methods below do the same.
            connectedThread_.setStatus(ProtocolUtils.STATUS_AUTHORIZED);
            if(debug)Log.d("CONNECTEDTHREAD -> RUN()","STATUS_AUTHORIZED");
            write(OutgoingMessages.getSetFiltersMessage(K_LINE_FILTER,OBD_FILTER,ME3_FILTER,ME7_FILTER,SAE_FILTER,UART3_FILTER,UART4_FILTER,UART5_FILTER));
        }else{
            reportError(ERROR_NOT_CONNECTED,"Not connected to a device");
            toastOut("Connect to a device first");
        }
    }
    
    //Send information to enable the protocols
    /**
     * @brief Method to enable the protocols
     */
    public void sendDataSetting(){
        if(debugManager)Log.d("SENDDATASETTING()","SENDDATASETTING()");
        if(connectedThread_!=null){
            connectedThread_.setStatus(ProtocolUtils.STATUS_AUTHORIZED);
            if(debug)Log.d("CONNECTEDTHREAD -> RUN()","STATUS_AUTHORIZED");
            write(OutgoingMessages.getSetDataMessage());
        }else{
            reportError(ERROR_NOT_CONNECTED,"Not connected to a device");
            toastOut("Connect to a device first");
        }
    }
    
    //Send information to enable the protocols excluding the k-line
    /**
     * @brief Method to enable the protocols without K line
     */
    public void sendDataSettingClearKLine(){
        if(debugManager)Log.d("SENDDATASETTINGCLEARKLINE()","SENDDATASETTINGCLEARKLINE()");
        if(connectedThread_!=null){
            connectedThread_.setStatus(ProtocolUtils.STATUS_AUTHORIZED);
            if(debug)Log.d("CONNECTEDTHREAD -> RUN()","STATUS_AUTHORIZED");
            write(OutgoingMessages.getSetDataMessageNoKLine());
        }else{
            reportError(ERROR_NOT_CONNECTED,"Not connected to a device");
            toastOut("Connect to a device first");
        }
    }
    
    //write data to internal 
    /**
     * @brief Method for writing data to the module
     * @param data
     */
    private void write(byte[] data) {
        // Create temporary object
        ConnectedThread r;

        try{
            if(debugManager)Log.d("BLUETOOTHMANAGER -> WRITE()",HexUtilities.getHexString(data));
        }catch (Exception e){
            if(debugManager)Log.d("BLUETOOTHMANAGER -> WRITE()",":(");
        }
        
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Takes the reference under the lock so a concurrent connect or disconnect cannot swap
            // it mid-call. The blocking stream write then runs without holding the manager lock.
            r = connectedThread_;
        }
        // Perform the write unsynchronized
        r.write(data);
    }
  
    /**
    * This thread runs during a connection with a remote device.
    * It handles all incoming and outgoing transmissions.
    * Starts with a listening state
    */
    private class ConnectedThread extends Thread {
    	// Private Variables
        private BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        /**
         * last_index is the next free slot in buffer; bytesCounter is compared with the checksum
         * position to tell whether the checksum has arrived.
         */
        private int last_index;
        private byte[] buffer;
        private int bytesCounter;
        /**
         * Transaction ids of the last valid packet, echoed in the ack of DEV_DATA_TRANSFER.
         */
        private byte transIdFirst;
        private byte transIdSecond;
        private boolean belvanorSessionCloseRequested;
        /**
         * Set to false only by resetConnection, which stops the reader loop.
         */
        private boolean isChecking = true;

        //Constructor of the connectedThread
        public ConnectedThread(BluetoothSocket socket) {
        	// Settings nf ther private variables
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e) {
            	// Reports the error to the user
            	reportError(ERROR_CONNECTION, e.getMessage());
		    }

            // Both stay null if the socket streams could not be obtained.
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            
            last_index = 0;
            buffer = new byte[ProtocolUtils.MAX_BYTES_PER_BLT_MSG];
            
            // Sets the manager's STATUS, not a field of this thread.
            STATUS = ProtocolUtils.STATUS_CONNECTING;
            
            if(debug)Log.d("CONNECTEDTHREAD -> RUN()","STATUS_CONNECTING");
            
            bytesCounter = 0;
            transIdFirst = ProtocolUtils.DEFAULT_TRANS_ID;
            transIdSecond = ProtocolUtils.DEFAULT_TRANS_ID;
            // Starts as true, so a disconnect() before any openBelvanorSession goes straight to
            // closing the data session.
            belvanorSessionCloseRequested = true;
        }
        // Open the data session
        private void openDataSession() {
            if(debug)Log.d("CONNECTEDTHREAD -> OPENDATASESSION()","OPENDATASESSION()");
            // Write on the communication pipe
            write(OutgoingMessages.getOpenDataSession());
            return;
        }
        // Close the connection
        private void closeConnection() {
            write(OutgoingMessages.getCloseDataSession());
        }
        // Reset the connection
        private void resetConnection(){
            // Ends the run loop. Closing the socket below also unblocks a pending read.
            isChecking = false;

            if (mmInStream != null) {
                try {mmInStream.close();} catch (Exception e) {}
                mmInStream = null;
            }

            if (mmOutStream != null) {
                try {mmOutStream.close();} catch (Exception e) {}
                mmOutStream = null;
            }

            if (mmSocket != null) {
                try {mmSocket.close();} catch (Exception e) {}
                mmSocket = null;
            }
            // Clears the manager's references, so later calls see no connection.
            synchronized (BluetoothManager.this) {
                if (connectedThread_ == this) {
                    connectedThread_ = null;
                    connectThread_ = null;
                }
            }
        }
        // Cancel the thread
        private void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) { }
        }
        // Close the session
        private void closeBelvanorSessionFromThread(){
            if(debug)Log.d("CONNECTEDTHREAD -> CLOSERELABSESSIONFROMTHREAD()","CLOSERELABSESSIONFROMTHREAD()");
            write(OutgoingMessages.getCloseMessage());
            IncomingMessages.clearData();
        }



        // Method for checking the correctness of incomings packets
        private boolean btPacketIsCorrectlyReceived(){
            //Check the SOP            
            if(ProtocolUtils.sopCheck(buffer)){
                //Check the payloadLength
                if(ProtocolUtils.PayloadLengthCheck(buffer)){
                    //Check the checksum
                   // Se si riceve troppo velocemente il payload di una lunghezza elevata il controllo del checksum viene effetuato senza ancora il valore
                    // del checksum
                    if(bytesCounter >= ProtocolUtils.getchecksumPos(buffer)){
                        //Check the checksum cor
                        if(ProtocolUtils.checksumcheck(buffer)){
                            
                            // Saved for the ack that readMessage sends for data transfers.
                            transIdFirst = ProtocolUtils.getTransIdFirst(buffer);
                            transIdSecond = ProtocolUtils.getTransIdSecond(buffer);
                            
                            if(debug){
                                try {
                                    Log.d("BT_PACKET_IS_CORRECTLY_RECEIVED()","Bluetooth Packet Correctly Received: " + HexUtilities.getHexString(buffer));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                            return true;
                        }else{
                            if(debug)Log.d("BT_PACKET_IS_CORRECTLY_RECEIVED() -> ChecksumCheck Error",Integer.toString(ProtocolUtils.getchecksum(buffer)));
                            bytesCounter++;
                            return false;
                        }
                    }else{
                        if(debug)Log.d("BT_PACKET_IS_CORRECTLY_RECEIVED() -> Checksum non arrivato","");
                        // bytesCounter rises by one on each failed check and is reset to 0 with
                        // the buffer, so when the nth byte arrives it equals n-1, the index of the
                        // newest byte. With 8 bytes read it is 7, so a checksum at position 7 has
                        // arrived.
                        bytesCounter++;
                        return false;
                    }
                }else{
                    if(debug)Log.d("BT_PACKET_IS_CORRECTLY_RECEIVED() -> Payload Length Error",Integer.toString(ProtocolUtils.getPayloadLength(buffer)));
                    bytesCounter++;
                    return false;
                }
            }else{
                if(debug)Log.d("BT_PACKET_IS_CORRECTLY_RECEIVED() -> SOP Error",Integer.toString(ProtocolUtils.getSOP(buffer)));
                bytesCounter++;
                return false;
            }
        }
        
        //Append the incoming byte read to the buffer
        private void appendByteToBuffer(int incomingByte){
            // Start over when the buffer is full without a complete packet
            if(last_index >= buffer.length){
                // A full buffer without a valid packet is dropped whole, and the current byte
                // starts over at index 0.
                resetBuffer();
            }
            buffer[last_index] = (byte)incomingByte;
            if(debug)Log.d("CONNECTEDTHREAD -> appendByteToBuffer()",Integer.toHexString(incomingByte));
            last_index++;
        }
        
        //Reset the buffer
        private void resetBuffer(){
            if(debug)Log.d("CONNECTEDTHREAD -> RESETBUFFER()","RESETBUFFER()");
            // A new array is allocated rather than zero-filled, so the array just given to
            // readMessage and IncomingMessages.parse is never overwritten by later bytes.
            buffer = new byte[ProtocolUtils.MAX_BYTES_PER_BLT_MSG];
            last_index = 0;
            bytesCounter = 0;
        }
        
        private void setStatus(int status){
            STATUS = status;
        }

        //Method for getting whether the session close was requested
        private boolean isBelvanorSessionCloseRequested() {
            return belvanorSessionCloseRequested;
        }
        // Method for setting the private variable relabsessionClose with the correct value
        private void setBelvanorSessionCloseRequested(boolean belvanorSessionCloseRequested) {
            this.belvanorSessionCloseRequested = belvanorSessionCloseRequested;
        }

        // Force the reset of the connection and of the buffer
        private void forceConnectionReset(){
            resetConnection();
            resetBuffer();
        }
        //Start method of the connection
        public void run() {
            if(debug)Log.d("CONNECTEDTHREAD -> RUN()","RUN()");
            
            buffer = new byte[ProtocolUtils.MAX_BYTES_PER_BLT_MSG];
            int bytes = 0;
            // Keep listening to the InputStream while connected
            while (isChecking) {
                try {
                    // read() blocks for a single byte and returns -1 at end of stream. On -1 the
                    // loop simply tries again.
                    bytes = mmInStream.read();
                    if(bytes>-1){
                        appendByteToBuffer(bytes);
                        if(btPacketIsCorrectlyReceived()){
                            //Log bluetooth packet in the right form
                            if(debug){
                                try {
                                    Log.d("Received Packet: ",HexUtilities.getHexString(buffer));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                            // The packet is read in place from buffer, so it must be handled
                            // before resetBuffer replaces the array.
                            readMessage(buffer);
                            resetBuffer();
                        }else{
                            continue;
                        }
                    }else{
                        if(debug)Log.d("CONNECTEDTHREAD -> RUN()","NO BYTE");
                    }
                } catch (IOException e) {
                    // Resets the connection, which also stops the loop
                    forceConnectionReset();
                    // Reports the error to the user
	            	reportError(ERROR_IO, e.getMessage());
                    if(debug)Log.d("CONNECTEDTHREAD -> RUN()","Error: " + e.getMessage());
                }
            }
        }

        /**
         * @brief Write to the connected OutStream.
         * @param b - The bytes to write
         */
        private void write(byte[] b) {
        	try {
                // A write failure is reported as ERROR_IO but does not reset the connection; only
                // read failures do that.
                mmOutStream.write(b);
                try{
                    if(debug)Log.d("CONNECTEDTHREAD -> WRITE()",HexUtilities.getHexString(b));
                }catch (Exception e){
                    if(debug)Log.d("CONNECTEDTHREAD -> WRITE()",":(");
                 }
        	} 
        	catch (IOException e) {
        	    // Reports the error to the user
            	reportError(ERROR_IO, e.getMessage());
                if(debug)Log.d("CONNECTEDTHREAD -> WRITE()","Error: " + e.getMessage());
        	}
        }
        private synchronized void readMessage(byte[] buffer){

            byte type = ProtocolUtils.getCommandId(buffer);
            if(type==ProtocolUtils.STARTIDPS){
                  return;
            }else if(type==ProtocolUtils.DEV_DATA_TRANSFER){
                if(debug)Log.d("CONNECTEDTHREAD -> READMESSAGE()","MessageTypes.DEV_DATA_TRANSFER");
                // The ack reuses the transaction ids just saved from this packet, and goes out
                // before the payload is parsed.
                write(OutgoingMessages.getAckWithTransactions(type,transIdFirst,transIdSecond));
                IncomingMessages.parse(buffer);
            }else if(type==ProtocolUtils.DEV_ACK){
                if(debug)Log.d("CONNECTEDTHREAD -> READMESSAGE()","MessageTypes.DEV_ACK");
                if(!IncomingMessages.getDevAckIsPositive(buffer)){
                    // Sent through reportEvent, so the handler gets only the NACK code, with
                    // "empty" as body and no generic ERROR before it.
                    reportEvent(ERROR_NACK_RECIEVED);
                    return;    
                }else{
                    byte originalPacketType = IncomingMessages.getDevAckOriginalCommandId(buffer);
                    if(originalPacketType == ProtocolUtils.OPEN_DATA_SESSION_FOR_PROTOCOL){
                        if(debug)Log.d("CONNECTEDTHREAD -> READMESSAGE()","MessageTypes.OPEN_DATA_SESSION_FOR_PROTOCOL");
                        reportEvent(EVENT_CONNECTION);
                    }else if(originalPacketType == ProtocolUtils.CLOSE_DATA_SESSION){
                        if(debug)Log.d("CONNECTEDTHREAD -> READMESSAGE()","MessageTypes.CLOSE_DATA_SESSION");
                        reportEvent(EVENT_DISCONNECTION);
                        // The ack of the data-session close ends the reader loop and closes the
                        // streams and socket.
                        resetConnection();
                        resetBuffer();
                    }else if(originalPacketType == ProtocolUtils.IPOD_DATA_TRANSFER){
                        reportEvent(EVENT_ACK_RECIEVED);
                        if(debug)Log.d("CONNECTEDTHREAD -> READMESSAGE()","MessageTypes.IPOD_DATA_TRANSFER");
                    }else{
                        if(debug)Log.d("CONNECTEDTHREAD -> READMESSAGE()","not defined dev ack: "+originalPacketType);
                    }
                }
            }else if(type==ProtocolUtils.GENERAL_ACK){
                        reportEvent(EVENT_ACK_RECIEVED);
                        if(debug)Log.d("CONNECTEDTHREAD -> READMESSAGE()","MessageTypes.GENERAL_ACK");
            }else{
                if(debug)Log.d("CONNECTEDTHREAD -> READMESSAGE()","DEFAULT -> Generic message recieved");
            }
        }
    }
    
    
    //It sets up the context for toasts
    /**
     * @brief Method to set the context used for toasts
     * @param context
     */ 
    public void setContext(Context context){
        this.appContext_ = context;
    }
    
    // Method to sent toasts
    /**
     * @brief Method to send notification to the user
     * @param str notification displayed to the user
     */ 
    public void toastOut(String str) {
        // Toasts are silently skipped until setContext has been called.
        if( appContext_ != null ) {
        	// Outputs the toast
            Toast.makeText(appContext_, str, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * @brief To setup the handler that receives events and errors
     * @param handler
     */ 
    public void setEventHandler(Handler handler) {
        eventHandler_ = handler;
    }
    
    /**
     * Nothing is sent when no handler is set. The message's what field is msgType, and its text is
     * stored under the ERROR_BODY key.
     */
    private void report(int msgType, String msg){
        Message m = null;

        if(eventHandler_ != null){
        	// Creates the message
            m = eventHandler_.obtainMessage(msgType);
            // Sets the bundle
            Bundle b = new Bundle();
            b.putString(ERROR_BODY, msg);
            m.setData(b);
            eventHandler_.sendMessage(m);
        }
    }

    protected void reportEvent(int msgType){
    	// Sends a report to the user
    	report(msgType, EVENT_BODY);
    }
    /**
     * Any code other than ERROR produces two messages: a generic ERROR first, then the specific
     * code, both carrying msg.
     */
    protected void reportError(int msgType, String msg){
    	// Sends a report to the user
    	if(msgType != ERROR){
    		report(ERROR, msg);
    	}
    	report(msgType, msg);
    }
}
