/*
 * Runs the MT protocol implementation over an in-memory connection. Bytes the test writes into a
 * pipe act as the device's replies, and the protocol reads them through the connection's read. The
 * protocol then reports events, which the observer collects in a blocking queue. Every byte the
 * protocol sends is captured in a byte buffer. Each test feeds frames or sends a message, then
 * polls the queue with a deadline, so a missing event shows as null instead of a hang.
 */
package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtConnection;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtProtocol;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event.MtProtocolRequestTimeoutEvent;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message.sync.SyncInputMessage;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message.sync.SyncOutputMessage;

public class MtProtocolImplTest {
    /**
     * Filled by the observer registered in connect; tests take events with poll and a deadline.
     */
    private final BlockingQueue<MtProtocol.MTProtocolEvent> events = new LinkedBlockingQueue<>();
    /**
     * Collects every byte the protocol writes, in order, for the framing assertion.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * The test's end of the pipe: whatever is written here is what the connection's read hands to
     * the protocol.
     */
    private PipedOutputStream device;
    private MtProtocolImpl protocol;

    @Before
    public void connect() throws IOException {
        device = new PipedOutputStream();
        final PipedInputStream in = new PipedInputStream(device);
        protocol = new MtProtocolImpl();
        protocol.addObserver(events::add);
        protocol.setTimeout(300);
        protocol.initialize(new MtConnection() {
            public void openConnection() { }
            public void closeConnection() { }
            // Blocks until the test writes, then returns how many bytes were read, which can be
            // fewer than a whole frame.
            public int read(byte[] content) throws IOException { return in.read(content); }
            public void write(byte[] content) { written.write(content, 0, content.length); }
            public boolean isOpen() { return true; }
        });
    }

    @After
    public void destroy() {
        // Each test gets a fresh pipe and protocol from connect, so the one it used is destroyed
        // here.
        protocol.destroy();
    }

    /** 0xC0, length, command 0x55, payload, low byte of the sum of length, command and payload. */
    public static byte[] syncReply(int mode, int laserOn, float metres) {
        // Eleven bytes: start, length, command, seven payload bytes (mode, laser flag, a zero
        // byte, the float), checksum; little-endian puts the float's low byte first.
        ByteBuffer b = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xC0).put((byte) 7).put((byte) 0x55).put((byte) mode).put((byte) laserOn).put((byte) 0).putFloat(metres);
        int sum = 0;
        // Sums indexes 1 to 9, from length to the last float byte, masking each with 0xFF so bytes
        // above 127 add as unsigned; for syncReply(1, 0, 0f) this is 7 + 0x55 + 1 = 93, checksum
        // 0x5D.
        for (int i = 1; i < 10; i++) sum += b.get(i) & 0xFF;
        return b.put((byte) sum).array();
    }

    @Test
    public void syncReplyArrivesAsSyncInputMessage() throws Exception {
        device.write(syncReply(1, 0, 2.345f));
        device.flush();

        // If no event arrives in time, poll gives null and the chained call below fails with a
        // NullPointerException.
        MtProtocol.MTProtocolEvent event = events.poll(2, TimeUnit.SECONDS);
        SyncInputMessage message = (SyncInputMessage) ((MtProtocolReceiveMessageEvent) event).getMessage();
        assertEquals(1, message.getMode());
        assertEquals(0, message.getLaserOn());
        // A delta of zero means the float must arrive bit for bit.
        assertEquals(2.345f, message.getResult(), 0f);
    }

    @Test
    public void devInfoReplyKeepsTheDateCodeFromItsFirstBytes() throws Exception {
        // date code, serial, revision, version, PCB, then four more bytes
        byte[] payload = "2412SSSSRRVVVPPPWXYZ".getBytes("US-ASCII");
        // The frame is the payload plus four bytes: start, length (20 here), command 6 and
        // checksum.
        ByteBuffer b = ByteBuffer.allocate(payload.length + 4);
        b.put((byte) 0xC0).put((byte) payload.length).put((byte) 6).put(payload);
        int sum = 0;
        // Same rule as syncReply: indexes 1 to payload.length + 2, covering length, command and
        // every payload byte.
        for (int i = 1; i < payload.length + 3; i++) sum += b.get(i) & 0xFF;
        device.write(b.put((byte) sum).array());
        device.flush();

        MtProtocol.MTProtocolEvent event = events.poll(2, TimeUnit.SECONDS);
        String message = ((MtProtocolReceiveMessageEvent) event).getMessage().toString();
        assertTrue(message, message.contains("date code 2412,"));
    }

    @Test
    public void badChecksumAndCutFramesGiveNoMessage() throws Exception {
        byte[] bad = syncReply(1, 0, 1f);
        // Changes only the checksum byte, so the sum no longer matches the frame.
        bad[10]++;
        byte[] cut = syncReply(1, 0, 3f);
        device.write(bad);
        // Only start, length, command and three payload bytes go out; the next frame's start byte
        // follows at once.
        device.write(cut, 0, 6);
        device.write(syncReply(1, 0, 4.5f));
        device.flush();

        MtProtocol.MTProtocolEvent event = events.poll(2, TimeUnit.SECONDS);
        assertEquals(4.5f, ((SyncInputMessage) ((MtProtocolReceiveMessageEvent) event).getMessage()).getResult(), 0f);
        // Nothing more may come within 300 ms, so neither the bad frame nor the cut one produced a
        // late message.
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void requestIsFramedAndTimesOutWithoutReply() throws Exception {
        SyncOutputMessage wakeUp = new SyncOutputMessage();
        wakeUp.setSyncControl(1);
        // The assertion right after reads the buffer without waiting, so the frame must be written
        // by the time sendMessage returns.
        protocol.sendMessage(wakeUp);

        // Checksum 1 + 0x55 + 1 = 0x57.
        assertArrayEquals(new byte[]{(byte) 0xC0, 1, 0x55, 1, 0x57}, written.toByteArray());
        // Nothing is written to the pipe, so no reply comes and the next event must be the
        // timeout.
        assertTrue(events.poll(2, TimeUnit.SECONDS) instanceof MtProtocolRequestTimeoutEvent);
    }
}
