package com.ixlevan.android;

/**
 * The main screen under its older name, by which the screens it opens test their host and reach
 * its sections, import state and counters; IxleVanMain holds all of it.
 */
public class IxleVan extends IxleVanMain {
}
