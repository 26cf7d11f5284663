/*
 * Runs the game as a MIDlet with three screens: a menu form, a text box for rectangle source, and
 * a file list. On the first start it builds the game and all screens; later starts change nothing.
 * OK from the menu shows the game. OK from the text box first loads the box's lower-cased text
 * into the game. BACK from either screen shows the file list. The fields are static so that the
 * static level() and exit() can switch screens, which only works after startApp has run.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main
	extends MIDlet
	implements CommandListener {
	private static Display display;
	private static Game game;
	private static Form menu;
	private static TextBox box;
	private static FileList file;

	protected void startApp()
		throws MIDletStateChangeException {
		// startApp can run again after a pause, so this check keeps the existing game and screens.
		if (display != null) return;
		game = new Game();
		display = Display.getDisplay(this);

		menu = new Form("XMas-Ball v0.2");
		menu.setCommandListener(this);
		menu.addCommand(new Command("Старт", Command.OK, 1));
		menu.addCommand(new Command("Из файла", Command.BACK, 3));
		menu.append("Всех с наступившим Новым Годом!\n"
			+ "\n== О игре: ==\n"
			+ "Управление: джойстиком\n"
			+ "Уровень: * (пред) и # (след)\n"
			+ "Калибровка: дж.вниз\n"
			+ "Редактор карт: 0\n"
			+ "\n"
			+ "При калибровке устанавливется абсолютно вертикальное "
			+ "положение устройства.\n"
			+ "Автор: Пётр pyotrDev [pyotr@mail.example], 2013");

		box = new TextBox("FileRect me v0.1!", "", 40960, TextField.ANY);
		box.setCommandListener(this);
		box.addCommand(new Command("Старт", Command.OK, 1));
		box.addCommand(new Command("Из файла", Command.BACK, 3));

		// The text box must already exist here, because the file list is given it.
		file = new FileList(box, game, display);
		display.setCurrent(menu);
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional)
		throws MIDletStateChangeException {
		display.setCurrent(null);
		game.close();
	}

	/**
	 * Each row needs at least four values, and only the first four are used: {10, 20, 30, 40}
	 * becomes "FillRect(10, 20, 30, 40);". Calling this before startApp fails, because box and
	 * display are still null.
	 */
	public static void level(int[][] src) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < src.length; i++) {
			text.append("FillRect(").append(src[i][0])
				.append(", ").append(src[i][1])
				.append(", ").append(src[i][2])
				.append(", ").append(src[i][3])
				.append(");\n");
		}
		box.setString(text.toString());
		display.setCurrent(box);
	}

	
	public static void exit() {
		display.setCurrent(menu);
	}
	public void commandAction(Command command, Displayable displayable) {
		switch (command.getCommandType()) {
		case Command.OK:
			if (displayable == box) {
				// The text is read and lower-cased before the box is cleared, because clearing it
				// first would lose the source.
				String source = box.getString().toLowerCase();
				box.setString("");
				game.loadFillRect(source);
			}
			display.setCurrent(game);
			return;

		// Command types other than OK and BACK are ignored.
		case Command.BACK:
			display.setCurrent(file);
			return;
		}
	}
}
