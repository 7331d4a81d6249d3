package com.mobile.bizo.fastmotion;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

/** The host's part, for the runner and the tests: what Android and the servers would give the app. */
public final class Host {

    private Host() {
    }

    /** Sets up the native library folder (libffmpeg.so is Debian's ffmpeg) and starts the stand-in servers. */
    public static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/native").getAbsoluteFile();
        File ffmpeg = new File(dir, "libffmpeg.so");
        if (!Files.isSymbolicLink(ffmpeg.toPath())) {
            dir.mkdirs();
            Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
        }
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
        StubServer.start();
        return app;
    }
}
