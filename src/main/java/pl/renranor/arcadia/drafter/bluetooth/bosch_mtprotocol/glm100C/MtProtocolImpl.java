package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtConnection;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtFrame;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtFrameFactory;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtMessage;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtMessageFactory;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtProtocol;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.general.message.dev_info.DevInfoMessageFactory;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event.MtProtocolFatalErrorEvent;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event.MtProtocolRequestTimeoutEvent;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.frame.MtBaseFrame;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message.SimpleMessage;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message.sync.SyncInputMessage;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message.sync.SyncOutputMessage;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.Descriptor;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.StateMachine;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc.StateMachineDescriptorException;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.impl.StateMachineImpl;

import timber.log.Timber;

/**
 * MT protocol over a connection. A reader thread of its own cuts the incoming bytes into frames
 * (layout in MtBaseFrame), turns them into messages and tells the observers on that thread. A sent
 * request waits for any reply; none within the timeout gives a MtProtocolRequestTimeoutEvent, and
 * a failed or closed connection a MtProtocolFatalErrorEvent.
 */
public class MtProtocolImpl implements MtProtocol, MtFrameFactory {
    /** Command id of the sync request and of its reply, which also carries each measurement. */
    public static final byte SYNC_COMMAND = 0x55;
    private static final byte DEV_INFO_COMMAND = 6;

    private static final String IDLE = "idle";
    private static final String WAITING = "waiting";
    private static final String SEND = "send";
    private static final String REPLY = "reply";
    private static final String TIMEOUT = "timeout";

    // A set: an observer added again, as on resume after a retained state, is told once
    private final Set<MTProtocolEventObserver> observers = new CopyOnWriteArraySet<>();
    private final Map<Byte, MtMessageFactory> messageFactories = new HashMap<>();
    private final StateMachine stateMachine;
    private final Timer timer = new Timer("MtProtocolTimeout", true);
    private TimerTask timeoutTask;
    private int timeoutMs = 5000;

    private MtConnection connection;
    private volatile boolean destroyed = false;

    // Received bytes not yet cut into frames
    private byte[] pending = new byte[0];

    public MtProtocolImpl() {
        Descriptor descriptor = new Descriptor();
        descriptor.defineTransition(IDLE, WAITING, SEND);
        descriptor.defineTransition(IDLE, IDLE, REPLY);
        descriptor.defineTransition(WAITING, WAITING, SEND);
        descriptor.defineTransition(WAITING, IDLE, REPLY);
        descriptor.defineTransition(WAITING, IDLE, TIMEOUT);
        descriptor.setStartState(IDLE);
        stateMachine = new StateMachineImpl(descriptor);

        messageFactories.put(SYNC_COMMAND, this::createSyncInputMessage);
        messageFactories.put(DEV_INFO_COMMAND, new DevInfoMessageFactory());
    }

    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void addObserver(MTProtocolEventObserver mtProtocolEventObserver) {
        observers.add(mtProtocolEventObserver);
    }

    @Override
    public void removeObserver(MTProtocolEventObserver mtProtocolEventObserver) {
        observers.remove(mtProtocolEventObserver);
    }

    @Override
    public void initialize(MtConnection mtConnection) {
        connection = mtConnection;
        connection.openConnection();

        Thread reader = new Thread(this::readFrames, "MtProtocolReader");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void sendMessage(MtMessage mtMessage) {
        byte[] raw = createFrame(mtMessage).getRawData();

        synchronized (this) {
            processEvent(SEND);
            if (timeoutTask != null)
                timeoutTask.cancel();
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    onTimeout();
                }
            };
            timer.schedule(timeoutTask, timeoutMs);
        }

        try {
            connection.write(raw);
        } catch (IOException e) {
            Timber.e(e, "Failed to write a MtProtocol frame");
            notifyObservers(new MtProtocolFatalErrorEvent(String.valueOf(e.getMessage())));
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        observers.clear();
        timer.cancel();
    }

