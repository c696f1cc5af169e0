package terminal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.IntConsumer;

/**
 * Stand-in for the handheld's barcode scanner service, which the platform hands out as
 * getSystemService("barcodescanner"). It keeps its parameters (503 trigger mode, 572 multi-scan
 * state, 573 multi-scan number, 574 multi-scan type) and its scan state, and decodes the labels
 * the run gives it with addLabel, one a trigger (up to the multi-scan number while multi-scan is
 * on).
 */
public class BarcodeScanner {
    /** The name a Context gives this service under. */
    public static final String SERVICE = "barcodescanner";

    private static final String[] TRIGGER_MODES = {"Level", "Pulse", "Edge", "Autostand"};

    private final Map<Integer, String> params = new HashMap<>();
    private final Queue<String> labels = new ConcurrentLinkedQueue<>();
    private final List<String> decoded = new ArrayList<>();
    private boolean scanning;
    private boolean paused;

    public BarcodeScanner() {
        params.put(503, TRIGGER_MODES[0]);
        params.put(572, "0");
        params.put(573, "1");
        params.put(574, "0");
    }

    /** Puts a label in front of the scanner; the next triggers decode the labels in order. */
    public void addLabel(String label) {
        labels.add(label);
    }

    /** The labels decoded so far, oldest first. */
    public synchronized List<String> getDecoded() {
        return new ArrayList<>(decoded);
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    /** Starts a scan, which decodes the waiting labels; a paused scanner refuses. */
    public synchronized boolean startScan() {
        if (paused) {
            return false;
        }
        scanning = true;
        int count = "1".equals(params.get(572)) ? Integer.parseInt(params.get(573)) : 1;
        for (int i = 0; i < count && !labels.isEmpty(); i++) {
            decoded.add(labels.poll());
        }
        return true;
    }

    public synchronized boolean stopScan() {
        scanning = false;
        return true;
    }

    /** Stops any scan and holds the scanner until resume. */
    public synchronized boolean pause() {
        scanning = false;
        paused = true;
        return true;
    }

    /** Releases a pause; done, when given, is told the result (0) from another thread. */
    public synchronized boolean resume(IntConsumer done) {
        paused = false;
        if (done != null) {
            new Thread(() -> done.accept(0), "BarcodeScanner-resume").start();
        }
        return true;
    }

    /** Sets parameter id under key "value"; 0 on success, -1 for an unknown id, key or value. */
    public synchronized int setParameter(int id, String key, String value) {
        if (!"value".equals(key) || value == null || !params.containsKey(id)) {
            return -1;
        }
        boolean valid;
        if (id == 503) {
            valid = Arrays.asList(TRIGGER_MODES).contains(value);
        } else if (id == 573) {
            valid = value.matches("[1-9]|10");
        } else {
            valid = value.equals("0") || value.equals("1");
        }
        if (!valid) {
            return -1;
        }
        params.put(id, value);
        return 0;
    }

    /** The value of parameter id under key "value", or null. */
    public synchronized String getParameter(int id, String key) {
        return "value".equals(key) ? params.get(id) : null;
    }
}
