/*
 * Starts the bot by registering a CineBotWatchlist for long polling with the Telegram Bots API; a
 * registration failure ends the program unchecked.
 */
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;
import org.telegram.telegrambots.updatesreceivers.DefaultBotSession;

public class Main {
    public static void main(String[] args) {
        try {
            new TelegramBotsApi(DefaultBotSession.class).registerBot(new CineBotWatchlist());
        } catch (TelegramApiException e) {
            throw new RuntimeException(e);
        }
    }
}
