import javax.microedition.lcdui.Graphics;

/**
 * The main, pause and options menus: one line at the bottom of the screen that shows one entry at
 * a time, stepped through with left and right.
 */
public final class MenuPanel {

    /**
     * In the order of the rows of UfoCanvas's text tables.
     */
    static final String[] languages = {"Espa\u00f1ol", "English", "Fran\u00e7ais", "Deutsch", "Italiano", "Catal/ea", "Euskara"};

    /**
     * One row per language: the seven main-menu entries, the five pause entries, the three options
     * words (sound, language, back), then on and off.
     */
    static final String[][] labels = {
        {"Elegir nivel", "Nueva partida", "Opciones", "R/aecords", "Ayuda", "Cr/aeditos", "Salir",
         "Continuar", "Opciones", "Ayuda", "Cr/aeditos", "Men/au principal",
         "Sonido", "Idioma", "Volver", "S/ai", "No"},
        {"Select level", "New game", "Options", "High scores", "Help", "Credits", "Exit",
         "Resume", "Options", "Help", "Credits", "Main menu",
         "Sound", "Language", "Back", "On", "Off"},
        {"Choisir niveau", "Nouvelle partie", "Options", "Records", "Aide", "Cr/aedits", "Quitter",
         "Reprendre", "Options", "Aide", "Cr/aedits", "Menu principal",
         "Son", "Langue", "Retour", "Oui", "Non"},
        {"Level w/oahlen", "Neues Spiel", "Optionen", "Bestenliste", "Hilfe", "Credits", "Beenden",
         "Weiter", "Optionen", "Hilfe", "Credits", "Hauptmen/ou",
         "Ton", "Sprache", "Zur/ouck", "An", "Aus"},
        {"Scegli livello", "Nuova partita", "Opzioni", "Record", "Aiuto", "Crediti", "Esci",
         "Riprendi", "Opzioni", "Aiuto", "Crediti", "Menu principale",
         "Suono", "Lingua", "Indietro", "S/ei", "No"},
        {"Triar nivell", "Nova partida", "Opcions", "R/eecords", "Ajuda", "Cr/aedits", "Sortir",
         "Continuar", "Opcions", "Ajuda", "Cr/aedits", "Men/au principal",
         "So", "Idioma", "Tornar", "S/ai", "No"},
        {"Maila aukeratu", "Joko berria", "Aukerak", "Puntuazioak", "Laguntza", "Kredituak", "Irten",
         "Jarraitu", "Aukerak", "Laguntza", "Kredituak", "Menu nagusia",
         "Soinua", "Hizkuntza", "Itzuli", "Bai", "Ez"}
    };
    /**
     * Per menu (0 main, 1 pause, 2 options): its first label in a labels row, and its entry count.
     */
    static final byte[] firstLabel = {0, 7, 12};
    static final byte[] entryCount = {7, 5, 3};

    static int x;
    static int y;
    static int menu;
    static int sound;
    static int language;
    static byte selected;

    /**
     * gap is not needed: one entry shows at a time.
     */
    static void setup(int x, int y, int gap, int menu, int sound, int selected, int language) {
        MenuPanel.x = x;
        MenuPanel.y = y;
        MenuPanel.menu = menu;
        MenuPanel.sound = sound;
        MenuPanel.selected = (byte) selected;
        MenuPanel.language = language;
    }

    /**
     * Direction 1 steps to the previous entry and 0 to the next, wrapping within first .. last.
     */
    static void move(int direction, int first) {
        if (direction == 1) {
            if (--selected < first) {
                selected = (byte) (entryCount[menu] - 1);
            }
        } else if (++selected >= entryCount[menu]) {
            selected = (byte) first;
        }
    }

    static void setSound(int soundOn) {
        sound = soundOn;
    }

    static void setLanguage(int language) {
        MenuPanel.language = language;
    }

    static void draw(Graphics g) {
        TextRenderer.drawAligned(g, x, y, label(), (byte) 0);
    }

    /**
     * The shown entry's label. The options menu adds the sound state and the language to theirs.
     */
    static String label() {
        String[] row = labels[language];
        String label = row[firstLabel[menu] + selected];
        if (menu == 2 && selected == 0) {
            return new StringBuffer(label).append(": ").append(row[sound == 1 ? 15 : 16]).toString();
        } else if (menu == 2 && selected == 1) {
            return new StringBuffer(label).append(": ").append(languages[language]).toString();
        }
        return label;
    }
}
