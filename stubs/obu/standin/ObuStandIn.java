package obu.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.elterio.connect.MainConnect;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the OBU, the Bluetooth LE toll unit that the SDK drives; not the real device.
 * Written from the phone's own code (MessageBuilder, Parsing, MainConnect, OBUManager), it plugs
 * into Robolectric's Bluetooth shadows: each powered OBU advertises to the adapter's LE scan
 * callbacks, accepts GATT links with the FEE9 service, acknowledges the phone's frames and answers
 * its commands from the IC card and secure module that its settings describe
 * (stubs/obu.properties, or the file that -Dobu.settings names). Every GATT callback reaches the
 * app later and in order, from the stand-in's own thread, as on a phone.
 */
public class ObuStandIn {
    static final UUID SERVICE = UUID.fromString(MainConnect.uuidService);
    static final UUID NOTIFY = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "obu-standin");
        t.setDaemon(true);
        return t;
    });
    public final List<Obu> obus = new ArrayList<>();

    public static Properties settings() {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(
                System.getProperty("obu.settings", "stubs/obu.properties")), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /** Powers on every OBU that the settings name. */
    public ObuStandIn(Properties settings) {
        for (String name : settings.getProperty("obus").split(",")) {
            obus.add(new Obu(name.trim(), settings));
        }
        thread.scheduleAtFixedRate(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    public Obu obu(String name) {
        for (Obu obu : obus) {
            if (obu.name.equals(name)) return obu;
        }
        throw new IllegalArgumentException(name);
    }

    public void stop() {
        thread.shutdownNow();
    }

    /** The system's classic discovery: one ACTION_FOUND broadcast for each powered OBU. */
    public void discover(Context context) {
        for (Obu obu : obus) {
            if (obu.powered) {
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, obu.device));
            }
        }
    }

    private void advertise() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        List<BluetoothAdapter.LeScanCallback> callbacks;
        try {
            callbacks = new ArrayList<>(adapter.getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return; // the app started or stopped a scan meanwhile: the next round tells
        }
        for (Obu obu : obus) {
            for (BluetoothAdapter.LeScanCallback callback : callbacks) {
                if (obu.powered && adapter.getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(obu.device, obu.rssi, obu.record);
                }
            }
        }
    }

    /** One OBU: its radio, its device info and key, and the IC card and secure module in it. */
    public class Obu {
        public final String name;
        public final String address;
        public final BluetoothDevice device;
        final int rssi;
        final byte[] record;
        /** Off or out of range: it advertises nothing and accepts no link. */
        public volatile boolean powered = true;
        public volatile boolean cardIn;
        final String mac, meter, contract, file0015, file0016, samInfo, pin;
        final List<String> records, passages;
        String key;
        int balance, pinTries = 3, sent;
        String load; // amount and terminal of an initialised load, until its credit

        Obu(String name, Properties s) {
            this.name = name;
            address = get(s, "address");
            rssi = Integer.parseInt(get(s, "rssi"));
            record = ("\u0000\u0009" + name).getBytes(StandardCharsets.US_ASCII);
            record[0] = (byte) (name.length() + 1);
            mac = get(s, "mac");
            meter = get(s, "meter");
            contract = get(s, "contract");
            key = get(s, "key");
            cardIn = Boolean.parseBoolean(get(s, "card"));
            pin = get(s, "pin");
            balance = Integer.parseInt(get(s, "balance"));
            file0015 = text(get(s, "provider"), 8) + get(s, "cardType") + get(s, "cardVersion")
                    + get(s, "cardId") + get(s, "signedDate") + get(s, "expireDate")
                    + text(get(s, "plate"), 12) + get(s, "userType") + get(s, "plateColor");
            file0016 = get(s, "ownerId") + get(s, "staffId") + text(get(s, "ownerName"), 20)
                    + text(get(s, "ownerLicense"), 32) + get(s, "ownerLicenseType");
            records = list(get(s, "records"));
            passages = list(get(s, "passages"));
            samInfo = get(s, "samInfo");
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(name);
            shadow.setGattConnectionInterceptor(gatt -> {
                if (powered) new Link(this, gatt);
            });
        }

        private String get(Properties s, String key) {
            return s.getProperty(name + "." + key, s.getProperty(key, "")).trim();
        }

        /** A command's DATA in, its answer's DATA out; null for none (the handshake). */
        String run(String d) {
            if (d.startsWith("0000")) return null;
            if (d.startsWith("A3")) {
                return "B300" + lv(mac + lv(ascii(meter)) + lv(ascii(contract)) + lv(ascii(name)));
            }
            String body = d.length() < 6 ? "" : d.substring(6, Math.min(d.length(), 6 + num(d, 4) * 2));
            if (d.startsWith("A0")) {
                if (d.startsWith("A001") && !cardIn) return "B001";
                return "B000" + lv(d.startsWith("A002") ? sam(body) : card(body));
            }
            if (d.startsWith("A500")) return "B500" + lv(auth(body));
            if (d.startsWith("A501")) {
                int n = num(body, 0);
                boolean ok = body.substring(2 + n * 2).equals(auth(body.substring(2, 2 + n * 2)));
                return "B500" + lv(ok ? "00" : "01");
            }
            if (d.startsWith("A502")) {
                // The new key's check value (its auth of zeros): the phone drops an answer equal
                // to the one before, and a passed internal auth has just answered 00.
                key = body;
                return "B500" + lv(auth("00000000"));
            }
            return null;
        }

        String card(String a) {
            if (a.startsWith("00A40000023F00") || a.startsWith("00A40000021001")) {
                return "8402" + a.substring(10, 14) + "9000";
            }
            if (a.startsWith("00B0")) {
                String file = num(a, 4) == 0x95 ? file0015 : num(a, 4) == 0x96 ? file0016 : null;
                return file == null ? "6A82" : cut(file, num(a, 6), num(a, 8)) + "9000";
            }
            if (a.startsWith("00B2")) {
                List<String> file = num(a, 6) >> 3 == 0x18 ? records : num(a, 6) >> 3 == 0x19 ? passages : null;
                int n = num(a, 4);
                if (file == null) return "6A82";
                return n < 1 || n > file.size() ? "6A83" : cut(file.get(n - 1), 0, num(a, 8)) + "9000";
            }
            if (a.startsWith("805C000204")) return hex(balance, 8) + "9000";
            if (a.startsWith("00200000")) {
                boolean ok = a.substring(10).equals(pin);
                pinTries = ok ? 3 : Math.max(0, pinTries - 1);
                return ok ? "9000" : "63C" + pinTries;
            }
            if (a.startsWith("805000") && a.length() >= 32) {
                load = a.substring(12, 32);
                String answer = hex(balance, 8) + online() + "0100" + hex(new Random().nextInt(), 8);
                return answer + fold(answer + load + key) + "9000";
            }
            if (a.startsWith("805200000B") && a.length() >= 24) {
                if (load == null) return "6901";
                String amount = load.substring(0, 8), dateTime = a.substring(10, 24);
                balance += Integer.parseInt(amount, 16);
                records.add(0, hex(Integer.parseInt(online(), 16) + 1, 4) + "000000" + amount + "02"
                        + load.substring(8) + dateTime);
                load = null;
                return fold(amount + dateTime + key) + "9000";
            }
            return "6D00";
        }

        String sam(String a) {
            if (a.equals("00A40000023F00")) return "9000";
            if (a.startsWith("00B0")) return cut(samInfo, num(a, 6), num(a, 8)) + "9000";
            return "6D00";
        }

        /** The online no. of the newest trade record. */
        private String online() {
            return records.isEmpty() ? "0000" : records.get(0).substring(0, 4);
        }

        /** External auth: 8 bytes from the random and the key. */
        String auth(String random) {
            byte[] r = bytes(random), k = bytes(key);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                out.append(hex((r[i % r.length] ^ k[i % k.length] ^ k[(i + 8) % k.length]) & 0xFF, 2));
            }
            return out.toString();
        }
    }

    /** One GATT link to an OBU: stands in front of the app's callback and passes each call on later. */
    class Link extends BluetoothGattCallback {
        final Obu obu;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify =
                new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGatt gatt;
        boolean up, notifying;
        String lastRsctl = "";
        final StringBuilder parts = new StringBuilder();

        Link(Obu obu, BluetoothGatt gatt) {
            this.obu = obu;
            this.gatt = gatt;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            app = shadow.getGattCallback();
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(this);
            thread.schedule(() -> {
                if (obu.powered) shadow.notifyConnection(obu.address);
            }, 50, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothGatt.STATE_CONNECTED && !obu.powered) return;
            thread.execute(() -> {
                up = state == BluetoothGatt.STATE_CONNECTED;
                app.onConnectionStateChange(g, status, state);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            thread.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            thread.execute(() -> {
                notifying = on;
                app.onDescriptorWrite(g, d, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String frame = hex(c.getValue());
            thread.execute(() -> {
                app.onCharacteristicWrite(g, c, status);
                receive(frame);
            });
        }

        /** A frame from the phone: acknowledged at once; a whole message is run and answered. */
        void receive(String f) {
            if (!up || !obu.powered || f.length() < 12 || !f.startsWith("24") || f.charAt(2) != 'A') return;
            int len = num(f, 8);
            if (f.length() != 12 + len * 2 || num(f, f.length() - 2) != bcc(f.substring(2, f.length() - 2))) return;
            String rsctl = f.substring(2, 4);
            send(frame(rsctl.charAt(1) + "A", 0, 0, ""));
            if (rsctl.equals(lastRsctl)) return; // a resend: acknowledged again, not run twice
            lastRsctl = rsctl;
            if (num(f, 4) == 0) parts.setLength(0);
            parts.append(f, 10, 10 + len * 2);
            if (num(f, 4) + 1 < num(f, 6)) return;
            String answer = obu.run(parts.toString());
            if (answer == null) return;
            int total = (answer.length() / 2 + 12) / 13;
            for (int i = 0; i < total; i++) {
                String frame = frame((obu.sent++ & 7) + "B", i, total,
                        answer.substring(i * 26, Math.min(answer.length(), i * 26 + 26)));
                thread.schedule(() -> send(frame), 20 + i, TimeUnit.MILLISECONDS);
            }
        }

        void send(String frame) {
            if (!up || !notifying || !obu.powered) return;
            notify.setValue(bytes(frame));
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    static String frame(String rsctl, int count, int total, String data) {
        String content = rsctl + hex(count, 2) + hex(total, 2) + hex(data.length() / 2, 2) + data;
        return "24" + content + hex(bcc(content), 2);
    }

    static int bcc(String hex) {
        int x = 0;
        for (int i = 0; i + 2 <= hex.length(); i += 2) x ^= num(hex, i);
        return x;
    }

    /** A 4-byte XOR fold: the stand-in's MAC1 and TAC. */
    static String fold(String hex) {
        int[] x = new int[4];
        for (int i = 0; i + 2 <= hex.length(); i += 2) x[i / 2 % 4] ^= num(hex, i);
        return hex(x[0], 2) + hex(x[1], 2) + hex(x[2], 2) + hex(x[3], 2);
    }

    static String cut(String file, int offset, int le) {
        int from = Math.min(file.length(), offset * 2);
        return le == 0 ? file.substring(from) : file.substring(from, Math.min(file.length(), from + le * 2));
    }

    static String text(String s, int size) {
        String hex = hex(s.getBytes(Charset.forName("GBK")));
        StringBuilder sb = new StringBuilder(hex);
        while (sb.length() < size * 2) sb.append("00");
        return sb.substring(0, size * 2);
    }

    static String ascii(String s) {
        return hex(s.getBytes(StandardCharsets.US_ASCII));
    }

    static String lv(String hex) {
        return hex(hex.length() / 2, 2) + hex;
    }

    static List<String> list(String s) {
        List<String> l = new ArrayList<>();
        for (String item : s.split(",")) {
            if (!item.trim().isEmpty()) l.add(item.trim().toUpperCase());
        }
        return l;
    }

    static int num(String hex, int at) {
        return Integer.parseInt(hex.substring(at, at + 2), 16);
    }

    static String hex(long value, int width) {
        String h = Long.toHexString(value & ((1L << (width * 4)) - 1)).toUpperCase();
        while (h.length() < width) h = "0" + h;
        return h;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(hex(x & 0xFF, 2));
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) num(hex, i * 2);
        return b;
    }
}
