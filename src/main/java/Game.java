/*
 * Runs a tilt-ball game on a full-screen canvas: the player turns the gravity direction through an
 * Input, and the ball rolls among walls until its scroll position passes the finish. Maps come
 * from the built-in LEVELS and FINISH tables or from text parsed by loadFillRect, and loadMap
 * turns either into Wall objects. showNotify starts the run thread, which sleeps while wait is set
 * until sizeChanged has built the screen buffer and sprites. Each frame is drawn into that buffer,
 * and paint only copies it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable {
    /**
     * Gravity added per frame, split by the input angle into a sideways part (sine) and a downward
     * part (cosine).
     */
    private static final float G = 0.4f;
    /**
     * Each level is a list of four-number rows, the same shape loadFillRect builds from
     * fillrect(...) commands; loadMap makes one Wall from each row.
     */
    private static final int[][][] LEVELS = {
        {    //уровень 1
            {-100,0,80,150},
            {-50,60,100,80},
            {50,80,60,50},
            {90,70,60,50},
            {150,110,50,10},
            {180,55,60,15},
            {220,60,80,20},
            {250,0,100,100},
            {-100,120,650,50}
        },
        {    //уровень 2
            {-19,55,63,62}, {122,76,63,44}, {68,86,55,30}, {215,203,0,0}, {214,15,64,75},
            {-92,116,364,79}, {301,116,47,78}, {-91,1,28,117}, {392,32,90,82}, {348,137,151,57},
            {178,200,85,63}, {253,241,298,52}, {523,213,54,29}, {499,154,40,44}
        },
        {    //уровень 3
            {-16,39,29,229}, {111,-3,83,64}, {86,61,108,34}, {12,167,44,19}, {-85,306,316,67},
            {128,222,103,84}, {-84,-1,22,307}, {271,177,72,108}, {162,95,136,82}, {225,326,133,47}
        },
        {    //уровень 4
            {-60,46,283,24}, {-80,191,0,0}, {-99,-2,19,196}, {-59,114,281,24}, {222,49,22,89},
            {-78,181,309,48}, {228,77,104,24}, {228,191,29,116}, {250,281,195,26}, {366,-3,66,213}
        },
        {    //уровень 5
            {-16,22,30,208},{80,-4,158,27},{128,72,1,5},{117,15,103,40},{81,54,48,170},{-18,258,168,30},{-48,-4,32,52},{-89,45,77,40},{-71,81,59,54},{-87,127,77,56},{-76,171,62,63},
            {-69,265,52,77},{-93,372,147,24},{46,388,99,68},{220,433,293,8},{220,386,101,8},{200,391,47,45},{143,420,67,51},{-58,383,115,102},{366,264,106,130},{290,128,125,137}
        },
        {    //уровень 6
            {-43,829,91,15},{81,-4,29,100},{79,136,84,51},{69,179,67,63},{97,222,63,114},{79,301,80,101},{119,390,65,107},
            {66,475,100,92},{108,520,91,141},{59,633,100,98},{133,696,70,126},{90,750,63,92},{40,819,132,31},{-92,694,75,157},
            {-99,-1,32,76},{-94,76,59,112},{-77,180,53,66},{-100,210,80,109},{-109,303,85,159},{-81,446,47,83},{-76,498,64,80},
            {-87,557,52,104},{-80,628,55,79},{142,195,103,44},{233,137,34,88},{186,75,53,65},{204,231,72,102},{177,323,97,147}
        },
        {    //уровень 7
            {-17,35,188,16},{168,44,40,43},{-82,-3,15,48},{-93,44,33,12},{-25,10,8,48},{270,7,139,160},
            {235,163,130,134},{137,176,115,133},{31,194,143,147},{-42,228,99,133},{-96,250,79,131},
            {-95,52,47,96},{-51,45,40,31},{-59,64,63,84},{252,96,29,21}
        },
        {    //уровень 8
            {-26,41,60,25},{19,50,47,101},{137,20,182,40},{-68,58,109,148},{232,4,28,30},{208,134,76,86},{24,179,193,55},
            {229,44,48,54},{283,131,43,68},{295,95,52,47},{-98,256,111,61},{7,252,25,16},{14,261,67,53},{68,267,242,46},
            {18,222,9,17},{-97,3,8,252}
        },
        {    //уровень 9
            {-85,29,172,15},{73,39,74,139},{-47,-2,22,33},{-87,249,246,28},{131,226,203,77},{129,86,77,32},
            {235,110,65,25},{140,153,62,25},{218,203,21,35},{247,165,17,61},{267,198,74,34},{278,161,35,40},
            {259,123,56,48},{282,60,35,52},{249,11,54,57}
        },
        {    //уровень 10
            {96,40,157,13},{75,104,37,27},{102,76,33,31},{124,87,39,34},{136,115,19,33},{123,144,28,37},
            {102,157,34,36},{71,182,49,29},{62,201,23,53},{81,220,58,34},{138,211,27,46},{195,205,45,43},
            {181,173,30,50},{236,184,31,44},{252,126,26,68},{194,146,19,41},{187,124,27,24},{197,107,19,25},
            {204,77,24,37},{221,68,15,10},{235,60,22,34},{251,84,15,30},{257,107,23,23},{316,140,21,21},
            {328,116,22,27},{340,91,22,31},{353,70,23,23},{364,51,23,26},{380,40,28,140},{383,166,23,58},
            {376,221,37,30},{288,39,22,13},{540,164,18,41},{476,207,22,35},{493,223,25,20},{515,207,11,17},
            {524,194,16,29},{520,142,23,23},{508,128,25,27},{522,106,31,25},{548,78,35,47},{545,41,20,38},
            {507,23,46,28},{455,58,21,17},{463,38,35,23},{486,32,27,18},{442,192,41,28},{274,231,66,19},
            {67,288,190,43},{240,318,201,26},{467,270,50,113},{431,374,56,20},{372,336,30,87},{393,420,92,15},{-10,12,69,4}
        },
    };
    /**
     * Finish position per level, indexed like LEVELS; a positive value is reached when xS grows to
     * it, a negative one when xS falls to it, so level 7 ends at -100.
     */
    private static final int[] FINISH = new int[]{
        300,
        530,
        315,
        390,
        400,
        215,
        -100,
        260,
        -70,
        880
    };
    private String pauseStr;
    private Image screen,fin,ball,snow[];
    private Graphics screenGraphics;
    private Thread thread;
    private Random random = new Random();
    /**
     * Pixels per world unit, one hundredth of the screen width; the ball is drawn at 50 units on
     * both axes.
     */
    private float part;
    /**
     * Velocity and scroll position; walls are drawn relative to xS and yS, so the ball stays fixed
     * on screen while these change.
     */
    private float xV = 0f,yV = 0f,xS = 0f,yS = 0f;
    /**
     * level is -1 for a parsed map, and yP offsets the ball on the pause screen, with -1 holding
     * it still.
     */
    private int cmap[][], level, finish, yP, wDisplay,hDisplay;
    private Wall map[];
    private Input input;
    /**
     * While wait is true the loop only sleeps, so no frame draws before sizeChanged has built the
     * images.
     */
    private boolean run,pause, wait = true;
    
    public Game() {
        input = new KeyInput();
        loadMap(LEVELS[level]);
        finish = FINISH[level];
    }

    public void close() {
        run = false;
    }
    
    /**
     * Each show starts a fresh loop thread after setting run, so the loop condition holds from the
     * start.
     */
    protected void showNotify() {
        setFullScreenMode(true);
        run = true;
        thread = new Thread(this);
        thread.start();
    }
    
    protected void hideNotify() {
        run = false;
        pause = true;
        yP = -1;
        pauseStr = "Меню";
    }
    
    protected void sizeChanged(int w, int h) {
        if (wDisplay == w && hDisplay == h) return;
        wait = true;
        wDisplay = w;
        hDisplay = h;
        screen = Image.createImage(w,h);
        
        screenGraphics = screen.getGraphics();
        // At a width of 240 pixels, part is 2.4 and the ball sprite is d = 48 pixels square.
        part = w / 100f;
        int d = (int) (part * 20);
        // получаем random цвет
        int r = 0, g = 0, b = 0;
        switch (random.nextInt(3)) {
            case 0:
                r = 64;
                break;
            case 1:
                g = 64;
                break;
            case 2:
                b = 64;
                break;
        }
        // получаем шаг изменения
        int dR = (240 - r) * 3 / d;
        int dG = (240 - g) * 3 / d;
        int dB = (240 - b) * 3 / d;
        Image temp = Image.createImage(d, d);
        Graphics gr = temp.getGraphics();
        gr.fillRect(0, 0, d, d);
        for (int j = 0; j < d / 3; j++) {
            gr.setColor(r += dR, g += dG, b += dB);
            // Each ring starts j pixels in but is 5j smaller, so its centre drifts up and left.
            gr.fillArc(j, j, d - j * 5, d - j * 5, 0, 360);
        }
        int[] array = new int[d * d];
        temp.getRGB(array, 0, d, 0, 0, d, d);
        // Opaque black pixels become fully transparent, so only the drawn shape shows.
        for (int j = 0; j < array.length; j++) {
            if (array[j] == 0xFF000000) {
                array[j] = 0;
            }
        }
        ball = Image.createRGBImage(array, d, d, true);
        // Three overlay frames of a white ring with six spokes, each turned 20 degrees further,
        // covering the 60-degree spoke spacing to animate rolling.
        snow = new Image[3];
        for (int i = 0; i < snow.length; i++) {
            gr.setColor(0);
            gr.fillRect(0, 0, d, d);
            gr.setColor(0xFFFFFF);
            gr.drawArc(d / 4, d / 4, d / 2, d / 2, 0, 360);
            for (int j = 0; j < 6; j++) {
                gr.drawLine(d / 2, d / 2, (int) (d / 2 + d / 3 * Math.cos(Math.toRadians(j * 60 + i * 20))), (int) (d / 2 + d / 3 * Math.sin(Math.toRadians(j * 60 + i * 20))));
            }
            temp.getRGB(array, 0, d, 0, 0, d, d);
            for (int j = 0; j < array.length; j++) {
                if (array[j] == 0xFF000000) {
                    array[j] = 0;
                }
            }
            snow[i] = Image.createRGBImage(array, d, d, true);
        }
        // The finish strip is t = 5 units wide; triangles repeat every 2t pixels, and looping to m
        // inclusive covers the partial period at the bottom.
        int t = (int) (part * 5);
        int m = hDisplay / t;
        fin = Image.createImage(t, hDisplay);
        gr = fin.getGraphics();
        gr.setColor(0x800000);
        for (int j = 0; j <= m; j++) {
            gr.fillTriangle(0, j * t * 2, t, j * t * 2, 0, (j * 2 + 1) * t);
            gr.fillTriangle(0, j * t * 2, t, j * t * 2, t, (j * 2 - 1) * t);
        }
        Wall.sizeChanged((int) (part * 10), random, (int)Math.ceil(h / part));
        System.gc();
        wait = false;
    }
    
    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    public void run() {
        // Index of the wall the ball rests on, -1 when none; while it is set no vertical gravity
        // is applied.
        int on = -1;
        float ballAngle = 0;
        pause = false;
        pauseStr = "Сброс";
        frame:
        // A thread that a later showNotify has replaced ends here, so one loop runs at a time.
        while (run && thread == Thread.currentThread())
            try {
                while (wait) Thread.sleep(100);
                screenGraphics.setColor(0x44);
                screenGraphics.fillRect(0, 0, wDisplay, hDisplay);
                
                // A finish of 0 matches neither test; after a parsed map (level -1), reaching the
                // finish loads the first built-in level.
                if(finish > 0 && xS >= finish || finish < 0 && xS <= finish) {
                    pause = true;
                    pauseStr = level == LEVELS.length - 1? "You WIN!" : "Level UP!";
                    if (level < LEVELS.length - 1) {
                        loadMap(LEVELS[++level]);
                        finish = FINISH[level];
                    }
                }
                
                // The pause ball sits at the centre offset by yP, which grows 2 pixels per frame
                // up to half the height, so after a crash (yP = 0) it drops.
                if(pause) {
                    screenGraphics.setColor(0xFFFF00);
                    screenGraphics.drawImage(fin, wDisplay / 2, 0, Graphics.TOP | Graphics.HCENTER);
                    screenGraphics.drawImage(ball, wDisplay / 2, hDisplay / 2 + yP, Graphics.VCENTER | Graphics.HCENTER);
                    screenGraphics.drawImage(snow[0], wDisplay / 2, hDisplay / 2 + yP, Graphics.VCENTER | Graphics.HCENTER);
                    screenGraphics.drawString("Продолж.", 0, hDisplay, Graphics.BOTTOM | Graphics.LEFT);
                    screenGraphics.drawString(pauseStr, wDisplay, hDisplay, Graphics.BOTTOM | Graphics.RIGHT);
                    repaint();
                    if(yP != -1 && yP < hDisplay / 2) yP += 2;
                    Thread.sleep(200);
                    continue;
                }
                boolean onAir = true;
                long ct = System.currentTimeMillis();
                float v = (float) Math.sqrt(xV * xV + yV * yV);
                //обработка анимации шарика
                ballAngle += v / (xV > 0? 8 : -8) + snow.length;
                ballAngle = (ballAngle % snow.length + snow.length) % snow.length;
                // получение угла, и шага
                int angle = input.getAngle();
                float rad = (float) Math.toRadians(angle);
                input.run();
                // стена проверяется повторно, пока она сталкивается с шариком
                for(int i = 0; i < map.length;) {
                    // A hit returns x and y corrections in d[0] and d[1]; the axis needing the
                    // smaller push is resolved.
                    float[] d = map[i].draw(screenGraphics,xS, yS, part);
                    // Support from wall on ends once that wall reports a zero x correction, after
                    // which vertical gravity acts again.
                    if (on == i && d[0] == 0) on = -1;
                    if(d != Wall.empty) {
                        if(Math.abs(d[1]) <= Math.abs(d[0])) {
                            // Only a fast downward hit, yV above 10, crashes: motion and input
                            // reset, and continue frame skips the rest of the frame.
                            if (yV > 10) {
                                pause = true;
                                yP = 0;
                                pauseStr = "Потрачено!";
                                input.reset();
                                xV = yV = xS = yS = 0;
                                continue frame;
                            }
                            onAir = false;
                            on = i;
                            yS += d[1];
                            yV = 0;
                        } else {
                            // A sideways hit crashes above 10 in either direction; otherwise it
                            // stops horizontal motion.
                            if(Math.abs(xV) > 10) {
                                pause = true;
                                yP = 0;
                                pauseStr = "Потрачено!";
                                input.reset();
                                xV = yV = xS = yS = 0;
                                continue frame;
                            } else {
                                onAir = false;
                                xS += d[0];
                                xV = 0;
                            }
                        }
                    } else {
                        i++;
                    }
                }
                // Free motion only when no wall touched the ball this frame: at angle 0 all of G
                // pulls down, at 90 all of it adds to xV.
                if(onAir) {
                    xS += xV;
                    xV += G * (float) Math.sin(rad);
                    if(on == -1) {
                        yV += G * (float) Math.cos(rad);
                        yS += yV;
                    }
                }
                // Drawn only within 50 units of the ball, offset (finish - xS) * part: finish 300
                // at xS 280 lands 48 pixels right of centre at part 2.4.
                if (xS - 50 <= finish && xS + 50 >= finish) {
                    screenGraphics.drawImage(fin, wDisplay / 2 + (int) ((finish - xS) * part), 0, Graphics.TOP | Graphics.HCENTER);
                }
                screenGraphics.drawImage(ball, (int) (part * 50), (int) (part * 50), Graphics.VCENTER | Graphics.HCENTER);
                screenGraphics.drawImage(snow[(int) ballAngle], (int) (part * 50), (int) (part * 50), Graphics.VCENTER | Graphics.HCENTER);
                screenGraphics.setColor(0xFF0000);
                // A red half arc around the ball, 20 units across, shows the current tilt angle.
                screenGraphics.drawArc((int) (part * 40), (int) (part * 40), (int) (part * 20), (int) (part * 20), angle,-180);
                // Red rises with speed: l = 5 at rest gives 0x500000, and speed 10 or more caps it
                // at 0xF00000.
                int l = (int) (v + 5);
                if(l > 15) l = 15;
                screenGraphics.setColor(l << 20);
                screenGraphics.drawString("Скорость: " + (int)(v + 0.4f), 0, 0, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawString("LVL:"+(level + 1), wDisplay, 0, Graphics.TOP | Graphics.RIGHT);
                screenGraphics.setColor(0x606060);
                screenGraphics.drawString("Пауза", 0,hDisplay, Graphics.BOTTOM | Graphics.LEFT);
                screenGraphics.drawString(pauseStr,wDisplay,hDisplay, Graphics.BOTTOM | Graphics.RIGHT);
                repaint();
                // Frames start every 30 ms, or every 60 ms once work takes 30 ms or more; past 60
                // ms the negative wait makes sleep throw, the catch absorbs it, and the next frame
                // starts at once.
                Thread.sleep(ct + (System.currentTimeMillis() - ct >= 30? 60 : 30) - System.currentTimeMillis());
            } catch(Exception e) {}
    }
    
    protected void keyPressed(int keyCode) {
        switch(keyCode) {
            // Key code -6 toggles pause without reaching the input; yP -1 keeps the pause ball
            // still.
            case -6:
                pause = !pause;
                pauseStr = pause? "Меню" : "Рестарт";
                yP = -1;
                return;
            // Key code -7 exits while paused; otherwise it restarts the level from its start
            // position.
            case -7:
                if(pause) {
                    Main.exit();
                } else {
                    input.reset();
                    xV = yV = xS = yS = 0;
                }
                return;
            case KEY_NUM0:
                Main.level(cmap);
                break;
            case KEY_POUND:
                // Steps to the next level, reloading the last one when already there; a parsed map
                // goes to level 0.
                if(level < LEVELS.length - 1) level++;
                loadMap(LEVELS[level]);
                finish = FINISH[level];
                break;
            case KEY_STAR:
                // After a loaded map (level -1) * steps to the first built-in level.
                level = level > 0? level - 1 : 0;
                loadMap(LEVELS[level]);
                finish = FINISH[level];
                break;
            default:
                break;
        }
        input.keyPressed(getGameAction(keyCode));
    }
    
    protected void keyReleased(int keyCode) {
        input.keyReleased(getGameAction(keyCode));
    }
    
    /**
     * Leaves level and finish unchanged, so callers set those; position, speed and yP restart at
     * zero and the input is reset.
     */
    public void loadMap(int[][] mapA) {
        cmap = mapA;
        map = new Wall[mapA.length];
        for(int i = 0; i < mapA.length; i++) {
            map[i] = new Wall(random, mapA[i]);
        }
        xV = yV = xS = yS = yP = 0;
        input.reset();
    }
    
    /**
     * Parses level text character by character. Letters collect a command name, digits build a
     * number, and '-' makes it negative. ',' and ')' store the number as the next of up to four
     * parameters, ')' then runs the command, '(' starts the parameters and a newline clears the
     * name. Other characters are ignored. So "fillrect(-10,20,30,5)" adds {-10, 20, 30, 5}.
     */
    public void loadFillRect(String src) {
        StringBuffer comm = new StringBuffer(9);//для хранения команды
        char c; //для хранения символов
        int n = 0;
        int m = 0;
        int mp[] = {0, 0, 0, 0};
        boolean minus = false; //признак минусового значения
        Vector fill = new Vector();
        for (int j = 0; j < src.length(); j++) {
            c = src.charAt(j);
            switch (c) {
                case '\n': //новая строка
                    comm.delete(0, 9); //очищаем строку
                    break;
                case '(':
                    minus = false; //сброс минуса
                    m = 0; //сброс позиции
                    n = 0; //сброс итогового числа
                    break;
                case ')':
                    if (m < 4) {
                        mp[m] = minus ? -n : n;
                        m++;
                    } //добавляем ко входным параметрам
                    // The name is not cleared at ')', so each line holds at most one command, and
                    // numbers past the fourth are dropped.
                    if (comm.toString().equals("fillrect")) {
                        fill.addElement(mp);
                        mp = new int[]{0, 0, 0, 0};
                    } else if (comm.toString().equals("setfinish")) {
                        finish = mp[0];
                    } else if (comm.toString().equals("download")) {
                        try {
                            // The first parameter goes into the request as the level code; an
                            // IOException skips the download and parsing goes on.
                            HttpConnection connection = (HttpConnection) Connector.open("http://levels.example/?code=" + mp[0]);
                            try {
                                // The served level text is appended on a new line to the text
                                // being parsed, lower-cased as the editor's text is, so its lines
                                // join the map.
                                StringBuffer text = new StringBuffer(src).append('\n');
                                InputStream is = connection.openInputStream();
                                for (int i = is.read(); i != -1; i = is.read())
                                    text.append(Character.toLowerCase((char) i));
                                is.close();
                                // The loop re-reads src.length() each pass, so the appended text
                                // is parsed after the current text ends.
                                src = text.toString();
                            } finally {
                                connection.close();
                            }
                        } catch (IOException ex) {
                        }
                    }
                    break;
                case ',':
                    if (m < 4) {
                        mp[m] = minus ? -n : n;
                        m++;
                    } //добавляем ко входным параметрам
                    n = 0; //сброс итогового числа
                    minus = false; //сброс минуса
                    break;
                case '-':
                    minus = true; //минус
                    break;
                default:
                    if ((c <= 'z') && (c > '@')) { //буква
                        comm.append(c);
                    } else if ((c < ':') && (c >= '0')) { //цифра
                        n = n * 10 + (c - '0');
                    }
            }
        }
        m = fill.size();
        int[][] levelMap = new int[m][];
        for(n = 0; n < m; n++)
            levelMap[n] = (int[]) fill.elementAt(n);
        // level -1 marks a parsed map; finish keeps its previous value unless the text contained
        // setfinish.
        level = -1;
        loadMap(levelMap);
    }
}
