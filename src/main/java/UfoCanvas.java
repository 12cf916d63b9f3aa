/*
 * Runs a UFO sheep-catching game on a 240×320 MIDP canvas. One thread steps a state machine about
 * every 65 ms and then repaints synchronously, while keyPressed and keyReleased only update a bit
 * mask that the loop reads. Nearly all state is static and shared by the loop, the paint callback
 * and the key callbacks: the byte state picks both the loop branch and the paint branch, and
 * subState refines it. Each level has four stages, and level*4+stage indexes the level tables. A
 * stage spawns sheep, bulls and missiles, and it ends when the beam has abducted every sheep or
 * when the energy runs out. Settings and the five-entry score table persist in one RMS record,
 * which readConfig and writeConfig encode with the same layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Nearly every field is static, so any two instances would share one game. The instance provides
 * the Canvas callbacks, the Runnable loop, the sound methods and the getClass() call that
 * loadSounds uses to find resources.
 */
public final class UfoCanvas extends Canvas implements Runnable {
    
    // Colores de la barra de energía
    static final int[] barColors = {0x333333, 0xFF0000, 0xFFAA00, 0xFFFF00, 0xAAFF00, 0x00FF00};
    
    
    /**
     * Each row is an {x, y} centre for one text line. Rows 0 to 3 place the win texts and rows 4
     * to 11 place the eight credit lines. All share x = 120, the screen's middle.
     */
    static final short[][] textPositions = {{120, 57}, {120, 72}, {120, 82}, {120, 97}, {120, 32}, {120, 42}, {120, 57}, {120, 67}, {120, 87}, {120, 97}, {120, 117}, {120, 127}};
    /**
     * Seeded from the clock, so each run produces different spawn positions, waits and missile
     * paths.
     */
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Set at the start of every paint call. The static draw helpers all draw through it, so they
     * are only valid while paint is running.
     */
    static Graphics screen;
    private Thread gameThread;
    /**
     * Ends the loop in run(). It is set by the exit entry of the main menu, or by any key while an
     * error state (20 or 21) is shown.
     */
    static boolean exitRequested;
    /**
     * Guards paint against re-entry. The state 13 branch returns early, so it clears this flag
     * itself before each of its returns.
     */
    volatile boolean painting;
    /**
     * Set when the canvas is hidden. The next loop step clears keyMask, so a key that was held
     * while hidden doesn't stay pressed.
     */
    static boolean hidden;
    
    /**
     * Loop and paint both branch on this value: 0 playing, 1, 2 and 30 timed logos, 3 loading, 4
     * main menu, 5 pause menu, 6 options, 7 level select, 8 score table, 9 help, 10 credits, 11
     * game over, 12 win scene, 13 level intro, and 20 and 21 error screens.
     */
    static byte state;
    /**
     * Holds only one level of history. restoreState returns to whatever state setState last
     * replaced, which is how options, help and credits go back to the main or pause menu.
     */
    static byte prevState;
    /**
     * In state 0 it is 0 for play, 1 for the descent into the field and 2 for the exit flight. In
     * state 13 it steps from 0 to 3. In state 9 it is the help page (-1 means not built yet, 8
     * means the closing animation). In state 3 it counts loading steps.
     */
    static byte subState;
    /**
     * Cycles 0 to 5, one step per frame. animFrame >> 1 (0 to 2) makes the soft-key marks and
     * buttons bob by up to two pixels.
     */
    static byte animFrame;
    
    static MenuPanel menu;
    static Dialog dialog;
    static TextRenderer text;
    static StatusBar statusBar;
    /**
     * Row index into every text table. Rows are ordered Spanish, English, French, German, Italian,
     * Catalan, Basque. resetSettings only picks rows 0 to 4 from the locale; the options menu can
     * select any row.
     */
    static byte language;
    
    static RecordStore configStore;
    /**
     * The main menu's first reachable entry, which it also opens on: 1 hides level select until a
     * level is finished, and 0 shows it.
     */
    static byte firstMainEntry;
    /**
     * 1 means sound on and 0 means off. Every playSound call in the loop checks for 1 first.
     */
    static byte soundOn;
    static byte hintShown;
    
    /**
     * keyDown is set by every key press and cleared only by clearInput. That way a state branch
     * notices a press even after the bit has been released again.
     */
    static boolean keyDown;
    /**
     * One bit per key, set in keyPressed and cleared in keyReleased. For example 0x200 comes from
     * '5' or code -5, 0x800 from '#', and 0x4000 and 0x8000 from codes -7 and -6.
     */
    static int keyMask;
    
    /**
     * Start time of the last game step. Starting at 0 makes the first pass of run() step at once
     * instead of sleeping.
     */
    static long frameTime;
    /**
     * Start time of the current logo screen. States 1, 2 and 30 compare it with 1.5 s (skip by
     * key) and 3 s (automatic advance).
     */
    static long stateTime;
    /**
     * Set in intro subState 0 so that subState 2 can hold the level title for 1.5 s.
     */
    static long phaseStart;
    /**
     * Throttles wiggleUfo to one bob step per 100 ms, whatever the frame rate.
     */
    static long animTime;
    static long heartAnimTime;
    
    /**
     * level runs 0 to 5 and stage runs 0 to 3. level * 4 + stage picks the row of levelParams and
     * levelColors, so level 5 uses row 20 only.
     */
    static byte level;
    static byte stage;
    /**
     * Highlighted row in the level select. It wraps between 0 and 4, or 0 and 5 once extraLevels
     * is 1.
     */
    static byte menuSelection;
    /**
     * Set by the hit that empties the energy. Missiles then stop respawning, and the splash chain
     * in updateFlash runs until it hands over to game over.
     */
    static boolean levelLost;
    /**
     * Endless mode on level 5. checkLevelComplete is skipped, the heart can launch again and
     * again, and abducted sheep or fallen bulls respawn at a screen edge.
     */
    static boolean bonusMode;
    /**
     * Animation counter for the help page pictures, reset on every page change.
     */
    static byte textTick;
    
    /**
     * Highest level finished, written by nextStage. Level-select rows 0 to bestLevel + 1 are
     * unlocked, so with the default 0, rows 0 and 1 are open.
     */
    static byte bestLevel;
    /**
     * Set to 1 after level 4 is cleared. It adds the sixth level-select row and is saved in the
     * settings record.
     */
    static byte extraLevels;
    static byte extraFlag;
    
    /**
     * scoreEntry is true while a new name is typed in state 8. scoreRank is the table slot being
     * edited, or -1 from rankScore when the score doesn't qualify.
     */
    static boolean scoreEntry;
    static int scoreRank;
    static byte nameCursor;
    /**
     * Ten indices into alphabet, starting as "A" followed by nine spaces (index 37). Slot 10 is
     * the OK position for nameCursor; nameString never reads it.
     */
    static final byte[] nameLetters = {0, 37, 37, 37, 37, 37, 37, 37, 37, 37, -1};
    
    /**
     * 38 entries, so index values run 0 to 37, and changeLetter wraps within exactly that range.
     */
    static final String[] alphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-", ".", " "};
    /**
     * Blink phase for the edited row and letter: visible for 500 ms, hidden for 250 ms.
     */
    static boolean cursorBlink;
    static long blinkStamp;
    
    /**
     * Centre of the UFO sprite. The hook tip sits at ufoY + beamLength, and every hit box is built
     * around this point.
     */
    static short ufoX;
    static short ufoY;
    /**
     * UFO position kept while the pause menu is open. Help moves the UFO, so resuming from the
     * pause menu puts it back from these fields.
     */
    static short savedX;
    static short savedY;
    /**
     * Column in the UFO strip, 42 px per column. 0 to 3 are the idle wobble frames, 4 is shown
     * when moving right and 5 when moving left.
     */
    static byte ufoFrame;
    static byte wiggleIndex;
    /**
     * The eight steps add up to 0, so one full bob cycle leaves ufoY where it started.
     */
    static byte[] wiggleTable = {-1, 0, -1, 0, 1, 0, 1, 0};
    
    /**
     * 0 means no input on that axis, 1 means toward negative coordinates and 2 means toward
     * positive ones. moveUfoStep slows the velocity on an axis only while its direction is 0.
     */
    static short xDir;
    static short yDir;
    /**
     * Player input keeps each component between -6 and 6 through approach. A missile hit sets
     * ufoVelX to ±9, which then decays by damp.
     */
    static short ufoVelX;
    static short ufoVelY;
    
    /**
     * Energy from 0 to 5. It also indexes barColors when drawn, so it must never leave that range.
     */
    static short lives;
    /**
     * Capped at 999999 by addScore, which keeps it within the six characters the record gives each
     * score.
     */
    static int score;
    
    /**
     * Five explosion slots run when the level is lost. A value of -1 means idle; otherwise it
     * climbs by 2 from 0 to 14, and value >> 1 picks the splash column. flashIndex is the highest
     * slot started, or -1 when none is running.
     */
    static byte[] flashStates;
    static byte flashIndex;
    /**
     * While comboShown is true, drawCombo shows the multiplier. comboTimer counts frames and hides
     * it after 19.
     */
    static boolean comboShown;
    static byte comboTimer;
    
    /**
     * Sheep abducted during the current call of updateSheep, reset at its start. lastCaught keeps
     * the last combo count for drawing.
     */
    static int caughtCount;
    static int lastCaught;
    
    /**
     * heartActive is true while the heart crosses the sky. heartLaunched is only set outside bonus
     * mode and limits the heart to one launch per stage.
     */
    static boolean heartActive;
    static short heartX;
    static short heartY;
    static short heartVelX;
    static boolean heartLaunched;
    static byte[] heartFrameMap = {0, 0, 1, 1, 0, 0, 2, 2};
    static byte heartAnim;
    
    /**
     * Hook length from 14 (retracted) to 100. beamSpeed is +8 while extending, -8 while retracting
     * and 0 when the beam is off.
     */
    static short beamLength;
    static short beamSpeed;
    static boolean beamOn;
    
    static Sheep[] sheep;
    static Bull[] bulls;
    /**
     * Draw order of all actors as {kind, index} pairs, with kind 0 for sheep and 1 for bulls.
     * Slots are sorted by y and then adjusted by moveTargetToEnd so that carried actors come last.
     */
    static byte[][] targetOrder;
    
    static Missile[] missiles;
    
    /**
     * Offset of the level 3 bubble run from bubbleRect's origin, plus its frame counter.
     * bubbleStart stamps the end of the last run.
     */
    static short bubbleX;
    static short bubbleY;
    static short bubbleFrame;
    static boolean bubblesActive;
    static long bubbleStart;
    
    /**
     * Half sizes and collision spans in pixels, set by resetGameConstants. The spreads are the
     * extra x samples used for sheep and bull catch tests.
     */
    static int sheepHalfW;
    static int sheepHalfH;
    static int sheepSpread;
    static int ufoHalfW;
    static int ufoHalfH;
    static int bullHalfW;
    static int bullHalfH;
    static int bullSpread;
    static int catchHalfW;
    static int heartHalfW;
    static int heartHalfH;
    static int heartBoxHalfW;
    static int heartBoxHalfH;
    static int comboX;
    static int comboY;
    static int splashHalf;
    /**
     * Spawn band for sheep and bulls on the field: x 18 to 222 and y 239 to 296 with the constants
     * set in resetGameConstants.
     */
    static int sheepMinX;
    static int sheepMaxX;
    static int sheepMinY;
    static int sheepMaxY;
    
    static Image logoFront;
    static Image logoBack;
    static Image logoTitle;
    static Image coverImage;
    static Image ufoImage;
    static Image hookImage;
    static Image sheepImage;
    static Image bullImage;
    static Image heartImage;
    static Image meteorImage;
    static Image splashImage;
    static Image comboImage;
    static Image groundImage;
    static Image menuButtonImage;
    static Image level5Image;
    static Image buttonsImage;
    static Image gameOverImage;
    static Image bubbleImage;
    static Image levelBackground;
    /**
     * One sheet per object kind for the current level, or null where levelHasImage says the level
     * doesn't use that kind.
     */
    static Image[] objectImages;
    
   /**
    * Eight help pages per language, shown one per page in state 9. The ~ runs in the last page are
    * part of its text layout.
    */
   static final String[][] helpTexts = {{
        "Captura con tu OVNI todas las ovejas que puedas. /1Solo as/ai salvar/aas tu planeta!", 
        "Para abducir ovejas usa la tecla 5 o acci/aon. Para moverte usa 2, 4, 6, 8 o las flechas.", 
        "Cuantas mas ovejas recojas mayor sera la recompensa.", 
        "Evita los toros, pesan mucho y si los atrapas te mover/aas mas despacio.", 
        "Cuidado con los proyectiles, /1que si te dan te chafan!", 
        "Esta barra indica la energ/aia que le queda a tu OVNI.", 
        "Si pillas el coraz/aon recuperas energ/aia.", 
        "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ /1A por ellas!"
    },
    {
        "Grab with your UFO all the sheep you can. That/'s your only way to save your planet!", 
        "To grab the sheep use key 5 or action. For moving use 2, 4, 6, 8 or the arrows.", 
        "The more sheep you capture, the bigger the reward.", 
        "Avoid the bulls. They are heavy and when you capture them you will slowly.", 
        "Be careful with the projectiles, if they touch you, they destroy you!", 
        "This bar shows the energy remaining in your UFO.", 
        "If you get the heart you/'ll recover energy.", 
        "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Go, catch them all!"
    },
    {
        "Prenez avec votre OVNI tous les moutons que possible. Vous sauverez ainsi votre plan/eete !", 
        "Pour l/'abduction des moutons employer la touche 5 ou action. Pour bouger utiliser 2, 4, 6, 8 ou les fl/aech/aees.", 
        "Aussi de moutons vous prenez, majeur sera le prix.", 
        "aEvitez les taureaux, ils pr/eesent beaucoup et si vous les attrapez, bougerez plus lentement.", 
        "Attention aux projectiles: s/'ils font blanc en vous vous /aecrasent!", 
        "Cette barre indique l/'energie qui lui reste /ea ta votre OVNI.", 
        "Si vous rattrapez le coeur, recup/aererez de l/'energie.", 
        "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ /eA \u00f1a charge!"
    },
    {
        "Fang mit deinem UFO alle Schafe ide du kriegen kannst. Nur so rettest du deinen Planeten!", 
        "Entferne schafe mit der Taste 5 oder Aktion. Zum bewegen nutze Tasten 2, 4, 6, 8 oder die Pfeile.", 
        "Um so mehr Schafe du aufnimmst, um so h/ooher its die Behlonung.", 
        "Vermeide die Stiere, sie sind zu schwer und wenn du sie f/oangast bew egst du dich langsamer.", 
        "Vorsicht vor den Geschossen. Treffen sie dich, zerquest-schen sie dich!", 
        "Diese Zeile zeigt dir wieviel Energie du noch hast in deinem UFO", 
        "Triffst du das Herz, bekommst du Energie zur/ouck", 
        "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Auf, Fang sie Alle!"
    },
    {
        "Cattura con il tuo OVNI tutte le pecore che puoi. Solamente cosi salverai il tuo pianeta!", 
        "Per prendere pecore, usa il tasto 5 o azione. Per muoverti usa 2, 4, 6, 8 o le frecce.", 
        "Pi/eu pecore raccolte, pi/eu grande la ricompensa.", 
        "Evita i tori, pesano troppo e se li prendi ti muoverai pi\u00f9 lentamente.", 
        "Attento con i missili, se ti prendono ti distruggono.", 
        "Questa barra indica l'energia che li rimane al tuo OVNI.",
        "Se prendi il cuore riprenderai anche l'energia.", 
        "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Prendile!!"
    },
    {
        "Captura amb el teu OVNI totes les ovelles que puguis. /aes l'/aunica manera de salvar el planeta!", 
        "Per abduir ovelles usa la tecla 5 o acci/ao. Per moure't usa 2, 4, 6, 8 o les fletxes.", 
        "Quantes mes ovelles recullis major ser\u00e0 la recompensa.", 
        "Evita els toros, s/aon molt pesats i si els atrapes, et mour\u00e0s m/aes poc a poc.", 
        "Ves en compte amb els projectils. Si et colpegen t'esclafen! ", 
        "Aquesta barra t'indica la energia que li queda al teu OVNI.", 
        "Si reculls el cor recuperes energia.", 
        "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ A per elles!"
    },
    {
        "Zure OHEaren bidez ahalik eta ardi gehien gorde itzazu. Zure planeta salbatzeko era bakarra da!", 
        "Ardiak hartzeko 5 edo akzio botoia aukeratu. Mugitzeko erabil izazu 2, 4, 6, 8 edo geziak", 
        "Gero eta ardi gehiago harrapatu handiagoa izango da saria", 
        "Zezenak saihestu, oso astunak dira eta harrapatuz gero mantsoago mugituko zara", 
        "Kontuz jaurtigaiekin,emanez gero suntsituko zaituzte !", 
        "Barra honek zure OHEari geratzen zaion energia adierazten du ", 
        "Bihotza harrapatuz gero energia berreskuratuko duzu ", 
        "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Ardien bila!"
    }};
    
