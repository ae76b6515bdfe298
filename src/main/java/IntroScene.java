import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The IntroScene class handles the introduction scene of the game.
 * It manages the loading and display of logos, background images, and
 * animated frames to create a cinematic intro experience.
 */
public final class IntroScene {

    // Packed resource file holding the logo images
    private static final String LOGO_PATH = "/logo.pak";

    // How long each logo stays on screen, in milliseconds
    private static final long LOGO_DISPLAY_DURATION = 2000L;

    // Minimum time between an update and the end of the following paint, in milliseconds
    private static final long FRAME_DURATION = 100L;

    // Array of images used for various frames in the intro scene
    private Image[] frames;

    // Array of images for logos displayed during the intro
    private Image[] logoImages;

    // Background image for the scene
    private Image background;

    // Number of logos to be displayed
    private int logoCount;

    // Array of strings representing the names of the logo entries
    private static String[] entryNames;

    // Array of integers representing the offsets of the logo entries in the resource file
    private static int[] entryOffsets;

    // Array of integers representing the sizes of the logo entries in the resource file
    private static int[] entrySizes;
    
    /**
     * Background fill for each logo, indexed by logoIndex. setColor keeps only the low 24 bits, so
     * -1 fills white. With two entries, logoIndex must stay below 2 while the state is -2.
     */
    private static int[] logoColors = new int[]{-1, -1};
    // Index of the current logo image being displayed
    private int logoIndex;

    // The current state of the intro scene, controlling what is displayed
    private int state = -2;

    // Boolean flags representing user input states
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean selectPressed;
    public boolean skipRequested;

    // Flag indicating whether the curtain effect has completed
    private boolean curtainClosed;

    // Timestamps for tracking the time of last update and last draw
    private long lastUpdateTime;
    private long lastDrawTime;
    private long logoShownSince = 0;

    // Dimensions of the scene panels used in certain animations
    private int panelWidth;
    private int panelHeight;

    // Counter for tracking animation progress
    private int counter = 0;

    // Flag indicating whether an animation has finished
    private boolean slideDone = false;

    // Arrays for tracking the position and visibility of frames
    private int[] frameX = new int[14];
    private int[] frameY = new int[14];
    private boolean[] frameVisible = new boolean[14];

    // Dimensions of the screen
    private int screenWidth;
    private int screenHeight;

    /**
     * Opened and set back to null only inside readEntry.
     */
    private static DataInputStream resourceStream;
    /**
     * Shared by every call to drawFade, so two fades in progress at once would step the same
     * counter and alpha.
     */
    private static int fadeCounter;
    private static int fadeAlpha;

    /**
     * Constructor for the IntroScene class.
     * Initializes the frames array and calls methods to load logos
     * or the background image depending on the number of logos.
     *
     * @param width  The width of the screen.
     * @param height The height of the screen.
     */
    public IntroScene(int width, int height) {
        // Fourteen slots, matching frameX, frameY and frameVisible; state 4 fills all of them.
        frames = new Image[14];
        screenWidth = width;
        screenHeight = height;
        // A positive value starts at state -2 with logos. Otherwise the logos are skipped and the
        // scene opens at state -1.
        logoCount = GameCanvas.instance.logoCount;
        if (logoCount > 0) {
            loadLogos();
        } else {
            try {
                background = Image.createImage("/Menu/xzgk.png");
            } catch (Exception ex) {
            }
            state = -1;
        }
    }

