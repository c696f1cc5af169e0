package co.kr.veldazo.sled;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import standin.SledStandIn;

/**
 * A pty pair made by socat: the SLED stand-in serves one end in-process, and the sled.port
 * property points the driver at the other.
 */
public class StandInLink implements Closeable {
    private final Process socat;
    final SledStandIn sled;

    /** serve false leaves the SLED end unanswered. */
    public StandInLink(File stateFile, boolean serve) throws Exception {
        File dir = Files.createTempDirectory("sled").toFile();
        File dev = new File(dir, "sled");
        File host = new File(dir, "host");
        // raw and echo=0 pass bytes unchanged and stop the pty echoing the driver's own writes
        // back; socat's output is discarded.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dev, "pty,raw,echo=0,link=" + host)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits up to 5 s, checking every 20 ms, for both symlinks; if socat exits early,
        // construction fails at once with an IOException.
        long deadline = System.currentTimeMillis() + 5000;
        while (!dev.exists() || !host.exists()) {
            if (System.currentTimeMillis() > deadline || !socat.isAlive()) {
                socat.destroy();
                throw new IOException("socat made no pty pair");
            }
            Thread.sleep(20);
        }
        sled = new SledStandIn(stateFile);
        if (serve) {
            sled.serve(new FileInputStream(dev), new FileOutputStream(dev));
        }
        // Set last, so the property names a pty that already exists. It is a system property, so
        // the most recent link wins for any reader opened after it.
        System.setProperty(SerProtocol.PORT_PROPERTY, host.getPath());
    }

    @Override
    public void close() {
        // waitFor blocks until socat has actually exited.
        socat.destroy();
        try {
            socat.waitFor();
        } catch (InterruptedException ignored) {
        }
    }
}
