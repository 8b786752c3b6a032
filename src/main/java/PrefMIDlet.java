import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet - главное приложение.
 * Реализует подсчет ставок для пульки.
 */
public class PrefMIDlet extends MIDlet implements CommandListener {

    //текущий шаг опроса пользователя
    public int step = 0;

    private Form form = null;
    private ScoreCanvas canvas = null;
    private Display display = null;
    private StringItem info = null;

    //количество игроков
    private int playerCount = 4;

    //стоимость одной пули
    private int cost = 50;

    //счета игроков
    private int[] scores = new int[4];

    //имена игроков
    private String[] names = new String[4];

    //старт приложения
    public void startApp() {
        //после паузы - продолжить с того же экрана, не создавая все заново
        if(form != null)
            return;

        display = Display.getDisplay(this);

        // display has to be set before this. The canvas constructor may already call showError,
        // which uses it, and the canvas thread later calls showSetup, which uses form and info
        // built below.
        canvas = new ScoreCanvas(this);
        display.setCurrent(canvas);

        //форма опроса пользователя
        form = new Form("");

        info = new StringItem("", "", StringItem.PLAIN);
        info.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        //команды
        form.addCommand(new Command("ВЫХОД", Command.EXIT, 0));
        form.addCommand(new Command("ДАЛЬШЕ", Command.OK ,1));
        
        //приемник команд
        form.setCommandListener(this);
    }
    
    //приостанавливает приложение
    public void pauseApp() {
    }
    
    //завершает приложение
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    //приемник команд от пользователя
    public void commandAction(Command command, Displayable d)
    {

        //ДАЛЬШЕ - вперед, на следующую операцию
        if(command.getCommandType() == Command.OK)
        {
            // step counts OK presses since showSetup reset it to 0. Values 1 to 3 select the next
            // stage, and any higher value shows the results canvas.
            switch (++step)
            {

                //введены стоимость пули и количество игроков
                case 1:

                    // Form item 0 is the info label, so the cost and player-count fields are items
                    // 1 and 2. A blank field yields the default.
                    this.cost = readIntField(form, 1, 50);
                    this.playerCount = readIntField(form, 2, 4);

                    //1 < playerCount < 5
                    this.playerCount = playerCount > 4 ? 4 : (playerCount < 2 ? 2 : playerCount);

                    // The arrays are rebuilt at the clamped count, because computeScores indexes
                    // them up to playerCount.
                    this.names = new String[playerCount];
                    this.scores = new int[playerCount];
                    // readIntField never returns a negative here, so only a zero cost is replaced.
                    this.cost = cost <= 0 ? 50 : cost;

                    //предварительно очистить форму, вывести указания пользователю
                    form.deleteAll();
                    form.setTitle("Шаг 2");
                    info.setText("Введите имена игроков");
                    form.append(info);

                    //ввод имен игроков
                    for(int i = 0 ; i < playerCount; i ++){
                        // The name fields become items 1..playerCount, and showBets reads them
                        // back in this order.
                        form.append(new TextField("", "Игрок №" + (i + 1), 12, TextField.ANY));
                    }
                    break;

                //введены ставки
                case 2:
                    showBets();
                    break;

                //вычисление результатов
                case 3:

                    computeScores();
                    break;

                //показать результаты
                default:
                    this.display.setCurrent(canvas);
            }
        }
        
        //EXIT - завершает приложение
        if(command.getCommandType() == Command.EXIT) {
            destroyApp(true);
        }
    }

    //показывает начальное окно
    public final void showSetup(){

        //обнуление параметров
        step = 0;
        playerCount = 0;
        cost = 0;

        //вывод на форму
        form.deleteAll();
        form.setTitle("Шаг 1");
        info.setText("Введите стоимость пули и количество игроков");
        form.append(info);

        //для info - выровнять по левому краю
        info.setLayout(StringItem.LAYOUT_LEFT);

        //ввод стоимости пули
        form.append(new TextField("Стоимость, коп.: ", "50", 5, TextField.NUMERIC));

        //ввод количества игроков
        form.append(new TextField("Кол-во игроков: ", "4", 5, TextField.NUMERIC));

        //показать форму
        display.setCurrent(form);
    }

