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
            this.result = this.download(this.url);
            this.notifyListener(1, 0);
        } catch (IOException ex) {
            System.out.println("http get Error:" + ex.getMessage());
        }

    }

    public String download(String url) throws IOException {
        HttpConnection conn = null;
        InputStream i = null;
        String Str = "";
        aborted = false;
        this.notifyListener(0, 0);
        this.progress = 0;

        try {
            int ch;
            try {
                conn = (HttpConnection) Connector.open(url);
                conn.setRequestProperty("X-Online-Host", "www.gateway.example:80");
                i = conn.openInputStream();

                long declaredLength = conn.getLength();
                if (declaredLength < 0 || declaredLength > Integer.MAX_VALUE) {
                    throw new IOException("Invalid content length: " + declaredLength);
                }
                int length = (int) declaredLength;
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                int total = 0;
                if (length != 3760) {
                    while ((ch = i.read()) != -1) {
                        ++total;
                        if (total >= length + 1) {
                            break;
                        }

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
                        Str = decodeUtf8(this.data, this.data.length);
                    }

                    this.progress = 100;
                    this.notifyListener(2, this.progress);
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
            if (i != null) {
                i.close();
            } else {
                this.notifyListener(3, 101);
            }

            if (conn != null) {
                conn.close();
            } else {
                this.notifyListener(3, 101);
            }

        }

        return Str;
    }

    public static void init() {
    }

    public static String decodeUtf8(byte[] baCharSource, int len) {
        char[] arrChar = new char[len * 2];
        int iValid = 0;
        int re = 0;

        while (iValid < len) {
            try {
                char decoded;
                if ((baCharSource[iValid] & 128) == 0) {
                    decoded = (char) baCharSource[iValid];
                    ++iValid;
                } else if ((baCharSource[iValid] & 32) == 0) {
                    decoded =
                            (char) (((baCharSource[iValid] & 31) << 6)
                                    + (baCharSource[iValid + 1] & 63));
                    iValid += 2;
                } else {
                    decoded =
                            (char) (((baCharSource[iValid] & 15) << 12)
                                    + ((baCharSource[iValid + 1] & 63) << 6)
                                    + (baCharSource[iValid + 2] & 63));
                    iValid += 3;
                }
                arrChar[re++] = decoded;
            } catch (Exception ex) {
                // A multi-byte sequence cut off at the end cannot be decoded
                break;
            }
        }

        return new String(arrChar, 0, re);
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
