/*
 * Drives the demo app's buttons under Robolectric against the OBUs that ObuStandIn describes. A
 * Screen taps views, answers dialogs and exposes the info text, list rows and toasts. Each test
 * opens a fresh Screen in @Before, and @After powers the OBUManager singleton down so no test
 * inherits a live link. Most expected strings are built from the same settings. Tests that shorten
 * the static MainConnect.TIMEOUT_CONNECT restore it in a finally block.
 */
package obu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;

import com.elterio.connect.MainConnect;
import com.example.obuserviceyn20160731.R;

import etc.obu.service.OBUManager;

import obu.standin.ObuStandIn;
import obu.standin.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The demo app's jobs (A1-A13), tapped the way the host taps them, with the stand-in OBUs on. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Keys read here include <name>.address and <name>.mac per device, plus records
     * (comma-separated), balance (decimal), meter and contract.
     */
    private final Properties settings = ObuStandIn.settings();
    private Screen screen;

    @Before
    public void open() {
        screen = new Screen(settings);
    }

    @After
    public void powerDown() {
        // screen can be null because a13 closes it and clears the field itself.
        OBUManager.getinstance().EquipmentPowerDown();
        if (screen != null) screen.close();
    }

    private String get(String key) {
        return settings.getProperty(key);
    }

    /**
     * Formats one expected list row; row(0, "JULI-0A01", "-48") gives "0: JULI-0A01 [<its
     * address>] Rssi = -48" followed by a newline.
     */
    private String row(int i, String name, String rssi) {
        return i + ": " + name + " [" + get(name + ".address") + "] Rssi = " + rssi + "\n";
    }

    /**
     * Settles with 30 000 after each tap, the same figure connect uses after confirming; discovery
     * uses 5 000.
     */
    private void tap(String id) {
        screen.tap(id);
        screen.settle(30_000);
    }

    /** Picks the first discovered OBU and confirms. */
    private void connect() {
        screen.discover();
        screen.settle(5_000);
        // Row 0 after discovery is JULI-0A01, the device the later tests expect to be linked to.
        screen.pick(0);
        screen.answer("确定");
        screen.settle(30_000);
    }

    @Test
    public void a1OpenShowsTheButtonsWithTheListHiddenAndBluetoothOn() {
        for (int id : new int[] {R.id.btn_scan, R.id.btn_Conn, R.id.btn_connectAddress, R.id.btn_DisConn,
                R.id.btn_SendTransCmd, R.id.btn_getTradeRecord, R.id.btn_getSerialNumber, R.id.btn_extAuthDev,
                R.id.btn_intAuthDev, R.id.btn_writeKey}) {
            assertEquals(View.VISIBLE, screen.activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, screen.activity.findViewById(R.id.lv_scan_result).getVisibility());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNotNull(OBUManager.callBack);
    }

    @Test
    public void a2ScanListsTheDevicesStrongestFirstButNotWhileConnected() {
        tap("btn_scan");
        // Rows are numbered from 0 and ordered by RSSI: -48, then -60, then -71.
        assertEquals(row(0, "JULI-0A01", "-48") + row(1, "JY-0C03", "-60") + row(2, "JL-0B02", "-71"), screen.rows());
        assertTrue(screen.toastsShown.contains("搜索完成"));

        connect();
        // Once connected, the scan reports the linked device in the info text instead.
        tap("btn_scan");
        assertEquals("当前已连接到:JULI-0A01,要获取搜索结果请先断开连接", screen.info());
    }

    @Test
    public void a3DiscoveryAddsEachObuOnce() {
        // Discovering twice must not duplicate rows. Discovered rows show Rssi 0, and only two
        // devices appear.
        screen.discover();
        screen.discover();
        screen.settle(5_000);
        assertEquals(row(0, "JULI-0A01", "0") + row(1, "JL-0B02", "0"), screen.rows());
    }

    @Test
    public void a4ConnectConfirmsThePickedDevice() {
        // TIMEOUT_CONNECT is static, so the original value is kept here and restored in finally.
        int timeout = MainConnect.TIMEOUT_CONNECT;
        try {
            tap("btn_Conn");
            // With no device picked, Conn only shows this toast.
            assertEquals("blueDevice为空", screen.toastsShown.get(screen.toastsShown.size() - 1));

            screen.discover();
            screen.settle(5_000);
            MainConnect.TIMEOUT_CONNECT = 300;
            // Row 1 after discovery is JL-0B02; powering it off with a 300 ms timeout makes this
            // connection fail.
            screen.obu.obu("JL-0B02").powered = false;
            screen.pick(1);
            screen.answer("确定");
            List<String> shown = new ArrayList<>();
            // The info text is overwritten during settle, so the watcher records every value it
            // passes through.
            screen.watcher = () -> shown.add(screen.info());
            screen.settle(30_000);
            assertTrue(shown.contains("未找到设备！"));

            screen.pick(0);
            screen.idle();
            // Picking a row first asks for confirmation, naming the device.
            assertEquals("确定要与 [JULI-0A01] 连接", shadowOf(screen.dialog()).getMessage().toString());
            screen.answer("确定");
            shown.clear();
            screen.settle(30_000);
            assertTrue(shown.contains("正在连接JULI-0A01..."));
            assertTrue(screen.info().endsWith("连接成功"));
        } finally {
            MainConnect.TIMEOUT_CONNECT = timeout;
        }
    }

    @Test
    public void a5SendCommandShowsTheAnswersAndTime() {
        screen.type("0105805C000204");
        tap("btn_SendTransCmd");
        assertEquals("返回结果：已断开连接", screen.info());

        connect();
        screen.type("123");
        tap("btn_SendTransCmd");
        assertEquals("指令格式不正确", last(screen.toastsShown));

        screen.type("0205805C0002040500B201C417");
        tap("btn_SendTransCmd");
        // The expected answer is built from two settings: the balance as 8 upper-case hex digits
        // (100 gives 00000064) and the first entry of records. Each is followed by 9000.
        String record = get("records").split(",")[0];
        assertEquals("第1条指令\n返回结果=0206" + String.format("%08X", Integer.parseInt(get("balance"))) + "9000"
                + "19" + record + "9000", screen.info());
        // The last toast is the elapsed time in milliseconds.
        assertTrue(last(screen.toastsShown).matches("\\d+ms"));
    }

    @Test
    public void a6TradeRecordsShowEachRecord() {
        connect();
        List<String> shown = new ArrayList<>();
        // Keeps each distinct info value once, in order of first appearance.
        screen.watcher = () -> {
            if (!shown.contains(screen.info())) shown.add(screen.info());
        };
        tap("btn_getTradeRecord");
        String[] records = get("records").split(",");
        // Step 0's answer is checked only for shape. Steps 1 to n must show the n records in
        // order, and the final info is step 10's answer.
        assertTrue(shown.stream().anyMatch(info -> info.matches("第0条指令\n返回结果=01[0-9A-F]+9000")));
        for (int i = 1; i <= records.length; i++) {
            assertTrue(shown.contains("第" + i + "条指令\n返回结果=0119" + records[i - 1] + "9000"));
        }
        assertEquals("第10条指令\n返回结果=01026A83", screen.info());
        assertTrue(last(screen.toastsShown).matches("\\d+ms"));
    }

    @Test
    public void a7DeviceInfo() {
        connect();
        tap("btn_getSerialNumber");
        // The MAC, meter, contract and Bluetooth name are separated by two, three and two spaces.
        assertEquals(get("JULI-0A01.mac") + "  " + get("meter") + "   " + get("contract") + "  JULI-0A01", screen.info());
    }

    @Test
    public void a8ExternalAuthShowsTheObusAnswer() {
        connect();
        tap("btn_extAuthDev");
        // the settings' key is the one whose answer for 11223344 is the MAC the app's internal auth sends
        assertEquals("密钥是   37B439E94FA3AC44", screen.info());
    }

    @Test
    public void a9InternalAuthAccepted() {
        connect();
        tap("btn_intAuthDev");
        assertEquals("结果是   00", screen.info());
    }

    @Test
    public void a10KeyDownloadNeedsAPassedInternalAuth() {
        connect();
        tap("btn_writeKey");
        // Before any internal auth, the key download answers 01. After a passed auth it answers 16
        // hex digits, and the old MAC then gives 01.
        assertEquals("结果是   01", screen.info());
        tap("btn_intAuthDev");
        tap("btn_writeKey");
        assertTrue(screen.info(), screen.info().matches("结果是   [0-9A-F]{16}"));
        tap("btn_intAuthDev");
        assertEquals("the OBU uses the new key", "结果是   01", screen.info());
    }

    @Test
    public void a11Disconnect() {
        connect();
        tap("btn_DisConn");
        assertEquals("返回结果：已断开连接", screen.info());
        assertEquals("断开连接", last(screen.toastsShown));
        // checkConnectSataus gives 01 when no link is up, as s16 in SdkJobsTest also shows.
        assertEquals("01", OBUManager.getinstance().checkConnectSataus());
    }

    @Test
    public void a12ThirdTapClearsTheInfo() {
        screen.type("0105805C000204");
        tap("btn_SendTransCmd");
        // The first two taps on the info text leave it unchanged; only the third clears it.
        tap("tv_info");
        tap("tv_info");
        assertEquals("返回结果：已断开连接", screen.info());
        tap("tv_info");
        assertEquals("", screen.info());
    }

    @Test
    public void a13CloseUnregistersAndTurnsBluetoothOff() {
        connect();
        assertNotNull(MainConnect.getInstance().getDevice());
        screen.close();
        screen = null;
        // Closing the screen turns Bluetooth off, forgets the device and leaves no receiver
        // registered for ACTION_FOUND.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(MainConnect.getInstance().getDevice());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    /**
     * Throws on an empty list.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
