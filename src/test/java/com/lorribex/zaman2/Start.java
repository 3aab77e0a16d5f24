/*
 * Replays a file of intents against the app's services through a Host, in batches. Every line that
 * does not begin with & first runs the work of the lines before it, so a & line joins the batch of
 * the line above. After each batch, services that stopped themselves are destroyed and new
 * broadcasts are printed. At the end everything is destroyed and the last broadcasts are printed.
 */
package com.lorribex.zaman2;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * The start: plays Android's part for the services, on demand only (the plain test command leaves
 * it out):
 *
 *     mvn -q test -Dtest=Start -Dintents=FILE [-Dfiles=DIR] [-Dout=DIR]
 *
 * FILE holds one intent a line, "<service class simple name> <action> [key=value ...]"; a plain
 * value is a String, key:int=, key:long= and key:boolean= give those types, and @array/name is
 * the id of that string-array resource. Blank and # lines are skipped. A line that begins with &
 * is handed over with the line above it, before that line's work runs. The files in DIR are
 * copied into the app's private files first. Every broadcast is printed, one line each; a service
 * that stopped itself is destroyed once a line's work has run, and at the end all of them are,
 * and the app's private files copied to -Dout.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws IOException {
        Host host = new Host();
        if (System.getProperty("files") != null) {
            copy(new File(System.getProperty("files")), host.app.getFilesDir());
        }
        // Paths.get throws when -Dintents is not set.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            boolean together = line.trim().startsWith("&");
            // For example, "& Player PLAY" becomes the words Player and PLAY.
            String[] words = line.trim().replaceFirst("^&\\s*", "").split("\\s+");
            // A blank line or a lone & splits into one empty word.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (!together) {
                runWork(host);
            }
            // Every kept line needs at least a class name and an action, or words[1] throws.
            Intent intent = new Intent(words[1]).setClassName(host.app, "com.lorribex.zaman2." + words[0]);
            for (int i = 2; i < words.length; i++) {
                putExtra(host, intent, words[i]);
            }
            System.out.println("> " + line.trim());
            host.deliver(intent);
        }
        // Flushes the final batch, which no later line triggers.
        runWork(host);
        host.destroyAll();
        // Prints broadcasts sent while the services were being destroyed.
        print(host);
        if (System.getProperty("out") != null) {
            copy(host.app.getFilesDir(), new File(System.getProperty("out")));
        }
    }

    /**
     * Runs the work of the lines handed over so far, prints it, and holds what comes next.
     */
    private static void runWork(Host host) {
        // Destroying after settling removes services that stopped during this batch's work.
        // Printing next shows their broadcasts too. Holding last keeps the following lines' work
        // until the next call.
        host.settle();
        host.destroyStopped();
        print(host);
        host.hold();
    }

    private static void putExtra(Host host, Intent intent, String word) {
        // A word without '=' throws here. For example, "count:int=3" gives the key count, the type
        // int and the value 3. Because the split limit is 2, "a:b:c=x" gets the type "b:c" and is
        // stored as a String.
        String[] keyAndType = word.substring(0, word.indexOf('=')).split(":", 2);
        String key = keyAndType[0];
        String type = (keyAndType.length > 1) ? keyAndType[1] : "";
        String value = word.substring(word.indexOf('=') + 1);
        if (type.equals("int")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else if (type.equals("long")) {
            intent.putExtra(key, Long.parseLong(value));
        } else if (type.equals("boolean")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.startsWith("@array/")) {
            // substring(7) drops "@array/". getIdentifier gives 0 when no such resource exists,
            // and 0 is then put as an int.
            intent.putExtra(key, host.app.getResources().getIdentifier(value.substring(7), "array", host.app.getPackageName()));
        } else {
            intent.putExtra(key, value);
        }
    }

    private static void print(Host host) {
        for (Intent broadcast : host.newBroadcasts()) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            // getExtras() is null when a broadcast has no extras.
            for (String key : (extras != null) ? extras.keySet() : Collections.<String>emptySet()) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        // Only regular files at the top level are copied; subdirectories are skipped.
        for (File file : from.listFiles()) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
