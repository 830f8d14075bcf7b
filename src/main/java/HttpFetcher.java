/*
 * Downloads a URL over HTTP on a background thread, keeping the raw bytes and, in text mode, a
 * UTF-8 decoded string, and reports to an ItemListener through numbered events. fetchText or
 * fetchBytes picks the mode and starts the thread; run calls download, which sends event 0 at
 * start, event 2 with a percentage as bytes arrive, event 3 with value 101 on failure, and
 * optionally event 4 before a pause, after which run sends event 1. The static aborted flag is
 * shared by every instance: while it is set, the read loop stops and no event is delivered.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher extends Thread {
    public static boolean aborted;
    private boolean decodeText;
    private int progress;
    private byte[] data;
    private int pauseMillis = 0;
    private boolean done;
    private boolean pauseAfter;
    public String url;
    public String result;

    ItemListener listener;

    public void release() {
        data = null;
        result = null;
        url = null;
        System.gc();
    }

    public void fetchText(String url) {
        this.decodeText = true;
        startFetch(url);
    }

    public void fetchBytes(String url) {
        this.decodeText = false;
        startFetch(url);
    }

    public void startFetch(String url) {
        try {
            // Re-encodes the URL as UTF-8 bytes decoded with the platform default charset; if that
            // throws, the previous url is kept.
            this.url = new String(url.getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        this.progress = 0;
        new Thread(this).start();
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return this.progress;
    }

    public String getResult() {
        return this.result;
    }

    public byte[] getData() {
        return this.data;
    }

    public void run() {
        try {
            // download catches its own IOExceptions from connecting and reading, so event 1
            // follows even a failure already reported as event 3; only an IOException while
            // closing skips it.
            this.result = this.download(this.url);
            this.notifyListener(1, 0);
        } catch (IOException ex) {
            System.out.println("http get Error:" + ex.getMessage());
        }

    }

    public String download(String url) throws IOException {
        HttpConnection conn = null;
        InputStream in = null;
        String text = "";
        aborted = false;
        this.notifyListener(0, 0);
        this.progress = 0;

        try {
            int ch;
            try {
                conn = (HttpConnection) Connector.open(url);
                conn.setRequestProperty("X-Online-Host", "www.gateway.example:80");
                in = conn.openInputStream();

                long declaredLength = conn.getLength();
                // A missing length (-1) or one too large for an int is rejected before the cast;
                // this IOException is caught below and reported as event 3.
                if (declaredLength < 0 || declaredLength > Integer.MAX_VALUE) {
                    throw new IOException("Invalid content length: " + declaredLength);
                }
                int length = (int) declaredLength;
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                int total = 0;
                // A declared length of exactly 3760 is not read at all and is reported as failure
                // event 3.
                if (length != 3760) {
                    while ((ch = in.read()) != -1) {
                        ++total;
                        // Reading stops once more than length bytes have arrived, and the extra
                        // byte is dropped; for a length of 0 the first byte breaks here, before
                        // the division by length.
                        if (total >= length + 1) {
                            break;
                        }

                        // Event 2 fires only when the whole percentage changes; for example,
                        // length 200 gives one event every 2 bytes.
                        if (total * 100 / length != this.progress) {
                            this.progress = total * 100 / length;
                            this.notifyListener(2, total * 100 / length);
                        }

                        received.write(ch);
                        if (aborted) {
                            break;
                        }
                    }
                    this.data = received.toByteArray();
                    received = null;

                    if (this.decodeText) {
                        text = decodeUtf8(this.data, this.data.length);
                    }

                    this.progress = 100;
                    this.notifyListener(2, this.progress);
                    // With pauseAfter set, the thread marks done, sends event 4 and sleeps
                    // pauseMillis, or 1500 ms when that is 0, before returning.
                    if (this.pauseAfter) {
                        this.done = true;
                        this.notifyListener(4, 0);

                        try {
                            if (this.pauseMillis == 0) {
                                this.sleep(1500L);
                            } else {
                                this.sleep(this.pauseMillis);
                            }
                        } catch (InterruptedException ex) {
                            System.out.println("XCanvas Thread Error:" + ex.getMessage());
                        }
                    }
                } else {
                    this.notifyListener(3, 101);
                }
            } catch (IOException ex) {
                System.out.println("err:" + ex.getMessage());
                this.notifyListener(3, 101);
            }
        } finally {
            // A null stream or connection here means opening failed, so event 3 is sent again in
            // addition to the one from the catch.
            if (in != null) {
                in.close();
            } else {
                this.notifyListener(3, 101);
            }

            if (conn != null) {
                conn.close();
            } else {
                this.notifyListener(3, 101);
            }

        }

        return text;
    }

    public static void init() {
    }

    public static String decodeUtf8(byte[] bytes, int len) {
        char[] chars = new char[len * 2];
        int pos = 0;
        int count = 0;

        while (pos < len) {
            try {
                char decoded;
                // The lead-byte bits pick the length: high bit clear means one byte, bit 5 clear
                // means two, anything else three. Example: E4 B8 AD gives (4<<12)+(0x38<<6)+0x2D =
                // 0x4E2D.
                if ((bytes[pos] & 128) == 0) {
                    decoded = (char) bytes[pos];
                    ++pos;
                } else if ((bytes[pos] & 32) == 0) {
                    decoded =
                            (char) (((bytes[pos] & 31) << 6)
                                    + (bytes[pos + 1] & 63));
                    pos += 2;
                } else {
                    decoded =
                            (char) (((bytes[pos] & 15) << 12)
                                    + ((bytes[pos + 1] & 63) << 6)
                                    + (bytes[pos + 2] & 63));
                    pos += 3;
                }
                chars[count++] = decoded;
            } catch (Exception ex) {
                // A multi-byte sequence cut off at the end cannot be decoded
                break;
            }
        }

        return new String(chars, 0, count);
    }

    protected final void notifyListener(int event, int value) {
        if (this.listener != null && !aborted) {
            this.listener.onEvent(event,
                    value);
        }

    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }
}
