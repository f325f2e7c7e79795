/*
 * Holds the data types that turn raw OBD-II replies into readable values, plus an in-memory
 * database of modes and PIDs parsed from a property-list resource. OBDdb is reached as a lazily
 * created shared instance: a caller registers a Context, calls loadDatabase to parse the plist
 * into OBDMode and OBDPid objects, then feeds the bitmask replies of the supported-PID requests to
 * setPIDResponse, which marks matching PIDs available in every mode. The getters then return only
 * the available PIDs of one mode, chosen by number or by name. selectPid separately builds request
 * records (mode, pid bytes, length, ecu) that callers read back through getPidList.
 * InputOBDMessage splits an incoming message, OBDMode3 turns a mode 3 reply into five-character
 * trouble codes, OBDPid1Mode1 decodes the status bits of PID 01, and static helpers convert values
 * to physical units or a VIN string.
 */
package belvanor.bluedash.SDK;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * QUESTO FILE IMMAGAZZINA LE *ENTITY* DI OBD
 * COSTRUTTI DATI CHE RAPPRESENTANO GLI OGGETTI
 * NELLA REALTÀ DEL PROTOCOLLO
 */

public class OBDEntities {

    /**
     * Splits one received message into its header fields, each read from the fixed positions
     * defined in ProtocolUtils.
     */
    static class InputOBDMessage {
        byte[] OBDMessageBody;
        int mode;
        int pid;
        int ecu;
        int length;
        ByteArray OBDMessageValue;

        public InputOBDMessage(byte[] message) {
            this.OBDMessageBody = message;
            //estraggo i raw data dal messaggio in ingresso
            this.mode = OBDMessageBody[ProtocolUtils.OBDMODE_POS];
            this.pid = OBDMessageBody[ProtocolUtils.OBDPID_POS];
            this.ecu = OBDMessageBody[ProtocolUtils.OBDECU_POS];
            this.length = OBDMessageBody[ProtocolUtils.OBDLEN_POS];
            int valPos = ProtocolUtils.OBDSBOV_POS;

            // The value buffer is created with the length byte read above, but the loop fills it
            // with every byte from OBDSBOV_POS to the end of the message, whatever that length
            // says.
            OBDMessageValue = new ByteArray(length);
            while (valPos<OBDMessageBody.length)
            {
                this.OBDMessageValue.add(OBDMessageBody[valPos]);
                valPos++;
            }
        }
    }
    /**
     * Struttura dati interna a questa classe
     * e alla OBDdb
     */
    public static class OBDData {

        /**
         * Plain holder of one reading; the fields are set only in the constructor and have no
         * setters.
         */
        private int pid_, mode_, ecu_;
        private ByteArray rawValue_;

        public OBDData(int pid, int mode, int ecu, ByteArray value) {
            this.pid_ = pid;
            this.mode_ = mode;
            this.ecu_ = ecu;
            this.rawValue_ = value;
        }

        public int getPid() {return this.pid_;}
        public int getMode() {return this.mode_;}
        public int getEcu() {return this.ecu_;}
        /**
         * Converts the stored ByteArray on each call rather than keeping a byte[] field.
         */
        public byte[] getValue() {return this.rawValue_.toByteArray();}
    }

    /**
     * Classi dati interne alla
     * OBDdb. NON utilizzare in applicazione
     */
    static class OBDMode
    {
        private String name_;
        private int modeNumber_;
        /**
         * Every PID parsed for this mode, available or not; the getters below filter it by the
         * availability flag.
         */
        private List<OBDPid> pidList = new ArrayList<OBDPid>();
        OBDMode() {this.pidList.clear();}

        String getName() {return name_;}
        void setName(String mode) {this.name_=mode;}

        int getModeNumber() {return modeNumber_;}
        void setModeNumber(int modeNumber) {this.modeNumber_=modeNumber;}
        void addPid(OBDPid pid) {this.pidList.add(pid);}
        void clearPids() {this.pidList.clear();}