    @Override
    public MtFrame createFrame(MtMessage mtMessage) {
        if (mtMessage instanceof SyncOutputMessage)
            return new MtBaseFrame(SYNC_COMMAND, new byte[]{(byte) ((SyncOutputMessage) mtMessage).getSyncControl()});

        if (mtMessage instanceof SimpleMessage)
            return new MtBaseFrame(((SimpleMessage) mtMessage).getCommand(), new byte[0]);

        throw new IllegalArgumentException("Can't create a frame from " + mtMessage);
    }

    /**
     * Sync reply payload: mode, laser on, config units (uint8 each), result in metres (float32).
     * A shorter payload throws, and the frame gives no message.
     */
    private MtMessage createSyncInputMessage(MtFrame frame) {
        MtBaseFrame baseFrame = (MtBaseFrame) frame;
        baseFrame.reset();
        int mode = baseFrame.popUint8FromPayloadData() & 0xFF;
        int laserOn = baseFrame.popUint8FromPayloadData() & 0xFF;
        int configUnits = baseFrame.popUint8FromPayloadData() & 0xFF;
        float result = Float.intBitsToFloat((int) baseFrame.popUint32FromPayloadData());

        return new SyncInputMessage(mode, laserOn, configUnits, result);
    }

    private void readFrames() {
        byte[] buffer = new byte[256];

        while (!destroyed) {
            int nRead;
            try {
                nRead = connection.read(buffer);
            } catch (IOException e) {
                onFatalError(String.valueOf(e.getMessage()));
                return;
            }

            if (nRead < 0) {
                onFatalError("Connection closed");
                return;
            }

            int oldLength = pending.length;
            pending = Arrays.copyOf(pending, oldLength + nRead);
            System.arraycopy(buffer, 0, pending, oldLength, nRead);
            cutFrames();
        }
    }

    /**
     * Takes every whole frame from the pending bytes. A frame whose checksum fails is dropped by
     * looking for the next start byte after its own; a cut frame waits for the rest.
     */
    private void cutFrames() {
        int start = 0;

        while (true) {
            while (start < pending.length && pending[start] != MtBaseFrame.START_BYTE)
                start++;

            if (pending.length - start < MtBaseFrame.HEADER_LENGTH + 1)
                break;

            int end = start + MtBaseFrame.HEADER_LENGTH + (pending[start + 1] & 0xFF) + 1;
            if (end > pending.length)
                break;

            if (MtBaseFrame.checksum(pending, start + 1, end - 1) != pending[end - 1]) {
                Timber.w("Dropped a MtProtocol frame with a bad checksum");
                start++;
                continue;
            }

            onFrame(new MtBaseFrame(pending[start + 2],
                    Arrays.copyOfRange(pending, start + MtBaseFrame.HEADER_LENGTH, end - 1)));
            start = end;
        }

        pending = Arrays.copyOfRange(pending, start, pending.length);
    }

    private void onFrame(MtBaseFrame frame) {
        MtMessageFactory factory = messageFactories.get(frame.getCommand());
        if (factory == null) {
            Timber.w("Unsupported MtProtocol command: %d", frame.getCommand());
            return;
        }

        MtMessage message;
        try {
            message = factory.createMessage(frame);
        } catch (RuntimeException e) {
            Timber.e(e, "Bad MtProtocol frame");
            return;
        }

        synchronized (this) {
            processEvent(REPLY);
            if (timeoutTask != null)
                timeoutTask.cancel();
        }

        notifyObservers(new MtProtocolReceiveMessageEvent(message));
    }

    private void onTimeout() {
        synchronized (this) {
            if (!WAITING.equals(stateMachine.getCurrentState()))
                return;
            processEvent(TIMEOUT);
        }

        notifyObservers(new MtProtocolRequestTimeoutEvent());
    }

    private void onFatalError(String reason) {
        if (!destroyed)
            notifyObservers(new MtProtocolFatalErrorEvent(reason));
    }

    private void processEvent(String event) {
        try {
            stateMachine.processEvent(event);
        } catch (StateMachineDescriptorException e) {
            Timber.e(e, "MtProtocol state machine");
        }
    }

    private void notifyObservers(MTProtocolEvent event) {
        for (MTProtocolEventObserver observer : observers)
            observer.onEvent(event);
    }
}