    /**
     * Eight lines per language, drawn in order at textPositions rows 4 to 11.
     */
    static final String[][] creditTexts = {{
        "Imagen gr/aafica:", 
        "/0 Pixelwool 2005", 
        "Idea y desarrollo:", "/0 Devfield 2005", 
        "www.pixelwool.example", "www.devfield.example", 
        "Todos los derechos", "reservados"
    },
    {
        "Graphic Design:", 
        "/0 Pixelwool 2005", 
        "Development:", "/0 Devfield 2005", 
        "www.pixelwool.example", "www.devfield.example", 
        "", "All rights reserved"
    },
    {
        "Graphisme :", 
        "/0 Pixelwool 2005", 
        "D/aeveloppement :", "/0 Devfield 2005", 
        "www.pixelwool.example", "www.devfield.example", 
        "Tous droits", "r/aeserv/aes"
    },
    {
        "Graphic Bilder:", 
        "/0 Pixelwool 2005", 
        "Herstellung:", "/0 Devfield 2005", 
        "www.pixelwool.example", "www.devfield.example", 
        "Alle rechte", "vorbehalten"
    },
    {
        "Immagine grafica:", 
        "/0 Pixelwool 2005", 
        "Idea e suiloppo:", "/0 Devfield 2005", 
        "www.pixelwool.example", "www.devfield.example", 
        "Tutti i diritti", "reservati."
    },
    {
        "Imatge grafica:", 
        "/0 Pixelwool 2005", 
        "Desenvolupament:", "/0 Devfield 2005", 
        "www.pixelwool.example", "www.devfield.example", 
        "Tots els drets", "reservats."
    },
    {
        "Irudi grafikoak:", 
        "/0 Pixelwool 2005", 
        "Ideia eta garapena:", "/0 Devfield 2005", 
        "www.pixelwool.example", "www.devfield.example", 
        "Eskubide guztiak", "erreserbaturik"
    }};
    
    /**
     * Entry 0 is the title on both error screens. State 21 adds entries 1 and 2, and state 20 adds
     * entry 3.
     */
    static final String[][] errorTexts = {{
        "ERROR!", 
        "Error cr/aitico.", 
        "Reinstale el juego.", 
        "No hay suficiente memoria"
    },
    {
        "ERROR!", 
        "Critical error.", 
        "Reinstall the game.", 
        "Memory error."
    },
    {
        "Erreur!", 
        "Erreur grave.", 
        "r/aeinstaller jeu", "erreur m/aemoire"
    },
    {
        "FEHLER!", 
        "schwerwiegender Fehler.", 
        "Starte das Spiel neu.", 
        "Es gibt nicht genug Speicherplatz."
    },
    {
        "Errore!", 
        "Errore grave.", 
        "Riinstallare il gioco.", 
        "Non c/'/ee Memoria sufficente."
    },
    {
        "ERROR!", 
        "Error cr/aitic.", 
        "Reinstalli el joc.", 
        "Falta memoria."
    },
    {
        "ERROREA!", 
        "Errore larria.", 
        "Jokua berriro instalatu.", 
        "Memoria falta."
    }};
    
    /**
     * Indexed by level. Names are shown on the intro, in the level select and in the score bar.
     */
    static final String[] levelNames = {"Natur", "Arizona", "Himalaya", "Abyss", "Krakatoa", "Panic!!!"};
    
    /**
     * Four lines per language, drawn at textPositions rows 0 to 3 in the win scene.
     */
    static final String[][] winTexts = {{
        "Enhorabuena!!!", 
        "Has repoblado tu planeta", 
        "de ovejas.", 
        "BEEEEEEEEEEEEEEEEH!"
    },
    {
        "Congratulations!!!", 
        "You have repopulate your", 
        "planet with sheep.", 
        "BEEEEEEEEEEEEEEEEH!"
    },
    {
        "F/aelicitations !", 
        "tu as repeupl/ae ta", 
        "plan/eete de Brebis", 
        "M/ie/ie/ie/ie/ie/ie/ieeeeeee !"
    },
    {
        "Gl/ouckwunsch!!!", 
        "Du hast dein Planet mit", 
        "Schafe wiederbev/oolkert", 
        "BEEEEEEEEEEEEEEEEH!"
    },
    {
        "Complimenti!!!", 
        "Hai ripopolato il tuo", 
        "pianeta di pecore.", 
        "BEEEEEEEEEEEEEEEEH!"
    },
    {
        "Enhorabona!!!", 
        "Has repoblat el teu", 
        "planeta d/'ovelles!", 
        "BEEEEEEEEEEEEEEEEH!"
    },
    {
        "Zorionak!!!", 
        "Zure planeta ardiz", 
        "birpopulatu duzu.", 
        "MEEEEEEEEEEEEEEEEH!"
    }};
    
    // Configuración de niveles: {ovejas, toros, proyectiles, máx_proyectiles}
    static final byte[][] levelParams = {
        {4, 0, 2, 2}, {5, 0, 3, 2}, {6, 0, 4, 3}, {7, 0, 5, 3},      // Nivel 0
        {6, 1, 4, 4}, {7, 1, 5, 4}, {8, 1, 5, 5}, {9, 1, 6, 5},      // Nivel 1
        {8, 2, 3, 3}, {9, 2, 4, 4}, {10, 2, 5, 4}, {11, 2, 6, 5},    // Nivel 2
        {10, 3, 5, 5}, {11, 3, 6, 6}, {12, 3, 7, 6}, {13, 3, 8, 6},  // Nivel 3
        {12, 4, 5, 5}, {13, 4, 6, 5}, {14, 4, 6, 6}, {15, 4, 7, 6},  // Nivel 4
        {12, 3, 6, 6}  // Nivel 5
    };
    
    /**
     * Entries 0 and 1 are the bubble origin x and y, entries 2 and 3 the frame width and height,
     * entry 5 the rise per step and entry 6 the last frame count; see updateBubbles and
     * drawBubbles.
     */
    static final int[] bubbleRect = {60, 120, 15, 56, 0, 3, 12};
    
    /**
     * levelHasImage[level][kind] is 1 when that level loads the sheet for that object kind.
     */
    static final byte[][] levelHasImage = {{1, 1, 1, 1}, {1, 1, 1, 1}, {0, 1, 1, 0}, {0, 0, 0, 0}, {1, 1, 1, 0}, {1, 0, 0, 0}};
    
    /**
     * Each row is indexed by level * 4 + stage. It holds a count, followed by four ints per
     * object: kind, frame, x and y. Row 1, {2, 1,1,37,44, 1,3,153,29}, draws two kind-1 objects:
     * frame 1 at (37, 44) and frame 3 at (153, 29). One x is negative, so an object can hang off
     * the left edge.
     */
    static final int[][] levelObjects = {
        {4, 1, 2, 57, 57, 1, 4, 80, 67, 1, 3, 128, 40, 3, 0, 2, 132}, 
        {2, 1, 1, 37, 44, 1, 3, 153, 29},
        {1, 3, 0, 157, 137},
        {5, 0, 0, 14, 59, 0, 1, 102, 74, 0, 1, 172, 57, 0, 2, 142, 39, 2, 0, 75, 25},
        {1, 3, 0, 12, 48}, 
        {0}, 
        {1, 3, 0, 157, 77}, 
        {4, 0, 0, 152, 65, 0, 1, 27, 50, 0, 2, 125, 11, 0, 2, 78, 89}, 
        {0},
        {1, 1, 3, 6, 51},
        {2, 1, 1, -20, 57, 1, 3, 135, 37},
        {1, 2, 0, 138, 39}, 
        {0}, {0}, {0}, {0}, {0},
        {2, 1, 0, 22, 34, 1, 0, 127, 16},
        {0},
        {6, 0, 1, 17, 70, 0, 1, 97, 23, 0, 1, 147, 44, 0, 2, 91, 60, 0, 2, 171, 30, 2, 0, 50, 40},
        {6, 0, 1, 67, 17, 0, 1, 104, 49, 0, 1, 149, 30, 0, 1, 167, 77, 0, 1, 21, 94, 0, 1, 43, 62}
    };
    
    /**
     * objectFrames[kind][frame] is {srcX, srcY, width, height} inside that kind's sheet. Kind 1,
     * frame 1 is cut from (55, 0) at 78×27.
     */
    static final int[][][] objectFrames = {
        {{0, 0, 35, 33}, {36, 0, 21, 22}, {57, 0, 21, 22}}, 
        {{0,  0, 54, 39}, {55, 0, 78, 27},{83, 27, 32, 16},{0, 39, 86, 32}, {87, 44, 48, 22}},
        {{0,   0, 26, 40}}, 
        {{0, 0, 39, 38}}
    };
    
    /**
     * One {sky, ground} pair per level * 4 + stage. drawGameScene fills y 0 to 212 with the first
     * value and y 226 to 308 with the second.
     */
    static final int[][] levelColors = {
        {16252291, 4879872}, {7271633, 4878592}, {16763904, 4873216}, {102, 4870656},
        {16775482, 15790978}, {11593727, 13408563}, {16761198, 9924864}, {2634830, 10253132},
        {11924444, 16777163}, {9817343, 12512507}, {6050512, 8761851}, {197968, 7702004},
        {5561000, 29155}, {6737356, 26316}, {5463770, 23736}, {3342489, 21930},
        {16777011, 8295478}, {10287329, 6715181}, {16763955, 5069091}, {3631764, 3818266},
        {102, 10190084}
    };
    
    /**
     * Defaults kept in descending order. readConfig overwrites them, and rankScore and insertScore
     * rely on that ordering.
     */
    static final int[] highScores = {2000, 1500, 1000, 500, 250};
   /**
    * Padded to 10 characters, the field width writeConfig writes for each name.
    */
   static final String[] highNames = {"Alba      ", "Bruno     ", "Carla     ", "Dario     ", "Elena     "};
   /**
    * Twelve MIDI players filled by loadSounds, indexed by sound id. currentSound is the last id
    * started, or -1 before any.
    */
   static Player[] sounds;
   static byte currentSound = -1;

   /**
    * Sets the state machine up and starts the loop, but only when the settings store opens.
    * Without a store, only the error state 21 is set.
    */
   public UfoCanvas() {
        setFullScreenMode(true);
        openConfig();
        if (configStore == null) {
            state = 21;
        } else {
            readConfig();
            // startGame keeps the error state if readConfig set one, and otherwise begins at the
            // first logo.
            startGame();
            Display.getDisplay(GameMIDlet.instance).setCurrent(this);
            // Keeps the loop idle until resume() clears the flag, even though the thread is
            // already running.
            GameMIDlet.paused = true;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Clears the pause flag and brings this canvas back to the front. The repaint happens even
     * when the game wasn't paused.
     */
    protected final void resume() {
        if (GameMIDlet.paused) {
            GameMIDlet.paused = false;
            Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

   /**
    * The loop reads this flag and drops keyMask, because release events may be lost while the
    * canvas is hidden.
    */
   public final void hideNotify() {
        hidden = true;
    }

   public final void showNotify() { }

   /**
    * Opens the store or creates it. It stays null when RMS fails, and the constructor checks for
    * that.
    */
   private static void openConfig() {
        configStore = openRecordStore("ConfigKukufo");
    }

   /**
    * Opens the named store or creates it, and turns any RecordStoreException into null.
    */
   private static RecordStore openRecordStore(String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            return null;
        }
    }

   /**
    * With defaults true, it resets progress and settings and picks the language from the platform
    * locale, then writes a new record. With false, it rewrites the existing record with the
    * current values.
    */
   private static void resetSettings(boolean defaults) {
        if (defaults) {
            firstMainEntry = 1;
            soundOn = 1;
            hintShown = 1;
            
            bestLevel = 0;
            extraLevels = 0;
            extraFlag = 0;
            
            // Only the first two letters count. For example "fr-FR" gives "fr" and language 2. Any
            // language not matched here falls back to English, row 1.
            String locale = System.getProperty("microedition.locale");
            String lang = locale.length() > 2 ? locale.substring(0, 2) : locale;
            if (lang.equals("es")) {
                language = 0;
            } else if (!lang.equals("en")) {
                if (lang.equals("fr")) {
                    language = 2;
                } else if (lang.equals("de")) {
                    language = 3;
                } else if (lang.equals("it")) {
                    language = 4;
                } else {
                    language = 1;
                }
            } else {
                language = 1;
            }
        }
        // defaults true creates a new record. That is only right when readConfig found no record,
        // which is the only place that calls this with true.
        writeConfig(defaults);
    }

   /**
    * Rewrites the existing record in place with the current settings and score table.
    */
   private static void saveSettings() {
        writeConfig(false);
    }

   /**
    * Reads the first record. It holds seven bytes (firstMainEntry, sound, hint, bestLevel,
    * extraLevels, extraFlag, language), then five entries of a 6-char score and a 10-char name.
    * Each char takes two bytes, so the total is 7 + 5 * 32 = 167 bytes. With no record yet, the
    * defaults are written. Any read error other than a full store switches to the error screen.
    */
   private static void readConfig() {
        try {
            // Only the first enumerated record is used, the same one writeConfig overwrites.
            RecordEnumeration enumeration = configStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] data = new byte[configStore.getRecordSize(recordId)];
                configStore.getRecord(recordId, data, 0);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                firstMainEntry = input.readByte();
                soundOn = input.readByte();
                hintShown = input.readByte();
                
                bestLevel = input.readByte();
                extraLevels = input.readByte();
                extraFlag = input.readByte();
                
                language = input.readByte();
                
                // Each entry reads 6 chars for the score and 10 chars for the name, as writeConfig
                // padded them.
                for (int i = 0; i < 5; i++) {
                    StringBuffer buffer = new StringBuffer(6);
                    for (int j = 0; j < 6; j++) {
                        buffer.append(input.readChar());
                    }
                    // A score that doesn't parse leaves the default value in that slot, and
                    // reading goes on.
                    try {
                        highScores[i] = Integer.parseInt(buffer.toString().trim());
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("NUMBER EXCEPTION ").append(i).toString());
                    }
                    StringBuffer nameBuffer = new StringBuffer(10);
                    for (int j = 0; j < 10; j++) {
                        nameBuffer.append(input.readChar());
                    }
                    // trim removes the padding spaces that writeConfig added to reach 10 chars.
                    highNames[i] = nameBuffer.toString().trim();
                }
                return;
            }
            // A store with no record yet gets the defaults, written as its first record.
            resetSettings(true);
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
            state = 20;
        }
    }

