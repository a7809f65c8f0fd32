/*
 * Fetches chart pages and film pages and parses the first JSON-LD script of each page into a tree.
 * A chart list comes from the item names in itemListElement, numbered from 1. A single chart
 * position costs two fetches. The first fetch reads the chart and takes that item's url without
 * its query string. The second reads the film page for its name, description, directors and image,
 * which go into a map together with the link. Nothing is cached, so every call fetches again.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.jsoup.Jsoup;

/**
 * Reads the film site's charts and film pages from the schema.org JSON-LD block they carry.
 */
public class WebScraper {
    private static final String TOP250 = "https://www.imdb.com/chart/top/";
    private static final String POPULARS = "https://www.imdb.com/chart/moviemeter/";

    public static ArrayList<String> best250films(){
        return titles(TOP250);
    }

    public static ArrayList<String> bestOfTheMoment(){
        return titles(POPULARS);
    }

    public static Map<String,String> best250films(int position){
        return film(TOP250, position);
    }

    public static Map<String,String> bestOfTheMoment(int position){
        return film(POPULARS, position);
    }

    private static JsonNode jsonLd(String url){
        try {
            // Only the first script tag of type application/ld+json is parsed, whatever others the
            // page holds.
            return new ObjectMapper().readTree(Jsoup.connect(url).get().selectFirst("script[type=application/ld+json]").data());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // "N. Title" for each film of the chart, N counted from 1
    private static ArrayList<String> titles(String chart){
        ArrayList<String> films = new ArrayList<>();
        JsonNode items = jsonLd(chart).get("itemListElement");
        for(int i=0; i<items.size(); i++)
            films.add((i+1)+". "+items.get(i).get("item").get("name").asText());
        return films;
    }

    private static Map<String,String> film(String chart, int position){
        // no film at a position outside the chart
        JsonNode item = jsonLd(chart).get("itemListElement").get(position-1);
        // ArrayNode.get returns null for an index out of range: position 0 gives index -1, and
        // position 251 on a 250-item chart gives index 250. Both return an empty map.
        if(item == null)
            return new HashMap<>();
        // Splitting on a literal ? keeps the part before the query string: "x?ref=y" becomes "x".
        String link = item.get("item").get("url").asText().split("\\?")[0];
        JsonNode film = jsonLd(link);
        ArrayList<String> directors = new ArrayList<>();
        // path yields a missing node when there is no director key; it iterates zero times, so
        // director becomes "".
        for(JsonNode director : film.path("director"))
            directors.add(director.get("name").asText());

        Map<String,String> filmData = new HashMap<>();
        filmData.put("title", film.get("name").asText());
        filmData.put("plot", film.get("description").asText());
        filmData.put("director", String.join(", ", directors));
        filmData.put("photo", film.get("image").asText());
        filmData.put("link", link);
        return filmData;
    }
}
