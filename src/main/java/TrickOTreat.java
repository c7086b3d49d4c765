/*
 * Runs a small MIDP game shell. startApp spawns a loader thread that builds the commands, loads
 * the high scores from a record store, decodes the images, builds the menu, level, help and about
 * screens, creates the game canvas and finally shows a splash canvas. The splash canvas hands over
 * to the main form after a timeout, a key or a pointer press. commandAction then drives all screen
 * changes and sets the level and sound state on the game canvas. High scores are shared through a
 * static array that loadHighScore fills; each score is stored as three base-100 bytes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as the command listener for the main form, the level list and the help and about forms, so
 * every menu choice arrives in commandAction.
 */
public class TrickOTreat extends MIDlet implements CommandListener {
    
    static final boolean DEBUG = true;
    static final boolean REAL_DEVICE = false;
    StringBuffer debugBuffer = new StringBuffer();
   
    
    Display display;

    Displayable currentDisplayable;
    
    SplashCanvas splashCanvas;
    TrickCanvas1 trickCanvas;  // OWNS snack eating game   
    
    private Thread thread;
    
    Gauge gauge;
    private int iGauge;
    Form loadingForm;
    Form helpForm;
    Form aboutForm;
    Form mainForm;
    Command newGameCommand;
    Command levelCommand;
    Command continueCommand;
    Command highScoresCommand;
    Command helpCommand;
    Command okCommand;
    Command exitCommand;
    Command aboutCommand;
    Command backCommand;
    private Command nextCommand;
    Command soundOnCommand;
    Command soundOffCommand;

    private Command pauseCommand;
    private Command resumeCommand;

    
    /**
     * An IMPLICIT list, so picking an entry fires the list's select command rather than any
     * command created here.
     */
    List levelList ;
    String[] levelStr = {"Level 1", "Level 2", "Level 3", "Level 4", "Level 5"};
    
    String beginStr ="  \n";
    /**
     * Appended in pairs with candies[0..8] on the main form, so entry i is the caption for candy
     * image i.
     */
    String pointsStr [] = {"   10 points\n", "   20 points\n", "   30 points\n", "   40 points\n", 
                           "   50 points\n", "   60 points\n", "   70 points\n", "   80 points\n", "   90 points\n"};    
    /**
     * Current game level, 1 to 5; it is set from the level list as index + 1 and read back as
     * index level - 1.
     */
    private byte level = 1 ;
    
    /**
     * One score per level, indexed by level - 1, filled by loadHighScore and read for the
     * high-scores alert.
     */
    public static int [] highScores = new int [5];
    
    Image [] candies ;
    Image [] backgroundImg ;
    Image splashImg;
    Image smilyImg;
    Image upsetImg;
    Image smilyLittleImg;
    Image crownImg;
      
    
      /**
       * These strings are read from the application descriptor properties when the MIDlet instance
       * is built.
       */
      final  String APP_VERSION = "version "+ getAppProperty("MIDlet-Version");
    final  String APP_NAME =  getAppProperty("MIDlet-Name");
    
    final  String APP_SPLASH =  "/TrickSplash.png";    
    final String MAIN_STR =  getAppProperty("MIDlet-Description");
    
    final String About_STR =  APP_NAME + ", " + APP_VERSION +
                              "\nCopyright 2003 Acme Mobile, Ltd. All rights reserved. " +
                              "Developed by " + getAppProperty("MIDlet-Vendor") + " " + getAppProperty("MIDlet-Info-URL")+
                              "\nSoftware is provided \"AS IS\" without warranty of any kind. " +
                              "In no event, shall we be liable for any claim, damages or other liability.";
    
    final String Help_STR =  "Try to pick as many snacks as possible. " +
                             "To pick a snack you need to press the numeric key corresponding to the snack location." +
                             " If you pick 25 snacks you get one additional life. " +
                             "If you pick 5 pumpkins or miss a lot of candies you lose one life. " +
                             "The exact number of candies that missing them repeatedly will cause you to lose one life depends on the game level.";
                             