        /**
         * Returns the PID objects whose flag was set by setAvailablePid, in plist parse order; an
         * empty array when none are available.
         */
        OBDPid[] getAvailablePidsObjs()
        {
            List<OBDPid> availPid = new ArrayList<OBDPid>();
            availPid.clear();
            for (OBDPid pid : this.pidList) {
                if (pid.isAvailable()) {
                    availPid.add(pid);
                    if (BluetoothManager.debug) Log.d("OBDMODE -> GETAVAILABLEPIDSOBS()", "p: " + pid.getPid());
                }
            }
            return availPid.toArray(new OBDPid[0]);

        }

        /**
         * Same filter as getAvailablePidsObjs but returns only the PID key strings.
         */
        String[] getAvailablePids()
        {
            List<String> availPid = new ArrayList<String>();
            availPid.clear();
            for (OBDPid pid : this.pidList) {
                if (pid.isAvailable()) availPid.add(pid.getPid());
            }
            return availPid.toArray(new String[0]);

        }

        /**
         * Matching is by String equality between each PID key and the list entries, so the keys
         * must be spelled exactly as the caller built them. Availability is only ever switched on
         * here; a PID missing from the list keeps whatever flag it already had.
         */
        void setAvailablePid(List<?> availablePid) {
            for (OBDPid pid : this.pidList) {

                if (BluetoothManager.debug) Log.d("OBDMODE -> SETAVAILABLEPIDS()", "pid: " + pid.getPid());

                if (availablePid.contains(pid.getPid())) pid.setAvailability(true);
            }
        }


    }



    public static class OBDPid
    {
        private String pid_, description_, min_, max_, unit_, physicalConversion_;
        /**
         * Starts false so a PID counts as unavailable until a supported-PID reply names it.
         */
        private boolean avail_ = false;

        public String getPid() {return pid_;}
        void setPid(String pid) {pid_=pid;}

        public String getDescription() {return description_;}
        void setDescription(String description) {description_=description;}

        public String getMin() {return min_;}
        void setMin(String min) {min_=min;}

        public String getMax() {return max_;}
        void setMax(String max) {max_=max;}

        public String getUnit() {return unit_;}
        void setUnit(String unit) {unit_=unit;}

        public String getPhysicalConversion() {return physicalConversion_;}
        void setPhysicalConversion(String physicalConversion) {physicalConversion_=physicalConversion;}

        public boolean isAvailable() {return avail_;}
        void setAvailability(boolean avail) {avail_=avail;}
    }

    /**
     * MODE 3 classes
     * le specifiche di come interpretare il byte
     * array in DTC stanno qui!
     */

    public static class OBDMode3 {

        private byte[] dataVal;
        /**
         * Read from the first reply byte masked with 0xFF, so it ranges from 0 to 255.
         */
        private int dtc_number; // number of DTCs stored

        private class DtcObject
        {
            /**
             * The five characters of one code, such as P, 0, 1, 3, 3 for P0133.
             */
            char first, second, third, fourth, fifth;
        }
        private ArrayList<DtcObject> dtc_mode3;

        /**
         * When data is null nothing is decoded and the code list is never created.
         */
        public OBDMode3(byte[] data)
        {
            if (data!=null)
            {
                dataVal=data;
                    // An empty array throws on index 0, which is caught so the count falls back to
                    // zero.
                    try {dtc_number=0xFF & dataVal[0];}
                    catch (Exception e) {dtc_number=0;}
                setMask();
            }
        }

