/*
 * Drives one javax.microedition.media Player per instance, loading, starting, stopping and
 * re-levelling it, while static fields hold the music and effect volumes all instances share and
 * the images for a volume panel. When enabled, play and playIfChanged stop and close the current
 * player, then create, realize and prefetch a new one from a resource, set its loops and level,
 * and may hand over to startPlayback. startPlayback starts only when the chosen volume is above
 * zero and the game is not paused. adjustVolume steps the selected volume by ten through setVolume
 * on the game's music or effect instance, and drawPanel draws the music level; loadImages must run
 * before drawPanel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    public static byte soundSlotCount = 10;
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Levels 0..100 shared by all instances; both start at 0, so startPlayback returns without
     * starting mode 0 or 1 players until a level is raised.
     */
    private static int musicVolume = 0;
    public static int sfxVolume = 0;
    /**
     * When false, play and playIfChanged only record the requested name and stop touches no
     * player.
     */
    private static boolean enabled = true;
    public static String midiMediaType = "midi";
    public static String wavMediaType = "x-wav";
    private String mediaType;
    private String mediaName;
    public boolean playing;
    /**
     * Loop count handed to Player.setLoopCount; -1 asks the player to loop without end.
     */
    private byte loopCount = -1;
    /**
     * Mode 1 selects sfxVolume as the level; mode 0 and every other mode use musicVolume, and
     * startPlayback checks a volume only for modes 0 and 1.
     */
    private byte volumeMode;
    /**
     * Chooses which shared volume setVolume, adjustVolume and the drawPanel overlay work on.
     */
    private static boolean useMusicVolume = true;
    private static Image musicIcon;
    private static Image cgImage;
    private static Image[] musicIcons;

    public static void loadImages() {
        // The null test on musicIcon lets repeat calls skip reloading; a failed image is printed
        // and the rest of the loading is skipped.
        if (musicIcon == null) try {
            musicIcon = Image.createImage("/Music/music.png");
            cgImage = Image.createImage("/CG/xr3.png");

            // Five icons jm0 to jm4 are loaded; drawPanel uses entries 0, 2 and 3.
            musicIcons = new Image[5];
            for(int index = 0; index < musicIcons.length; ++index) {
                musicIcons[index] = Image.createImage("/Music/jm" + index + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the image references so garbage collection can reclaim them; drawPanel dereferences
     * musicIcon and the icons, so loadImages must run again before drawing.
     */
    public static void releaseImages() {
        musicIcon = null;
        cgImage = null;
        musicIcons = null;
        System.gc();
    }

    /**
     * Each createPlayer result is discarded and any exception ignored.
     */
    public static void preloadPlayers() {
        try {
            Manager.createPlayer(null, "audio/midi");
            Manager.createPlayer(null, "audio/x-wav");
            Manager.createPlayer(null, "audio/mpeg");
        } catch (Exception e) {
        }
    }

    public final void play(String name, String type, byte loops, boolean start, byte mode) {
        if (!enabled) {
            this.mediaName = name;
            this.loopCount = loops;
        } else {
            this.mediaType = type;
            this.volumeMode = mode;
            this.mediaName = name;
            this.loopCount = loops;
            // An unknown type leaves the extension empty, so the name is looked up as given.
            String extension = "";
            if (type.equals("midi")) {
                extension = ".mid";
            } else if (type.equals("x-wav")) {
                extension = ".wav";
            } else if (type.equals("mpeg")) {
                extension = ".mp3";
            }

            try {
                // Closing the old player first keeps one player per instance; any failure below is
                // swallowed as Throwable, leaving playing false and the player null or only partly
                // prepared.
                this.stop();
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(name + extension), "audio/" + type);
                // realize then prefetch follows the Player state order; the VolumeControl is
                // fetched once the player is realized.
                this.player.realize();
                this.player.prefetch();
                this.player.setLoopCount(this.loopCount);
                this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                switch(this.volumeMode) {
                    case 0:
                        this.volumeControl.setLevel(musicVolume);
                        break;
                    case 1:
                        this.volumeControl.setLevel(sfxVolume);
                        break;
                    default:
                        this.volumeControl.setLevel(musicVolume);
                }

                if (start) {
                    this.startPlayback();
                }
            } catch (Throwable e) {
            }

        }
    }

    /**
     * The start argument is not passed on: the player is prepared but not started, and resume or
     * startPlayback starts it later.
     */
    public MusicPlayer(String name, String type, byte loops, boolean start, byte mode) {
        this.play(name, type, loops, false, mode);
    }

    /**
     * Does nothing while playing; otherwise playIfChanged builds a fresh player from the stored
     * name, type, loops and mode, so the media begins again from its start.
     */
    public final void resume() {
        if (!this.playing) {
            this.playIfChanged(this.mediaName, this.mediaType, this.loopCount, this.volumeMode);
        }
    }

    /**
     * A new player is built only for a different name or when nothing is playing; the same name
     * while playing leaves the current playback untouched.
     */
    public final void playIfChanged(String name, String type, byte loops, byte mode) {
        if (!enabled) {
            this.mediaName = name;
        } else if (!name.equals(this.mediaName) || !this.playing) {
            this.mediaType = type;
            this.mediaName = name;
            this.volumeMode = mode;
            String extension = "";
            if (type.equals("midi")) {
                extension = ".mid";
            } else if (type.equals("x-wav")) {
                extension = ".wav";
            } else if (type.equals("mpeg")) {
                extension = ".mp3";
            }

            try {
                this.loopCount = loops;
                this.stop();
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(name + extension), "audio/" + this.mediaType);
                this.player.realize();
                this.player.prefetch();
                this.player.setLoopCount(loops);
                this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                // Mode 1 takes the effect volume, every other mode the music volume, as in play.
                this.volumeControl.setLevel(this.volumeMode == 1 ? sfxVolume : musicVolume);
                this.startPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public final void stop() {
        // playing is cleared even when disabled.
        this.playing = false;
        if (enabled) {
            try {
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Levels outside 0..100 are ignored, e.g. stepping from 100 to 110 changes nothing. A level
     * above 0 on a stopped player restarts it through play; a level of 0 on a playing one stops it
     * and returns before setLevel.
     */
    private void setVolume(int volume, boolean start) {
        if (volume >= 0 && volume <= 100) {
            if (useMusicVolume) {
                musicVolume = volume;
            } else {
                sfxVolume = volume;
            }

            if (!this.playing) {
                if (volume > 0) {
                    this.play(this.mediaName, this.mediaType, this.loopCount, true, this.volumeMode);
                }
            } else if (volume == 0) {
                this.stop();
                return;
            }

            // The new level goes to the current VolumeControl, and start additionally calls
            // startPlayback.
            this.volumeControl.setLevel(volume);
            if (start) {
                this.startPlayback();
            }

        }
    }

    public final void startPlayback() {
        // Modes other than 0 and 1 skip the volume check and start whatever the levels.
        switch(this.volumeMode) {
            case 0:
                if (musicVolume <= 0) {
                    return;
                }
                break;
            case 1:
                if (sfxVolume <= 0) {
                    return;
                }
        }

        // While the game is paused nothing starts, and playing stays false, as it does when start
        // fails.
        if (!GameCanvas.paused) {
            try {
                this.player.start();
                this.playing = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public static void drawPanel(Graphics g, Image background) {
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        }

        // y works out to 37 pixels above the vertical centre, since the icon height added to
        // bottom is subtracted again.
        int bottom = (GameCanvas.screenHeight >> 1) + musicIcon.getHeight();
        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        int x = (GameCanvas.screenWidth >> 1) - 13;
        int y = bottom - musicIcon.getHeight() - 37;
        if (useMusicVolume) {
            g.drawImage(cgImage, x - 80, y + 15, 0);
        }

        // Icon 0 sits left of x with its bottom aligned to the bottom of icon 2.
        g.drawImage(musicIcons[0], x - musicIcons[0].getWidth(), y - 5 + musicIcons[2].getHeight() - musicIcons[0].getHeight(), 0);
        g.drawImage(musicIcons[2], x, y - 5, 0);
        // This icon is centred on the screen.
        g.drawImage(musicIcons[3], GameCanvas.screenWidth >> 1, y - 5 + musicIcons[2].getHeight() + 5, Graphics.TOP | Graphics.HCENTER);
        // The volume bar is revealed by clipping the icon to the current level.
        g.setClip(x, 0, musicVolume / 10 << 3, GameCanvas.screenHeight);
        // The clip width is eight pixels per full ten volume steps, e.g. 70 gives 7 << 3 = 56 and
        // 75 also gives 56.
        g.drawImage(musicIcon, x, y - 5, 0);
        // Restores the full-screen clip so later drawing is not cut to the bar.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Moves the selected volume by 10 through setVolume, which ignores results outside 0..100.
     * Music changes go to ingameMusic without a start request; effect changes go to stabMusic with
     * start true so the new level is played at once.
     */
    public static void adjustVolume(boolean down) {
        if (useMusicVolume) {
            if (down) {
                GameCanvas.instance.ingameMusic.setVolume(musicVolume - 10, false);
            } else {
                GameCanvas.instance.ingameMusic.setVolume(musicVolume + 10, false);
            }
        } else if (down) {
            GameCanvas.instance.stabMusic.setVolume(sfxVolume - 10, true);
        } else {
            GameCanvas.instance.stabMusic.setVolume(sfxVolume + 10, true);
        }

    }
}
