/*
 * Keeps one JDBC connection, opened by the constructor and used by every later call, to a MySQL
 * database. quickselect reads matching rows back as text. The four user writes and insertIntoList
 * all go through update. update binds a text value to the first placeholder and the chat id to the
 * second, so each statement passed to it must put the text placeholder first. SQLException is
 * rethrown unchecked throughout.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The bot's MySQL database (schema in cinebotwatchlist.sql): the chats in users, their films in
 * preferred and watchlist.
 */
public class Database {
    private Connection connection;

    public Database(String host, String port, String database, String user, String password){
        try {
            connection = DriverManager.getConnection("jdbc:mysql://"+host+":"+port+"/"+database, user, password);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every value of column in the rows of table where whereColumn equals value, one row a line
     * (a row's columns separated by a space); "" when no row matches.
     */
    public String quickselect(String column, String table, String whereColumn, String value){
        StringBuilder result = new StringBuilder();
        // Only value is bound as a parameter; column, table and whereColumn go into the SQL text
        // as given, so they must be plain column and table names.
        try (PreparedStatement statement = connection.prepareStatement("SELECT "+column+" FROM "+table+" WHERE "+whereColumn+" = ?")) {
            statement.setString(1, value);
            ResultSet rs = statement.executeQuery();
            while(rs.next()){
                // A newline goes before every row except the first, so there is no trailing
                // separator: rows a and b give "a\nb".
                if(result.length()>0)
                    result.append("\n");
                for(int i=1; i<=rs.getMetaData().getColumnCount(); i++){
                    if(i>1)
                        result.append(" ");
                    // getString gives null for an SQL NULL, which StringBuilder.append writes as
                    // the text "null".
                    result.append(rs.getString(i));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return result.toString();
    }

    public void insertUser(long chatId, String name){
        update("INSERT INTO users (name, chatID) VALUES (?, ?)", name, chatId);
    }

    public void updateUser(long chatId, String name){
        update("UPDATE users SET name = ? WHERE chatID = ?", name, chatId);
    }

    public void updateState(long chatId, String state){
        update("UPDATE users SET state = ? WHERE chatID = ?", state, chatId);
    }

    public void updateSelectedFilm(long chatId, String link){
        update("UPDATE users SET selected_film = ? WHERE chatID = ?", link, chatId);
    }

    public void insertIntoList(long chatId, String list, String link){
        // list becomes the table name, so it must name a table with film_name and chatID columns.
        update("INSERT INTO "+list+" (film_name, chatID) VALUES (?, ?)", link, chatId);
    }

    /**
     * text is bound to parameter 1 and chatId to parameter 2, matching the placeholder order of
     * every statement above.
     */
    private void update(String sql, String text, long chatId){
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, text);
            statement.setLong(2, chatId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
