import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ScoreCanvas - канва, выводящая результат подсчета ставок.
 */
public final class ScoreCanvas extends Canvas implements Runnable{

    //ссылка на главное приложение
    private PrefMIDlet midlet = null;

    //изображения - заставка, масти
    private Image splash = null, spades = null, clubs = null, diamonds = null, hearts = null;

    //задержка - отображение заставки
    private long delay = 2500;

    //стоимость пули, коп.
    private int multiplier = 0;

    //счета игроков
    private int[] scores = null;

    //имена игроков
    private String[] names = null;

    //шрифт на канве
    private Font font = null;

    //инициализация
    public ScoreCanvas (PrefMIDlet m){
        this.midlet = m;

        //инициализация изображений
        try{
            splash = Image.createImage("/splash.png");
        }catch(Exception e){
            // If loading fails, splash stays null.
            midlet.showError("Ошибка загрузки заставки!", this);
        }

        //отображаем в режиме полного экрана
        setFullScreenMode(true);

        //запускаем отдельный поток
        new Thread(this).start();

        //получить шрифт
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        try{
            spades = Image.createImage("/spades.png");
            clubs = Image.createImage("/clubs.png");
            diamonds = Image.createImage("/diamonds.png");
            hearts = Image.createImage("/hearts.png");
        }catch(Exception e){
            midlet.showError("Ошибка загрузки изображений!", this);
        }
    }

    //реализует метод run() в интерфейсе Runnable
    public final void run(){

        synchronized(this){

            //ограниченное ожидание
            try{
                // Nothing here calls notify, so this is a timed pause of delay ms before the setup
                // form replaces the splash.
                this.wait(this.delay);
            }catch(InterruptedException e){
                midlet.showError("Ошибка синхронизации потока!", this);
            }

            //показать следующую форму
            try{
                // Any exception from showSetup is shown as an alert over this canvas.
                midlet.showSetup();
            }catch(Exception e){
                midlet.showError("Ошибка запуска приложения!", this);
            }
        }
    }

    //устанавливает значения счетов
    public final void setResults(String[] names, int[] scores, int multiplier){
        this.multiplier = multiplier;
        // The arrays themselves are kept, not copies.
        this.names = names;
        this.scores = scores;
    }

    //отображает результаты игры
    public final void paint(Graphics g){

        //заливка фона - зеленым цветом
        g.setColor(102 * 256);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // At step 0 there are no results, so only the splash is drawn.
        if(midlet.step == 0){

            //отображаем заставку - по центру
            g.drawImage(splash, this.getWidth() / 2, this.getHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        
        // multiplier is tested first: until setResults runs it is 0 while names and scores are
        // null, and short-circuiting keeps them unread.
        if(multiplier == 0 || names.length <= 0 || scores.length <= 0) {
            // RGB 0xFF0000.
            g.setColor(255 * 256 * 256);
            g.setFont(font);
            g.drawString("ОШИБКА!",  getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);

            return;
        }

        g.drawImage(diamonds,0,0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(spades,this.getWidth(),0, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(clubs,0,this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(hearts,this.getWidth(),this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

        //на каждого игрока - две строки, между игроками - интервал 4пикс
        int height  = font.getHeight();

        //чтобы вертикально центрировать текст
        int y = height * (names.length + this.scores.length) + 4 * (names.length + this.scores.length);
        // Two lines per player, each height + 4. With height 20, 4 players and a 320 px screen: y
        // = 160 - 192/2 + 8 = 72. A block taller than the screen starts at the top.
        y = y >= this.getHeight() ? 0 : this.getHeight() / 2 - y / 2 + 8;

        g.setFont(font);

        //тексты:
        for(int i = 0; i < names.length && i < this.scores.length; i ++){
            // 0x00CC00 for names; 0xFFDD00 below for amounts.
            g.setColor(204 * 256);
            g.drawString(names[i], getWidth() / 2, y += height, Graphics.HCENTER | Graphics.BOTTOM);

            //выигрыш игрока в рублях
            g.setColor(255 * 256 * 256 + 221 * 256);
            // multiplier is in kopecks, and /100 gives whole rubles, truncated: 25 * 50 / 100 =
            // 12.
            g.drawString(scores[i] * multiplier / 100 + " руб.", getWidth() / 2, y += height, Graphics.HCENTER | Graphics.BOTTOM);
            y += 4;
        }
    }

    //прикосновение к клавиатуре
    public final void keyPressed(int keyCode){

        //после подсчета вернуться к начальному окну
        if(midlet.step != 0)
            midlet.showSetup();
    }
}