    /**
     * Loads the logo images from a specified resource file.
     * This method reads the resource file containing image data
     * and prepares it for rendering.
     */
    private void loadLogos() {
        try {
            DataInputStream listStream;
            // Header layout: a short base offset, a short entry count, then for each entry a UTF
            // name, an int offset relative to the base, and a short size.
            short startOffset = (listStream = new DataInputStream(getClass().getResourceAsStream(LOGO_PATH))).readShort();
            short entryCount;
            entryNames = new String[entryCount = listStream.readShort()];
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];

            for (int i = 0; i < entryCount; i++) {
                entryNames[i] = listStream.readUTF();
                entryOffsets[i] = listStream.readInt() + startOffset;
                // Sizes are read as signed shorts, so each entry must stay under 32768 bytes.
                entrySizes[i] = listStream.readShort();
            }
            listStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Sized by logoCount, not by the table. A logo that fails to load leaves a null slot, and
        // the loop carries on with the next one.
        logoImages = new Image[logoCount];
        for (int i = 0; i < logoCount; i++) {
            try {
                // Names run logo0.png, logo1.png and so on up to logoCount - 1. A null from
                // readEntry fails at imageData.length and is caught below.
                byte[] imageData = readEntry("logo" + i + ".png");
                logoImages[i] = Image.createImage(imageData, 0, imageData.length);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        logoIndex = 0;
    }

    /**
     * Reads an entry from the resource file.
     *
     * @param entryName The name of the entry to read.
     * @return A byte array containing the data of the requested entry, with its
     *         first byte decoded, or null if no entry has that name.
     * @throws IOException If an I/O error occurs.
     */
    private static byte[] readEntry(String entryName) throws IOException {
        int i = 0;
        // Linear search. With duplicate names the first match wins, and an unknown name returns
        // null.
        while (i < entryNames.length) {
            if (entryName.equals(entryNames[i])) {
                // Each entry is read from its own resource named by its position in the table; for
                // example, entry 3 comes from "/_3". The leading slash makes the path absolute.
                resourceStream = new DataInputStream(entryName.getClass().getResourceAsStream("/_" + i));
                byte[] data = new byte[entrySizes[i]];
                resourceStream.readFully(data);
                resourceStream.close();
                resourceStream = null;
                // The first byte is stored shifted by 8
                data[0] -= 8;
                return data;
            }
            i++;
        }
        return null;
    }

    /**
     * Releases resources held by the scene, stopping any ongoing music
     * and clearing loaded images.
     */
    private void releaseResources() {
        // Release frames
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                frames[i] = null;
            }
        }

        // Stops the cutscene music and clears introRunning on the canvas.
        GameCanvas.instance.ingameMusic.stop();
        GameCanvas.instance.introRunning = false;
    }

