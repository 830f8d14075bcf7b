/*
 * Renders a horizontally wrapping panorama into a screenSize-square pixel buffer by sampling the
 * decoded colour planes in JpegDecoder, which are row-major with width 600 and offset by -128.
 * loadTables must fill the static square-root and arctangent tables first, since renderFrame reads
 * them for every pixel. Keys, on-screen arrows, drags and zoom buttons only set speedX, speedY and
 * zoom; onTick calls advance, which moves yaw and pitch and rebuilds the per-row sampling vectors,
 * then renderFrame maps each screen pixel through them. The back command drops the buffers and
 * planes and returns to SubListForm.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mmae.image.JpegDecoder;
import mmae.ui.ImageLabel;
import mmae.ui.SpriteListener;
import mmae.ui.Ticker;
import mmae.util.StringUtil;

public class PanoramaView extends Ticker implements CommandListener, SpriteListener {
    private int centerX, centerY;
    private int panoWidth, panoHeight;
    /**
     * Only the btnStep event changes this, decrementing it but never below 0.
     */
    int pendingSteps = 0;
    private int pitch, yaw;        // Vertical and horizontal view offsets
    private int speedX, speedY;    // Rotation speed components
    /**
     * Side of the square output in pixels; it fixes the buffer sizes and the centre used for
     * sampling.
     */
    public static int screenSize = 240;
    private int zoom = 80;         // Zoom factor (60-100)
    /**
     * Both caches hold screenSize+1 entries and are rebuilt by advance.
     */
    private int[] columnX;         // Sampling points X column cache
    private int[] columnY;         // Sampling points Y column cache
    private int[] pixelBuffer;     // Output pixel buffer
    boolean autoRotate = true;
    Command backCommand;
    Command introCommand;

    public static int progress;
    /**
     * The 38750 entries cover x*x+h*h in renderFrame: with zoom at most 100, row offsets at most
     * 120, and cos and sin scaled to at most 1000, |x| stays at or below 156, so the sum is at
     * most 156*156+120*120 = 38736.
     */
    public static byte[] sqrtTable = new byte[5 * 125 * 62];
    /**
     * Indexed [x+160][y] for x in -160..159 and y in 1..209; row y=0 is never filled and reads 0.
     */
    public static short[][] angleTable = new short[80 * 4][210];
    static Image imgUp, imgLeft, imgRight, imgDown, imgZoomIn, imgZoomOut;
    static ImageLabel btnToggle;
    static ImageLabel btnUp;
    static ImageLabel btnDown;
    static ImageLabel btnLeft;
    static ImageLabel btnRight;
    static ImageLabel btnZoomIn;
    static ImageLabel btnZoomOut;
    static ImageLabel btnStep;

    public PanoramaView() {
        iApp.panel.reset();
        // autoRotate starts true with speedX 1, so the first onTick runs advance and fills columnX
        // and columnY before renderFrame reads them; until then they are all zero.
        speedX = 1;
        centerX = screenSize / 2;
        centerY = screenSize / 2;
        panoWidth = 600;
        panoHeight = 300;
        System.gc();
        columnX = new int[screenSize + 1];
        columnY = new int[screenSize + 1];
        pixelBuffer = new int[screenSize * screenSize];
        System.gc();
        imgLeft = iApp.loadImage("/a_left.png");
        imgRight = iApp.loadImage("/a_right.png");
        imgUp = iApp.loadImage("/a_up.png");
        imgDown = iApp.loadImage("/a_down.png");
        imgZoomIn = iApp.loadImage("/a_zoomin.png");
        imgZoomOut = iApp.loadImage("/a_zoomout.png");
        btnUp = new ImageLabel(imgUp, null, imgUp, null, 17, 11);
        btnUp.setVerticalAlign(8, 210);
        btnUp.setAlign(0, 158);
        btnUp.setListener(this);
        this.addItem(btnUp);
        btnDown = new ImageLabel(imgDown, null, imgDown, null, 17, 11);
        btnDown.setVerticalAlign(8, 223);
        btnDown.setAlign(0, 158);
        btnDown.setListener(this);
        this.addItem(btnDown);
        btnLeft = new ImageLabel(imgLeft, null, imgLeft, null, 11, 17);
        btnLeft.setVerticalAlign(8, 213);
        btnLeft.setAlign(0, 145);
        btnLeft.setListener(this);
        this.addItem(btnLeft);
        btnRight = new ImageLabel(imgRight, null, imgRight, null, 11, 17);
        btnRight.setVerticalAlign(8, 213);
        btnRight.setAlign(0, 177);
        btnRight.setListener(this);
        this.addItem(btnRight);
        btnZoomIn = new ImageLabel(imgZoomOut, null, imgZoomOut, null, 16, 16);
        btnZoomIn.setVerticalAlign(8, 213);
        btnZoomIn.setAlign(0, 195);
        btnZoomIn.setListener(this);
        this.addItem(btnZoomIn);
        btnZoomOut = new ImageLabel(imgZoomIn, null, imgZoomIn, null, 16, 16);
        btnZoomOut.setVerticalAlign(8, 213);
        btnZoomOut.setAlign(0, 216);
        btnZoomOut.setListener(this);
        this.addItem(btnZoomOut);
        btnUp.borderStyle = 1;
        btnDown.borderStyle = 1;
        btnLeft.borderStyle = 1;
        btnRight.borderStyle = 1;
        btnZoomIn.borderStyle = 1;
        btnZoomOut.borderStyle = 1;
        backCommand = new Command("返回", Command.OK, 1);
        addCommand(backCommand);
        introCommand = new Command("简介", Command.EXIT, 1);
        addCommand(introCommand);
        setCommandListener(this);
        start(25);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            // renderFrame and paint read every array nulled here, so nothing may render once this
            // branch has run.
            stop();
            JpegDecoder.redPlane = null;
            JpegDecoder.greenPlane = null;
            JpegDecoder.bluePlane = null;
            pixelBuffer = null;
            columnX = null;
            columnY = null;
            imgZoomIn = null;
            imgZoomOut = null;
            imgLeft = null;
            imgRight = null;
            imgUp = null;
            imgDown = null;
            btnUp = null;
            btnDown = null;
            btnLeft = null;
            btnRight = null;
            btnZoomIn = null;
            btnZoomOut = null;

            System.gc();
            iApp.currentPanel = new SubListForm();
            iApp.panoramaView = null;
            System.gc();
        } else if (command == introCommand) {
            iApp.showAlert(SubListForm.selectedName, SubListForm.selectedUrl);
        }
    }

    public void keyReleased(int keyCode) {

    }

    public void keyRepeated(int keyCode) {

    }

    public void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        switch (gameAction) {
            // Each arrow sets a speed of 3 along one axis and turns rotation on; FIRE toggles
            // rotation.
            case LEFT:
                speedX = -3;
                speedY = 0;
                setAutoRotate(true);
                break;
            case RIGHT:
                speedX = 3;
                speedY = 0;
                setAutoRotate(true);
                break;
            case UP:
                speedX = 0;
                speedY = -3;
                setAutoRotate(true);
                break;
            case DOWN:
                speedX = 0;
                speedY = 3;
                setAutoRotate(true);
                break;
            case FIRE:
                if (this.autoRotate) {
                    this.setAutoRotate(false);
                } else {
                    this.setAutoRotate(true);
                }
                break;
        }
    }

    public void onEvent(Object sender, int event) {
        if (sender == btnToggle) {
            if (this.autoRotate) {
                this.setAutoRotate(false);
            } else {
                this.setAutoRotate(true);
            }
        } else if (sender == btnUp) {
            speedX = 0;
            speedY = -3;
            this.setAutoRotate(true);
        } else if (sender == btnDown) {
            speedX = 0;
            speedY = 3;
            this.setAutoRotate(true);
        } else if (sender == btnLeft) {
            speedX = -3;
            speedY = 0;
            this.setAutoRotate(true);
        } else if (sender == btnRight) {
            speedX = 3;
            speedY = 0;
            this.setAutoRotate(true);
        } else if (sender == btnZoomIn) {
            // The field is changed first and setZoom then clamps it to 60..100, so repeated
            // presses stop at the bound.
            zoom += 10;
            this.setZoom(zoom);
        } else if (sender == btnZoomOut) {
            zoom -= 10;
            this.setZoom(zoom);
        } else {
            if (sender == btnStep) {
                if (pendingSteps >= 1) {
                    pendingSteps -= 1;
                }
            }
        }
    }

    // Precomputed square root table
    public int sqrtLookup(int p) {
        // Undoes the -128 offset stored by loadTables; for example, a stored -118 returns 10.
        return sqrtTable[p] + 128;
    }

    // Precomputed angle table, angles scaled by 1000
    public int angleLookup(int x, int y) {
        // x must lie in -160..159 and y in 0..209, or the lookup throws.
        return angleTable[x + 160][y];
    }

    public int signedAngle(int u, int v) {
        // Positive v uses the table angle directly, and negative v mirrors it as 3141 minus the
        // angle for |v|, so u=0, v=-5 yields 3141; v=0 yields 0 for any u.
        if (v > 0) {
            return angleLookup(u, v);
        } else if (v < 0) {
            return 3141 - angleLookup(u, Math.abs(v));
        }
        return 0;
    }

    public static void loadTables(Ticker canvas) {
        progress = 0;
        int temp1 = 0;
        int temp2 = 0;
        for (int u = 0; u < sqrtTable.length; u++) {

            // Storing the root minus 128 lets results up to 255 fit in a signed byte.
            sqrtTable[u] = (byte) (FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(u)), 0) - 128);

            // Progress rises once per 507 entries (77 steps) and once for each u divisible by 3
            // below (107 steps), reaching 184 before it is set to 200 to mark completion.
            if (u % 507 == 0) {
                progress++;
                canvas.repaint();
            }
        }
        for (int u = -80 * 2; u < 80 * 2; u++) {
            for (int v = 1; v < 210; v++) {
                angleTable[u + 160][v] = (short) FixedMath
                        .toInt(FixedMath.atan(FixedMath.div(FixedMath.toFixed(u),
                        FixedMath.toFixed(v))), 3);
            }
            if (u % 3 == 0) {
                progress++;
                canvas.repaint();
            }
        }
        progress = 200;
        canvas.repaint();
        System.gc();
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    public void onTick() {
        // With rotation off the view stays still, but the frame is still re-rendered each tick.
        if (this.autoRotate) {
            advance(speedX, speedY);
        }
        renderFrame();    //帧更新处理
        repaint();
    }

    public void pointerReleased(int x, int y) {
        // The rectangle 18..178 by 30..190 is the drag area; releasing inside it stops rotation,
        // and the event always goes on to the base class.
        if (x > 18 && y > 30 && x < 178 && y < 190) {
            setAutoRotate(false);
        }
        super.pointerReleased(x, y);
    }

    public void pointerDragged(int x, int y) {
        if (x > 18 && y > 30 && x < 178 && y < 190) {
            setAutoRotate(true);
            if (x < 0) {
                x = 0;
            } else if (x > panoWidth) {
                x = panoWidth;
            }
            if (y < 0) {
                y = 0;
            } else if (y > panoHeight) {
                y = panoHeight;
            }
            // Speed grows with the square of the offset from centre, taken as a percentage of
            // screenSize. Example: x=170 gives tmp = 50*100/240 = 20 and speedX = 20*600*20/40000
            // = 6; x=19 gives tmp = -42 and speedX = -26.
            int tmp = (x - centerX) * 100 / screenSize;
            speedX = tmp * panoWidth * Math.abs(tmp) / 40000;
            // A drag near the centre that rounds to 0 still moves one step toward its side; only
            // the upper bound of 25 is capped.
            if (speedX == 0) {
                speedX = x > centerX ? 1 : -1;
            }
            if (speedX > 25) {
                speedX = 25;
            }
            tmp = (y - centerY) * 100 / screenSize;
            // The same curve is scaled by panoHeight: y=189 gives tmp = 28 and speedY =
            // 28*300*28/40000 = 5.
            speedY = tmp * panoHeight * Math.abs(tmp) / 40000;
            if (speedY == 0) {
                speedY = y > centerY ? 1 : -1;
            }
            if (speedY > 25) {
                speedY = 25;
            }
        } else {
            super.pointerDragged(x, y);
        }
    }

    public void paint(Graphics g) {
        // The panorama pixels are drawn first, then the base class paint, then the title centred
        // horizontally at y=5.
        g.drawRGB(pixelBuffer, 0, screenSize, 0, 0, screenSize, screenSize, false);
        super.paint(g);
        g.setColor(0);
        String title = "远山全景 - " + SubListForm.selectedName;
        int titleWidth = StringUtil.measureWidth(title);
        g.drawString(title, (this.getWidth() - titleWidth) / 2, 5, Graphics.TOP | Graphics.LEFT);
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        if (this.zoom < 60) {
            this.zoom = 60;
        } else if (this.zoom > 100) {
            this.zoom = 100;
        }
        // With rotation on, the next onTick's advance picks up the new zoom; otherwise advance
        // runs here, which also shifts the view by the current speeds.
        if (!this.autoRotate) {
            advance(speedX, speedY);
        }
    }

    private void renderFrame() {
        int halfWidth = centerX;                 	//起始X = 画面边长的一半（宽的一半）
        int width = panoWidth;                    //全景宽
        int midRow = panoHeight / 2;           	//全景高的一半
        int scale = 2 * width * 100 / 314;       	//k=2a/Pi    (0.318=1/Pi; 0.636=2/Pi)

        int pos = 0;
        int[] rowX = columnX;
        int[] rowY = columnY;
        // Row r samples along the vector (columnX[r], columnY[r]): x feeds the horizontal angle
        // and radius, y the vertical angle.
        for (int row = 0, vertical = screenSize; vertical > 0; vertical--, row++) {
            int x = rowX[row];
            int y = rowY[row];
            for (int horizontal = -halfWidth; horizontal < halfWidth; horizontal++, pos++) {
                int col = -yaw;
                int radius;
                // At horizontal 0 the offset is a quarter turn either way, width/2 - panoWidth/4 =
                // 150 columns, and the radius is just |x|.
                if (horizontal != 0) {
                    radius = sqrtLookup(x * x + horizontal * horizontal);
                    // With width 600, scale = 120000/314 = 382, so an angle of 3141 maps to
                    // (382*3141+600)/4000 = 300 columns, half the panorama width.
                    col += (scale * signedAngle(x, -horizontal) + width) / 4000;
                } else {
                    radius = Math.abs(x);
                    if (x > 0) {
                        col += width / 2 - panoWidth / 4;
                    } else if (x < 0) {
                        col -= width / 2 - panoWidth / 4;
                    }
                }
                // A single wrap keeps col in 0..599 only while the offset stays within one width
                // of that range.
                if (col < 0) {
                    col += width;
                } else if (col >= width) {
                    col -= width;
                }
                // The vertical angle atan(y/radius) uses the same scale, offset from the middle
                // row, to give a row-major index into the planes.
                int index = width * (midRow + scale * angleLookup(y, radius) / 4000) + col;
                // Each plane value gets 128 added back before it is packed into 0xRRGGBB.
                pixelBuffer[pos] = ((JpegDecoder.redPlane[index] + 128) << 16)
                        + ((JpegDecoder.greenPlane[index] + 128) << 8)
                        + (JpegDecoder.bluePlane[index] + 128);
            }
        }
    }

    private void advance(int dx, int dy) {
        yaw -= dx;
        pitch += dy;
        // Example: yaw=310 becomes (610 % 600) - 300 = -290, so horizontal motion wraps around.
        yaw = (((yaw + (panoWidth / 2)) % panoWidth) - (panoWidth / 2));
        // Pitch is kept within -149..149, so the angle -pitch*pi/300 stays under a quarter turn.
        if (pitch >= panoHeight / 2) {
            pitch = (panoHeight / 2) - 1;
        } else if (pitch <= -(panoHeight / 2)) {
            pitch = -(panoHeight / 2 - 1);
        }
        // Rotate the sampling column of every screen row by the pitch angle
        int angle = FixedMath.div(FixedMath.mul(FixedMath.toFixed(-pitch), FixedMath.parse("3.14159")), FixedMath.toFixed(panoHeight));
        // cos and sin come back as integers scaled by 1000.
        int cos = FixedMath.toInt(FixedMath.cos(angle), 3);
        int sin = FixedMath.toInt(FixedMath.sin(angle), 3);
        // Each row's vector is (zoom, row-centerY) rotated by the pitch angle; at pitch 0, columnX
        // is zoom and columnY is row-120.
        for (int x = 0; x <= screenSize; x++) {
            columnX[x] = cos * zoom / 1000 + sin * (x - centerY) / 1000;
            columnY[x] = -sin * zoom / 1000 + cos * (x - centerY) / 1000;
        }
    }
}
