/*
 * Drives PrefMIDlet through a headless MicroEmulator the way a user would, checking the splash,
 * the three input forms and the results canvas. Each test launches the emulator anew in start,
 * then moves between screens by polling waitFor until the expected Form title or ScoreCanvas
 * appears. It fills TextFields in order and fires commands or key presses. Actions on the UI and
 * painting into the recording Graphics run through onEvents, so they happen on the emulator's
 * event thread and finish before the test goes on. A key press on the results screen starts a new
 * game, so the next play or nameFields call finds step 1 again.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import javax.microedition.lcdui.*;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Запускает настоящий MIDlet в MicroEmulator без окна и ведет его командами и клавишами
public class PrefMIDletTest {
    /**
     * MIDlet under test; its step field is what tells the results apart from the splash.
     */
    private PrefMIDlet midlet;
    /**
     * Launch time, used to check that the splash lasts at least two seconds.
     */
    private long started;

    @Before
    public void start() throws Exception {
        // Set before Headless.main, so the 2000 ms checked later counts from before the launch.
        started = System.currentTimeMillis();
        Headless.main(new String[] {"--appclassloader", "system", "PrefMIDlet"});
        midlet = (PrefMIDlet) MIDletBridge.getCurrentMIDlet(); // Headless создает MIDlet до возврата
    }

    @Test
    public void startShowsSplashThenStep1() throws Exception {
        // The splash is a ScoreCanvas shown before step 1, and painting it must give exactly one
        // image and no text.
        ScoreCanvas splash = waitFor("the splash", () -> screen(ScoreCanvas.class));
        Recorder g = paint(splash);
        assertEquals(1, g.images.size());
        assertTrue(g.texts.isEmpty());
        key(Canvas.KEY_NUM5); // на заставке клавиши ничего не делают
        Form form = form("Шаг 1");
        // Step 1 may appear only once at least 2 s have passed since launch.
        assertTrue(System.currentTimeMillis() - started >= 2000);
        // Item 0 of step 1 is not a field; items 1 and 2 hold the cost per point and the player
        // count, with defaults 50 and 4.
        assertEquals("50", ((TextField) form.get(1)).getString());
        assertEquals("4", ((TextField) form.get(2)).getString());
        assertEquals(Command.EXIT, findCommand("ВЫХОД").getCommandType());
        assertEquals(Command.OK, findCommand("ДАЛЬШЕ").getCommandType());
    }

    @Test
    public void step1ReadsPlayerCountIntoNameFields() throws Exception {
        // The count is kept within 2..4: 9 gives 4, 1 gives 2, and blank falls back to 4; with 3
        // the fields hold numbered default names.
        assertEquals(Arrays.asList("Игрок №1", "Игрок №2", "Игрок №3"), nameFields("3"));
        assertEquals(4, nameFields("9").size());
        assertEquals(2, nameFields("1").size());
        assertEquals(4, nameFields("").size());
    }

    @Test
    public void blankOrZeroCostCountsAs50() throws Exception {
        for (String cost : new String[] {"0", ""}) {
            // Mountains 10 and 0 with blank whists give 10 * 10 / 2 = 50 whists on player 1, which
            // at 50 kopecks is -25 and +25 rubles.
            play(cost, new String[] {"", ""}, "10", "", "0", "");
            assertEquals(Arrays.asList("Игрок №1", "-25 руб.", "Игрок №2", "25 руб."), results());
            // Leaves the results so the next loop pass finds step 1.
            key(Canvas.KEY_NUM0);
        }
    }

    @Test
    public void step2ReadsNamesAndShowsBets() throws Exception {
        form("Шаг 1");
        fill("50", "3");
        next();
        form("Шаг 2");
        // Names are trimmed, and a blank one falls back to its numbered default, as the names
        // array below expects.
        fill(" Аня ", " ", "Вася");
        next();
        Form form = form("Шаг 3");
        String[] names = {"Аня", "Игрок №2", "Вася"};
        // Three players give four items each: the name label, the mountain field and one whist
        // field per other player.
        assertEquals(12, form.size());
        for (int i = 0; i < 12; i++) // метки имен - вправо, поля ввода - нет
            assertEquals(i % 4 == 0, form.get(i).getLayout() == Item.LAYOUT_RIGHT);
        for (int i = 0; i < 3; i++) {
            assertEquals("«" + names[i].toUpperCase() + "»", ((StringItem) form.get(i * 4)).getText());
            assertEquals(" в горе у  " + names[i] + " ", form.get(i * 4 + 1).getLabel());
            // item only moves past other players, so the player's own index is skipped; for i = 1
            // the whists on Аня and Вася are items 6 and 7.
            for (int j = 0, item = i * 4 + 2; j < 3; j++)
                if (j != i) assertEquals(" висты на " + names[j] + " ", form.get(item++).getLabel());
        }
    }

    @Test
    public void step3ShowsEachPlayersWinningsInRubles() throws Exception {
        // гора: 20 10 31 10, наименьшая 10; висты на А +25, на В +52 (10 * 21 / 4)
        // А 98 - 121 = -23, Б 125 - 42 = 83, В 41 - 202 = -161, Г 113 - 12 = 101; по 30 коп.
        play("30", new String[] {"А", "Б", "В", "Г"},
                "20", "12", "30", "4", "10", "40", "", "8", "31", "6", "10", "", "10", "0", "20", "16");
        // For each player the bets are the mountain, then whists on the others in name order;
        // blanks count as 0.
        List<String> first = Arrays.asList("А", "-6 руб.", "Б", "24 руб.", "В", "-48 руб.", "Г", "30 руб.");
        assertEquals(first, results());
        MIDletBridge.getMIDletAccess(midlet).pauseApp(); // после паузы телефон снова зовет startApp
        MIDletBridge.getMIDletAccess(midlet).startApp();
        onEvents(() -> { }); // смена экрана проходит через очередь событий
        assertEquals(first, results());
        // # on the results starts a new game, here with three players.
        key(Canvas.KEY_POUND);
        // гора: 8 14 6; висты на X +6, на Y +26; X 56 - 47 = 9, Y 11 - 65 = -54, Z 65 - 20 = 45; по 50 коп.
        play("50", new String[] {"X", "Y", "Z"}, "8", "10", "20", "14", "5", "0", "6", "30", "3");
        assertEquals(Arrays.asList("X", "4 руб.", "Y", "-27 руб.", "Z", "22 руб."), results());
    }

    @Test
    public void anyKeyOnResultsStartsNewGame() throws Exception {
        form("Шаг 1");
        // Three next() calls with untouched defaults reach the results.
        next();
        next();
        next();
        results();
        key(Canvas.KEY_STAR);
        Form form = form("Шаг 1");
        // After a new game the fields show the defaults again.
        assertEquals("50", ((TextField) form.get(1)).getString());
        assertEquals("4", ((TextField) form.get(2)).getString());
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        form("Шаг 1");
        command("ВЫХОД");
        // Succeeds once the emulator's current MIDlet is no longer a PrefMIDlet; a null current
        // MIDlet keeps the wait going, since waitFor treats null as not yet.
        waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof PrefMIDlet ? null : MIDletBridge.getCurrentMIDlet());
    }

    // с шага 1 до шага 2: имена по умолчанию; затем до результатов и новая игра
    private List<String> nameFields(String count) throws Exception {
        form("Шаг 1");
        fill("50", count);
        next();
        Form form = form("Шаг 2");
        List<String> names = new ArrayList<>();
        // Starts at 1 to skip item 0, which is not a name field.
        for (int i = 1; i < form.size(); i++) names.add(((TextField) form.get(i)).getString());
        next();
        form("Шаг 3");
        next();
        results();
        key(Canvas.KEY_NUM1);
        return names;
    }

    private void play(String cost, String[] names, String... bets) throws Exception {
        form("Шаг 1");
        fill(cost, "" + names.length);
        next();
        form("Шаг 2");
        fill(names);
        next();
        form("Шаг 3");
        // Step 3 fields run per player: mountain first, then whists on each other player.
        fill(bets);
        next();
    }

    // текст, выведенный на канву результатов; в каждом углу - масть
    private List<String> results() throws Exception {
        // The splash is also a ScoreCanvas, so waiting for midlet.step != 0 keeps the splash from
        // being read as results.
        ScoreCanvas canvas = waitFor("the results", () -> midlet.step != 0 ? screen(ScoreCanvas.class) : null);
        Recorder g = paint(canvas);
        int w = canvas.getWidth(), h = canvas.getHeight();
        // Corner images must come top-left, top-right, bottom-left, bottom-right, each anchored to
        // its own corner.
        assertEquals(Arrays.asList("0,0," + (Graphics.TOP | Graphics.LEFT), w + ",0," + (Graphics.TOP | Graphics.RIGHT),
                "0," + h + "," + (Graphics.BOTTOM | Graphics.LEFT), w + "," + h + "," + (Graphics.BOTTOM | Graphics.RIGHT)), g.images);
        return g.texts;
    }

    private Recorder paint(ScoreCanvas canvas) throws Exception {
        Recorder g = new Recorder();
        // Painting on the event thread keeps it from racing with the MIDlet's own updates.
        onEvents(() -> canvas.paint(g));
        return g;
    }

    private void fill(String... values) throws Exception {
        // values are used in order, one per TextField, so too few values raise an index error that
        // onEvents turns into an AssertionError.
        Form form = (Form) current();
        onEvents(() -> {
            for (int i = 0, v = 0; i < form.size(); i++)
                if (form.get(i) instanceof TextField) ((TextField) form.get(i)).setString(values[v++]);
        });
    }

    private void next() throws Exception {
        command("ДАЛЬШЕ");
    }

    private void command(String label) throws Exception {
        Command command = findCommand(label);
        // Delivers the command through DisplayAccess to the current screen, as if the user picked
        // it.
        onEvents(() -> access().commandAction(command, current()));
    }

    private Command findCommand(String label) {
        // Only commands on the current UI are searched, so a label on another screen is not found.
        for (Object ui : access().getCurrentUI().getCommandsUI())
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) return ((CommandUI) ui).getCommand();
        throw new AssertionError("no command " + label + " on " + current());
    }

    private void key(int code) throws Exception {
        // The key goes to whichever screen is current.
        onEvents(() -> access().keyPressed(code));
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private Form form(String title) throws Exception {
        return waitFor(title, () -> {
            Form form = screen(Form.class);
            return form != null && title.equals(form.getTitle()) ? form : null;
        });
    }

    // текущий экран, если он этого типа; ошибка, если это сообщение об ошибке
    private <T> T screen(Class<T> type) {
        Displayable d = current();
        // An Alert fails at once with its text instead of waiting out the 10 s timeout.
        if (d instanceof Alert) throw new AssertionError("error alert: " + ((Alert) d).getString());
        return type.isInstance(d) ? type.cast(d) : null;
    }

    // выполняет r в потоке событий эмулятора и ждет его окончания
    private void onEvents(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // One-element array lets the lambda hand its Throwable back to the test thread.
        Throwable[] error = new Throwable[1];
        Display.getDisplay(midlet).callSerially(() -> {
            // countDown in finally, so a throwing r never leaves the wait hanging.
            try { r.run(); } catch (Throwable t) { error[0] = t; } finally { done.countDown(); }
        });
        assertTrue("event thread timed out", done.await(10, TimeUnit.SECONDS));
        // Rethrown on the test thread with the original as its cause.
        if (error[0] != null) throw new AssertionError(error[0]);
    }

    private static <T> T waitFor(String what, Supplier<T> probe) throws InterruptedException {
        // Polls every 20 ms for up to 10 s; the sleep comes after each probe, so the first probe
        // is immediate.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T value = probe.get();
            if (value != null) return value;
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    // Graphics, запоминающая выведенные строки и места изображений
    private static class Recorder extends Graphics {
        final List<String> texts = new ArrayList<>();
        final List<String> images = new ArrayList<>();

        /**
         * Colour, font and fill do nothing here; only text and images are recorded.
         */
        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        /**
         * Strings are kept in draw order, which results returns as name and sum pairs.
         */
        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            // Null images are skipped; each entry is "x,y,anchor" in the form results compares.
            if (image != null) images.add(x + "," + y + "," + anchor);
        }
    }
}
