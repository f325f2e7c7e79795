/*
 * Runs DataManager against the app's raw resources in a Robolectric environment, covering CAN
 * message selection, available OBD PIDs and a check that every raw DBC resource is read the same
 * way by both readers.
 */
package belvanor.bluedash.SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dralelix.dquidpmp2.core.SharedUtils;
import com.dralelix.dquidpmp2.datastructures.Dbc;
import com.dralelix.dquidpmp2.utils.DbcReader;
import com.welvara.multimediaplatform.R;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @After
    public void tearDown() {
        // Resets the singleton so each test builds DataManager from scratch.
        DataManager.deleteInstance();
    }

    @Test
    public void canSelectionGoesOnInTheNewReaderAfterTheCap() throws Exception {
        DataManager data = DataManager.getInstance(RuntimeEnvironment.getApplication(), R.raw.class.getFields());
        data.selectDbc("vsette");
        // The same message is selected 18 times before another one.
        for (int i = 0; i < 18; i++) data.selectCANMessage("engine_speed");
        data.selectCANMessage("rear_speed");

        // After these selections, only id 384 is listed as selected in the database of
        // CANEntities.canDbReader.
        assertArrayEquals(new long[] {384}, CANEntities.canDbReader.getDatabase().getSelectedDbc().getSelectedMessagesIDs());
    }

    @Test
    public void availableObdPidsAreListedByTheirModeNumber() throws Exception {
        DataManager data = DataManager.getInstance(RuntimeEnvironment.getApplication(), R.raw.class.getFields());
        OBDEntities.OBDdb.get().setPIDResponse(new byte[] {0x00, 0x10, 0x00, 0x00}, 0); // PID 0x0c of 1-0x20

        // The set bit is the fourth from the top of the second byte, which is PID 8 + 4 = 12
        // (0x0c); it is listed as lower-case hex without padding.
        assertArrayEquals(new String[] {"c"}, data.obdGetAvailablePIDSForMode(1));
    }

    @Test
    public void everyRawDbcParsesInBothReadersWithinTheSelectionCap() throws Exception {
        Field[] raw = R.raw.class.getFields();
        DataManager.getInstance(RuntimeEnvironment.getApplication(), raw);
        // The application context is handed to SharedUtils before the DbcReader imports in the
        // loop.
        SharedUtils.getInstance().setContext(RuntimeEnvironment.getApplication());
        for (Field f : raw) {
            // These two raw resources are not DBC files and are skipped.
            if (f.getName().equals("obdiitable") || f.getName().equals("configuration")) continue;
            int signals = CANEntities.canDbReader.getDatabase().getDbcSignalsName(f.getName()).length;
            // BlueDashMethod selects every signal and three K-line values below DataManager's 18.
            assertEquals(f.getName(), true, signals > 0 && signals + 3 < 18);
            int pmp2 = 0;
            for (Dbc.CANFrame frame : DbcReader.importFromResources(f.getInt(null)).getFrameList()) pmp2 += frame.getSignals().size();
            // Both readers must find the same number of signals in each file.
            assertEquals(f.getName(), signals, pmp2);
        }
    }
}
