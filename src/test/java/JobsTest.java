/*
 * Drives the MIDlet end to end inside one headless MicroEmulator, which is started once with a
 * temporary home folder holding a level file. The tests share the static midlet, display, menu and
 * game, and @Before returns to the menu before each one. Screens and game state are observed by
 * polling, through waitFor, and private fields are read and written by reflection. Levels run from
 * 0 to 9, and a map loaded from text sets level to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Each job of the MIDlet, as MicroEmulator starts it in this JVM (one MIDlet for all tests). */
public class JobsTest {
    /**
     * The first two walls of level 0's map as the editor writes them; tests match it with
     * startsWith because the map continues past them.
     */
    private static final String LEVEL_1 = "FillRect(-100, 0, 80, 150);\nFillRect(-50, 60, 100, 80);\n";
    private static Main midlet;
    private static Display display;
    private static Form menu;
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        // This folder becomes user.home, so e/levels/floor.txt below it is what the file browser
        // later reaches as e/, levels/ and floor.txt.
        File home = Files.createTempDirectory("xmas-ball").toFile();
        File levels = new File(home, ".microemulator/filesystem/e/levels");
        levels.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(levels, "floor.txt"));
        out.write("FillRect(-100, 20, 650, 50);\nFillRect(-100, -60, 10, 10);\n".getBytes("UTF-8"));
        out.close();
        // Set before the emulator starts, so that its file system is rooted in the temporary
        // folder.
        System.setProperty("user.home", home.getPath());
        // The system class loader makes the MIDlet's classes the same ones this test compiles
        // against, which the casts to Main and Game rely on.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        menu = (Form) shown(Form.class);
        // game is a static field of Main; field() reads it with a null receiver because the owner
        // is a Main.
        game = (Game) field(midlet, "game");
    }

    @Before
    public void backToMenu() throws Exception {
        // Main.exit is static, and shown() then waits until the menu Form is current again.
        Main.exit();
        shown(Form.class);
    }

    @Test
    public void startShowsMenuWithItsCommands() throws Exception {
        assertEquals("XMas-Ball v0.2", menu.getTitle());
        assertTrue(((StringItem) menu.get(0)).getText().contains("Редактор карт: 0"));
        // getCommands is declared two classes above Form, so call() looks it up there.
        Vector commands = (Vector) call(menu, "getCommands");
        assertEquals("Старт", ((Command) commands.elementAt(0)).getLabel());
        assertEquals("Из файла", ((Command) commands.elementAt(1)).getLabel());
    }

    @Test
    public void playFallsRollsTurnsCrashesAndFinishes() throws Exception {
        play();
        // Ten presses of * clamp the game at level 0, whatever level it was on.
        for (int i = 0; i < 10; i++) game.keyPressed(Canvas.KEY_STAR);
        waitFor(() -> (Float) field(game, "yS") > 45 ? "landed on level 1's second wall" : null);
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        assertTrue(input().getAngle() > 0);
        waitFor(() -> (Float) field(game, "xS") > 5 ? "rolled right" : null);
        game.keyReleased(game.getKeyCode(Canvas.RIGHT));
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        // DOWN sets the angle straight back to 0, while it is still growing.
        assertEquals(0, input().getAngle());
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        assertTrue(input().getAngle() < 0);
        game.keyReleased(game.getKeyCode(Canvas.LEFT));

        // A loaded map replaces the level with a single wall far below the ball, so the fall ends
        // in the loss message and yS is reset to 0.
        game.loadFillRect("fillrect(-100,200,650,10)");
        paused("Потрачено!");
        assertEquals(0f, field(game, "yS"));
        // The loaded map left level at -1, so * steps to level 0; at xS 300 the ball is past that
        // level's finish, and finishing makes level 1.
        game.keyPressed(Canvas.KEY_STAR);

        // The finish is checked even while paused, so the ball can be put there safely.
        set("xS", 300f);
        paused("Level UP!");
        assertEquals(1, field(game, "level"));
        // Ten presses of # clamp at level 9, and xS 880 is past its finish.
        for (int i = 0; i < 10; i++) game.keyPressed(Canvas.KEY_POUND);
        set("xS", 880f);
        paused("You WIN!");
        assertEquals(9, field(game, "level"));
    }

    @Test
    public void softKeysPauseRestartAndLeave() throws Exception {
        play();
        // -6 is the left soft key, and each press toggles pause.
        game.keyPressed(-6);
        assertEquals(true, field(game, "pause"));
        game.keyPressed(-6);
        assertEquals(false, field(game, "pause"));
        game.loadFillRect("fillrect(-100,2000,650,10)");
        waitFor(() -> (Float) field(game, "yS") > 20 ? "falling" : null);
        // While running, -7 restarts the level on the same screen, which puts yS back near 0.
        game.keyPressed(-7);
        assertTrue((Float) field(game, "yS") < 1);
        assertSame(game, display.getCurrent());
        // Pausing first makes -7 leave for the menu instead.
        game.keyPressed(-6);
        game.keyPressed(-7);
        shown(Form.class);
        // Shown again before the paused loop wakes, the game keeps one loop thread.
        play();
        // Gives a second loop thread time to start, if one was made, before the threads running
        // Game.run are counted.
        Thread.sleep(400);
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
            .anyMatch(frame -> frame.getClassName().equals("Game") && frame.getMethodName().equals("run"))).count());
    }

    @Test
    public void hashAndStarStepLevelsWithinBounds() throws Exception {
        play();
        // Twelve presses are more than the steps to level 9, so the editor shows the top level's
        // map.
        for (int i = 0; i < 12; i++) game.keyPressed(Canvas.KEY_POUND);
        assertTrue(editorText().startsWith("FillRect(96, 40, 157, 13);\n"));
        // Started from the editor, the text is a loaded map; * then steps to level 1.
        command(Command.OK);
        game.keyPressed(Canvas.KEY_STAR);
        assertTrue(editorText().startsWith(LEVEL_1));
    }

    @Test
    public void mapEditorPlaysEditedTextAndOpensFiles() throws Exception {
        play();
        // SetFinish is taken as the finish and not kept in the map text, as the editor text read
        // back below shows.
        editor().setString("FillRect(-100, 20, 650, 50);\nSetFinish(5);");
        command(Command.OK);
        shown(Game.class);
        assertEquals("FillRect(-100, 20, 650, 50);\n", editorText());
        command(Command.OK);
        shown(Game.class);
        // A finish of 5 is reached soon after rolling right; from a loaded map, level up moves to
        // level 0.
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        paused("Level UP!");
        game.keyReleased(game.getKeyCode(Canvas.RIGHT));
        assertTrue(editorText().startsWith(LEVEL_1));
        // BACK from the editor opens the file browser.
        command(Command.BACK);
        shown(FileList.class);
    }

    @Test
    public void fileBrowserWalksFoldersAndPlaysAFile() throws Exception {
        // BACK on the menu opens the file browser.
        command(Command.BACK);
        FileList files = (FileList) shown(FileList.class);
        select(files, "e/");
        assertEquals("e/", files.getTitle());
        select(files, "levels/");
        assertEquals("e/levels/", files.getTitle());
        // Each Up command climbs one folder: e/levels/, then e/, then the root titled Мой девайс.
        files.commandAction(new Command("Вверх", Command.BACK, 4), files);
        files.commandAction(new Command("Вверх", Command.BACK, 4), files);
        assertEquals("Мой девайс", files.getTitle());
        // Up at the root leaves the browser for a TextBox.
        files.commandAction(new Command("Вверх", Command.BACK, 4), files);
        shown(TextBox.class);
        command(Command.BACK);
        shown(FileList.class);
        select(files, "e/");
        select(files, "levels/");
        select(files, "floor.txt");
        shown(Game.class);
        assertEquals("FillRect(-100, 20, 650, 50);\nFillRect(-100, -60, 10, 10);\n", editorText());
    }

    @Test
    public void downloadAddsTheServedLevel() throws Exception {
        int port;
        // Opening a socket on port 0 finds a free port, which is closed again for the server to
        // take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the stub as a single-file source program with this JVM's own java.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/LevelServer.java", String.valueOf(port), "stubs/levels").inheritIO().start();
        try {
            // A successful connect proves the server is listening; a failed one returns null, so
            // the wait goes on.
            waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return "level server up";
                } catch (Exception e) {
                    return null;
                }
            });
            // With the stub as HTTP proxy, the game's level request goes to it whatever host the
            // game names.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            // download(1) adds the three served walls after the map's own wall and sets finish to
            // 400.
            game.loadFillRect("download(1)\nfillrect(0,300,10,10)");
            assertEquals("FillRect(0, 300, 10, 10);\nFillRect(-100, 60, 200, 20);\n"
                + "FillRect(100, 80, 150, 20);\nFillRect(250, 100, 200, 20);\n", editorText());
            assertEquals(400, field(game, "finish"));
            // The stub has no level 99 and answers 404, so only the map's own wall is left.
            game.loadFillRect("download(99)\nfillrect(0,300,10,10)");
            assertEquals("FillRect(0, 300, 10, 10);\n", editorText());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void levelTextKeepsSignsFourNumbersAndFinish() throws Exception {
        // Numbers past the fourth are dropped and missing ones become 0, setfinish keeps its sign,
        // an unknown rect line is skipped, and loading sets level to -1.
        game.loadFillRect("fillrect(-5,-6,7,8,9)\nfillrect(1,-2)\nsetfinish(-20)\nrect(1,1,1,1)");
        assertEquals("FillRect(-5, -6, 7, 8);\nFillRect(1, -2, 0, 0);\n", editorText());
        assertEquals(-20, field(game, "finish"));
        assertEquals(-1, field(game, "level"));
    }

    private static void play() throws Exception {
        midlet.commandAction(new Command("Старт", Command.OK, 1), menu);
        shown(Game.class);
    }

    /** The map that key 0 writes into the editor. */
    private static TextBox editor() throws Exception {
        // Key 0 writes the current map into a TextBox and shows it.
        game.keyPressed(Canvas.KEY_NUM0);
        return (TextBox) shown(TextBox.class);
    }

    private static String editorText() throws Exception {
        return editor().getString();
    }

    private static void command(int type) {
        // The command is sent through the MIDlet's handler, with whatever screen is current as its
        // source; its label is empty.
        midlet.commandAction(new Command("", type, 1), display.getCurrent());
    }

    private static void select(FileList list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                // The item is selected before SELECT_COMMAND is sent, so the list acts on that
                // entry.
                list.setSelectedIndex(i, true);
                list.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(name + " is not listed in " + list.getTitle());
    }

    private static KeyInput input() throws Exception {
        return (KeyInput) field(game, "input");
    }

    private static Displayable shown(Class<?> type) throws Exception {
        // Returns the current displayable once it is of the given type, so callers can cast the
        // result.
        return (Displayable) waitFor(() -> type.isInstance(display.getCurrent()) ? display.getCurrent() : null);
    }

    private static void paused(String text) throws Exception {
        // Waits for the game's pause message to equal text.
        waitFor(() -> text.equals(field(game, "pauseStr")) ? text : null);
    }

    private static Object waitFor(Callable<Object> condition) throws Exception {
        // Polls every 20 ms for at most 10 s; any non-null result ends the wait, and an exception
        // from the condition ends it as well.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Object result = condition.call();
            if (result != null) return result;
        }
        throw new AssertionError("timed out");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Main ? null : owner);
    }

    private static void set(String name, float value) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        // setFloat needs a float field, as xS is; the value goes into the running game.
        field.setFloat(game, value);
    }

    private static Object call(Object owner, String name) throws Exception {
        // For a Form this is Displayable (Form, then Screen, then Displayable), where getCommands
        // is declared.
        Method method = owner.getClass().getSuperclass().getSuperclass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(owner);
    }
}