    private Alert alert;

   
    /**
     * Control only arrives here after the loader thread has created the commands and forms,
     * because each form registers this listener at the end of its setup.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == helpCommand) {
            currentDisplayable = helpForm;
            display.setCurrent(currentDisplayable);
        } else if (c == aboutCommand) {
            currentDisplayable = aboutForm ;
            display.setCurrent(currentDisplayable);
        }  else if (c == newGameCommand ){
            // Starting a game also enables Continue on the main form, so the user can return to
            // that game from the menu later.
            trickCanvas.init(level); 
            mainForm.addCommand(continueCommand);
            currentDisplayable = trickCanvas;
            display.setCurrent(currentDisplayable) ;
        } else if (c == continueCommand ){
                // Continue reuses the running canvas state and only restarts its animation.
                trickCanvas.resumeAnimation();
                currentDisplayable = trickCanvas;
                display.setCurrent(currentDisplayable) ;
              
            
        }  else if (c == levelCommand ){
                currentDisplayable = levelList; 
                // Preselects the entry for the current level, e.g. level 3 selects index 2.
                levelList.setSelectedIndex(level-1, true);
                
                display.setCurrent(currentDisplayable); 
                // Removing Continue means a game started at the old level can no longer be resumed
                // once the level screen has been opened.
                mainForm.removeCommand(continueCommand);
            
            
        } else if (c == okCommand || c == backCommand ) {                        
            currentDisplayable = mainForm ;
            display.setCurrent(currentDisplayable) ;            
        } else if (c == soundOnCommand  ){    
            // The sound and sound-off branches swap the command, so the menu always offers the
            // opposite of the current sound state. Help and About are then removed and added again
            // behind it.
            trickCanvas.sound = true;
            mainForm.removeCommand(soundOnCommand);
            mainForm.removeCommand(helpCommand);           
            mainForm.removeCommand(aboutCommand);
            
            mainForm.addCommand(soundOffCommand);
            mainForm.addCommand(helpCommand);           
            mainForm.addCommand(aboutCommand);
            
            
        } else if (c == soundOffCommand  ){   
            trickCanvas.sound = false;
            mainForm.removeCommand(soundOffCommand);
            mainForm.removeCommand(helpCommand);           
            mainForm.removeCommand(aboutCommand);
            
            mainForm.addCommand(soundOnCommand);
            mainForm.addCommand(helpCommand);           
            mainForm.addCommand(aboutCommand);
            
            
            
        } else if (c == highScoresCommand  ){   
            
            // Builds five lines, one per level, from highScores, with no newline after the last
            // one.
            String str = "";
            
		    for (int i = 1; i<6; i++ ) {
                str = str + "level "+ i + " : "+ TrickOTreat.highScores[i-1] + " points"  ;
                if (i < 5 ) str = str + "\n" ;
            }
            
            alert = null;
            // An alert with a type may play the system sound for that type. When sound is off, an
            // alert without a type is shown instead. Both alerts stay up until the user dismisses
            // them.
            if (trickCanvas.sound){
                alert = new Alert("High scores", str, smilyLittleImg, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);	 
                
            } else {
                alert = new Alert("High scores", str, smilyLittleImg, null);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);	 
                
            }
            
        }  else if (c == exitCommand) {  
            exit();
        } else if ( d == levelList  ) {
            level = (byte)(levelList.getSelectedIndex() + 1 );
            display.setCurrent(mainForm);             
        }
        
    }
    
    public TrickOTreat() {
        
       
    }
    
    /**
     * The first call does all setup on a background thread, so startApp returns quickly while the
     * gauge shows progress. A later call, after a pause, only shows the screen that was current
     * again.
     */
    public void startApp() {
        
        
        
            if (display == null) {
								
                thread = new Thread() {
                    public void run() {
                        try {
                            
                            display = Display.getDisplay(TrickOTreat.this);
                            
                            currentDisplayable =  loadingForm  = new Form("Loading...");                                    
                            // Non-interactive gauge with a maximum of 7, matched by the setValue
                            // steps 0 to 7 below.
                            gauge = new Gauge("Please wait", false, 7, 0);
                            loadingForm.append(gauge);
                            
                            gauge.setValue(0);
                            display.setCurrent(loadingForm);                             
                            
                            okCommand = new Command("OK", Command.OK, 4);
                            backCommand = new Command("Back", Command.BACK, 2);
                            
                            exitCommand = new Command("Exit", Command.EXIT, 5);
                            aboutCommand = new Command("About", Command.SCREEN, 5);
                            helpCommand = new Command("Help", Command.SCREEN, 5);
                            
                            newGameCommand  = new Command("New Game", Command.OK, 4);   
                            levelCommand  = new Command("Level", Command.OK, 4);   
                            continueCommand  = new Command("Continue", Command.OK, 3);   
                            highScoresCommand  = new Command("High Scores", Command.OK, 4);
                            soundOnCommand  = new Command("Sound on", Command.OK, 4);
                            soundOffCommand  = new Command("Sound off", Command.OK, 4);                           
                             
                            // Loads the scores before any screen can display them.
                            loadHighScore();
                            
                            gauge.setValue(0);                    				
                            
                            // Ten candy images are loaded here, but the main form shows only the
                            // first nine, next to the nine point captions.
                            candies = new Image [10];  
                            for (int i= 0; i< 10; i++){
                                candies [i]=Image.createImage("/Candy_"+i+".png");
                            }
                            gauge.setValue(1);	
                            splashImg=Image.createImage(APP_SPLASH);
                            gauge.setValue(2);
                            smilyImg = Image.createImage("/smily.png");    
                            
                            backgroundImg = new Image [10];
                            for (int i= 0; i<5; i++ ) {
                                backgroundImg [i] = Image.createImage("/back_"+i+".png");
                            }
                            gauge.setValue(3);
                            upsetImg = Image.createImage("/upset.png");                            
                            smilyLittleImg = Image.createImage("/alert.png");                            
                                        
                            crownImg = Image.createImage("/crown.png");                            
                                                       
                                					
                            
                            gauge.setValue(4);
                            mainForm = new Form(APP_NAME );                                   
                            mainForm.append(MAIN_STR); 
                            mainForm.append(beginStr);
                            for (int i = 0; i<9; i++) {
                                mainForm.append(candies[i]);    
                                mainForm.append(pointsStr[i]);                     
                            }
                            mainForm.addCommand(newGameCommand);  
                            mainForm.addCommand(levelCommand);
                            mainForm.addCommand(highScoresCommand);
                            mainForm.addCommand(helpCommand);
                            mainForm.addCommand(aboutCommand);                            
                            // Sound off is offered at start, and commandAction swaps it with Sound
                            // on when it is chosen.
                            mainForm.addCommand(soundOffCommand);
                            mainForm.addCommand(exitCommand);					
                            
                            mainForm.setCommandListener(TrickOTreat.this);  
                            
                            levelList = new List("Choose Level", List.IMPLICIT, levelStr, null);
                            levelList.setCommandListener(TrickOTreat.this);      
                            
                            gauge.setValue(5);
                            
                            // The game canvas must exist before the splash canvas, because a
                            // splash key press writes the easter egg fields on owner.trickCanvas.
                            trickCanvas = new TrickCanvas1(TrickOTreat.this);                            
                            gauge.setValue(6);
                            
                            aboutForm = new Form("About");
                            aboutForm.append(About_STR);
                            aboutForm.addCommand(backCommand);
                            aboutForm.setCommandListener(TrickOTreat.this);
                            
                            helpForm = new Form("Help");
                            helpForm.append(Help_STR);                            
                            helpForm.addCommand(backCommand);
                            helpForm.setCommandListener(TrickOTreat.this);                                
                            
                            gauge.setValue(7);
                            
                            // The main form is recorded as the current screen before the splash
                            // appears, so resuming after a pause returns to the menu, not the
                            // splash.
                            currentDisplayable = mainForm;
                            // The SplashCanvas constructor makes itself the current screen,
                            // replacing the loading form. It relies on display and mainForm
                            // already being set.
                            splashCanvas = new SplashCanvas(TrickOTreat.this); 
                            
                            
                            
                            
                        } catch (Exception ex) {
                            // On a failed image or store load the exception is only printed, setup
                            // stops, and the loading form stays on screen.
                            ex.printStackTrace();
                            System.out.println("exception");
                        } 
                    }
                };      
                thread.start();
                
                
                
            } else {
                display.setCurrent(currentDisplayable);
            }
        
    }
    public void pauseApp() {
    }
    
