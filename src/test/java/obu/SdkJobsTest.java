/*
 * Calls OBUManager's public jobs directly, without the activity, against the OBUs ObuStandIn sets
 * up from the shared settings. Each test grants permissions, starts a fresh ObuStandIn and binds
 * the OBUManager singleton to a callback. That callback turns every event into a string in heard.
 * @After powers the device down and stops the OBUs. Answers that arrive later are awaited with
 * waitFor, which keeps the main looper running while it polls. Static values such as
 * MainConnect.TIMEOUT_CONNECT, the UI handler and Global's host and port are restored in finally
 * blocks.
 */
package obu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elterio.connect.MainConnect;
import com.elterio.connect.SendPack;
import com.elterio.constants.Global;
import com.elterio.message.MessageBuilder;
import com.elterio.message.PackageBean;
import com.elterio.util.BluetoothHelper;
import com.elterio.util.EncodingUtil;

import etc.obu.service.BluetoothObuCallback;
import etc.obu.service.CardConsumeRecord;
import etc.obu.service.CardInformation;
import etc.obu.service.CardOwner;
import etc.obu.service.CardTransactionRecord;
import etc.obu.service.Device;
import etc.obu.service.Devinfo;
import etc.obu.service.OBUManager;
import etc.obu.service.ServiceStatus;

