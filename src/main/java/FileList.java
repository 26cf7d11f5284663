/*
 * Lets the user browse the device's file roots and folders and pick a level file. The list shows
 * the contents of dir, or the roots when dir is "/". Selecting an entry appends its name, and Back
 * strips the last part. showDir then lists the new path, or, when the path names a file, passes
 * the file's text to Game.loadFillRect and shows the game.
 */
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 *
 * Выбор файла
 */
public class FileList extends List implements CommandListener {
    private final Display ds;
    private final Game game;
    private final TextBox tb;
    
    private String dir;
    private FileConnection fc;
    private Enumeration enumeration;
    
    public FileList(TextBox tb, Game game, Display ds) {
        super("Мой девайс", List.IMPLICIT);
        setCommandListener(this);
        addCommand(new Command("Вверх", Command.BACK, 4));
        this.tb = tb;
        this.ds = ds;
        this.game = game;
        dir = "/";
        showDir();
    }
    
    public void commandAction(Command c, Displayable d) {
        if(c == List.SELECT_COMMAND) {
            String name = getString(getSelectedIndex());
            // At the root the root name alone becomes the path, so no leading slash is added.
            dir = "/".equals(dir)? name : dir + name;
            showDir();
        } else if(c.getCommandType() == Command.BACK) {
            // Searching from length - 2 skips the trailing slash: "E:/photos/" finds index 2 and
            // becomes "E:/", while "E:/" finds none and falls back to "/".
            int slash = dir.lastIndexOf('/', dir.length() - 2);
            if("/".equals(dir)) {
                // Back at the root returns to the text box; the root list is still rebuilt below.
                ds.setCurrent(tb);
            } else {
                if (slash != -1) dir = dir.substring(0, slash + 1);
                else dir = "/";
            }
            showDir();
        }
    }
    
    private void showDir() {
        // Any failure ends the refresh silently, keeping the entries added so far.
        try {
            deleteAll();
            if("/".equals(dir)) {
                enumeration = FileSystemRegistry.listRoots();
                setTitle("Мой девайс");
            } else {
                setTitle(dir);
                fc = (FileConnection) Connector.open("file:///" + dir);
                if(fc.isDirectory()) {
                    enumeration = fc.list();
                } else {
                    // A selected file is read byte by byte as level text, each byte taken as one
                    // char, and lower-cased as Main does with the editor's text.
                    StringBuffer fill = new StringBuffer();
                    InputStream is = fc.openInputStream();
                    for(int i = is.read(); i != -1; i = is.read())
                        fill.append((char)i);
                    is.close();
                    game.loadFillRect(fill.toString().toLowerCase());
                    ds.setCurrent(game);
                }
            }
            while (enumeration.hasMoreElements()) {
                String fileName = (String)enumeration.nextElement();
                append(fileName, null);
            }
            if(fc != null) fc.close();
        } catch (Exception e) {}
    }
}