    /**
     * Runs the same cleanup as a system-requested destroy, then tells the platform the MIDlet has
     * ended.
     */
    public void exit(){
        
        destroyApp(true);
        notifyDestroyed();
    }
    
    public void destroyApp(boolean unconditional) {
        
        // Stops the game animation and calls isHighestScore on the canvas before its reference is
        // dropped.
        if (trickCanvas != null) {
            trickCanvas.stopAnimation();
            trickCanvas.isHighestScore();
        }
        // Dropping these references lets the screens, images and commands be garbage collected
        // once the MIDlet ends.
        display = null;
        
        currentDisplayable = null;
        helpForm = null;
        aboutForm = null;
        mainForm = null;
        loadingForm = null;
        gauge = null;
        
        helpCommand = null;
        okCommand = null;
        exitCommand = null;
        backCommand = null;
        aboutCommand = null;
        trickCanvas = null;
        splashCanvas = null;        
        thread = null;
    }
    
    
    /**
     * Splits a score into three base-100 digits so each fits a byte. For example 12345 gives 1, 23
     * and 45, and loadHighScore rebuilds 1*10000 + 23*100 + 45.
     */
    static byte [] calcScore (int pts) {
        byte[] bScore = new byte [3];
        bScore[0] = (byte)(pts /10000);
        bScore[1] = (byte)((pts % 10000)/100);
        bScore[2] = (byte)((pts % 10000)%100);           
        
        return bScore ;
    }
    
    
    /**
     * Uses five records with ids 1 to 5, one per level. Any other record count is treated as
     * damaged: the store is deleted and rebuilt with zero scores.
     */
    final void loadHighScore() {               
        
        RecordStore rs = null;
        
        
        try {                    
            rs = RecordStore.openRecordStore("highScores", true);
            
            // With exactly five records, each one is decoded and the method returns. The finally
            // block still closes the store.
            if (rs.getNumRecords() == 5 ) {
                for (int i = 1; i<6; i++ ) {
                    byte [] recData = rs.getRecord(i);          
                    
                    // Reverses calcScore: bytes 2, 5 and 0 give 20500.
                    TrickOTreat.highScores [i-1] = recData [0]*10000  + recData [1]*100 + recData [2];  
                }                       
                return;            
            }            
            
            //delete record store if it does not hold all five records
            
            if (rs.getNumRecords()  > 0 ) {
                // The store has to be closed before it can be deleted. Reopening it creates an
                // empty store, whose first added record gets id 1 again.
                rs.closeRecordStore();
                deleteScoresDatabase();                    
                rs = RecordStore.openRecordStore("highScores", true);
            }            
            
            
            //initialize highScores records
            for (int i = 1; i<6; i++ ) {
                
                // Each record is three zero bytes, matching the layout calcScore produces.
                rs.addRecord(calcScore (0), 0, 3);	
                TrickOTreat.highScores [i-1] = 0;
                
            } 
            
        } catch(RecordStoreException e) {
            // On any store error the store is closed and deleted, so the next start rebuilds it
            // from zero. The scores already in memory are left as they are.
            try {
                if (rs != null) {
                    rs.closeRecordStore(); //an open store cannot be deleted
                }
            } catch (RecordStoreException ex) {}
            deleteScoresDatabase(); //scores db does not make sense            
            
            e.printStackTrace();
        } finally {
            // Closes the store on every path, including the early return.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                /* there's nothing more we can do */
            }
        }
        
        
    }   
    
    
    /**
     * Errors while deleting are only printed, so the caller continues either way.
     */
    private void deleteScoresDatabase() {
        try{
            RecordStore.deleteRecordStore("highScores");
            
        }catch(RecordStoreException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Full-screen splash that shows the splash image. It hands over to the main form after three
     * seconds, on any non-digit key, on a pointer press, or when the digit keys add up to exactly
     * 10.
     */
    static class SplashCanvas extends FullCanvas {
        private Timer timer; 
        private int width;
        private int height;     
        private int x;
        private char keySum; //sum of the digit keys pressed
        
        private final TrickOTreat owner;        
        
        /**
         * Timer task that runs dismiss on the timer's thread when the countdown ends.
         */
        private static class CountDown extends TimerTask {
            private final SplashCanvas canvas;
            
            private CountDown (SplashCanvas newCanvas) {
                canvas = newCanvas;
            }
            
            public void run()   {
                canvas.dismiss();
            }
        };
        
        
        /**
         * Needs owner.display to be set already, because the constructor makes this canvas the
         * current screen.
         */
        SplashCanvas(TrickOTreat splashParent) {
            owner = splashParent;        
            timer = new Timer();
            keySum = 0;
            
            
            width = getWidth();
            height = getHeight();     
            x = (this.getWidth() / 2);            
            
            //suscribe itself
            owner.display.setCurrent(this);
            
        }
        
        /**
         * The three-second countdown starts only once the canvas is actually shown, not when it is
         * constructed.
         */
        protected void showNotify() {
            timer.schedule(new CountDown(this), 3000);
        }
        
        
        
        protected void keyPressed(int k) {
            
            System.out.println("in keyPressed "+keySum);
            
            // Digit keys 1 to 9 add their value to the sum. Pressing 4 then 6 gives 10 and unlocks
            // the easter egg. Pressing 9 then 2 gives 11, which passes 10, so exactly 10 can no
            // longer be reached.
            switch (k) {
                case Canvas.KEY_NUM1:
                    keySum+= 1;                 
                    break;
                case Canvas.KEY_NUM2:
                    keySum+= 2;                 
                    break;
                case Canvas.KEY_NUM3:
                    keySum+= 3;                 
                    break;
                case Canvas.KEY_NUM4:
                    keySum+= 4;                 
                    break;
                case Canvas.KEY_NUM5:
                    keySum+= 5;              
                    break;
                case Canvas.KEY_NUM6:
                    keySum+= 6;              
                    break;
                case Canvas.KEY_NUM7:
                    keySum+= 7;                 
                    break;
                case Canvas.KEY_NUM8:
                    keySum+= 8;                 
                    break;
                case Canvas.KEY_NUM9:
                    keySum+= 9;                 
                    break;
                    
                default:
                    
                    // Any other key skips the splash at once.
                    dismiss();    
                    break;
                    
            }
            
            // digit keys summing to exactly 10 unlock the easter egg
            if (keySum ==  10 )  {
                // Sets the easter egg flag and its level on the game canvas before it is shown,
                // then leaves the splash.
                owner.trickCanvas.easterEgg  = true ;   
                owner.trickCanvas.easterEggLevel = 1;
                System.out.println("trickCanvas.easterEggLevel = "+owner.trickCanvas.easterEggLevel );
                
                dismiss();
            }
            
            
            
        }
        protected void pointerPressed(int x, int y) {
            dismiss();
        }
        
        /**
         * Draws the image top-centred, using the x computed in the constructor as half the canvas
         * width.
         */
        protected void paint(Graphics g) {
            g.drawImage(owner.splashImg, x, 0, g.TOP|g.HCENTER);           
        }
        
        
        /**
         * Cancelling the timer stops a pending countdown from switching screens a second time. The
         * main form is recorded as current, so startApp restores it after a pause.
         */
        private void dismiss() {
            timer.cancel();
            owner.currentDisplayable = owner.mainForm;
            owner.display.setCurrent(owner.currentDisplayable);          
        }
        
        
        
        
    }   
    
    
    
    
}
