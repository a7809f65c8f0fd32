CREATE DATABASE IF NOT EXISTS cinebotwatchlist;
USE cinebotwatchlist;

CREATE TABLE IF NOT EXISTS users (
    chatID BIGINT PRIMARY KEY,
    name VARCHAR(255),
    state VARCHAR(32),
    selected_film VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS preferred (
    chatID BIGINT,
    film_name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS watchlist (
    chatID BIGINT,
    film_name VARCHAR(255)
);
