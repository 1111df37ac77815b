/*
 * Plays a blocking intro made of three states that advance in order: a logo held for 30 frames, a
 * sound prompt that waits for one of two keys, then a scripted frame animation. Each animation row
 * gives an image code and a vertical offset for three columns, plus a delay at index 6. The chosen
 * sound setting goes into the static soundOn and into GameUtil. The music player is loaded
 * together with the images, starts on the second animation pass only when sound is on, and is
 * closed and dropped once the last row has run.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SplashScreen {
    int W;
    int H;
    
    private static final int INTRO_LOGO = 0;
    private static final int INTRO_SOUND_ASK = 1;
    private static final int INTRO_ANIMATION = 2;
    
    Image imgLogo;
    Image imgSound;
    
    public static boolean soundOn = false;
    
    long lastTime = 0L;
    
    public static int stepDelay = 40;
    
    Image imgBg;
    Image[] imgLogo1;
    
    public static int currentStep = 0;
    
    /**
     * Column x positions in a 176-pixel-wide layout, before paintScreen adds the centering shift.
     */
    int[] Pos = new int[]{35, 88, 140};
    int[] ay = new int[]{16, 14, 5, 1, -3, -2, 2};
    int[] ay1 = new int[]{16, 12, 2, -8, -12};
    /**
     * For image code 5 these values do not move the image; paintScreen uses them to choose which
     * image is drawn.
     */
    int[] by1 = new int[]{18, 15, -2, 0};
    int byyx = 72;
    
    // each step: image/offset pairs for the three columns, then the delay in ms
    int[][] animSteps = new int[][]{{2, ay[6], 0, ay[6], 1, ay[6], 500}, {2, ay[2], 0, ay[2], 1, ay[2], stepDelay}, {2, ay[1], 0, ay[1], 1, ay[1], stepDelay}, {2, ay[0], 0, ay[0], 1, ay[0], stepDelay, 2}, {-1, by1[0], -1, by1[0], -1, by1[0], stepDelay}, {-1, by1[0], 5, by1[0], -1, by1[0], stepDelay}, {-1, by1[0], 5, by1[1], -1, by1[0], stepDelay}, {-1, by1[0], 5, by1[2], -1, by1[0], stepDelay}, {-1, by1[0], 5, by1[3], -1, by1[0], stepDelay}, {-1, by1[0], 5, by1[0], -1, by1[0], stepDelay}, {-1, by1[0], 5, by1[1], 5, by1[0], stepDelay, 1}, {-1,
            by1[0], 5, by1[2], 5, by1[1], stepDelay}, {5, by1[0], 5, by1[3], 5, by1[2], stepDelay}, {5, by1[1], 5, by1[0], 5, by1[3], stepDelay}, {5, by1[2], 5, by1[1], 5, by1[0], stepDelay}, {5, by1[3], 5, by1[2], 5, by1[1], stepDelay}, {5, by1[0], 5, by1[3], 5, by1[2], stepDelay}, {5, by1[1], 5, by1[0], 5, by1[3], stepDelay}, {5, by1[2], 2, ay[0], 5, by1[0], stepDelay}, {5, by1[3], 2, ay[1], 5, by1[1], stepDelay}, {5, by1[0], 2, ay[2], 5, by1[2], stepDelay}, {5, by1[1], 2, ay[3], 5, by1[3], stepDelay}, {5, by1[2], 2, ay[4], 5, by1[0], stepDelay}, {5, by1[3], 2, ay[5], 5, by1[1], stepDelay}, {3, ay[0], 2, ay[6], 5, by1[2], stepDelay}, {3, ay[1], 2, ay[6], 5, by1[3], stepDelay}, {3, ay[2], 2, ay[6], 5, by1[0], stepDelay}, {3, ay[3], 2, ay[6], 5, by1[1], stepDelay}, {3, ay[4], 2, ay[6], 5, by1[2], stepDelay}, {3, ay[5], 2, ay[6], 5, by1[3], stepDelay}, {4, ay[0], 2, ay[6], 3, ay[6], stepDelay}, {4, ay[1], 2, ay[6], 3, ay[6], stepDelay}, {4, ay[2], 2, ay[6], 3, ay[6], stepDelay}, {4, ay[6], 2, ay[6], 3, ay[6], 1000}};
    Image imgTitle = null;
    Image imgLogo5;
    Player player;
    private InputStream inputStream;
    
    public void runIntro() {
        loadImages();
        int T = 0;
        
        int state = INTRO_LOGO;
        int stateTimer = 0;
        
        boolean isRunning = true;
        
        while (isRunning) {
            
            Graphics g = Game.defaultDisplay.getGraphics();
            Display2.pollKeys();
            
            if (state == INTRO_SOUND_ASK) {
                // Keys are checked only in the prompt state; both choices go straight to the
                // animation.
                if (Display2.isKeyPressed(4096)) {
                    soundOn = true;
                    GameUtil.soundEnabled = true;
                    GameUtil.volume = 50;
                    state = INTRO_ANIMATION;
                } else if (Display2.isKeyPressed(8192)) {
                    soundOn = false;
                    GameUtil.volume = 0;
                    GameUi.audioSettings[0] = 0;
                    GameUtil.soundEnabled = false;
                    GameUtil.stopSound();
                    state = INTRO_ANIMATION;
                }
            }
            
            Display2.clearKeys();
            stateTimer++;
            
            if (state == INTRO_LOGO) {
                // draw the logo
                Display2.clearScreen();
                g.drawImage(imgLogo, W / 2, H / 2, Graphics.HCENTER | Graphics.VCENTER);
                // The logo stays on screen for 30 loop passes before the prompt appears.
                if (stateTimer == 30) {
                    state++;
                }
            } else if (state == INTRO_SOUND_ASK) {
                // draw logo + sound selection
                Display2.clearScreen();
                g.drawImage(imgLogo, W / 2, H / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(imgSound, W / 2, H, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (state == INTRO_ANIMATION) {
                // Sleeps for the delay of the row painted on the previous pass, then advances. Row
                // 0 is never drawn, and its 500 ms only comes before row 1. The last row's 1000 ms
                // runs after that row is shown, just before the loop ends.
                GameUtil.sleep(animSteps[currentStep][6]);
                // This check runs before the increment, so music starts on the second animation
                // pass, once row 1 has been shown for its delay.
                if (currentStep == 1) {
                    startMusic();
                }
                currentStep++;
                if (currentStep >= animSteps.length) {
                    T = 0;
                    // Leaving here skips presentFrame for this pass and goes on to stop the music
                    // and drop the images.
                    break;
                }
                
                paintScreen(g);
            }
            
            GameUi.presentFrame();
            
        }
        
        stopMusic();
        
        releaseImages();
    }
    
    public void loadImages() {
        // The screen size is fixed at 240x320 rather than read from the display.
        W = 240;
        H = 320;
        try {
            imgLogo = Image.createImage("/gameLogo.png");
            imgSound = Image.createImage("/soundAsk.png");
            imgBg = Image.createImage("/bg.png");
            imgLogo1 = new Image[6];
            for (int i = 0; i < imgLogo1.length; i++) {
                imgLogo1[i] = Image.createImage("/logo" + i + ".png");
            }
            imgTitle = Image.createImage("/logo51.png");
            imgLogo5 = Image.createImage("/logo52.png");
            
        } catch (Exception e) {
            // Any failure leaves the remaining images null, and loading the music still goes
            // ahead.
            System.out.println("there is a error when init");
        }
        
        // The player is only realized here. Playback waits for startMusic.
        loadMusic();
    }
    
    public void loadMusic() {
        try {
            inputStream = getClass().getResourceAsStream("/sound1.mp3");
            player = Manager.createPlayer(inputStream, "audio/mpeg");
            // The player is realized but not started, and its volume is set to 60 on
            // VolumeControl's 0 to 100 scale.
            player.realize();
            VolumeControl volCtrl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (volCtrl != null) {
                volCtrl.setLevel(60);
            }
        } catch (Exception e) {
            
        }
    }
    
    public void startMusic() {
        try {
            if (soundOn) {
                if (player != null) {
                    player.start();
                }
            } else {
                // With sound off, the player is closed without ever playing and then dropped.
                player.close();
                player = null;
            }
        } catch (Exception e) {
            
        }
        
    }
    
    /**
     * Applies the sound choice to GameUtil again, matching the key handler.
     */
    public void stopMusic() {
        try {
            if (player != null) {
                // The player is stopped and closed before the stream it reads from is closed.
                player.stop();
                player.close();
                player = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (soundOn) {
                GameUtil.soundEnabled = true;
                GameUtil.volume = 50;
            } else {
                GameUtil.volume = 0;
                GameUi.audioSettings[0] = 0;
                GameUtil.soundEnabled = false;
                GameUtil.stopSound();
            }
        } catch (Exception e) {
            
        }
    }
    
    public void releaseImages() {
        imgLogo = null;
        imgSound = null;
        imgBg = null;
        imgLogo1 = null;
        imgTitle = null;
        imgLogo5 = null;
        player = null;
        
    }
    
    public void paintScreen(Graphics g) {
        // The clip is reset to start at the origin, using the current clip's width and height,
        // before the white fill and the background.
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        
        g.setColor(0xffffff);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        
        g.drawImage(imgBg, 0, 0, 0);
        
        // center the 176x208 layout on larger screens
        int tx = 0;
        int ty = 0;
        if (W > 176) {
            // For example, 240x320 gives tx 32 and ty 56, so the columns land at x 67, 120 and
            // 172.
            tx = (W - 176) / 2;
            ty = (H - 208) / 2;
        }
        
        for (int i = 0; i < 3; i++) {
            // Even entries hold each column's image code, and -1 leaves that column empty for this
            // row.
            if (animSteps[currentStep][i * 2] != -1) {
                int xx = Pos[i] + tx;
                // Codes 3 and 4 ignore the column they sit in and draw at the first or last
                // column's x.
                if (animSteps[currentStep][i * 2] == 3) {
                    xx = Pos[0] + tx;
                } else if (animSteps[currentStep][i * 2] == 4) {
                    xx = Pos[2] + tx;
                }
                
                // For code 5 the offset picks the image instead of moving it: by1[0] draws
                // imgTitle, by1[1] draws imgLogo1[5] and by1[2] draws imgLogo5, each at a fixed
                // height. by1[3] draws nothing.
                if (animSteps[currentStep][i * 2] == 5) {
                    // Shifts the title images one pixel left in the second and third columns.
                    int[] bo = new int[]{0, -1, -1};
                    if (animSteps[currentStep][i * 2 + 1] == by1[0]) {
                        g.drawImage(imgTitle, xx + bo[i], byyx + 1 + ty, Graphics.HCENTER | Graphics.TOP);
                    } else if (animSteps[currentStep][i * 2 + 1] == by1[1]) {
                        g.drawImage(imgLogo1[animSteps[currentStep][i * 2]], xx, byyx + 28 + ty, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (animSteps[currentStep][i * 2 + 1] == by1[2]) {
                        g.drawImage(imgLogo5, xx + bo[i], byyx + ty, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // Other codes index imgLogo1 and add the row's offset to the base y; e.g.
                    // offset 16 on 240x320 gives 16 + 72 + 28 + 56 = 172, with the image centred
                    // on that point.
                    g.drawImage(imgLogo1[animSteps[currentStep][i * 2]], xx, animSteps[currentStep][i * 2 + 1] + byyx + 28 + ty, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        
    }
}
