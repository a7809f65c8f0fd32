/*
 * Drives the bot end to end without a network poll. Each test builds Telegram Update objects from
 * JSON text and passes them straight to onUpdateReceived. It then checks the calls the bot made,
 * fetched over HTTP as a JSON array, and the rows in the database. startBot creates the bot and
 * the Database once for all tests. Each test uses its own chat id offset from CHAT, so recorded
 * calls and rows from different tests don't mix. Index checks on the recorded calls depend on the
 * bot making its calls in order.
 */
import java.io.IOException;
import java.net.URL;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;
import org.telegram.telegrambots.updatesreceivers.DefaultBotSession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the stand-ins of stubs/ (stubs/test): the bot is created as Main creates it, and
 * each test hands it updates and reads what it sent from the Telegram stand-in and the database.
 */
public class CineBotWatchlistTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    // chat ids new in each run, so rows from an earlier run can't make a test pass
    private static final long CHAT = System.currentTimeMillis() * 100;
    private static CineBotWatchlist bot;
    private static Database db;

    @BeforeAll
    static void startBot() {
        bot = new CineBotWatchlist();
        // Tests use this connection only to read rows through quickselect.
        db = new Database("127.0.0.1", "3306", "cinebotwatchlist", "root", "");
    }

    // updates as Telegram sends them for a private chat (JSON with ' for ")
    private static void say(long chat, String user, String text) {
        // text and user go into the JSON unescaped, and receive turns every ' into ", so neither
        // may contain a quote character.
        receive("{'update_id':1,'message':{'message_id':1,'date':1,'text':'" + text + "','chat':{'id':" + chat
                + ",'type':'private','username':'" + user + "'},'from':{'id':" + chat + ",'is_bot':false,'first_name':'" + user + "'}}}");
    }

    private static void press(long chat, String callbackId, String data) {
        // data carries P or W followed by a film link. callbackId is later used to filter sent by
        // callback_query_id.
        receive("{'update_id':2,'callback_query':{'id':'" + callbackId + "','chat_instance':'1','data':'" + data + "','from':{'id':"
                + chat + ",'is_bot':false,'first_name':'u'},'message':{'message_id':2,'date':1,'chat':{'id':" + chat + ",'type':'private'}}}}");
    }

    private static void receive(String update) {
        try {
            // The quote swap must come before parsing; malformed JSON surfaces as an IOException,
            // rethrown unchecked.
            bot.onUpdateReceived(JSON.readValue(update.replace('\'', '"'), Update.class));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // the calls the Telegram stand-in recorded, e.g. sent("chat_id=" + chat)
    private static JsonNode sent(String query) {
        try {
            return JSON.readTree(new URL("https://api.telegram.org/sent?" + query));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String users(String column, long chat) {
        // Returns "" when the chat has no row; "*" gives all columns of the row separated by
        // spaces.
        return db.quickselect(column, "users", "chatID", String.valueOf(chat));
    }

    @Test
    void startRegistersForLongPolling() throws TelegramApiException {
        // left running: stop() would wait for the long poll the stand-in holds
        assertTrue(new TelegramBotsApi(DefaultBotSession.class).registerBot(bot).isRunning());
    }

    @Test
    void everyMessageRegistersOrRenamesTheChatAndOtherTextGetsNoReply() {
        long chat = CHAT + 1;
        // "" here means the chat has no row before its first message.
        assertEquals("", users("*", chat));
        say(chat, "anna", "hello");
        assertEquals("anna", users("name", chat));
        say(chat, "anna_b", "hello");
        assertEquals("anna_b", users("name", chat));
        // No call was recorded for this chat, so neither message got a reply.
        assertEquals(0, sent("chat_id=" + chat).size());
    }

    @Test
    void startGreetsWithTheKeyboard() {
        long chat = CHAT + 2;
        say(chat, "bruno", "/start");
        JsonNode message = sent("chat_id=" + chat).get(0);
        assertTrue(message.get("text").asText().startsWith("Ciao bruno\n"));
        // The keyboard is compared as exact JSON text, so button order and the two rows of two
        // both matter.
        assertEquals("[[{\"text\":\"Top250\"},{\"text\":\"Populars\"}],[{\"text\":\"Show Preferred\"},{\"text\":\"Show Watchlist\"}]]",
                message.get("reply_markup").get("keyboard").toString());
        assertEquals("start", users("state", chat));
        // a number before any chart gets no reply
        say(chat, "bruno", "3");
        // Still only the greeting.
        assertEquals(1, sent("chat_id=" + chat).size());
    }

    // each chart listed one film a message, then film N of it opened with its list buttons
    private static void chartAndFilm(long chat, String command, String state, String first, String number, String title, String director, String id) {
        say(chat, "carla", command);
        JsonNode calls = sent("chat_id=" + chat);
        // The chart here has eight films and each is its own message, so they are calls 0 to 7.
        assertEquals(8, calls.size());
        assertEquals(first, calls.get(0).get("text").asText());
        // The first token of the last message is "8.", showing numbering from 1.
        assertEquals("8.", calls.get(7).get("text").asText().split(" ")[0]);
        assertEquals(state, users("state", chat));

        say(chat, "carla", number);
        calls = sent("chat_id=" + chat);
        String link = "https://www.imdb.com/title/" + id;
        // Index 8 is the first call after the eight chart messages; index 9 is the message
        // carrying the buttons.
        assertTrue(calls.get(8).get("photo").get("size").asInt() > 0);
        // (?s) lets .+ span the plot's lines. title and director go into the pattern unescaped, so
        // they must hold no regex metacharacters.
        assertTrue(calls.get(8).get("caption").asText().matches("(?s)\\*" + title + "\\*\n\n.+\n\nDirector: " + director + "\n\nLink: " + link + "/"));
        assertEquals(link + "/", users("selected_film", chat));
        // The callback data lacks the trailing slash that selected_film and the caption have.
        assertEquals("[[{\"text\":\"Preferred\",\"callback_data\":\"P" + link + "\"},{\"text\":\"One to watch!\",\"callback_data\":\"W" + link + "\"}]]",
                calls.get(9).get("reply_markup").get("inline_keyboard").toString());
    }

    @Test
    void top250ListsTheChartAndOpensAFilm() {
        chartAndFilm(CHAT + 3, "/Top250", "top250", "1. The Salt Road", "2", "Paper Harbour", "Kenji Oda", "tt9000002");
        // a number that is no place in the chart gets no reply
        say(CHAT + 3, "carla", "2.5");
        // 2.5 is not a whole number and 9 is past the eighth film, so the count stays at the ten
        // calls made so far.
        say(CHAT + 3, "carla", "9");
        assertEquals(10, sent("chat_id=" + (CHAT + 3)).size());
    }

    @Test
    void popularsListsTheChartAndOpensAFilm() {
        // The plain lowercase word opens the chart just as the slash command does.
        chartAndFilm(CHAT + 4, "populars", "populars", "1. Blue Kitchen", "3", "Glasshouse", "Ana Ribeiro", "tt9000008");
    }

    @Test
    void buttonsSaveFilmsThatTheListsShow() {
        long chat = CHAT + 6;
        say(chat, "elena", "/start");
        // Callback ids are built from the chat id, so they are unique across tests and runs.
        press(chat, chat + "p1", "Phttps://www.imdb.com/title/tt9000001");
        press(chat, chat + "p2", "Phttps://www.imdb.com/title/tt9000005");
        press(chat, chat + "w1", "Whttps://www.imdb.com/title/tt9000003");
        JsonNode calls = sent("chat_id=" + chat);
        // Call 0 is the greeting, then one confirmation per press: 1 and 2 for the preferred list,
        // 3 for the watchlist.
        assertEquals("Aggiunto alla lista dei preferiti", calls.get(1).get("text").asText());
        assertEquals("Aggiunto alla tua watchlist", calls.get(3).get("text").asText());
        // The watchlist press was answered exactly once.
        assertEquals(1, sent("callback_query_id=" + chat + "w1").size());
        // A single watchlist row, so quickselect returns one line with no newline.
        assertEquals("https://www.imdb.com/title/tt9000003", db.quickselect("film_name", "watchlist", "chatID", String.valueOf(chat)));

        say(chat, "elena", "/preferred");
        say(chat, "elena", "Show Watchlist");
        calls = sent("chat_id=" + chat);
        // /preferred and Show Watchlist each send their list as one message, one link a line:
        // calls 4 and 5.
        assertEquals("https://www.imdb.com/title/tt9000001\nhttps://www.imdb.com/title/tt9000005", calls.get(4).get("text").asText());
        assertEquals("https://www.imdb.com/title/tt9000003", calls.get(5).get("text").asText());
    }

    @Test
    void fotoSendsAPictureAndTheVoiceClip() {
        long chat = CHAT + 7;
        say(chat, "fabio", "/foto");
        JsonNode calls = sent("chat_id=" + chat);
        // Method names are recorded in lower case.
        assertEquals("sendphoto", calls.get(0).get("method").asText());
        assertTrue(calls.get(0).get("photo").get("size").asInt() > 0);
        assertEquals("sendvoice", calls.get(1).get("method").asText());
        assertTrue(calls.get(1).get("voice").get("size").asInt() > 0);
    }
}
