package com.dorvono.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, colours[x * colours.length / w]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Runs the main looper until done holds, for work that finishes on another thread. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