import obu.standin.ObuStandIn;
import obu.standin.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The SDK's jobs (S1-S28): OBUManager and what it rests on, called with the stand-in OBUs on. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private final Properties settings = ObuStandIn.settings();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks may add to this list from other threads while waitFor reads it, hence a
     * copy-on-write list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private ObuStandIn obu;
    private OBUManager man;

    @Before
    public void start() {
        // Permissions come first, then a fresh set of OBUs, then the singleton is bound to this
        // test's heard list.
        Screen.grantPermissions();
        obu = new ObuStandIn(settings);
        man = OBUManager.getinstance();
        man.initializeObu(app, recorder(heard));
    }

    @After
    public void powerDown() {
        man.EquipmentPowerDown();
        obu.stop();
    }

    /**
     * Each event becomes one string; an answer on A001 becomes "receive A001 0106<balance>9000",
     * and onError joins code and info with a space.
     */
    private static BluetoothObuCallback recorder(List<String> heard) {
        return new BluetoothObuCallback() {
            public void onReceiveObuCmd(String cmd, String msg) { heard.add("receive " + cmd + " " + msg); }
            public void onConnectSuccess() { heard.add("connected"); }
            public void onConnectTimeout() { heard.add("connect timeout"); }
            public void onDisconnect() { heard.add("disconnected"); }
            public void onTransferTimeout() { heard.add("transfer timeout"); }
            public void onError(String code, String info) { heard.add("error " + code + " " + info); }
        };
    }

    private String get(String key) {
        return settings.getProperty(key);
    }

    /**
     * Returns the balance as 8 upper-case hex digits; 100 gives 00000064.
     */
    private String balanceHex() {
        return String.format("%08X", Integer.parseInt(get("balance")));
    }

    private void connect(String name) {
        ServiceStatus status = man.connectDevice(obu.obu(name).device, 5000);
        // The service info is passed as the failure message, so a failed connect shows why.
        assertEquals(status.getServiceInfo(), 0, status.getServiceCode());
    }

    /**
     * Polls for at most 15 s. Each round idles the main looper so callbacks posted there run, then
     * sleeps 20 ms. Returns false on timeout or interrupt.
     */
    private static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private static List<String> names(List<Device> devices) {
        List<String> names = new ArrayList<>();
        for (Device d : devices) names.add(d.getDeviceName());
        return names;
    }

    @Test
    public void s1InitializedManagersHandCallbacksToTheirCaller() {
        connect("JULI-0A01");
        assertTrue(heard.contains("connected"));

        // A second OBUManager with its own callback receives the answer to its own command. The
        // channel is given in lower case, and the answer is reported on A001.
        List<String> other = new CopyOnWriteArrayList<>();
        OBUManager second = new OBUManager(app);
        second.initializeObu(app, recorder(other));
        second.sendObuCmd("a3", "0105805C000204");
        assertTrue(waitFor(() -> !other.isEmpty()));
        assertEquals("receive A001 0106" + balanceHex() + "9000", other.get(0));
    }

    @Test
    public void s2ScanResultIsSortedFilteredAndClamped() {
        List<Device> all = new ArrayList<>();
        long start = System.currentTimeMillis();
        assertEquals(0, man.getScanResult(0, all, 100).getServiceCode());
        assertTrue("scan time clamped to 1 s", System.currentTimeMillis() - start >= 1000);
        // Results come sorted by RSSI, strongest first, and each Device keeps its RSSI.
        assertEquals(List.of("JULI-0A01", "JY-0C03", "JL-0B02"), names(all));
        assertEquals(-48, all.get(0).getRssi());

        List<Device> filtered = new ArrayList<>();
        // Mode 1 leaves JULI-0A01 out, where mode 0 lists all three.
        assertEquals(0, man.getScanResult(1, filtered, 1000).getServiceCode());
        assertEquals(List.of("JY-0C03", "JL-0B02"), names(filtered));

        // With every OBU off, the scan fails with -1. With one connected it also fails, and the
        // message names the linked device.
        for (ObuStandIn.Obu o : obu.obus) o.powered = false;
        ServiceStatus none = man.getScanResult(0, new ArrayList<>(), 1000);
        assertEquals(-1, none.getServiceCode());
        assertEquals("没有搜索到设备", none.getServiceInfo());

        obu.obu("JULI-0A01").powered = true;
        connect("JULI-0A01");
        ServiceStatus connected = man.getScanResult(0, new ArrayList<>(), 1000);
        assertEquals(-1, connected.getServiceCode());
        assertTrue(connected.getServiceInfo().startsWith("当前已连接到:JULI-0A01"));
    }

    @Test
    public void s3ConnectToADeviceOrNotFound() throws Exception {
        int timeout = MainConnect.TIMEOUT_CONNECT;
        List<BluetoothGatt> gatts = new CopyOnWriteArrayList<>();
        try {
            // A 300 ms connect timeout with JL-0B02 off makes each attempt fail quickly; the
            // interceptor records every GATT the retries open.
            MainConnect.TIMEOUT_CONNECT = 300;
            obu.obu("JL-0B02").powered = false;
            shadowOf(obu.obu("JL-0B02").device).setGattConnectionInterceptor(gatts::add);
            ServiceStatus gone = man.connectDevice(obu.obu("JL-0B02").device, 5000);
            // The call returns -3 with 未找到设备！, and onConnectTimeout also fires.
            assertEquals(-3, gone.getServiceCode());
            assertEquals("未找到设备！", gone.getServiceInfo());
            assertTrue(waitFor(() -> heard.contains("connect timeout")));
            assertTrue("each retry closes the GATT that it replaces", gatts.size() > 1
                    && gatts.subList(0, gatts.size() - 1).stream().allMatch(g -> shadowOf(g).isClosed()));
        } finally {
            MainConnect.TIMEOUT_CONNECT = timeout;
        }
        ServiceStatus status = man.connectDevice(obu.obu("JULI-0A01").device, 5000);
        assertEquals(0, status.getServiceCode());
        assertEquals("连接成功", status.getServiceInfo());

        // Disconnects, then connects to JY-0C03 on another thread. The test cuts power once the
        // handshake package exists, which it detects by currentPack changing.
        man.disconnectDevice();
        PackageBean before = MainConnect.currentPack;
        CompletableFuture<ServiceStatus> unanswered =
                CompletableFuture.supplyAsync(() -> man.connectDevice(obu.obu("JY-0C03").device, 5000));
        assertTrue("the handshake is built", waitFor(() -> MainConnect.currentPack != before));
        obu.obu("JY-0C03").powered = false;
        assertEquals("the handshake is never answered", "连接超时", unanswered.get(15, TimeUnit.SECONDS).getServiceInfo());
    }

    @Test
    public void s4ConnectByAddress() {
        // An address that matches no OBU gives -2.
        assertEquals(-2, man.connectDevice("JULI-0A01", "C0:4A:01").getServiceCode());
        ServiceStatus status = man.connectDevice("JULI-0A01", get("JULI-0A01.address"));
        assertEquals("连接成功", status.getServiceInfo());
        assertEquals("JULI-0A01", MainConnect.getInstance().getDeviceName());
    }

    @Test
    public void s5ConnectToTheFirstObuHeard() {
        // With JULI-0A01 off, the no-argument connect takes the first OBU it hears whose name
        // qualifies.
        obu.obu("JULI-0A01").powered = false;
        assertEquals(0, man.connectDevice().getServiceCode());
        assertEquals("JY is not an OBU name", "JL-0B02", MainConnect.getInstance().getDeviceName());

        man.disconnectDevice();
        for (ObuStandIn.Obu o : obu.obus) o.powered = false;
        ServiceStatus none = man.connectDevice();
        // When no OBU is heard, the call returns -1.
        assertEquals(-1, none.getServiceCode());
        assertEquals("未找到设备！", none.getServiceInfo());
    }

    @Test
    public void s6BondedDeviceIsConnectedWithoutAScan() {
        connect("JL-0B02");
        // Binding reports the bound address. Afterwards connectDevice() reconnects to JL-0B02 even
        // though JULI-0A01 is powered, which s5 shows would otherwise be chosen.
        assertEquals("已绑定 [ " + get("JL-0B02.address") + " ]", man.setBondDevice(true).getServiceInfo());
        assertTrue(man.getBondDevice());
        man.disconnectDevice();
        assertEquals(0, man.connectDevice().getServiceCode());
        assertEquals("JL-0B02", MainConnect.getInstance().getDeviceName());
        man.setBondDevice(false);
        assertFalse(man.getBondDevice());
    }

    @Test
    public void s7TimeOutIsClamped() throws Exception {
        // TIME_OUT is private, so it is read by reflection.
        Field timeOut = OBUManager.class.getDeclaredField("TIME_OUT");
        timeOut.setAccessible(true);
        // Each pair gives the input, then the stored value: 2000 rises to 5000, 90000 falls to
        // 60000 and 8000 is kept.
        int[][] cases = {{2000, 5000}, {90000, 60000}, {8000, 8000}};
        for (int[] c : cases) {
            man.setTimeOutSecond(c[0]);
            assertEquals(c[1], timeOut.getInt(man));
        }
        // Leaves TIME_OUT at 5000 for the tests that follow.
        man.setTimeOutSecond(5000);
    }

    @Test
    public void s8CardInformation() {
        connect("JULI-0A01");
        CardInformation info = new CardInformation();
        assertEquals(0, man.getCardInformation(info).getServiceCode());
        assertEquals(get("provider"), info.getProvider());
        assertEquals(get("cardType"), info.getCardType());
        assertEquals(get("cardVersion"), info.getCardVersion());
        assertEquals(get("cardId"), info.getCardid());
        assertEquals(get("signedDate"), info.getSignedDate());
        assertEquals(get("expireDate"), info.getExpireddate());
        assertEquals(get("plate"), info.getVehicleNumber());
        assertEquals(get("userType"), info.getUserType());
        assertEquals(get("plateColor"), info.getPlateColor());
        assertEquals(Integer.parseInt(get("balance")), info.getBalance());

        // With the card taken out, the read fails with -1.
        obu.obu("JULI-0A01").cardIn = false;
        assertEquals(-1, man.getCardInformation(new CardInformation()).getServiceCode());
    }

    @Test
    public void s9LoadInitialisationGivesMac1() {
        connect("JULI-0A01");
        ServiceStatus wrongPin = man.loadCreditGetMac1(get("cardId"), 100, "010203040506", "999999", "02", "01");
        assertEquals(-1, wrongPin.getServiceCode());
        assertEquals("验证PIN失败", wrongPin.getMessage());

        ServiceStatus status = man.loadCreditGetMac1(get("cardId"), 100, "010203040506", get("pin"), "02", "01");
        assertEquals(0, status.getServiceCode());
        // The message is a query string. It holds the card id without its first four characters,
        // the amount, an 8-digit random and the balance in decimal. MAC1 and the first four
        // characters of the records setting follow.
        assertTrue(status.getMessage(), status.getMessage().matches("a_cid=" + get("cardId").substring(4)
                + "&a_pt=100&a_rnd=[0-9A-F]{8}&a_cbb=" + get("balance") + "&a_m1=[0-9A-F]{8}&a_on="
                + get("records").substring(0, 4)));
    }

    @Test
    public void s10LoadCreditWritesTheCard() {
        connect("JULI-0A01");
        assertEquals("no load initialised", -1, man.loadCreditWriteCard("2026121712000011223344").getServiceCode());

        man.loadCreditGetMac1(get("cardId"), 100, "010203040506", get("pin"), "02", "01");
        // Once the load is initialised, writing returns 8 hex digits and the balance rises by the
        // 100 loaded.
        ServiceStatus written = man.loadCreditWriteCard("2026121712000011223344");
        assertEquals(0, written.getServiceCode());
        assertTrue(written.getServiceInfo().matches("[0-9A-F]{8}"));
        CardInformation info = new CardInformation();
        man.getCardInformation(info);
        assertEquals(Integer.parseInt(get("balance")) + 100, info.getBalance());
    }

    @Test
    public void s11TransactionRecords() {
        connect("JULI-0A01");
        List<CardTransactionRecord> list = new ArrayList<>();
        assertEquals(0, man.readCardTransactionRecord(get("pin"), 10, list).getServiceCode());
        String[] records = get("records").split(",");
        assertEquals(records.length, list.size());
        // Each record string is sliced by position. Characters 0-4 are the online serial and 10-18
        // the amount in hex, reported in decimal. Characters 18-46 hold type, terminal, date and
        // time joined.
        for (int i = 0; i < records.length; i++) {
            CardTransactionRecord r = list.get(i);
            assertEquals(records[i].substring(0, 4), r.getOnlineSn());
            assertEquals(String.valueOf(Integer.parseInt(records[i].substring(10, 18), 16)), r.getTransAmount());
            assertEquals(records[i].substring(18, 46), r.getTransType() + r.getTerminalNo() + r.getTransDate() + r.getTransTime());
        }

        man.disconnectDevice();
        connect("JY-0C03");
        // An OBU with no records gives code 1, not an error.
        ServiceStatus empty = man.readCardTransactionRecord(get("pin"), 10, new ArrayList<>());
        assertEquals(1, empty.getServiceCode());
        assertEquals("没有交易记录", empty.getMessage());

        man.disconnectDevice();
        // Restarts the OBUs after changing the settings so that JL-0B02 holds only two records;
        // both come back.
        obu.stop();
        settings.setProperty("JL-0B02.records", records[0] + "," + records[1]); // record 1 counts three
        obu = new ObuStandIn(settings);
        connect("JL-0B02");
        List<CardTransactionRecord> two = new ArrayList<>();
        assertEquals(0, man.readCardTransactionRecord(get("pin"), 10, two).getServiceCode());
        assertEquals(2, two.size());
    }

    @Test
    public void s12ConsumeRecord() {
        connect("JULI-0A01");
        List<CardConsumeRecord> list = new ArrayList<>();
        assertEquals(0, man.readCardConsumeRecord(1, list).getServiceCode());
        String passage = get("passages");
        CardConsumeRecord r = list.get(0);
        // The toll station and staff number are cut from fixed positions of the passages setting,
        // and the plate is checked as well.
        assertEquals(passage.substring(10, 14), r.getTollStationId());
        assertEquals(passage.substring(46, 52), r.getStaffNo());
        assertEquals(get("plate"), r.getVehicleNumber());

        man.disconnectDevice();
        connect("JY-0C03");
        // As with records, an empty log gives code 1.
        ServiceStatus empty = man.readCardConsumeRecord(1, new ArrayList<>());
        assertEquals(1, empty.getServiceCode());
        assertEquals("没有消费记录", empty.getMessage());
    }

    @Test
    public void s13OwnerRecord() {
        connect("JULI-0A01");
        CardOwner owner = new CardOwner();
        assertEquals(0, man.readCardOwnerRecord(get("pin"), owner).getServiceCode());
        assertEquals(get("ownerId"), owner.getOwnerId());
        assertEquals(get("staffId"), owner.getStaffId());
        assertEquals(get("ownerName"), owner.getOwnerName());
        assertEquals(get("ownerLicense"), owner.getOwnerLicenseNumber());
        assertEquals(get("ownerLicenseType"), owner.getOwnerLicenseType());
    }

    @Test
    public void s14PassThroughToTheSecureModule() {
        connect("JULI-0A01");
        byte[] req = EncodingUtil.hex2byte2("020700A40000023F000500B0810000");
        // A length one byte short of the buffer, or the shorter oneOfTwo prefix of req, makes
        // transCommand throw NullPointerException.
        assertThrows(NullPointerException.class, () -> man.transCommand(false, (byte) 2, req, req.length - 1, new byte[64]));
        byte[] oneOfTwo = EncodingUtil.hex2byte2("020700A40000023F00");
        assertThrows(NullPointerException.class, () -> man.transCommand(false, (byte) 2, oneOfTwo, oneOfTwo.length, new byte[64]));

        String sam = get("samInfo");
        // The expected reply is a length byte counting the samInfo bytes plus 2, then samInfo,
        // then 9000; 8 bytes of samInfo give 0A.
        String read = EncodingUtil.desToHex(sam.length() / 2 + 2, 2) + sam + "9000";
        // The request is 128 bytes long: 2 + 5 + 123 zero bytes.
        byte[] long128 = EncodingUtil.hex2byte2("0180" + "00B0810000" + "00".repeat(123));
        byte[] res = new byte[64];
        man.setTimeOutSecond(15000); // its 11 frames go out 500 ms apart until a card reset
        assertEquals(0, man.transCommand(false, (byte) 2, long128, long128.length, res).getServiceCode());
        // res starts with 01, followed by that reply.
        assertEquals("01" + read, EncodingUtil.BytesToString(res, 0, read.length() / 2 + 1));
        man.setTimeOutSecond(5000);

        assertEquals(0, man.transCommand(false, (byte) 2, req, req.length, res).getServiceCode());
        // The two-command request fills res with 02, then the first answer 029000, then the read
        // reply.
        String expected = "02" + "029000" + read;
        assertEquals(expected, EncodingUtil.BytesToString(res, 0, expected.length() / 2));
    }

    @Test
    public void s15ShakeHands() {
        connect("JULI-0A01");
        ServiceStatus ok = man.doShakeHands((byte) 0);
        assertEquals(0, ok.getServiceCode());
        assertEquals("握手成功", ok.getMessage());
        ServiceStatus other = man.doShakeHands((byte) 1);
        assertEquals(-1, other.getServiceCode());
        assertEquals("握手失败", other.getMessage());
        List<Integer> taken = new CopyOnWriteArrayList<>();
        // Sleeps 40 ms and records each STATE_CONNECTED message without queuing it. The assertion
        // below then shows doShakeHands returning only after that slow post.
        Handler slow = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (msg.what == MainConnect.STATE_CONNECTED) {
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return false;
                    }
                    taken.add(msg.what);
                }
                return true;
            }
        };
        MainConnect.registUiHandler(slow);
        try {
            assertEquals(0, man.doShakeHands((byte) 0).getServiceCode());
            assertEquals("the reply is handled before the wait ends", List.of(MainConnect.STATE_CONNECTED), taken);
            // The link still answers a card reset and a command afterwards.
            assertEquals("00", man.cardReset());
            assertEquals("06" + balanceHex() + "90", man.cardCommand("0105805C000204"));
        } finally {
            MainConnect.unregistUiHandler(slow);
        }
        obu.obu("JULI-0A01").powered = false;
        assertEquals("an unanswered handshake fails", -1, man.doShakeHands((byte) 0).getServiceCode());
    }

    @Test
    public void s16ConnectStatus() {
        // The status is 01 without a link and 00 with one.
        assertEquals("01", man.checkConnectSataus());
        connect("JULI-0A01");
        assertEquals("00", man.checkConnectSataus());
    }

    @Test
    public void s17CardResetGivesTheObusFailureCode() {
        connect("JULI-0A01");
        man.cardCommand("0105805C000204");
        // Reset gives 00 with the card in and 01 once it is removed.
        assertEquals("00", man.cardReset());
        obu.obu("JULI-0A01").cardIn = false;
        assertEquals("01", man.cardReset());
    }

    @Test
    public void s18CardCommand() {
        connect("JULI-0A01");
        // Empty and odd-length commands return error text instead of hex.
        assertEquals("指令内容为空", man.cardCommand(""));
        assertEquals("指令长度不正确", man.cardCommand("123"));
        assertEquals("06" + balanceHex() + "90", man.cardCommand("0105805C000204"));
    }

    @Test
    public void s19Disconnect() {
        connect("JULI-0A01");
        ServiceStatus status = man.disconnectDevice();
        assertEquals(0, status.getServiceCode());
        assertEquals("断开成功", status.getServiceInfo());
        assertEquals("01", man.checkConnectSataus());
        man.EquipmentPowerDown();
        assertTrue(heard.contains("disconnected"));

        connect("JULI-0A01");
        obu.obu("JULI-0A01").powered = false;
        // Closes the link from another thread 200 ms in, while transCommand waits on the unpowered
        // OBU. The command fails with -1, and onTransferTimeout follows.
        CompletableFuture.runAsync(() -> MainConnect.getInstance().close(),
                CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS));
        byte[] req = EncodingUtil.hex2byte2("0105805C000204");
        assertEquals("the link dropped mid-command", -1, man.transCommand(false, (byte) 1, req, req.length, new byte[64]).getServiceCode());
        assertTrue(waitFor(() -> heard.contains("transfer timeout")));
    }

    @Test
    public void s20DeviceInfo() {
        connect("JULI-0A01");
        // The MAC comes from the per-device settings key, while meter and contract come from
        // shared ones.
        Devinfo info = man.getDevInfo(new Devinfo());
        assertEquals(get("JULI-0A01.mac"), info.getMac());
        assertEquals(get("meter"), info.getDevid());
        assertEquals(get("contract"), info.getContractid());
        assertEquals("JULI-0A01", info.getBlteethname());
    }

    @Test
    public void s21ExternalAuth() {
        connect("JULI-0A01");
        // An empty random and randoms of 3 or 6 hex characters are all rejected with text answers.
        assertEquals("随机数指令内容为空", man.extAuthDev("", 0));
        assertEquals("随机数指令长度不正确", man.extAuthDev("123", 3));
        assertEquals("随机数指令长度不正确", man.extAuthDev("112233", 6));
        // the settings' key answers 11223344 with the MAC that the app's internal auth sends
        assertEquals("3795DBA782C3CE6A", man.extAuthDev("11223344", 8));
    }

    @Test
    public void s22InternalAuth() {
        connect("JULI-0A01");
        assertEquals("原文指令内容为空或者mac为空", man.intAuthDev("", "3795DBA782C3CE6A"));
        // A matching MAC gives 00 and sets the static authSucceed; a wrong one gives 01 and clears
        // it.
        assertEquals("00", man.intAuthDev("11223344", "3795DBA782C3CE6A"));
        assertTrue(OBUManager.authSucceed);
        assertEquals("01", man.intAuthDev("11223344", "0000000000000000"));
        assertFalse(OBUManager.authSucceed);
    }

    @Test
    public void s23KeyDownloadAfterAuth() {
        connect("JULI-0A01");
        String key = "12345678901234567890123456789012";
        // A 32-hex-digit key is refused with 01 until internal auth passes; after that the answer
        // is 16 hex digits.
        assertEquals("01", man.KeyDownload(key));
        man.intAuthDev("11223344", "3795DBA782C3CE6A");
        assertTrue(man.KeyDownload(key).matches("[0-9A-F]{16}"));
        assertNotEquals("the OBU uses the new key", "3795DBA782C3CE6A", man.extAuthDev("11223344", 8));
    }

    @Test
    public void s24SendObuCmdByChannel() {
        connect("JULI-0A01");
        man.sendObuCmd("A3", "0105805C000204");
        assertTrue(waitFor(() -> heard.contains("receive A001 0106" + balanceHex() + "9000")));
        // The d1 answer is in heard as soon as sendObuCmd returns, with no waitFor. The unknown
        // channel b2 reports onError with channel错误 and empty info.
        man.sendObuCmd("d1", "");
        assertTrue(heard.contains("receive c1 00"));
        man.sendObuCmd("b2", "");
        assertTrue(heard.contains("error channel错误 "));
    }

    @Test
    public void s25UiHandlerHearsTheLinkChange() {
        List<Integer> states = new CopyOnWriteArrayList<>();
        // Records each message's what value in the order the main looper delivers them.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.what);
            }
        };
        MainConnect.registUiHandler(handler);
        int timeout = MainConnect.TIMEOUT_CONNECT;
        try {
            connect("JULI-0A01");
            man.EquipmentPowerDown();
            assertTrue(waitFor(() -> states.contains(MainConnect.STATE_DISCONNECT)));
            // Feeds a raw frame with no link, between the disconnect and the timed-out connect.
            // The first four states must be connecting, connected, disconnect and unknown
            // exception, all before the operation timeout.
            MainConnect.getInstance().onBleReceiveData(null, EncodingUtil.hex2byte2("24A100010500"));
            MainConnect.TIMEOUT_CONNECT = 300;
            obu.obu("JL-0B02").powered = false;
            man.connectDevice(obu.obu("JL-0B02").device, 5000);
            assertTrue(waitFor(() -> states.contains(MainConnect.OPERATION_TIMEOUT)));
            assertEquals(List.of(MainConnect.STATE_CONNECTING, MainConnect.STATE_CONNECTED, MainConnect.STATE_DISCONNECT,
                    MainConnect.UNKNOWN_EXCEPTION), states.subList(0, 4));
        } finally {
            MainConnect.TIMEOUT_CONNECT = timeout;
            MainConnect.unregistUiHandler(handler);
        }
    }

    @Test
    public void s26FramesAreResentUntilAcknowledged() throws Exception {
        connect("JULI-0A01");
        // An A3 request with no data counts as done once its answer holds the device's MAC and the
        // RSCTL is cleared.
        MainConnect.getInstance().sendQpp(MessageBuilder.create("A3", ""));
        assertTrue(waitFor(() -> OBUManager.RecData.contains(get("JULI-0A01.mac")) && SendPack.getRsctl().isEmpty()));

        obu.obu("JULI-0A01").powered = false;
        // connectStatus is reset to 0, so reaching 2 can only come from this send giving up.
        OBUManager.connectStatus = 0;
        MainConnect.getInstance().sendQpp(MessageBuilder.create("A3", ""));
        assertTrue("no acknowledgement: resent, then given up", waitFor(() -> OBUManager.connectStatus == 2));

        obu.obu("JULI-0A01").powered = true;
        OBUManager.connectStatus = 0;
        // Sends the same data that ProtocolTest shows being split into two frames.
        MainConnect.getInstance().sendQpp(MessageBuilder.create("A001", "805000020B0100000064010203040506"));
        assertTrue(waitFor(() -> !SendPack.getRsctl().isEmpty()));
        Thread.sleep(150); // frame 1 acknowledged, frame 2 not yet sent
        obu.obu("JULI-0A01").powered = false;
        assertTrue("frame 2 is resent until acknowledged", waitFor(() -> OBUManager.connectStatus == 2));
    }

    @Test
    public void s27ServerUrlFromTheSavedHostAndPort() {
        String host = Global.getHost(), port = Global.getPort();
        try {
            // Uses the file and key names that SharedUtil reads.
            app.getSharedPreferences("obu_settings", Context.MODE_PRIVATE).edit()
                    .putString("host", "127.0.0.1").putString("port", "8080").commit();
            Global.updateServerinfo(app);
            assertEquals("http://127.0.0.1:8080/Service.asmx", Global.WebUrl.url);
        } finally {
            // Global's host and port are put back because later tests share them.
            Global.setHost(host);
            Global.setPort(port);
        }
    }

    @Test
    public void s28BluetoothHelperActsOnTheAdapter() {
        BluetoothAdapter.LeScanCallback callback = (device, rssi, record) -> { };
        BluetoothHelper.enable();
        assertTrue(BluetoothHelper.isEnabled());
        BluetoothHelper.startLeScan(callback);
        assertTrue(BluetoothHelper.isLeScanning());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(callback));
        BluetoothHelper.stopLeScan(callback);
        assertFalse(BluetoothHelper.isLeScanning());

        BluetoothHelper.disable();
        assertFalse(BluetoothHelper.isEnabled());
        BluetoothHelper.startLeScan(callback);
        assertFalse("no-op with Bluetooth off", BluetoothHelper.isLeScanning());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertFalse(BluetoothHelper.isDiscovering());
        // Leaves Bluetooth enabled for the tests that follow.
        BluetoothHelper.enable();
    }
}
