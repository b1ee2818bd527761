/*
 * Checks the protocol pieces that need no connection: EncodingUtil and HexUtil conversions,
 * MessageBuilder.create and parse, the repeat check in Parsing.receive, and PackageBean's frame
 * bookkeeping. The @Before resets the static state these read: the protocol flag, the handshake
 * and step counters, both last-RSCTL values and the stored random. Each test therefore starts on
 * the old protocol with A0 as the last RSCTL, whatever ran before.
 */
package obu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elterio.connect.MainConnect;
import com.elterio.connect.SendPack;
import com.elterio.ex.ComException;
import com.elterio.message.MessageBean;
import com.elterio.message.MessageBuilder;
import com.elterio.message.PackageBean;
import com.elterio.operation.Parsing;
import com.elterio.util.EncodingUtil;
import com.util.HexUtil;

import etc.obu.service.OBUManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that frames and card files pass through. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Before
    public void oldProtocolFromA0() {
        MainConnect.newProtocol = false;
        MainConnect.nIsShakehand = 0;
        MainConnect.s_nStepCmd = -1;
        MessageBuilder.lastRsctl = "";
        OBUManager.intRandom = null;
        SendPack.getInstance().setLastRsctl("A0");
    }

    @Test
    public void encodingConversions() {
        // 0xFF is stored as the byte -1, so this checks that the & 0xFF mask prints it as FF,
        // while 0x7F stays positive.
        assertEquals("0AFF7F", EncodingUtil.bytesToHexString(new byte[] {0x0A, (byte) 0xFF, 0x7F}));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, EncodingUtil.hex2byte2("0aFF"));
        assertEquals("FF7F", EncodingUtil.BytesToString(new byte[] {0x0A, (byte) 0xFF, 0x7F}, 1, 2));
        assertEquals("FF", EncodingUtil.ByteToString(-1));
        assertEquals("1F", EncodingUtil.desToHex(31));
        assertEquals("03", EncodingUtil.desToHex(3, 2));
        assertEquals("00000064", EncodingUtil.desToHex(100, 8));
        assertEquals(26, EncodingUtil.hexStringToInt("1a"));
        assertEquals("000A", EncodingUtil.addzero("A", 2));
        // addzero pads but never truncates.
        assertEquals("ABCDE", EncodingUtil.addzero("ABCDE", 2));
        byte[] out = new byte[3];
        EncodingUtil.StringToBytes("0102", out);
        assertArrayEquals(new byte[] {1, 2, 0}, out);
        assertEquals("JL-1", EncodingUtil.asciiToString2("4A4C2D31"));
        // Zero bytes are stripped and the rest is decoded as GBK because flag is 1.
        assertEquals("浙A12345", EncodingUtil.HexToAsciiStringSubXXByFlag("D5E3413132333435000000000000", 0, 1));
    }

    @Test
    public void crc8MatchesTheCheckValue() {
        // Polynomial 0x07 over these nine bytes must give 0xF4.
        assertEquals(0xF4, HexUtil.CalCrc8(0x07, "313233343536373839"));
    }

    @Test
    public void createBuildsFramesWithBccAndCrc() throws Exception {
        // With no data, create gives a single frame.
        PackageBean single = MessageBuilder.create("A3", "");
        assertEquals(1, single.getCounts());
        assertEquals("24A1000101A302", single.getMessage(0));

        // The frame depends on the RSCTL last set on SendPack, so each case sets it before calling
        // create.
        SendPack.getInstance().setLastRsctl("A0");
        assertEquals("24A1000109A00105805C00020410C7", MessageBuilder.create("A001", "805C000204").getMessage(0));

        SendPack.getInstance().setLastRsctl("A1");
        // This data is long enough that create splits it into two frames, each fetched by index.
        PackageBean split = MessageBuilder.create("A001", "805000020B0100000064010203040506");
        assertEquals(2, split.getCounts());
        assertEquals("24A200020DA00110805000020B0100000064A0", split.getMessage(0));
        assertEquals("24A3010207010203040506AA0A", split.getMessage(1));

        // An odd-length command, odd-length data and a null command must each throw ComException.
        for (String[] bad : new String[][] {{"A00", ""}, {"A001", "123"}, {null, ""}}) {
            try {
                MessageBuilder.create(bad[0], bad[1]);
                fail("accepted " + bad[0] + "/" + bad[1]);
            } catch (ComException expected) {
            }
        }
    }

    @Test
    public void parseReadsAcknowledgementsAndAnswers() throws Exception {
        SendPack.setRsctl("A1");
        // parse returns an int for input it does not turn into data: 2 here, 1 for the first of a
        // two-frame answer, and 0 for a dropped frame or non-frame input. A complete answer comes
        // back as a MessageBean or a PackageBean.
        assertEquals(2, MessageBuilder.parse("241A0000001A"));
        // The 2 result leaves the protocol flag false.
        assertFalse(MainConnect.newProtocol);

        Object answer = MessageBuilder.parse("240B000104B5000100BA");
        assertEquals("B5000100", ((MessageBean) answer).getDATA());
        assertEquals("a repeated RSCTL is dropped", 0, MessageBuilder.parse("240B000104B5000100BA"));
        assertEquals("a bad BCC is dropped", 0, MessageBuilder.parse("241B000104B5000100BB"));

        assertEquals(1, MessageBuilder.parse("241B000202B000AB"));
        // This frame completes the two-frame package begun by the one before.
        Object whole = MessageBuilder.parse("242B0102020190BB");
        assertEquals("B0000190", ((PackageBean) whole).getReal());
        assertEquals("not a frame", 0, MessageBuilder.parse("2301"));
    }

    @Test
    public void aRepeatedAnswerIsDroppedUnderTheNewProtocol() throws Exception {
        // Under the new protocol with the repeat check on, an answer whose trailing data equals
        // strDataLast leaves RecData empty.
        MainConnect.newProtocol = true;
        MainConnect.nIsCheckLast = 1;
        Parsing.strDataLast = "0102";
        OBUManager.RecData = "";
        new Parsing().receive("B300F30102");
        assertEquals("", OBUManager.RecData);
        // The static flags set here are put back so later tests see the old protocol and an
        // unusable link.
        MainConnect.newProtocol = false;
        MainConnect.getInstance().canUse = false; // receive() marks the link usable
    }

    @Test
    public void packageFrameOrder() {
        PackageBean pak = new PackageBean();
        assertFalse(pak.isContinue());
        // A package must start at frame 0 and counts must rise by one; isRevDone turns true once
        // count 2 of total 3 arrives.
        pak.add(frame("01", "03"));
        assertFalse("a lone frame must be frame 0", pak.isContinue());
        pak.clear();
        pak.add(frame("00", "03"));
        pak.add(frame("01", "03"));
        assertTrue(pak.isContinue());
        assertFalse(pak.isRevDone());
        pak.add(frame("02", "03"));
        assertTrue(pak.isRevDone());
        pak.add(frame("04", "03"));
        assertFalse("counts must rise by one", pak.isContinue());

        // next advances while hasNext holds and returns false at the end. isFinish then reports
        // true and rewinds getCurrentPak to 0.
        PackageBean two = new PackageBean();
        two.add(frame("00", "02"));
        two.add(frame("01", "02"));
        assertTrue(two.hasNext());
        assertTrue(two.next());
        assertFalse(two.hasNext());
        assertFalse(two.isFinish());
        assertFalse(two.next());
        assertTrue(two.isFinish());
        assertEquals("isFinish rewinds", 0, two.getCurrentPak());
    }

    /**
     * Builds a bean with only count and total set, both as hex strings.
     */
    private static MessageBean frame(String count, String total) {
        MessageBean bean = new MessageBean();
        bean.setFRAME_COUNT(count);
        bean.setFRAME_TOTAL(total);
        return bean;
    }
}