        /**
         * Each code takes two bytes after the count byte: code n uses bytes 2n+1 and 2n+2, so a
         * count of 3 needs at least 7 bytes. Bits 14-15 pick the letter, bits 12-13 the second
         * digit and each lower nibble one hex digit. If toShort yields 0x0133, the top bits are 00
         * giving P, bits 12-13 are 0, and the nibbles 1, 3, 3 give P0133.
         */
        private void setMask()
        {
            dtc_mode3 = new ArrayList<DtcObject>();

            for (int dtcnum=0; dtcnum<dtc_number; dtcnum++)
            {
                DtcObject dtcobj_ = new DtcObject();
                byte[] array = new byte[2];
                array[0] = dataVal[dtcnum*2 + 1];
                array[1] = dataVal[(dtcnum*2) + 2];

                short dtc_ = HexUtilities.toShort(array);

                if ((dtc_ & 0xC000) == 0x0000) dtcobj_.first = 'P';
                else if ((dtc_ & 0xC000) == 0x4000) dtcobj_.first = 'C';
                else if ((dtc_ & 0xC000) == 0x8000) dtcobj_.first = 'B';
                else if ((dtc_ & 0xC000) == 0xC000) dtcobj_.first = 'U';

                if ((dtc_ & 0x3000) == 0x0000) dtcobj_.second = '0';
                else if ((dtc_ & 0x3000) == 0x1000) dtcobj_.second = '1';
                else if ((dtc_ & 0x3000) == 0x2000) dtcobj_.second = '2';
                else if ((dtc_ & 0x3000) == 0x3000) dtcobj_.second = '3';

                // One pass over 0 to 15 tests all three nibbles at once; exactly one value of i
                // matches each nibble, so each of the last three characters is written once.
                for (int i=0; i<16; i++)
                {
                    if ((dtc_ & 0x0F00) == (256*i)) {
                        if (i<10) dtcobj_.third = (char) (0x30 + i);
                        else if (i==0x0A) dtcobj_.third = 'A';
                        else if (i==0x0B) dtcobj_.third = 'B';
                        else if (i==0x0C) dtcobj_.third = 'C';
                        else if (i==0x0D) dtcobj_.third = 'D';
                        else if (i==0x0E) dtcobj_.third = 'E';
                        else if (i==0x0F) dtcobj_.third = 'F';
                    }

                    if ((dtc_ & 0x00F0) == (16*i)) {
                        if (i<10) dtcobj_.fourth = (char) (0x30 + i);
                        else if (i==0x0A) dtcobj_.fourth = 'A';
                        else if (i==0x0B) dtcobj_.fourth = 'B';
                        else if (i==0x0C) dtcobj_.fourth = 'C';
                        else if (i==0x0D) dtcobj_.fourth = 'D';
                        else if (i==0x0E) dtcobj_.fourth = 'E';
                        else if (i==0x0F) dtcobj_.fourth = 'F';
                    }

                    if ((dtc_ & 0x000F) == i) {
                        if (i<10) dtcobj_.fifth = (char) (0x30 + i);
                        else if (i==0x0A) dtcobj_.fifth = 'A';
                        else if (i==0x0B) dtcobj_.fifth = 'B';
                        else if (i==0x0C) dtcobj_.fifth = 'C';
                        else if (i==0x0D) dtcobj_.fifth = 'D';
                        else if (i==0x0E) dtcobj_.fifth = 'E';
                        else if (i==0x0F) dtcobj_.fifth = 'F';
                    }
                }

                dtc_mode3.add(dtcobj_);
            }
        }

        /**
         * Builds one line per code in the form index, colon, space, code, such as "0: P0133"
         * followed by a newline; an empty string when the count is zero.
         */
        public String getDTCData()
        {
            String vals = "";
            for (int i=0; i<dtc_mode3.size(); i++)
            {
                vals = vals + Integer.toString(i) + ": ";
                vals = vals + Character.toString(dtc_mode3.get(i).first)
                        + Character.toString(dtc_mode3.get(i).second)
                        + Character.toString(dtc_mode3.get(i).third)
                        + Character.toString(dtc_mode3.get(i).fourth)
                        + Character.toString(dtc_mode3.get(i).fifth);
                vals = vals + "\n";
            }

            return vals;
        }
    }


    /**
     * MODE 1 namespace
     * le classi presenti in questo namespace concorrono
     * a fornire l'interpretazione del dato Raw con le specifiche
     * OBD.
     */
    public static class OBDPid1Mode1 {

        private byte[] dataVal;
        private int _mil_status = 0;
        private int _ignition_monitor = 0;
        private int _dtc_number = 0;


        /**
         * The reply must hold at least two bytes, because setMask reads indexes 0 and 1 straight
         * away.
         */
        public OBDPid1Mode1(byte[] data)
        {
            dataVal=data;
            setMask();
        }