    //выводит ставки
    private void showBets(){

        //имена игроков
        for(int i = 0 ; i < playerCount; i ++){
            names[i] = ((TextField)form.get(i + 1)).getString();
            // A blank or all-space name falls back to its numbered label.
            names[i] = (names[i].trim().length() == 0) ? "Игрок №" + (i + 1) : names[i].trim();
        }

        //очистить форму, отобразить ставки
        form.deleteAll();
        form.setTitle("Шаг 3");

        // Each player gets playerCount + 1 items: the name label, the mountain field, then one
        // whist field per other player in index order, skipping the player. computeScores depends
        // on this layout.
        for(int i = 0; i < playerCount; i ++){
            //выводит имя игрока
            form.append(new StringItem("", "«" + names[i].toUpperCase() + "»"));
            form.get(i * (playerCount + 1)).setLayout(StringItem.LAYOUT_RIGHT);

            //выводит ставки
            form.append(new TextField(" в горе у  " + names[i] + " ", null, 5, TextField.NUMERIC));

            for(int j = 0; j < playerCount; j ++){
                if(j == i) continue;
                form.append(new TextField(" висты на " + names[j] + " ", null, 5, TextField.NUMERIC));
            }
        }
    }

    //вычисляет результаты игры
    private void computeScores(){
        // Row p of temp, starting at p*playerCount, holds p's mountain at offset 0 and p's whists
        // on the others at offsets 1..playerCount-1. Empty fields read as 0.
        int k = 0;

        //временный массив ставок
        int[] temp = new int[playerCount * playerCount];

        //считываем ставки с формы
        int min = 0;
        // Item i*(playerCount+1)+j skips each block's name label, and j == 1 is the mountain. Only
        // mountains feed min.
        for(int i = 0; i < playerCount; i ++)
            for(int j = 1; j <= playerCount; j ++){

                //заносим значение ставки в temp
                int bet = readIntField(form, i * (playerCount + 1) + j, 0);
                if(j == 1){
                    if(i == 0)
                        min = bet;
                    min = Math.min(min, bet);
                }

                temp[k] = bet;
                k++;
            }

        //очищаем форму
        form.deleteAll();

        //распределяем горы (за вычетом минимальной) по ставкам остальных игроков
        for(k = 0; k < temp.length; ){
            // Subtracting the smallest mountain makes it 0. The rest become whists at 10 per unit,
            // split over playerCount with truncation: with 4 players and mountains 20,10,30,10,
            // player 0 adds 10*10/4 = 25 to every whist written on him.
            int score = temp[k] - min;

            int whists = 10 * score / playerCount;
            int plus = 1;
            // i walks the whists written on player p = k/playerCount, one per row. In row q this
            // sits at offset p+1 if p < q, else at offset p. For k == 0 the walk starts at row 1,
            // since row 0 offset 0 is player 0's own mountain.
            for(int i = (k == 0) ? playerCount + 1 : k / playerCount; plus < playerCount; plus ++){
                // Reaching p's own row (index k + p) jumps on to the next row. Only whist offsets
                // change, so the mountains read at temp[k] stay intact.
                if(i == k + plus - 1)
                    i += playerCount + 1;
                temp[i] += whists;
                i += playerCount;
            }

            k += playerCount;
        }

        //суммируем ставки всех игроков для каждого и заносим
        //результат в массив scores
        for(k = 0; k < temp.length; ){
            // score = whists p wrote on others minus whists others wrote on p. Each pair counts
            // once with each sign, so all scores sum to zero.
            int sum = 0;
            int plus = 1;
            // This is the same walk as above, so temp[k + plus] and temp[i] are the two sides of
            // the same pair.
            for(int i = (k == 0) ? playerCount + 1 : k / playerCount; plus < playerCount; plus ++){
                if(i == k + plus - 1)
                    i += playerCount + 1;
                sum += temp[k + plus] - temp[i];
                i += playerCount;
            }

            //сумма всех ставок на текущего игрока
            scores[k / playerCount] = sum;
            k += playerCount;
        }

        //передаем сведения о результатах игры на панель ScoreCanvas
        canvas.setResults(names, scores, this.cost);
        this.display.setCurrent(canvas);
    }
    
    //считывает целочисленное значение из текстового поля
    private static int readIntField(Form form, int index, int defaultValue){
        
        String value =  ((TextField)form.get(index)).getString();
        // The absolute value drops a minus sign, which a NUMERIC field allows. The item at index
        // must be a TextField.
        return value.trim().length() == 0 ? Math.abs(defaultValue) : Math.abs(Integer.parseInt(value));
    }
    
    //выводит ошибку пользователю
    public final void showError(String msg, Displayable back){

        //сообщение об ошибке
        Alert error = new Alert("Ошибка!", msg, null, AlertType.ERROR);

        // FOREVER keeps the alert until the user dismisses it, then back is shown.
        error.setTimeout(Alert.FOREVER);
        this.display.setCurrent(error, back);
    }
}
