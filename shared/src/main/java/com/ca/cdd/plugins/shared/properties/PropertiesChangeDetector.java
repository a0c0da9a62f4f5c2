/*
 * Polls settings.properties in the home folder once a second and passes each changed content to
 * the registered handlers. init reads the file, hands the result on at once, and starts the single
 * daemon watcher thread on its first call only. init and handOnChange are synchronized on the
 * class and share lastProperties, the content last handed on, so a read, compare and hand-on never
 * overlap. Null, for a missing or unreadable file, is handed on too; handlers added after init get
 * nothing until the next change.
 */
package com.ca.cdd.plugins.shared.properties;

import com.ca.rp.homefolder.HomeFolderHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads settings.properties from CDD's home folder, hands it to the handlers, then watches the file and hands on each change.
 */
public final class PropertiesChangeDetector {

    private static final Logger logger = LoggerFactory.getLogger(PropertiesChangeDetector.class);

    private static final String SETTINGS_FILE = "settings.properties";
    private static final long CHECK_INTERVAL_MILLIS = 1000;

    /**
     * Copy-on-write so handOn can iterate while another thread adds handlers; addIfAbsent keeps
     * one entry per handler by equals.
     */
    private static final CopyOnWriteArrayList<PropertiesChangeHandler> handlers = new CopyOnWriteArrayList<>();

    private static Properties lastProperties;

    private static Thread watcher;

    private PropertiesChangeDetector() {
    }

    public static void addHandler(PropertiesChangeHandler handler) {
        handlers.addIfAbsent(handler);
    }

    /**
     * Hands the settings to the handlers, then starts watching the file on a daemon thread.
     */
    public static synchronized void init() {
        lastProperties = readSettings();
        handOn(lastProperties);
        // A second init reads and hands on again but starts no second thread.
        if (watcher == null) {
            watcher = new Thread(PropertiesChangeDetector::watch, "settings-properties-watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private static void watch() {
        while (true) {
            try {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
                handOnChange();
            } catch (InterruptedException e) {
                logger.info("Stopped watching the settings properties.");
                return;
            } catch (RuntimeException e) {
                logger.error("Changed settings properties could not be handled: {}", e.getMessage(), e);
            }
        }
    }

    private static synchronized void handOnChange() {
        Properties properties = readSettings();
        // Properties compare by entries, so rewriting the file with the same keys and values hands
        // nothing on, while a file going missing compares against null and hands on null once.
        if (!Objects.equals(properties, lastProperties)) {
            logger.info("Change in settings properties detected.");
            lastProperties = properties;
            handOn(properties);
        }
    }

    private static void handOn(Properties properties) {
        for (PropertiesChangeHandler handler : handlers) {
            if (handler.shouldHandle(properties)) {
                handler.handleChange(properties);
            }
        }
    }

    private static Properties readSettings() {
        File file = new File(HomeFolderHolder.getHomeFolder(), SETTINGS_FILE);
        if (!file.isFile()) {
            logger.debug("Settings properties not found: [{}]", file);
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            logger.error("Settings properties could not be read: [{}] {}", file, e.getMessage(), e);
            return null;
        }
    }
}