        /**
         * Bit 7 of the first byte is the warning lamp and its low seven bits the stored code
         * count; bit 3 of the second byte is the ignition monitor flag. For a first byte of 0x83,
         * the lamp status is 1 and the count is 3.
         */
        private void setMask()
        {
            if ((dataVal[0] & 0x80) != 0)_mil_status=1; else _mil_status=0;
            if ((dataVal[1] & 0x08) != 0)_ignition_monitor=1; else _ignition_monitor=0;
            _dtc_number=0x7F & dataVal[0];
        }

        public int get_mil_status()
        {
            return _mil_status;
        }

        public int get_ignition_monitor()
        {
            return _ignition_monitor;
        }

        public int get_dtc_number()
        {
            return _dtc_number;
        }
    }

    public static class OBDdb
    {
        /**
         * Request records built by selectPid, each laid out as mode, pid bytes, length, ecu.
         */
        private List<ByteArray> pidsList = new ArrayList<ByteArray>();
        private List<OBDMode> modes_ = new ArrayList<OBDMode>();

        /**
         * Set by loadDatabase; while false, setPIDResponse does nothing and the mode getters
         * return null.
         */
        private boolean databaseLoaded = false;

        private Context context_;
        /**
         * Shared instance created by get(); delete() drops it so the next get() builds a fresh one
         * with empty lists and cleared flags.
         */
        private static OBDdb db;

        /**
         * Each flag records that a supported-PID reply for one range (0, 0x20 or 0x40) has been
         * processed.
         */
        private boolean pid40Asked = false;
        private boolean pid20Asked = false;
        private boolean pid0Asked = false;

        public static void delete() {db = null;}

        public static OBDdb get() {
            if (db==null) db = new OBDdb();
            return db;
        }
        /**
         * Errors come back as readable strings instead of exceptions, so a caller can only tell
         * them from a VIN by their text. Only mode 0x09 with pid 0x02 is accepted; a 17-byte value
         * is used as it is, while an 18-byte value drops its first byte and keeps the next 17.
         * Bytes become characters through the platform default charset.
         */
        public static String getVinValue(int mode, int pid, byte[] value)
        {
            String resVin = "";

            switch (mode)
            {
                case 0x09:
                    switch (pid)
                    {
                        case 0x02:
                            //ho un VIN
                            if (!(value.length >= 17 && value.length <= 18)) return "input length not valid";
                            if (value.length == 17) resVin = new String(value);
                            else if (value.length == 18)
                            {
                                byte[] vinval = new byte[17];
                                for (int i=1; i<18; i++) vinval[i-1] = value[i];
                                resVin = new String(vinval);
                            }

                            break;
                        default:
                            return "pid not valid to get vin value";
                    }
                    break;
                default:
                    return "mode not valid to get vin value";
            }
            return resVin;
        }
        public OBDdb() {this.pidsList.clear();}

        /**
         * Uses only mode 1 formulas; every other mode returns the bytes as a big-endian integer.
         * For PID 0x04 with A = 255 the result is 100.0; for PID 0x05 with A = 130 it is 90; for
         * PID 0x0C with bytes 0x1A 0xF8 it is (26 * 256 + 248) / 4.0 = 1726.0. The length must not
         * exceed the size of value.
         */
        public static double getPhysicalValue(int mode, int pid, int length, byte[] value)
        {
            double finalValue = 0;

            if (mode == 0x01) {
                // A = 144 gives (16 * 100) / 128.0 = 12.5.
                if ((pid >= 0x06 && pid <= 0x09) || pid == 0x2D) finalValue = (((value[0] & 0xFF) - 128) * 100) / 128.0;
                else if (pid == 0x04 || pid == 0x11 || pid == 0x2C || pid == 0x2E || pid == 0x2F ||
                        pid == 0x45 || (pid >= 0x47 && pid <= 0x4C) || pid == 0x52 || pid == 0x5A || pid == 0x5B)
                    finalValue = (((value[0] & 0xFF) * 100) / 255.0);
                else if (pid == 0x05 || pid == 0x0F || pid == 0x46 || pid == 0x5C) finalValue = (((value[0] & 0xFF) - 40));
                else if (pid == 0x0A) finalValue = (((value[0] & 0xFF) * 3));
                else if (pid == 0x0C || pid == 0x32) finalValue = (((value[0] & 0xFF) * 256) + (value[1] & 0xFF)) / 4.0;
                else if (pid == 0x0B || pid == 0x0D || pid == 0x30 || pid == 0x33) finalValue = (value[0] & 0xFF);
                else if (pid >= 0x14 && pid <= 0x1B) {
                    // For PIDs 0x14 to 0x1B a reply longer than one byte is scaled, so A = 90
                    // gives 90 / 200.0 = 0.45; a single byte is returned unscaled.
                    if (length > 1)
                    {
                        return (value[0] & 0xFF) / 200.0;
                    } else {return (value[0] & 0xFF);}
                }
                else {
                    // raw value accumulated as a big-endian int
                    int rawValue = 0;
                    // Each step shifts the sum one byte left, so bytes 0x01 0x02 with length 2
                    // give 1 * 256 + 2 = 258.
                    for (int i = 0; i < length; i++) rawValue = (rawValue * 256) + (value[i] & 0xFF);
                    return rawValue;
                }
            }
            else
            {
                // raw value accumulated as a big-endian int
                int rawValue = 0;
                for (int i = 0; i < length; i++) rawValue = (rawValue * 256) + (value[i] & 0xFF);
                return rawValue;
            }

            return finalValue;
        }

