package ru.brineria.pogodawife;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