    /**
     * Paints the scene on the provided graphics context.
     * This method is responsible for drawing the background,
     * logos, and frames based on the current state of the intro.
     *
     * @param graphics The graphics context for rendering.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(GraphicsHelper.font);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (state) {
            case -2:
                graphics.setColor(logoColors[logoIndex]);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Subtraction binds tighter than >>, so this centres the image. A 240-wide screen
                // and a 200-wide logo give x = 20.
                graphics.drawImage(logoImages[logoIndex], screenWidth - logoImages[logoIndex].getWidth() >> 1, screenHeight - logoImages[logoIndex].getHeight() >> 1, 0);
            	// 0 means this logo has not been drawn yet; the first paint stamps it.
            	if (logoShownSince == 0) {
                    logoShownSince = System.currentTimeMillis();
                }
            	break;
                
            case -1:
                MusicPlayer.drawPanel(graphics, background);
                graphics.drawString("Xác định", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 0:
                graphics.drawImage(background, 0, 0, 0);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("Bạn có muốn xem giới thiệu", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("ko", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString("ok", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 1:
                graphics.drawImage(frames[0], frameX[0], frameY[0], 0);
                if (slideDone) {
                    graphics.drawImage(frames[1], frameX[1], frameY[1], 0);
                }
                // Top and bottom panels, full screen width, in the black set at the top of paint.
                graphics.fillRect(0, 0, panelWidth, panelHeight);
                graphics.fillRect(0, screenHeight - panelHeight, panelWidth, panelHeight);
                // Update leaves state 1 only once this flag is set, so the curtain step finishes
                // only if a paint runs after counter reaches 5.
                if (counter > 4) {
                    curtainClosed = true;
                }
                break;
            case 2:
                graphics.drawImage(frames[0], frameX[0], frameY[0], 0);
                if (!curtainClosed) {
                    graphics.fillRect(0, 0, panelWidth, panelHeight);
                    graphics.fillRect(0, screenHeight - panelHeight, panelWidth, panelHeight);
                }
                // Panels are drawn while opening and again while closing, and are dropped only
                // once both are done.
                if (!slideDone && curtainClosed) {
                    graphics.fillRect(0, 0, panelWidth, panelHeight);
                    graphics.fillRect(0, screenHeight - panelHeight, panelWidth, panelHeight);
                }
                break;
            case 3:
                graphics.drawImage(frames[0], frameX[0], frameY[0], 0);
                graphics.drawImage(frames[1], frameX[1], frameY[1], 0);
                if (counter > 10) {
                    graphics.drawImage(frames[2], frameX[2], frameY[2], 0);
                }
                break;
            case 4:
                // Frame 12's flash gets a white backdrop in place of the black fill.
                if (frameVisible[12]) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                for (int i = 0; i < frameVisible.length; i++) {
                    if (frameVisible[i]) {
                        graphics.drawImage(frames[i], frameX[i], frameY[i], 0);
                    }
                }
                break;
            case 5:
                if (counter < 11) {
                    graphics.drawImage(this.frames[0], this.frameX[0], this.frameY[0], 0);
                } else {
                    // frames[1] is drawn at frame 0's position.
                    graphics.drawImage(this.frames[1], this.frameX[0], this.frameY[0], 0);
                }
                break;
        }

        long currentTime = System.currentTimeMillis();
        // Stamped before the sleep, so logo timing in update sees when drawing finished, not when
        // the sleep ended.
        lastDrawTime = currentTime;
        long elapsed = currentTime - lastUpdateTime;
        // Sleeps out the rest of 100 ms since the last update, so an update followed by a paint
        // takes at least 100 ms. For example, 30 ms elapsed gives a 70 ms sleep.
        if (elapsed < FRAME_DURATION) {
            try {
                Thread.sleep(FRAME_DURATION - elapsed);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Updates the state of the scene based on user input and elapsed time.
     * This method handles transitions between different states of the intro scene,
     * loading new images as necessary and managing timing for animations.
     */
    public final void update() {
        // Get the current time in milliseconds
        long currentTime = System.currentTimeMillis();
        this.lastUpdateTime = currentTime;

        switch (this.state) {
            case -2:
                // Both times come from paint, so a logo's 2000 ms start at its first drawn frame.
                // Before any paint both are 0 and this test stays false.
                if (lastDrawTime - logoShownSince > LOGO_DISPLAY_DURATION) {
                    // The next logo is timed from the last draw rather than from zero, so paint
                    // does not stamp it again.
                    logoShownSince = lastDrawTime;
                    logoIndex++;
                    // Check if all logos have been shown
                    if (logoIndex == logoCount) {
                        state = -1;
                        try {
                            background = Image.createImage("/Menu/xzgk.png");
                        } catch (Exception ex) {
                            // Handle exceptions silently
                        }
                        // Release resources for each logo
                        for (int i = 0; i < logoCount; i++) {
                            if (logoImages[i] != null) {
                                logoImages[i] = null;
                            }
                        }
                    }
                }
                break;
            case -1:
                if (!leftHeld && !rightHeld) {
                    if (selectPressed) {
                        state++;
                        try {
                            background = Image.createImage("/Menu/xzgk.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // Either held key changes the volume instead of advancing; leftHeld is passed
                    // on as the direction.
                    MusicPlayer.adjustVolume(leftHeld);
                }
                // Input is cleared on every update in this state, and after state++, so the press
                // that leaves it cannot also confirm the prompt in state 0.
                resetInput();

                break;
            case 0:
                if (selectPressed) {
                    // The background is dropped before the cutscene frames load.
                    background = null;
                    MusicPlayer.releaseImages();
                    GameCanvas.instance.ingameMusic.play("/Music/CG", "midi", (byte) -1, true, (byte) 0);
                    state++;
                    try {
                        frames[0] = Image.createImage("/CG/1.png");
                        frames[1] = Image.createImage("/CG/2.png");
                        frames[2] = Image.createImage("/CG/m1.png");
                        frames[3] = Image.createImage("/CG/m2.png");
                        frames[4] = Image.createImage("/CG/m3.png");
                        frames[5] = Image.createImage("/CG/m4.png");
                        frames[6] = Image.createImage("/CG/m5.png");
                        frames[7] = Image.createImage("/CG/m6.png");
                        frameX[0] = 0;
                        frameY[0] = 80;
                        frameX[1] = 93;
                        frameY[1] = 110;
                        panelWidth = screenWidth;
                        // Panels start 80 high, matching frame 0's starting y of 80. State 1 first
                        // slides the image up, then shrinks the panels.
                        panelHeight = 80;
                    } catch (Exception ex) {

                    }
                } else if (skipRequested) {
                    // Skipping the prompt ends the scene at once.
                    releaseResources();
                }
                break;
            case 1:
                if (!curtainClosed) {
                    // Both steps move 3 per tick and stop at 0 or below, so from 80 each ends at
                    // -1 after 27 ticks. fillRect draws nothing for a height of zero or less.
                    if (frameY[0] > 0) {
                        frameY[0] -= 3;
                    } else if (panelHeight > 0) {
                        panelHeight -= 3;
                    } else {
                        slideDone = true;
                        // Holds the revealed picture for five ticks; paint sets curtainClosed once
                        // counter exceeds 4.
                        if (counter < 5) {
                            counter++;
                        } else {
                            // Reached only if no paint ran between two updates.
                            slideDone = false;
                        }
                    }
                } else {
                    try {
                        // Loaded before the flags change, so a failed load leaves state 1 to try
                        // again on the next tick.
                        frames[0] = Image.createImage("/CG/3.png");
                        curtainClosed = false;
                        // State 2 opens with each panel covering half the screen.
                        panelHeight = screenHeight >> 1;
                        slideDone = false;
                        state++;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 2:
                if (!curtainClosed) {
                    // Panels shrink 5 per tick until gone, then grow back to half height. A
                    // 320-high screen takes 32 ticks each way.
                    panelHeight -= 5;
                    if (panelHeight <= 0) {
                        curtainClosed = true;
                    }
                } else if (!slideDone) {
                    panelHeight += 5;
                    if (panelHeight >= (screenHeight >> 1)) {
                        slideDone = true;
                    }
                } else if (slideDone) {
                    // As in the other transitions, state++ runs before the loads, so a failed load
                    // still moves on with the old frames.
                    state++;
                    try {
                        frames[0] = Image.createImage("/CG/4.png");
                        frames[1] = Image.createImage("/CG/5.png");
                        frames[2] = Image.createImage("/CG/6.png");
                        frameX[0] = 0;
                        // Places 4.png 32 pixels above the bottom edge.
                        frameY[0] = screenHeight - frames[0].getHeight() - 32;
                        frameX[1] = 0;
                        frameY[1] = 32;
                        frameX[2] = 0;
                        frameY[2] = 48;
                        // Starts at -1 so the first tick of the next state counts 0.
                        counter = -1;
                        slideDone = false;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 3:
                counter++;
                // State 3 lasts 22 ticks, from count 0 to 21; paint adds frame 2 from count 11.
                if (counter > 20) {
                    state++;
                    try {
                        frames[0] = Image.createImage("/CG/cg31.png");
                        frames[1] = Image.createImage("/CG/cg14.png");
                        frames[2] = Image.createImage("/CG/cg13.png");
                        frames[3] = Image.createImage("/CG/cg15.png");
                        frames[4] = Image.createImage("/CG/cg16.png");
                        frames[5] = Image.createImage("/CG/cg17.png");
                        frames[6] = Image.createImage("/CG/cg26.png");
                        frames[7] = Image.createImage("/CG/cg28.png");
                        frames[8] = Image.createImage("/CG/cg30.png");
                        frames[9] = Image.createImage("/CG/cg25.png");
                        frames[10] = Image.createImage("/CG/cg27.png");
                        frames[11] = Image.createImage("/CG/cg29.png");
                        frames[12] = Image.createImage("/CG/cg23.png");
                        frames[13] = Image.createImage("/CG/cg24.png");
                        // Initialize frame positions and visibility
                        frameVisible[0] = true;
                        frameX[0] = 0;
                        frameY[0] = 0;
                        frameX[1] = 150;
                        frameY[1] = 240;
                        frameX[2] = 0;
                        frameY[2] = 190;
                        frameX[3] = 0;
                        frameY[3] = 220;
                        frameX[4] = screenWidth - frames[4].getWidth() >> 1;
                        frameY[4] = 75;
                        frameX[5] = 0;
                        frameY[5] = 40;
                        frameX[6] = frameX[7] = frameX[8] = 0;
                        // Frames 6 to 8 start below the screen, exactly one frames[13] height
                        // above frame 13.
                        frameY[6] = frameY[7] = frameY[8] = screenHeight + frames[6].getHeight() - frames[13].getHeight() + 20;
                        // Centred, then moved 20 pixels right.
                        frameX[9] = frameX[10] = frameX[11] = (screenWidth - frames[9].getWidth() >> 1) + 20;
                        frameY[9] = frameY[10] = frameY[11] = screenHeight;
                        frameX[12] = 0;
                        frameY[12] = screenHeight - frames[12].getHeight();
                        frameX[13] = 0;
                        frameY[13] = screenHeight + frames[6].getHeight() + 20;
                        counter = -1;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 4:
                counter++;
                if (!slideDone) {
                    // Handle frame transitions based on the counter
                    if (frameVisible[0]) {
                        // While frame 0 shows, frame 1 flashes at counts 11 to 14 and 31 to 34,
                        // and frame 2 at 21 to 24.
                        if ((counter > 10 && counter < 15) || (counter > 30 && counter < 35)) {
                            frameVisible[1] = true;
                        } else {
                            frameVisible[1] = false;
                        }
                        if (counter > 20 && counter < 25) {
                            frameVisible[2] = true;
                        } else {
                            frameVisible[2] = false;
                        }
                    }
                    // From count 36, frame 0 scrolls up 3 per tick; from 0 it reaches -120 in 40
                    // ticks.
                    if (counter > 35 && frameY[0] > -120) {
                        frameY[0] -= 3;
                    }
                    if (counter > 35) {
                        // In each group, 6 to 8 and 9 to 11, one frame shows at a time, cycling
                        // every tick.
                        int counterModulo = counter % 3;
                        // Update visibility for specific frames based on counterModulo
                        frameVisible[6] = frameVisible[9] = counterModulo == 0;
                        frameVisible[7] = frameVisible[10] = counterModulo == 1;
                        frameVisible[8] = frameVisible[11] = counterModulo == 2;
                        frameVisible[13] = true;
                        // Frames 6 to 11 and 13 rise 3 per tick together until frame 13 is within
                        // 60 pixels of the bottom.
                        if (frameY[13] > screenHeight - 60) {
                            frameY[6] -= 3;
                            // Frames 7 and 8 copy frame 6's y so the group stays stacked.
                            frameY[7] = frameY[8] = frameY[6];
                            frameY[9] -= 3;
                            frameY[10] = frameY[11] = frameY[9];
                            frameY[13] -= 3;
                        } else {
                            slideDone = true;
                            // The second phase counts from 1, because counter is incremented
                            // before it is checked.
                            counter = 0;
                        }
                    }
                } else {
                    // Pictures appear at fixed counts: 3 at 7, 1 at 19, 4 at 33 and 5 at 45.
                    // Frames 3 and 1 are lifted 120 pixels as they appear.
                    if (counter == 33) {
                        frameVisible[4] = true;
                    }
                    if (counter == 7) {
                        frameVisible[3] = true;
                        frameY[3] = frameY[3] - 120;
                    }
                    if (counter == 19) {
                        frameVisible[1] = true;
                        frameY[1] = frameY[1] - 120;
                    }
                    if (counter == 45) {
                        frameVisible[5] = true;
                    }

                    // Show/hide specific frames based on counter timing
                    if ((counter > 8 && counter < 12)
                            || (counter > 20 && counter < 24)
                            || (counter > 34 && counter < 38)) {
                        // During counts 9 to 11, 21 to 23 and 35 to 37, frame 12 flashes. Frames
                        // 1, 3 and 4 are hidden from then on, since nothing shows them again.
                        frameVisible[12] = true;
                        frameVisible[4] = false;
                        frameVisible[3] = false;
                        frameVisible[1] = false;
                    } else {
                        frameVisible[12] = false;
                    }
                    // Frame 0 stays visible through the 21 to 23 flash but not through the other
                    // two.
                    if (frameVisible[12] && (counter <= 20 || counter >= 24)) {
                        frameVisible[0] = false;
                    } else {
                        frameVisible[0] = true;
                    }
                    // The animated groups follow frame 0: they cycle while it shows and are all
                    // hidden while it does not.
                    if (frameVisible[0]) {
                        int counterModulo = counter % 3;
                        frameVisible[6] = frameVisible[9] = counterModulo == 0;
                        frameVisible[7] = frameVisible[10] = counterModulo == 1;
                        frameVisible[8] = frameVisible[11] = counterModulo == 2;
                        frameVisible[13] = true;
                    } else {
                        frameVisible[9] = frameVisible[6] = false;
                        frameVisible[10] = frameVisible[7] = false;
                        frameVisible[11] = frameVisible[8] = false;
                        frameVisible[13] = false;
                    }
                    // The second phase ends at count 51.
                    if (counter > 50) {
                        state++;
                        try {
                            frames[0] = Image.createImage("/CG/cg21.png");
                            frames[1] = Image.createImage("/CG/cg20.png");
                            frameX[0] = 0;
                            // Both frames are centred vertically by frames[0]'s height.
                            frameY[0] = screenHeight - frames[0].getHeight() >> 1;
                            frameX[1] = 0;
                            frameY[1] = screenHeight - frames[0].getHeight() >> 1;
                            frameX[2] = 0;
                            frameY[2] = 48;
                            counter = -1;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            case 5:
                counter++;
                // Paint switches from frames[0] to frames[1] at count 11; releaseResources runs
                // from count 16 on.
                if (counter > 15) {
                    releaseResources();
                }
                break;
        }
    }

    /**
     * Resets input flags to false.
     * Called to ensure that previous input states do not affect
     * the next state of the game.
     */
    public final void resetInput() {
        skipRequested = false;
        selectPressed = false;
        rightHeld = false;
        leftHeld = false;
    }

    /**
     * Draws a translucent black overlay of the given size at the origin and steps the fade.
     * Mode 1 fades the overlay out from opaque, mode 2 fades it in from transparent.
     *
     * @return true once the fade has run its full length, after which it restarts.
     */
    public static boolean drawFade(Graphics graphics, int mode, int x, int y,
            int width, int height, int alphaStep, int duration, int timeStep) {
        int[] pixelData = new int[width * height];
        // Alpha is seeded only at the start of a fade. A mode change mid-fade, or a mode other
        // than 1 or 2 at the start, keeps the current alpha.
        if (fadeCounter == 0) {
            if (mode == 1) {
                fadeAlpha = 255;
            } else if (mode == 2) {
                fadeAlpha = 0;
            }
        }
        for (int i = 0; i < pixelData.length; i++) {
            // A new int array is all zero, so the colour bits stay black and only the alpha byte
            // is set.
            pixelData[i] = (fadeAlpha << 24) | (pixelData[i] & 0xFFFFFF);
        }
        // Always drawn at 0,0 with processAlpha true, so the overlay blends with what is
        // underneath.
        graphics.drawRGB(pixelData, 0, width, 0, 0, width, height, true);
        // A full fade takes 60 calls (60 × 50 = 3000). Alpha moves 4 per call, so mode 1 draws 255
        // down to 19 and mode 2 draws 0 up to 236. Neither reaches fully opaque or fully clear.
        fadeCounter += 50;
        if (fadeCounter >= 3000) {
            fadeCounter = 0;
            return true;
        } else {
            if (mode == 1) {
                fadeAlpha -= 4;
                return false;
            } else {
                if (mode == 2) {
                    fadeAlpha += 4;
                }
                return false;
            }
        }
    }
}