   /**
    * Encodes the same 167-byte layout that readConfig reads. With create, it adds a new record and
    * returns 0. Otherwise it overwrites the first enumerated record and returns its id. Without
    * any record and without create, it writes nothing and returns 0.
    */
   private static int writeConfig(boolean create) {
        try {
            RecordEnumeration enumeration = configStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement() || create) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(stream);
                output.writeByte(firstMainEntry);
                output.writeByte(soundOn);
                output.writeByte(hintShown);
                
                output.writeByte(bestLevel);
                output.writeByte(extraLevels);
                output.writeByte(extraFlag);
                
                output.writeByte(language);
                
                // Scores are padded with spaces to 6 chars and names to 10. A score up to 999999
                // fits in 6 chars, so every entry is 32 bytes.
                for (int i = 0; i < 5; i++) {
                    String number = String.valueOf(highScores[i]);
                    output.writeChars(number);
                    for (int j = number.length(); j < 6; j++) {
                        output.writeChar(' ');
                    }
                    output.writeChars(highNames[i]);
                    for (int j = highNames[i].length(); j < 10; j++) {
                        output.writeChar(' ');
                    }
                }
                byte[] data = stream.toByteArray();
                int recordId;
                // When not creating, the enumeration still sits on the record that was tested with
                // hasNextElement, so nextRecordId returns that record.
                if (!create) {
                    recordId = enumeration.nextRecordId();
                    configStore.setRecord(recordId, data, 0, data.length);
                } else {
                    recordId = 0;
                    configStore.addRecord(data, 0, data.length);
                }
                return recordId;
            }
        } catch (Exception e) {
            state = 20;
        }
        return 0;
    }

   /**
    * The game loop runs one step about every 65 ms (roughly 15 per second), each followed by a
    * synchronous repaint. It ends when exitRequested is set (the exit menu entry, or any key on an
    * error screen), and the MIDlet is then destroyed.
    */
   public final void run() {
        // Each step runs only for states handled below. Unknown states just repaint, and states 20
        // and 21 only wait for a key to exit.
        exitRequested = false;
        while (!exitRequested) {
            if (!GameMIDlet.paused) {
                long now = System.currentTimeMillis();
                // When a frame comes early, the loop sleeps the rest of the 65 ms and then checks
                // again. The step itself only runs after the full interval.
                if (65L > now - frameTime) {
                    sleepFrame(65L - (now - frameTime));
                } else 
                {
                    frameTime = now;
                    advanceAnim();
                    // Play. subState 0 takes input and runs physics, subState 1 is the descent and
                    // subState 2 the exit flight. Sheep and bulls update in all three.
                    if (state == 0) {
                        if (subState == 0) {
                            if (keyDown) {
                                // A press whose bit was already released lands here. The loop
                                // stops steering (no direction bit is set) and clears keyDown.
                                if (keyMask == 0) {
                                    moveUfo();
                                    clearInput();
                                } else if (keyMask != 512) {
                                    // Movement is ignored while the beam is on, so the UFO stays
                                    // over its target until the hook retracts.
                                    if ((keyMask & 0x1ff) > 0) {
                                        if (!beamOn) {
                                            moveUfo();
                                        }
                                    } else {
                                        // '#', -6, -7 and -11 open the pause menu. The UFO
                                        // position is saved first because help, reachable from the
                                        // pause menu, moves the UFO.
                                        if (keyMask != 2048 && keyMask != 32768 && keyMask != 16384 && keyMask != 524288) {
                                            if (keyMask != 0) {
                                                keyMask = 0;
                                            }
                                        } else {
                                            savedX = ufoX;
                                            savedY = ufoY;
                                            MenuPanel.setup(120, 307, 3, 1, soundOn, 0, language);
                                            setState((byte) 5);
                                            keyMask = 0;
                                        }
                                    }
                                } else {
                                    // Starting the beam zeroes the velocity, so the UFO drifts no
                                    // further while the hook extends.
                                    if (!beamOn) {
                                        beamOn = true;
                                        beamSpeed = 8;
                                        ufoVelX = 0;
                                        ufoVelY = 0;
                                    }
                                    keyMask = 0;
                                }
                            }
                            // Order matters here. The clamp adjusts velocity before the move. The
                            // catch tests use this frame's hook length. Hits come before the lost
                            // check, so the frame that takes the last energy starts the splash
                            // chain.
                            clampUfo();
                            moveUfoStep();
                            wiggleUfo();
                            if (beamOn) {
                                updateBeam();
                                checkSheepCatch();
                                checkBullCatch();
                            }
                            if (heartActive) {
                                checkHeartCatch();
                                moveHeart();
                            }
                            checkMissileHits();
                            // Completion is only checked while alive and outside bonus mode, so
                            // bonus mode never ends by catching sheep.
                            if (!levelLost) {
                                if (!bonusMode) {
                                    checkLevelComplete();
                                }
                            } else {
                                updateFlash();
                            }
                            updateMissiles();
                            // With the pre-increment, the combo stays visible for 19 frames from
                            // the frame it was set.
                            if (comboShown && ++comboTimer > 18) {
                                comboTimer = 0;
                                comboShown = false;
                            }
                            if (level == 3) {
                                updateBubbles();
                            }
                        } else if (subState == 1) {
                            moveUfoStep();
                            if (ufoY > 50) {
                                yDir = 0;
                                setSubState((byte) 0);
                                clearInput();
                            }
                        } else if (subState == 2) {
                            // Heading for the screen centre. Once the next step would cross x 120,
                            // the UFO switches to rising at 4 px per frame. Above y -62 it is off
                            // screen and the next stage starts.
                            if ((xDir == 2 && ufoX > 120 - ufoVelX) || (xDir == 1 && ufoX < 120 - ufoVelX)) {
                                ufoFrame = 0;
                                xDir = 0;
                                yDir = 1;
                                ufoVelY = -4;
                            } else if (ufoY < -62) {
                                yDir = 0;
                                nextStage();
                            }
                            moveUfoStep();
                            updateMissiles();
                            if (comboShown && ++comboTimer > 18) {
                                comboTimer = 0;
                                comboShown = false;
                            }
                            if (heartActive) {
                                checkHeartCatch();
                                moveHeart();
                            }
                        }
                        updateSheep();
                        updateBulls();
                    } else if (state == 13) {
                        boolean flyByDone;
                        switch (subState) {
                        case 0:
                            phaseStart = System.currentTimeMillis();
                            setSubState((byte) 1);
                            break;
                        case 1:
                            enterLevel();
                            setSubState((byte) 2);
                            break;
                        case 2:
                            if (1500L < System.currentTimeMillis() - phaseStart) {
                                setSubState((byte) 3);
                                // Stage 0 enters from the top going down, stages 1 and 3 from the
                                // left at y 160, and stage 2 from the right.
                                switch (stage) {
                                case 0:
                                    setUfoState((short) 120, (short) -ufoHalfH, (byte) 0, (short) 0, (short) 4);
                                    yDir = 2;
                                    ufoFrame = 0;
                                    break;
                                case 1:
                                case 3:
                                    setUfoState((short) -ufoHalfW, (short) 160, (byte) 0, (short) 4, (short) 0);
                                    xDir = 2;
                                    ufoFrame = 4;
                                    break;
                                case 2:
                                    setUfoState((short) (240 + ufoHalfW), (short) 160, (byte) 0, (short) -4, (short) 0);
                                    xDir = 1;
                                    ufoFrame = 5;
                                    break;
                                }
                                keyMask = 0;
                            }
                            break;
                        case 3:
                            flyByDone = false;
                            // Any key that is still set ends the preview early. A key that was
                            // already released only clears keyDown.
                            if (keyDown) {
                                if (keyMask == 0) {
                                    clearInput();
                                } else {
                                    flyByDone = true;
                                    keyMask = 0;
                                }
                            }
                            moveUfoStep();
                            switch (stage) {
                            case 0:
                                if (ufoY > 320 + ufoHalfH) {
                                    flyByDone = true;
                                }
                                break;
                            case 1:
                            case 3:
                                if (ufoX > 240 + ufoHalfW) {
                                    flyByDone = true;
                                }
                                break;
                            case 2:
                                if (ufoX < -ufoHalfW) {
                                    flyByDone = true;
                                }
                            }
                            // startLaunch puts the UFO above the centre for the descent, and play
                            // starts in subState 1.
                            if (flyByDone) {
                                startLaunch();
                                setState((byte) 0);
                            }
                        }
                    } else if (state == 1) {
                        long elapsed = System.currentTimeMillis() - stateTime;
                        // After 1.5 s a key advances; after 3 s the screen advances on its own.
                        // States 1, 2 and 30 chain the three logos.
                        if (keyDown && 1500L < elapsed || 3000L < elapsed) {
                            state++;
                            keyMask = 0;
                            stateTime = System.currentTimeMillis();
                        }
                    } else if (state == 2) {
                        long elapsed = System.currentTimeMillis() - stateTime;
                        if (keyDown && 1500L < elapsed || 3000L < elapsed) {
                            state = 30;
                            keyMask = 0;
                            stateTime = System.currentTimeMillis();
                        }
                    } else if (state == 30) {
                        long elapsed = System.currentTimeMillis() - stateTime;
                        if (keyDown && 1500L < elapsed || 3000L < elapsed) {
                            // The logos are dropped before the cover is loaded, so both are never
                            // held in memory together.
                            releaseLogos();
                            loadCover();
                            state = 3;
                            keyMask = 0;
                            subState = 0;
                            stateTime = System.currentTimeMillis();
                        }
                    } else if (state == 3) {
                        // Loads one resource per frame so the status bar can advance between
                        // loads. Step 10 returns false, which ends loading, starts the intro sound
                        // and moves to the main menu.
                        if (loadGameImage(subState)) {
                            StatusBar.advance((byte) 10);
                            subState++;
                        } else {
                            if (soundOn == 1) {
                                playSound((byte) 0);
                            }
                            subState = 0;
                            state++;
                        }
                    } else if (state == 4) {
                        if (keyDown) {
                            if (keyMask == 0) {
                                clearInput();
                            } else if (keyMask != 512) {
                                if (keyMask == 16 || keyMask == 32768) {
                                    MenuPanel.move(1, firstMainEntry);
                                } else if (keyMask == 32 || keyMask == 16384) {
                                    MenuPanel.move(0, firstMainEntry);
                                }
                            } else {
                                // Entry 0 is level select, 1 a new game from level 0, 2 options, 3
                                // scores, 4 help, 5 credits and 6 exit. The fourth argument of
                                // MenuPanel.setup is 2 wherever options open.
                                switch (MenuPanel.selected) {
                                case 0:
                                    stopSound();
                                    menuSelection = 0;
                                    setUfoState((short) 120, (short) 21, (byte) 0, (short) 0, (short) 0);
                                    setState((byte) 7);
                                    loadButtons();
                                    break;
                                case 1:
                                    stopSound();
                                    resetScoreAndLives();
                                    level = 0;
                                    stage = 0;
                                    setState((byte) 13);
                                    setSubState((byte) 0);
                                    break;
                                case 2:
                                    MenuPanel.setup(120, 307, 3, 2, soundOn, 0, language);
                                    setState((byte) 6);
                                    break;
                                case 3:
                                    setState((byte) 8);
                                    break;
                                case 4:
                                    setState((byte) 9);
                                    setSubState((byte) -1);
                                    break;
                                case 5:
                                    setState((byte) 10);
                                    break;
                                case 6:
                                    exitRequested = true;
                                }
                            }
                            keyMask = 0;
                        }
                    } else if (state == 5) {
                        if (keyDown) {
                            if (keyMask == 0) {
                                clearInput();
                            } else if (keyMask != 512) {
                                if (keyMask == 16 || keyMask == 32768) {
                                    MenuPanel.move(1, 0);
                                } else if (keyMask == 32 || keyMask == 16384) {
                                    MenuPanel.move(0, 0);
                                }
                            } else {
                                switch (MenuPanel.selected) {
                                case 0:
                                    // Help loads and releases its own meteor sheet, so resuming
                                    // always reloads the sheet for the current level, or level 0's
                                    // in bonus mode.
                                    releaseMeteor();
                                    if (bonusMode) {
                                        loadMeteor((byte) 0);
                                    } else {
                                        loadMeteor(level);
                                    }
                                    setUfoState(savedX, savedY, (byte) 0, (short) 0, (short) 0);
                                    setState((byte) 0);
                                    break;
                                case 1:
                                    MenuPanel.setup(120, 307, 3, 2, soundOn, 0, language);
                                    setState((byte) 6);
                                    break;
                                case 2:
                                    setState((byte) 9);
                                    setSubState((byte) -1);
                                    break;
                                case 3:
                                    setState((byte) 10);
                                    break;
                                case 4:
                                    bonusMode = false;
                                    MenuPanel.setup(120, 307, 3, 0, soundOn, firstMainEntry, language);
                                    setState((byte) 4);
                                }
                            }
                            keyMask = 0;
                        }
                    } else if (state == 6) {
                        if (keyDown) {
                            if (keyMask == 0) {
                                clearInput();
                            } else if (keyMask != 512) {
                                if (keyMask == 16 || keyMask == 32768) {
                                    MenuPanel.move(1, 0);
                                } else if (keyMask == 32 || keyMask == 16384) {
                                    MenuPanel.move(0, 0);
                                }
                            } else {
                                switch (MenuPanel.selected) {
                                case 0:
                                    toggleSound();
                                    break;
                                case 1:
                                    nextLanguage();
                                    break;
                                case 2:
                                    // After going back, the menu is rebuilt so its selection sits
                                    // on the options entry again: entry 2 in the main menu, entry
                                    // 1 in the pause menu.
                                    restoreState();
                                    if (state == 4) {
                                        MenuPanel.setup(120, 307, 3, 0, soundOn, 2, language);
                                        MenuPanel.selected = 2;
                                    } else if (state == 5) {
                                        MenuPanel.setup(120, 307, 3, 1, soundOn, 1, language);
                                        MenuPanel.selected = 1;
                                    }
                                }
                            }
                            keyMask = 0;
                        }
                    } else if (state == 7) {
                        wiggleUfo();
                        if (keyDown) {
                            if (keyMask == 0) {
                                clearInput();
                            } else if (keyMask != 512 && keyMask != 16384 && keyMask != 32) {
                                if (keyMask == 4) {
                                    // maxStage is the last selectable row: 4 normally, 5 once
                                    // extraLevels is 1.
                                    int maxStage = extraLevels == 1 ? 5 : 4;
                                    if (--menuSelection < 0) {
                                        menuSelection = (byte) maxStage;
                                    }
                                } else if (keyMask == 128) {
                                    int maxStage = extraLevels == 1 ? 5 : 4;
                                    if (++menuSelection == maxStage + 1) {
                                        menuSelection = 0;
                                    }
                                } else if (keyMask == 16 || keyMask == 524288 || keyMask == 32768) {
                                    setState((byte) 4);
                                    releaseButtons();
                                }
                            } else {
                                // Row 5 is the bonus level. A locked row only plays the refusal
                                // sound.
                                if (menuSelection <= 1 + bestLevel) {
                                    if (menuSelection == 5) {
                                        bonusMode = true;
                                    }
                                    releaseButtons();
                                    resetScoreAndLives();
                                    level = menuSelection;
                                    stage = 0;
                                    setState((byte) 13);
                                    setSubState((byte) 0);
                                } else 
                                if (soundOn == 1) {
                                    playSound((byte) 10);
                                }
                            }
                            keyMask = 0;
                        }
                    } else if (state == 8) {
                        if (scoreEntry) {
                            updateCursorBlink();
                        }
                        if (keyDown) {
                            if (keyMask == 0) {
                                clearInput();
                            } else if (scoreEntry) {
                                if (keyMask != 512) {
                                    if (keyMask == 16 || keyMask == 32768) {
                                        moveNameCursor(-1);
                                    } else if (keyMask == 32 || keyMask == 16384) {
                                        moveNameCursor(1);
                                    } else if (keyMask == 4) {
                                        changeLetter(1);
                                        saveScore();
                                    } else if (keyMask == 128) {
                                        changeLetter(6);
                                        saveScore();
                                    }
                                } else {
                                    // Confirming away from OK first jumps the cursor to OK.
                                    // Confirming on OK saves the record and ends entry.
                                    if (nameCursor == 10) {
                                        saveSettings();
                                        scoreEntry = false;
                                    } else {
                                        nameCursor = 10;
                                    }
                                }
                            } else {
                                // Leaving the table rebuilds the main menu with entry 3 (scores)
                                // selected.
                                MenuPanel.setup(120, 307, 3, 0, soundOn, firstMainEntry, language);
                                setState((byte) 4);
                                MenuPanel.selected = 3;
                            }
                            keyMask = 0;
                        }
                    } else if (state == 9) {
                        // First help frame. It shows page 0, parks the UFO at y 137 and loads the
                        // level 0 meteor sheet for page 4's picture.
                        if (subState == -1) {
                            subState++;
                            Dialog.setText(helpTexts[language][subState], (short) 47, (short) 45, (short) 10, (short) 146, (byte) 5);
                            setUfoState((short) 120, (short) 137, (byte) 0, (short) 0, (short) 0);
                            loadMeteor((byte) 0);
                            textTick = 0;
                        } else 
                        if (subState == 8) {
                            moveUfoStep();
                            wiggleUfo();
                            if (ufoY >= 320 + ufoHalfH) {
                                releaseMeteor();
                                subState = 0;
                                restoreState();
                            }
                        } else {
                            wiggleUfo();
                            if (keyDown) {
                                if (keyMask == 0) {
                                    clearInput();
                                } else if (keyMask == 16 || keyMask == 32768) {
                                    if (--subState < 0) {
                                        subState = 8;
                                        yDir = 2;
                                        ufoFrame = 0;
                                        setUfoState((short) 120, (short) 137, (byte) 0, (short) 0, (short) 4);
                                    } else {
                                        int offset = 0;
                                        // Pages 2 to 6 have a picture panel at the top, so their
                                        // text is drawn 15 px lower.
                                        if (subState >= 2 && subState <= 6) {
                                            offset = 15;
                                        }
                                        Dialog.setText(helpTexts[language][subState], (short) 47, (short) (45 + offset), (short) 10, (short) 146, (byte) 5);
                                        textTick = 0;
                                    }
                                } else if (keyMask == 32 || keyMask == 512 || keyMask == 16384) {
                                    // Going past page 7 plays the closing sound and starts the
                                    // closing animation. Going back before page 0 starts the same
                                    // animation without the sound.
                                    if (++subState > 7) {
                                        if (soundOn == 1) {
                                            playSound((byte) 8);
                                        }
                                        subState = 8;
                                        yDir = 2;
                                        ufoFrame = 0;
                                        setUfoState((short) 120, (short) 137, (byte) 0, (short) 0, (short) 4);
                                    } else {
                                        int offset = 0;
                                        if (subState >= 2 && subState <= 6) {
                                            offset = 15;
                                        }
                                        Dialog.setText(helpTexts[language][subState], (short) 47, (short) (45 + offset), (short) 10, (short) 146, (byte) 5);
                                        textTick = 0;
                                    }
                                }
                                keyMask = 0;
                            }
                            // textTick drives each page picture: 5 meteor frames on page 4, 30
                            // ticks of the energy bar on page 5, and 3 heart frames on page 6.
                            switch(subState) {
                                case 4:
                                    if (++textTick == 5) {
                                        textTick = 0;
                                    }
                                   break;
                                case 5:
                                    if (++textTick == 30) {
                                        textTick = 0;
                                    }
                                   break;
                                case 6:
                                    if (++textTick == 3) {
                                        textTick = 0;
                                    }
                                   break;
                            }
                        }
                    } else if (state == 10) {
                        if (keyDown) {
                            if (keyMask == 0) {
                                clearInput();
                            } else {
                                restoreState();
                                keyMask = 0;
                            }
                        }
                    } else if (state == 11) {
                        if (keyDown) {
                            if (keyMask == 0) {
                                clearInput();
                            } else {
                                releaseGameOver();
                                scoreRank = rankScore();
                                if (scoreRank != -1) {
                                    insertScore();
                                    setState((byte) 8);
                                } else {
                                    MenuPanel.setup(120, 307, 3, 0, soundOn, firstMainEntry, language);
                                    setState((byte) 4);
                                }
                            }
                            keyMask = 0;
                        }
                    } else if (state == 12) {
                        wiggleUfo();
                        updateSheep();
                        if (keyDown) {
                            if (keyMask == 0) {
                                clearInput();
                            } else {
                                releaseLevel5Image();
                                bonusMode = true;
                                stage = 0;
                                setState((byte) 13);
                                setSubState((byte) 0);
                            }
                            keyMask = 0;
                        }
                    } else if ((state == 20 || state == 21) && keyDown) {
                        exitRequested = true;
                    }
                    if (hidden) {
                        keyMask = 0;
                        hidden = false;
                    }
                    // serviceRepaints waits for paint to finish, so the next step doesn't move
                    // actors while they are being drawn.
                    repaint();
                    serviceRepaints();
                }
            }
        }
        GameMIDlet.instance.destroyApp(true);
    }

   /**
    * Resetting wiggleIndex starts the bob cycle from its baseline, so later wiggles stay balanced
    * around this y.
    */
   private static void setUfoState(short x, short y, byte frame, short velX, short velY) {
        ufoX = x;
        ufoY = y;
        ufoFrame = frame;
        wiggleIndex = 0;
        ufoVelX = velX;
        ufoVelY = velY;
    }

   /**
    * Turns the current key bits into directions, then nudges velocity one unit toward them.
    */
   private static void moveUfo() {
        updateUfoInput();
        updateUfoVelocity();
    }

   /**
    * Left wins over right when both are held, and up wins over down. For example '1' together with
    * '6' (2 | 0x20) gives xDir 1 and frame 5. Diagonal keys feed both axes: '9' (0x100) gives xDir
    * 2 and yDir 2.
    */
   private static void updateUfoInput() {
        if ((keyMask & 0x10) <= 0 && (keyMask & 2) <= 0 && (keyMask & 0x40) <= 0) {
            if ((keyMask & 0x20) <= 0 && (keyMask & 8) <= 0 && (keyMask & 0x100) <= 0) {
                xDir = 0;
                ufoFrame = 0;
            } else {
                xDir = 2;
                ufoFrame = 4;
            }
        } else {
            xDir = 1;
            ufoFrame = 5;
        }
        if ((keyMask & 4) <= 0 && (keyMask & 2) <= 0 && (keyMask & 8) <= 0) {
            if ((keyMask & 0x80) <= 0 && (keyMask & 0x40) <= 0 && (keyMask & 0x100) <= 0) {
                yDir = 0;
                return;
            } else {
                yDir = 2;
                return;
            }
        } else {
            yDir = 1;
            return;
        }
    }

   /**
    * An axis with direction 0 keeps its velocity here; moveUfoStep then slows it down.
    */
   private static void updateUfoVelocity() {
        if (xDir == 2) {
            ufoVelX = approach(ufoVelX, (short) 1);
        } else if (xDir == 1) {
            ufoVelX = approach(ufoVelX, (short) -1);
        }
        if (yDir == 2) {
            ufoVelY = approach(ufoVelY, (short) 1);
        } else 
        if (yDir == 1) {
            ufoVelY = approach(ufoVelY, (short) -1);
        }
    }

   /**
    * Moves current one unit toward ±6 and clamps anything beyond. For example, from -3 holding
    * right takes nine frames to reach 6, and 9 after a hit becomes 6 on the first press.
    */
   private static short approach(short current, short step) {
        if (step > 0) {
            if (current < 6) {
                current += step;
            } else if (current != 6) {
                current = 6;
            }
        } else if (current > -6) {
            current--;
        } else if (current != -6) {
            current = -6;
        }
        return current;
    }

   /**
    * Shrinks the magnitude by 1 and keeps the sign. Magnitudes of 1 or less become 0: 6 becomes 5
    * and -1 becomes 0.
    */
   private static short damp(short value) {
        short magnitude = (short) Math.abs(value);
        short result = magnitude <= 1 ? 0 : (short) (magnitude - 1);
        if (value < 0) {
            result *= -1;
        }
        return result;
    }

   /**
    * Edges are handled by pushing velocity back inward, not by setting the position. For example
    * ufoX -3 gets ufoVelX 4. The top pushes ufoY - ufoHalfH back to 0 the same way.
    */
   private static void clampUfo() {
        if (ufoX < 0) {
            ufoVelX = (short) (0 - ufoX + 1);
        }
        if (ufoX > 240) {
            ufoVelX = (short) (240 - ufoX - 1);
        }
        if (ufoY - ufoHalfH < 0) {
            ufoVelY = (short) (0 - (ufoY - ufoHalfH) + 1);
        }
        // The ground line is y 213. Moving down, the step shrinks as the gap closes: a gap of 10
        // gives a limit of 6, a gap of 1 gives 1. Because yDir becomes 0, the next move damps
        // instead of accelerating.
        if (ufoY + ufoHalfH + ufoVelY >= 213) {
            if (ufoVelY > 0) {
                short limit = 0;
                if (213 - (ufoY + ufoHalfH) == 0) {
                    limit = 0;
                } else if (213 - (ufoY + ufoHalfH) == 1) {
                    limit = 1;
                } else if (213 - (ufoY + ufoHalfH) > 1) {
                    limit = (short) ((213 - (ufoY + ufoHalfH) >> 1) + 1);
                }
                if (ufoVelY >= limit) {
                    ufoVelY = limit;
                } else {
                    ufoVelY >>= 1;
                }
            } else {
                ufoVelY = 0;
            }
            yDir = 0;
        }
    }

   // Los toros cargados ralentizan el OVNI; en diagonal avanza a 3/4
   private static void moveUfoStep() {
        // For example ufoVelX 6 with one bull carried moves 6 / 2 = 3 px in a straight line, and 6
        // * 3 / 4 / 2 = 2 px on a diagonal. Integer division means small velocities under heavy
        // loads can move 0 px.
        if (xDir == 0) {
            if (ufoVelX != 0) {
                ufoVelX = damp(ufoVelX);
                if (Bull.carriedCount > 0) {
                    ufoX += ufoVelX / (Bull.carriedCount << 1);
                } else {
                    ufoX += ufoVelX;
                }
            }
        } else if (xDir != 0 && yDir != 0) {
            if (Bull.carriedCount > 0) {
                ufoX += ufoVelX * 3 / 4 / (Bull.carriedCount << 1);
            } else {
                ufoX += ufoVelX * 3 / 4;
            }
        } else if (Bull.carriedCount > 0) {
            ufoX += ufoVelX / (Bull.carriedCount << 1);
        } else {
            ufoX += ufoVelX;
        }
        if (yDir == 0) {
            if (ufoVelY != 0) {
                ufoVelY = damp(ufoVelY);
                if (Bull.carriedCount > 0) {
                    ufoY += ufoVelY / (Bull.carriedCount << 1);
                } else {
                    ufoY += ufoVelY;
                }
            }
        } else if (xDir != 0 && yDir != 0) {
            if (Bull.carriedCount > 0) {
                ufoY += ufoVelY * 3 / 4 / (Bull.carriedCount << 1);
            } else {
                ufoY += ufoVelY * 3 / 4;
            }
        } else if (Bull.carriedCount > 0) {
            ufoY += ufoVelY / (Bull.carriedCount << 1);
        } else {
            ufoY += ufoVelY;
        }
    }

   /**
    * Idle, every 100 ms it advances frames 0 to 3 and one bob step. Once moving, it applies the
    * remaining bob steps at once, so the UFO gets back to its baseline y.
    */
   private static void wiggleUfo() {
        if (System.currentTimeMillis() - animTime > 100L) {
            animTime = System.currentTimeMillis();
            if (ufoVelX == 0 && ufoVelY == 0 && !keyDown) {
                if (++ufoFrame >= 4) {
                    ufoFrame = 0;
                }
                ufoY += wiggleTable[wiggleIndex];
                if (++wiggleIndex >= 8) {
                    wiggleIndex = 0;
                }
            } else if (wiggleIndex != 0) {
                do {
                    ufoY += wiggleTable[wiggleIndex++];
                } while (wiggleIndex < 8);
                wiggleIndex = 0;
            }
        }
    }

   /**
    * Clears input directions and speed before a hit applies its knockback.
    */
   private static void stopUfo() {
        xDir = 0;
        yDir = 0;
        ufoVelX = 0;
        ufoVelY = 0;
    }

   /**
    * A sheep is caught when its top edge is within ±10 px of the hook tip (ufoY + beamLength). Its
    * centre, or its centre ± sheepSpread, must also lie strictly within catchHalfW (7 px) of ufoX.
    */
   private static void checkSheepCatch() {
        int length = sheep.length;
        for (int i = 0; i < length; i++) {
            if (!sheep[i].grabbed && 
                    ((sheep[i].x > ufoX - catchHalfW && sheep[i].x < ufoX + catchHalfW && sheep[i].y - sheepHalfH > ufoY + beamLength - 11 && sheep[i].y - sheepHalfH < ufoY + beamLength + 11) || 
                     (sheep[i].x - sheepSpread > ufoX - catchHalfW && sheep[i].x - sheepSpread < ufoX + catchHalfW && sheep[i].y - sheepHalfH > ufoY + beamLength - 11 && sheep[i].y - sheepHalfH < ufoY + beamLength + 11) || 
                     (sheep[i].x + sheepSpread > ufoX - catchHalfW && sheep[i].x + sheepSpread < ufoX + catchHalfW && sheep[i].y - sheepHalfH > ufoY + beamLength - 11 && sheep[i].y - sheepHalfH < ufoY + beamLength + 11))) {
                // This must run before grabbed is set. While the sheep still counts as free,
                // moveTargetToEnd always finds a destination slot at or after the sheep's own
                // slot.
                moveTargetToEnd((byte) 0, i);
                sheep[i].grabbed = true;
                sheep[i].frame = 0;
                sheep[i].x = ufoX;
                Sheep.liftingCount++;
            }
        }
    }

   /**
    * Walking sheep follow timed walk orders and turn at the edges. A grabbed sheep rides the hook
    * tip until the retracting beam is about to finish, then counts as abducted. Multi-catch
    * bonuses are applied after the loop.
    */
   private void updateSheep() {
        int length = sheep.length;
        caughtCount = 0;
        for (int i = 0; i < length; i++) {
            if (!sheep[i].abducted) {
                if (!sheep[i].grabbed) {
                    // When the wait runs out, a new kind and wait are rolled. The wait is 0 to
                    // 4999 ms, plus 100 ms (20% chance) or 500 ms, plus 1000 ms unless a roll
                    // below 4 * stage percent succeeds. Stage 3 divides the total by 4.
                    if (System.currentTimeMillis() - sheep[i].turnTime >= sheep[i].waitTime) {
                        long total = randomLong(5000L) + (randomPercent() < 20 ? 100 : 500) + (randomPercent() < 4 * stage ? 0 : 1000);
                        long wait = stage != 3 ? total : total >> 2;
                        sheep[i].walk(rollSheepKind(), wait);
                    } else if (sheep[i].x < sheepHalfW) {
                        sheep[i].x += sheep[i].speed;
                        long total = randomLong(5000L) + (randomPercent() < 20 ? 100 : 500) + (randomPercent() < 4 * stage ? 0 : 1000);
                        byte kind;
                        while ((kind = rollSheepKind()) == 0) {}
                        long wait = stage != 3 ? total : total >> 2;
                        sheep[i].walk(kind, wait);
                    } else if (sheep[i].x > 240 - sheepHalfW) {
                        sheep[i].x -= sheep[i].speed;
                        long total = randomLong(5000L) + (randomPercent() < 20 ? 100 : 500) + (randomPercent() < 4 * stage ? 0 : 1000);
                        byte kind;
                        while ((kind = rollSheepKind()) == 1) {}
                        long wait = stage != 3 ? total : total >> 2;
                        sheep[i].walk(kind, wait);
                    } else {
                        // Direction 0 walks left and direction 1 walks right, unless trySheepTurn
                        // makes the sheep reverse next to the beam.
                        if (sheep[i].direction == 0) {
                            if (trySheepTurn(i, (byte) 0)) {
                                sheep[i].direction = 1;
                            } else {
                                sheep[i].x -= sheep[i].speed;
                            }
                        } else if (sheep[i].direction == 1) {
                            if (trySheepTurn(i, (byte) 1)) {
                                sheep[i].direction = 0;
                            } else {
                                sheep[i].x += sheep[i].speed;
                            }
                        }
                        sheep[i].animate();
                    }
                } else {
                    if (sheep[i].direction != 3) {
                        sheep[i].direction = 3;
                    }
                    // The sheep counts as abducted on the frame when the retracting hook would
                    // reach 14 or less. For example, with beamLength 20 and beamSpeed -8, 20 - 8 =
                    // 12. An extending beam (speed +8) never triggers this.
                    if (beamLength + beamSpeed <= 14) {
                        sheep[i].abducted = true;
                        Sheep.abductedCount++;
                        Sheep.liftingCount--;
                        caughtCount++;
                        addScore(10);
                        // In bonus mode an abducted sheep comes back from a random side, just off
                        // screen at x -36 or 276.
                        if (bonusMode) {
                            int spawnX = randomBit() == 0 ? -36 : 276;
                            sheep[i].respawn(spawnX);
                        }
                    } else {
                        sheep[i].y = ufoY + beamLength + sheepHalfH;
                        sheep[i].x = ufoX;
                    }
                }
            }
        }
        // Two or more at once: each sheep scores 90 on top of its 10, so three give 30 + 270 =
        // 300. Three or more launch the heart: once per level in normal play, and every time in
        // bonus mode.
        if (caughtCount > 1) {
            if (soundOn == 1) {
                playSound((byte) 6);
            }
            if (caughtCount >= 3 && !heartLaunched) {
                if (!bonusMode) {
                    heartLaunched = true;
                }
                heartActive = true;
                startHeart();
            }
            comboShown = true;
            comboTimer = 0;
            lastCaught = caughtCount;
            addScore(caughtCount * 100 - caughtCount * 10);
        } else 
        if (caughtCount == 1) {
            if (soundOn == 1) {
                playSound((byte) 4);
            }
        }
    }

   private static void spawnSheep(int count) {
        spawnSheep(count, true);
    }

   /**
    * Replaces the whole array. With useBand false the sheep walk lower (y 253 to 308), the band
    * used for the win scene. Speed grows with progress: 2 + (level * 4 + stage) / 8, for example
    * level 2 stage 3 gives 2 + 11 / 8 = 3.
    */
   private static void spawnSheep(int count, boolean useBand) {
        sheep = new Sheep[count];
        for (int i = 0; i < count; i++) {
            byte kind = rollSheepKind();
            long base = randomLong(5000L);
            long total = (kind == 2 ? base >> 1 : base) + (randomPercent() < 20 ? 100 : 500);
            long wait = total + (randomPercent() < 4 * stage ? 0 : 1000);
            long adjusted = stage != 3 ? wait : wait >> 2;
            int minY, maxY;
            if (!useBand) {
                minY = 252;
                maxY = 308;
            } else {
                minY = sheepMinY;
                maxY = sheepMaxY;
            }
            sheep[i] = new Sheep(randomShort(sheepMinX, sheepMaxX), randomShort(minY, maxY), rollSheepKind(), adjusted, 2 + (level * 4 + stage) / 8);
        }
    }

   /**
    * 45% kind 0, 45% kind 1 and 10% kind 2.
    */
   private static byte rollSheepKind() {
        int roll = randomPercent();
        if (roll < 45) {
            return 0;
        }
        if (roll < 90) {
            return 1;
        }
        return 2;
    }

   /**
    * Returns true when the sheep is walking toward the hook, is 8 to 19 px from ufoX on the side
    * it comes from, and has its top above the hook tip. The chance is (stage + level * 4) * 5
    * percent: level 1 stage 2 gives 30%, and level 5 always turns. The test runs only once, until
    * dodgeChecked is cleared.
    */
   private static boolean trySheepTurn(int i, byte direction) {
        if (!sheep[i].dodgeChecked) {
            if (direction == 1) {
                if (sheep[i].x < ufoX - catchHalfW && sheep[i].x > ufoX - 20 && sheep[i].y - sheepHalfH < ufoY + beamLength) {
                    sheep[i].dodgeChecked = true;
                    if (randomPercent() < (stage + level * 4) * 5) {
                        return true;
                    }
                    return false; 
                }
                return false;
            } else 
            if (direction == 0) {
                if (sheep[i].x > ufoX + catchHalfW && sheep[i].x < ufoX + 20 && sheep[i].y - sheepHalfH < ufoY + beamLength) {
                    sheep[i].dodgeChecked = true;
                    if (randomPercent() < (stage + level * 4) * 5) {
                        return true;
                    }
                    return false; 
                }
                return false;
            }
        }
        return false;
    }

   /**
    * Uses the same window as sheep, with bull sizes. A caught bull adds to carriedCount, which
    * slows every UFO move until it drops, and it is stamped so it can be carried for at most 10 s.
    */
   private void checkBullCatch() {
        int length = bulls.length;
        for (int i = 0; i < length; i++) {
            if (!bulls[i].grabbed && (((bulls[i].x > ufoX - catchHalfW && bulls[i].x < ufoX + catchHalfW && bulls[i].y - bullHalfH > ufoY + beamLength - 11 && bulls[i].y - bullHalfH < ufoY + beamLength + 11) || 
                                 (bulls[i].x - bullSpread > ufoX - catchHalfW && bulls[i].x - bullSpread < ufoX + catchHalfW && bulls[i].y - bullHalfH > ufoY + beamLength - 11 && bulls[i].y - bullHalfH < ufoY + beamLength + 11) || 
                                 (bulls[i].x + bullSpread > ufoX - catchHalfW && bulls[i].x + bullSpread < ufoX + catchHalfW && bulls[i].y - bullHalfH > ufoY + beamLength - 11 && bulls[i].y - bullHalfH < ufoY + beamLength + 11)))) {
                if (soundOn == 1) {
                    playSound((byte) 9);
                }
                moveTargetToEnd((byte) 1, i);
                bulls[i].grabbed = true;
                bulls[i].frame = 0;
                bulls[i].x = ufoX;
                bulls[i].grabTime = System.currentTimeMillis();
                Bull.carriedCount++;
            }
        }
    }

   /**
    * A free bull walks like a sheep, using 0 to 2999 ms waits. A carried bull rides the hook 2 px
    * right of ufoX until 10 s pass. A dropped bull falls 6 px per frame and is marked gone once it
    * is below the screen.
    */
   private static void updateBulls() {
        int length = bulls.length;
        for (int i = 0; i < length; i++) {
            if (!bulls[i].gone) {
                if (!bulls[i].grabbed) {
                    if (System.currentTimeMillis() - bulls[i].turnTime >= bulls[i].waitTime) {
                        long delay = randomLong(3000L);
                        long extra = randomPercent() < 4 * stage ? 0 : 1000;
                        bulls[i].walk(rollBullKind(), delay + extra);
                    } else if (bulls[i].x < bullHalfW) {
                        bulls[i].x += bulls[i].speed;
                        long delay = randomLong(3000L);
                        long extra = randomPercent() < 4 * stage ? 0 : 1000;
                        bulls[i].walk((byte) 1, delay + extra);
                    } else if (bulls[i].x > 240 - bullHalfW) {
                        bulls[i].x -= bulls[i].speed;
                        long delay = randomLong(3000L);
                        long extra = randomPercent() < 4 * stage ? 0 : 1000;
                        bulls[i].walk((byte) 0, delay + extra);
                    } else if (bulls[i].direction == 0) {
                        bulls[i].x -= bulls[i].speed;
                    } else if (bulls[i].direction == 1) {
                        bulls[i].x += bulls[i].speed;
                    }
                } else if (!bulls[i].dropped) {
                    if (bulls[i].direction != 2) {
                        bulls[i].direction = 2;
                    }
                    bulls[i].y = ufoY + beamLength + bullHalfH;
                    bulls[i].x = ufoX + 2;
                    if (System.currentTimeMillis() - bulls[i].grabTime >= 10000L) {
                        bulls[i].dropped = true;
                        Bull.droppedCount++;
                        Bull.carriedCount--;
                    }
                } else {
                    bulls[i].y += 6;
                    if (bulls[i].y > 320 + bullHalfH) {
                        bulls[i].gone = true;
                        Bull.droppedCount++;
                        // In bonus mode a fallen bull comes back from a random side, at x -44 or
                        // 284.
                        if (bonusMode) {
                            int spawnX = randomBit() == 0 ? -44 : 284;
                            bulls[i].respawn(spawnX);
                        }
                    }
                }
                bulls[i].animate();
            }
        }
    }

   /**
    * Same placement band and speed formula as the sheep on the field. Each bull gets a wait of 0
    * to 2999 ms, plus 1000 ms unless a roll below 4 * stage percent succeeds.
    */
   private static void spawnBulls(int count) {
        bulls = new Bull[count];
        for (int i = 0; i < count; i++) {
            rollBullKind();
            long delay = randomLong(3000L);
            long extra = randomPercent() < 4 * stage ? 0 : 1000;
            bulls[i] = new Bull(randomShort(sheepMinX, sheepMaxX), randomShort(sheepMinY, sheepMaxY), rollBullKind(), delay + extra, 2 + (level * 4 + stage) / 8);
        }
    }

   /**
    * An even 50% split between kind 0 and kind 1.
    */
   private static byte rollBullKind() {
        if (randomPercent() < 50) {
            return 0;
        }
        return 1;
    }

   /**
    * Drops every carried bull at the start of the exit flight, so carriedCount falls back to 0 and
    * the climb runs at full speed.
    */
   private static void releaseBulls() {
        int length = bulls.length;
        for (int i = 0; i < length; i++) {
            if (bulls[i].grabbed && !bulls[i].dropped) {
                bulls[i].dropped = true;
                Bull.droppedCount++;
                Bull.carriedCount--;
            }
        }
    }

   // Ordena ovejas y toros por su coordenada y para dibujarlos
   private static void buildTargetOrder() {
        int total = bulls.length + sheep.length;
        targetOrder = new byte[total][2];
        // Every slot is filled with -1 first, because isTargeted scans all slots, and stale pairs
        // would hide actors from the sort.
        clearTargets(total);
        int bestY = 1000;
        int bestKind = -1;
        byte bestIndex = -1;
        int j;
        // Selection sort: each pass takes the unplaced actor with the smallest y. Actors higher on
        // screen are drawn first, and lower ones overlap them. Ties go to the actor found first,
        // sheep before bulls.
        for (int slot = 0; slot < total; slot++) {
            for (j = 0; j < sheep.length; j++) {
                if (sheep[j].y < bestY && !isTargeted(total, (byte) 0, (byte) j)) {
                    bestY = sheep[j].y;
                    bestKind = 0;
                    bestIndex = (byte) j;
                }
            }
            for (j = 0; j < bulls.length; j++) {
                if (bulls[j].y < bestY && !isTargeted(total, (byte) 1, (byte) j)) {
                    bestY = bulls[j].y;
                    bestKind = 1;
                    bestIndex = (byte) j;
                }
            }
            targetOrder[slot][0] = (byte) bestKind;
            targetOrder[slot][1] = bestIndex;
            bestY = 1000;
        }
    }

   /**
    * Moves one pair to the last slot that still holds a free actor and shifts the pairs in between
    * up by one. For example [S0, S1, B0, S2] with S1 caught becomes [S0, B0, S2, S1]. For a bull,
    * any sheep slot counts as a destination, so carried bulls stay after everything else.
    */
   private static void moveTargetToEnd(byte kind, int index) {
        int count = sheep.length + bulls.length;
        int from = 0;
        int j;
        int p;
        byte savedKind = 0;
        byte savedIndex = 0;
        for (j = 0; j < count; j++) {
            if (targetOrder[j][0] == kind && targetOrder[j][1] == index) {
                from = j;
                savedKind = targetOrder[j][0];
                savedIndex = targetOrder[j][1];
                break;
            }
        }
        int to = 0;
        p = count - 1;
        while (p >= 0) {
            if (kind == 1) {
                if (targetOrder[p][0] == 0 || (targetOrder[p][0] == 1 && !bulls[targetOrder[p][1]].grabbed)) {
                    to = p;
                    break;
                }
            } else if ((targetOrder[p][0] == 0 && !sheep[targetOrder[p][1]].grabbed) || (targetOrder[p][0] == 1 && !bulls[targetOrder[p][1]].grabbed)) {
                to = p;
                break;
            }
            p--;
        }
        for (p = from; p < to; p++) {
            targetOrder[p][0] = targetOrder[p + 1][0];
            targetOrder[p][1] = targetOrder[p + 1][1];
        }
        targetOrder[to][0] = savedKind;
        targetOrder[to][1] = savedIndex;
    }

   /**
    * Linear scan over the first count slots, matching both kind and index.
    */
   private static boolean isTargeted(int count, byte kind, byte index) {
        for (int k = 0; k < count; k++) {
            if (targetOrder[k][0] == kind && targetOrder[k][1] == index) {
                return true;
            }
        }
        return false;
    }

   /**
    * -1 can never match a real kind or index, so cleared slots never satisfy isTargeted.
    */
   private static void clearTargets(int count) {
        for (int i = 0; i < count; i++) {
            targetOrder[i][0] = -1;
            targetOrder[i][1] = -1;
        }
    }

   /**
    * A waiting missile launches once its delay passes during play, and only while fewer missiles
    * are active than the stage's fourth levelParams value. Otherwise it retries 250 ms later. Once
    * steps reaches 0, the missile plays its splash or is replaced.
    */
   private static void updateMissiles() {
        int length = missiles.length;
        for (int i = 0; i < length; i++) {
            if (!missiles[i].active) {
                // Only subState 0 launches missiles, so none start during the descent or the exit
                // flight.
                if (subState == 0 && System.currentTimeMillis() - missiles[i].spawnTime >= missiles[i].delay) {
                    int active = 0;
                    for (int other = 0; other < length; other++) {
                        if (missiles[other].active) {
                            active++;
                        }
                    }
                    if (active < levelParams[stage + level * 4][3]) {
                        missiles[i].active = true;
                    } else {
                        missiles[i].delay += 250L;
                    }
                }
            } else if (missiles[i].steps != 0) {
                // Lógica de movimiento según el nivel
                int stepX, stepY, dirY;
                switch (level) {
                case 0:
                case 2:
                case 5:
                    // Each step covers the remaining distance divided by the steps left, so the
                    // missile lands on target after the last step. When that truncates to 0, a 1
                    // px step is added every periodX + 1 frames.
                    stepX = (missiles[i].targetX - missiles[i].x) / missiles[i].steps;
                    if (stepX == 0) {
                        missiles[i].counterX++;
                        if (missiles[i].counterX > missiles[i].periodX) {
                            missiles[i].counterX = 0;
                            stepX = 1;
                        }
                    }
                    missiles[i].x += stepX;
                    stepY = (missiles[i].targetY - missiles[i].y) / missiles[i].steps;
                    if (stepY == 0) {
                        missiles[i].counterY++;
                        if (missiles[i].counterY > missiles[i].periodY) {
                            missiles[i].counterY = 0;
                            stepY = 1;
                        }
                    }
                    missiles[i].y += stepY;
                    missiles[i].animate();
                    missiles[i].steps--;
                   break;
                case 1:
                    stepX = (missiles[i].targetX - missiles[i].x) / missiles[i].steps;
                    if (stepX == 0) {
                        missiles[i].counterX++;
                        if (missiles[i].counterX > missiles[i].periodX) {
                            missiles[i].counterX = 0;
                            stepX = 1;
                        }
                    }
                    missiles[i].x += stepX;
                    // Levels 1 and 3 replace the y path with a wave. counterY runs for 8 frames
                    // (12 on level 3), moving 1 px per frame, then resets, and periodY picks the
                    // opposite direction for the next run.
                    if (missiles[i].counterY < 0) {
                        dirY = -1;
                        missiles[i].counterY--;
                        if (missiles[i].counterY < -8) {
                            missiles[i].counterY = 0;
                            missiles[i].periodY = 1;
                        }
                    } else if (missiles[i].counterY > 0) {
                        dirY = 1;
                        missiles[i].counterY++;
                        if (missiles[i].counterY > 8) {
                            missiles[i].counterY = 0;
                            missiles[i].periodY = -1;
                        }
                    } else {
                        dirY = 0;
                        if (missiles[i].periodY == -1) {
                            missiles[i].counterY = -1;
                        } else {
                            missiles[i].counterY = 1;
                        }
                    }
                    missiles[i].y += dirY;
                    randomMod(1);
                    missiles[i].animate();
                    missiles[i].steps--;
                   break;
                case 3:
                    stepX = (missiles[i].targetX - missiles[i].x) / missiles[i].steps;
                    if (stepX == 0) {
                        missiles[i].counterX++;
                        if (missiles[i].counterX > missiles[i].periodX) {
                            missiles[i].counterX = 0;
                            stepX = 1;
                        }
                    }
                    missiles[i].x += stepX;
                    if (missiles[i].counterY < 0) {
                        dirY = -1;
                        missiles[i].counterY--;
                        if (missiles[i].counterY < -12) {
                            missiles[i].counterY = 0;
                            missiles[i].periodY = 1;
                        }
                    } else if (missiles[i].counterY > 0) {
                        dirY = 1;
                        missiles[i].counterY++;
                        if (missiles[i].counterY > 12) {
                            missiles[i].counterY = 0;
                            missiles[i].periodY = -1;
                        }
                    } else {
                        dirY = 0;
                        if (missiles[i].periodY == -1) {
                            missiles[i].counterY = -1;
                        } else {
                            missiles[i].counterY = 1;
                        }
                    }
                    missiles[i].y += dirY;
                    missiles[i].animate();
                    missiles[i].steps--;
                   break;
                case 4:
                    stepX = (missiles[i].targetX - missiles[i].x) / missiles[i].steps;
                    if (stepX == 0) {
                        missiles[i].counterX++;
                        if (missiles[i].counterX > missiles[i].periodX) {
                            missiles[i].counterX = 0;
                            stepX = 1;
                        }
                    }
                    missiles[i].x += stepX;
                    stepY = (missiles[i].targetY - missiles[i].y) / missiles[i].steps;
                    if (stepY == 0) {
                        missiles[i].counterY++;
                        if (missiles[i].counterY > missiles[i].periodY) {
                            missiles[i].counterY = 0;
                            stepY = 1;
                        }
                    }
                    missiles[i].y += stepY;
                    missiles[i].animate();
                    missiles[i].steps--;
                }
            } else if (missiles[i].splash == 0 || missiles[i].splash == 14) {
                if (!levelLost) {
                    missiles[i] = newMissile();
                }
            } else {
                missiles[i].advanceSplash();
            }
        }
    }

   /**
    * Tests each corner of a missile's box strictly inside the UFO box. The corner found decides
    * the push direction and the splash position. Missiles that are off screen or not moving (steps
    * 0) are skipped.
    */
   private void checkMissileHits() {
        int length = missiles.length;
        int ufoRight = ufoX + ufoHalfW;
        int ufoBottom = ufoY + ufoHalfH;
        int ufoLeft = ufoX - ufoHalfW;
        int ufoTop = ufoY - ufoHalfH + 1;
        int hit = 0;
        for (int i = 0; i < length; i++) {
            int mRight = missiles[i].x + Missile.halfWidth - 1;
            int mBottom = missiles[i].y + Missile.halfHeight - 1;
            int mLeft = missiles[i].x - Missile.halfWidth + 1;
            int mTop = missiles[i].y - Missile.halfHeight + 1;
            if (mRight + 1 > 0 && mLeft - 1 < 240 && missiles[i].steps != 0) {
                // A hit by the missile's right-side corners means it came from the left, so
                // hitMissile pushes the UFO right with +9. Left-side corners push it left with -9.
                if (mRight > ufoLeft && mRight < ufoRight && mBottom > ufoTop && mBottom < ufoBottom) {
                    hit = 1;
                    hitMissile(i, (byte) 0, (byte) 3);
                } else if (mRight > ufoLeft && mRight < ufoRight && mTop > ufoTop && mTop < ufoBottom) {
                    hit = 1;
                    hitMissile(i, (byte) 0, (byte) 1);
                } else if (mLeft > ufoLeft && mLeft < ufoRight && mTop > ufoTop && mTop < ufoBottom) {
                    hit = 1;
                    hitMissile(i, (byte) 1, (byte) 0);
                } else if (mLeft > ufoLeft && mLeft < ufoRight && mBottom > ufoTop && mBottom < ufoBottom) {
                    hit = 1;
                    hitMissile(i, (byte) 1, (byte) 2);
                }
            }
        }
        if (hit != 0) {
            // The hit that brings lives to 0 loses the level: all missiles burst, the heart
            // leaves, and the splash sequence starts.
            if (lives == 0) {
                levelLost = true;
                deactivateMissiles();
                heartActive = false;
                if (soundOn == 1) {
                    playSound((byte) 2);
                }
            } else if (soundOn == 1) {
                playSound((byte) 5);
            }
        }
    }

   /**
    * Zeroes input motion, bursts the missile at the given corner, and applies a ±9 knockback that
    * damp wears down by 1 px per frame. lives never drops below 0.
    */
   private static void hitMissile(int index, byte dirX, byte edge) {
        stopUfo();
        setMissileState(index, edge);
        ufoVelX = dirX == 0 ? (short) 9 : (short) -9;
        if (--lives < 0) {
            lives = 0;
        }
    }

   private static void spawnMissiles(int count) {
        missiles = new Missile[count];
        for (int i = 0; i < count; i++) {
            missiles[i] = newMissile();
        }
    }

   /**
    * Picks a side at random and gives the missile a start point just off one edge, a far point
    * just off the other, two random y values (the first 1 to 160, plus 20 on levels 1 and 3, and
    * the second 41 to 200 px beyond it), 45 to 89 for its fifth argument, and a random delay.
    */
   private static Missile newMissile() {
        int startX = 0 - Missile.halfWidth;
        int lane = randomShort(0, 160);
        switch (level) {
        case 1:
        case 3:
            lane += 20;
           break;
        }
        int endX = 240 + Missile.halfWidth;
        short startY = randomShort(lane + 40, lane + 40 + 160);
        // The maximum delay drops 50 ms per stage index. For example level 2 stage 1 is index 9,
        // which gives 4550 ms, so the delay is 0 to 4549 ms.
        int delay = 5000 - (level * 4 + stage) * 50;
        if (randomBit() == 0) {
            return new Missile(startX, lane, endX, startY, randomInRange(45, 90), randomLong(delay), (byte) 0);
        }
        return new Missile(endX, lane, startX, startY, randomInRange(45, 90), randomLong(delay), (byte) 1);
    }

   /**
    * Bursts every missile with edge 4, used at the exit flight and when the level is lost.
    */
   private static void deactivateMissiles() {
        int length = missiles.length;
        for (int i = 0; i < length; i++) {
            setMissileState(i, (byte) 4);
        }
    }

   /**
    * Setting steps to 0 stops movement and hit tests; explode then starts the splash sequence.
    */
   private static void setMissileState(int index, byte edge) {
        missiles[index].steps = 0;
        missiles[index].explode(edge);
    }

   /**
    * Extends 8 px per frame from 14 to 100 (clamped), pauses one frame at 100 while the speed
    * flips, then retracts to 14 (clamped). The next frame turns the beam off. That is about 22
    * frames for a full cycle.
    */
   private static void updateBeam() {
        if (beamSpeed > 0) {
            if (beamLength == 100) {
                beamSpeed = -8;
            } else {
                beamLength += beamSpeed;
                if (beamLength >= 100) {
                    beamLength = 100;
                }
            }
        } else if (beamLength == 14) {
            beamSpeed = 0;
            beamOn = false;
        } else {
            beamLength += beamSpeed;
            if (beamLength <= 14) {
                beamLength = 14;
            }
        }
    }

   /**
    * Caught when any corner of the heart box (±heartBoxHalfW, ±heartBoxHalfH around heartX,
    * heartY) lies strictly inside the UFO box. Gives 2 energy, up to the 5 the bar can show.
    */
   private void checkHeartCatch() {
        if ((heartX + heartBoxHalfW > ufoX - ufoHalfW && heartX + heartBoxHalfW < ufoX + ufoHalfW && heartY + heartBoxHalfH > ufoY - ufoHalfH && heartY + heartBoxHalfH < ufoY + ufoHalfH) || 
            (heartX + heartBoxHalfW > ufoX - ufoHalfW && heartX + heartBoxHalfW < ufoX + ufoHalfW && heartY - heartBoxHalfH > ufoY - ufoHalfH && heartY - heartBoxHalfH < ufoY + ufoHalfH) || 
            (heartX - heartBoxHalfW > ufoX - ufoHalfW && heartX - heartBoxHalfW < ufoX + ufoHalfW && heartY + heartBoxHalfH > ufoY - ufoHalfH && heartY + heartBoxHalfH < ufoY + ufoHalfH) || 
            (heartX - heartBoxHalfW > ufoX - ufoHalfW && heartX - heartBoxHalfW < ufoX + ufoHalfW && heartY - heartBoxHalfH > ufoY - ufoHalfH && heartY - heartBoxHalfH < ufoY + ufoHalfH)) {
            if (soundOn == 1) {
                playSound((byte) 7);
            }
            heartActive = false;
            lives = lives + 2 > 5 ? (short) 5 : (short) (lives + 2);
        }
    }

   /**
    * Moves 2 px per frame and deactivates once fully past the edge it is heading for.
    */
   private static void moveHeart() {
        heartX += heartVelX;
        if (heartVelX > 0) {
            if (heartX > 240 + heartHalfW) {
                heartActive = false;
            }
        } else if (heartX < -heartHalfW) {
            heartActive = false;
        }
        animateHeart();
    }

   /**
    * Advances the 8-step cycle every 100 ms, independent of frame rate.
    */
   private static void animateHeart() {
        if (System.currentTimeMillis() - heartAnimTime > 100L) {
            heartAnimTime = System.currentTimeMillis();
            if (++heartAnim == 8) {
                heartAnim = 0;
            }
        }
    }

   /**
    * Starts just off a random side and crosses toward the other at y 20.
    */
   private static void startHeart() {
        if (randomBit() == 0) {
            heartX = (short) (240 + heartHalfW);
            heartVelX = -2;
        } else {
            heartX = (short) -heartHalfW;
            heartVelX = 2;
        }
        heartY = 20;
    }

   /**
    * Clamps at 999999, the largest value that fits the six-character score field in the record.
    */
   private static void addScore(int points) {
        score += points;
        if (score > 999999) {
            score = 999999;
        }
    }

   /**
    * Runs every play frame. sheep.length <= abductedCount means every sheep on the field is gone.
    */
   private static void checkLevelComplete() {
        if (lives != 0 && sheep.length <= Sheep.abductedCount) {
            startExitFlight();
        }
    }

   /**
    * Slot k starts three frames after slot k - 1, because reaching 8 starts the next slot in the
    * same pass. Each slot runs 7 frames. Slot 4 ends about 19 frames after the start and switches
    * to game over. Slots after flashIndex are skipped.
    */
   private static void updateFlash() {
        if (flashIndex == -1) {
            flashIndex++;
        }
        for (int i = 0; i < 5; i++) {
            if (i > flashIndex) {
                return;
            }
            if (flashStates[i] == -1) {
                flashStates[i] = 0;
            }
            flashStates[i] += 2;
            if (flashStates[i] == 8) {
                if (++flashIndex < 5) {
                    flashStates[i + 1] = 0;
                }
            } else 
            if (flashStates[i] == 14) {
                flashStates[i] = -1;
                if (i == 4) {
                    System.gc();
                    flashIndex = -1;
                    loadGameOver();
                    setState((byte) 11);
                    bonusMode = false;
                }
            }
        }
    }

   /**
    * Steers toward the screen centre from whichever side the UFO is on. It also stops the bubble
    * run, drops carried bulls and bursts the missiles, so nothing can hit the UFO during the
    * climb.
    */
   private static void startExitFlight() {
        if (ufoX > 120) {
            xDir = 1;
            ufoVelX = -4;
            ufoFrame = 5;
        } else {
            xDir = 2;
            ufoVelX = 4;
            ufoFrame = 4;
        }
        if (bubblesActive) {
            bubblesActive = false;
            bubbleStart = System.currentTimeMillis();
        }
        setSubState((byte) 2);
        releaseBulls();
        deactivateMissiles();
    }

   /**
    * Advances to the next stage after the exit flight. After stage 3 it moves to the next level.
    * After level 4 it sets up the win scene and unlocks the bonus row.
    */
   private void nextStage() {
        if (soundOn == 1) {
            playSound((byte) 1);
        }
        if (++stage >= 4) {
            stage = 0;
            // Finishing any level also shows the level-select entry of the main menu
            // (firstMainEntry 0) and saves progress.
            if (bestLevel <= level) {
                bestLevel = level;
                firstMainEntry = 0;
                saveSettings();
            }
            if (++level < 5) {
                setState((byte) 13);
                setSubState((byte) 0);
            } else {
                // Win scene. The UFO hovers near the top over 20 sheep in the low band and no
                // bulls. The draw order is built here because drawActors reads it.
                setUfoState((short) 120, (short) 27, (byte) 0, (short) 0, (short) 0);
                loadLevel5Image();
                spawnSheep(20, false);
                spawnBulls(0);
                buildTargetOrder();
                setState((byte) 12);
                extraLevels = 1;
                saveSettings();
                if (soundOn == 1) {
                    playSound((byte) 3);
                }
            }
        } else {
            setState((byte) 13);
            setSubState((byte) 0);
        }
    }

   /**
    * Returns 0 to 99. Negative ints are flipped before the modulo so the result isn't negative.
    */
   private static int randomPercent() {
        int nextInt = random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return nextInt % 100;
    }

   /**
    * Returns min + 1 to max. For example randomShort(0, 160) gives 1 to 160.
    */
   private static short randomShort(int min, int max) {
        int nextInt = random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return (short) (nextInt % (max - min) + 1 + min);
    }

   private static byte randomBit() {
        int nextInt = random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return (byte) (nextInt % 2);
    }

   /**
    * Returns min to max - 1. For example (45, 90) gives 45 to 89.
    */
   private static int randomInRange(int min, int max) {
        int nextInt = random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return min + nextInt % (max - min);
    }

   private static int randomMod(int modulus) {
        return random.nextInt() % modulus;
    }

   /**
    * Returns 0 to max - 1 from a 32-bit draw. For example randomLong(5000) gives 0 to 4999.
    */
   private static long randomLong(long max) {
        long value = random.nextInt();
        if (value < 0L) {
            value = -value;
        }
        return value % max;
    }

   /**
    * Every change goes through here, so prevState always holds the state that was just left. The
    * gc call runs at each screen change.
    */
   private static void setState(byte newState) {
        System.gc();
        prevState = state;
        state = newState;
    }

   private static void restoreState() {
        state = prevState;
    }

   private static void setSubState(byte sub) {
        subState = sub;
    }

   /**
    * Turning sound on plays a confirmation tune, and turning it off stops the current tune. Either
    * way the record is rewritten and the menu label updated.
    */
   private void toggleSound() {
        if (soundOn == 1) {
            soundOn = 0;
            stopSound();
        } else {
            soundOn = 1;
            playSound((byte) 11);
        }
        saveSettings();
        MenuPanel.setSound(soundOn);
    }

   /**
    * Cycles through as many languages as MenuPanel lists, saves the choice at once, and relabels
    * the menu.
    */
   private static void nextLanguage() {
        if (++language >= MenuPanel.languages.length) {
            language = 0;
        }
        saveSettings();
        MenuPanel.setLanguage(language);
    }

   private static void advanceAnim() {
        if (++animFrame == 6) {
            animFrame = 0;
        }
    }

   /**
    * Level 3 bubbles: a run starts 3 s after the last one. Each step lifts it bubbleRect[5] = 3 px
    * and advances a frame, ending after 13 steps (39 px). The sprite column is bubbleFrame / 2,
    * which is 0..6.
    */
   private static void updateBubbles() {
        if (bubblesActive) {
            bubbleY -= bubbleRect[5];
            if (++bubbleFrame > bubbleRect[6]) {
                bubblesActive = false;
                bubbleStart = System.currentTimeMillis();
            }
        } else if (System.currentTimeMillis() - bubbleStart > 3000L) {
            bubblesActive = true;
            bubbleX = 0;
            bubbleY = 0;
            bubbleFrame = 0;
        }
    }

   /**
    * Returns the slot a new score takes, or -1 when it doesn't beat the last entry. With {2000,
    * 1500, 1000, 500, 250}, a score of 1200 returns 2, and a score equal to an entry goes below
    * it.
    */
   private static int rankScore() {
        if (score > highScores[4]) {
            for (int i = 4; i >= 0; i--) {
                if (score <= highScores[i]) {
                    return i + 1;
                }
            }
            return 0;
        }
        return -1;
    }

   /**
    * Writes the current score and typed name into the edited slot. The loop calls this after each
    * letter change, so the table always shows the name as typed.
    */
   private static void saveScore() {
        highScores[scoreRank] = score;
        highNames[scoreRank] = nameString();
    }

   /**
    * Shifts the lower entries down one slot, which drops the fifth. It then resets the name to "A"
    * followed by spaces and writes the new entry, with the cursor on the first letter and visible.
    */
   private void insertScore() {
        if (soundOn == 1) {
            playSound((byte)3);
        }
        scoreEntry = true;
        nameCursor = 0;
        for (int i = 0; i < 10; i++) {
            nameLetters[i] = 37;
        }
        nameLetters[0] = 0;
        nameLetters[10] = -1;
        for (int i = 4; i > scoreRank; i--) {
            highScores[i] = highScores[i - 1];
            highNames[i] = highNames[i - 1];
        }
        saveScore();
        cursorBlink = true;
        blinkStamp = System.currentTimeMillis();
    }

   /**
    * Always 10 characters, matching the name field width in the record.
    */
   private static String nameString() {
        String name = "";
        for (int i = 0; i < 10; i++) {
            name = new StringBuffer().append(name).append(alphabet[nameLetters[i]]).toString();
        }
        return name;
    }

   /**
    * Cursor positions 0 to 9 are letters and 10 is OK. Moving past either end wraps to the other.
    */
   private static void moveNameCursor(int delta) {
        nameCursor += delta;
        if (nameCursor < 0) {
            nameCursor = 10;
        } else if (nameCursor >= 11) {
            nameCursor = 0;
        }
    }

   /**
    * dir 1 steps forward and dir 6 steps backward through the 38 alphabet entries, wrapping
    * between 0 and 37.
    */
   private static void changeLetter(int dir) {
        if (dir == 1) {
            if (nameLetters[nameCursor] < 37) {
                nameLetters[nameCursor]++;
            } else {
                nameLetters[nameCursor] = 0;
            }
        } else if (dir == 6) {
            if (nameLetters[nameCursor] > 0) {
                nameLetters[nameCursor]--;
            } else {
                nameLetters[nameCursor] = 37;
            }
        }
    }

   /**
    * Visible for 500 ms, hidden for 250 ms, measured from blinkStamp.
    */
   private static void updateCursorBlink() {
        if (cursorBlink && System.currentTimeMillis() - blinkStamp > 500L) {
            cursorBlink = false;
            blinkStamp = System.currentTimeMillis();
        } else if (!cursorBlink && System.currentTimeMillis() - blinkStamp > 250L) {
            cursorBlink = true;
            blinkStamp = System.currentTimeMillis();
        }
    }

   /**
    * Draws the screen for the current state. In play the order is scene, heart, combo, UFO with
    * beam, actors, missiles and score bar, so actors appear over the UFO and missiles over
    * everything except the bar.
    */
   protected final void paint(Graphics graphics) {
        screen = graphics;
        // Skips the frame if a paint is already running or the game is paused.
        if (!painting && !GameMIDlet.paused) {
            painting = true;
            switch (state) {
            case 0:
                drawGameScene();
                if (heartActive) {
                    drawHeart();
                }
                if (comboShown) {
                    drawCombo();
                }
                drawUfo(true);
                drawActors();
                drawMissiles();
                drawScoreBar();
                break;
            case 1:
                drawFullImage(logoFront, (240 - logoFront.getWidth()) / 2, (320 - logoFront.getHeight()) / 2, 0xffffff);
                break;
            case 2:
                drawFullImage(logoBack, (240 - logoBack.getWidth()) / 2, (320 - logoBack.getHeight()) / 2, 0xffffff);
                break;
            case 3:
                screen.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                StatusBar.draw(screen, true, true, true);
                resetClip();
                break;
            case 4:
            case 5:
            case 6:
                screen.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                MenuPanel.draw(screen);
                drawSoftKey(2);
                drawSoftKey(5);
                break;
            case 7:
                drawBackground();
                drawLevelSelect();
                drawUfo(false);
                break;
            case 8:
                drawBackground();
                drawScoreTable();
                resetClip();
                if (!scoreEntry) {
                    drawButtonImage(2);
                    drawButtonImage(5);
                }
                break;
            case 9:
                drawBackground();
                if (subState > -1) {
                    drawHelp();
                    if (subState == 0) {
                        drawButtonImage(2);
                    } else {
                        drawSoftKey(2);
                    }
                    if (subState == 7) {
                        drawButtonImage(5);
                    } else {
                        drawSoftKey(5);
                    }
                }
                break;
            case 10:
                drawBackground();
                drawCredits();
                drawButtonImage(2);
                drawButtonImage(5);
                break;
            case 11:
                drawBackground();
                drawGameOver();
                drawButtonImage(2);
                drawButtonImage(5);
                break;
            case 12:
                drawWin();
                drawActors();
                drawButtonImage(2);
                drawButtonImage(5);
                break;
            // Level intro. subStates 0 to 2 show only the title and subState 3 shows the flying
            // UFO. Every path returns early, so painting is cleared before each return.
            case 13:
                drawBackground();
                switch (subState) {
                case 0:
                case 1:
                case 2:
                    drawLevelTitleOnly();
                    painting = false;
                    return;
                case 3:
                    drawUfo(false);
                    painting = false;
                    return;
                }
                painting = false;
                return;
            case 20:
                fillScreen(0xffffff);
                screen.setColor(0xff0000);
                screen.drawString(errorTexts[language][0], 1, 1, Graphics.TOP | Graphics.LEFT);
                screen.drawString(errorTexts[language][3], 1, 15, Graphics.TOP | Graphics.LEFT);
                break;
            case 21:
                fillScreen(0xffffff);
                screen.setColor(0xff0000);
                screen.drawString(errorTexts[language][0], 1, 1, Graphics.TOP | Graphics.LEFT);
                screen.drawString(errorTexts[language][1], 1, 15, Graphics.TOP | Graphics.LEFT);
                screen.drawString(errorTexts[language][2], 1, 30, Graphics.TOP | Graphics.LEFT);
                break;
            case 30:
                drawFullImage(logoTitle, (240 - logoTitle.getWidth()) / 2, (320 - logoTitle.getHeight()) / 2, 0xffffff);
                break;
            }
            painting = false;
        }
    }

   /**
    * An interruption just ends the sleep early; the loop checks the time again.
    */
   private void sleepFrame(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) { }
    }

   /**
    * Drops both the press flag and the held keys, so the current state sees no input until the
    * next press.
    */
   private static void clearInput() {
        keyDown = false;
        keyMask = 0;
    }

   /**
    * Resets the clip first, because the sprite helpers leave small clips behind.
    */
   private static void fillScreen(int color) {
        resetClip();
        screen.setColor(color);
        screen.fillRect(0, 0, 240, 320);
    }

   private static void resetClip() {
        screen.setClip(0, 0, 240, 320);
    }

   private static void drawFullImage(Image image, int x, int y, int color) {
        fillScreen(color);
        screen.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

   /**
    * Key 2 marks the left soft key and key 5 the right one. Both bob with animFrame, one moving
    * outward to the left and the other to the right.
    */
   private static void drawSoftKey(int key) {
        switch (key) {
        case 2:
            TextRenderer.draw(screen, 3 - (animFrame >> 1), 307, "/8");
            break;
        case 5:
            TextRenderer.draw(screen, 232 + (animFrame >> 1), 307, "/9");
           break;
        }
        resetClip();
    }

   /**
    * Like drawSoftKey, but draws the button image in the bottom corners, bobbing downward with
    * animFrame.
    */
   private static void drawButtonImage(int key) {
        switch (key) {
        case 2:
            screen.drawImage(menuButtonImage, 2, 308 + (animFrame >> 1), Graphics.TOP | Graphics.LEFT);
            return;
        case 5:
            screen.drawImage(menuButtonImage, 233, 308 + (animFrame >> 1), Graphics.TOP | Graphics.LEFT);
           break;
        }
    }

   private static void drawBackground() {
        fillScreen(0x000066);
        screen.drawImage(groundImage, 33, 257, Graphics.TOP | Graphics.LEFT);
    }

   /**
    * Shows the level name and, outside bonus mode, "level-stage" counted from 1, for example "3-2"
    * for level 2 stage 1.
    */
   private static void drawLevelTitleOnly() {
        TextRenderer.drawAligned(screen, 120, 77, levelNames[level], (byte) 0);
        if (!bonusMode) {
            TextRenderer.drawAligned(screen, 120, 87, new StringBuffer().append(level + 1).append("-").append(stage + 1).toString(), (byte) 0);
        }
        resetClip();
    }

   /**
    * Each row clips one 15 px band of the button sheet (row i sits at y i * 15) into a 28×15 box.
    * Locked rows add the band at y 90 on top. The selection frame is red on a locked row and green
    * on an open one.
    */
   private static void drawLevelSelect() {
        int count = extraLevels == 0 ? 5 : 6;
        for (int i = 0; i < count; i++) {
            boolean unlocked = i <= bestLevel + 1;
            screen.setClip(78, 39 + 21 * i + 1, 28, 15);
            screen.drawImage(buttonsImage, 78, 39 + 21 * i + 1 - i * 15, Graphics.TOP | Graphics.LEFT);
            if (!unlocked) {
                screen.drawImage(buttonsImage, 78, 39 + 21 * i + 1 - 90, Graphics.TOP | Graphics.LEFT);
            }
            resetClip();
            screen.setColor(0);
            screen.drawRect(77, 39 + 21 * i, 29, 16);
            if (i == menuSelection) {
                if (!unlocked) {
                    screen.setColor(0xff0000);
                } else {
                    screen.setColor(0xff00);
                }
                screen.drawRect(76, 39 + 21 * i - 1, 31, 18);
            }
            if (!unlocked) {
                TextRenderer.draw(screen, 112, 39 + 21 * i + 5, "?");
            } else {
                TextRenderer.draw(screen, 112, 39 + 21 * i + 5, levelNames[i]);
            }
        }
        resetClip();
    }

   /**
    * Draws the current help page's dialog and UFO, then the picture for pages 2 to 6: sheep, bull,
    * meteor frame, draining energy bar and heart frame.
    */
   private static void drawHelp() {
        Dialog.draw(screen, (byte) 0);
        drawUfo(false);
        switch (subState) {
        case 0:
        case 1:
            return;
        case 2:
            drawPicturePanel();
            screen.setClip(119 - sheepHalfW, 20, 36, 26);
            screen.drawImage(sheepImage, 119 - sheepHalfW, 20, Graphics.TOP | Graphics.LEFT);
            return;
        case 3:
            drawPicturePanel();
            screen.setClip(120 - bullHalfW, 19, 44, 31);
            screen.drawImage(bullImage, 120 - bullHalfW, 19, Graphics.TOP | Graphics.LEFT);
            return;
        case 4:
            drawPicturePanel();
            screen.setClip(109, 23, Missile.sprites[0][3], Missile.sprites[0][4]);
            screen.drawImage(meteorImage, 109 - Missile.sprites[0][3] * textTick, 23, Graphics.TOP | Graphics.LEFT);
            return;
        case 5:
            drawPicturePanel();
            // textTick 0 to 29 maps to 5 down to 0 lit bars, one bar lost every 5 ticks, like the
            // in-game bar.
            int bars = 5 - (textTick / 5);
            int color = barColors[bars];
            for (int i = 0; i < 5; i++) {
                screen.setColor(0x999999);
                screen.fillRect(102 + 8 * i - i, 29, 8, 7);
                if (bars > 0) {
                    screen.setColor(color);
                } else {
                    screen.setColor(barColors[0]);
                }
                screen.fillRect(102 + 8 * i + 1 - i, 30, 6, 5);
                bars--;
            }
            break;
        case 6:
            drawPicturePanel();
            screen.setClip(120 - heartHalfW, 22, 23, 21);
            screen.drawImage(heartImage, 120 - heartHalfW - 23 * textTick, 22, Graphics.TOP | Graphics.LEFT);
            break;
        }
    }

   /**
    * Grey panel with a black border behind the help pictures.
    */
   private static void drawPicturePanel() {
        resetClip();
        screen.setColor(0x5E7B9C);
        screen.fillRect(92, 16, 56, 36);
        screen.setColor(0);
        screen.drawRect(91, 15, 57, 37);
    }

   private static void drawGameOver() {
        screen.drawImage(gameOverImage, 30, 67, Graphics.TOP | Graphics.LEFT);
    }

   /**
    * Win scene background: night fill, the level 5 strip at y 212, then a solid ground band under
    * the UFO and the four win lines.
    */
   private static void drawWin() {
        resetClip();
        fillScreen(0x000066);
        screen.drawImage(level5Image, 0, 212, Graphics.TOP | Graphics.LEFT);
        screen.setColor(0x9B7D04);
        screen.fillRect(0, 230, 240, 79);
        drawUfo(false);
        TextRenderer.drawAligned(screen, textPositions[0][0], textPositions[0][1], winTexts[language][0], (byte) 0);
        TextRenderer.drawAligned(screen, textPositions[1][0], textPositions[1][1], winTexts[language][1], (byte) 0);
        TextRenderer.drawAligned(screen, textPositions[2][0], textPositions[2][1], winTexts[language][2], (byte) 0);
        TextRenderer.drawAligned(screen, textPositions[3][0], textPositions[3][1], winTexts[language][3], (byte) 0);
        resetClip();
    }

   /**
    * While a name is edited, the edited row blinks and each letter of the entry line blinks at the
    * cursor. OK blinks when the cursor is on slot 10.
    */
   private static void drawScoreTable() {
        TextRenderer.drawAligned(screen, 120, 37, "TOP_SCORE", (byte) 0);
        for (int i = 0; i < 5; i++) {
            if (!scoreEntry || cursorBlink || scoreRank != i) {
                TextRenderer.drawAligned(screen, 62, 62 + i * 10, highNames[i], (byte) 2);
                TextRenderer.drawAligned(screen, 178, 62 + i * 10, String.valueOf(highScores[i]), (byte) 1);
            }
        }
        if (scoreEntry) {
            for (int i = 0; i < 10; i++) {
                if (cursorBlink || nameCursor != i) {
                    TextRenderer.drawAligned(screen, 62 + 7 * i, 127, alphabet[nameLetters[i]], (byte) 2);
                    TextRenderer.drawAligned(screen, 62 + 7 * i, 134, "-", (byte) 2);
                }
            }
            if (cursorBlink || nameCursor != 10) {
                TextRenderer.drawAligned(screen, 178, 127, "OK", (byte) 1);
            }
        }
    }

   private static void drawCredits() {
        TextRenderer.drawAligned(screen, textPositions[4][0], textPositions[4][1], creditTexts[language][0], (byte) 0);
        TextRenderer.drawAligned(screen, textPositions[5][0], textPositions[5][1], creditTexts[language][1], (byte) 0);
        TextRenderer.drawAligned(screen, textPositions[6][0], textPositions[6][1], creditTexts[language][2], (byte) 0);
        TextRenderer.drawAligned(screen, textPositions[7][0], textPositions[7][1], creditTexts[language][3], (byte) 0);
        TextRenderer.drawAligned(screen, textPositions[8][0], textPositions[8][1], creditTexts[language][4], (byte) 0);
        TextRenderer.drawAligned(screen, textPositions[9][0], textPositions[9][1], creditTexts[language][5], (byte) 0);
        TextRenderer.drawAligned(screen, textPositions[10][0], textPositions[10][1], creditTexts[language][6], (byte) 0);
        TextRenderer.drawAligned(screen, textPositions[11][0], textPositions[11][1], creditTexts[language][7], (byte) 0);
        resetClip();
    }

   /**
    * Sky colour above y 213 and ground colour from y 226. Between them are background objects,
    * level 3 bubbles, the level strip, and then the front objects.
    */
   private static void drawGameScene() {
        int colorIndex = stage + level * 4;
        screen.setColor(levelColors[colorIndex][0]);
        screen.fillRect(0, 0, 240, 213);
        screen.setColor(levelColors[colorIndex][1]);
        screen.fillRect(0, 226, 240, 83);
        drawLevelObjects((byte) 5, colorIndex);
        if (level == 3 && bubblesActive) {
            drawBubbles();
        }
        drawLevelImage();
        drawLevelObjects((byte) 6, colorIndex);
    }

   /**
    * Level 5's strip is drawn lower, at y 206; every other level's at y 155.
    */
   private static void drawLevelImage() {
        if (level == 5) {
            screen.drawImage(levelBackground, 0, 206, Graphics.TOP | Graphics.LEFT);
        } else {
            screen.drawImage(levelBackground, 0, 155, Graphics.TOP | Graphics.LEFT);
        }
    }

   /**
    * Clips one bubbleRect[2]×bubbleRect[3] cell at the rising position and shifts the sheet left
    * to pick column bubbleFrame >> 1.
    */
   private static void drawBubbles() {
        screen.setClip(bubbleRect[0] + bubbleX, bubbleRect[1] + bubbleY, bubbleRect[2], bubbleRect[3]);
        screen.drawImage(bubbleImage, bubbleRect[0] + bubbleX - bubbleRect[2] * (bubbleFrame >> 1), bubbleRect[1] + bubbleY, Graphics.TOP | Graphics.LEFT);
        resetClip();
    }

   // Pasada 5: objetos de fondo (tipo distinto de 0); pasada 6: objetos de tipo 0 por delante
   private static void drawLevelObjects(byte pass, int levelIndex) {
        // Each object uses four ints after the count: kind, frame, x and y. The clip shows just
        // that frame's rectangle from the kind's sheet.
        for (int i = 0; i < levelObjects[levelIndex][0]; i++) {
            int slot = 1 + (i << 2);
            if (pass == 5) {
                if (levelObjects[levelIndex][slot] != 0) {
                    int x = levelObjects[levelIndex][slot + 2];
                    int y = levelObjects[levelIndex][slot + 3];
                    int srcX = objectFrames[levelObjects[levelIndex][slot]][levelObjects[levelIndex][slot + 1]][0];
                    int srcY = objectFrames[levelObjects[levelIndex][slot]][levelObjects[levelIndex][slot + 1]][1];
                    int w = objectFrames[levelObjects[levelIndex][slot]][levelObjects[levelIndex][slot + 1]][2];
                    int h = objectFrames[levelObjects[levelIndex][slot]][levelObjects[levelIndex][slot + 1]][3];
                    screen.setClip(x, y, w, h);
                    screen.drawImage(objectImages[levelObjects[levelIndex][slot]], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (pass == 6 && levelObjects[levelIndex][slot] == 0) {
                int x = levelObjects[levelIndex][slot + 2];
                int y = levelObjects[levelIndex][slot + 3];
                int srcX = objectFrames[levelObjects[levelIndex][slot]][levelObjects[levelIndex][slot + 1]][0];
                int srcY = objectFrames[levelObjects[levelIndex][slot]][levelObjects[levelIndex][slot + 1]][1];
                int w = objectFrames[levelObjects[levelIndex][slot]][levelObjects[levelIndex][slot + 1]][2];
                int h = objectFrames[levelObjects[levelIndex][slot]][levelObjects[levelIndex][slot + 1]][3];
                screen.setClip(x, y, w, h);
                screen.drawImage(objectImages[levelObjects[levelIndex][slot]], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
        resetClip();
    }

   private static void drawScoreBar() {
        screen.setColor(0x000066);
        screen.fillRect(0, 309, 240, 11);
        // lives indexes barColors, so it must stay 0..5; hitMissile and checkHeartCatch keep it
        // there. All lit bars share the colour for the current count. The segments are 8 px wide
        // at a 7 px pitch, so neighbours share a border.
        int bars = lives;
        int color = barColors[bars];
        for (int i = 0; i < 5; i++) {
            screen.setColor(0x999999);
            screen.fillRect(42 + 8 * i - i, 311, 8, 7);
            if (bars > 0) {
                screen.setColor(color);
            } else {
                screen.setColor(barColors[0]);
            }
            screen.fillRect(42 + 8 * i + 1 - i, 312, 6, 5);
            bars--;
        }
        TextRenderer.drawAligned(screen, 120, 310, levelNames[level], (byte) 0);
        TextRenderer.drawAligned(screen, 198, 310, String.valueOf(score), (byte) 1);
        resetClip();
    }

   /**
    * The beam is a 14 px wide clip, as tall as beamLength, below the UFO centre. The hook image is
    * shifted up by 101 - beamLength so its lower end stays at the tip while the clip grows.
    */
   private static void drawUfo(boolean drawBeam) {
        if (beamOn && drawBeam) {
            screen.setClip(ufoX - catchHalfW, ufoY, 14, beamLength);
            screen.drawImage(hookImage, ufoX - catchHalfW, ufoY - (101 - beamLength), Graphics.TOP | Graphics.LEFT);
        }
        screen.setClip(ufoX - ufoHalfW, ufoY - ufoHalfH, 42, 31);
        screen.drawImage(ufoImage, ufoX - ufoHalfW - ufoFrame * 42, ufoY - ufoHalfH, Graphics.TOP | Graphics.LEFT);
        resetClip();
        // Splash slots 0 to 3 are placed on the UFO's corners and slot 4 on its centre. Each uses
        // splash column flashStates >> 1.
        if (flashIndex != -1) {
            for (int i = 0; i < 5; i++) {
                if (flashStates[i] != -1) {
                    int dx = 0;
                    int dy = 0;
                    switch (i) {
                    case 0:
                        dx = -ufoHalfW;
                        dy = -ufoHalfH;
                        break;
                    case 1:
                        dx = ufoHalfW;
                        dy = -ufoHalfH;
                        break;
                    case 2:
                        dx = ufoHalfW;
                        dy = ufoHalfH;
                        break;
                    case 3:
                        dx = -ufoHalfW;
                        dy = ufoHalfH;
                        break;
                    }
                    screen.setClip(ufoX - splashHalf + dx, ufoY - splashHalf + dy, 26, 26);
                    screen.drawImage(splashImage, ufoX - splashHalf + dx - 26 * (flashStates[i] >> 1), ufoY - splashHalf + dy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

   /**
    * Hidden on every third combo frame to make it flash. The count is capped at 9 so it stays one
    * digit.
    */
   private static void drawCombo() {
        if (comboTimer % 3 != 0) {
            screen.drawImage(comboImage, ufoX - comboX, ufoY - comboY - 25, Graphics.TOP | Graphics.LEFT);
            if (lastCaught > 9) {
                lastCaught = 9;
            }
            TextRenderer.drawAligned(screen, ufoX, ufoY - 25 - 3, new StringBuffer().append("X").append(lastCaught).toString(), (byte) 0);
        }
        resetClip();
    }

   private static void drawHeart() {
        screen.setClip(heartX - heartHalfW, heartY - heartHalfH, 23, 21);
        // heartFrameMap turns the 8-step cycle into one of 3 columns, each 23 px wide.
        screen.drawImage(heartImage, heartX - heartHalfW - 23 * heartFrameMap[heartAnim], heartY - heartHalfH, Graphics.TOP | Graphics.LEFT);
        resetClip();
    }

   /**
    * Walks targetOrder so actors lower on screen and carried actors overlap the rest. Empty slots
    * (-1) are skipped.
    */
   private static void drawActors() {
        int length = targetOrder.length;
        for (int i = 0; i < length; i++) {
            if (targetOrder[i][0] == 0) {
                drawSheep(targetOrder[i][1]);
            } else 
            if (targetOrder[i][0] == 1) {
                drawBull(targetOrder[i][1]);
            }
        }
        resetClip();
    }

   /**
    * Abducted sheep aren't drawn. The cell is 36×26, with the column from the direction's frame
    * table plus offset and the row from the offset table.
    */
   private static void drawSheep(int index) {
        if (!sheep[index].abducted) {
            short frameX = (short) (36 * (Sheep.animFrames[sheep[index].direction][sheep[index].frame] + Sheep.animOffsets[sheep[index].direction][0]));
            short frameY = (short) (26 * Sheep.animOffsets[sheep[index].direction][1]);
            screen.setClip(sheep[index].x - sheepHalfW, sheep[index].y - sheepHalfH, 36, 26);
            screen.drawImage(sheepImage, sheep[index].x - sheepHalfW - frameX, sheep[index].y - sheepHalfH - frameY, Graphics.TOP | Graphics.LEFT);
        }
    }

   /**
    * Same scheme as drawSheep with 44×31 bull cells. Bulls that are gone aren't drawn.
    */
   private static void drawBull(int index) {
        if (!bulls[index].gone) {
            short frameX = (short) (44 * (Bull.animFrames[bulls[index].direction][bulls[index].frame] + Bull.animOffsets[bulls[index].direction][0]));
            short frameY = (short) (31 * Bull.animOffsets[bulls[index].direction][1]);
            screen.setClip(bulls[index].x - bullHalfW, bulls[index].y - bullHalfH, 44, 31);
            screen.drawImage(bullImage, bulls[index].x - bullHalfW - frameX, bulls[index].y - bullHalfH - frameY, Graphics.TOP | Graphics.LEFT);
        }
    }

   /**
    * A flying missile shows its frame (plus its row on sheets whose sprite entry 2 is nonzero). An
    * exploding one shows splash column (splash >> 1) - 1 at its splash offset.
    */
   private static void drawMissiles() {
        int length = missiles.length;
        for (int i = 0; i < length; i++) {
            if (missiles[i].active) {
                if (missiles[i].splash == 0) {
                    screen.setClip(missiles[i].x - Missile.halfWidth, missiles[i].y - Missile.halfHeight, Missile.width, Missile.height);
                    if (Missile.sprites[level][2] == 0) {
                        screen.drawImage(meteorImage, missiles[i].x - Missile.halfWidth - Missile.width * missiles[i].frame, missiles[i].y - Missile.halfHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        screen.drawImage(meteorImage, missiles[i].x - Missile.halfWidth - Missile.width * missiles[i].frame, missiles[i].y - Missile.halfHeight - missiles[i].row * Missile.height, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (missiles[i].splash > 0) {
                    screen.setClip(missiles[i].x - splashHalf + missiles[i].splashX, missiles[i].y - splashHalf + missiles[i].splashY, 26, 26);
                    screen.drawImage(splashImage, missiles[i].x - splashHalf + missiles[i].splashX - 26 * ((missiles[i].splash >> 1) - 1), missiles[i].y - splashHalf + missiles[i].splashY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        resetClip();
    }

   /**
    * Keeps only the movement and fire bits (0x3fe) from earlier presses, so soft keys, '0', '*'
    * and '#' count once per press.
    */
   protected final void keyPressed(int keyCode) {
        keyMask &= 0x3fe;
        // The negative codes -1 to -5 set the same bits as '2', '8', '4', '6' and '5'.
        // Each direction press also clears its opposite, so at most one key of each opposing pair
        // is set. For example, '2' sets 4 and clears 0x80 from '8', and '1' clears '9'.
        switch (keyCode) {
        case -1:
            keyMask |= 4;
            keyMask &= 0xfff7f;
            break;
        case -2:
            keyMask |= 0x80;
            keyMask &= 0xffffb;
            break;
        case -3:
            keyMask |= 0x10;
            keyMask &= 0xfffdf;
            break;
        case -4:
            keyMask |= 0x20;
            keyMask &= 0xfffef;
            break;
        case -5:
            keyMask |= 0x200;
            break;
        case -6:
            keyMask |= 0x8000;
            break;
        case -7:
            keyMask |= 0x4000;
            break;
        case -10:
            keyMask |= 0x40000;
            break;
        case -11:
            keyMask |= 0x80000;
            break;
            
        case KEY_NUM0:
            keyMask |= 1;
            break;
        case KEY_NUM1:
            keyMask |= 2;
            keyMask &= 0xffeff;
            break;
        case KEY_NUM2:
            keyMask |= 4;
            keyMask &= 0xfff7f;
            break;
        case KEY_NUM3:
            keyMask |= 8;
            keyMask &= 0xfffbf;
            break;
        case KEY_NUM4:
            keyMask |= 0x10;
            keyMask &= 0xfffdf;
            break;
        case KEY_NUM5:
            keyMask |= 0x200;
            break;
        case KEY_NUM6:
            keyMask |= 0x20;
            keyMask &= 0xfffef;
            break;
        case KEY_NUM7:
            keyMask |= 0x40;
            keyMask &= 0xffff7;
            break;
        case KEY_NUM8:
            keyMask |= 0x80;
            keyMask &= 0xffffb;
            break;
        case KEY_NUM9:
            keyMask |= 0x100;
            keyMask &= 0xffffd;
            break;
        case KEY_STAR:
            keyMask |= 0x400;
            break;
        case KEY_POUND:
            keyMask |= 0x800;
           break;
        }
        // If the new key sets a bit outside 0x3fe, the movement and fire bits are cleared, so that
        // key arrives alone. The menu branches compare keyMask with single values such as 2048 and
        // 32768.
        if((keyMask & ~0x3fe) != 0) keyMask &= ~0x3fe;
        keyDown = true;
    }

   /**
    * Clears only the bit of the released key. keyDown stays set until the loop's clearInput.
    */
   protected final void keyReleased(int keyCode) {
        switch (keyCode) {
        case -1:
            keyMask &= 0xffffb;
            break;
        case -2:
            keyMask &= 0xfff7f;
            break;
        case -3:
            keyMask &= 0xfffef;
            break;
        case -4:
            keyMask &= 0xfffdf;
            break;
        case -5:
            keyMask &= 0xffdff;
            break; 
        case -10:
            keyMask &= 0xbffff;
           break;
        case -11:
            keyMask &= 0x7ffff;
           break;
        case -6:
            keyMask &= 0xf7fff;
           break;
        case -7:
            keyMask &= 0xfbfff;
           break;
        case KEY_NUM0:
            keyMask &= 0xffffe;
           break;
        case KEY_NUM1:
            keyMask &= 0xffffd;
           break;
        case KEY_NUM2:
            keyMask &= 0xffffb;
           break;
        case KEY_NUM3:
            keyMask &= 0xffff7;
           break;
        case KEY_NUM4:
            keyMask &= 0xfffef;
           break;
        case KEY_NUM5:
            keyMask &= 0xffdff;
           break;
        case KEY_NUM6:
            keyMask &= 0xfffdf;
           break;
        case KEY_NUM7:
            keyMask &= 0xfffbf;
           break;
        case KEY_NUM8:
            keyMask &= 0xfff7f;
           break;
        case KEY_NUM9:
            keyMask &= 0xffeff;
           break;
        case KEY_STAR:
            keyMask &= 0xffbff;
           break;
        case KEY_POUND:
            keyMask &= 0xff7ff;
           break;
        }
    }

   /**
    * Each logo is loaded once. A missing resource switches to error state 20.
    */
   private static void loadLogos() {
        try {
            if (logoFront == null) {
                logoFront = Image.createImage("/logoA.png");
            }
            if (logoBack == null) {
                logoBack = Image.createImage("/logoB.png");
            }
            if (logoTitle == null) {
                logoTitle = Image.createImage("/logoC.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

   /**
    * Called before the cover loads, so the logos and the cover don't use memory at the same time.
    */
   private static void releaseLogos() {
        logoFront = null;
        logoBack = null;
        logoTitle = null;
        System.gc();
    }

   private static void loadCover() {
        try {
            if (coverImage == null) {
                coverImage = Image.createImage("/portada.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

   /**
    * Loads one resource per call for the loading screen. Ids 0 to 9 return true so the loop goes
    * on, and id 10 returns false to end loading.
    */
   private boolean loadGameImage(int id) {
        try {
            switch (id) {
            case 0:
                if (ufoImage == null) {
                    ufoImage = Image.createImage("/ufo.png");
                }
               break;
            case 1:
                if (hookImage == null) {
                    hookImage = Image.createImage("/gancho.png");
                }
               break;
            case 2:
                if (sheepImage == null) {
                    sheepImage = Image.createImage("/oveja.png");
                }
               break;
            case 3:
                if (heartImage == null) {
                    heartImage = Image.createImage("/bidon.png");
                }
               break;
            case 4:
                if (bullImage == null) {
                    bullImage = Image.createImage("/toro.png");
                }
               break;
            case 5:
                if (splashImage == null) {
                    splashImage = Image.createImage("/splash.png");
                }
               break;
            case 6:
                if (comboImage == null) {
                    comboImage = Image.createImage("/combo.png");
                }
               break;
            case 7:
                if (groundImage == null) {
                    groundImage = Image.createImage("/tierra.png");
                }
               break;
            case 8:
                if (menuButtonImage == null) {
                    menuButtonImage = Image.createImage("/bmenu.png");
                }
               break;
            case 9:
                loadSounds();
               break;
            case 10:
                return false;
            }
            return true;
        } catch (Exception e) {
            state = 20;
        }
        return false;
    }

   private static void loadButtons() {
        try {
            if (buttonsImage == null) {
                buttonsImage = Image.createImage("/botones.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

   private static void releaseButtons() {
        buttonsImage = null;
    }

   private static void loadGameOver() {
        try {
            if (gameOverImage == null) {
                gameOverImage = Image.createImage("/gameover.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

   private static void releaseGameOver() {
        gameOverImage = null;
    }

   private static void loadLevel5Image() {
        try {
            if (level5Image == null) {
                level5Image = Image.createImage("/fase5.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

   private static void releaseLevel5Image() {
        level5Image = null;
    }

   /**
    * Loads "/fase" + level + ".png", such as "/fase3.png". The old strip is released first by
    * enterLevel.
    */
   private static void loadLevelBackground() {
        try {
            levelBackground = Image.createImage(new StringBuffer().append("/fase").append(level).append(".png").toString());
        } catch (Exception e) {
            state = 20;
        }
    }

   private static void releaseLevelBackground() {
        if (levelBackground != null) {
            levelBackground = null;
        }
    }

   /**
    * Builds a new array sized to the number of object kinds and loads "/obj" + kind + ".png" only
    * for the kinds this level uses; the rest stay null.
    */
   private static void loadObjectImages() {
        try {
            objectImages = new Image[objectFrames.length];
            for (int i = 0; i < objectFrames.length; i++) {
                if (levelHasImage[level][i] == 1) {
                    if (objectImages[i] == null) {
                        objectImages[i] = Image.createImage(new StringBuffer().append("/obj").append(i).append(".png").toString());
                    }
                } else {
                    objectImages[i] = null;
                }
            }
            System.gc();
        } catch (Exception e) {
            state = 20;
        }
    }

   private static void loadBubbles() {
        try {
            if (bubbleImage == null) {
                bubbleImage = Image.createImage("/burbujas.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

   private static void releaseBubbles() {
        if (bubbleImage != null) {
            bubbleImage = null;
            System.gc();
        }
    }

   /**
    * Loads "/met" + kind + ".png" with no null check. Callers release the old sheet first and pass
    * 0 for help and bonus mode.
    */
   private static void loadMeteor(byte kind) {
        try {
            meteorImage = Image.createImage(new StringBuffer().append("/met").append(kind).append(".png").toString());
        } catch (Exception e) {
            state = 20;
        }
    }

   private static void releaseMeteor() {
        if (meteorImage != null) {
            meteorImage = null;
            System.gc();
        }
    }

   /**
    * TextRenderer.load() must return 1 before any menu or bar is built. Otherwise the error screen
    * shows. The error screen that readConfig set is kept.
    */
   private static void startGame() {
        resetGameConstants();
        if (state != 20) {
            state = 1;
        }
        animFrame = 0;
        flashIndex = -1;
        scoreEntry = false;
        bonusMode = false;
        keyMask = 0;
        frameTime = 0L;
        text = new TextRenderer();
        // Menus, the loading bar and logos are created only after the font loads, because all of
        // them draw text through TextRenderer.
        if (TextRenderer.load() == 1) {
            dialog = new Dialog();
            menu = new MenuPanel();
            MenuPanel.setup(120, 307, 3, 0, soundOn, firstMainEntry, language);
            statusBar = new StatusBar((short) 82, (short) 307, (short) 76, (short) 7, 0x000066, 0xcc99, 0x000066);
            loadLogos();
            animTime = System.currentTimeMillis();
            heartAnimTime = System.currentTimeMillis();
            stateTime = System.currentTimeMillis();
        } else {
            state = 20;
        }
    }

   /**
    * Fixed sprite half sizes and spans. The spawn band follows from them: x 18 to 222 and y 239 to
    * 296, between the ground line at 226 and the score bar at 309.
    */
   private static void resetGameConstants() {
        sheepHalfW = 18;
        sheepHalfH = 13;
        sheepSpread = 9;
        ufoHalfW = 21;
        ufoHalfH = 15;
        bullHalfW = 22;
        bullHalfH = 15;
        bullSpread = 11;
        catchHalfW = 7;
        heartHalfW = 11;
        heartHalfH = 10;
        heartBoxHalfW = 5;
        heartBoxHalfH = 5;
        comboX = 14;
        comboY = 8;
        splashHalf = 13;
        sheepMinX = 0 + sheepHalfW;
        sheepMaxX = 240 - sheepHalfW;
        sheepMinY = 226 + sheepHalfH;
        sheepMaxY = 309 - sheepHalfH;
    }

   /**
    * Starts a new run with score 0 and full energy (5), playing the stage-end tune if sound is on.
    */
   private void resetScoreAndLives() {
        if (soundOn == 1) {
            playSound((byte) 1);
        }
        score = 0;
        lives = 5;
    }

   /**
    * Puts the UFO at the top centre, falling at 4 px per frame with yDir 2, and resets the hook.
    * Play begins in descent subState 1.
    */
   private static void startLaunch() {
        setSubState((byte) 1);
        setUfoState((short) 120, (short) 0, (byte) 0, (short) 0, (short) 4);
        yDir = 2;
        beamLength = 14;
    }

   /**
    * Clears per-stage state (heart, combo, splash slots, loss) and spawns the stage's sheep, bulls
    * and missiles from levelParams. Stage 0 also reloads the level's art, missile setup and meteor
    * sheet, and level 3 adds the bubble sheet.
    */
   private static void enterLevel() {
        heartActive = false;
        heartLaunched = false;
        heartAnim = 0;
        lastCaught = 0;
        flashStates = new byte[5];
        for (int i = 0; i < 5; i++) {
            flashStates[i] = -1;
        }
        comboShown = false;
        levelLost = false;
        int index = level * 4 + stage;
        if (stage == 0) {
            releaseLevelBackground();
            loadLevelBackground();
            loadObjectImages();
            releaseBubbles();
            releaseMeteor();
            // Bonus mode uses level 0's missile setup and meteor sheet, even though level is 5.
            if (bonusMode) {
                Missile.setup((byte) 0);
                loadMeteor((byte) 0);
            } else {
                Missile.setup(level);
                loadMeteor(level);
            }
            if (level == 3) {
                loadBubbles();
                bubbleStart = System.currentTimeMillis();
            }
        }
        // For example level 1 stage 2 uses row 6, {8, 1, 5, 5}: 8 sheep, 1 bull and 5 missiles.
        spawnSheep(levelParams[index][0]);
        spawnBulls(levelParams[index][1]);
        spawnMissiles(levelParams[index][2]);
        buildTargetOrder();
        // Counters reset after spawning, so every stage starts with no sheep abducted or lifting
        // and no bull carried.
        Sheep.resetCounters();
        Bull.resetCounters();
        System.gc();
    }

   /**
    * Creates one MIDI player per id from 0 to 11. A resource that fails leaves its slot null, and
    * playSound skips null slots.
    */
   private void loadSounds() {
        String path = "";
        sounds = new Player[12];
        String type = "audio/midi";
        for (int i = 0; i < 12; i++) {
            switch (i) {
            case 0:
                // Sonido de intro
                path = "/intro.mid";
               break;
            case 1:
                // Sonido de fin de fase
                path = "/end_fase.mid";
               break;
            case 2:
                // Sonido de game over
                path = "/gameover.mid";
               break;
            case 3:
                // Sonido de felicitación
                path = "/grats.mid";
               break;
            case 4:
                // Sonido de oveja recogida
                path = "/bep_ok.mid";
               break;
            case 5:
                // Sonido de impacto con energía restante
                path = "/bep_crash.mid";
               break;
            case 6:
                // Sonido de caza múltiple
                path = "/bep_item.mid";
               break;
            case 7:
                // Sonido de energía extra (pillar corazón)
                path = "/heart.mid";
               break;
            case 8:
                // Sonido de fin de pantallas de ayuda
                path = "/help_end.mid";
               break;
            case 9:
               // Sonido toro pillado
                path = "/bep_bull.mid";
               break;
            case 10:
                // Sonido de nivel bloqueado
                path = "/play_no.mid";
               break;
            case 11:
                // Sonido al activar el sonido
                path = "/sound_on.mid";
               break;
            }
            try {
                InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
                sounds[i] = Manager.createPlayer(resourceAsStream, type);
            } catch (Exception e) {
            }
        }
        System.gc();
    }

   /**
    * Stops the current tune first, so at most one plays at a time. Playback errors are ignored.
    */
   private void playSound(byte id) {
        stopSound();
        currentSound = id;
        if (currentSound != -1 && sounds[currentSound] != null) {
            try {
                sounds[currentSound].prefetch();
                sounds[currentSound].start();
            } catch (Exception e) { }
        }
    }

   /**
    * Stops and deallocates the last started player, so its resources are released between tunes.
    */
   private static void stopSound() {
        try {
            if (currentSound != -1 && sounds[currentSound] != null) {
                sounds[currentSound].stop();
                sounds[currentSound].deallocate();
            }
        } catch (Exception e) { }
    }
}