        public ByteArray[] getPidList()
        {
            // Returns the records in the order they were selected.
            return this.pidsList.toArray(new ByteArray[0]);
        }
        public int getQuantity() {return this.pidsList.size();}
        /**
         * Layout: mode - byte[] - length - ecu
         */
        void selectPid(int mode, String pid, int length)
        {
            byte[] pidBytes = HexUtilities.hexStringToByteArray(pid);
            ByteArray init = new ByteArray(1 + pidBytes.length + 1 + 1);
            init.add((byte) mode);
            for (byte b : pidBytes) init.add(b);
            init.add((byte) length);
            init.add((byte) 0);
            this.pidsList.add(init);
        }
        /**
         * Same layout as the three-argument form but stores the given ecu, cast to one byte.
         */
        void selectPid(int mode, String pid, int length, int ecu)
        {
            byte[] pidBytes = HexUtilities.hexStringToByteArray(pid);
            ByteArray init = new ByteArray(1 + pidBytes.length + 1 + 1);
            init.add((byte) mode);
            for (byte b : pidBytes) init.add(b);
            init.add((byte) length);
            init.add((byte) ecu);
            this.pidsList.add(init);
        }
        void clearPidSelection() {this.pidsList.clear();}

        /**
         * Must be called before loadDatabase, because parseOBDInformation opens the resource
         * through this Context.
         */
        public void registerMainContext(Context main_) {this.context_=main_;}

        /**
         * True once at least one of the three ranges has been answered; the flags are never reset
         * on this instance.
         */
        public boolean obdDataLoaded() {
            return pid0Asked | pid20Asked | pid40Asked; //logic or operator... single difference with logical or it's that this don't make cortocircuito....
        }

        /**
         * Looks among the given fields, such as those of a generated resource class, for a static
         * int named obdiitable and takes its value as the raw resource id. If no field has that
         * name the id stays 0. The database is marked loaded once parsing returns.
         */
        public void loadDatabase(Field[] fields)
        {
            int obdiitable = 0;
            for (Field f: fields) {
                try {
                    if (f.getName().equals("obdiitable")) {
                        obdiitable = f.getInt(null);
                    }
                } catch (IllegalArgumentException e) {
                    //empty catch
                } catch (IllegalAccessException e) {
                    //empty catch
                }
            }
            parseOBDInformation(obdiitable);
            databaseLoaded=true;
        }

        public void setPIDResponse(byte[] raw, int upperBound)
        {
            if (!databaseLoaded) return;
            // The reply is treated as a 32-bit mask whose most significant bit stands for PID
            // upperBound + 1.
            int valori = HexUtilities.byteArrayToInt(raw);
            //reinizializzo la lista delle pid disponibili
            List<String> availPids = new ArrayList<String>();
            availPids.clear();
            // faccio un loop di 32 su se stesso per ricavare tutti i bit;
            for (int l=32; l>0; l--)
            {
                if ((valori & 0b1)>0)
                    availPids.add(Integer.toHexString(upperBound + l));

                valori = valori >> 1;

            }

            // The same list is applied to every mode, not only mode 1.
            for (OBDMode m : modes_)
            {
                m.setAvailablePid(availPids);

                if (BluetoothManager.debug) Log.d("OBDDB -> SETPIDRESPONSE()", "availPids: " + availPids);
            }

            // Only upper bounds 0, 0x20 and 0x40 are recorded; any other value still updates
            // availability but sets no flag.
            switch (upperBound)
            {
                case 0:
                    pid0Asked=true;
                    break;
                case 0x20:
                    pid20Asked=true;
                    break;
                case 0x40:
                    pid40Asked=true;
                    break;
                default:
                    break;
            }
        }

