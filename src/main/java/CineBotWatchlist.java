/*
 * Runs a Telegram long-polling bot for browsing film rankings fetched by WebScraper, showing one
 * film's details, and saving films to per-chat lists kept through Database. The constructor starts
 * a local MySQL server, registers a hook to kill it on exit, waits, and only then opens the
 * Database connection that every handler shares. onUpdateReceived sends text to either the numeric
 * film lookup or a command handler, and sends inline-button callbacks to list inserts. The users
 * table's state column links the calls: topEver and populars set it, and individualMovie reads it
 * to decide which list a typed number indexes.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.send.SendVoice;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

public class CineBotWatchlist extends TelegramLongPollingBot {
    /**
     * Shared by every handler and assigned only at the end of the constructor, after the server
     * start and the pause.
     */
    private Database DB;
    public CineBotWatchlist(){
        Runtime rt = Runtime.getRuntime();
        try {
            // exec returns without waiting for the batch script to finish, which is why the fixed
            // sleep below exists.
            rt.exec("C:\\xampp\\mysql_start.bat");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Force-kills the mysqld process when the JVM exits, so the server started above lives
        // only as long as the bot.
        rt.addShutdownHook(new Thread(){
            @Override
            public void run() {
                try {
                    rt.exec("taskkill /IM \"mysqld.exe\" /F");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // give the MySQL server time to start
        try {
            // The Database below is created after this two-second pause, with no check that the
            // server is actually accepting connections.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        DB = new Database("127.0.0.1", "3306", "cinebotwatchlist", "root","");
    }

    /**
     * True exactly when Integer.parseInt accepts the text: "3", "-2" and "+7" pass, while null, ""
     * and "3000000000" (beyond int range) give false.
     */
    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    @Override
    public void onUpdateReceived(Update update) {

        if(update.hasMessage() && update.getMessage().hasText()){
            // Called before any dispatch so the chat has a users row, with an up-to-date name,
            // before start or individualMovie read from it.
            newUser(update);
            String comando;
            // Normalizes the command by dropping one leading slash, lowercasing and removing all
            // whitespace, so "/Top250", "top250" and the reply-keyboard text "Show Preferred"
            // (becoming "showpreferred") all reach a case below.
            if(update.getMessage().getText().charAt(0)=='/')
                comando=update.getMessage().getText().substring(1).toLowerCase().replaceAll("\\s","");
            else
                comando=update.getMessage().getText().toLowerCase().replaceAll("\\s","");
            // Any text Integer.parseInt accepts, such as "3", is taken as a position in the list the
            // user last opened.
            if(isNumeric(comando))
                individualMovie(update, comando);
            else{
                // Text matching no case falls through silently and produces no reply.
                switch (comando){
                    case "start":
                        start(update);
                        break;
                    case "foto":
                        foto(update);
                        break;
                    case "top250":
                        topEver(update);
                        break;
                    case "populars":
                        populars(update);
                        break;
                    case "showpreferred":
                    case "preferred":
                        showPreferred(update);
                        break;
                    case "showwatchlist":
                    case "watchlist":
                        showWatchlist(update);
                        break;
                }
            }
        }

        // callback data: first character selects the list, the rest is the film link
        if(update.hasCallbackQuery()){
            SendMessage message = new SendMessage();
            message.setChatId(update.getCallbackQuery().getMessage().getChatId());

            CallbackQuery callbackQuery= update.getCallbackQuery();
            // Data built by markupList: "P" plus the shortened link goes to the preferred list,
            // "W" plus the link to the watchlist.
            String method= callbackQuery.getData().substring(0,1);
            String link= callbackQuery.getData().substring(1);

            if(method.equals("P")){
                DB.insertIntoList(update.getCallbackQuery().getMessage().getChatId(),"preferred", link);
                message.setText("Aggiunto alla lista dei preferiti");
            }
            else if(method.equals("W")){
                DB.insertIntoList(update.getCallbackQuery().getMessage().getChatId(),"watchlist", link);
                message.setText("Aggiunto alla tua watchlist");
            }

            try {
                execute(message);
                // Answering the callback query lets the client stop showing the button as pending;
                // it runs after the confirmation message is sent.
                execute(new AnswerCallbackQuery(callbackQuery.getId()));
            } catch (TelegramApiException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void showWatchlist(Update update) {
        SendMessage message=new SendMessage();
        message.setChatId(update.getMessage().getChatId());
        // The text returned by quickselect for this chat's watchlist rows is sent as is, so its
        // layout is whatever Database produces.
        message.setText(DB.quickselect("film_name","watchlist","chatID", update.getMessage().getChatId().toString()));
        try {
            execute(message);
        } catch (TelegramApiException e) {
            throw new RuntimeException(e);
        }
    }

    private void showPreferred(Update update) {
        SendMessage message=new SendMessage();
        message.setChatId(update.getMessage().getChatId());
        // Same lookup as showWatchlist, read from the preferred table instead.
        message.setText(DB.quickselect("film_name","preferred","chatID", update.getMessage().getChatId().toString()));
        try {
            execute(message);
        } catch (TelegramApiException e) {
            throw new RuntimeException(e);
        }
    }

    private void populars(Update update) {
        SendMessage message = new SendMessage();
        message.setChatId(update.getMessage().getChatId().toString());
        ArrayList<String> films= WebScraper.bestOfTheMoment();
        // Each film string goes out as its own message, reusing one SendMessage whose text is
        // replaced every iteration.
        for(String film : films) {
            message.setText(film);
            try {
                execute(message);
            } catch (TelegramApiException e) {
                throw new RuntimeException(e);
            }
        }
        // Set only after every film has been sent, so a number typed next is looked up in the
        // populars list.
        DB.updateState(update.getMessage().getChatId(),"populars");
    }

    private void individualMovie(Update update, String comando) {
        // The trimmed state picks the source: after /top250 the text "3" calls best250films(3);
        // after /start, or any other state, the method returns without replying.
        String selectResult = DB.quickselect("state", "users", "chatID",update.getMessage().getChatId().toString()).trim();
        SendPhoto photo= new SendPhoto();
        photo.setChatId(update.getMessage().getChatId().toString());
        Map<String,String> filmData;
        if(selectResult.equals("top250")) {
            filmData = WebScraper.best250films(Integer.parseInt(comando));
            // An empty map ends the request with no reply, for example when the number has no
            // matching film.
            if(filmData.isEmpty())
                return;
            try (InputStream photoStream = new URL(filmData.get("photo")).openStream()) {
                // The poster is written to a fixed relative file that foto also overwrites; the
                // file is then uploaded from disk below.
                Files.copy(photoStream, Paths.get(".\\src\\image.jpg"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        else if(selectResult.equals("populars")) {
            filmData = WebScraper.bestOfTheMoment(Integer.parseInt(comando));
            if(filmData.isEmpty())
                return;
            try (InputStream photoStream = new URL(filmData.get("photo")).openStream()) {
                Files.copy(photoStream, Paths.get(".\\src\\image.jpg"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        else
            return;

        photo.setPhoto(new InputFile(new File(".\\src\\image.jpg")));
        // Markdown parse mode makes the asterisks render the title in bold above plot, director
        // and link.
        photo.setCaption("*"+filmData.get("title")+"*\n\n"+filmData.get("plot")+"\n\nDirector: "+filmData.get("director")+"\n\nLink: "+filmData.get("link"));
        photo.setParseMode("Markdown");
        // The chat's selected film is stored before the photo is sent, so it is recorded even if
        // sending fails.
        DB.updateSelectedFilm(update.getMessage().getChatId(),filmData.get("link"));
        try {
            execute(photo);
        } catch (TelegramApiException e) {
            throw new RuntimeException(e);
        }

        SendMessage message= new SendMessage();
        message.setChatId(update.getMessage().getChatId());
        message.setText("Add this in some of your list?");
        message.setReplyMarkup(markupList(filmData.get("link")));

        try {
            execute(message);
        } catch (TelegramApiException e) {
            // Unlike the other sends, a failure here is only printed, so the photo already sent
            // stands without the list buttons.
            e.printStackTrace();
        }

    }

    private InlineKeyboardMarkup markupList(String url) {
        // Cuts from the last slash onward, so "/title/tt0111161/" becomes "/title/tt0111161"; a
        // url with no slash makes lastIndexOf return -1 and substring throw.
        String shortenLink=url.substring(0,url.lastIndexOf("/"));
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> inlineButtons = new ArrayList<>();
        List<InlineKeyboardButton> inlineKeyboardButtonList = new ArrayList<>();
        InlineKeyboardButton inlineKeyboardButton1 = new InlineKeyboardButton();
        InlineKeyboardButton inlineKeyboardButton2 = new InlineKeyboardButton();

        inlineKeyboardButton1.setText("Preferred");
        inlineKeyboardButton2.setText("One to watch!");
        // The one-letter prefix is the only thing onUpdateReceived uses to tell the two buttons
        // apart.
        inlineKeyboardButton1.setCallbackData("P"+shortenLink);
        inlineKeyboardButton2.setCallbackData("W"+shortenLink);


        inlineKeyboardButtonList.add(inlineKeyboardButton1);
        inlineKeyboardButtonList.add(inlineKeyboardButton2);

        inlineButtons.add(inlineKeyboardButtonList);
        inlineKeyboardMarkup.setKeyboard(inlineButtons);

        return inlineKeyboardMarkup;
    }

    private boolean newUser(Update update) {
        // An empty quickselect result means the chat has no users row yet, so one is inserted with
        // the Telegram username and true is returned.
        String selectResult=DB.quickselect("*","users","chatID",update.getMessage().getChatId().toString());
        if(selectResult.isEmpty()){
            DB.insertUser(update.getMessage().getChatId(),update.getMessage().getChat().getUserName());
            return true;
        }

        // For known chats the stored name is compared with the current username and rewritten only
        // when they differ; false means the row already existed.
        if(!DB.quickselect("name","users","chatID",update.getMessage().getChatId().toString()).equals(update.getMessage().getChat().getUserName())){
            DB.updateUser(update.getMessage().getChatId(),update.getMessage().getChat().getUserName());
        }
        return false;
    }

    private void topEver(Update update) {
        SendMessage message = new SendMessage();
        message.setChatId(update.getMessage().getChatId().toString());
        // Sends every title from the scraper one message at a time, the same way populars does.
        ArrayList<String> films= WebScraper.best250films();

        for(String film : films) {
            message.setText(film);
            try {
                execute(message);
            } catch (TelegramApiException e) {
                throw new RuntimeException(e);
            }
        }

        // Recorded after sending so later numeric messages index the top 250 list.
        DB.updateState(update.getMessage().getChatId(),"top250");
    }

    private void foto(Update update) {
        SendPhoto foto= new SendPhoto();
        // Downloads a random 1600-pixel image into the shared image file; failures are only
        // printed, so whatever file is already there gets sent.
        try (InputStream picture = new URL("https://picsum.photos/1600").openStream()) {
            Files.copy(picture,Paths.get(".\\src\\image.jpg"),StandardCopyOption.REPLACE_EXISTING);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        foto.setChatId(update.getMessage().getChatId());
        foto.setPhoto(new InputFile(new File(".\\src\\image.jpg")));

        try {
            execute(foto);
            // Sends a voice message from an mp3 file looked up relative to the working directory.
            execute(new SendVoice(update.getMessage().getChatId().toString(),new InputFile(new File("Vegedream - Ramenez la coupe \u00e0 la maison (lyricsparole) Ngolo Kante Song TikTok.mp3"))));
        } catch (TelegramApiException e) {
            throw new RuntimeException(e);
        }
    }

    private void start(Update update) {
        SendMessage message = new SendMessage();
        message.setChatId(update.getMessage().getChatId().toString());
        // The stored name is trimmed for the greeting; setting state to "start" below means
        // numbers typed afterwards get no film reply.
        String userName= DB.quickselect("name","users","chatID",update.getMessage().getChatId().toString());

        String msg = "Ciao " + userName.trim() + "\nQuesto bot serve per esplorare la cinematografia mondiale!\nProva a usare uno di questi comandi:\n" +
                "/top250\n" +
                "/populars\n" +
                "/preferred\n" +
                "/watchlist";
        message.setText(msg);
        DB.updateState(update.getMessage().getChatId(),"start");

        // Button labels double as commands once normalized, for example "Show Watchlist" becomes
        // "showwatchlist".
        ReplyKeyboardMarkup replyKeyboardMarkup =new ReplyKeyboardMarkup();
        replyKeyboardMarkup.setResizeKeyboard(true);

        List<KeyboardRow> keyboardRowList= new ArrayList<>();
        KeyboardRow keyboardRow1=new KeyboardRow();
        KeyboardButton keyboardButton1=new KeyboardButton();
        keyboardButton1.setText("Top250");
        keyboardRow1.add(keyboardButton1);
        KeyboardButton keyboardButton2=new KeyboardButton();
        keyboardButton2.setText("Populars");
        keyboardRow1.add(keyboardButton2);


        KeyboardRow keyboardRow2=new KeyboardRow();
        KeyboardButton keyboardButton3=new KeyboardButton();
        keyboardButton3.setText("Show Preferred");
        keyboardRow2.add(keyboardButton3);
        KeyboardButton keyboardButton4=new KeyboardButton();
        keyboardButton4.setText("Show Watchlist");
        keyboardRow2.add(keyboardButton4);

        keyboardRowList.add(keyboardRow1);
        keyboardRowList.add(keyboardRow2);
        replyKeyboardMarkup.setKeyboard(keyboardRowList);

        message.setReplyMarkup(replyKeyboardMarkup);

        try {
            execute(message);
        } catch (TelegramApiException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpdatesReceived(List<Update> updates) {
        // Delegates to the base class, which passes each update in the batch to onUpdateReceived.
        super.onUpdatesReceived(updates);
    }

    @Override
    public String getBotUsername() {
        // Username reported to the Telegram library for this bot.
        return "CineBotWatchlist";
    }

    @Override
    public String getBotToken() {
        return "YOUR_BOT_TOKEN";
    }
}
