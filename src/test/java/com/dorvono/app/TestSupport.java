/*
 * Helpers shared by the Robolectric tests. startStandIn starts the local chat-completions server
 * on its fixed PORT once per JVM, and jpeg encodes real JPEG bytes. waitUntil pumps the main
 * looper while background work finishes, and withAssets builds a context whose assets come from a
 * temporary APK. withText and find search a view tree depth-first for text starting with a prefix.
 */
package com.dorvono.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import openai.ChatCompletionsStandIn;

/** Starts the OpenAI stand-in that config.properties points at, and makes real JPEG photos. */
final class TestSupport {
    private TestSupport() {}

    static void startStandIn() {
        try {
            ChatCompletionsStandIn.start(ChatCompletionsStandIn.PORT);
        } catch (IOException alreadyRunning) {
            // another test class of this JVM started it
        }
    }

    /** A w x h JPEG made of vertical stripes, one per colour. */
    static byte[] jpeg(int w, int h, int... colours) throws IOException {
        // Column x uses colour index x * n / w, so with w = 10 and two colours columns 0–4 take
        // the first and 5–9 the second. The index never reaches n, but at least one colour must be
        // given.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, colours[x * colours.length / w]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so decoded pixels only approximate the given colours; the tests rely on
        // sizes, not exact colours.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Runs the main looper until done holds, for work that finishes on another thread. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Allows up to 400 rounds, about 10 seconds. The real sleep lets the other thread
        // progress, and idleFor runs callbacks it posted to the main looper while advancing the
        // clock.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** A context whose assets hold just the files given, as name and text pairs. */
    static Context withAssets(Context app, String... namesAndTexts) throws Exception {
        // Entries go under "assets/" as in an APK, read in name/text pairs; an odd count fails on
        // the missing text.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/" + namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // ApkAssets and AssetManager.Builder are hidden framework classes, so the temporary APK is
        // loaded and built into an AssetManager by reflection.
        Class<?> apkAssets = Class.forName("android.content.res.ApkAssets");
        Object builder = Class.forName("android.content.res.AssetManager$Builder").getDeclaredConstructor().newInstance();
        builder.getClass().getMethod("addApkAssets", apkAssets)
                .invoke(builder, apkAssets.getMethod("loadFromPath", String.class).invoke(null, apk.getPath()));
        AssetManager assets = (AssetManager) builder.getClass().getMethod("build").invoke(builder);
        // Only getAssets is replaced; resources and everything else still come from app.
        return new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return assets; }
        };
    }

    /** The first view under root whose text starts with the given text. */
    static TextView withText(View root, String text) {
        TextView found = find(root, text);
        if (found == null) throw new AssertionError("no view shows " + text);
        return found;
    }

    private static TextView find(View view, String text) {
        // A match is by prefix, so "Copy" also finds a button labelled "Copy all"; the first match
        // in pre-order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
