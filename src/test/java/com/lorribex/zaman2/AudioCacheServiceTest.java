package com.lorribex.zaman2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService's jobs, from intents or a bound client, with the audio served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.lorribex.zaman2.AudioCache.action.";
    private static final String BROADCAST = "com.lorribex.zaman2.AudioCache.broadcast.";
    private static final String EXTRA = "com.lorribex.zaman2.extra.";
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes(StandardCharsets.UTF_8);

    private final Host host = new Host();
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void serveAudio() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
                body.write(path.getBytes(StandardCharsets.UTF_8));
                if (path.startsWith("/slow")) {
                    body.flush();
                    slowGate.await(10, TimeUnit.SECONDS);
                    body.write(new byte[100000]);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void stopServing() {
        slowGate.countDown();
        server.stop(0);
        host.destroyAll();
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action, String key, Object value) {
        Intent intent = new Intent(ACTION + action).setClass(host.app, AudioCacheService.class);
        return (value instanceof Boolean) ? intent.putExtra(EXTRA + key, (Boolean) value) : intent.putExtra(EXTRA + key, (String) value);
    }

    private List<String> actions(List<Intent> broadcasts) {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().startsWith(BROADCAST)) {
                String action = broadcast.getAction().substring(BROADCAST.length());
                actions.add(action.equals("STATUS_CHANGE") ? broadcast.getStringExtra(EXTRA + "STATUS") : action);
            }
        }
        return actions;
    }

    private void download(String uri) {
        host.start(intent("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));
    }

    private byte[] bytesOf(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void downloadCachesEachUriOnce() throws Exception {
        download(uri("/a.mp3"));
        List<Intent> sent = host.newBroadcasts();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), actions(sent));
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra(EXTRA + "AUTOPLAY", false));
        download(uri("/b.mp3"));
        host.newBroadcasts();
        for (String path : new String[]{"/a.mp3", "/b.mp3"}) {
            assertTrue(service.isCached(uri(path)));
            assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri(path)));
            assertEquals(new String(AUDIO) + path, new String(bytesOf(service.getPath(uri(path))), StandardCharsets.UTF_8));
        }

        download(uri("/a.mp3"));
        assertEquals(List.of("READY", "ALREADY_IN_CACHE"), actions(host.newBroadcasts()));
    }

    @Test
    public void downloadRefusesAnHtmlAnswer() {
        download(uri("/page"));
        assertEquals(List.of("QUEUED", "ERROR", "ERROR"), actions(host.newBroadcasts()));
        assertEquals(CacheStatus.ERROR, service.getStatus(uri("/page")));
        assertFalse(service.isCached(uri("/page")));
        assertFalse(new File(service.getPath(uri("/page"))).exists());
    }

    @Test
    public void cancelDownloadStopsTheTransfer() throws Exception {
        String slow = uri("/slow.mp3");
        host.deliver(intent("DOWNLOAD", "FROM_URI", slow));
        host.handOn();
        for (long end = System.currentTimeMillis() + 10000; service.getStatus(slow) != CacheStatus.DOWNLOADING
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.cancelDownload(slow);
        host.handOn();
        slowGate.countDown();
        host.settle();
        assertEquals(CacheStatus.CANCELLED, service.getStatus(slow));
        assertFalse(new File(service.getPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        download(uri("/a.mp3"));
        String path = service.getPath(uri("/a.mp3"));
        host.newBroadcasts();
        host.start(intent("DELETE", "FROM_URI", uri("/a.mp3")));
        assertEquals(List.of("READY", "DELETED"), actions(host.newBroadcasts()));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri("/a.mp3")));
    }

    @Test
    public void saveThenLoadKeepsTheItemsAndQueueLoadSavesFirst() throws Exception {
        download(uri("/a.mp3"));
        String path = service.getPath(uri("/a.mp3"));
        host.newBroadcasts();
        host.start(intent("SAVE_CACHE", "FILENAME", "first.json"));
        assertEquals(List.of("SAVED"), actions(host.newBroadcasts()));

        host.destroyAll();
        service = host.service(AudioCacheService.class);
        host.start(intent("LOAD_CACHE", "FILENAME", "first.json"));
        assertEquals(List.of("LOADED"), actions(host.newBroadcasts()));
        assertEquals(path, service.getPath(uri("/a.mp3")));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri("/a.mp3")));
        assertTrue(service.isCached(uri("/a.mp3")));

        try (FileOutputStream out = host.app.openFileOutput("second.json", Context.MODE_PRIVATE)) {
            out.write("{\"http://x/c.mp3\":{\"path\":\"/c\",\"status\":\"READY\",\"available\":false,\"progress\":5}}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        service.setStatus(uri("/a.mp3"), CacheStatus.READY);
        service.queueLoad("second.json");
        host.settle();
        List<String> files = new ArrayList<>();
        for (Intent broadcast : host.newBroadcasts()) {
            if (broadcast.getAction().equals(BROADCAST + "SAVED") || broadcast.getAction().equals(BROADCAST + "LOADED")) {
                files.add(broadcast.getAction().substring(BROADCAST.length()) + " " + broadcast.getStringExtra(EXTRA + "FILENAME"));
            }
        }
        assertEquals(List.of("SAVED first.json", "LOADED second.json"), files);
        assertEquals(5, service.getItem("http://x/c.mp3").progress);
        assertFalse(service.contains(uri("/a.mp3")));
        assertTrue(new String(bytesOf(host.app.getFileStreamPath("first.json").getPath())).contains("READY"));
    }

    @Test
    public void aMissingIndexFileIsAnError() {
        host.start(intent("LOAD_CACHE", "FILENAME", "missing.json"));
        assertEquals(List.of("ERROR"), actions(host.newBroadcasts()));
    }

    @Test
    public void aBoundClientReadsItemsAndHearsStatusChanges() {
        AudioCacheStore store = ((ServiceBinder) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        assertSame(service, store);
        List<String> heard = new ArrayList<>();
        store.setListener((fromUri, status) -> heard.add(status.name()));
        download(uri("/a.mp3"));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        CacheItem item = store.getItem(uri("/a.mp3"));
        assertEquals(store.getPath(uri("/a.mp3")), item.path);
        assertEquals(CacheStatus.DOWNLOADED, store.getStatus(uri("/a.mp3")));
        assertEquals("a.mp3", store.getDisplayName(uri("/a.mp3")));
        store.setProgress(uri("/a.mp3"), 40);
        assertEquals(40, store.getItem(uri("/a.mp3")).progress);
    }

    @Test
    public void theCacheMapTravelsAsJsonAndGivesEachUriItsOwnFile() {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatusAndValue("http://x/a.mp3", 30, CacheStatus.DOWNLOADING);
        map.setPath("http://x/a.mp3", map.createPath("http://x/a.mp3"));
        map.setAvailable("http://x/b.mp3", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(map.toString(), AudioCacheMap.CREATOR.createFromParcel(parcel).toString());
        parcel.recycle();

        assertEquals(map.createPath("http://x/a.mp3"), map.createPath("http://x/a.mp3"));
        assertNotEquals(map.createPath("http://x/a.mp3"), map.createPath("http://x/b.mp3"));
        assertEquals(map.getCacheDirectory(), new File(map.createPath("http://x/b.mp3")).getParent());
    }
}