        /**
         * Expects a root dictionary whose keys name the modes, each holding a dictionary from PID
         * key to an array of at least five strings: description, max, min, unit and conversion, in
         * that order. Clearing modes_ first means a second load replaces the earlier data rather
         * than adding to it.
         */
        private void parseOBDInformation(int resource)
        {
            modes_.clear();

            OBDMode modeToAppend;

            InputStream obdief = this.context_.getResources().openRawResource(resource);

            NSDictionary ROOT = null;

            try
            {
                ROOT = (NSDictionary) PropertyListParser.parse(obdief);
            } catch (Exception exc) {

            } finally {
                // The stream is closed whether parsing succeeds or not; close failures are
                // ignored.
                try { obdief.close(); } catch (IOException e) { }
            }

            //get singulo MODE
            for (String modeName : ROOT.allKeys())
            {
                NSDictionary Dummy = (NSDictionary) ROOT.objectForKey(modeName);

                String[] pids = Dummy.allKeys(); //ottengo un vettore con le chiavi
                //allochiamo un nuovo OBDMode
                modeToAppend = new OBDMode();
                //popolamento
                modeToAppend.setName(modeName);
                // Each key is "Mode" and the mode's two hex digits, such as Mode01.
                modeToAppend.setModeNumber(Integer.parseInt(modeName.substring(4), 16));
                for (String p : pids) {

                    if (BluetoothManager.debug) Log.d("OBDDB -> PARSEOBDINFORMATION()", "pid: " + p);

                    OBDPid subMode = new OBDPid();
                    NSArray obdvalues = (NSArray) Dummy.objectForKey(p);
                    List<String> androidvalues = new ArrayList<String>();
                    androidvalues.clear();

                    // Every array element is cast to NSString, so the plist entries must all be
                    // strings.
                    for (NSObject obj : obdvalues.getArray()) { androidvalues.add(((NSString) obj).toString()); }

                    String[] letsWork = androidvalues.toArray(new String[0]);

                    if (BluetoothManager.debug) Log.d("OBDDB -> PARSEOBDINFORMATION()", "description: " + letsWork[0]);

                    subMode.setPid(p); //setting Pid
                    subMode.setDescription(letsWork[0]);
                    // Index 1 holds the maximum and index 2 the minimum.
                    subMode.setMax(letsWork[1]);
                    subMode.setMin(letsWork[2]);
                    subMode.setUnit(letsWork[3]);
                    subMode.setPhysicalConversion(letsWork[4]);

                    modeToAppend.addPid(subMode);

                }

                modes_.add(modeToAppend);
            }

        }

        /**
         * Returns null when the database is not loaded or no mode has this number; if several
         * modes share the number, the last one in modes_ wins.
         */
        public String[] getAvailablePIDSForMode(int modeNumber)
        {
            String[] pids = null;
            if (!databaseLoaded) return null;
            for (OBDMode p : modes_)
            {
                if (p.getModeNumber() == modeNumber)
                {
                    pids = p.getAvailablePids();
                }
            }
            return pids;
        }

        /**
         * Looks the mode up by its plist key name, with the same null and last-match rules as
         * getAvailablePIDSForMode.
         */
        public OBDPid[] getAvailablePIDSObjsForMode(String modeTxtName)
        {
            OBDPid[] pids = null;
            if (!databaseLoaded) return null;
            for (OBDMode p : modes_)
            {
                if (p.getName().equals(modeTxtName))
                {
                    pids = p.getAvailablePidsObjs();
                }
            }
            return pids;
        }

    }

}
